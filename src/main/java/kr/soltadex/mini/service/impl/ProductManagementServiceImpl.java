/*
 * Implements the product-centre service on top of MongoDB collections, remote REST agents and a
 * product cache. Many queries are scoped by the corp_code held in the HTTP session, or by the
 * corp_code derived from a mini_appid. Read paths load products or SKUs and rewrite relative image
 * paths into OSS_DOMAIN URLs, through the dispose overloads or getProductInfo. They then add
 * category names, stock sums, team prices and grade commissions. Exports and the team-product sync
 * started by editSpecList run on one-thread daemon executors and return before the work ends;
 * exports record their outcome on LogOutput documents. The spreadsheet imports write categories,
 * spec items, SKUs, stock records and products row by row, and inputProduct ends by calling
 * editSpecList(String), which rebuilds spec_list through getAttribute.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.LogVipOperation;
import kr.soltadex.business.entity.product.ProductCollection;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.ProductCategory;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.OutExcelUtils;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.entity.LogOutput;
import kr.soltadex.mini.service.MiniActivityService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.ProductRedisUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 商品中心
 */
/**
 * The imports read an uploaded spreadsheet into the def_product, def_sku, def_spec_item,
 * def_product_category and def_product_stock collections. The products, categories and stock
 * records they write carry the session's corp_code.
 */
@Service
public class ProductManagementServiceImpl implements ProductManagementService {

    private static final Logger log = LoggerFactory.getLogger(ProductManagementServiceImpl.class);

    /**
     * Backs both kinds of access in this class: entity-mapped queries such as find, findOne,
     * updateFirst and upsert, and raw DBCollection access obtained through getCollection for
     * cursors and aggregations.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Converts client filter arrays into Mongo queries (changeCondition, transCondition), pages
     * results (queryByPage) and writes export files (exportFile), whose returned URL is stored or
     * sent back.
     */
    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    ProductManagementService productManagementService;

    /**
     * Source of the cached product maps read by getProductInfo. getProductsInfo,
     * getProductsInfoV2, getTeamProductsInfo and getTeamProductInfo all depend on it through that
     * method.
     */
    @Autowired
    ProductRedisUtils productRedisUtils;

    /**
     * Carries the REST calls to the product, category, payment-account and team-product endpoints.
     * Responses are read through getData() or through the JSON returned by getData(param, path).
     */
    @Autowired
    DataAgent dataAgent;

    /**
     * Supplies a team member's grade_id. getTeamProductsInfo and getTeamProductInfo use it to
     * choose the commission scale.
     */
    @Autowired
    TeamAgent teamAgent;

    @Autowired
    UserUtils userUtils;

    /**
     * Rewrites image and file URLs. getAuthURLA is applied to OSS paths, first_image_url and
     * export links. getAuthUrl is applied to category images, list images and want-book product
     * images.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Used only by editSpecList(HttpServletRequest), which calls /product/sysTeamProduct with it
     * on a background thread.
     */
    @Autowired
    WingMixAgent wingMixAgent;

    /**
     * Domain prefix for the image URLs built per product from its product number and colour code.
     */
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /**
     * Maps a mini_appid to its corp_code. Mini-program callers use it in place of the session
     * corp.
     */
    @Autowired
    MiniVipService miniVipService;

    /**
     * Supplies the activity_id that queryOne and queryProductGroupInfo attach to a product detail
     * for mini callers.
     */
    @Autowired
    MiniActivityService miniActivityService;

    /**
     * Produces the mini-program code image in createMiniQrCodeOne.
     */
    @Autowired
    WechatAgent wechatAgent;

    /**
     * Rewrites the image fields of a product JSON in place and returns the same object.
     * first_image_url goes through getAuthURLA unless it already starts with http.
     * product_image_url entries are rebuilt only when is_trans_image is true; otherwise the
     * incoming array is reused. product_image_url_old always keeps the array as received. Every
     * src value found in graphic_desc is replaced with its processed form. queryOne, queryList and
     * queryProductGroupInfo pass remote responses through this overload.
     */
    @Override
    public JSONObject dispose(JSONObject object, Boolean is_trans_image) {
        JSONArray img = new JSONArray();
        JSONArray product_image_url = object.getJSONArray("product_image_url");
        String first_image_url = object.getString("first_image_url");

        // When StringUtils.isNotNull rejects the value, first_image_url is left untouched.
        if (StringUtils.isNotNull(first_image_url)) {
            if (first_image_url.startsWith("http")) {

                // An absolute URL is written back unchanged, so only relative paths reach
                // getAuthURLA.
                object.put("first_image_url", first_image_url);

            } else {
                object.put("first_image_url", aliCDNUrlAuth.getAuthURLA(first_image_url));
            }
        }
        // When the array is absent, img stays empty. product_image_url then becomes an empty array
        // and product_image_url_old becomes null.
        if (null != product_image_url) {
            if (is_trans_image) {

                for (int j = 0; j < product_image_url.size(); j++) {

                    // Each entry must carry image_url, since startsWith is called on it. Example:
                    // "/a/b.jpg" is cut to "a/b.jpg", encoded to "a%2Fb.jpg", and OSS_DOMAIN +
                    // "/a%2Fb.jpg" is passed to getAuthURLA.
                    String url = product_image_url.getJSONObject(j).getString("image_url");

                    if (!url.startsWith("http")) {
                        if (url.startsWith("/")) {
                            // The leading slash is removed before encoding. Otherwise it would be
                            // encoded as "%2F" and follow the separator added after OSS_DOMAIN.
                            url = URLEncoder.encode(url.substring(1, url.length()));
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);

                        } else {
                            url = URLEncoder.encode(url);
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                        }

                    }
                    // Only image_url is carried into the new entry. Any other keys of an entry are
                    // dropped from product_image_url but stay in product_image_url_old.
                    JSONObject object1 = new JSONObject();

                    object1.put("image_url", url);
                    img.add(object1);
                }
            } else {
                // Without translation, the same array object is stored under both
                // product_image_url and product_image_url_old.
                img = product_image_url;
            }
        }
        object.put("product_image_url", img);
        object.put("product_image_url_old", product_image_url);

        if (object.containsKey("graphic_desc")) {
            // toString is used, so a non-string value is matched in its text form, and the
            // rewritten text replaces it as a string.
            String graphic_desc = object.get("graphic_desc").toString();

            // collect the src attribute values of the rich-text description
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(graphic_desc);
            // The pattern allows spaces around "=" and an optional single or double quote. Group 1
            // runs up to the next quote, so src="/p/1.jpg" yields /p/1.jpg. An unquoted value runs
            // until a quote or the end of the text.
            List<String> imgSrc = new ArrayList<String>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            for (int i = 0; i < imgSrc.size(); i++) {

                String image_url = imgSrc.get(i);

                // Relative paths get the same slash trimming, encoding and OSS_DOMAIN prefix as
                // the image list. A value that starts with http, and one that isNotNull rejects,
                // goes to getAuthURLA as it is.
                if (StringUtils.isNotNull(image_url) && !image_url.startsWith("http")) {

                    if (image_url.startsWith("/")) {
                        image_url = image_url.substring(1, image_url.length());
                    }

                    image_url = URLEncoder.encode(image_url);
                    image_url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + image_url);

                } else {
                    image_url = aliCDNUrlAuth.getAuthURLA(image_url);
                }
                // replace works on literal text and changes every occurrence of that src value in
                // the description at once, not only the matched one.
                graphic_desc = graphic_desc.replace(imgSrc.get(i), image_url);

            }

