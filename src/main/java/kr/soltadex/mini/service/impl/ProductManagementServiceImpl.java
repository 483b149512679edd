package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniActivityService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.ProductRedisUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ProductManagementServiceImpl implements ProductManagementService {

    private static final Logger log = LoggerFactory.getLogger(ProductManagementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    ProductManagementService productManagementService;

    @Autowired
    ProductRedisUtils productRedisUtils;

    @Autowired
    DataAgent dataAgent;

    @Autowired
    TeamAgent teamAgent;

    @Autowired
    UserUtils userUtils;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Autowired
    WingMixAgent wingMixAgent;

    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    @Autowired
    MiniVipService miniVipService;

    @Autowired
    MiniActivityService miniActivityService;

    @Autowired
    WechatAgent wechatAgent;

    @Override
    public JSONObject dispose(JSONObject object, Boolean is_trans_image) {
        JSONArray img = new JSONArray();
        JSONArray product_image_url = object.getJSONArray("product_image_url");
        String first_image_url = object.getString("first_image_url");

        if (StringUtils.isNotNull(first_image_url)) {
            if (first_image_url.startsWith("http")) {

                object.put("first_image_url", first_image_url);

            } else {
                object.put("first_image_url", aliCDNUrlAuth.getAuthURLA(first_image_url));
            }
        }
        if (null != product_image_url) {
            if ((true == is_trans_image)) {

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
        }
        object.put("product_image_url", img);
        object.put("product_image_url_old", product_image_url);

        if (object.containsKey("graphic_desc")) {
            String graphic_desc = object.get("graphic_desc").toString();

            // collect the src attribute values of the rich-text description
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(graphic_desc);
            List<String> imgSrc = new ArrayList<String>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            for (int i = 0; i < imgSrc.size(); i++) {

                String image_url = imgSrc.get(i);

                if (StringUtils.isNotNull(image_url) && !image_url.startsWith("http")) {

                    if (image_url.startsWith("/")) {
                        image_url = image_url.substring(1, image_url.length());
                    }

                    image_url = URLEncoder.encode(image_url);
                    image_url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + image_url);

                } else {
                    image_url = aliCDNUrlAuth.getAuthURLA(image_url);
                }
                graphic_desc = graphic_desc.replace(imgSrc.get(i), image_url);

            }

            object.put("graphic_desc", graphic_desc);
        }
        return object;
    }

    @Override
    public DataResponse productListByPage(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_p = mongoTemplate.getCollection("def_product");

        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String corpCode = data.getString("corp_code");

        BasicDBObject query = new BasicDBObject();

        if (StringUtils.isNotNull(data.get("filter"))) {
            JSONArray filter = data.getJSONArray("filter");
            query = mongodbUtils.changeCondition(filter);
        }
        query.put("corp_code", corpCode);

        Boolean needSku = false;
        if (StringUtils.isNotNull(data.get("need_sku"))) {
            needSku = data.getBoolean("need_sku");
        }

        DBCursor cursor = collection_p.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        int count = cursor.count();
        int pages = 0;

        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {

            DBObject object = cursor.next();
            object.put("id", object.get("_id").toString());
            object.removeField("_id");
            object = dispose(object, true);

            Map<String, Object> map = object.toMap();

            if (needSku) {
                data.put("product", map);
                dataResponse = dataAgent.callRest(dataRequest, "/product/v2/getProductSkuArray");
                map = (Map<String, Object>) dataResponse.getData().get("product");
            }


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
        return dataResponse.setId(dataRequest.getId()).setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    @Override
    public DataResponse productInfo(String product_id) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_p = mongoTemplate.getCollection("def_product");
        DBObject product = collection_p.findOne(new BasicDBObject("product_id", product_id));

        if (product != null) {
            product.put("id", product.get("_id").toString());
            product.removeField("_id");
            product = dispose(product, true);

        }
        JSONObject data1 = new JSONObject();
        data1.put("product", product);
        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse addProduct(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("user_id");
        DataResponse dataResponse = new DataResponse();
        if (StringUtils.isNull(id)) {

            Product product = JSONObject.parseObject(data.toJSONString(), Product.class);
            if (role_type.equals("R4000")) {
                product.setCorp_code(corp_code);
            }
            product.setModified_date(TimeUtils.getCurrentTimeInString());
            product.setCreated_date(TimeUtils.getCurrentTimeInString());
            product.setModifier_id(user_id);
            product.setCreator_id(user_id);

            mongoTemplate.save(product);
            id = product.get_id().toString();


        } else {

            Query query = new Query().addCriteria(Criteria.where("product_id").is(id));
            Update update = new Update();
            for (String key : data.keySet()) {
                update.set(key, data.get(key));
            }
            update.set("modifier_id", user_id);
            update.set("modified_date", TimeUtils.getCurrentTimeInString());
            mongoTemplate.upsert(query, update, Product.class);
        }
        JSONObject data1 = new JSONObject();
        data1.put("product_id", id);
        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse productList(HttpServletRequest request) {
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
            basicDB.put("product_id", new BasicDBObject("$in", product_ids));

        } else if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            basicDB.put("corp_code", corp_code);
            basicDB.put("is_active", "Y");

            log.info(basicDB.toString());

        }

        if ("count".equals(type)) {
            count = (int) collection_product.count(basicDB);
        } else {
            DBCursor dbCur = collection_product.find(basicDB).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
            count = dbCur.count();
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                object.removeField("_id");
                productList.add(JSONObject.parseObject(object.toString()));
            }
        }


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
            product_obj.put("product_image_url", img);
            product_obj.put("product_image_url_old", product_image_url);
            String sku_id = "";

            Query q = new Query();
            q.addCriteria(Criteria.where("product_id").is(product_id));
            List<Sku> sku = mongoTemplate.find(q, Sku.class);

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

}