            object.put("graphic_desc", graphic_desc);
        }
        return object;
    }

    /**
     * Lists one page of the corp's def_product documents, newest first, with images handled by the
     * private dispose overload. With need_sku true, each product is sent to
     * /product/v2/getProductSkuArray and replaced by the product in the reply. Any product with
     * category_id gets category_name from /product/category/queryCategoryName. page_num,
     * page_size, pages and count are returned as strings.
     */
    @Override
    public DataResponse productListByPage(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_p = mongoTemplate.getCollection("def_product");

        JSONObject data = dataRequest.getData();
        // page_num is zero-based. The cursor skips page_num * page_size documents, so page 2 with
        // size 10 starts at the 21st product.
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String corpCode = data.getString("corp_code");

        BasicDBObject query = new BasicDBObject();

        if (StringUtils.isNotNull(data.get("filter"))) {
            JSONArray filter = data.getJSONArray("filter");
            // changeCondition builds the whole query from the filter. corp_code is put afterwards,
            // so it always replaces any corp_code the filter carried.
            query = mongodbUtils.changeCondition(filter);
        }
        query.put("corp_code", corpCode);

        Boolean needSku = false;
        if (StringUtils.isNotNull(data.get("need_sku"))) {
            needSku = data.getBoolean("need_sku");
        }

        DBCursor cursor = collection_p.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        // With the legacy driver, DBCursor.count ignores skip and limit. count is therefore the
        // total number of matches, not the size of this page.
        int count = cursor.count();
        int pages = 0;

        // Ceiling division. 25 matches at page_size 10 give 2 + 1 = 3 pages, and 20 matches give
        // exactly 2.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {

            DBObject object = cursor.next();
            // The ObjectId is exposed as the string id and removed, so no ObjectId reaches the
            // response.
            object.put("id", object.get("_id").toString());
            object.removeField("_id");
            object = dispose(object, true);

            // toMap is taken after dispose, so the map carries the rewritten image fields.
            Map<String, Object> map = object.toMap();

            if (needSku) {
                // The request's own data object carries each product. The same dataRequest is sent
                // once per product, with the current product under "product".
                data.put("product", map);
                // dataResponse is reassigned here. When need_sku is true, the final response is
                // built on the last reply from this call; otherwise it is built on the empty
                // response created at the start.
                dataResponse = dataAgent.callRest(dataRequest, "/product/v2/getProductSkuArray");
                map = (Map<String, Object>) dataResponse.getData().get("product");
            }


            // The id sent is the toString of category_id, whatever type that field is stored as.
            // The returned name is stored as category_name on the map.
            if (StringUtils.isNotNull(map.get("category_id"))) {
                String category_id = map.get("category_id").toString();
                JSONObject news_obj = new JSONObject();
                news_obj.put("id", category_id);
                DataResponse response = dataAgent.callRest(new DataRequest().setData(news_obj), "/product/category/queryCategoryName");
                String categoryName = response.getData().getString("name");
                map.put("category_name", categoryName);
            }
            array.add(map);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        // The response id echoes the request id. The list holds at most page_size products.
        return dataResponse.setId(dataRequest.getId()).setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Looks up one def_product document by product_id, with no corp_code condition, and returns it
     * under data.product after image handling. When nothing matches, product is null in the
     * response and the status is still success.
     */
    @Override
    public DataResponse productInfo(String product_id) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_p = mongoTemplate.getCollection("def_product");
        DBObject product = collection_p.findOne(new BasicDBObject("product_id", product_id));

        if (product != null) {
            // _id becomes the string field id before dispose runs, matching the shape used by
            // productListByPage.
            product.put("id", product.get("_id").toString());
            product.removeField("_id");
            product = dispose(product, true);

        }
        JSONObject data1 = new JSONObject();
        data1.put("product", product);
        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Creates a product when product_id is absent, and otherwise updates the matching product of
     * the session corp. The response always carries product_id: on create it is the string of the
     * _id assigned by save, and on update it is the id that was given.
     */
    @Override
    public DataResponse addProduct(HttpServletRequest request) {
        // All three session attributes must be present, since toString is called on each one.
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("product_id");
        DataResponse dataResponse = new DataResponse();
        if (StringUtils.isNull(id)) {

            // The whole payload is bound to Product, so every field the entity maps is taken from
            // the client.
            Product product = JSONObject.parseObject(data.toJSONString(), Product.class);
            // corp_code is set from the session only for role R4000. For other roles the product
            // keeps whatever corp_code the payload bound to.
            if (role_type.equals("R4000")) {
                product.setCorp_code(corp_code);
            }
            // Created and modified dates come from two separate clock reads, so they may differ
            // slightly.
            product.setModified_date(TimeUtils.getCurrentTimeInString());
            product.setCreated_date(TimeUtils.getCurrentTimeInString());
            product.setModifier_id(user_id);
            product.setCreator_id(user_id);

            mongoTemplate.save(product);
            // The returned id is the string of the _id assigned by save.
            id = product.get_id().toString();


        } else {

            // The update matches both product_id and the session corp_code. A product that belongs
            // to another corp therefore counts as not found.
            Query query = new Query().addCriteria(Criteria.where("product_id").is(id).and("corp_code").is(corp_code));
            Update update = new Update();
            // Every payload key except corp_code and creator_id is set as given, including
            // product_id itself and any created_date sent by the client.
            for (String key : data.keySet()) {
                if (!"corp_code".equals(key) && !"creator_id".equals(key)) {
                    update.set(key, data.get(key));
                }
            }
            update.set("modifier_id", user_id);
            update.set("modified_date", TimeUtils.getCurrentTimeInString());
            // getN is the number of documents matched. Zero means no product with this id exists
            // in the session corp, and the failure response is returned.
            if (mongoTemplate.updateFirst(query, update, Product.class).getN() == 0) {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("商品不存在");
            }
        }
        JSONObject data1 = new JSONObject();
        data1.put("product_id", id);
        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Pages through active def_product documents visible to the session role. A leader sees only
     * products linked through def_team_product to the teams in the session teamList. R4000 sees
     * its corp's products. Any other role gets only the filter and is_active conditions. Each
     * product's images are rebuilt, and sku_id is added when the product has exactly one SKU. With
     * type "count", only count and pages are filled and the list is empty.
     */
    @Override
    public DataResponse productList(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        // The value is not kept, but toString throws when user_id is missing from the session.
        request.getSession().getAttribute("user_id").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        // The session value is cast to BasicDBList; a null value passes the cast.
        BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");

        // start feeds the elapsed-time log line written before returning.
        long start = System.currentTimeMillis();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String type = data.getString("type");


        // fix_query and the client filter are handed to transCondition, and its result is the base
        // query that the role branches extend.
        BasicDBObject fix_query = new BasicDBObject("is_active", "Y");

        BasicDBObject basicDB = mongodbUtils.transCondition(filter, fix_query, "def_product");
        DBCollection collection = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_product = mongoTemplate.getCollection("def_product");
        JSONArray productList = new JSONArray();

        int count = 0;
        int pages = 0;

        if (role_type.equals("leader")) {
            basicDB.put("is_active", "Y");
            log.info(basicDB.toString());

            BasicDBList product_ids = new BasicDBList();
            List<BasicDBObject> list = new ArrayList<BasicDBObject>();
            BasicDBObject query = new BasicDBObject();
            query.put("team_id", new BasicDBObject("$in", dbList));
            list.add(new BasicDBObject("$match", query));
            // The group stage keys on product_id. A product linked to several of the teams is
            // therefore collected once.
            BasicDBObject group = new BasicDBObject();
            group.put("_id", "$product_id");
            group.put("product_id", new BasicDBObject("$first", "$product_id"));
            group.put("created_date",  new BasicDBObject("$first", "$created_date"));
            list.add(new BasicDBObject("$group", group));
            System.out.println(list.toString());

            AggregationOutput output = collection.aggregate(list);
            for (DBObject object : output.results()) {
                product_ids.add(object.get("product_id").toString());
            }
            // The product query is narrowed to the collected ids. With no team products, this is
            // $in over an empty list and matches nothing.
            basicDB.put("product_id", new BasicDBObject("$in", product_ids));

        } else if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            // When isNotNull rejects the session corp_code, neither branch applies, and only the
            // filter and is_active conditions remain.
            basicDB.put("corp_code", corp_code);
            basicDB.put("is_active", "Y");

            log.info(basicDB.toString());

        }

        if ("count".equals(type)) {
            // The count path counts on the collection directly and loads no documents, so the list
            // stays empty.
            count = (int) collection_product.count(basicDB);
        } else {
            DBCursor dbCur = collection_product.find(basicDB).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
            // count is the total number of matches, since DBCursor.count ignores skip and limit.
            count = dbCur.count();
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                object.removeField("_id");
                // Each document goes through its JSON text into a fastjson object. _id was removed
                // first, so no ObjectId text is carried.
                productList.add(JSONObject.parseObject(object.toString()));
            }
        }


        // Ceiling division, as in productListByPage. For example, 31 products at page_size 10 give
        // 4 pages.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }

        JSONArray new_products = new JSONArray();

        for (int m = 0; m < productList.size(); m++) {
            JSONObject product_obj = productList.getJSONObject(m);

            String product_id = product_obj.getString("product_id");
            JSONArray product_image_url = product_obj.getJSONArray("product_image_url");
            JSONArray img = new JSONArray();
            // The null check in the loop condition lets a product without images get an empty
            // array.
            for (int j = 0; product_image_url != null && j < product_image_url.size(); j++) {

                String url = product_image_url.getJSONObject(j).getString("image_url");

                // Same rewrite as in dispose. A relative path is trimmed of its leading slash,
                // URL-encoded, prefixed with OSS_DOMAIN and passed to getAuthURLA.
                if (!url.startsWith("http")) {
                    if (url.startsWith("/")) {
                        url = URLEncoder.encode(url.substring(1, url.length()));
                        url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);

                    } else {
                        url = URLEncoder.encode(url);
                        url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                    }

                }
                JSONObject object1 = new JSONObject();

                object1.put("image_url", url);
                img.add(object1);
            }
            product_obj.put("product_image_url", img);
            product_obj.put("product_image_url_old", product_image_url);
            String sku_id = "";

            Query q = new Query();
            q.addCriteria(Criteria.where("product_id").is(product_id));
            // All SKUs of the product are loaded only to see how many there are.
            List<Sku> sku = mongoTemplate.find(q, Sku.class);

            // sku_id is added only when the product has exactly one SKU. With none or several, the
            // field is absent.
            if (sku.size() > 0 && sku.size() == 1) {
                Sku skuItem = sku.get(0);
                sku_id = skuItem.get_id().toString();
            }

            if (StringUtils.isNotNull(sku_id)) {
                product_obj.put("sku_id", sku_id);
            }
            new_products.add(product_obj);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", new_products);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");

        log.info("查询团队商品耗时choose:" + (System.currentTimeMillis() - start));
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Pages through def_sku entries whose product is visible to the session role, using the same
     * role rules as productList. Product ids are collected first, without paging, and then SKUs
     * with those ids are read newest first. Each SKU gains sku_id, specitem_name on spec entries
     * without custom_name, and a stock sum from def_product_stock. getProductsInfo then adds
     * product fields.
     */
    @Override
    public DataResponse skuList(HttpServletRequest request){
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        request.getSession().getAttribute("user_id").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");
        long start = System.currentTimeMillis();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String type = data.getString("type");
        // 查询条件
        BasicDBObject fix_query = new BasicDBObject("is_active", "Y");
        BasicDBObject basicDB = mongodbUtils.transCondition(filter, fix_query, "def_product");
        // 集合
        DBCollection collection = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_product = mongoTemplate.getCollection("def_product");
        DBCollection collection_sku = mongoTemplate.getCollection("def_sku");
        DBCollection collection_specitem = mongoTemplate.getCollection("def_spec_item");
        JSONArray productList = new JSONArray();
        // 总条目数
        int count = 0;
        // 总页数
        int pages = 0;
        // product_ids stays empty for roles other than leader and R4000, so their SKU query is $in
        // over an empty list and matches nothing.
        BasicDBList product_ids = new BasicDBList();
        if(role_type.equals("leader")){
            basicDB.put("is_active","Y");
            log.info(basicDB.toString());

            BasicDBList team_product_ids = new BasicDBList();
            List<BasicDBObject> list =new ArrayList<BasicDBObject>();

            BasicDBObject query_team = new BasicDBObject();
            query_team.put("team_id", new BasicDBObject("$in",dbList));
            list.add(new BasicDBObject("$match",query_team));
            BasicDBObject group = new BasicDBObject();
            group.put("_id","$product_id");
            group.put("product_id",new BasicDBObject("$first","$product_id"));
            group.put("created_date" ,new BasicDBObject("$first","$created_date"));
            list.add(new BasicDBObject("$group",group));
            System.out.println(list.toString());
            AggregationOutput output = collection.aggregate(list);
            for (DBObject object : output.results()){
                team_product_ids.add(object.get("product_id").toString());
            }
            // The team-linked ids narrow the product query, which also keeps the filter and
            // is_active conditions.
            basicDB.put("product_id",new BasicDBObject("$in",team_product_ids));
            //查询所有商品
            DBCursor cursor_p = collection_product.find(basicDB);
            while (cursor_p.hasNext()) {
                product_ids.add(cursor_p.next().get("product_id").toString());
            }
        } else if (role_type.equals("R4000")) {
            if(StringUtils.isNotNull(corp_code)){
                basicDB.put("corp_code",corp_code);
                basicDB.put("is_active","Y");
                log.info(basicDB.toString());
                DBCursor cursor_p = collection_product.find(basicDB);
                while (cursor_p.hasNext()) {
                    product_ids.add(cursor_p.next().get("product_id").toString());
                }
            }
        }

        BasicDBObject query = new BasicDBObject();
        query.put("product_id",new BasicDBObject("$in",product_ids));

        if ("count".equals(type)) {
            count = (int)collection_sku.count(query);
        } else {
            DBObject sort_obj = new BasicDBObject("created_date", -1);
            DBCursor dbCur = collection_sku.find(query).sort(sort_obj).skip(page_num * page_size).limit(page_size);
            // count is the total number of SKUs matched, since DBCursor.count ignores skip and
            // limit.
            count = dbCur.count();
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                String sku_id = object.get("_id").toString();
                // The ObjectId string is exposed as sku_id. The same string is the key for the
                // stock aggregation below.
                object.put("sku_id",sku_id);
                object.removeField("_id");
                JSONObject sku = JSONObject.parseObject(object.toString());
                //查询规格对应的值
                JSONArray spec_array = sku.getJSONArray("spec_array");
                for(int i =0;spec_array != null && i< spec_array.size(); i++){
                    JSONObject spec = spec_array.getJSONObject(i);
                    // Spec entries that carry a custom_name get no specitem_name. The others look
                    // up def_spec_item by the ObjectId built from spec_item_id, which must be a
                    // valid hex id string.
                    if(StringUtils.isNull(spec.getString("custom_name"))){
                        DBObject specitem = collection_specitem.findOne(new BasicDBObject("_id", new ObjectId(spec.getString("spec_item_id"))));
                        if(specitem != null){
                            spec.put("specitem_name",specitem.get("name"));
                        }
                    }
                }
                sku.put("spec_array",spec_array);

                // Stock is summed over every def_product_stock record with this sku_id and the
                // session corp_code, whatever its type. Records of 10, -3 and +1 give a stock of
                // 8.
                BasicDBObject match = new BasicDBObject();
                match.put("sku_id",sku_id);
                match.put("corp_code",corp_code);

                BasicDBObject group = new BasicDBObject();
                // _id 1 puts all matched records in a single group. With no records the
                // aggregation returns no result and stock is left unset.
                group.put("_id",1);
                group.put("sum",new BasicDBObject("$sum","$stock_num"));

                List<DBObject> list = new ArrayList<DBObject>();
                list.add(new BasicDBObject("$match",match));
                list.add(new BasicDBObject("$group",group));
                AggregationOutput aggregationOutput = mongoTemplate.getCollection("def_product_stock").aggregate(list);
                for(DBObject dbObject:aggregationOutput.results()){
                    // The sum is read through its text form and parsed as an int.
                    int sum = Integer.parseInt(dbObject.get("sum").toString());
                    sku.put("stock",sum);
                }
                productList.add(sku);
            }
        }
        // 总页数
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        // getProductsInfo matches each SKU by product_id. It fills product_name, product_price
        // (only when the SKU has none), images and corp_code, and leaves out SKUs whose product
        // the cache lacks. The list can therefore hold fewer entries than page_size while count
        // still includes them.
        productList = getProductsInfo(productList,true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", productList);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        log.info("查询团队商品耗时choose:" + (System.currentTimeMillis() - start));
        return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                .setData(jsonObject);
    }

    /**
     * 获取团队商品信息
     * @param products
     * @param team_id
     * @param user_id
     * @param is_trans_image
     * @param query_status
     * @return
     */
    @Override
    public JSONArray getTeamProductsInfo(JSONArray products, String team_id, String user_id, Boolean is_trans_image, String query_status) {
        // Keeps only products that getProductsInfo resolves and that have a def_team_product
        // record for team_id, and for status when one is given. It adds team fields, the team SKU
        // price and a commission from the member's grade. The output order follows the
        // def_team_product cursor, not the input order.
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_rule = mongoTemplate.getCollection("def_team_commission_rule");
        DecimalFormat df = new DecimalFormat("#.##");
        // payment_account_id starts as the team's hierarchy account. Any exception from that call
        // is swallowed, and the value then stays empty.
        String payment_account_id = "";
        try {
            JSONObject param_p = new JSONObject();
            param_p.put("team_id",team_id);
            JSONObject dataResponse = dataAgent.getData(param_p, "/paymentAccount/getHierarchyPaymentAccount");
            payment_account_id = dataResponse.getString("payment_account_id");
        }catch (Exception e){
        }
        String grade_id = "";
        // The grade is fetched only when user_id passes isNotNull. Otherwise grade_id stays empty
        // and every commission_scale stays 0.
        if(StringUtils.isNotNull(user_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }
        //商品鉴权
        products = getProductsInfo(products,is_trans_image);
        // When StringUtils.isNull accepts the resolved array, the method returns null rather than
        // an empty array.
        if (StringUtils.isNull(products)){
            return null;
        }
        BasicDBList dbList = new BasicDBList();
        for (int i =0; i < products.size(); i++){
            dbList.add(products.getJSONObject(i).getString("product_id"));
        }
        BasicDBObject query = new BasicDBObject();
        query.put("team_id",team_id);
        query.put("product_id", new BasicDBObject("$in",dbList));
        // Without query_status, team products of any status are matched.
        if(StringUtils.isNotNull(query_status)){
            query.put("status",query_status);
        }
        DBCursor cursor = collection_tp.find(query);
        JSONArray new_products = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object_tp = cursor.next();
            String product_id = object_tp.get("product_id").toString();
            String team_product_id = object_tp.get("_id").toString();
            // A missing rule id becomes empty text, which skips the commission lookup. A missing
            // status defaults to "1".
            String team_commission_rule_id = StringUtils.isNotNull(object_tp.get("team_commission_rule_id")) ? object_tp.get("team_commission_rule_id").toString() : "";
            String status = StringUtils.isNotNull(object_tp.get("status")) ? object_tp.get("status").toString() : "1";
            // A payment account stored on the team product replaces the team default for this
            // product.
            if(StringUtils.isNotNull(object_tp.get("payment_account_id"))){
                payment_account_id = object_tp.get("payment_account_id").toString();
            }
            double commission_scale = 0d;
            if(!grade_id.equals("") && !team_commission_rule_id.equals("")){
                //根据用户等级查询佣金比率
                DBObject object_r = collection_rule.findOne(new BasicDBObject("_id", new ObjectId(team_commission_rule_id)));
                if(object_r != null){
                    JSONArray grades = JSONArray.parseArray(object_r.get("grades").toString());
                    for(int i = 0; i < grades.size(); i++){
                        if(grade_id.equals(grades.getJSONObject(i).get("grade_id").toString())){
                            commission_scale = Double.parseDouble(grades.getJSONObject(i).get("grade_scale").toString());
                            break;
                        }
                    }
                }
            }
            JSONObject param = new JSONObject();
            param.put("team_id",team_id);
            param.put("product_id",product_id);
            param.put("team_product",JSONObject.parseObject(JSON.toJSONString(object_tp)));
            // The team SKU price comes from one remote call per team product, with the team
            // product document passed along as JSON.
            String team_product_price = dataAgent.getData(param, "/teamProduct/getTeamSkuPrice").getString("team_sku_price");
            // Linear search over the resolved products. Only the first entry with this id is
            // filled and added, after which the search stops.
            for (int i = 0; i < products.size(); i++){
                JSONObject product_obj = products.getJSONObject(i);
                if(product_id.equals(product_obj.getString("product_id"))){
                    product_obj.put("team_id",team_id);
                    product_obj.put("team_product_id",team_product_id);
                    product_obj.put("team_commission_rule_id",team_commission_rule_id);
                    product_obj.put("commission_scale",commission_scale);
                    product_obj.put("status",status);
                    product_obj.put("payment_account_id",payment_account_id);
                    // Commission is scale × price, formatted with "#.##" to at most two decimals
                    // and parsed back. Scale 0.1 and price 88.88 give 8.888, which formats to
                    // "8.89". DecimalFormat's default rounding is HALF_EVEN.
                    if (StringUtils.isNotNull(team_product_price)){
                        Double price = Double.parseDouble(team_product_price);
                        // The team price replaces product_price as text, while the else branch
                        // keeps the numeric product price.
                        product_obj.put("product_price",team_product_price);
                        Double commission = Double.parseDouble(df.format(commission_scale * price));
                        product_obj.put("commission",commission);
                    } else {
                        // Falls back to the product_price that getProductsInfo set, or the one the
                        // entry already carried.
                        Double product_price = product_obj.getDouble("product_price");
                        Double commission = Double.parseDouble(df.format(commission_scale * product_price));
                        product_obj.put("commission",commission);
                    }
                    new_products.add(product_obj);
                    break;
                }
            }
        }
        return new_products;
    }

    /**
     * 获取商品信息
     * @param products
     * @param is_trans_image
     * @return
     */
    @Override
    public JSONArray getProductsInfo(JSONArray products, Boolean is_trans_image) {
        // Resolves each entry's product_id through getProductInfo and copies name, description,
        // creator, images and corp_code onto that same entry. Entries without a product_id, and
        // entries whose product the cache lacks, are left out of the result. is_trans_image is
        // passed through and decides whether image URLs are rewritten.
        log.info("商品鉴权"+ products.size());
        JSONArray new_products = new JSONArray();
        for(int m = 0; m < products.size(); m++){
            JSONObject product_obj = products.getJSONObject(m);
            String product_id = product_obj.getString("product_id");
            if (StringUtils.isNotNull(product_id)){
                JSONObject product = getProductInfo(product_id,is_trans_image);
                if (product != null){
                    product_obj.put("product_name",product.get("product_name"));//名称
                    // An existing product_price on the entry wins. Only a missing one is filled
                    // from the cached product, parsed as a double.
                    if(StringUtils.isNull(product_obj.get("product_price"))){
                        product_obj.put("product_price",Double.parseDouble(product.get("product_price").toString()));//价格
                    }
                    product_obj.put("product_description",product.get("product_description"));
                    product_obj.put("creator_id",product.get("creator_id"));
                    product_obj.put("product_image_url",product.getJSONArray("product_image_url"));
                    product_obj.put("product_image_url_old",product.getJSONArray("product_image_url_old"));
                    // new_price, when present, is turned into a Double in place.
                    if(StringUtils.isNotNull(product_obj.get("new_price"))){
                        product_obj.put("new_price",Double.parseDouble(product_obj.get("new_price").toString()));
                    }
                    // corp_code is copied only when the cached product has one; otherwise the
                    // entry keeps any value it had.
                    if(StringUtils.isNotNull(product.get("corp_code"))){
                        product_obj.put("corp_code",product.get("corp_code").toString());
                    }
                    new_products.add(product_obj);
                }
            }
        }
       return new_products;
    }

    /**
     * 获取商品信息
     * @param products
     * @param is_trans_image
     * @return
     */
    @Override
    public JSONArray getProductsInfoV2(JSONArray products, Boolean is_trans_image) {
        // Takes an array of plain product id strings and builds new objects from the cached
        // product data. getProductsInfo, by contrast, fills the objects it is given. Here
        // product_price always comes from the product. Ids that are blank or missing from the
        // cache add nothing.
        log.info("商品鉴权"+ products.size());
        JSONArray new_products = new JSONArray();
        for(int m = 0; m < products.size(); m++){
            String product_id = products.getString(m);
            JSONObject product_obj = new JSONObject();
            if (StringUtils.isNotNull(product_id)){
                JSONObject product = getProductInfo(product_id,is_trans_image);
                if (product != null){
                    product_obj.put("product_id",product_id);
                    product_obj.put("product_name",product.get("product_name"));//名称
                    product_obj.put("product_price",Double.parseDouble(product.get("product_price").toString()));//价格
                    product_obj.put("product_description",product.get("product_description"));
                    product_obj.put("creator_id",product.get("creator_id"));
                    product_obj.put("product_image_url",product.getJSONArray("product_image_url"));
                    product_obj.put("product_image_url_old",product.getJSONArray("product_image_url_old"));
                    if(StringUtils.isNotNull(product_obj.get("new_price"))){
                        product_obj.put("new_price",Double.parseDouble(product_obj.get("new_price").toString()));
                    }
                    if(StringUtils.isNotNull(product.get("corp_code"))){
                        product_obj.put("corp_code",product.get("corp_code").toString());
                    }
                    new_products.add(product_obj);
                }
            }
        }
        return new_products;
    }

    /**
     * Returns one product's detail, either for the mini-program (when mini_appid is present) or
     * for a logged-in back-office session. The mini path resolves corp_code from the app id, marks
     * a matching log_mp_code entry as read, logs the view on a new thread and calls
     * /product/queryOne. The session path calls /product/queryOneV2 with the login user and corp.
     * The returned message then goes through dispose and gets collection_status, plus activity_id
     * for mini callers.
     */
    @Override
    public DataResponse queryOne(HttpServletRequest request){
        DataRequest dataRequest =  DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String miniAppid = data.getString("mini_appid");
        String miniOpenid = data.getString("mini_openid");
        String app_user_id = data.getString("user_id");
        String id = data.getString("id");
        DataResponse response = new DataResponse();
        if (StringUtils.isNotNull(miniAppid)){
            String corpCode = miniVipService.getMiniCorp(miniAppid);
            // corp_code is written into data, the payload object read from the request.
            data.put("corp_code",corpCode);
            if(StringUtils.isNotNull(data.getString("ts")) ){
                // The legacy update(query, update) changes at most one document: the first
                // log_mp_code entry whose param.ts equals ts gets is_read Y.
                BasicDBObject query = new BasicDBObject("param.ts",data.getString("ts"));
                BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("is_read","Y"));
                mongoTemplate.getCollection("log_mp_code").update(query,update);
            }

            // data is reassigned later from the response, so the Runnable needs this separate,
            // effectively final reference to the request payload.
            JSONObject finalData = data;
            // 异步记录会员查看商品的操作日志
            Runnable logProductView = new Runnable() {
                @Override
                public void run(){
                    // Runs on its own thread, possibly after the request has returned. It reads
                    // the vip by mini_openid and the product by id, then saves one
                    // LogVipOperation.
                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(miniOpenid)), Vip.class);
                    // This local named log shadows the class logger inside run.
                    LogVipOperation log = new LogVipOperation();
                    if (null != vip) {
                        String user_id = vip.getUser_id();
                        log.setUser_id(user_id);
                        log.setVip_id(vip.getVip_id());
                        log.setVip_name(vip.getVip_name());
                        log.setHead_image(vip.getHead_img());
                    } else {
                        log.setVip_name("");
                    }
                    // A user_id sent in the request replaces the vip's user_id on the log.
                    if(StringUtils.isNotNull(app_user_id)){
                        log.setUser_id(app_user_id);
                    }
                    log.setFunction_type("product");
                    log.setFunction("商品");
                    log.setAction("查看");
                    log.setOpen_id(miniOpenid);
                    // operate_time holds the date only, in DATE_FORMAT_DATE, while created_time
                    // holds the full time.
                    log.setOperate_time(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE));
                    log.setIds(id);

                    // Any exception in this task ends only the logging thread. The response does
                    // not depend on it.
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id)),Product.class);
                    log.setSrc(product.getProduct_name()+product.getProduct_no());
                    log.setShare_user_id(finalData.getString("share_user_id"));
                    log.setShare_vip_id(finalData.getString("share_vip_id"));
                    log.setParam(finalData);
                    log.setCreator("");
                    log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                    log.setDesc("传入数据："+finalData.toString());
                    mongoTemplate.save(log);
                }
            };
            // Errors while creating or starting the thread are ignored, so the product lookup
            // still runs.
            try {
                Thread t = new Thread(logProductView);
                t.start();
            }catch (Exception e){}
            response = dataAgent.callRest(dataRequest,"/product/queryOne");
        }else{
            // The session must carry user_id and corp_code here, since toString is called on both.
            String user_id = request.getSession().getAttribute("user_id").toString();
            String corp_code = request.getSession().getAttribute("corp_code").toString();
            dataRequest.setLogin_user_id(user_id);
            dataRequest.setLogin_corp_code(corp_code);
            response = dataAgent.callRest(dataRequest,"/product/queryOneV2");
        }

        // From here, data refers to the response payload. The request payload lives on only as
        // finalData in the logging thread.
        data = response.getData();
        JSONObject message = data.getJSONObject("message");
        if(message != null){
            //处理返回商品内容
            JSONObject returnObject = dispose(message,true);
            //添加商品收藏状态
            Query query1 = new Query().addCriteria(Criteria.where("mini_openid").is(miniOpenid));
            query1.addCriteria(Criteria.where("product_id").is(id));
            ProductCollection productCollection  = mongoTemplate.findOne(query1,ProductCollection.class);
            if(StringUtils.isNotNull(productCollection)){
                returnObject.put("collection_status",1);
            }else{
                returnObject.put("collection_status",2);
            }
            if(StringUtils.isNotNull(miniAppid)){
                // The activity id comes from miniActivityService for this app and product, and is
                // stored as it is returned.
                String activityId = miniActivityService.getAppointmentByProduct(miniAppid,id);
                returnObject.put("activity_id",activityId);
            }

            data.put("message",returnObject);
            response.setData(data);
        }
        return response;
    }

    /**
     * Returns the product_id of every def_team_product record with status "1" in any of the given
     * teams. Duplicates are kept, so a product listed by two teams appears twice. An empty team
     * list matches nothing.
     */
    @Override
    public BasicDBList getTeamProduct(List<String> dbList){
        //查询对应团队商品
        BasicDBObject query_tp = new BasicDBObject();
        query_tp.put("team_id", new BasicDBObject("$in",dbList));
        query_tp.put("status","1");
        DBCursor cursor_tp = mongoTemplate.getCollection("def_team_product").find(query_tp);
        BasicDBList list_p = new BasicDBList();
        while (cursor_tp.hasNext()) {
            list_p.add(cursor_tp.next().get("product_id").toString());
        }
        return list_p;
    }

    /**
     * Reads a product from ProductRedisUtils and returns it as a new JSONObject with its images
     * handled as in dispose, or null when the cache has no entry. The rewritten fields are put
     * into the map returned by getProduct before the copy is made.
     */
    @Override
    public JSONObject getProductInfo(String product_id, boolean is_trans_image) {
        JSONObject object = null;
        Map<String, Object> product = productRedisUtils.getProduct(product_id);
        if (product != null) {

            // product_image_url must be present in the cached map, since toString is called on it.
            // Its text is parsed as a JSON array.
            JSONArray product_image_url = JSONArray.parseArray(product.get("product_image_url").toString());

            JSONArray img = new JSONArray();

            if (is_trans_image) {
                // The same relative-path rewrite as dispose: trim a leading slash, URL-encode,
                // prefix OSS_DOMAIN and pass to getAuthURLA.
                for (int j = 0; j < product_image_url.size(); j++) {
                    String url = product_image_url.getJSONObject(j).getString("image_url");
                    if (!url.startsWith("http")) {
                        if (url.startsWith("/")) {
                            url = URLEncoder.encode(url.substring(1, url.length()));
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);

                        } else {
                            url = URLEncoder.encode(url);
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                        }
                    }
                    JSONObject object1 = new JSONObject();
                    object1.put("image_url", url);
                    img.add(object1);
                }

            } else {
                img = product_image_url;
            }

            product.put("product_image_url", img);
            product.put("product_image_url_old", product_image_url);


            // The map is serialised and parsed again, so the caller receives a new fastjson object
            // built from the map.
            object = JSONObject.parseObject(JSON.toJSONString(product));
        }
        return object;
    }

    /**
     * Single-product form of getTeamProductsInfo. It returns the product from getProductInfo with
     * the team product's id, rule, status, payment account, commission scale and commission added.
     * It returns null when either the product or the def_team_product record for this team, and
     * for status when given, is missing.
     */
    @Override
    public JSONObject getTeamProductInfo(String product_id, String team_id, String user_id, Boolean is_trans_image, String query_status) {
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_rule = mongoTemplate.getCollection("def_team_commission_rule");

        DecimalFormat df = new DecimalFormat("#.##");

        String payment_account_id = "";
        try {
            JSONObject param_p = new JSONObject();
            param_p.put("team_id", team_id);
            JSONObject dataResponse = dataAgent.getData(param_p, "/paymentAccount/getHierarchyPaymentAccount");
            payment_account_id = dataResponse.getString("payment_account_id");
        } catch (Exception e) {

        }

        String grade_id = "";
        // user_id must not be null, since equals is called on it. An empty id skips the grade
        // lookup, and commission_scale stays 0.
        if (!user_id.equals("")) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);

            JSONObject teamMember = teamAgent.getData(param_user, "/team/getTeamMemberGrade");
            grade_id = teamMember.getString("grade_id");
        }

        JSONObject product = getProductInfo(product_id, is_trans_image);

        // A product missing from the cache ends the method before any team product lookup.
        if (StringUtils.isNull(product)) {
            return null;
        }

        BasicDBObject query = new BasicDBObject();
        query.put("team_id", team_id);
        query.put("product_id", product_id);
        if (StringUtils.isNotNull(query_status)) {
            query.put("status", query_status);
        }

        String team_product_id = "";
        String team_commission_rule_id = "";
        String status = "";
        double commission_scale = 0d;
        // findOne takes the first matching team product when several exist.
        DBObject object_tp = collection_tp.findOne(query);

        if (object_tp != null) {

            team_product_id = object_tp.get("_id").toString();
            team_commission_rule_id = StringUtils.isNotNull(object_tp.get("team_commission_rule_id")) ? object_tp.get("team_commission_rule_id").toString() : "";
            // A missing status defaults to "1", as in getTeamProductsInfo.
            status = StringUtils.isNotNull(object_tp.get("status")) ? object_tp.get("status").toString() : "1";
            if (StringUtils.isNotNull(object_tp.get("payment_account_id"))) {
                payment_account_id = object_tp.get("payment_account_id").toString();
            }

            if (!grade_id.equals("") && !team_commission_rule_id.equals("")) {
                DBObject object_r = collection_rule.findOne(new BasicDBObject("_id", new ObjectId(team_commission_rule_id)));
                if (object_r != null) {
                    JSONArray grades = JSONArray.parseArray(object_r.get("grades").toString());
                    for (int i = 0; i < grades.size(); i++) {
                        if (grade_id.equals(grades.getJSONObject(i).get("grade_id").toString())) {
                            commission_scale = Double.parseDouble(grades.getJSONObject(i).get("grade_scale").toString());
                            break;
                        }
                    }
                }
            }

            JSONObject param = new JSONObject();
            param.put("team_id", team_id);
            param.put("product_id", product_id);
            param.put("team_product", JSONObject.parseObject(JSON.toJSONString(object_tp)));

            JSONObject teamProduct = dataAgent.getData(param, "/teamProduct/getTeamSkuPrice");

            String team_product_price = teamProduct.getString("team_sku_price");

            product.put("team_id", team_id);
            product.put("team_product_id", team_product_id);
            product.put("team_commission_rule_id", team_commission_rule_id);
            product.put("commission_scale", commission_scale);
            product.put("status", status);
            product.put("payment_account_id", payment_account_id);
            Double commission;
            if (StringUtils.isNotNull(team_product_price)) {
                Double price = Double.parseDouble(team_product_price);
                // The team price replaces product_price as text. The fallback branch keeps the
                // cached numeric price.
                product.put("product_price", team_product_price);
                commission = Double.parseDouble(df.format(commission_scale * price));
                product.put("commission", commission);
            } else {
                Double product_price = product.getDouble("product_price");
                // Commission uses the same "#.##" formatting as getTeamProductsInfo; a scale of 0
                // gives 0.0.
                commission = Double.parseDouble(df.format(commission_scale * product_price));
                product.put("commission", commission);
            }
        } else {
            // Without a team product record, the method returns null even though the product
            // itself exists.
            product = null;
        }

        return product;
    }

    /**
     * DBObject counterpart of the public dispose, used for documents read straight from Mongo. It
     * handles product_image_url only, and only when that field passes isNotNull. The stored value
     * is re-parsed from its text form into a fastjson array. first_image_url and graphic_desc are
     * not touched.
     */
    private DBObject dispose(DBObject object, Boolean is_trans_image) {
        if (StringUtils.isNotNull(object.get("product_image_url"))) {
            JSONArray product_image_url = JSONArray.parseArray(object.get("product_image_url").toString());

            JSONArray img = new JSONArray();

            if (is_trans_image) {
                for (int j = 0; j < product_image_url.size(); j++) {
                    String url = product_image_url.getJSONObject(j).getString("image_url");
                    if (!url.startsWith("http")) {
                        if (url.startsWith("/")) {
                            url = URLEncoder.encode(url.substring(1, url.length()));
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);

                        } else {
                            url = URLEncoder.encode(url);
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                        }
                    }
                    JSONObject object1 = new JSONObject();
                    object1.put("image_url", url);
                    img.add(object1);
                }

            } else {
                img = product_image_url;
            }

            // The rewritten array replaces product_image_url on the document, and the parsed
            // incoming array is kept as product_image_url_old.
            object.put("product_image_url", img);
            object.put("product_image_url_old", product_image_url);
        }
        return object;
    }

    /**
     * Requests a mini-program code image for the first id in product_ids. The corp named by the
     * payload's corp_code supplies mini_appid, the page is pages/goods_detail, and product_id goes
     * in scene_param. The wechatAgent response is returned as it is.
     */
    @Override
    public DataResponse createMiniQrCodeOne(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        JSONArray product_ids = data.getJSONArray("product_ids");
        String corp_code = data.getString("corp_code");
        JSONObject object = new JSONObject();
        // corp_code comes from the payload, not the session. The Corp must exist, or getMini_appid
        // throws.
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);
        String miniAppId = corp.getMini_appid();
        // Only index 0 is used. product_ids must hold at least one entry.
        String product_id = product_ids.getString(0);
        object.put("mini_appid", miniAppId);
        object.put("page", "pages/goods_detail");
        JSONObject scene_param = new JSONObject();
        scene_param.put("product_id", product_id);
        object.put("scene_param", scene_param);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setData(object);
        log.info(dataRequest1.toString());
        dataResponse = wechatAgent.callRest(dataRequest1, "/wechat/mini/getWXACodeImage");
        log.info(dataResponse.toString());

        return dataResponse;
    }

    /**
     * Lists the distinct brand_name values of the corp's def_product documents. The corp comes
     * from mini_appid when given, and otherwise from the session. Mini callers, and callers with
     * type "mini" in any letter case, see only products with on_sale 1. Each entry holds just the
     * grouped name.
     */
    @Override
    public DataResponse queryBrandList(HttpServletRequest request) {
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String type = data.getString("type");
        String corp_code;
        String mini_appid = data.getString("mini_appid");
        if (StringUtils.isNotNull(mini_appid)) {
            data.put("display", "Y");
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        BasicDBObject match = new BasicDBObject();
        // A mini_appid alone is enough to apply the on_sale filter, even without type "mini".
        if ("mini".equalsIgnoreCase(type) || StringUtils.isNotNull(mini_appid)) {
            match.put("on_sale", 1);
        }
        match.put("corp_code", corp_code);
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("$match", match);

        // Grouping by $brand_name yields one entry per distinct value. Products without a brand
        // fall into a single null group, which becomes an entry whose name is null.
        BasicDBObject groupField = new BasicDBObject("_id", "$brand_name");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        BasicDBObject group = new BasicDBObject("$group", groupField);

        DBCollection productCollection = mongoTemplate.getCollection("def_product");
        AggregationOutput aggregationOutput = productCollection.aggregate(matchs,
                group);
        JSONArray brandList = new JSONArray();
        // Aggregation results come in no particular order, so the brand list has no fixed order.
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject = (BasicDBObject) dbObject;
            String brand_name = basicDBObject.getString("_id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", brand_name);
            brandList.add(jsonObject);
        }
        JSONObject object = new JSONObject();
        object.put("brandList", brandList);
        return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Builds a category list from the category_name field of on-sale products. Each category
     * carries, as childList, the on-sale products with that name. on_sale 1 applies to every
     * caller here, unlike in categoryList. Only products with at least one image are listed, and
     * the first image, passed through getAuthUrl, becomes url.
     */
    @Override
    public DataResponse categoryQueryListV2(HttpServletRequest request) {
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String corp_code;
        String mini_appid = data.getString("mini_appid");
        if (StringUtils.isNotNull(mini_appid)) {
            data.put("display", "Y");
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        BasicDBObject match = new BasicDBObject();
        match.put("on_sale", 1);
        match.put("corp_code", corp_code);
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("$match", match);

        // Grouping by $category_name gives one entry per distinct name. Products without the field
        // form one null-named group.
        BasicDBObject groupField = new BasicDBObject("_id", "$category_name");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        BasicDBObject group = new BasicDBObject("$group", groupField);

        DBCollection productCollection = mongoTemplate.getCollection("def_product");
        AggregationOutput aggregationOutput = productCollection.aggregate(matchs,
                group);
        JSONArray categoryList = new JSONArray();
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject = (BasicDBObject) dbObject;
            String category_name = basicDBObject.getString("_id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", category_name);
            BasicDBObject basicDBObject1 = new BasicDBObject();
            basicDBObject1.put("category_name", category_name);
            basicDBObject1.put("corp_code", corp_code);
            basicDBObject1.put("on_sale", 1);
            // One extra find per category name, so the cost grows with the number of distinct
            // names.
            DBCursor cursor = productCollection.find(basicDBObject1);
            JSONArray array = new JSONArray();
            while (cursor.hasNext()) {
                DBObject object = cursor.next();
                Map map = object.toMap();
                // The document map is wrapped as it is, so all stored fields, _id included, reach
                // the response.
                JSONObject product = new JSONObject(map);
                JSONArray array1 = product.getJSONArray("product_image_url");
                String url = "";
                // Products with no images are left out of childList entirely.
                if (null != array1 && array1.size() > 0) {
                    url = array1.getJSONObject(0).getString("image_url");
                    url = aliCDNUrlAuth.getAuthUrl(url);
                    product.put("url", url);
                    array.add(product);

                }
            }
            jsonObject.put("childList", array);

            categoryList.add(jsonObject);
        }
        JSONObject object = new JSONObject();
        object.put("class", categoryList);
        return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
    }


    /**
     * Same grouping as queryBrandList, but on category_name. It returns one name entry per
     * distinct category_name of the corp's products, with the on_sale 1 filter only for mini
     * callers or type "mini".
     */
    @Override
    public DataResponse categoryList(HttpServletRequest request) {
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String type = data.getString("type");
        String corp_code;
        String mini_appid = data.getString("mini_appid");
        if (StringUtils.isNotNull(mini_appid)) {
            data.put("display", "Y");
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        BasicDBObject match = new BasicDBObject();
        if ("mini".equalsIgnoreCase(type) || StringUtils.isNotNull(mini_appid)) {
            match.put("on_sale", 1);
        }
        match.put("corp_code", corp_code);
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("$match", match);

        BasicDBObject groupField = new BasicDBObject("_id", "$category_name");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        BasicDBObject group = new BasicDBObject("$group", groupField);

        DBCollection productCollection = mongoTemplate.getCollection("def_product");
        AggregationOutput aggregationOutput = productCollection.aggregate(matchs,
                group);
        JSONArray categoryList = new JSONArray();
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject = (BasicDBObject) dbObject;
            String category_name = basicDBObject.getString("_id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", category_name);
            categoryList.add(jsonObject);
        }
        JSONObject object = new JSONObject();
        object.put("class", categoryList);
        return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Fetches the category tree from /product/category/queryList for the resolved corp and
     * rewrites category and child url values through getAuthUrl. For mini callers, it keeps only
     * displayed children that at least one on-sale product uses. Back-office callers get the full
     * list, with only displayed children's urls rewritten.
     */
    @Override
    public DataResponse categoryQueryList(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String corpCode;
        String miniAppid = data.getString("mini_appid");
        if (StringUtils.isNotNull(miniAppid)) {
            data.put("display", "Y");
            corpCode = miniVipService.getMiniCorp(miniAppid);
        } else {
            corpCode = request.getSession().getAttribute("corp_code").toString();
        }
        // The resolved corp is passed as the login corp, so mini callers query the corp that owns
        // the app.
        dataRequest.setLogin_corp_code(corpCode);
        log.info("/category/queryList data:" + data.toString());
        dataResponse = dataAgent.callRest(dataRequest, "/product/category/queryList");
        // Maps each category id to one on-sale product that references it. When several products
        // share a category, the last one read wins.
        Map<String, String> productMap = new HashMap<>();
        if (StringUtils.isNotNull(miniAppid)) {
            Query q = new Query();
            q.addCriteria(Criteria.where("corp_code").is(corpCode));
            q.addCriteria(Criteria.where("on_sale").is(1));
            List<Product> products = mongoTemplate.find(q, Product.class);
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                if (StringUtils.isNotNull(product.getCategory_id())) {
                    JSONArray objects = product.getCategory_id();
                    for (int j = 0; j < objects.size(); j++) {
                        productMap.put(objects.getString(j), product.getProduct_id());
                    }
                }
            }
        }
        JSONObject returnData = dataResponse.getData();
        if (returnData != null && !returnData.isEmpty()) {
            JSONArray list = returnData.getJSONArray("list");
            JSONArray newList = new JSONArray();
            // For mini callers, a top-level category enters newList only if it has children and at
            // least one child survives the display and product checks.
            JSONArray childArry = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject category = list.getJSONObject(i);
                if (StringUtils.isNotNull(category.getString("url"))) {
                    category.put("url", aliCDNUrlAuth.getAuthUrl(category.getString("url")));
                }
                JSONArray childCategory = category.getJSONArray("child_category");
                if (childCategory != null && !childCategory.isEmpty()) {
                    childArry = new JSONArray();
                    for (int j = 0; j < childCategory.size(); j++) {
                        JSONObject childObject = childCategory.getJSONObject(j);
                        String display = childObject.getString("display");
                        // Children whose display is not Y are dropped for mini callers. For
                        // back-office callers they stay in list, only without url processing.
                        if ("Y".equals(display)) {
                            if (StringUtils.isNotNull(childObject.getString("url"))) {
                                childObject.put("url", aliCDNUrlAuth.getAuthUrl(childObject.getString("url")));
                            }
                            if (StringUtils.isNotNull(miniAppid)) {
                                String categoryId = childObject.getString("category_id");
                                // A child is kept only when productMap has a product in that
                                // category, and that product's id is attached as product_id.
                                if (productMap.containsKey(categoryId)) {
                                    childObject.put("product_id", productMap.get(categoryId));
                                    childArry.add(childObject);
                                }
                            }
                        }
                    }
                    if (childArry != null && !childArry.isEmpty()) {
                        category.put("child_category", childArry);
                        newList.add(category);
                    }

                }
            }
            if (StringUtils.isNotNull(miniAppid)) {
                returnData.put("list", newList);
            } else {
                returnData.put("list", list);
            }
        }
        // code and status are forced to success even when the remote call returned otherwise.
        return dataResponse.setData(returnData).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Proxies /product/query with the session user and corp, asking for categories via
     * queryCategory "1". Every returned product goes through the public dispose with image
     * rewriting. When the list is empty or missing, the response is returned unchanged.
     */
    @Override
    public DataResponse queryList(HttpServletRequest request) {
        String userId = request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        dataRequest.setLogin_user_id(userId);
        dataRequest.setLogin_corp_code(corpCode);
        JSONObject requestData = dataRequest.getData();
        requestData.put("queryCategory", "1");
        dataRequest.setData(requestData);
        DataResponse data = dataAgent.callRest(dataRequest, "/product/query");
        JSONObject products = data.getData();
        JSONArray productList = products.getJSONArray("list");
        JSONArray nowList = new JSONArray();
        if (productList != null && !productList.isEmpty()) {
            for (int i = 0; i < productList.size(); i++) {
                JSONObject product = productList.getJSONObject(i);
                JSONObject returnObject = dispose(product, true);

                nowList.add(returnObject);
            }
            products.put("list", nowList);
            data.setData(products);
        }
        return data;
    }




    /**
     * Queues an export of the session corp's products and returns at once. The task fetches each
     * product again through /product/queryOneV2, turns codes into display text, and adds rows
     * through mongodbUtils.exportFile: one row per SKU, one per group member, or a single row.
     * Compared with outputProduct1, it limits rows to the session corp, appends a tab to codes,
     * and takes stock from last_stock.
     */
    @Override
    public DataResponse outputProduct(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // The filter is optional. When it is absent, only the corp_code condition applies.
        JSONArray filter = data.getJSONArray("filter");

        try {
            final String userIdLogin = request.getSession().getAttribute("user_id").toString();
            final String corpCode = request.getSession().getAttribute("corp_code").toString();

            //导出表头与字段对应
            LinkedHashMap<String, String> fieldNames = new LinkedHashMap<>();
            // Insertion order is the column order of the exported sheet. Each key is the header
            // text and each value is the field read from every row.
            fieldNames.put("商品名称", "product_name");
            fieldNames.put("商品简称", "product_short_name");
            fieldNames.put("商品原价", "original_price");
            fieldNames.put("商品现价", "price");
            fieldNames.put("成本价", "cost_price");
            fieldNames.put("商品最低价", "product_low_price");
            fieldNames.put("分类", "category_name");
            fieldNames.put("款号", "product_no");
            fieldNames.put("商品类型", "product_type");
            fieldNames.put("上架状态", "on_sale");
            fieldNames.put("是否预售", "is_presell");
            fieldNames.put("预售固定时间", "presell_date");
            fieldNames.put("预售付款后时间", "presell_days");
            fieldNames.put("商品标签", "product_label");
            fieldNames.put("是否小程序可见", "can_mini_show");
            fieldNames.put("设置方式", "set_type");
            fieldNames.put("属性", "spec_array");
            fieldNames.put("库存", "stock");
            fieldNames.put("编号", "code");
            fieldNames.put("商品属性", "attribute");


            // The export runs on a background thread after this method has already returned. So
            // the session values it needs are copied into final locals first, and the task never
            // touches the request or session itself.
            Runnable outputExcel = new Runnable() {
                @Override
                public void run() {
                    // The log record is inserted before any querying so it gets an _id. Both the
                    // success update and the failure update find this record by that _id.
                    LogOutput logOutput = new LogOutput();
                    logOutput.setUser_id(userIdLogin);
                    logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                    logOutput.setSource("商品");
                    mongoTemplate.insert(logOutput);
                    try {
                        // array collects every exported row, in the order the products are read.
                        JSONArray array = new JSONArray();
                        DataRequest dataRequest = new DataRequest();
                        BasicDBObject query = new BasicDBObject();
                        JSONObject json = new JSONObject();
                        if (StringUtils.isNotNull(filter)) {
                            //处理查询条件
                            query = mongodbUtils.changeCondition(filter);

                        }
                        // corp_code is set after the filter has been converted, so it overwrites
                        // any corp_code the filter carried. Every export is therefore limited to
                        // the session's corp.
                        query.put("corp_code", corpCode);
                        log.info("-query---" + query);
                        //拿到collection，进行查找
                        DBCursor cursor = mongoTemplate.getCollection("def_product")
                                .find(query)
                                .sort(new BasicDBObject("created_date", -1));


                        while (cursor.hasNext()) {
                            DBObject next = cursor.next();
                            String id = next.get("_id").toString();
                            json.put("id", id);
                            dataRequest.setData(json);
                            // Each matched product costs one REST call. The same json and
                            // dataRequest objects are reused, and only "id" is overwritten each
                            // time.
                            DataResponse dataResponse = dataAgent.callRest(dataRequest, "/product/queryOneV2");
                            JSONObject data = dataResponse.getData();
                            JSONObject message = data.getJSONObject("message");
                            // A product whose lookup returns no message adds no row at all.
                            if (message != null) {
                                // Only codes 0, 1 and 3 are replaced with display text. Any other
                                // on_sale value passes through unchanged.
                                if ("0".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "未上架");
                                } else if ("1".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "已上架");
                                } else if ("3".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "已下架");
                                }
                                if ("Y".equals(String.valueOf(message.get("can_mini_show")))) {
                                    message.put("can_mini_show", "是");
                                } else if ("N".equals(String.valueOf(message.get("can_mini_show")))) {
                                    message.put("can_mini_show", "否");
                                }

                                JSONObject product_label = message.getJSONObject("product_label");
                                if (product_label != null) {
                                    // The two flags become one text cell. N/N clears the cell. Any
                                    // other combination, such as a missing flag, leaves the
                                    // original object in place.
                                    if ("Y".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品;热销");
                                    } else if ("Y".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品");
                                    } else if ("N".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "热销");
                                    } else if ("N".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", null);
                                    }

                                }
                                if ("Y".equals(String.valueOf(message.get("is_presell")))) {
                                    message.put("is_presell", "是");
                                } else if ("N".equals(String.valueOf(message.get("is_presell")))) {
                                    message.put("is_presell", "否");
                                }


                                if ("0".equals(String.valueOf(message.get("set_type")))) {
                                    message.put("set_type", "按规格设置");
                                } else if ("1".equals(String.valueOf(message.get("set_type")))) {
                                    message.put("set_type", "统一设置");
                                }

                                JSONArray attribute = message.getJSONArray("attribute");
                                // Attributes are joined as "name:value;" and the final ";" is cut
                                // off. For example, [{color,red},{size,M}] becomes
                                // "color:red;size:M". An empty or absent list exports as an empty
                                // cell.
                                if (StringUtils.isNotNull(attribute) && attribute.size() > 0) {
                                    StringBuilder stringBuilder1 = new StringBuilder();
                                    for (int i = 0; i < attribute.size(); i++) {
                                        String name = attribute.getJSONObject(i).getString("name");
                                        String value = attribute.getJSONObject(i).getString("value");
                                        stringBuilder1.append(name);
                                        stringBuilder1.append(":");
                                        stringBuilder1.append(value);
                                        stringBuilder1.append(";");
                                    }
                                    String substring1 = stringBuilder1.substring(0, stringBuilder1.length() - 1);
                                    message.put("attribute", substring1);
                                } else {
                                    message.put("attribute", null);
                                }



                                JSONArray skuList = message.getJSONArray("skuList");
                                // SKUs take precedence over the group branch. When a product has
                                // SKUs, each SKU becomes its own row, and the already-converted
                                // product-level fields are copied onto it.
                                if (StringUtils.isNotNull(skuList) && skuList.size() > 0) {
                                    for (int i = 0; i < skuList.size(); i++) {
                                        skuList.getJSONObject(i).put("product_name", message.getString("product_name"));
                                        skuList.getJSONObject(i).put("product_short_name", message.getString("product_short_name"));
                                        // product_low_price is copied as a Double here, while the
                                        // group branch copies it as text.
                                        skuList.getJSONObject(i).put("product_low_price", message.getDouble("product_low_price"));
                                        skuList.getJSONObject(i).put("product_type", message.getString("product_type"));
                                        skuList.getJSONObject(i).put("product_label", message.getString("product_label"));
                                        skuList.getJSONObject(i).put("is_presell", message.getString("is_presell"));
                                        skuList.getJSONObject(i).put("attribute", message.getString("attribute"));
                                        skuList.getJSONObject(i).put("presell_date", message.getString("presell_date"));
                                        skuList.getJSONObject(i).put("presell_days", message.getString("presell_days"));
                                        skuList.getJSONObject(i).put("automatic_receive_time", message.getString("automatic_receive_time"));
                                        skuList.getJSONObject(i).put("category_name", message.getString("category_name"));
                                        // The trailing tab makes a spreadsheet read the cell as
                                        // text, so codes are not reformatted as numbers.
                                        skuList.getJSONObject(i).put("product_no", message.getString("product_no") + "\t");
                                        skuList.getJSONObject(i).put("on_sale", message.getString("on_sale"));
                                        skuList.getJSONObject(i).put("can_mini_show", message.getString("can_mini_show"));
                                        skuList.getJSONObject(i).put("set_type", message.getString("set_type"));

                                        // The stock column comes from the SKU's last_stock, not
                                        // from any product-level value.
                                        skuList.getJSONObject(i).put("stock", skuList.getJSONObject(i).getInteger("last_stock"));
                                        // These reads and writes are on the same SKU object. They
                                        // set each price under its own key again, as a Double.
                                        skuList.getJSONObject(i).put("original_price", skuList.getJSONObject(i).getDouble("original_price"));
                                        skuList.getJSONObject(i).put("price", skuList.getJSONObject(i).getDouble("price"));
                                        skuList.getJSONObject(i).put("cost_price", skuList.getJSONObject(i).getDouble("cost_price"));
                                        skuList.getJSONObject(i).put("code", skuList.getJSONObject(i).getString("code") + "\t");


                                        // Each SKU is expected to carry spec_array. A missing one
                                        // throws, which sends the task to the catch block and
                                        // marks the log record failed.
                                        JSONArray spec_array = skuList.getJSONObject(i).getJSONArray("spec_array");

                                        StringBuilder stringBuilder = new StringBuilder();


                                        // Spec entries are joined as "name:spec_item_name," and
                                        // the trailing comma is removed. For example,
                                        // color:red,size:M. No entries gives "".
                                        for (int j = 0; j < spec_array.size(); j++) {
                                            String name = spec_array.getJSONObject(j).getString("name");
                                            String spec_item_name = spec_array.getJSONObject(j).getString("spec_item_name");
                                            stringBuilder.append(name);
                                            stringBuilder.append(":");
                                            stringBuilder.append(spec_item_name);
                                            stringBuilder.append(",");

                                        }
                                        String substring = "";
                                        if (stringBuilder.length() > 0) {
                                             substring = stringBuilder.substring(0, stringBuilder.length() - 1);

                                        }
                                        skuList.getJSONObject(i).put("spec_array", substring);

                                    }
                                    array.addAll(skuList);
                                } else if (message.containsKey("is_group") && "Y".equals(message.getString("is_group"))) {
                                    // The group_info entries are the rows themselves. Each
                                    // member's fields are written onto its entry, and the whole
                                    // array is added afterwards.
                                    JSONArray jsonArray = message.getJSONArray("group_info");
                                    // The group's name is saved before the loop because message is
                                    // replaced by each member's lookup result below.
                                    String group_product_name = message.getString("product_name");
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String product_id = jsonObject.getString("product_id");
                                        // json and dataRequest are shared with the outer loop, so
                                        // the member id replaces the group product's id in the
                                        // request.
                                        json.put("id", product_id);
                                        dataRequest.setData(json);
                                        dataResponse = dataAgent.callRest(dataRequest, "/product/queryOneV2");
                                        data = dataResponse.getData();
                                        // message now holds the member's data. After this loop it
                                        // no longer refers to the group product.
                                        message = data.getJSONObject("message");
                                        // If a member's lookup returns no message, its group_info
                                        // entry is still added to the output below, just without
                                        // these fields.
                                        if(null != message){
                                                  if ("0".equals(String.valueOf(message.get("on_sale")))) {
                                                    message.put("on_sale", "未上架");
                                                } else if ("1".equals(String.valueOf(message.get("on_sale")))) {
                                                    message.put("on_sale", "已上架");
                                                } else if ("3".equals(String.valueOf(message.get("on_sale")))) {
                                                    message.put("on_sale", "已下架");
                                                }
                                                if ("Y".equals(String.valueOf(message.get("can_mini_show")))) {
                                                    message.put("can_mini_show", "是");
                                                } else if ("N".equals(String.valueOf(message.get("can_mini_show")))) {
                                                    message.put("can_mini_show", "否");
                                                }
                        
                                                product_label = message.getJSONObject("product_label");
                                                if (product_label != null) {
                                                    if ("Y".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", "新品;热销");
                                                    } else if ("Y".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", "新品");
                                                    } else if ("N".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", "热销");
                                                    } else if ("N".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", null);
                                                    }
                        
                                                }
                                                if ("Y".equals(String.valueOf(message.get("is_presell")))) {
                                                    message.put("is_presell", "是");
                                                } else if ("N".equals(String.valueOf(message.get("is_presell")))) {
                                                    message.put("is_presell", "否");
                                                }
                        
                        
                                                if ("0".equals(String.valueOf(message.get("set_type")))) {
                                                    message.put("set_type", "按规格设置");
                                                } else if ("1".equals(String.valueOf(message.get("set_type")))) {
                                                    message.put("set_type", "统一设置");
                                                }
                        
                        
                                                attribute = message.getJSONArray("attribute");
                                                if (StringUtils.isNotNull(attribute) && attribute.size() > 0) {
                                                    StringBuilder stringBuilder1 = new StringBuilder();
                                                    for (int k = 0; k < attribute.size(); k++) {
                                                        String name = attribute.getJSONObject(k).getString("name");
                                                        String value = attribute.getJSONObject(k).getString("value");
                                                        stringBuilder1.append(name);
                                                        stringBuilder1.append(":");
                                                        stringBuilder1.append(value);
                                                        stringBuilder1.append(";");
                                                    }
                                                    String substring1 = stringBuilder1.substring(0, stringBuilder1.length() - 1);
                                                    message.put("attribute", substring1);
                                                }else{
                                                    message.put("attribute", null);
                                                }
    
                                                    jsonArray.getJSONObject(i).put("product_short_name", message.getString("product_short_name"));
                                                    // The row name is "<group name>-<member name>". For
                                                    // example, "Gift Set" and "Mug" give "Gift Set-Mug".
                                                    jsonArray.getJSONObject(i).put("product_name", group_product_name + "-" + message.getString("product_name"));
                                                    jsonArray.getJSONObject(i).put("product_low_price", message.getString("product_low_price"));
                                                    jsonArray.getJSONObject(i).put("product_type", message.getString("product_type"));
                                                    jsonArray.getJSONObject(i).put("product_label", message.getString("product_label"));
                                                    jsonArray.getJSONObject(i).put("is_presell", message.getString("is_presell"));
                                                    jsonArray.getJSONObject(i).put("attribute", message.getString("attribute"));
                                                    jsonArray.getJSONObject(i).put("presell_date", message.getString("presell_date"));
                                                    jsonArray.getJSONObject(i).put("presell_days", message.getString("presell_days"));
                                                    jsonArray.getJSONObject(i).put("category_name", message.getString("category_name"));
                                                    jsonArray.getJSONObject(i).put("product_no", message.getString("product_no") + "\t");
    
                                                    // code and stock come from the group_info entry
                                                    // itself, not from the member product's data.
                                                    jsonArray.getJSONObject(i).put("code", jsonObject.getString("code") + "\t");
                                                    // Stock here is text read with getString, whereas
                                                    // the SKU branch stores an Integer.
                                                    jsonArray.getJSONObject(i).put("stock", jsonObject.getString("last_stock"));
                                                    jsonArray.getJSONObject(i).put("on_sale", message.getString("on_sale"));
                                                    jsonArray.getJSONObject(i).put("can_mini_show", message.getString("can_mini_show"));
                                                    jsonArray.getJSONObject(i).put("set_type", message.getString("set_type"));
    
                                                    JSONArray spec_array = jsonArray.getJSONObject(i).getJSONArray("spec_array");
    
                                                    StringBuilder stringBuilder = new StringBuilder();
    
    
                                                    // A group_info entry must carry spec_array, since
                                                    // size() is called on it.
                                                    for (int j = 0; j < spec_array.size(); j++) {
                                                        String name = spec_array.getJSONObject(j).getString("name");
                                                        String spec_item_name = spec_array.getJSONObject(j).getString("spec_item_name");
                                                        stringBuilder.append(name);
                                                        stringBuilder.append(":");
                                                        stringBuilder.append(spec_item_name);
                                                        stringBuilder.append(",");
    
                                                    }
                                                    String substring = "";
                                                    if (stringBuilder.length() > 0) {
                                                      substring = stringBuilder.substring(0, stringBuilder.length() - 1);
    
                                                    }
                                                    jsonArray.getJSONObject(i).put("spec_array", substring);
                                            }

                                        
                                    }
                                    array.addAll(jsonArray);
                                } else {
                                    // A product with neither SKUs nor group members exports as a
                                    // single row made from its own converted fields.
                                    array.add(message);
                                }
                            }
                        }

                        // The success path uses the _id assigned by the earlier insert. The upsert
                        // then sets url and status "1" on that same record.
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        // Rows are written using fieldNames for headers and column order. Fields
                        // of a row that are not listed in fieldNames do not appear in the file.
                        String exportUrl = mongodbUtils.exportFile(array, fieldNames, "productAnalysis");

                        System.out.println(exportUrl);

                        Update update = new Update();
                        update.set("url", exportUrl);
                        update.set("status", "1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query1, update, LogOutput.class);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure after the log record exists marks it status "-1", with the
                        // exception message as fail_reason.
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        Update update = new Update();
                        update.set("fail_reason", e.getLocalizedMessage());
                        update.set("status", "-1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query1, update, LogOutput.class);
                    }
                }
            };
            // A single daemon thread runs the task. shutdown() still lets the queued task finish,
            // then the pool ends. Being a daemon, the thread does not hold the JVM open at exit.
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            // execute queues the task at once; no delay or repetition is scheduled.
            executorService.execute(outputExcel);
            executorService.shutdown();
            // Success is reported as soon as the task is queued, before any file exists. The
            // outcome appears only later on the LogOutput record: status "1" with url, or status
            // "-1" with fail_reason.
            JSONObject result_data = new JSONObject();
            result_data.put("message", "导出成功");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
        } catch (Exception e) {
            e.printStackTrace();
            // Only failures before queuing, such as a missing session attribute, reach this catch.
            // Failures inside the task are recorded on LogOutput.
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
        }

    }

    /**
     * 商品导出
     */
    @Override
    public DataResponse outputProduct1(HttpServletRequest request) {
        // Starts the export on a background thread and answers at once. The file URL and final
        // status are written later to the LogOutput record: "1" on success, "-1" with fail_reason
        // on failure.
        DataResponse dataResponse = new DataResponse();
        // The filter is read on the request thread and captured by the task below.
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        JSONArray filter = data.getJSONArray("filter");
        try {
            // Read on the request thread. If the session has no user_id, toString throws, and the
            // outer catch returns code "-1" before any log record is written.
            String userIdLogin = request.getSession().getAttribute("user_id").toString();
            // Insertion order is kept, and this order is how the field-to-label pairs reach
            // OutExcelUtils.OutExecl. Keys are the field names set on each row below.
            final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            map.put("product_name", "商品名称");
            map.put("product_short_name", "商品简称");
            map.put("original_price", "商品原价");
            map.put("price", "商品现价");
            map.put("cost_price", "成本价");
            map.put("product_low_price", "商品最低价");
            map.put("category_name", "分类");
            map.put("product_no", "款号");
            map.put("product_type", "商品类型");
            map.put("on_sale", "上架状态");
            map.put("is_presell", "是否预售");
            map.put("presell_date", "预售固定时间");
            map.put("presell_days", "预售付款后时间");
            map.put("product_label", "商品标签");
            map.put("automatic_receive_time", "自动确认收货时间");
            map.put("can_mini_show", "是否小程序可见");
            map.put("set_type", "设置方式");
            map.put("spec_array", "属性");
            map.put("stock", "库存");
            map.put("code", "编号");
            map.put("attribute", "商品属性");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    LogOutput logOutput = new LogOutput();
                    logOutput.setUser_id(userIdLogin);
                    logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                    logOutput.setSource("商品");
                    // Inserted before the work starts so the record has an _id. Both the success
                    // update and the failure update target that _id.
                    mongoTemplate.insert(logOutput);
                    try {
                        // resultArr collects the rows in cursor order, newest product first.
                        JSONArray resultArr = new JSONArray();
                        DataRequest dataRequest = new DataRequest();
                        BasicDBObject condition = new BasicDBObject();
                        JSONObject requestJson = new JSONObject();
                        // With no filter, the condition stays empty and every product is exported.
                        if (StringUtils.isNotNull(filter)) {
                            condition = mongodbUtils.changeCondition(filter);
                        }
                        // Newest products come first, by created_date descending.
                        DBCursor productInfo = mongoTemplate.getCollection("def_product").find(condition).sort(new BasicDBObject("created_date", -1));
                        while (productInfo.hasNext()) {
                            DBObject next = productInfo.next();
                            String product_id = next.get("_id").toString();
                            // The same requestJson and dataRequest are reused for every product.
                            // Only "id" changes between calls.
                            requestJson.put("id", product_id);
                            dataRequest.setData(requestJson);
                            String url = "/product/queryOne";
                            // /product/queryOne is called with only the product id; no login user
                            // or corp is set on the request.
                            DataResponse procuctInfo = dataAgent.callRest(dataRequest, url);
                            JSONObject dataJson = procuctInfo.getData();
                            System.out.println(dataJson);
                            // A product whose response carries no message adds no row.
                            JSONObject message = dataJson.getJSONObject("message");
                            //上下架
                            if (message != null) {
                                // String.valueOf makes a numeric 0 and a string "0" match alike.
                                // Codes not listed here are left as they are.
                                if ("0".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "未上架");
                                } else if ("1".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "已上架");
                                } else if ("3".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "已下架");
                                }
                                if ("Y".equals(String.valueOf(message.get("can_mini_show")))) {
                                    message.put("can_mini_show", "是");
                                } else if ("N".equals(String.valueOf(message.get("can_mini_show")))) {
                                    message.put("can_mini_show", "否");
                                }
                                JSONObject product_label = message.getJSONObject("product_label");
                                if (product_label != null) {
                                    // The label is replaced only when both flags are exactly Y or
                                    // N. Any other combination leaves the original object in
                                    // place.
                                    if ("Y".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品;热销");
                                    } else if ("Y".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品");
                                    } else if ("N".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "热销");
                                    } else if ("N".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        // N/N becomes an empty string here, whereas outputProduct
                                        // stores null for the same case.
                                        message.put("product_label", "");
                                    }
                                }
                                if ("Y".equals(String.valueOf(message.get("is_presell")))) {
                                    message.put("is_presell", "是");
                                } else if ("N".equals(String.valueOf(message.get("is_presell")))) {
                                    message.put("is_presell", "否");
                                }
                                if ("0".equals(String.valueOf(message.get("set_type")))) {
                                    message.put("set_type", "按规格设置");
                                } else if ("1".equals(String.valueOf(message.get("set_type")))) {
                                    message.put("set_type", "统一设置");
                                }
                                JSONArray attribute = message.getJSONArray("attribute");
                                // Example: [{name:颜色,value:红},{name:尺码,value:L}] becomes
                                // "颜色:红;尺码:L". A missing or empty array becomes null.
                                if (StringUtils.isNotNull(attribute) && 0 < attribute.size()) {
                                    StringBuilder value_name_array = new StringBuilder();
                                    for (int i = 0; i < attribute.size(); i++) {
                                        String name = attribute.getJSONObject(i).getString("name");
                                        String value = attribute.getJSONObject(i).getString("value");
                                        value_name_array.append(name);
                                        value_name_array.append(":");
                                        value_name_array.append(value);
                                        value_name_array.append(";");
                                    }
                                    // Drops the trailing ";". The array has at least one entry
                                    // here, so the builder is never empty.
                                    String thisValue = value_name_array.substring(0, value_name_array.length() - 1);
                                    message.put("attribute", thisValue);
                                } else {
                                    message.put("attribute", null);
                                }
                                // These conversions run before this point, so every SKU row copies
                                // the converted text, not the raw codes.
                                JSONArray skuList = message.getJSONArray("skuList");
                                if (StringUtils.isNotNull(skuList) && 0 < skuList.size()) {
                                    // Each SKU becomes one export row carrying the product-level
                                    // fields. The product itself then adds no separate row.
                                    for (int j = 0; j < skuList.size(); j++) {
                                        skuList.getJSONObject(j).put("product_name", message.getString("product_name"));
                                        skuList.getJSONObject(j).put("product_short_name", message.getString("product_short_name"));
                                        skuList.getJSONObject(j).put("product_low_price", message.getDouble("product_low_price"));
                                        skuList.getJSONObject(j).put("product_type", message.getString("product_type"));
                                        skuList.getJSONObject(j).put("product_label", message.getString("product_label"));
                                        skuList.getJSONObject(j).put("is_presell", message.getString("is_presell"));
                                        skuList.getJSONObject(j).put("attribute", message.getString("attribute"));
                                        skuList.getJSONObject(j).put("presell_date", message.getString("presell_date"));
                                        skuList.getJSONObject(j).put("presell_days", message.getString("presell_days"));
                                        skuList.getJSONObject(j).put("automatic_receive_time", message.getString("automatic_receive_time"));
                                        skuList.getJSONObject(j).put("category_name", message.getString("category_name"));
                                        // product_no and code are copied without the trailing tab
                                        // that outputProduct adds.
                                        skuList.getJSONObject(j).put("product_no", message.getString("product_no"));
                                        skuList.getJSONObject(j).put("on_sale", message.getString("on_sale"));
                                        skuList.getJSONObject(j).put("can_mini_show", message.getString("can_mini_show"));
                                        skuList.getJSONObject(j).put("set_type", message.getString("set_type"));
                                        // These values are read from the SKU and written back
                                        // under the same key, so they come out as Integer, Double
                                        // or String.
                                        skuList.getJSONObject(j).put("stock", skuList.getJSONObject(j).getInteger("stock"));
                                        skuList.getJSONObject(j).put("original_price", skuList.getJSONObject(j).getDouble("original_price"));
                                        skuList.getJSONObject(j).put("price", skuList.getJSONObject(j).getDouble("price"));
                                        skuList.getJSONObject(j).put("cost_price", skuList.getJSONObject(j).getDouble("cost_price"));
                                        skuList.getJSONObject(j).put("code", skuList.getJSONObject(j).getString("code"));
                                        JSONArray spec_array = skuList.getJSONObject(j).getJSONArray("spec_array");
                                        StringBuilder value_name_array = new StringBuilder();
                                        // Joins spec entries as "name:spec_item_name;". For
                                        // example, two specs give "颜色:红;尺码:L" after the trim
                                        // below.
                                        for (int k = 0; spec_array != null && k < spec_array.size(); k++) {
                                            String name = spec_array.getJSONObject(k).getString("name");
                                            String spec_item_name = spec_array.getJSONObject(k).getString("spec_item_name");
                                            value_name_array.append(name);
                                            value_name_array.append(":");
                                            value_name_array.append(spec_item_name);
                                            value_name_array.append(";");
                                        }
                                        String thisValue = value_name_array.length() == 0 ? "" : value_name_array.substring(0, value_name_array.length() - 1);
                                        skuList.getJSONObject(j).put("spec_array", thisValue);
                                    }
                                    // A product with SKUs adds only its SKU rows. A product
                                    // without SKUs adds its message object as a single row.
                                    resultArr.addAll(skuList);
                                } else {
                                    resultArr.add(message);
                                }
                            }
                        }
                        String resultData = resultArr.toString();
                        ObjectId id = logOutput.get_id();
                        Query query = new Query();
                        query.addCriteria(Criteria.where("_id").is(id));
                        // Both the serialized string and the array are handed over, together with
                        // the column map and the name "productAnalysis".
                        String uploadUrl = OutExcelUtils.OutExecl(resultData, resultArr, map, "productAnalysis");
                        Update update = new Update();
                        update.set("url", uploadUrl);
                        update.set("status", "1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        // Upsert by the _id from the earlier insert, so the existing log record
                        // gets the URL and status "1".
                        mongoTemplate.upsert(query, update, LogOutput.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ObjectId id = logOutput.get_id();
                        Query query = new Query();
                        query.addCriteria(Criteria.where("_id").is(id));
                        Update update = new Update();
                        update.set("fail_reason", ex.getLocalizedMessage());
                        update.set("status", "-1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query, update, LogOutput.class);
                    }

                }
            };
            // A single daemon thread is made for each call. Being daemon, it does not keep the JVM
            // alive on its own.
            ScheduledExecutorService service = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            service.execute(runnable);
            // shutdown still runs the task already submitted, then lets the thread end. Without
            // it, each call would leave an idle pool behind.
            service.shutdown();
            JSONObject result_data = new JSONObject();
            result_data.put("message", "导出成功");
            // Success here means only that the export was scheduled. Its outcome is read from the
            // LogOutput record.
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
        } catch (Exception e) {
            e.printStackTrace();
            // Reached only when setup fails before the task is queued, for example when user_id is
            // missing from the session.
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the first sheet of an .xls workbook: row 0 is the header, and columns 0 to 19 follow a
     * fixed template order. The sheet holds one row per SKU. The first row for a product number
     * creates the product with its first SKU, and later rows with that number take the
     * existing-product branch. Any exception stops the import at that row. Nothing is rolled back,
     * so rows already processed stay written.
     */
    @Override
    public DataResponse inputProduct(HttpServletRequest request, MultipartFile file) {
        // Only set before the "too few rows" throw, so the catch block can append it to the
        // failure message.
        String result = "";
        DataResponse dataResponse = new DataResponse();
        try {
            // A missing session attribute makes toString throw, which ends in the failed response.
            String userId = request.getSession().getAttribute("user_id").toString();
            String corpCode = request.getSession().getAttribute("corp_code").toString();
            DBCollection collectionP = mongoTemplate.getCollection("def_product");
            DBCollection collectionSKU = mongoTemplate.getCollection("def_sku");
            DBCollection collectionSI = mongoTemplate.getCollection("def_spec_item");
            DBCollection collectionPC = mongoTemplate.getCollection("def_product_category");
            DBCollection collectionPS = mongoTemplate.getCollection("def_product_stock");
            // jxl reads only the binary .xls format; an .xlsx upload throws here and the import
            // fails.
            Workbook rwb = Workbook.getWorkbook(file.getInputStream());
            //获取第一张Sheet表
            Sheet rs = rwb.getSheet(0);

            //获取Sheet表中所包含的总行数
            int rows = rs.getRows();
            // One row is only the header, so there is nothing to import.
            if (rows < 2) {
                result = "：请从模板第2行开始插入正确数据";
                throw new CommonException(result);
            }
            // One timestamp is shared by every record this import writes, so all rows carry the
            // same created and modified dates.
            String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            JSONArray array = new JSONArray();
            // Counts every row that has a product number, including rows later added to the
            // failure list; success_count leaves those out.
            int total = 0;
            //i从1开始，跳过标题行
            for (int i = 1; i < rows; i++) {
                String product_name = rs.getCell(0, i).getContents().trim();
                String product_short_name = rs.getCell(1, i).getContents().trim();
                String original_price = rs.getCell(2, i).getContents().trim();
                String price = rs.getCell(3, i).getContents().trim();
                String product_low_price = rs.getCell(4, i).getContents().trim();
                String category_name = rs.getCell(5, i).getContents().trim();
                String product_no = rs.getCell(6, i).getContents().trim();
                String on_sale = rs.getCell(7, i).getContents().trim();
                String can_mini_show = rs.getCell(8, i).getContents().trim();
                // The cell in column 9 is read, but its value is not kept.
                rs.getCell(9, i).getContents().trim();
                String sku_code = rs.getCell(10, i).getContents().trim();
                String color_code = rs.getCell(11, i).getContents().trim();
                String color = rs.getCell(12, i).getContents().trim();
                String size_code = rs.getCell(13, i).getContents().trim();
                String size = rs.getCell(14, i).getContents().trim();
                String stock = rs.getCell(15, i).getContents().trim();
                String year = rs.getCell(16, i).getContents().trim();
                String season = rs.getCell(17, i).getContents().trim();
                String band = rs.getCell(18, i).getContents().trim();
                String series = rs.getCell(19, i).getContents().trim();
                // Rows with a blank product number are skipped silently and are neither counted
                // nor listed as failures.
                if (!StringUtils.isNull(product_no)) {
                    total++;
                    BasicDBObject objectO = new BasicDBObject();
                    objectO.put("product_no", product_no);
                    objectO.put("corp_code", corpCode);
                    // Product identity is product_no within the corporation; this decides between
                    // the create branch and the existing-product branch.
                    DBObject product = collectionP.findOne(objectO);
                    if (product == null) {

                        product = new BasicDBObject();

                        // _id and product_id share one ObjectId. SKUs, stock records and team
                        // products refer to the string form.
                        ObjectId objectId = new ObjectId();
                        product.put("_id", objectId);
                        product.put("product_id", objectId.toString());
                        product.put("product_name", product_name);
                        product.put("product_short_name", product_short_name);
                        product.put("product_type", "1");
                        product.put("is_group", "N");
                        JSONArray array2 = new JSONArray();

                        JSONObject object = new JSONObject();
                        // Five image paths are built from the row's product number and colour code
                        // with fixed file names. For "A100" and "01" the first is
                        // OSS_DOMAIN/goods_imgs/A100/01/f.jpg.
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/f.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k1.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k2.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/a.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k3.jpg");
                        array2.add(object);
                        product.put("product_image_url", array2);

                         // Double.valueOf throws on text that is not a number, which aborts the
                         // whole import and not only this row. The same holds for the other price
                         // columns.
                         if(StringUtils.isNotNull(product_low_price)){
                             Double product_low_price1 = Double.valueOf(product_low_price);
                             product.put("product_low_price", product_low_price1);
                         }

                        JSONArray jsonArray = new JSONArray();
                        // A blank category rejects the row before anything is written for it. The
                        // row still counts in total, not in success_count.
                        if(StringUtils.isNull(category_name)){
                            JSONObject object1 = new JSONObject();
                            object1.put("product_no", product_no);
                            object1.put("fail_reason", "一级分类和二级分类重复的");
                            array.add(object1);
                            continue;
                        }

                        if (StringUtils.isNotNull(category_name)) {
                            // Categories are separated by the ASCII comma only. Each name is
                            // matched against any category of the corporation by name alone,
                            // whatever its level.
                            String[] strings = category_name.split(",");
                            for (int j = 0; j < strings.length; j++) {
                                Query query2 = new Query(Criteria.where("name").is(strings[j]).and("corp_code").is(corpCode));
                                ProductCategory productCategory = mongoTemplate.findOne(query2, ProductCategory.class);
                                // An unknown name becomes a new child of the "其他" category, which
                                // is created first if the corporation has none.
                                if(StringUtils.isNull(productCategory)){
                                    query2 = new Query(Criteria.where("name").is("其他").and("corp_code").is(corpCode));
                                    ProductCategory productCategoryOther = mongoTemplate.findOne(query2, ProductCategory.class);
                                    String category_id = "";
                                     if(null == productCategoryOther){
                                         BasicDBObject productCategory1 = new BasicDBObject();
                                         ObjectId objectId1 = new ObjectId();
                                         productCategory1.put("_id", objectId1);
                                         productCategory1.put("category_id", objectId1.toString());
                                         productCategory1.put("name", "其他");
                                         productCategory1.put("is_active", "Y");
                                         productCategory1.put("corp_code", corpCode);
                                         productCategory1.put("creator_id", userId);
                                         productCategory1.put("modifier_id", userId);
                                         productCategory1.put("created_date", current);
                                         productCategory1.put("modified_date", current);
                                         collectionPC.save(productCategory1);
                                         category_id = objectId1.toString();
                                     }else{
                                         category_id = productCategoryOther.getCategory_id();
                                     }
                                     BasicDBObject productCategory1 = new BasicDBObject();
                                     ObjectId objectId1 = new ObjectId();
                                     productCategory1.put("_id", objectId1);
                                     productCategory1.put("category_id", objectId1.toString());
                                     productCategory1.put("parent_id", category_id);
                                     productCategory1.put("name", strings[j]);
                                     productCategory1.put("is_active", "Y");
                                     productCategory1.put("corp_code", corpCode);
                                     productCategory1.put("creator_id", userId);
                                     productCategory1.put("modifier_id", userId);
                                     productCategory1.put("created_date", current);
                                     productCategory1.put("modified_date", current);
                                     collectionPC.save(productCategory1);
                                     jsonArray.add(objectId1.toString());
                                }else {
                                    String category_id = productCategory.getCategory_id();
                                    jsonArray.add(category_id);
                                }
                            }
                        }

                        // Category ids are stored as an array in the order the names appear in the
                        // cell.
                        product.put("category_id", jsonArray);
                        // product_no is stored so later rows of this sheet find the product
                        // through the lookup above and take the existing-product branch.
                        product.put("product_no", product_no);

                        if(StringUtils.isNotNull(original_price)){
                            Double original_price1 = Double.valueOf(original_price);
                            product.put("original_price", original_price1);
                        }
                        if(StringUtils.isNotNull(price)){
                            Double price1 = Double.valueOf(price);
                            product.put("product_price", price1);
                            // Runs before the product itself is inserted, so it only reaches team
                            // products already keyed by this product number.
                            mongoTemplate.updateMulti(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                    Update.update("product_price", price1), TeamProduct.class);
                        }
                        // A blank stock becomes "0", so stock_num is always set and the later
                        // Integer.valueOf calls never see empty text. A value such as "3.5" still
                        // throws there and aborts the import.
                        if(!StringUtils.isNotNull((stock))){
                            stock = "0";
                        }
                        // Stored on the product as the sheet text, while the SKU and stock records
                        // store it as an Integer.
                        product.put("stock_num", stock);
                        // Only these three labels map to status codes 0, 1 and 3. Any other text
                        // leaves on_sale and its timestamps unset.
                        if("未上架".equals(on_sale)){
                            product.put("on_sale", 0);
                        }else if("已上架".equals(on_sale)){
                            product.put("on_sale", 1);
                            product.put("on_sale_time", current);
                        }else if("已下架".equals(on_sale)){
                            product.put("on_sale", 3);
                            product.put("off_sale_time", current);
                        }
                        // Any value other than these two leaves can_mini_show unset.
                        if("是".equals(can_mini_show)){
                            product.put("can_mini_show", "Y");
                        }else if("否".equals(can_mini_show)){
                            product.put("can_mini_show", "N");
                        }
                        // set_type is always "0" for products created by this import.
                        product.put("set_type", "0");

                        JSONArray array1 = new JSONArray();
                        JSONObject object1 = new JSONObject();
                        // The corporation must already have a "颜色" spec. If it has none, spec is
                        // null and the next line throws, failing the whole import.
                        Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("corp_code").is(corpCode));
                        Spec spec = mongoTemplate.findOne(query, Spec.class);
                        String spec_id = spec.getSpec_id();
                        // A colour without a colour code rejects the row. Categories created above
                        // for this row are kept even though no product is written.
                        if(StringUtils.isNotNull(color) && StringUtils.isNull(color_code)){
                            JSONObject result1 = new JSONObject();
                            result1.put("product_no", product_no);
                            result1.put("fail_reason", "条码对应的颜色编号为空");
                            array.add(result1);
                            continue;
                        }

                        // On this path a colour is matched by name, code and spec. The
                        // existing-product paths match by name only. Where duplicates exist, the
                        // newest by created_date wins.
                        Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("code").is(color_code)).addCriteria(Criteria.where("spec_id").is(spec_id));
                        query1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                        SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
                        // Missing colour items are created with "sys" as creator. Later rows in
                        // the same import then find this item instead of creating another.
                        if (StringUtils.isNull(specItem)) {
                            BasicDBObject specItme = new BasicDBObject();
                            ObjectId objectId1 = new ObjectId();
                            specItme.put("_id", objectId1);
                            specItme.put("spec_item_id", objectId1.toString());
                            specItme.put("is_active", "Y");
                            specItme.put("name", color);
                            specItme.put("code", color_code);
                            specItme.put("spec_id", spec_id);
                            specItme.put("corp_code", corpCode);
                            specItme.put("creator_id", "sys");
                            specItme.put("modifier_id", "sys");
                            specItme.put("created_date", current);
                            specItme.put("modified_date", current);
                            collectionSI.save(specItme);
                            object1.put("spec_item_id", objectId1.toString());
                        } else {
                            String spec_item_id = specItem.getSpec_item_id();
                            object1.put("spec_item_id", spec_item_id);
                        }
                        object1.put("spec_id", spec_id);
                        array1.add(object1);
                        JSONObject object2 = new JSONObject();
                        // The corporation must already have a "尺码" spec, or the import fails here.
                        Query querySize = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("corp_code").is(corpCode));
                        Spec spec1 = mongoTemplate.findOne(querySize, Spec.class);
                        String spec_id1 = spec1.getSpec_id();
                        SpecItem specItem1 = null;
                        // A blank size looks up the item named "默认" instead. If none exists, the
                        // new item takes the blank size and size code from the sheet as they are.
                        if (StringUtils.isNotNull(size)) {
                            Query querySizeItem = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("spec_id").is(spec_id1));
                            querySizeItem.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                            specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
                        } else {
                            Query querySizeItem = new Query(Criteria.where("name").is("默认")).addCriteria(Criteria.where("spec_id").is(spec_id1));
                            querySizeItem.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                            specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
                        }
                        if (StringUtils.isNull(specItem1)) {
                            BasicDBObject specItme = new BasicDBObject();
                            ObjectId objectId1 = new ObjectId();
                            specItme.put("_id", objectId1);
                            specItme.put("spec_item_id", objectId1.toString());
                            specItme.put("is_active", "Y");
                            specItme.put("code",size_code);
                            specItme.put("name",size);
                            specItme.put("corp_code",corpCode);
                            specItme.put("spec_id",spec_id1);
                            specItme.put("creator_id", "sys");
                            specItme.put("modifier_id", "sys");
                            specItme.put("created_date", current);
                            specItme.put("modified_date", current);
                            collectionSI.save(specItme);
                            object2.put("spec_item_id",objectId1.toString());
                        }else{
                            String spec_item_id1 = specItem1.getSpec_item_id();
                            object2.put("spec_item_id",spec_item_id1);
                        }
                        object2.put("spec_id",spec_id1);
                        array1.add(object2);
                        // The SKU id is kept so the initial stock record below can point at this
                        // SKU.
                        ObjectId objectId1 = new ObjectId();
                        BasicDBObject sku = new BasicDBObject();
                        sku.put("_id", objectId1);
                        if(StringUtils.isNotNull(original_price)){
                            Double original_price1 = Double.valueOf(original_price);
                            sku.put("original_price", original_price1);
                        }
                        if(StringUtils.isNotNull(price)){
                            Double price1 = Double.valueOf(price);
                            sku.put("price", price1);
                        }
                        // code and outter_id both take the sheet's SKU code. The existing-product
                        // branch later finds SKUs by this code.
                        sku.put("code", sku_code);
                        sku.put("outter_id", sku_code);
                        sku.put("product_id", product.get("product_id").toString());
                        sku.put("spec_array", array1);
                        sku.put("is_active", "Y");
                        sku.put("created_date", current);
                        sku.put("modified_date", current);
                        sku.put("creator_id", userId);
                        sku.put("modifier_id", userId);
                        if(StringUtils.isNotNull(stock)){
                            Integer stock1 = Integer.valueOf(stock);
                            sku.put("stock", stock1);
                        }
                        // The SKU is saved before the product is inserted. If the insert fails,
                        // this SKU remains without its product.
                        collectionSKU.save(sku);

                        // Always four attributes in this order, stored even when the cells are
                        // blank.
                        JSONObject object3 = new JSONObject();
                        JSONArray jsonArray1 = new JSONArray();
                        object3.put("name", "年份");
                        object3.put("value", year);
                        jsonArray1.add(object3);
                        JSONObject object4 = new JSONObject();
                        object4.put("name", "季节");
                        object4.put("value", season);
                        jsonArray1.add(object4);
                        JSONObject object5 = new JSONObject();
                        object5.put("name", "波段");
                        object5.put("value", band);
                        jsonArray1.add(object5);
                        JSONObject object6 = new JSONObject();
                        object6.put("name", "系列");
                        object6.put("value", series);
                        jsonArray1.add(object6);
                        product.put("attribute", jsonArray1);

                        product.put("corp_code",corpCode);
                        product.put("is_active","Y");
                        product.put("creator_id",userId);
                        product.put("modifier_id",userId);
                        product.put("created_date",current);
                        product.put("modified_date",current);
                        // Uses insert, so a document with the same _id makes the driver throw
                        // instead of overwriting.
                        collectionP.insert(product);

                        // The opening manualSet record carries the full sheet stock, so a later
                        // re-import can compare against the manualSet total.
                        BasicDBObject productStock = new BasicDBObject();
                        // objectId is the new product's id, the same value stored as product_id.
                        productStock.put("product_id", objectId.toString());
                        productStock.put("sku_id", objectId1.toString());
                        productStock.put("type", "manualSet");
                        if(StringUtils.isNotNull(stock)){
                            Integer stock1 = Integer.valueOf(stock);
                            productStock.put("stock_num", stock1);
                        }
                         productStock.put("is_active", "Y");
                         productStock.put("corp_code", corpCode);
                         productStock.put("created_date",current);
                         productStock.put("creator_id",userId);
                         productStock.put("modified_date",current);
                         productStock.put("modifier_id",userId);
                         collectionPS.save(productStock);
                    } else {
                        // The SKU is identified by its code among the active SKUs of this product.
                        Sku skuOne = mongoTemplate.findOne(Query.query(Criteria.where("code").is(sku_code).and("is_active").is("Y")
                                .and("product_id").is(product.get("product_id").toString())), Sku.class);
                        // Every row for an existing product resets is_group to "N", whatever its
                        // earlier value.
                        mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                Update.update("is_group", "N"), Product.class);
                        if (null != skuOne) {
                            if(StringUtils.isNotNull(original_price)){
                                Double original_price1 = Double.valueOf(original_price);
                                // Only the first product matching the number and corporation is
                                // updated. SKU prices change only for SKUs with this code.
                                mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                        Update.update("original_price",original_price1),Product.class);
                                mongoTemplate.updateMulti(Query.query(Criteria.where("code").is(sku_code).and("product_id").is(product.get("product_id").toString())),
                                        Update.update("original_price", original_price1), Sku.class);
                            }
                            if(StringUtils.isNotNull(price)){
                                Double price1 = Double.valueOf(price);
                                // Team products are matched here by product_id, whereas the create
                                // branch matches them by product number.
                                mongoTemplate.updateMulti(Query.query(Criteria.where("product_id").is(product.get("product_id").toString())),
                                        Update.update("product_price", price1), TeamProduct.class);
                                mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                        Update.update("product_price",price1),Product.class);
                                mongoTemplate.updateMulti(Query.query(Criteria.where("code").is(sku_code).and("product_id").is(product.get("product_id").toString())),
                                        Update.update("price", price1), Sku.class);
                            }

                            // Stock reconciliation. sum_stock is the total of all manualSet
                            // records for this SKU. Paid order records hold negative stock_num
                            // values, so sale_num comes out as the positive quantity sold.
                            Query queryStock = Query.query(Criteria.where("sku_id").is(skuOne.get_id().toString()).and("product_id")
                                    .is(product.get("product_id").toString()).and("type").is("manualSet").and("is_active").is("Y"));
                            List<ProductStock> productStockOne = mongoTemplate.find(queryStock, ProductStock.class);
                            if(null != productStockOne){
                                // find returns a list, and an empty one gives sum_stock 0.
                                Integer sum_stock = 0;
                                for (int j = 0; j < productStockOne.size(); j++) {
                                    sum_stock += productStockOne.get(j).getStock_num();
                                }
                                // Only orders with pay_status "1" count as sold, including the
                                // adjustment records written in the else branch below.
                                List<ProductStock> productStockList = mongoTemplate.find(Query.query(Criteria.where("type").is("order").and("pay_status")
                                        .is("1").and("is_active").is("Y").and("product_id").is(product.get("product_id").toString())
                                        .and("sku_id").is(skuOne.get_id().toString())), ProductStock.class);
                                Integer sale_num = 0;
                                for (int j = 0; j < productStockList.size(); j++) {
                                    // Subtracting negative order quantities yields the positive
                                    // total sold. Records of -2 and -1 give sale_num 3.
                                    sale_num -= productStockList.get(j).getStock_num();
                                }

                                // In this branch a blank stock skips reconciliation entirely. The
                                // new-SKU branch below instead treats a blank stock as 0.
                                if (StringUtils.isNotNull(stock)) {
                                    Integer stock1 = Integer.valueOf(stock);
                                    // Example: manualSet total 10, sold 3, sheet stock 8. Then sum
                                    // is 11, the SKU stock becomes 11, and a manualSet record of
                                    // +1 is added.
                                    Integer sum = stock1 + sale_num;
                                    // When sum equals sum_stock, the SKU stock is still rewritten
                                    // but no zero-quantity record is stored.
                                    if (sum >= sum_stock) {//更新库存,生成库存记录
                                        mongoTemplate.updateFirst(Query.query(Criteria.where("code").is(sku_code).and("is_active").is("Y")
                                                        .and("product_id").is(product.get("product_id").toString())),
                                                Update.update("stock", sum), Sku.class);

                                        BasicDBObject productStock = new BasicDBObject();
                                        productStock.put("product_id", product.get("product_id").toString());
                                        productStock.put("sku_id", skuOne.get_id().toString());
                                        productStock.put("type", "manualSet");
                                        productStock.put("stock_num", sum - sum_stock);
                                        productStock.put("is_active", "Y");
                                        productStock.put("corp_code", corpCode);
                                        productStock.put("created_date",current);
                                        productStock.put("creator_id",userId);
                                        productStock.put("modified_date",current);
                                        productStock.put("modifier_id",userId);
                                        if(sum - sum_stock != 0){
                                            collectionPS.save(productStock);
                                        }
                                    }else{
                                        // When sum is below sum_stock, the difference is stored as
                                        // a negative paid order. For example, a manualSet total of
                                        // 10, nothing sold and a sheet stock of 7 give sum 7 and a
                                        // record of -3, which the next import counts as 3 sold.
                                        BasicDBObject productStock = new BasicDBObject();
                                        productStock.put("product_id", product.get("product_id").toString());
                                        productStock.put("sku_id", skuOne.get_id().toString());
                                        // Written as a paid online order, so the next import picks
                                        // it up in sale_num.
                                        productStock.put("type", "order");
                                        productStock.put("status", "manualSet");
                                        productStock.put("stock_num", sum - sum_stock);
                                        productStock.put("is_active", "Y");
                                        productStock.put("pay_status","1");
                                        productStock.put("is_online_pay","Y");
                                        productStock.put("trade_type","online");
                                        productStock.put("corp_code", corpCode);
                                        productStock.put("created_date",current);
                                        productStock.put("creator_id",userId);
                                        productStock.put("modified_date",current);
                                        productStock.put("modifier_id",userId);
                                        collectionPS.save(productStock);
                                    }
                                }
                            }else{
                                BasicDBObject productStock = new BasicDBObject();
                                productStock.put("product_id", product.get("product_id").toString());
                                productStock.put("sku_id", skuOne.get_id().toString());
                                productStock.put("type", "manualSet");
                                if (StringUtils.isNotNull(stock)) {
                                    Integer stock1 = Integer.valueOf(stock);
                                    productStock.put("stock_num", stock1);
                                }
                                productStock.put("is_active", "Y");
                                productStock.put("corp_code", corpCode);
                                productStock.put("created_date",current);
                                productStock.put("creator_id",userId);
                                productStock.put("modified_date",current);
                                productStock.put("modifier_id",userId);
                                collectionPS.save(productStock);
                            }

                            // The SKU's spec_array is rebuilt only when the row names a colour. A
                            // blank colour keeps the stored specs. Here the colour is found by
                            // name alone, and the colour-code check from the create branch is not
                            // applied.
                            if(StringUtils.isNotNull(color)){
                                JSONObject object1 = new JSONObject();
                                JSONArray array1 = new JSONArray();
                                Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("corp_code").is(corpCode));
                                Spec spec = mongoTemplate.findOne(query, Spec.class);
                                String spec_id = spec.getSpec_id();
                                Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("spec_id").is(spec_id));
                                query1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
                                if (StringUtils.isNull(specItem)) {
                                    BasicDBObject specItme = new BasicDBObject();
                                    ObjectId objectId1 = new ObjectId();
                                    specItme.put("_id", objectId1);
                                    specItme.put("spec_item_id", objectId1.toString());
                                    specItme.put("is_active", "Y");
                                    specItme.put("name",color);
                                    specItme.put("code",color_code);
                                    specItme.put("corp_code",corpCode);
                                    specItme.put("spec_id",spec_id);
                                    specItme.put("creator_id", "sys");
                                    specItme.put("modifier_id", "sys");
                                    specItme.put("created_date", current);
                                    specItme.put("modified_date", current);
                                    collectionSI.save(specItme);
                                    object1.put("spec_item_id",objectId1.toString());
                                }else{
                                    String spec_item_id = specItem.getSpec_item_id();
                                    object1.put("spec_item_id",spec_item_id);
                                }
                                object1.put("spec_id",spec_id);
                                array1.add(object1);
                                JSONObject object2 = new JSONObject();
                                Query querySize = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("corp_code").is(corpCode));
                                Spec spec1 = mongoTemplate.findOne(querySize, Spec.class);
                                String spec_id1 = spec1.getSpec_id();
                                SpecItem specItem1 = null;
                                if(StringUtils.isNotNull(size)){
                                    Query querySizeItem = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                    querySizeItem.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                    specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
                                }else{
                                    Query querySizeItem = new Query(Criteria.where("name").is("默认")).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                    querySizeItem.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                    specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
                                }
                                if (StringUtils.isNull(specItem1)){
                                    BasicDBObject specItme = new BasicDBObject();
                                    ObjectId objectId1 = new ObjectId();
                                    specItme.put("_id", objectId1);
                                    specItme.put("spec_item_id", objectId1.toString());
                                    specItme.put("is_active", "Y");
                                    specItme.put("name",size);
                                    specItme.put("code",size_code);
                                    specItme.put("corp_code",corpCode);
                                    specItme.put("spec_id", spec_id1);
                                    specItme.put("creator_id", "sys");
                                    specItme.put("modifier_id", "sys");
                                    specItme.put("created_date", current);
                                    specItme.put("modified_date", current);
                                    collectionSI.save(specItme);
                                    object2.put("spec_item_id",objectId1.toString());
                                }else{
                                    String spec_item_id1 = specItem1.getSpec_item_id();
                                    object2.put("spec_item_id",spec_item_id1);
                                }
                                object2.put("spec_id",spec_id1);
                                array1.add(object2);
                                // Replaces the whole spec_array of every active or inactive SKU
                                // with this code under the product.
                                mongoTemplate.updateMulti(Query.query(Criteria.where("code").is(sku_code).and("product_id").is(product.get("product_id").toString())),
                                        Update.update("spec_array", array1), Sku.class);
                            }
                        } else {
                            // A new SKU for an existing product defaults a blank stock to 0, so it
                            // always gets a stock value and an opening stock record.
                            if(!StringUtils.isNotNull((stock))){
                                stock = "0";
                            }
                            JSONObject object1 = new JSONObject();
                            JSONArray array1 = new JSONArray();
                            Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("corp_code").is(corpCode));
                            Spec spec = mongoTemplate.findOne(query, Spec.class);
                            String spec_id = spec.getSpec_id();
                            // Colour is matched by name only, so a blank colour searches for an
                            // item with an empty name and creates one if none exists.
                            Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("spec_id").is(spec_id));
                            query1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                            SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
                            if (StringUtils.isNull(specItem)) {
                                BasicDBObject specItme = new BasicDBObject();
                                ObjectId objectId1 = new ObjectId();
                                specItme.put("_id", objectId1);
                                specItme.put("spec_item_id", objectId1.toString());
                                specItme.put("is_active", "Y");
                                specItme.put("name",color);
                                specItme.put("code",color_code);
                                specItme.put("corp_code",corpCode);
                                specItme.put("spec_id",spec_id);
                                specItme.put("creator_id", "sys");
                                specItme.put("modifier_id", "sys");
                                specItme.put("created_date", current);
                                specItme.put("modified_date", current);
                                collectionSI.save(specItme);
                                object1.put("spec_item_id",objectId1.toString());
                            }else{
                                String spec_item_id = specItem.getSpec_item_id();
                                object1.put("spec_item_id",spec_item_id);
                            }
                            object1.put("spec_id",spec_id);
                            array1.add(object1);
                            JSONObject object2 = new JSONObject();
                            Query querySize = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("corp_code").is(corpCode));
                            Spec spec1 = mongoTemplate.findOne(querySize, Spec.class);
                            String spec_id1 = spec1.getSpec_id();
                            SpecItem specItem1 = null;
                            if(StringUtils.isNotNull(size)){
                                Query querySizeItem = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                querySizeItem.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
                            }else{
                                Query querySizeItem = new Query(Criteria.where("name").is("默认")).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                querySizeItem.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
                            }
                            if (StringUtils.isNull(specItem1)){
                                BasicDBObject specItme = new BasicDBObject();
                                ObjectId objectId1 = new ObjectId();
                                specItme.put("_id", objectId1);
                                specItme.put("spec_item_id", objectId1.toString());
                                specItme.put("is_active", "Y");
                                specItme.put("name",size);
                                specItme.put("code",size_code);
                                specItme.put("corp_code",corpCode);
                                specItme.put("spec_id", spec_id1);
                                specItme.put("creator_id", "sys");
                                specItme.put("modifier_id", "sys");
                                specItme.put("created_date", current);
                                specItme.put("modified_date", current);
                                collectionSI.save(specItme);
                                object2.put("spec_item_id",objectId1.toString());
                            }else{
                                String spec_item_id1 = specItem1.getSpec_item_id();
                                object2.put("spec_item_id",spec_item_id1);
                            }
                            object2.put("spec_id",spec_id1);
                            array1.add(object2);
                            // New SKU id, reused below as sku_id of its opening stock record.
                            ObjectId objectId1 = new ObjectId();
                            BasicDBObject sku = new BasicDBObject();
                            sku.put("_id", objectId1);
                            if(StringUtils.isNotNull(original_price)){
                                Double original_price1 = Double.valueOf(original_price);
                                sku.put("original_price", original_price1);
                            }
                            if(StringUtils.isNotNull(price)){
                                Double price1 = Double.valueOf(price);
                                sku.put("price", price1);
                            }
                            sku.put("code", sku_code);
                            sku.put("outter_id", sku_code);
                            sku.put("product_id", product.get("product_id").toString());
                            sku.put("spec_array", array1);
                            if(StringUtils.isNotNull(stock)){
                                Integer stock1 = Integer.valueOf(stock);
                                sku.put("stock", stock1);
                            }
                            sku.put("is_active", "Y");
                            sku.put("created_date", current);
                            sku.put("modified_date", current);
                            sku.put("creator_id", userId);
                            sku.put("modifier_id", userId);
                            collectionSKU.save(sku);

                            // The opening manualSet record holds the full sheet stock for the new
                            // SKU, and later reconciliations start from it.
                            BasicDBObject productStock = new BasicDBObject();
                            productStock.put("product_id", product.get("product_id").toString());
                            productStock.put("sku_id", objectId1.toString());
                            productStock.put("type", "manualSet");
                            if(StringUtils.isNotNull(stock)){
                                Integer stock1 = Integer.valueOf(stock);
                                productStock.put("stock_num", stock1);
                            }
                            productStock.put("is_active", "Y");
                            productStock.put("corp_code", corpCode);
                            productStock.put("created_date",current);
                            productStock.put("creator_id",userId);
                            productStock.put("modified_date",current);
                            productStock.put("modifier_id",userId);
                            collectionPS.save(productStock);

                            // Clears spec_list on the product after a SKU is added. editSpecList
                            // runs once after all rows.
                            mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                    Update.update("spec_list", null),Product.class);
                        }

                        // For an existing product, categories are replaced only when the cell is
                        // non-empty. A blank cell keeps the stored category_id.
                        JSONArray jsonArray = new JSONArray();
                        if (StringUtils.isNotNull(category_name)) {
                            String[] strings = category_name.split(",");
                            // Same resolution as in the create branch: unknown names become new
                            // children of "其他", which is created if absent.
                            for (int j = 0; j < strings.length; j++) {

                                Query query2 = new Query(Criteria.where("name").is(strings[j]).and("corp_code").is(corpCode));
                                ProductCategory productCategory = mongoTemplate.findOne(query2, ProductCategory.class);
                                if(StringUtils.isNull(productCategory)){
                                    query2 = new Query(Criteria.where("name").is("其他").and("corp_code").is(corpCode));
                                    ProductCategory productCategoryOther = mongoTemplate.findOne(query2, ProductCategory.class);
                                    String category_id = "";
                                    if(null == productCategoryOther){
                                        BasicDBObject productCategory1 = new BasicDBObject();
                                        ObjectId objectId1 = new ObjectId();
                                        productCategory1.put("_id", objectId1);
                                        productCategory1.put("category_id", objectId1.toString());
                                        productCategory1.put("name", "其他");
                                        productCategory1.put("is_active", "Y");
                                        productCategory1.put("corp_code", corpCode);
                                        productCategory1.put("creator_id", userId);
                                        productCategory1.put("modifier_id", userId);
                                        productCategory1.put("created_date", current);
                                        productCategory1.put("modified_date", current);
                                        collectionPC.save(productCategory1);
                                        category_id = objectId1.toString();
                                    } else{
                                        category_id = productCategoryOther.getCategory_id();
                                    }
                                    BasicDBObject productCategory1 = new BasicDBObject();
                                    ObjectId objectId1 = new ObjectId();
                                    productCategory1.put("_id", objectId1);
                                    productCategory1.put("category_id", objectId1.toString());
                                    productCategory1.put("parent_id", category_id);
                                    productCategory1.put("name", strings[j]);
                                    productCategory1.put("is_active", "Y");
                                    productCategory1.put("corp_code", corpCode);
                                    productCategory1.put("creator_id", userId);
                                    productCategory1.put("modifier_id", userId);
                                    productCategory1.put("created_date", current);
                                    productCategory1.put("modified_date", current);
                                    collectionPC.save(productCategory1);
                                    jsonArray.add(objectId1.toString());
                                }else {
                                    String category_id = productCategory.getCategory_id();
                                    jsonArray.add(category_id);
                                }
                            }
                            // The product and all its team products get the same category id
                            // array.
                            if(jsonArray.size()>0){
                                 mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                            Update.update("category_id", jsonArray), Product.class);
                                 mongoTemplate.updateMulti(Query.query(Criteria.where("product_id").is(product.get("product_id").toString())),
                                            Update.update("category_id", jsonArray), TeamProduct.class);
                            }
                        }
                    }
                    // Each counted row adds 200 ms, so a sheet of 1,000 product rows takes at
                    // least 200 seconds. An interrupt here lands in the catch block and fails the
                    // import.
                    Thread.sleep(200);
                }
            }
            // success_count is total minus the rejected rows. For example, 10 counted rows with 2
            // rejections give 8.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("success_count", total - array.size());
            jsonObject.put("message", "导入成功");
            jsonObject.put("total", total);
            // A failure file is produced only when some rows were rejected. Rejected records hold
            // only product_no and fail_reason, so the "商品名称" column stays blank.
            if (array.size() > 0) {
                // Insertion order fixes the column order of the exported file: header text to
                // record field.
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("商品名称", "product_name");
                map.put("款号", "product_no");
                map.put("失败原因", "fail_reason");
                String url = mongodbUtils.exportFile(array, map, "input_fail");
                // The export URL is signed for the CDN before it is returned to the caller.
                url = aliCDNUrlAuth.getAuthURLA(url);
                jsonObject.put("url", url);
            }
            // Runs once after the whole sheet, and only when no exception occurred.
            editSpecList(corpCode);

            // A new DataResponse is returned, so the one created at the start is used only on
            // failure.
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("导入成功").setData(jsonObject);
        } catch (Exception e) {
            // Every failure, including parsing, missing specs and session problems, ends here with
            // code "-1". Writes made for earlier rows are not undone.
            e.printStackTrace();
            JSONObject da = new JSONObject();
            // result holds text only for the "too few rows" case; otherwise the message is just the
            // fixed prefix.
            da.put("message","导入失败"+result);
            // The exception text is returned to the caller as it is.
            da.put("e",e.getLocalizedMessage());
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("导入失败").setData(da);
        }
    }
	
	/*
	 * Spreadsheet product import: reads rows from an uploaded workbook,
	 * creates products, categories, spec items, SKUs and stock records,
	 * and returns a summary with an optional failure-report link.
	 */
	@Override
	public DataResponse inputProduct1(HttpServletRequest request, MultipartFile file) {
		String result="";
		DataResponse dataResponse = new DataResponse();
		try {
			// The session must carry user_id and corp_code. A missing attribute throws here and
			// ends in the failure response.
			String userId = request.getSession().getAttribute("user_id").toString();
			String corpCode = request.getSession().getAttribute("corp_code").toString();
			DBCollection collectionP = mongoTemplate.getCollection("def_product");
			DBCollection collectionSKU = mongoTemplate.getCollection("def_sku");
			DBCollection collectionSI = mongoTemplate.getCollection("def_spec_item");
			DBCollection collectionPC = mongoTemplate.getCollection("def_product_category");
			DBCollection collectionPS = mongoTemplate.getCollection("def_product_stock");

			// jxl reads only the older binary .xls format, and only the first sheet is used.
			Workbook rwb = Workbook.getWorkbook(file.getInputStream());
			Sheet rs = rwb.getSheet(0);

			//2. jxl提供的Sheet类 数据操作
			int rows = rs.getRows();
			// A sheet with only a header row, or no rows at all, is rejected before any write.
			if(rows<2){
				result="：请从模板第2行开始插入正确数据";
				throw new CommonException(result);
			} else {
				//3. 循环插入表格中数据
				String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
				List<String> ids = new ArrayList<>();
				List<String> outter = new ArrayList<>();
				JSONArray array = new JSONArray();
				int total = 0;
				// Row 0 is the header, so data starts at row 1. Each row is read from columns 0 to
				// 22 (A to W) in the fixed template order.
				for (int i = 1; i < rows; i++) {
					// 1.获取第i行各列的内容
					String product_name = rs.getCell(0, i).getContents().trim();
					String product_short_name = rs.getCell(1, i).getContents().trim();
					String original_price = rs.getCell(2, i).getContents().trim();
					String price = rs.getCell(3, i).getContents().trim();
					String product_low_price = rs.getCell(4, i).getContents().trim();
					String category_name = rs.getCell(5, i).getContents().trim();
					String product_no = rs.getCell(6, i).getContents().trim();
					String on_sale = rs.getCell(7, i).getContents().trim();
					String automatic_receive_time = rs.getCell(8, i).getContents().trim();
					String can_mini_show = rs.getCell(9, i).getContents().trim();
					String set_type = rs.getCell(10, i).getContents().trim();
					String color_code = rs.getCell(11, i).getContents().trim();
					String color = rs.getCell(12, i).getContents().trim();
					String XS = rs.getCell(13, i).getContents().trim();
					String S = rs.getCell(14, i).getContents().trim();
					String M = rs.getCell(15, i).getContents().trim();
					String L = rs.getCell(16, i).getContents().trim();
					String XL = rs.getCell(17, i).getContents().trim();
					String stock = rs.getCell(18, i).getContents().trim();
					String year = rs.getCell(19, i).getContents().trim();
					String season = rs.getCell(20, i).getContents().trim();
					String band = rs.getCell(21, i).getContents().trim();
					String series = rs.getCell(22, i).getContents().trim();
					// Every data row is counted, whether it created a product or extended one.
					// success_count and total are therefore always equal.
					total++;
					// 去重
					BasicDBObject objectO = new BasicDBObject();
					// Rows are matched to the corp's products by product_no. An existing product keeps
					// its fields; the row only adds SKUs and stock records to it.
					objectO.put("product_no",product_no);
					objectO.put("corp_code",corpCode);

					DBObject product = collectionP.findOne(objectO);
					// This id is used only when the row creates a new product. It becomes both _id
					// and product_id.
					ObjectId objectId = new ObjectId();
					if (product==null) {
						product = new BasicDBObject();
						product.put("_id", objectId);
						product.put("product_id", objectId.toString());
						product.put("product_name",product_name);
						product.put("product_short_name",product_short_name);
						product.put("product_type","1");

						// Double.valueOf and Integer.valueOf throw on non-numeric text, which
						// aborts the import. Nothing is rolled back, so rows already processed
						// stay saved.
						if (StringUtils.isNotNull(product_low_price)) {
							Double product_low_price1 = Double.valueOf(product_low_price);
							product.put("product_low_price",product_low_price1);
						}
						// Image URLs come from the creating row's product_no and color_code with
						// fixed file names. For example, "A100" and "01" give
						// .../goods_imgs/A100/01/P.jpg. Later rows with other colors do not change
						// them.
						product.put("first_image_url",OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/P.jpg");
						JSONArray array3 = new JSONArray();
						JSONObject object = new JSONObject();
						object.put("image_url",OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/f.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url",OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k1.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url",OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k2.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url",OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/a.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url",OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k3.jpg");
						array3.add(object);
						product.put("product_image_url",array3);
						JSONArray jsonArray = new JSONArray();
						// The category is looked up by name within the current corp_code. When none
						// matches, one is created under it. category_id is
						// always stored as a one-element array.
						Query query2 = new Query(Criteria.where("name").is(category_name).and("corp_code").is(corpCode));
						ProductCategory productCategory = mongoTemplate.findOne(query2, ProductCategory.class);
						if (StringUtils.isNull(productCategory)) {
							BasicDBObject productCategory1 = new BasicDBObject();
							ObjectId objectId1 =new ObjectId();
							productCategory1.put("_id",objectId1);
							productCategory1.put("category_id",objectId1.toString());
							productCategory1.put("name", category_name);
							productCategory1.put("is_active", "Y");
							productCategory1.put("corp_code", corpCode);
							productCategory1.put("creator_id", userId);
							productCategory1.put("modifier_id", userId);
							productCategory1.put("created_date", current);
							productCategory1.put("modified_date", current);
							collectionPC.save(productCategory1);
							jsonArray.add(objectId1.toString());
						}else{
							String category_id = productCategory.getCategory_id();
							jsonArray.add(category_id);
						}
						product.put("category_id",jsonArray);
						product.put("product_no",product_no);
						if (StringUtils.isNotNull(original_price)) {
							Double original_price1 = Double.valueOf(original_price);
							product.put("original_price",original_price1);
						}
						if (StringUtils.isNotNull(price)) {
							Double price1 = Double.valueOf(price);
							product.put("product_price",price1);
							product.put("cost_price",price1);
						}
						// The product keeps stock as the raw cell text. The SKU and stock records
						// store it as an Integer.
						product.put("stock_num",stock);
						// Labels other than these three leave on_sale unset. The same applies to
						// can_mini_show and set_type below.
						if ("未上架".equals(on_sale)) {
							product.put("on_sale",0);
						}else if ("已上架".equals(on_sale)) {
							product.put("on_sale",1);
						}else if ("已下架".equals(on_sale)) {
							product.put("on_sale",3);
						}
						product.put("automatic_receive_time",automatic_receive_time);
						if ("是".equals(can_mini_show)) {
							product.put("can_mini_show","Y");
						}else if ("否".equals(can_mini_show)) {
							product.put("can_mini_show","N");
						}
						if ("按规格设置".equals(set_type)) {
							product.put("set_type","0");
						}else if ("统一设置".equals(set_type)) {
							product.put("set_type","1");
						}

						JSONArray array2 = new JSONArray();
						// array2 holds the size cells of columns N to R, in that order.
						array2.add(XS); array2.add(S); array2.add(M); array2.add(L);array2.add(XL);
						for(int j=0;j<array2.size();j++) {
							if(StringUtils.isNotNull(array2.get(j))) {
								JSONArray array1 = new JSONArray();
								JSONObject object1 = new JSONObject();
								// Both the color and size specs must already exist with creator_id
								// "sys". If either lookup returns null, getSpec_id throws, and the
								// whole import ends in the failure response.
								Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec = mongoTemplate.findOne(query, Spec.class);
								String spec_id = spec.getSpec_id();
								// Spec items are matched by name and creator "sys" only, and a
								// missing one is created under the given spec_id.
								Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
								if (StringUtils.isNull(specItem)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", color);
									specItme.put("spec_id", spec_id);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object1.put("spec_item_id",objectId1.toString());
								} else {
									String spec_item_id = specItem.getSpec_item_id();
									object1.put("spec_item_id", spec_item_id);
								}
								object1.put("spec_id", spec_id);
								array1.add(object1);

								// The size name is the cell's text, not its column header. A SKU
								// is made for every non-empty size cell, whatever it contains.
								String size = array2.get(j).toString();
								JSONObject object2 = new JSONObject();
								Query querySize = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec1 = mongoTemplate.findOne(querySize, Spec.class);
								String spec_id1 = spec1.getSpec_id();
								Query querySizeItem = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
								if (StringUtils.isNull(specItem1)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", size);
									specItme.put("spec_id", spec_id1);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object2.put("spec_item_id",objectId1.toString());
								}else{
									String spec_item_id1 = specItem1.getSpec_item_id();
									object2.put("spec_item_id", spec_item_id1);
								}
								object2.put("spec_id",spec_id1);
								array1.add(object2);


								ObjectId objectId1 = new ObjectId();
								BasicDBObject sku = new BasicDBObject();
								sku.put("_id",objectId1);
								if (StringUtils.isNotNull(original_price)) {
									Double original_price1 = Double.valueOf(original_price);
									sku.put("original_price",original_price1);
								}
								if (StringUtils.isNotNull(price)) {
									Double price1 = Double.valueOf(price);
									sku.put("price",price1);
								}

								// The code digit follows the size, from XS=0 to XL=4, and is
								// appended as text. For example, product_no "A100", color_code
								// "01" and size "M" give "A100012". With an empty color_code, or a
								// size outside these five, the SKU gets no code and no outter_id.
								if ("XS".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+0);
										sku.put("outter_id",product_no+color_code+0);
									}
								}else if ("S".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+1);
										sku.put("outter_id",product_no+color_code+1);
									}
								}else if ("M".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+2);
										sku.put("outter_id",product_no+color_code+2);
									}
								}else if ("L".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+3);
										sku.put("outter_id",product_no+color_code+3);
									}
								}else if ("XL".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+4);
										sku.put("outter_id",product_no+color_code+4);
									}
								}
								sku.put("product_id",product.get("product_id").toString());
								sku.put("spec_array",array1);
								sku.put("is_active","Y");
								sku.put("created_date",current);
								sku.put("modified_date",current);
								// Every SKU from one row gets the same stock value from column S.
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf(stock);
									sku.put("stock",stock1);
								}
								collectionSKU.save(sku);
								BasicDBObject productStock = new BasicDBObject();
								// This is the new product's id, the same value as product_id
								// above. The other branch reads product_id from the stored
								// document instead.
								productStock.put ( "product_id", objectId.toString() );
								productStock.put ( "sku_id", objectId1.toString() );
								productStock.put ( "type", "manualSet" );
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf( stock );
									productStock.put ( "stock_num", stock1 );
								}
								productStock.put ( "corp_code", corpCode );
								productStock.put ( "is_active", "Y" );
								productStock.put ( "created_date", current );
								productStock.put ( "creator_id", userId );
								productStock.put ( "modified_date", current );
								productStock.put ( "modifier_id", userId );
								collectionPS.save ( productStock );
							}
						}
						JSONObject object3 = new JSONObject();
						JSONArray jsonArray1 = new JSONArray();
						// Year, season, band and series are stored only when the product is
						// created. Later rows for the same product_no ignore them.
						object3.put("name","年份");object3.put("value",year);jsonArray1.add(object3);
						JSONObject object4 = new JSONObject();
						object4.put("name","季节");object4.put("value",season);jsonArray1.add(object4);
						JSONObject object5 = new JSONObject();
						object5.put("name","波段");object5.put("value",band);jsonArray1.add(object5);
						JSONObject object6 = new JSONObject();
						object6.put("name","系列");object6.put("value",series);jsonArray1.add(object6);
						product.put("attribute",jsonArray1);
						product.put("corp_code", corpCode);
						product.put("is_active","Y");
						product.put("creator_id",userId);
						product.put("modifier_id",userId);
						product.put("created_date",current);
						product.put("modified_date",current);
						// The product document is inserted only after all of its SKUs and stock
						// records are saved. An exception between those saves leaves SKU and stock
						// records whose product_id has no product document.
						collectionP.insert(product);
					} else if (product != null) {
						// For an existing product the same per-size loop runs, but only to add
						// SKUs that the product lacks. Product fields are not changed.
						JSONArray array2 = new JSONArray();
						array2.add(XS); array2.add(S); array2.add(M); array2.add(L);array2.add(XL);
						for(int j=0;j<array2.size();j++) {
							if(StringUtils.isNotNull(array2.get(j))) {

								JSONObject object1 = new JSONObject();
								JSONArray array1 = new JSONArray();
								Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec = mongoTemplate.findOne(query, Spec.class);
								String spec_id = spec.getSpec_id();
								Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
								if (StringUtils.isNull(specItem)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", color);
									specItme.put("spec_id", spec_id);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object1.put("spec_item_id",objectId1.toString());
								} else {
									String spec_item_id = specItem.getSpec_item_id();
									object1.put("spec_item_id", spec_item_id);
								}
								object1.put("spec_id", spec_id);

								array1.add(object1);

								String size = array2.get(j).toString();
								JSONObject object2 = new JSONObject();
								Query querySize = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec1 = mongoTemplate.findOne(querySize, Spec.class);
								String spec_id1 = spec1.getSpec_id();
								Query querySizeItem = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem1 = mongoTemplate.findOne(querySizeItem, SpecItem.class);
								if (StringUtils.isNull(specItem1)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", size);
									specItme.put("spec_id", spec_id1);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object2.put("spec_item_id",objectId1.toString());
								}else{
									String spec_item_id1 = specItem1.getSpec_item_id();
									object2.put("spec_item_id", spec_item_id1);
								}
								object2.put("spec_id",spec_id1);
								array1.add(object2);


								ObjectId objectId1 = new ObjectId();
								BasicDBObject sku = new BasicDBObject();
								sku.put("_id",objectId1);
								if (StringUtils.isNotNull(original_price)) {
									Double original_price1 = Double.valueOf(original_price);
									sku.put("original_price",original_price1);
								}
								if (StringUtils.isNotNull(price)) {
									Double price1 = Double.valueOf(price);
									sku.put("price",price1);
								}
								if ("XS".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+0);
										sku.put("outter_id",product_no+color_code+0);
									}
								}else if ("S".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+1);
										sku.put("outter_id",product_no+color_code+1);
									}
								}else if ("M".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+2);
										sku.put("outter_id",product_no+color_code+2);
									}
								}else if ("L".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+3);
										sku.put("outter_id",product_no+color_code+3);
									}
								}else if ("XL".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+4);
										sku.put("outter_id",product_no+color_code+4);
									}
								}
								// A SKU of this colour and size that the product already has is
								// kept; the row adds no second SKU or stock record for it.
								if (collectionSKU.findOne(new BasicDBObject("product_id", product.get("product_id").toString()).append("spec_array", array1).append("is_active", "Y")) != null) {
									continue;
								}
								// Here product is the stored document, so product_id must be
								// present on it.
								sku.put("product_id",product.get("product_id").toString());
								sku.put("spec_array",array1);
								sku.put("is_active","Y");
								sku.put("created_date",current);
								sku.put("modified_date",current);
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf(stock);
									sku.put("stock",stock1);
								}
								collectionSKU.save(sku);
								BasicDBObject productStock = new BasicDBObject();
								productStock.put ( "product_id", product.get("product_id").toString() );
								productStock.put ( "sku_id", objectId1.toString() );
								productStock.put ( "type", "manualSet" );
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf( stock );
									productStock.put ( "stock_num", stock1 );
								}
								productStock.put ( "corp_code", corpCode );
								productStock.put ( "is_active", "Y" );
								productStock.put ( "created_date", current );
								productStock.put ( "creator_id", userId );
								productStock.put ( "modified_date", current );
								productStock.put ( "modifier_id", userId );
								collectionPS.save ( productStock );
							}
						}
					}
					// This pauses 200 ms per row, so 1,000 rows add about 200 seconds to the
					// request.
					Thread.sleep(200);
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("success_count",total);
				jsonObject.put("message","导入成功");
				jsonObject.put("total",total);
				if(array.size()>0){
					// LinkedHashMap keeps the insertion order, which sets the column order of the
					// exported failure file. Each key is the column header and each value is the
					// field read from the JSON rows.
					LinkedHashMap<String,String> map = new LinkedHashMap<>();
					map.put("商品名称","product_name");
					map.put("商品简称","product_short_name");
					map.put("款号","product_no");
					map.put("商品类型","product_type");
					map.put("失败原因","fail_reason");
					String url=mongodbUtils.exportFile(array,map,"input_fail");
					// The exported file's URL is signed before it is returned to the caller.
					url=aliCDNUrlAuth.getAuthURLA(url);
					jsonObject.put("url",url);
				}
				// A new DataResponse is returned, and the one created at the start serves only the
				// failure path.
				return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("导入成功").setData(jsonObject);
			}

		}catch (Exception e) {
			e.printStackTrace();
			JSONObject da=new JSONObject();
			// result is non-empty only for the too-few-rows case. Other failures report the
			// exception text under "e".
			da.put("message","导入失败"+result);
			da.put("e",e.getLocalizedMessage());
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("导入失败").setData(da);
		}
	}

    /**
     * Pages the def_product documents whose product_id is in productIds, through
     * mongodbUtils.queryByPage sorted newest first. It adds category_name, built from one
     * /product/category/queryCategoryName call per category id. Names are joined with ";", so two
     * ids naming A and B give "A;B". No corp condition is applied.
     */
    @Override
    public DataResponse selectProductList(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        JSONArray productIds = data.getJSONArray("productIds");
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        BasicDBObject query = new BasicDBObject();
        BasicDBObject basic = new BasicDBObject();
        basic.put("$in", productIds);
        query.put("product_id", basic);
        // queryByPage takes page size before page number. Its result must contain a "list" array,
        // which is rebuilt below.
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date",
                -1), "def_product");
        JSONArray array = jsonObject.getJSONArray("list");
        JSONArray newList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            JSONArray category_id = object.getJSONArray("category_id");
            StringBuilder stringBuilder = new StringBuilder();
            if (category_id != null && category_id.size() > 0) {
                for (int j = 0; j < category_id.size(); j++) {
                    String category_id1 = category_id.get(j).toString();
                    JSONObject news_obj = new JSONObject();
                    news_obj.put("id", category_id1);
                    DataResponse response = dataAgent.callRest(new DataRequest().setData(news_obj),
                            "/product/category/queryCategoryName");
                    String category_name = response.getData().getString("name");
                    stringBuilder.append(category_name);
                    stringBuilder.append(";");
                }
                // The trailing ";" is cut off. This runs only when at least one id exists, so the
                // builder is never empty here.
                String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
                object.put("category_name", substring);
            }
            newList.add(object);
        }
        array = newList;
        jsonObject.put("list", array);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
    }

    /**
     * Changes category_id on each listed product. Type 1 appends each id from ids that the product
     * lacks, so existing categories stay and no duplicate is added. Type 2 replaces the whole
     * array with ids. Any other type changes nothing but still reports success. Only def_product
     * is written here, not team products.
     */
    @Override
    public DataResponse editCategory(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int type = data.getIntValue("type");
        JSONArray productIds = data.getJSONArray("productIds");
        JSONArray ids = data.getJSONArray("ids");
        if (type == 1) {
            for (int i = 0; i < productIds.size(); i++) {
                String product_id = productIds.get(i).toString();
                Query query = new Query().addCriteria(Criteria.where("product_id").is(product_id));
                Product product = mongoTemplate.findOne(query, Product.class);
                // Ids with no product are skipped silently.
                if (product == null) {
                    continue;
                }
                // A product without categories starts from an empty array.
                JSONArray category_ids = product.getCategory_id() == null ? new JSONArray() : product.getCategory_id();
                for (int j = 0; j < ids.size(); j++) {
                    String category_id = ids.get(j).toString();
                    if (!category_ids.contains(category_id)) {
                        category_ids.add(category_id);
                    }
                }
                product.setCategory_id(category_ids);
                // updateFirst by product_id writes the merged array. setCategory_id only changes
                // the in-memory entity.
                mongoTemplate.updateFirst(query, Update.update("category_id", category_ids), Product.class);
            }
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("添加成功");
        } else if (type == 2) {
            for (int i = 0; i < productIds.size(); i++) {
                String product_id = productIds.get(i).toString();
                Query query = new Query().addCriteria(Criteria.where("product_id").is(product_id));
                Update update = new Update();
                update.set("category_id", ids);
                // This is an upsert. A product_id with no document creates a new Product document
                // holding just product_id and category_id.
                mongoTemplate.upsert(query, update, Product.class);
            }
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("替换成功");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    /**
     * Same flow as queryOne, except that both the mini path and the session path call
     * /product/queryProductGroupInfo. Only the login fields set on the request, and the read-mark
     * and view log on the mini path, differ between them.
     */
    @Override
    public DataResponse queryProductGroupInfo(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String miniAppid = data.getString("mini_appid");
        String miniOpenid = data.getString("mini_openid");
        String app_user_id = data.getString("user_id");
        String id = data.getString("id");
        if (StringUtils.isNotNull(miniAppid)) {
            String corpCode = miniVipService.getMiniCorp(miniAppid);
            data.put("corp_code", corpCode);
            if (StringUtils.isNotNull(data.getString("ts"))) {
                BasicDBObject query = new BasicDBObject("param.ts", data.getString("ts"));
                BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("is_read", "Y"));
                mongoTemplate.getCollection("log_mp_code").update(query, update);
            }
            // data is reassigned from the response later, so the Runnable captures this separate,
            // effectively final reference.
            JSONObject finalData = data;
            // records the product view of the vip in the background
            Runnable logProductView = new Runnable() {
                @Override
                public void run() {
                    // Runs on a separate thread. An exception here, such as a missing product,
                    // ends only that thread and leaves the response unaffected.
                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(miniOpenid)), Vip.class);
                    LogVipOperation log = new LogVipOperation();
                    if (null != vip) {
                        String user_id = vip.getUser_id();
                        log.setUser_id(user_id);
                        log.setVip_id(vip.getVip_id());
                        log.setVip_name(vip.getVip_name());
                        log.setHead_image(vip.getHead_img());
                    } else {
                        log.setVip_name("");
                    }
                    if (StringUtils.isNotNull(app_user_id)) {
                        log.setUser_id(app_user_id);
                    }
                    log.setFunction_type("product");
                    log.setFunction("商品");
                    log.setAction("查看");
                    log.setOpen_id(miniOpenid);
                    log.setOperate_time(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE));
                    log.setIds(id);
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id)), Product.class);
                    log.setSrc(product.getProduct_name() + product.getProduct_no());
                    log.setShare_user_id(finalData.getString("share_user_id"));
                    log.setShare_vip_id(finalData.getString("share_vip_id"));
                    log.setParam(finalData);
                    log.setCreator("");
                    log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                    log.setDesc("传入数据：" + finalData.toString());
                    mongoTemplate.save(log);
                }
            };
            try {
                Thread t = new Thread(logProductView);
                t.start();
            } catch (Exception e1) {
            }
        } else {
            // Session callers must carry user_id and corp_code, since toString is called on both.
            String userId = request.getSession().getAttribute("user_id").toString();
            String corpCode = request.getSession().getAttribute("corp_code").toString();
            dataRequest.setLogin_user_id(userId);
            dataRequest.setLogin_corp_code(corpCode);
        }
        DataResponse response = dataAgent.callRest(dataRequest, "/product/queryProductGroupInfo");
        data = response.getData();
        JSONObject message = data.getJSONObject("message");
        if (message != null) {
            // this.dispose picks the public JSONObject overload, so first_image_url,
            // product_image_url and graphic_desc are all processed.
            JSONObject returnObject = this.dispose(message, true);
            // collection_status is 1 when a ProductCollection exists for this mini_openid and
            // product id, and 2 otherwise.
            Query query = new Query().addCriteria(Criteria.where("mini_openid").is(miniOpenid));
            query.addCriteria(Criteria.where("product_id").is(id));
            ProductCollection productCollection = mongoTemplate.findOne(query, ProductCollection.class);
            if (StringUtils.isNotNull(productCollection)) {
                returnObject.put("collection_status", 1);
            } else {
                returnObject.put("collection_status", 2);
            }
            if (StringUtils.isNotNull(miniAppid)) {
                String activityId = miniActivityService.getAppointmentByProduct(miniAppid, id);
                returnObject.put("activity_id", activityId);
            }
            data.put("message", returnObject);
            response.setData(data);
        }
        return response;
    }

    /**
     * Removes category_id from each listed product's category_id array. The result is written to
     * def_product and to every team product with the same product_id. Products that are not found,
     * or that do not hold the category, are skipped. The success message is the same as for
     * adding.
     */
    @Override
    public DataResponse removeCategoryProduct(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String category_id = data.getString("category_id");
        JSONArray ids = data.getJSONArray("ids");
        for (int i = 0; i < ids.size(); i++) {
            String product_id = ids.get(i).toString();
            Query query = new Query(Criteria.where("product_id").is(product_id));
            Product product = mongoTemplate.findOne(query, Product.class);
            JSONArray category_id1 = product == null ? null : product.getCategory_id();
            if (category_id1 != null && category_id1.contains(category_id)) {
                // JSONArray.remove(Object) removes only the first equal entry.
                category_id1.remove(category_id);
                Update update = new Update();
                update.set("category_id", category_id1);
                // updateMulti writes the same array to every matching document of each collection.
                // Team products therefore take the product's full category list, not only lose
                // this one id.
                mongoTemplate.updateMulti(query, update, Product.class);
                mongoTemplate.updateMulti(query, update, TeamProduct.class);
            }
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("添加成功");
    }

    /**
     * Adds category_id to each listed product when it is absent, and writes the product's
     * resulting array to def_product and to every team product with the same product_id. Missing
     * products are skipped, and products that already hold the id are not written.
     */
    @Override
    public DataResponse categoryAddProduct(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String category_id = data.getString("category_id");
        JSONArray ids = data.getJSONArray("ids");
        for (int i = 0; i < ids.size(); i++) {
            String product_id = ids.get(i).toString();
            Query query = new Query(Criteria.where("product_id").is(product_id));
            Product product = mongoTemplate.findOne(query, Product.class);
            if (product == null) {
                continue;
            }
            // A product without categories starts from an empty array before the id is appended.
            JSONArray category_id1 = product.getCategory_id() == null ? new JSONArray() : product.getCategory_id();
            if (!category_id1.contains(category_id)) {
                category_id1.add(category_id);
                Update update = new Update();
                update.set("category_id", category_id1);
                mongoTemplate.updateMulti(query, update, Product.class);
                mongoTemplate.updateMulti(query, update, TeamProduct.class);
            }
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("添加成功");
    }

    /**
     * Rebuilds spec_list for every product of the session corp from its active SKUs, then calls
     * /product/sysTeamProduct through wingMixAgent on a daemon thread. spec_list is the
     * getAttribute grouping of all spec_array entries, so a product with no active SKUs gets an
     * empty array.
     */
    @Override
    public DataResponse editSpecList(HttpServletRequest request) {
        String corpCode = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        Query query = new Query();
        query.addCriteria(Criteria.where("corp_code").is(corpCode));
        // All products of the corp are processed in one pass, with one SKU query per product.
        List<Product> products = mongoTemplate.find(query, Product.class);
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            String product_id = product.getProduct_id();
            Query query1 = new Query(Criteria.where("product_id").is(product_id)).addCriteria(Criteria.where("is_active").is("Y"));
            List<Sku> skus = mongoTemplate.find(query1, Sku.class);
            JSONArray array = new JSONArray();
            for (int j = 0; j < skus.size(); j++) {
                JSONObject object = new JSONObject();
                Sku sku = skus.get(j);
                JSONArray spec_array = sku.getSpec_array();
                // Each SKU's spec_array is wrapped as valueList, the key that getAttribute reads.
                object.put("valueList", spec_array);
                array.add(object);
            }
            JSONArray spec_list = this.getAttribute(array);
            Update update = new Update();
            update.set("spec_list", spec_list);
            query = new Query();
            query.addCriteria(Criteria.where("corp_code").is(corpCode).and("product_id").is(product_id));
            // The upsert matches the product just read, so it updates that product. The corp_code
            // condition keeps the write inside the session corp.
            mongoTemplate.upsert(query, update, Product.class);
        }
        // The call sends an empty payload and ignores its result. Its failures stay on the
        // background thread.
        Runnable adjustProduct = new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                wingMixAgent.getData(object, "/product/sysTeamProduct");
            }
        };
        try {
            // Each call makes a one-thread daemon executor and shuts it down right after queuing,
            // so the task still runs and the thread then ends.
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(adjustProduct);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    /**
     * Same spec_list rebuild as the request form, for a given corp and without the background
     * wingMixAgent call. inputProduct calls it once after all rows have been processed.
     */
    public DataResponse editSpecList(String corp_code) {
        DataResponse dataResponse = new DataResponse();
        Query query = new Query();
        query.addCriteria(Criteria.where("corp_code").is(corp_code));
        List<Product> products = mongoTemplate.find(query, Product.class);
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            String product_id = product.getProduct_id();
            Query query11 = new Query(Criteria.where("product_id").is(product_id)).addCriteria(Criteria.where("is_active").is("Y"));
            List<Sku> skus = mongoTemplate.find(query11, Sku.class);
            JSONArray array = new JSONArray();
            for (int j = 0; j < skus.size(); j++) {
                JSONObject object = new JSONObject();
                Sku sku = skus.get(j);
                JSONArray spec_array = sku.getSpec_array();
                object.put("valueList", spec_array);
                array.add(object);
            }
            JSONArray spec_list = this.getAttribute(array);
            Update update = new Update();
            update.set("spec_list", spec_list);
            query = new Query();
            query.addCriteria(Criteria.where("corp_code").is(corp_code).and("product_id").is(product_id));
            mongoTemplate.upsert(query, update, Product.class);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    /**
     * Pages the session corp's def_want_book records, newest first. Each record gets its vip, its
     * SKU's spec names and its product, whose first_image_url is passed through getAuthUrl. count
     * is the total number of matches, since DBCursor.count ignores skip and limit.
     */
    @Override
    public DataResponse listWantBook(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        request.getSession().getAttribute("user_id").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_p = mongoTemplate.getCollection("def_want_book");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(filter)) {
            query = mongodbUtils.changeCondition(filter);
        }
        // corp_code is put after the filter is converted, so it replaces any corp_code the filter
        // carried.
        query.put("corp_code", corp_code);
        DBCursor cursor = collection_p.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size)
                .limit(page_size);
        int count = cursor.count();
        int pages = 0;
        // Ceiling division. For example, 11 records at page_size 5 give 3 pages.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = (count / page_size) + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // The document map goes through JSON text into a fastjson object, so nested values
            // become fastjson types.
            JSONObject want_book = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            String vip_id = want_book.getString("vip_id");
            String product_id = want_book.getString("product_id");
            String sku_id = want_book.getString("sku_id");
            Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            // sku_id must be a valid ObjectId hex string, since the ObjectId constructor throws
            // otherwise.
            Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
            if (null != sku) {
                JSONArray jsonArray = sku.getSpec_array();
                JSONArray spec_array = new JSONArray();
                for (int j = 0; j < jsonArray.size(); j++) {
                    JSONObject object1 = jsonArray.getJSONObject(j);
                    String spec_id = object1.getString("spec_id");
                    String spec_item_id = object1.getString("spec_item_id");
                    // Two lookups per spec entry. spec_name and spec_item_name are added only when
                    // found.
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                    if (null != spec) {
                        object1.put("spec_name", spec.getName());
                    }
                    if (null != specItem) {
                        object1.put("spec_item_name", specItem.getName());
                    }
                    spec_array.add(object1);
                }
                want_book.put("spec_array", spec_array);
            }
            // vip is stored even when it is null, so the key is always present in the row.
            want_book.put("vip", vip);
            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
            if (null != product) {
                String first_image_url = product.getFirst_image_url();
                // The changed first_image_url is put only on the returned entity and is not saved
                // back.
                product.setFirst_image_url(aliCDNUrlAuth.getAuthUrl(first_image_url));
                want_book.put("product", product);
            }
            array.add(want_book);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    @Override
    public DataResponse outputWantBook(HttpServletRequest request) {
        // Queues a spreadsheet export of the def_want_book records that match the filter, and
        // returns at once. Progress goes to a LogOutput record. Unlike listWantBook, no corp_code
        // condition is added, so only the filter limits the rows.
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest=DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        JSONArray filter = data.getJSONArray("filter");
        try{
            // The user id is read here, on the request thread, because the background task has no
            // request or session. If the attribute is missing, the exception is caught below and
            // reported as a failed export.
            String userIdLogin = request.getSession().getAttribute("user_id").toString();
            // Insertion order sets the column order of the exported file. Each key is a column
            // header and each value is the field name read from each row.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("商品名称", "product_name");
            map.put("商品原价", "original_price");
            map.put("商品现价", "product_price");
            map.put("款号", "product_no");
            map.put("规格", "spec_list");
            map.put("登记人", "vip_name");
            map.put("登记时间", "created_date");
            map.put("登记人手机号", "vip_phone");
            // The export runs in the background; its progress is tracked in a LogOutput record
            Runnable outputExcel = new Runnable() {
                @Override
                public void run() {
                    LogOutput logOutput=new LogOutput();
                    logOutput.setUser_id(userIdLogin);
                    logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                    logOutput.setSource("缺货登记");
                    // The record is inserted before any work so that it has an _id. Both the
                    // success and the failure branches update this same record by that _id.
                    mongoTemplate.insert(logOutput);
                    try {
                        JSONArray array = new JSONArray();
                        BasicDBObject query =new BasicDBObject();
                        if(StringUtils.isNotNull(filter)){
                            query= mongodbUtils.changeCondition(filter);
                        }
                        // Rows are exported newest first.
                        DBCursor cursor = mongoTemplate.getCollection("def_want_book").find(query).sort(new BasicDBObject("created_date", -1));
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            // The vip_name, vip_phone and created_date columns are read from the
                            // want-book record itself; no vip lookup is made here.
                            JSONObject want_book = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
                            String sku_id = want_book.getString("sku_id");
                            String product_id = want_book.getString("product_id");
                            // If sku_id is null or not a valid ObjectId, this throws. That aborts
                            // the whole export and marks the record with status -1.
                            Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                            if (null != sku) {
                                JSONArray jsonArray = sku.getSpec_array();
                                String spec_array="";
                                // Builds text such as "Color:Red Size:M ", with a trailing space.
                                // A missing spec drops only its name, and a missing item drops
                                // only its value.
                                for (int j = 0; j < jsonArray.size(); j++) {
                                    JSONObject object1 = jsonArray.getJSONObject(j);
                                    String spec_id = object1.getString("spec_id");
                                    String spec_item_id = object1.getString("spec_item_id");
                                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                                    if (null != spec) {
                                        object1.put("spec_name", spec.getName());
                                        spec_array=spec_array+spec.getName()+":";
                                    }
                                    if (null != specItem) {
                                        object1.put("spec_item_name", specItem.getName());
                                        spec_array=spec_array+specItem.getName()+" ";
                                    }
                                }
                                want_book.put("spec_list",spec_array);
                            }
                            // When no product matches, the price and product number columns come
                            // from the want_book row itself, if it has them.
                            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                            if (null != product) {
                                want_book.put("product_price", product.getProduct_price());
                                want_book.put("original_price", product.getOriginal_price());
                                want_book.put("product_no", product.getProduct_no());
                            }
                            array.add(want_book);
                        }
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        // exportFile receives the rows and the column map. Fields that the map
                        // does not name are left out of the file.
                        String exportUrl = mongodbUtils.exportFile(array, map, "productWantBook");
                        System.out.println(exportUrl);
                        Update update = new Update();
                        update.set("url", exportUrl);
                        update.set("status", "1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        // The update matches on the _id inserted above, so in practice it updates
                        // that record rather than creating a new one.
                        mongoTemplate.upsert(query1, update, LogOutput.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        Update update = new Update();
                        update.set("fail_reason", e.getLocalizedMessage());
                        // Status "-1" marks a failed export and "1" a finished one.
                        update.set("status", "-1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query1, update, LogOutput.class);
                    }
                }
            };
            // A single daemon thread runs the export. Being a daemon, it does not keep the JVM
            // alive if the application stops mid-export.
            ScheduledExecutorService executorService=new ScheduledThreadPoolExecutor(1,new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(outputExcel);
            // Calling shutdown still lets the already queued export finish, while the executor
            // accepts no new tasks and its thread ends afterwards.
            executorService.shutdown();
            // The reply is sent as soon as the task is queued. So "导出成功" means the export has
            // started, and the outcome is shown only in the LogOutput record.
            JSONObject result_data = new JSONObject();
            result_data.put("message", "导出成功");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
        } catch (Exception e) {
            e.printStackTrace();
            // Only setup failures on the request thread reach this catch. Failures inside the task
            // are recorded on the LogOutput record.
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
        }
    }


    /**
     * Merges the valueList of every element and groups spec_item_id values under their spec_id,
     * collapsing duplicates. For example, A:x, A:y and A:x give one entry for A with items x and
     * y. HashMap and HashSet give no fixed output order. An empty input returns an empty array.
     */
    public JSONArray getAttribute(JSONArray array) {
        JSONArray attributeInfo = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            // Each element must carry valueList. Its entries are appended in element order before
            // grouping.
            attributeInfo.addAll(array.getJSONObject(i).getJSONArray("valueList"));
        }
        Map<String, Set<String>> stringListMap = new HashMap<>();
        for (int i = 0; i < attributeInfo.size(); i++) {
            JSONObject object = attributeInfo.getJSONObject(i);
            String attId = object.getString("spec_id");
            String attItemId = object.getString("spec_item_id");
            if (!stringListMap.containsKey(attId)) {
                Set<String> stringSet = new HashSet<>();
                stringSet.add(attItemId);
                stringListMap.put(attId, stringSet);
            } else {
                stringListMap.get(attId).add(attItemId);
            }
        }
        JSONArray jsonArray = new JSONArray();
        if (stringListMap.size() > 0) {
            stringListMap.forEach((key, value) -> {
                JSONObject object = new JSONObject();
                object.put("spec_id", key);
                JSONArray array1 = new JSONArray();
                value.forEach(string -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("spec_item_id", string);
                    array1.add(jsonObject);
                });
                object.put("value_list", array1);
                jsonArray.add(object);
            });
        }
        return jsonArray;
    }

}
