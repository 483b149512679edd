/*
 * Stores and serves the home page setup for an admin console and a mini-program client. The setup
 * covers carousel entries, ad bars ("floors"), banners, the home activity, product display
 * parameters, templates, per-template province settings, featured products, pushed categories and
 * template-to-group bindings. Everything lives in MongoDB and is reached through MongoTemplate,
 * either as mapped entities or as raw collections. Read methods find the corp from mini_appid
 * (through MiniVipService or a Corp lookup) or from the session's corp_code, and then attach
 * product documents and CDN-signed image URLs from AliCDNUrlAuth. queryTemplateInfo builds the
 * whole home page for one template, calls listSelWellProduct and listMainPushCategory in-process,
 * and writes the result to Redis under redisKey plus the template id. Many write methods delete a
 * key built from that prefix. Responses use code "0" for success and "-1" for failure.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Other;
import kr.soltadex.business.entity.ProductParam;
import kr.soltadex.business.entity.Template;
import kr.soltadex.business.entity.activity.Activity;
import kr.soltadex.business.entity.activity.SeckillActivity;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.miniProgram.HomeActivity;
import kr.soltadex.business.entity.miniProgram.HomeActivityOne;
import kr.soltadex.business.entity.miniProgram.HomeAdBanner;
import kr.soltadex.business.entity.miniProgram.HomeAdBar;
import kr.soltadex.business.entity.miniProgram.HomeCarousel;
import kr.soltadex.business.entity.partner.MainPushCategory;
import kr.soltadex.business.entity.partner.PartnerGoodsCommission;
import kr.soltadex.business.entity.partner.PartnerGroup;
import kr.soltadex.business.entity.partner.SelWellProduct;
import kr.soltadex.business.entity.partner.TemplateGroup;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.HttpClient;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TecentMapUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniHomeService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import okhttp3.Response;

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
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class MiniHomeServiceImpl implements MiniHomeService {
    private static final Logger log = LoggerFactory.getLogger(MiniHomeServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    MiniVipService miniVipService;
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    @Autowired
    MongodbUtils mongodbUtils;
    /**
     * Used by queryTemplateInfo to call the activity service's "/activity/getActivity" endpoint,
     * which decides whether a product's promotion is still running.
     */
    @Autowired
    ActivityAgent activityAgent;
    /**
     * Used here to delete cache keys and, in queryTemplateInfo, to store the assembled home page
     * as a JSON string with an expiry.
     */
    @Autowired
    RedisTemplate redisTemplate;

    /**
     * Injected from the oss.oss_domain property. Relative image paths are prefixed with this host
     * and a "/" before being signed with getAuthURLA, so a path like "a.jpg" becomes OSS_DOMAIN +
     * "/a.jpg".
     */
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /**
     * Prefix of the Redis key for a cached home page. queryTemplateInfo stores its result under
     * this prefix plus the resolved template id, e.g. "redis_key_queryTemplateInfo_T1". Writers
     * that know the affected template delete that exact key so the next build is fresh.
     */
    private final String redisKey = "redis_key_queryTemplateInfo_";

    /**
     * 查询鱼饵池
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryCarouselList(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String template_id = data.getString("id");
        BasicDBObject basicDB = new BasicDBObject();
        String corp_code = "";
        // A mini_appid in the payload marks a mini-program caller: the corp comes from getMiniCorp
        // and hidden entries are filtered out. Without it the caller is the admin console, which
        // needs a corp_code session attribute and also sees entries whose display is not "Y".
        if (StringUtils.isNotNull(mini_appid)) {
            corp_code = miniVipService.getMiniCorp(mini_appid);
            // 小程序端查询条件，必须是展示状态的
            basicDB.put("display", "Y");
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        // When getMiniCorp yields an empty corp, no corp_code condition is added, and only
        // is_active, display and template_id narrow the query.
        if (StringUtils.isNotNull(corp_code)) {
            basicDB.put("corp_code", corp_code);
        }
        basicDB.put("is_active", "Y");
        // The template id arrives in the payload's "id" field. If it is absent, a null value is
        // put into the filter, and MongoDB then matches documents whose template_id is null or
        // missing.
        basicDB.put("template_id", template_id);
        // Orders by level ascending, then by newest created_date within one level. For example,
        // entries (level 2), (level 1, 10:00) and (level 1, 11:00) come back as 11:00, 10:00, then
        // the level 2 entry.
        BasicDBObject sort = new BasicDBObject();
        sort.append("level", 1);
        sort.append("created_date", -1);
        DBCursor cursor = mongoTemplate.getCollection("def_home_carousel").find(basicDB).sort(sort);
        JSONObject jsonObject = new JSONObject();
        JSONArray newArray = new JSONArray();
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            // Replaces the ObjectId _id with a plain string "id", so clients receive a hex string
            // they can send back to the modify and remove methods.
            String id = dbObject.get("_id").toString();
            dbObject.removeField("_id");
            dbObject.put("id", id);
            // Stored image paths are not directly usable, so each present, non-null img_url is
            // replaced by the URL that AliCDNUrlAuth.getAuthUrl returns.
            if (dbObject.containsField("img_url")) {
                if (null != dbObject.get("img_url")) {
                    String img_url = dbObject.get("img_url").toString();
                    img_url = aliCDNUrlAuth.getAuthUrl(img_url);
                    dbObject.put("img_url", img_url);
                }
            }
            // A carousel entry can point at one product. The Product entity is loaded by
            // product_id, its first_image_url is signed, and the whole object is embedded under
            // "product". If no product matches, the entry goes out without a "product" key.
            if (dbObject.containsField("product_id")) {
                if (null!=dbObject.get("product_id")) {
                    String product_id = dbObject.get("product_id").toString();
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                    if (product != null) {
                        String first_image_url = product.getFirst_image_url();
                        String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                        product.setFirst_image_url(authUrl);
                        dbObject.put("product", product);
                    }
                }
            }
            newArray.add(dbObject);
        }
        jsonObject.put("list", newArray);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 查询单个鱼饵
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryCarouselOne(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        // Requires both corp_code and user_id in the session; toString on a missing attribute
        // throws before any lookup is made.
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // 判断id是否存在
        if (StringUtils.isNull(id)) {
            return dataResponse.setStatus(Status.FAILED).setMsg("请输入需要查询的id").setCode("-1");
        }
        DBCollection collection = mongoTemplate.getCollection("def_home_carousel");
        BasicDBObject basicDB = new BasicDBObject();
        // The lookup is limited to the session's corp, so an id belonging to another corp yields
        // null here, just like an unknown id.
        basicDB.append("corp_code", corp_code);
        // new ObjectId throws IllegalArgumentException when id is not a valid 24-character hex
        // string, so malformed ids end the call with an exception rather than a FAILED response.
        basicDB.append("_id", new ObjectId(id));
        DBObject dbObject = collection.findOne(basicDB);
        // When nothing matches, "message" is null in a SUCCESS response. A found document keeps
        // its ObjectId _id and also gets the string id and a signed img_url.
        if (null != dbObject) {
            dbObject.put("id", id);
            if (dbObject.containsField("img_url")) {
                if (null != dbObject.get("img_url")) {
                    String img_url = dbObject.get("img_url").toString();
                    img_url = aliCDNUrlAuth.getAuthUrl(img_url);
                    dbObject.put("img_url", img_url);
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", dbObject);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 添加鱼饵
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse addCarousel(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // The whole payload is mapped onto HomeCarousel. The server-side fields set next overwrite
        // any corp_code, dates, creator, modifier or is_active the client sent.
        HomeCarousel homeCarousel = JSONObject.parseObject(data.toJSONString(), HomeCarousel.class);
        homeCarousel.setCorp_code(corp_code);
        homeCarousel.setModified_date(TimeUtils.getCurrentTimeInString());
        homeCarousel.setCreated_date(TimeUtils.getCurrentTimeInString());
        homeCarousel.setModifier_id(user_id);
        homeCarousel.setCreator_id(user_id);
        homeCarousel.setIs_active("Y");
        // save inserts the new document, and Spring Data fills the generated _id into the entity,
        // which is what makes get_id() non-null on the next line.
        mongoTemplate.save(homeCarousel);
        String id = homeCarousel.get_id().toString();
        DataResponse dataResponse = new DataResponse();
        JSONObject responseData = new JSONObject();
        responseData.put("id", id);
        // The request's own id is echoed so the caller can match the response to its request; the
        // new document's id travels in the data as "id".
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }

    /**
     * 修改鱼饵
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyCarousel(HttpServletRequest request) {
        // Requires corp_code and user_id in the session; corp_code scopes the update to the
        // caller's own corp.
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // id and corp_code are removed from the payload because every remaining key is copied into
        // the $set. Leaving them in would try to rewrite _id-related data or move the entry to
        // another corp.
        data.remove("id");
        data.remove("corp_code");
        //根据条件进行修改，只改本企业的轮播图
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)).and("corp_code").is(corp_code));
        //清除该模板的缓存
        HomeCarousel homeCarousel1 = mongoTemplate.findOne(query, HomeCarousel.class);
        // An entry that does not exist for this corp is rejected before the cache is touched and
        // before the upsert below, which would otherwise insert a new document.
        if (null == homeCarousel1) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setMsg("修改失败");
        }
        // The cached home page of the entry's template is deleted first, so the next
        // queryTemplateInfo for that template rebuilds from MongoDB.
        String newRedisKey = redisKey + homeCarousel1.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        Update update = new Update();
        // Each payload key becomes a $set on the same field name, with no whitelist. For example,
        // {"id":"…","level":3,"display":"N"} sets level to 3 and display to "N" on the matched
        // entry.
        for (String key : data.keySet()) {
            update.set(key, data.get(key));
        }
        update.set("modifier_id", user_id);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        log.info(update.toString());
        //执行修改
        mongoTemplate.upsert(query, update, HomeCarousel.class);
        DataResponse dataResponse = new DataResponse();
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
    }

    /**
     * 修改鱼饵排序
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyCarouselLevel(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        log.info(data.toJSONString());
        // "content" is an array of {id, level} pairs, one per carousel entry being reordered.
        JSONArray array = data.getJSONArray("content");
        WriteResult writeResult = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String _id = object.getString("id");
            // getIntValue yields 0 when "level" is absent, but level is only written when the key
            // exists, so an entry without it gets just modifier and date changes.
            int level = object.getIntValue("level");
            BasicDBObject basicDBObject = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            if (object.containsKey("level")) {
                basicDBObject.put("level", level);
            }
            String user_id = dataRequest.getLogin_user_id();
            // This date uses the DATETIME_FORMAT_DATE pattern, while the add and modify methods
            // use the default format of getCurrentTimeInString.
            basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            basicDBObject.put("modifier_id", user_id);
            update.put("$set", basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(_id));
            // Matching on _id means each updateMulti touches at most one document.
            writeResult = mongoTemplate.getCollection("def_home_carousel").updateMulti(query, update);
        }
        // writeResult holds the outcome of the last array element only. For example, with three
        // entries where the third id matches nothing, the response is FAILED even though the first
        // two were updated.
        if (null != writeResult) {
            if (writeResult.getN() > 0) {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
            } else {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改失败");
            }
        } else {
            JSONObject responseData = new JSONObject();
            responseData.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改成功");
        }
        redisTemplate.delete(redisKey);
        return dataResponse;
    }

    /**
     * 删除鱼饵
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse removeCarousel(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        // The entry is read first to learn its template_id for the cache key. This requires the
        // entry to exist, since getTemplate_id is called on the result without a null check.
        HomeCarousel homeCarousel1 = mongoTemplate.findOne(query, HomeCarousel.class);
        String newRedisKey = redisKey + homeCarousel1.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        DBCollection collection = mongoTemplate.getCollection("def_home_carousel");
        BasicDBObject basicDB = new BasicDBObject();
        basicDB.put("_id", new ObjectId(id));
        // The removal matches by _id alone, with the session corp not part of the filter.
        collection.remove(basicDB);
        JSONObject responseData = new JSONObject();
        responseData.put("message", "删除成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }

    /**
     * 查询楼层列表(补充查询商品列表)
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryAdBarList(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String template_id = data.getString("id");
        // Builds the same mini-program versus admin filter as queryCarouselList, applied to
        // def_home_ad_bar.
        BasicDBObject basicDB = new BasicDBObject();
        String corp_code = "";
        if (StringUtils.isNotNull(mini_appid)) {
            corp_code = miniVipService.getMiniCorp(mini_appid);
            // 小程序端查询条件，必须是展示状态的
            basicDB.put("display", "Y");
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        if (StringUtils.isNotNull(corp_code)) {
            basicDB.put("corp_code", corp_code);
        }
        basicDB.put("is_active", "Y");
        basicDB.put("template_id", template_id);
        BasicDBObject sort = new BasicDBObject();
        sort.append("level", 1);
        sort.append("created_date", -1);
        DBCursor cursor = mongoTemplate.getCollection("def_home_ad_bar").find(basicDB).sort(sort);
        JSONObject jsonObject = new JSONObject();
        JSONArray newArray = new JSONArray();
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            String id = dbObject.get("_id").toString();
            dbObject.removeField("_id");
            dbObject.put("id", id);
            // 如果存在list,则查询商品列表
            if (StringUtils.isNotNull(dbObject.get("list"))) {
                String list = dbObject.get("list").toString();
                JSONArray array = JSONObject.parseArray(list);
                JSONArray newList = new JSONArray();
                for (int i = 0; i < array.size(); i++) {
                    JSONObject listItem = array.getJSONObject(i);
                    String type = listItem.getString("type");
                    if ("1".equals(type)) {
                        newList.add(listItem);
                    } else if ("2".equals(type)) {
                        JSONArray product_ids = listItem.getJSONArray("product_ids");
                        // A type "2" item with no product_ids, or an empty array, is still
                        // returned unchanged and gets no "products" key.
                        if (StringUtils.isNotNull(product_ids) && product_ids.size() > 0) {
                            JSONArray array2 = new JSONArray();
                            for (int j = 0; j < product_ids.size(); j++) {
                                // Null ids inside product_ids are skipped without adding anything.
                                if (StringUtils.isNotNull(product_ids.get(j))) {
                                    String product_id = product_ids.get(j).toString();
                                    BasicDBObject basic = new BasicDBObject();
                                    basic.put("product_id", product_id);
                                    // Products are read raw from def_product by product_id, so the
                                    // response carries the stored document fields as they are.
                                    DBObject product = mongoTemplate.getCollection("def_product").findOne(basic);
                                    if (StringUtils.isNotNull(product)) {
                                        if (StringUtils.isNotNull(product.get("first_image_url"))) {
                                            String first_image_url = product.get("first_image_url").toString();
                                            String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                            product.put("first_image_url", authUrl);
                                        }
                                        // 商品详情图片进行拼接
                                        if (StringUtils.isNotNull(product.get("product_image_url"))) {
                                            String product_image_url = product.get("product_image_url").toString();
                                            JSONArray jsonArray = JSONObject.parseArray(product_image_url);
                                            JSONArray array1 = new JSONArray();
                                            for (int z = 0; z < jsonArray.size(); z++) {
                                                JSONObject jsonObject1 = jsonArray.getJSONObject(z);
                                                String image_url = jsonObject1.getString("image_url");
                                                String authUrl = aliCDNUrlAuth.getAuthUrl(image_url);
                                                jsonObject1.put("image_url", authUrl);
                                                array1.add(jsonObject1);
                                            }
                                            product.put("product_image_url", array1);
                                        }
                                        array2.add(product);
                                    }
                                    // "products" is rewritten after each non-null id, whether or
                                    // not a product was found. For example, ids ["a", null] where
                                    // "a" matches nothing still leave "products": [] on the item.
                                    listItem.put("products", array2);
                                }
                            }
                            newList.add(listItem);
                        } else {
                            newList.add(listItem);
                        }
                    }
                }
                // The expanded list replaces the stored one only in the returned object; the
                // database is not changed.
                dbObject.put("list", newList);
            }
            newArray.add(dbObject);
        }
        jsonObject.put("list", newArray);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 添加楼层
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse adBarOne(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // Creates a floor from the payload, with display left as the client sent it. addAdBar
        // differs only by forcing display to "N".
        HomeAdBar homeAdBar = JSONObject.parseObject(data.toJSONString(), HomeAdBar.class);
        homeAdBar.setCorp_code(corp_code);
        homeAdBar.setModified_date(TimeUtils.getCurrentTimeInString());
        homeAdBar.setCreated_date(TimeUtils.getCurrentTimeInString());
        homeAdBar.setModifier_id(user_id);
        homeAdBar.setCreator_id(user_id);
        homeAdBar.setIs_active("Y");
        mongoTemplate.save(homeAdBar);
        String id = homeAdBar.get_id().toString();
        DataResponse dataResponse = new DataResponse();
        JSONObject responseData = new JSONObject();
        responseData.put("id", id);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }

    /**
     * 添加楼层，默认不展示
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse addAdBar(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        HomeAdBar homeAdBar = JSONObject.parseObject(data.toJSONString(), HomeAdBar.class);
        homeAdBar.setCorp_code(corp_code);
        homeAdBar.setModified_date(TimeUtils.getCurrentTimeInString());
        homeAdBar.setCreated_date(TimeUtils.getCurrentTimeInString());
        homeAdBar.setModifier_id(user_id);
        homeAdBar.setCreator_id(user_id);
        homeAdBar.setIs_active("Y");
        // New floors start hidden. Mini-program queries filter on display "Y", so the floor does
        // not show until modifyDisplay or modifyAdBar sets it to "Y".
        homeAdBar.setDisplay("N");
        mongoTemplate.save(homeAdBar);
        String id = homeAdBar.get_id().toString();
        DataResponse dataResponse = new DataResponse();
        JSONObject responseData = new JSONObject();
        responseData.put("id", id);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }

    /**
     * 查询单个楼层(补充查询商品列表)
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse adBarInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        DBCollection collectionHAD = mongoTemplate.getCollection("def_home_ad_bar");
        BasicDBObject query = new BasicDBObject();
        // The _id condition is only added when an id is given.
        if (StringUtils.isNotNull(id)){
            query.put("_id",new ObjectId(id));
        }
        // The found document must carry a "list" field, because its toString is called without a
        // null check.
        DBObject homeAdBar = collectionHAD.findOne(query);
        String list = homeAdBar.get("list").toString();
        JSONArray array = JSONArray.parseArray(list);
        JSONArray newList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String type = object.getString("type");
            if ("1".equals(type)){
                newList.add(object);
            }else if("2".equals(type)){
                JSONArray product_ids = object.getJSONArray("product_ids");
                if (StringUtils.isNotNull(product_ids) && product_ids.size() > 0){
                    JSONArray array2 = new JSONArray();
                    for (int j = 0; j < product_ids.size(); j++) {
                        // Null product ids are skipped, unlike queryAdBarList, which nests the
                        // same check.
                        if(StringUtils.isNull(product_ids.get(j))){
                            continue;
                        }
                        String product_id = product_ids.get(j).toString();
                        BasicDBObject basic = new BasicDBObject();
                        basic.put("product_id", product_id);
                        DBObject product = mongoTemplate.getCollection("def_product").findOne(basic);
                        // An id with no product document is skipped, so "products" is only set
                        // once at least one product is found, unlike queryAdBarList.
                        if (null == product) {
                            continue;
                        }
                        if (StringUtils.isNotNull(product.get("first_image_url"))) {
                            String first_image_url = product.get("first_image_url").toString();
                            String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                            product.put("first_image_url", authUrl);
                        }

                        // 商品详情图片进行拼接
                        if (StringUtils.isNotNull(product.get("product_image_url"))) {
                            String product_image_url = product.get("product_image_url").toString();
                            JSONArray jsonArray = JSONObject.parseArray(product_image_url);
                            JSONArray array1 = new JSONArray();
                            for (int z = 0; z < jsonArray.size(); z++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(z);
                                String image_url = jsonObject.getString("image_url");
                                String authUrl = aliCDNUrlAuth.getAuthUrl(image_url);
                                jsonObject.put("image_url", authUrl);
                                array1.add(jsonObject);
                            }
                            product.put("product_image_url", array1);
                        }

                        array2.add(product);
                        // Rewriting "products" after every found product leaves it holding all
                        // products found so far in product_ids order.
                        object.put("products", array2);
                    }
                    newList.add(object);
                }else {
                    newList.add(object);
                }
            }else {
                // Items of unknown type are kept unchanged here, whereas queryAdBarList leaves
                // them out.
                newList.add(object);
            }
        }
        homeAdBar.put("list",newList);
        JSONObject data1 = new JSONObject();
        // The document goes out under "HomeAdBar" with its ObjectId _id, and no string "id" is
        // added.
        data1.put("HomeAdBar",homeAdBar);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }


    /**
     * 修改楼层
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyAdBar(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // Only id is removed before the keys are copied into $set; the query has no corp
        // condition, so any floor id from the payload can be updated.
        data.remove("id");
        //根据条件进行修改
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        //清除该模板的缓存
        HomeAdBar homeAdBar = mongoTemplate.findOne(query, HomeAdBar.class);
        String newRedisKey = redisKey + homeAdBar.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        Update update = new Update();
        for (String key : data.keySet()) {
            update.set(key, data.get(key));
        }
        update.set("modifier_id", user_id);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        log.info(update.toString());
        //执行修改
        mongoTemplate.upsert(query, update, HomeAdBar.class);
        DataResponse dataResponse = new DataResponse();
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
    }

    /**
     * 修改楼层排序
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyAdBarLevel(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // Same reordering protocol as modifyCarouselLevel: "content" holds {id, level} pairs and
        // the response reflects only the last pair's write result.
        JSONArray array = data.getJSONArray("content");
        WriteResult writeResult = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String _id = object.getString("id");
            int level = object.getIntValue("level");
            BasicDBObject basicDBObject = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            if (object.containsKey("level")) {
                basicDBObject.put("level", level);
            }
            String user_id = dataRequest.getLogin_user_id();
            basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            basicDBObject.put("modifier_id", user_id);
            update.put("$set", basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(_id));
            writeResult = mongoTemplate.getCollection("def_home_ad_bar").updateMulti(query, update);
        }
        if (null != writeResult) {
            if (writeResult.getN() > 0) {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
            } else {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改失败");
            }
        } else {
            JSONObject responseData = new JSONObject();
            responseData.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改成功");
        }
        return dataResponse;
    }

    /**
     * 删除楼层
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse removeAdBar(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        // Reads the floor to find its template id for the cache key; a missing floor makes
        // getTemplate_id fail before the removal runs.
        HomeAdBar homeAdBar = mongoTemplate.findOne(query, HomeAdBar.class);
        String newRedisKey = redisKey + homeAdBar.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        DBCollection collection = mongoTemplate.getCollection("def_home_ad_bar");
        BasicDBObject basicDB = new BasicDBObject();
        basicDB.put("_id", new ObjectId(id));
        collection.remove(basicDB);

        JSONObject responseData = new JSONObject();
        responseData.put("message", "删除成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }

    /**
     * 添加首页活动
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse addHomeActivity(HttpServletRequest request) {
        // When the session lacks corp_code or user_id, fixed literal values are used in their
        // place, so this path also works without a logged-in session.
        String corp_code = null != request.getSession().getAttribute("corp_code") ? request.getSession().getAttribute("corp_code").toString() : "C10021";
        String user_id = null != request.getSession().getAttribute("user_id") ? request.getSession().getAttribute("user_id").toString() : "10001";
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        HomeActivity homeActivity = JSONObject.parseObject(data.toJSONString(), HomeActivity.class);
        homeActivity.setCorp_code(corp_code);
        homeActivity.setModified_date(TimeUtils.getCurrentTimeInString());
        homeActivity.setCreated_date(TimeUtils.getCurrentTimeInString());
        homeActivity.setModifier_id(user_id);
        homeActivity.setCreator_id(user_id);
        homeActivity.setIs_active("Y");
        mongoTemplate.save(homeActivity);
        // HomeActivity exposes its identifier through getId, unlike the carousel and floor
        // entities, which use get_id.
        String id = homeActivity.getId();
        DataResponse dataResponse = new DataResponse();
        JSONObject responseData = new JSONObject();
        responseData.put("id", id);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }

    /**
     * 查询首页活动
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryHomeActivity(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String corp_code = "";
        if (StringUtils.isNotNull(mini_appid)) {
            // The corp comes from the mini-program app id when given; otherwise the admin
            // session's corp_code is required.
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        // findOne returns a single HomeActivity for the corp, so "message" below holds zero or one
        // element.
        HomeActivity homeActivity = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), HomeActivity.class);
        JSONArray array = new JSONArray();
        if (null != homeActivity) {
            JSONArray jsonArrayActivity = new JSONArray();
            List<HomeActivityOne> homeActivityList = homeActivity.getHomeActivityList();
            for (int i = 0; i < homeActivityList.size(); i++) {
                HomeActivityOne homeActivityOne = homeActivityList.get(i);
                // Each slot is turned into a JSONObject, so extra keys such as productList can be
                // added without changing the entity.
                JSONObject object = JSONObject.parseObject(JSONObject.toJSONString(homeActivityOne));
                String type = homeActivityOne.getType();
                // A type "3" slot lists product ids. All matching Products are loaded with one $in
                // query, so their order follows MongoDB's return order rather than the order of
                // product_ids.
                if ("3".equals(type)) {
                    JSONArray product_ids = homeActivityOne.getProduct_ids();
                    List<Product> productList = mongoTemplate.find(Query.query(Criteria.where("product_id").in(product_ids)), Product.class);
                    /** 图片拼接 */
                    productList.forEach(product -> {
                        JSONArray jsonArray2 = product.getProduct_image_url();
                        if (null != jsonArray2) {
                            JSONArray img1 = new JSONArray();
                            for (int j1 = 0; j1 < jsonArray2.size(); j1++) {
                                String url1 = jsonArray2.getJSONObject(j1).getString("image_url");
                                // Relative paths are URL-encoded, prefixed with OSS_DOMAIN and a
                                // "/", and then signed; absolute http(s) URLs are signed as they
                                // are. For example, "/img/a b.jpg" loses its leading slash,
                                // encodes to "img%2Fa+b.jpg", and is signed as OSS_DOMAIN +
                                // "/img%2Fa+b.jpg".
                                if (!url1.startsWith("http")) {
                                    if (url1.startsWith("/")) {
                                        // URLEncoder.encode(String) uses the platform default
                                        // charset and also encodes "/" as "%2F", so a nested path
                                        // is sent as a single encoded segment.
                                        url1 = URLEncoder.encode(url1.substring(1, url1.length()));
                                        url1 = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url1);
                                    } else {
                                        url1 = URLEncoder.encode(url1);
                                        url1 = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url1);
                                    }
                                } else {
                                    url1 = aliCDNUrlAuth.getAuthURLA(url1);
                                }
                                JSONObject imageItem = new JSONObject();
                                imageItem.put("image_url", url1);
                                img1.add(imageItem);
                            }
                            // The signed list replaces the product's image list on the loaded
                            // entity only; nothing is saved back.
                            product.setProduct_image_url(img1);
                        }
                    });
                    object.put("productList", productList);
                } else if ("4".equals(type)) {
                    JSONArray array1 = homeActivityOne.getActivity_ids();
                    Activity activityOne = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(array1.getString(0)))), Activity.class);
                    if (null != activityOne) {
                        JSONArray products = activityOne.getProducts();
                        JSONObject activityProduct = products.getJSONObject(0);
                        // The Product behind the activity's first entry must exist, because its
                        // image list is read without a null check.
                        Product productOne = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(activityProduct.getString("product_id"))), Product.class);
                        JSONArray jsonArray = productOne.getProduct_image_url();
                        if (null != jsonArray) {
                            JSONArray img = new JSONArray();
                            for (int j = 0; j < jsonArray.size(); j++) {
                                String url = jsonArray.getJSONObject(j).getString("image_url");
                                if (!url.startsWith("http")) {
                                    if (url.startsWith("/")) {
                                        url = URLEncoder.encode(url.substring(1, url.length()));
                                        url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                                    } else {
                                        url = URLEncoder.encode(url);
                                        url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                                    }
                                } else {
                                    url = aliCDNUrlAuth.getAuthURLA(url);
                                }
                                JSONObject objectImage = new JSONObject();
                                objectImage.put("image_url", url);
                                img.add(objectImage);
                            }
                            productOne.setProduct_image_url(img);
                        }
                        // Product fields are merged into the activity's product entry. Where both
                        // carry the same key, the product's value wins, while activity-only keys
                        // such as any per-activity price stay in place.
                        activityProduct.putAll(JSONObject.parseObject(JSON.toJSONString(productOne)));
                        JSONArray jsonArray1 = new JSONArray();
                        jsonArray1.add(activityProduct);
                        // The activity's products are replaced by a one-element array holding the
                        // merged entry, so the client sees a single product per activity slot.
                        activityOne.setProducts(jsonArray1);
                        object.put("activityInfo", activityOne);
                    }
                }
                jsonArrayActivity.add(object);
            }
            // The whole HomeActivity is serialized, and its homeActivityList is then swapped for
            // the enriched slot objects built above.
            JSONObject object = JSONObject.parseObject(JSONObject.toJSONString(homeActivity));
            object.put("homeActivityList", jsonArrayActivity);
            array.add(object);
        }
        JSONObject object = new JSONObject();
        object.put("message", array);
        return new DataResponse().setData(object).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 查询首页展示的活动
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse showHomeActivity(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String corp_code = "";
        if (StringUtils.isNotNull(mini_appid)) {
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        // Returns the stored HomeActivity entity as it is, without the product or activity
        // expansion that queryHomeActivity performs.
        HomeActivity homeActivity = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), HomeActivity.class);
        if (null != homeActivity) {
            List<HomeActivityOne> homeActivityList = homeActivity.getHomeActivityList();
            for (int i = 0; i < homeActivityList.size(); i++) {
            }
        }
        JSONObject object = new JSONObject();
        object.put("message", homeActivity);
        return new DataResponse().setData(object).setStatus(Status.SUCCESS).setCode("0");
    }


    /**
     * 修改首页活动
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modHomeActivity(HttpServletRequest request) {
        // As in addHomeActivity, a fixed literal user id is used when the session has none.
        String user_id = null != request.getSession().getAttribute("user_id") ? request.getSession().getAttribute("user_id").toString() : "10001";
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // 如果ID不存在，说明是新增首页资源位
        if (StringUtils.isNull(id)) {
            return addHomeActivity(request);
        }
        data.remove("id");
        //根据条件进行修改
        Query query = new Query().addCriteria(Criteria.where("id").is(id));
        //更新对象
        Update update = new Update();
        for (String key : data.keySet()) {
            update.set(key, data.get(key));
        }
        update.set("modifier_id", user_id);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        log.info(update.toString());
        //执行修改
        mongoTemplate.upsert(query, update, HomeActivity.class);
        DataResponse dataResponse = new DataResponse();
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
    }

    /**
     * 查询首页展示商品参数
     */
    @Override
    public DataResponse queryProductImage(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String corp_code = "";
        if (StringUtils.isNotNull(mini_appid)) {
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        // Display parameters are kept per corp; findOne returns one document, so "message" holds
        // zero or one element.
        ProductParam productParam = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), ProductParam.class);
        DataResponse dataResponse = new DataResponse();
        JSONArray array = new JSONArray();
        if (null != productParam) {
            array.add(productParam);
        }
        JSONObject object = new JSONObject();
        object.put("message", array);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(object);
    }

    /**
     * 修改首页展示商品参数
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyProductImage(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        // Same fallback to fixed literal user and corp values as addHomeActivity when the session
        // lacks them.
        String user_id = null != request.getSession().getAttribute("user_id") ? request.getSession().getAttribute("user_id").toString() : "10001";
        String corp_code = null != request.getSession().getAttribute("corp_code") ? request.getSession().getAttribute("corp_code").toString() : "C10021";
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // 如果ID不存在，说明是新增首页资源位
        if (StringUtils.isNull(id)) {
            ProductParam productParam = JSONObject.parseObject(data.toJSONString(), ProductParam.class);
            productParam.setCorp_code(corp_code);
            productParam.setModified_date(TimeUtils.getCurrentTimeInString());
            productParam.setCreated_date(TimeUtils.getCurrentTimeInString());
            productParam.setModifier_id(user_id);
            productParam.setCreator_id(user_id);
            productParam.setIs_active("Y");
            mongoTemplate.save(productParam);
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
        }
        data.remove("id");
        //根据条件进行修改
        Query query = new Query().addCriteria(Criteria.where("id").is(id));
        //更新对象
        Update update = new Update();
        for (String key : data.keySet()) {
            update.set(key, data.get(key));
        }
        update.set("modifier_id", user_id);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        log.info(update.toString());
        //执行修改
        mongoTemplate.upsert(query, update, ProductParam.class);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
    }


    /**
     * 查询展示的首页鱼饵banner
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryAdBannerList(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        // Same mini-program versus admin filter as the carousel query, but banners are not tied to
        // a template: only corp, is_active and display narrow them.
        BasicDBObject basicDB = new BasicDBObject();
        String corp_code = "";
        if (StringUtils.isNotNull(mini_appid)) {
            corp_code = miniVipService.getMiniCorp(mini_appid);
            // 小程序端查询条件，必须是展示状态的
            basicDB.put("display", "Y");
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        if (StringUtils.isNotNull(corp_code)) {
            basicDB.put("corp_code", corp_code);
        }
        basicDB.put("is_active", "Y");
        BasicDBObject sort = new BasicDBObject();
        sort.append("level", 1);
        sort.append("created_date", -1);
        DBCursor cursor = mongoTemplate.getCollection("def_home_banner").find(basicDB).sort(sort);
        JSONObject jsonObject = new JSONObject();
        JSONArray newArray = new JSONArray();
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            String id = dbObject.get("_id").toString();
            dbObject.removeField("_id");
            dbObject.put("id", id);
            if (dbObject.containsField("img_url")) {
                if (null != dbObject.get("img_url")) {
                    String img_url = dbObject.get("img_url").toString();
                    img_url = aliCDNUrlAuth.getAuthUrl(img_url);
                    dbObject.put("img_url", img_url);
                }
            }
            // A banner's product_ids field is turned back into a JSON array and used in a $in
            // query. The matched products then get the same OSS_DOMAIN prefix and signing rule as
            // queryHomeActivity and are returned under "productList".
            if (dbObject.containsField("product_ids")) {
                if (null != dbObject.get("product_ids")) {
                    String product_id = dbObject.get("product_ids").toString();
                    JSONArray array = JSONArray.parseArray(product_id);
                    List<Product> productList = mongoTemplate.find(Query.query(Criteria.where("product_id").in(array)), Product.class);
                    /** 图片拼接 */
                    productList.forEach(product -> {
                        JSONArray jsonArray = product.getProduct_image_url();
                        if (null != jsonArray) {
                            JSONArray img = new JSONArray();
                            for (int j = 0; j < jsonArray.size(); j++) {
                                String url = jsonArray.getJSONObject(j).getString("image_url");
                                if (!url.startsWith("http")) {
                                    if (url.startsWith("/")) {
                                        url = URLEncoder.encode(url.substring(1, url.length()));
                                        url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                                    } else {
                                        url = URLEncoder.encode(url);
                                        url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                                    }
                                } else {
                                    url = aliCDNUrlAuth.getAuthURLA(url);
                                }
                                JSONObject imageItem = new JSONObject();
                                imageItem.put("image_url", url);
                                img.add(imageItem);
                            }
                            product.setProduct_image_url(img);
                        }
                    });
                    dbObject.put("productList", productList);
                }
            }
            newArray.add(dbObject);
        }
        jsonObject.put("list", newArray);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }


    /**
     * 添加鱼饵banner
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse adBannerOne(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // adBannerOne and addAdBanner build the same document: payload fields with corp, dates,
        // creator and is_active set from the server side.
        HomeAdBanner homeAdBanner = JSONObject.parseObject(data.toJSONString(), HomeAdBanner.class);
        homeAdBanner.setCorp_code(corp_code);
        homeAdBanner.setModified_date(TimeUtils.getCurrentTimeInString());
        homeAdBanner.setCreated_date(TimeUtils.getCurrentTimeInString());
        homeAdBanner.setModifier_id(user_id);
        homeAdBanner.setCreator_id(user_id);
        homeAdBanner.setIs_active("Y");
        mongoTemplate.save(homeAdBanner);
        String id = homeAdBanner.get_id().toString();
        DataResponse dataResponse = new DataResponse();
        JSONObject responseData = new JSONObject();
        responseData.put("id", id);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }


    /**
     * 添加鱼饵banner
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse addAdBanner(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        HomeAdBanner homeAdBanner = JSONObject.parseObject(data.toJSONString(), HomeAdBanner.class);
        homeAdBanner.setCorp_code(corp_code);
        homeAdBanner.setModified_date(TimeUtils.getCurrentTimeInString());
        homeAdBanner.setCreated_date(TimeUtils.getCurrentTimeInString());
        homeAdBanner.setModifier_id(user_id);
        homeAdBanner.setCreator_id(user_id);
        homeAdBanner.setIs_active("Y");
        mongoTemplate.save(homeAdBanner);
        String id = homeAdBanner.get_id().toString();
        DataResponse dataResponse = new DataResponse();
        JSONObject responseData = new JSONObject();
        responseData.put("id", id);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }


    /**
     * 修改鱼饵banner
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyAdBanner(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // The update is not limited to the session corp, and every remaining payload key is
        // written to the banner as a $set.
        data.remove("id");
        //根据条件进行修改
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        //更新对象
        Update update = new Update();
        for (String key : data.keySet()) {
            update.set(key, data.get(key));
        }
        update.set("modifier_id", user_id);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        log.info(update.toString());
        //执行修改
        mongoTemplate.upsert(query, update, HomeAdBanner.class);
        redisTemplate.delete(redisKey);
        DataResponse dataResponse = new DataResponse();
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId());
    }

    /**
     * 修改鱼饵banner排序
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyAdBannerLevel(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // Same {id, level} protocol as the other level methods, applied to def_home_banner; the
        // response reflects only the last element's write.
        JSONArray array = data.getJSONArray("content");
        WriteResult writeResult = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String _id = object.getString("id");
            int level = object.getIntValue("level");
            BasicDBObject basicDBObject = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            if (object.containsKey("level")) {
                basicDBObject.put("level", level);
            }
            String user_id = dataRequest.getLogin_user_id();
            basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            basicDBObject.put("modifier_id", user_id);
            update.put("$set", basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(_id));
            writeResult = mongoTemplate.getCollection("def_home_banner").updateMulti(query, update);
        }
        if (null != writeResult) {
            if (writeResult.getN() > 0) {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
            } else {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改失败");
            }
        } else {
            JSONObject responseData = new JSONObject();
            responseData.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改成功");
        }
        return dataResponse;
    }

    /**
     * 删除鱼饵banner
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse removeAdBanner(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        DBCollection collection = mongoTemplate.getCollection("def_home_banner");
        BasicDBObject basicDB = new BasicDBObject();
        basicDB.put("_id", new ObjectId(id));
        // Deletes by _id alone, whatever corp the banner belongs to.
        collection.remove(basicDB);
        redisTemplate.delete(redisKey);
        JSONObject responseData = new JSONObject();
        responseData.put("message", "删除成功");
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
        return dataResponse;
    }

    /**
     * 查询配置的运费
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryFreight(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        // Default shipping value returned when the mini-program's corp cannot be found or has no
        // freight set. For example, a corp whose freight is "20" yields "20", and a missing corp
        // yields "49".
        String freight = "49";
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(mini_appid)), Corp.class);
        if (null != corp && StringUtils.isNotNull(corp.getFreight())){
            freight = corp.getFreight();
        }
        JSONObject responseData = new JSONObject();
        responseData.put("freight", freight);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
    }

    /**
     * 添加模板
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse addTemplate(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String name = data.getString("name");
        String is_default = data.getString("is_default");
        // 防止出现多个默认模板
        if("Y".equals(is_default)){
            Update update = new Update();
            update.set("is_default","N");
            mongoTemplate.updateMulti(new Query(Criteria.where("corp_code").is(corp_code)),update, Template.class);
        }
        Template template = new Template();
        template.setName(name);
        // A missing is_default is stored as "N", so a plain add never changes which template is
        // the default.
        template.setIs_default(StringUtils.isNull(is_default) ? "N" : is_default);
        template.setCorp_code(corp_code);
        template.setIs_active("Y");
        template.setCreated_date(TimeUtils.getCurrentTimeInString());
        template.setModified_date(TimeUtils.getCurrentTimeInString());
        mongoTemplate.save(template);
        JSONObject resultData = new JSONObject();
        // The generated ObjectId is returned as the new template's "id".
        resultData.put("id",template.get_id().toString());
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
    }

    /**
     * 编辑模板
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse editTemplate(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String name = data.getString("name");
        String is_default = data.getString("is_default");
        // 如果传的是默认模板
        if("Y".equals(is_default)){
            Update update = new Update();
            update.set("is_default","N");
            mongoTemplate.updateMulti(new Query(Criteria.where("corp_code").is(corp_code)),update, Template.class);
        }
        // Targets the template by _id. Name and is_default are only written when supplied, while
        // both dates are refreshed every time; since this is an upsert, an unknown id creates a
        // new template.
        Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
        Update update = new Update();
        if (StringUtils.isNotNull(name)) {
            update.set("name", name);
        }
        if (StringUtils.isNotNull(is_default)) {
            update.set("is_default", is_default);
        }
        update.set("created_date", TimeUtils.getCurrentTimeInString());
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.upsert(query, update, Template.class);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    /**
     * 删除模板
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse removeTemplate(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // The payload "id" is matched against template_id in every collection below, so one query
        // object serves the carousel, floor, Other and Template lookups.
        Query query = new Query(Criteria.where("template_id").is(id));
        // Any carousel entry still pointing at the template blocks the delete, active or not. The
        // same holds for floors below.
        List<HomeCarousel> homeCarouselList = mongoTemplate.find(query, HomeCarousel.class);
        if (StringUtils.isNotNull(homeCarouselList) && (homeCarouselList.size() > 0)) {
            // 判断是否存在轮播图
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("该模板下存在滚播图片,不能删除");
        }
        List<HomeAdBar> homeAdBarList = mongoTemplate.find(query, HomeAdBar.class);
        if (StringUtils.isNotNull(homeAdBarList) && (homeAdBarList.size() > 0)) {
            // 判断是否存在楼层
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("该模板下存在楼层,不能删除");
        }
        // Province settings for the template also block the delete when they list any province. An
        // Other document with no provinces is removed, so it does not outlive its template.
        Other other = mongoTemplate.findOne(query, Other.class);
        if (null != other) {
            JSONArray provinces = other.getProvinces();
            if (StringUtils.isNotNull(provinces) && (provinces.size() > 0)) {
                // 存在相关设置，不能删除
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("该模板下存在其它设置,不能删除");
            }
            // 删除其他设置
            mongoTemplate.remove(query, Other.class);
        }
        // The template itself is removed last, after all blocking checks have passed, so a refused
        // delete leaves every related document in place.
        Template template = mongoTemplate.findOne(query, Template.class);
        if (StringUtils.isNotNull(template)) {
            mongoTemplate.remove(query, Template.class);
        }
        redisTemplate.delete(redisKey);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功");
    }

    /**
     * 列出模板
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse templateList(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        // Lists the session corp's active templates in level order, newest first within a level.
        // cursor.toArray returns the raw documents with their ObjectId _id.
        BasicDBObject query = new BasicDBObject();
        query.put("is_active", "Y");
        query.put("corp_code", corp_code);
        BasicDBObject sort = new BasicDBObject();
        sort.append("level", 1);
        sort.append("created_date", -1);
        DBCursor cursor = mongoTemplate.getCollection("def_template").find(query).sort(sort);
        JSONObject resultData = new JSONObject();
        resultData.put("list",cursor.toArray());
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
    }

    /**
     * 模板排序
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyTemplateLevel(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        log.info(data.toJSONString());
        JSONArray array = data.getJSONArray("content");
        WriteResult writeResult = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Unlike the carousel and floor level methods, template rows are matched by their
            // template_id field, so "content" must hold {template_id, level} pairs.
            String template_id = object.getString("template_id");
            int level = object.getIntValue("level");
            BasicDBObject basicDBObject = new BasicDBObject();
            BasicDBObject update = new BasicDBObject();
            if (object.containsKey("level")) {
                basicDBObject.put("level", level);
            }
            String user_id = dataRequest.getLogin_user_id();
            basicDBObject.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            basicDBObject.put("modifier_id", user_id);
            update.put("$set", basicDBObject);
            BasicDBObject query = new BasicDBObject();
            query.put("template_id", template_id);
            // updateMulti on template_id changes every document sharing that value, and the
            // response is judged by the last pair's match count only.
            writeResult = mongoTemplate.getCollection("def_template").updateMulti(query, update);
        }
        if (null != writeResult) {
            if (writeResult.getN() > 0) {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改成功");
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(responseData);
            } else {
                JSONObject responseData = new JSONObject();
                responseData.put("message", "修改失败");
                dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改失败");
            }
        } else {
            JSONObject responseData = new JSONObject();
            responseData.put("message", "修改成功");
            dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(responseData).setMsg("修改成功");
        }
        return dataResponse;
    }

    /**
     * 添加其他设置
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse addOther(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // "provinces" is the list of regions for the template named by the payload's "id". Both
        // must be present, because template_id.equals and retainAll are called on them.
        JSONArray array = data.getJSONArray("provinces");
        String template_id = data.getString("id");
        Query query = new Query(Criteria.where("is_active").is("Y").and("corp_code").is(corp_code));
        List<Other> otherList = mongoTemplate.find(query, Other.class);
        // 判断各个模板是否选择了同样的区域
        for (int i = 0; i < otherList.size(); i++) {
            Other other = otherList.get(i);
            String templateId = other.getTemplate_id();
            // 跳过当前模板自身的设置
            if (!template_id.equals(templateId)) {
                JSONArray provinces = other.getProvinces();
                // retainAll changes only the in-memory list loaded from MongoDB; the stored
                // document is not updated by this check.
                provinces.retainAll(array);
                if (!provinces.isEmpty()) {
                    return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("有模板中存在相同省份,请重新选择");
                }
            }
        }
        Other other = new Other();
        // The ObjectId is assigned before saving so get_id() can return it in the response.
        other.set_id(new ObjectId());
        other.setProvinces(array);
        other.setCorp_code(corp_code);
        other.setTemplate_id(template_id);
        other.setIs_active("Y");
        other.setCreated_date(TimeUtils.getCurrentTimeInString());
        other.setModified_date(TimeUtils.getCurrentTimeInString());
        mongoTemplate.save(other);
        JSONObject resultData = new JSONObject();
        resultData.put("id",other.get_id().toString());
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
    }

    /**
     * 编辑其他设置
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse editOther(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // Takes the same inputs and runs the same cross-template province check as addOther before
        // writing.
        JSONArray array = data.getJSONArray("provinces");
        String template_id = data.getString("id");
        Query query = new Query(Criteria.where("is_active").is("Y").and("corp_code").is(corp_code));
        List<Other> otherList = mongoTemplate.find(query, Other.class);
        // 判断各个模板是否选择了同样的区域
        for (int i = 0; i < otherList.size(); i++) {
            Other other = otherList.get(i);
            String templateId = other.getTemplate_id();
            // 跳过当前模板自身的设置
            if (!template_id.equals(templateId)) {
                JSONArray provinces = other.getProvinces();
                provinces.retainAll(array);
                if (!provinces.isEmpty()) {
                    return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("有模板中存在相同省份,请重新选择");
                }
            }
        }
        // Upsert by template_id: the first Other for the template gets the new provinces and fresh
        // dates, or a new document with these fields is created when none exists.
        Query query1 = new Query(Criteria.where("template_id").is(template_id));
        Update update = new Update();
        update.set("provinces", array);
        update.set("created_date", TimeUtils.getCurrentTimeInString());
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.upsert(query1, update, Other.class);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    /**
     * 查询其他设置
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryOther(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String template_id = data.getString("id");
        Query query = new Query(Criteria.where("template_id").is(template_id));
        // Returns the template's Other document under "other", or null when the template has no
        // settings.
        Other other = mongoTemplate.findOne(query, Other.class);
        JSONObject resultData = new JSONObject();
        resultData.put("other",other);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
    }

    /**
     * 根据经纬度查询地址
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryAddress(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String lng = data.getString("lng");
        String lat = data.getString("lat");
        TecentMapUtils tecentMapUtils = new TecentMapUtils();
        // GeoCoords receives the coordinates as "lat,lng", latitude first, and its JSON result is
        // returned as the response data unchanged.
        JSONObject object = tecentMapUtils.GeoCoords(lat + "," + lng);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    /**
     * 查询模板信息
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryTemplateInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String miniOpenid = data.getString("mini_openid");
        String userId = data.getString("user_id");
        String corp_code = "";
        // With a mini_appid, the corp comes straight from the Corp collection, which must hold a
        // matching record. Without one, corp_code stays "" and the later template lookups search
        // for corp_code "".
        if (StringUtils.isNotNull(mini_appid)) {
            Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(mini_appid)), Corp.class);
            corp_code = corp.getCorp_code();
        }
        String template_id = "";
        // The corp's default template is the starting choice; if none is flagged, template_id
        // stays "" and the queries below look for items with template_id "".
        Template templateOne = mongoTemplate.findOne(new Query().addCriteria(new Criteria("corp_code").is(corp_code))
                .addCriteria(new Criteria("is_default").is("Y")), Template.class);
        if(templateOne!=null){
            template_id = templateOne.getTemplate_id();
        }
        // 查询该非会员绑定的分组是否有绑定模板，有就替换为绑定分组的模板ID
        if (StringUtils.isNotNull(miniOpenid)) {
            Associate associate = mongoTemplate.findOne(new Query().addCriteria(new Criteria("open_id").is(miniOpenid))
                    .addCriteria(new Criteria("is_active").is("Y")), Associate.class);
            if(associate!=null){
                String groupId = associate.getGroup_id();
                TemplateGroup templateGroup = mongoTemplate.findOne(new Query().addCriteria(new Criteria("partner_group_id").is(groupId)), TemplateGroup.class);
                if(templateGroup!=null){
                    template_id = templateGroup.getTemplate_id();
                }
            }
        }
        // 首页模板信息按模板缓存到redis
        String newRedisKey = redisKey + template_id;
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        BasicDBObject basic1 = new BasicDBObject();
        // The carousel filter is template_id plus display "Y", with no corp_code or is_active
        // condition.
        basic1.put("template_id", template_id);
        // 小程序端查询条件，必须是展示状态的
        basic1.put("display", "Y");
        BasicDBObject sort = new BasicDBObject();
        sort.append("level", 1);
        sort.append("created_date", -1);
        JSONArray array2 = new JSONArray();
        DBCursor cursor1 = mongoTemplate.getCollection("def_home_carousel").find(basic1).sort(sort);
        while (cursor1.hasNext()) {
            DBObject carouselItem = cursor1.next();
            // 如果存在img_url，进行拼接
            if (StringUtils.isNotNull(carouselItem.get("img_url"))) {
                String img_url = carouselItem.get("img_url").toString();
                if (StringUtils.isNotNull(img_url)) {
                    String authUrl = aliCDNUrlAuth.getAuthUrl(img_url);
                    carouselItem.put("img_url", authUrl);
                }
            }
            // 如果存在product_id,查询商品信息
            if (StringUtils.isNotNull(carouselItem.get("product_id"))) {
                String product_id = carouselItem.get("product_id").toString();
                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                if (product != null) {
                    /**第一张图片需要拼接*/
                    String first_image_url = product.getFirst_image_url();
                    if (StringUtils.isNotNull(first_image_url)) {
                        String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                        product.setFirst_image_url(authUrl);
                    }
                    carouselItem.put("product", product);
                }
            }
            String id = carouselItem.get("_id").toString();
            carouselItem.put("id",id);
            carouselItem.removeField("_id");
            array2.add(carouselItem);
        }
        object.put("homeCarouselList", array2);
        BasicDBObject basic2 = new BasicDBObject();
        basic2.put("template_id", template_id);
        // 小程序端查询条件，必须是展示状态的
        basic2.put("display", "Y");
        BasicDBObject sort1 = new BasicDBObject();
        sort1.append("level", 1);
        sort1.append("created_date", -1);
        JSONArray homeAdBarList = new JSONArray();
        // Floors of the template visible to the mini-program, in the same level-then-newest order
        // as the carousel.
        DBCursor cursor2 = mongoTemplate.getCollection("def_home_ad_bar").find(basic2).sort(sort1);
        while (cursor2.hasNext()) {
            DBObject adBarItem = cursor2.next();
            if (StringUtils.isNotNull(adBarItem.get("_id"))) {
            }
            // Every floor document must have an _id, since toString is called on it directly.
            String id = adBarItem.get("_id").toString();
            adBarItem.removeField("_id");
            adBarItem.put("id", id);
            // 如果存在list,则查询商品列表
            if (StringUtils.isNotNull(adBarItem.get("list"))) {
                String list = adBarItem.get("list").toString();
                JSONArray array3 = JSONObject.parseArray(list);
                JSONArray newList = new JSONArray();
                for (int i = 0; i < array3.size(); i++) {
                    JSONObject listItem = array3.getJSONObject(i);
                    String type = listItem.getString("type");
                    // 如果是图片类型，直接返回
                    if ("1".equals(type)) {
                        newList.add(listItem);
                    } else if ("2".equals(type)) {
                        // Type "2" items are expanded as in queryAdBarList, with an activity check
                        // added per product and unknown item types kept.
                        JSONArray product_ids = listItem.getJSONArray("product_ids");
                        if (StringUtils.isNotNull(product_ids) && product_ids.size() > 0) {
                            JSONArray array4 = new JSONArray();
                            for (int j = 0; j < product_ids.size(); j++) {
                                if(StringUtils.isNotNull(product_ids.get(j))){
                                    String product_id = product_ids.get(j).toString();
                                    BasicDBObject basic3 = new BasicDBObject();
                                    basic3.put("product_id", product_id);
                                    DBObject product = mongoTemplate.getCollection("def_product").findOne(basic3);
                                    if (StringUtils.isNotNull(product)){
                                        // 判断活动商品
                                        try {
                                            //查询正常的活动商品
                                            if (StringUtils.isNotNull(product.get("promotion_activity_id"))){
                                                String activity_id = product.get("promotion_activity_id").toString();
                                                DataRequest dataRequest1 = new DataRequest();
                                                JSONObject objectOne = new JSONObject();
                                                objectOne.put("id", activity_id);
                                                dataRequest1.setData(objectOne);
                                                //发送活动调用接口
                                                DataResponse response = activityAgent.callRest(dataRequest1, "/activity/getActivity");
                                                if ("SUCCESS".equals(response.getStatus().toString())) {
                                                    JSONObject activity_info =  response.getData().getJSONObject("activityInfo");
                                                    if(!"1".equals(activity_info.getString("status"))){
                                                        //活动不在进行中，去掉promotion_activity_id
                                                        product.removeField("promotion_activity_id");
                                                    }else {
                                                        product.put("join_activity_type", "PA");
                                                    }
                                                }
                                            }
                                            // An active flash-sale record with status "1" for the
                                            // product attaches its details and sets
                                            // join_activity_type to "SA". Running after the
                                            // promotion check, it replaces a "PA" mark when both
                                            // apply.
                                            SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id).and("is_active").is("Y").and("status").in("1")), SeckillActivity.class);
                                            if (null != seckillActivity) {
                                                product.put("activity_info", seckillActivity);
                                                product.put("join_activity_type", "SA");
                                            }
                                        }catch (Exception e){
                                            //判断 正常的活动商品 有异常就让他继续走
                                        }
                                        // 判断图片是否需要拼接
                                        if (StringUtils.isNotNull(product.get("first_image_url"))) {
                                            String first_image_url = product.get("first_image_url").toString();
                                            if (StringUtils.isNotNull(first_image_url)) {
                                                String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                                product.put("first_image_url", authUrl);
                                            }
                                        }
                                        // 商品详情图片进行拼接
                                        if (StringUtils.isNotNull(product.get("product_image_url"))) {
                                            String product_image_url = product.get("product_image_url").toString();
                                            JSONArray jsonArray = JSONObject.parseArray(product_image_url);
                                            JSONArray array1 = new JSONArray();
                                            for (int z = 0; z < jsonArray.size(); z++) {
                                                JSONObject jsonObject1 = jsonArray.getJSONObject(z);
                                                String image_url = jsonObject1.getString("image_url");
                                                // Images with an empty image_url are kept in the
                                                // list but left unsigned.
                                                if (StringUtils.isNotNull(image_url)) {
                                                    String authUrl = aliCDNUrlAuth.getAuthUrl(image_url);
                                                    jsonObject1.put("image_url", authUrl);
                                                }
                                                array1.add(jsonObject1);
                                            }
                                            product.put("product_image_url", array1);
                                        }
                                        array4.add(product);
                                    }
                                    // "products" is written again after each non-null id, so an
                                    // item whose ids match no product still gets an empty
                                    // "products" array.
                                    listItem.put("products", array4);
                                }
                            }
                            newList.add(listItem);
                        } else {
                            newList.add(listItem);
                        }
                    } else {
                        newList.add(listItem);
                    }
                }
                adBarItem.put("list", newList);
            }

            homeAdBarList.add(adBarItem);
        }
        object.put("homeAdBarList", homeAdBarList);
        BasicDBObject query2 = new BasicDBObject();
        query2.put("is_active", "Y");
        query2.put("corp_code", corp_code);
        // All active templates of the corp are listed so the client can switch between them. Each
        // must carry a template_id field, which is compared with the chosen one. For example,
        // chosen "T2" with templates T1 and T2 marks T1 is_now "N" and T2 is_now "Y".
        DBCursor cursor = mongoTemplate.getCollection("def_template").find(query2);
        JSONArray array1 = new JSONArray();
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            String id = dbObject.get("_id").toString();
            dbObject.put("id",id);
            dbObject.removeField("_id");
            String templateId = dbObject.get("template_id").toString();
            // 加上是否是当前模板的标注
            if (template_id.equals(templateId)){
                dbObject.put("is_now","Y");
            }else {
                dbObject.put("is_now","N");
            }
            array1.add(dbObject);
        }
        object.put("templateList", array1);

        // Featured products are fetched through listSelWellProduct. Its key names
        // ("mini_appid_id", "mini_open_id") are used so that method can work out the visitor's
        // group and commission rates, and is_show "Y" keeps hidden products out.
        DataRequest listSelWellProductDataRequest = new DataRequest();
        JSONObject listSelWellJsonObject = new JSONObject();
        listSelWellJsonObject.put("mini_appid_id", mini_appid);
        listSelWellJsonObject.put("mini_open_id", miniOpenid);
        listSelWellJsonObject.put("template_id", template_id);
        listSelWellJsonObject.put("is_show", "Y");
        listSelWellProductDataRequest.setData(listSelWellJsonObject);
        DataResponse listSelWellProductRes = listSelWellProduct(listSelWellProductDataRequest);
        object.put("selWellProductList", listSelWellProductRes.getData().getJSONArray("list"));


        // Pushed categories of the same template, restricted to the shown ones.
        DataRequest mainPushCategoryDataRequest = new DataRequest();
        JSONObject mainPushCategoryJsonObject = new JSONObject();
        mainPushCategoryJsonObject.put("template_id", template_id);
        mainPushCategoryJsonObject.put("is_show", "Y");
        mainPushCategoryDataRequest.setData(mainPushCategoryJsonObject);
        DataResponse listMainPushCategoryRes = listMainPushCategory(mainPushCategoryDataRequest);
        object.put("mainPushCategoryList", listMainPushCategoryRes.getData().getJSONArray("list"));

        array.add(object);
        JSONObject result = new JSONObject();
        result.put("list", array);
        //  保存当前首页信息到缓存
        redisTemplate.opsForValue().set(newRedisKey, result.toJSONString(), 30 * 60, TimeUnit.SECONDS);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(result);
    }

    /**
     * 获取首页信息
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse findTemplate(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // Builds the same home page as queryTemplateInfo for a template id given directly, without
        // corp, visitor or group resolution, without activity checks and without caching.
        String template_id = data.getString("template_id");
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        BasicDBObject basic1 = new BasicDBObject();
        basic1.put("template_id", template_id);
        // 小程序端查询条件，必须是展示状态的
        basic1.put("display", "Y");
        BasicDBObject sort = new BasicDBObject();
        sort.append("level", 1);
        sort.append("created_date", -1);
        JSONArray array2 = new JSONArray();
        DBCursor cursor1 = mongoTemplate.getCollection("def_home_carousel").find(basic1).sort(sort);
        while (cursor1.hasNext()) {
            DBObject carouselItem = cursor1.next();
            // 如果存在img_url，进行拼接
            if (StringUtils.isNotNull(carouselItem.get("img_url"))) {
                String img_url = carouselItem.get("img_url").toString();
                if (StringUtils.isNotNull(img_url)) {
                    String authUrl = aliCDNUrlAuth.getAuthUrl(img_url);
                    carouselItem.put("img_url", authUrl);
                }
            }
            // 如果存在product_id,查询商品信息
            if (StringUtils.isNotNull(carouselItem.get("product_id"))) {
                String product_id = carouselItem.get("product_id").toString();
                Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                if (product != null) {
                    String first_image_url = product.getFirst_image_url();
                    if (StringUtils.isNotNull(first_image_url)) {
                        String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                        product.setFirst_image_url(authUrl);
                    }
                    carouselItem.put("product", product);
                }
            }
            // Carousel items are returned with their original ObjectId _id; no string id is added
            // here, unlike queryTemplateInfo.
            array2.add(carouselItem);
        }
        object.put("homeCarouselList", array2);
        BasicDBObject basic2 = new BasicDBObject();
        basic2.put("template_id", template_id);
        // 小程序端查询条件，必须是展示状态的
        basic2.put("display", "Y");
        BasicDBObject sort1 = new BasicDBObject();
        sort1.append("level", 1);
        sort1.append("created_date", -1);
        JSONArray homeAdBarList = new JSONArray();
        DBCursor cursor2 = mongoTemplate.getCollection("def_home_ad_bar").find(basic2).sort(sort1);
        while (cursor2.hasNext()) {
            DBObject adBarItem = cursor2.next();
            // Floors without an _id are left out of the result instead of causing an error.
            if (StringUtils.isNotNull(adBarItem.get("_id"))) {
                String id = adBarItem.get("_id").toString();
                adBarItem.removeField("_id");
                adBarItem.put("id", id);
                // 如果存在list,则查询商品列表
                if (StringUtils.isNotNull(adBarItem.get("list"))) {
                    String list = adBarItem.get("list").toString();
                    JSONArray array3 = JSONObject.parseArray(list);
                    JSONArray newList = new JSONArray();
                    for (int i = 0; i < array3.size(); i++) {
                        JSONObject listItem = array3.getJSONObject(i);
                        String type = listItem.getString("type");
                        // 如果是图片类型，直接返回
                        if ("1".equals(type)) {
                            newList.add(listItem);
                        } else if ("2".equals(type)) {
                            JSONArray product_ids = listItem.getJSONArray("product_ids");
                            if (StringUtils.isNotNull(product_ids) && product_ids.size() > 0) {
                                JSONArray array4 = new JSONArray();
                                for (int j = 0; j < product_ids.size(); j++) {
                                    if(StringUtils.isNotNull(product_ids.get(j))){
                                        String product_id = product_ids.get(j).toString();
                                        BasicDBObject basic3 = new BasicDBObject();
                                        basic3.put("product_id", product_id);
                                        DBObject product = mongoTemplate.getCollection("def_product").findOne(basic3);
                                        if (StringUtils.isNotNull(product)){
                                            // 判断图片是否需要拼接
                                            if (StringUtils.isNotNull(product.get("first_image_url"))) {
                                                String first_image_url = product.get("first_image_url").toString();
                                                if (StringUtils.isNotNull(first_image_url)) {
                                                    String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                                                    product.put("first_image_url", authUrl);
                                                }
                                            }
                                            // 商品详情图片进行拼接
                                            if (StringUtils.isNotNull(product.get("product_image_url"))) {
                                                String product_image_url = product.get("product_image_url").toString();
                                                JSONArray jsonArray = JSONObject.parseArray(product_image_url);
                                                JSONArray array1 = new JSONArray();
                                                for (int z = 0; z < jsonArray.size(); z++) {
                                                    JSONObject jsonObject1 = jsonArray.getJSONObject(z);
                                                    String image_url = jsonObject1.getString("image_url");
                                                    if (StringUtils.isNotNull(image_url)) {
                                                        String authUrl = aliCDNUrlAuth.getAuthUrl(image_url);
                                                        jsonObject1.put("image_url", authUrl);
                                                    }
                                                    array1.add(jsonObject1);
                                                }
                                                product.put("product_image_url", array1);
                                            }
                                            array4.add(product);
                                        }
                                        listItem.put("products", array4);
                                    }
                                }
                                newList.add(listItem);
                            } else {
                                newList.add(listItem);
                            }
                        } else {
                            newList.add(listItem);
                        }
                    }
                    adBarItem.put("list", newList);
                }
                homeAdBarList.add(adBarItem);
            }
        }
        object.put("homeAdBarList", homeAdBarList);
        BasicDBObject query2 = new BasicDBObject();
        query2.put("is_active", "Y");
        // The template's own record supplies the corp whose templates are listed. If no template
        // matches, corp_code is set to null, which matches templates whose corp_code is null or
        // missing.
        Template current = mongoTemplate.findOne(Query.query(Criteria.where("template_id").is(template_id)), Template.class);
        query2.put("corp_code", null == current ? null : current.getCorp_code());
        DBCursor cursor = mongoTemplate.getCollection("def_template").find(query2);
        JSONArray array1 = new JSONArray();
        while (cursor.hasNext()) {
            DBObject dbObject = cursor.next();
            String templateId = dbObject.get("template_id").toString();
            // 加上是否是当前模板的标注
            if (template_id.equals(templateId)){
                dbObject.put("is_now","Y");
            }else {
                dbObject.put("is_now","N");
            }
            // Template documents are returned with their ObjectId _id and no string id, flagged
            // is_now "Y" or "N" by comparing template_id with the requested one.
            array1.add(dbObject);
        }
        object.put("templateList", array1);
        array.add(object);
        JSONObject resultData = new JSONObject();
        resultData.put("list",array);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
    }

    /**
     * 获取天气
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse returnInfo(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String city = data.getString("city");
        JSONObject obj = new JSONObject();
        try {
            // The city name is appended to a fixed weather query URL, and the response body is
            // parsed as JSON and returned as the data.
            String url = "http://wthrcdn.etouch.cn/weather_mini?city=" + city;
            HttpClient httpClient = new HttpClient();
            Response result = httpClient.get(url);
            String string = result.body().string();
            log.info(string);
            obj = JSONObject.parseObject(string);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(obj);
    }

    /**
     * 复制楼层
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse copyAdBar(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
        // The source floor must exist, since its fields are read without a null check.
        HomeAdBar homeAdBar = mongoTemplate.findOne(query, HomeAdBar.class);
        String template_id = homeAdBar.getTemplate_id();
        JSONArray list = homeAdBar.getList();
        String name = homeAdBar.getName();
        String corp_code = homeAdBar.getCorp_code();

        // The copy keeps template, item list, name and corp, but starts hidden with display "N".
        // Level and creator fields are not copied, and the response does not include the new id.
        HomeAdBar homeAdBar1 = new HomeAdBar();
        homeAdBar1.setTemplate_id(template_id);
        homeAdBar1.setList(list);
        homeAdBar1.setName(name);
        homeAdBar1.setCorp_code(corp_code);
        homeAdBar1.setIs_active("Y");
        homeAdBar1.setDisplay("N");
        homeAdBar1.setCreated_date(TimeUtils.getCurrentTimeInString());
        homeAdBar1.setModified_date(TimeUtils.getCurrentTimeInString());
        mongoTemplate.save(homeAdBar1);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("新增成功");
    }

    /**
     * 修改楼层展示状态
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse modifyDisplay(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String display = data.getString("display");
        // Upsert by _id sets display and refreshes both dates; an unknown id creates a new floor
        // document holding only these fields.
        Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
        Update update = new Update();
        update.set("display", display);
        update.set("created_date", TimeUtils.getCurrentTimeInString());
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.upsert(query, update, HomeAdBar.class);
        redisTemplate.delete(redisKey);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    /**
     * 添加精选好物商品
     */
    @Override
    public DataResponse addSelWellProduct(DataRequest dataRequest) {
        // This method receives a DataRequest, not the servlet request, so the session is taken
        // from the request bound to the current thread. Missing session attributes become ""
        // instead of throwing.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        JSONObject requestData = dataRequest.getData();
        String templateId = requestData.getString("template_id");
        // "id" is a comma-separated list of product ids. For example, "p1,p2" yields ["p1","p2"],
        // and each id becomes its own featured entry.
        String products = requestData.getString("id");
        List<String> proArray = Arrays.asList(products.split(","));
        for (int i = 0; i < proArray.size(); i++) {
            //排除重复添加的商品
            String pid=proArray.get(i);
            // A product already featured in this template is skipped. The check runs per id and
            // sees earlier saves in the same loop, so "p1,p1" stores p1 once.
            SelWellProduct sel =mongoTemplate.findOne(new Query().addCriteria(Criteria.where("product_id").is(pid))
                    .addCriteria(Criteria.where("template_id").is(templateId)), SelWellProduct.class);
            if(sel==null){
                ObjectId objectId = new ObjectId();
                // sel_well_id is the hex string of the document's own _id, and the delete, modify
                // and level methods use it as the lookup key. is_show and is_active default to "Y"
                // when not given.
                SelWellProduct selWellProduct = SelWellProduct.builder()
                        ._id(objectId).sel_well_id(objectId.toString())
                        .product_id(pid).template_id(templateId)
                        .is_show(StringUtils.isNull(requestData.getString("is_show")) ? "Y" : requestData.getString("is_show"))
                        .is_active(StringUtils.isNull(requestData.getString("is_active")) ? "Y" : requestData.getString("is_active"))
                        .creator_id(userId)
                        .created_date(TimeUtils.getCurrentTimeInString())
                        .modifier_id(userId)
                        .modified_date(TimeUtils.getCurrentTimeInString())
                        .corp_code(corpCode)
                        .build();
                mongoTemplate.save(selWellProduct);
            }
        }
        //删除缓存
        String newRedisKey = redisKey + templateId;
        redisTemplate.delete(newRedisKey);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("新增成功！");
    }

    /**
     * 删除精选好物商品
     */
    @Override
    public DataResponse delSelWellProduct(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String selWellId = requestData.getString("sel_well_id");
        // The entry is read first to find its template for the cache key, and it must exist, since
        // getTemplate_id is called without a null check.
        SelWellProduct selWellProduct = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("sel_well_id").is(selWellId)), SelWellProduct.class);
        String newRedisKey = redisKey + selWellProduct.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        mongoTemplate.remove(new Query().addCriteria(Criteria.where("sel_well_id").is(selWellId)), SelWellProduct.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功！");
    }

    /**
     * 修改精选好物商品
     */
    @Override
    public DataResponse modSelWellProduct(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String selWellId = requestData.getString("sel_well_id");
        String isShow = requestData.getString("is_show");
        // Looks up the entry for its template's cache key, then updates is_show only when
        // supplied. modified_date is refreshed in any case and is written in the
        // DATETIME_FORMAT_DATE pattern.
        SelWellProduct selWellProduct = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("sel_well_id").is(selWellId)), SelWellProduct.class);
        String newRedisKey = redisKey + selWellProduct.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        Update update = new Update();
        if (StringUtils.isNotNull(isShow)) {
            update.set("is_show", isShow);
        }
        update.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
        mongoTemplate.updateFirst(new Query().addCriteria(Criteria.where("sel_well_id").is(selWellId)), update, SelWellProduct.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功！");
    }

    /**
     * 修改精选好物商品level
     */
    @Override
    public DataResponse modSelWellProductLevel(DataRequest dataRequest) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        JSONObject data = dataRequest.getData();
        // "content" holds {id, level} pairs where id is a sel_well_id. Each pair updates the first
        // matching entry, and level is written only when the key is present.
        JSONArray array = data.getJSONArray("content");
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String id = object.getString("id");
            int level = object.getIntValue("level");
            Update update = new Update();
            if (object.containsKey("level")) {
                update.set("level", level);
            }
            update.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            update.set("modifier_id", userId);
            mongoTemplate.updateFirst(new Query().addCriteria(Criteria.where("sel_well_id").is(id)), update, SelWellProduct.class);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功！");
    }

    /**
     * 查询精选好物商品
     */
    @Override
    public DataResponse listSelWellProduct(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        // Callers pass "mini_appid_id" and "mini_open_id"; queryTemplateInfo fills both from the
        // mini-program request.
        String miniAppid = requestData.getString("mini_appid_id");
        String miniOpenId = requestData.getString("mini_open_id");
        String templateId = requestData.getString("template_id");
        String isShow = requestData.getString("is_show");
        String userGroupId="";
        // The visitor's partner group comes from their active Associate record; with no record,
        // userGroupId stays "" and every rate below stays 0.0.
        Associate associate = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("open_id").is(miniOpenId)).addCriteria(Criteria.where("is_active").is("Y")), Associate.class);
        if(associate!=null){
            userGroupId = associate.getGroup_id();
        }
        log.info("获取人所在组-userGroupId:{}",userGroupId);
        String corpCode="";
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(miniAppid)), Corp.class);
        if(corp!=null){
            corpCode=corp.getCorp_code();
        }
        // All active partner groups of the corp, used as the eligible groups for any product that
        // does not list its own partner groups.
        List<PartnerGroup> allPartnerGroupList = mongoTemplate.find(new Query().addCriteria(Criteria.where("corp_code").is(corpCode)).addCriteria(Criteria.where("is_active").is("Y")), PartnerGroup.class);
        Query query = new Query().addCriteria(Criteria.where("template_id").is(templateId)).addCriteria(Criteria.where("is_active").is("Y"));
        if (StringUtils.isNotNull(isShow)) {
            query.addCriteria(Criteria.where("is_show").is(isShow));
        }
        // Featured products come back by level ascending, newest first within a level, optionally
        // limited to the given is_show value.
        query.with(new Sort(new Sort.Order(Sort.Direction.ASC, "level"), new Sort.Order(Sort.Direction.DESC, "created_date")));
        List<SelWellProduct> selWellProducts = mongoTemplate.find(query, SelWellProduct.class);
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < selWellProducts.size(); i++) {
            SelWellProduct selWellProduct = selWellProducts.get(i);
            JSONObject p1 = JSONObject.parseObject(JSONObject.toJSONString(selWellProduct));
            Query query11 = new Query(new Criteria("product_id").is(p1.getString("product_id")));
            // Only the listed product fields are loaded, which keeps the per-entry lookup small.
            query11.fields().include("product_name").include("product_no").include("first_image_url").include("original_price").include("product_price")
                    .include("product_id").include("partner_group_id").include("partner_commission_rate");
            Product product = mongoTemplate.findOne(query11, Product.class);
            JSONObject p2 = JSONObject.parseObject(JSON.toJSONString(product));
            // The featured-entry fields are laid over the product fields, so on any shared key
            // such as product_id or _id the featured entry's value is kept.
            p2.putAll(p1);
            if (StringUtils.isNotNull(p2.getString("first_image_url"))) {
                p2.put("first_image_url", aliCDNUrlAuth.getAuthURLA(p2.getString("first_image_url")));
            }
            // Rates default to 0.0 and are only replaced when the visitor's group is among the
            // product's eligible groups.
            p2.put("first_level_rate", 0.0);
            p2.put("level_rate", 0.0);
            p2.put("second_level_rate", 0.0);
            List<PartnerGroup> newPartnerGroupList=new ArrayList<>();
            String newPartnerCommissionRate="";
            String partnerCommissionRate = p2.getString("partner_commission_rate");
            // A product listing partner_group_id is eligible only for those active groups, each
            // looked up by group_id; ids with no active group are left out. Without the field, all
            // active corp groups apply.
            JSONArray partnerGroupIds = p2.getJSONArray("partner_group_id");
            if(StringUtils.isNotNull(partnerGroupIds)){
                List<PartnerGroup> partnerGroupList1=new ArrayList<>();
                for (int j = 0; j < partnerGroupIds.size(); j++) {
                    PartnerGroup partnerGroup1 = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("group_id").is(partnerGroupIds.get(j))).addCriteria(Criteria.where("is_active").is("Y")), PartnerGroup.class);
                    if(partnerGroup1!=null){
                        partnerGroupList1.add(partnerGroup1);
                    }
                }
                newPartnerGroupList=partnerGroupList1;
            }else {
                newPartnerGroupList=allPartnerGroupList;
            }
            // partner_commission_rate "custom" means per-product rates may be stored. Any other or
            // missing value is treated as "default", which uses the group's own rates.
            if(StringUtils.isNotNull(partnerCommissionRate)){
                newPartnerCommissionRate=partnerCommissionRate;
            }else {
                newPartnerCommissionRate="default";
            }
            if (StringUtils.isNotNull(userGroupId)) {
                for (int j = 0; j < newPartnerGroupList.size(); j++) {
                    PartnerGroup partnerGroup = newPartnerGroupList.get(j);
                    // The first eligible group equal to the visitor's group supplies the rates.
                    // With "custom", a PartnerGoodsCommission row for this product and group
                    // overrides them. For example, group rates 0.2/0.1 and a row with 0.15/0.05
                    // yield first_level_rate 0.15 and second_level_rate 0.05; without a row,
                    // 0.2/0.1 apply.
                    if (partnerGroup.getGroup_id().equals(userGroupId)) {
                        Double firstLevelRate = partnerGroup.getFirst_level_rate();
                        Double secondLevelRate = partnerGroup.getSecond_level_rate();
                        if ("custom".equals(newPartnerCommissionRate)) {
                            PartnerGoodsCommission partnerGoodsCommission = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("product_id").is(p2.getString("product_id")))
                                    .addCriteria(Criteria.where("partner_group_id").is(partnerGroup.getGroup_id())), PartnerGoodsCommission.class);
                            if (partnerGoodsCommission != null) {
                                firstLevelRate = partnerGoodsCommission.getFirst_level_rate();
                                secondLevelRate = partnerGoodsCommission.getSecond_level_rate();
                            }
                        }
                        p2.put("first_level_rate", firstLevelRate);
                        // level_rate always carries the same value as first_level_rate.
                        p2.put("level_rate", firstLevelRate);
                        p2.put("second_level_rate", secondLevelRate);
                        break;
                    }
                }
            }
            // The ObjectId _id is dropped; clients identify entries by sel_well_id.
            p2.remove("_id");
            newArray.add(p2);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", newArray);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功!").setData(jsonObject);
    }
    /**
     * 添加导航商品分类
     */
    @Override
    public DataResponse addMainPushCategory(DataRequest dataRequest) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        JSONObject requestData = dataRequest.getData();
        String templateId = requestData.getString("template_id");

            // Each call creates a new pushed category, with no duplicate check.
            // mainpush_category_id is the hex form of the new _id, and is_show and is_active
            // default to "Y".
            ObjectId objectId = new ObjectId();
            MainPushCategory mainPushCategory = MainPushCategory.builder()
                    ._id(objectId).mainpush_category_id(objectId.toString())
                    .mainpush_category_name(requestData.getString("mainpush_category_name"))
                    .category_id(requestData.getString("category_id")).push_url(requestData.getString("push_url"))
                    .type(requestData.getString("type")).template_id(templateId)
                    .pic_url(requestData.getString("pic_url"))
                    .is_show(StringUtils.isNull(requestData.getString("is_show")) ? "Y" : requestData.getString("is_show"))
                    .is_active(StringUtils.isNull(requestData.getString("is_active")) ? "Y" : requestData.getString("is_active"))
                    .creator_id(userId)
                    .created_date(TimeUtils.getCurrentTimeInString())
                    .modifier_id(userId)
                    .modified_date(TimeUtils.getCurrentTimeInString())
                    .corp_code(corpCode)
                    .build();
            mongoTemplate.save(mainPushCategory);

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("新增成功！");
    }

    /**
     * 删除导航商品分类
     */
    @Override
    public DataResponse delMainPushCategory(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String mainpushCategoryId = requestData.getString("mainpush_category_id");
        // Looks up the category for its template's cache key before removing it, so the category
        // must exist.
        MainPushCategory mainPushCategory = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("mainpush_category_id").is(mainpushCategoryId)), MainPushCategory.class);
        String newRedisKey = redisKey + mainPushCategory.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        mongoTemplate.remove(new Query().addCriteria(Criteria.where("mainpush_category_id").is(mainpushCategoryId)), MainPushCategory.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功！");
    }

    /**
     * 修改导航商品分类
     */
    @Override
    public DataResponse modMainPushCategory(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String mainpushCategoryId = requestData.getString("mainpush_category_id");
        String isShow = requestData.getString("is_show");
        String pushUrl = requestData.getString("push_url");
        String picUrl = requestData.getString("pic_url");
        String categoryId = requestData.getString("category_id");
        String mainpushCategoryName = requestData.getString("mainpush_category_name");
        String type = requestData.getString("type");

        // Reads the category for its template's cache key, then copies each supplied field into a
        // partial update, so fields left out of the request keep their stored values.
        MainPushCategory mainPushCategory = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("mainpush_category_id").is(mainpushCategoryId)), MainPushCategory.class);
        String newRedisKey = redisKey + mainPushCategory.getTemplate_id();
        redisTemplate.delete(newRedisKey);
        Update update = new Update();
        if (StringUtils.isNotNull(isShow)) {
            update.set("is_show", isShow);
        }
        if (StringUtils.isNotNull(pushUrl)) {
            update.set("push_url", pushUrl);
        }
        if (StringUtils.isNotNull(picUrl)) {
            update.set("pic_url", picUrl);
        }
        if (StringUtils.isNotNull(categoryId)) {
            update.set("category_id", categoryId);
        }
        if (StringUtils.isNotNull(mainpushCategoryName)) {
            update.set("mainpush_category_name", mainpushCategoryName);
        }
        if (StringUtils.isNotNull(type)) {
            update.set("type", type);
        }
        mongoTemplate.updateFirst(new Query().addCriteria(Criteria.where("mainpush_category_id").is(mainpushCategoryId)), update, MainPushCategory.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功！");
    }

    /**
     * 修改导航商品分类level
     */
    @Override
    public DataResponse modMainPushCategoryLevel(DataRequest dataRequest) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();

        JSONObject data = dataRequest.getData();
        // "content" holds {id, level} pairs, where id is a mainpush_category_id; each pair updates
        // the first matching category.
        JSONArray array = data.getJSONArray("content");
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String id = object.getString("id");
            int level = object.getIntValue("level");
            Update update = new Update();
            if (object.containsKey("level")) {
                update.set("level", level);
            }
            update.set("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            update.set("modifier_id", userId);
            mongoTemplate.updateFirst(new Query().addCriteria(Criteria.where("mainpush_category_id").is(id)), update, MainPushCategory.class);
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功！");
    }

    /**
     * 查询导航商品分类
     */
    @Override
    public DataResponse listMainPushCategory(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String templateId = requestData.getString("template_id");
        String isShow = requestData.getString("is_show");

        // Active categories of the template, optionally filtered by is_show, by level ascending
        // and newest first within a level; _id is stripped from each entry below.
        Query query = new Query().addCriteria(Criteria.where("template_id").is(templateId)).addCriteria(Criteria.where("is_active").is("Y"));

        if (StringUtils.isNotNull(isShow)) {
            query.addCriteria(Criteria.where("is_show").is(isShow));
        }
        query.with(new Sort(new Sort.Order(Sort.Direction.ASC, "level"), new Sort.Order(Sort.Direction.DESC, "created_date")));
        List<MainPushCategory> mainPushCategories = mongoTemplate.find(query, MainPushCategory.class);
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < mainPushCategories.size(); i++) {
            MainPushCategory mainPushCategory = mainPushCategories.get(i);
            JSONObject p1 = JSONObject.parseObject(JSONObject.toJSONString(mainPushCategory));
            p1.remove("_id");
            newArray.add(p1);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", newArray);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功!").setData(jsonObject);
    }

    /**
     * 设置模板给推广组
     */
    @Override
    public DataResponse setUpTemplateGroup(DataRequest dataRequest) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        JSONObject requestData = dataRequest.getData();
        String templateId = requestData.getString("template_id");
        String groupIds = requestData.getString("group_id");

        JSONArray jsonArray=new JSONArray();
        // group_id is a comma-separated list of partner group ids. For example, "G1,G2" becomes
        // ["G1","G2"], which replaces the template's whole group list.
        String[] split = groupIds.split(",");
        for (int i = 0; i < split.length; i++) {
            jsonArray.add(split[i]);
        }
        // A template has at most one binding record, found by template_id. Whether one exists
        // decides between creating and updating.
        TemplateGroup templateGroup = mongoTemplate.findOne(new Query()
                .addCriteria(Criteria.where("template_id").is(templateId)), TemplateGroup.class);
        if(templateGroup==null){
            // For a new binding, a group already bound to any template is refused with a
            // ServiceException, so one group never routes visitors to two templates.
            for (int i = 0; i < jsonArray.size(); i++) {
                List<TemplateGroup> templateGroupList = mongoTemplate.find(new Query().addCriteria(Criteria.where("partner_group_id").is(jsonArray.get(i))), TemplateGroup.class);
                if(templateGroupList.size()>0){
                    throw new ServiceException("该组已存在其他模板中！");
                }
            }
            ObjectId objectId = new ObjectId();
            templateGroup = TemplateGroup.builder()
                    ._id(objectId).template_group_id(objectId.toString())
                    .partner_group_id(jsonArray).template_id(templateId)
                    .is_active(StringUtils.isNull(requestData.getString("is_active")) ? "Y" : requestData.getString("is_active"))
                    .creator_id(userId)
                    .created_date(TimeUtils.getCurrentTimeInString())
                    .modifier_id(userId)
                    .modified_date(TimeUtils.getCurrentTimeInString())
                    .corp_code(corpCode)
                    .build();
        }else {
            // For an existing binding, only bindings of other templates count as conflicts. For
            // example, T1 bound to [G1] may be set to "G1,G2" unless G2 is already bound to T2.
            for (int i = 0; i < jsonArray.size(); i++) {
                List<TemplateGroup> templateGroupList = mongoTemplate.find(new Query().addCriteria(Criteria.where("partner_group_id").is(jsonArray.get(i)))
                        .addCriteria(Criteria.where("template_id").ne(templateId)), TemplateGroup.class);
                if(templateGroupList.size()>0){
                    throw new ServiceException("该组已存在其他模板中！");
                }
            }
            // toBuilder keeps the existing _id, creator and creation date, and replaces the group
            // list, modifier, modification date and corp.
            templateGroup = templateGroup.toBuilder()
                    .partner_group_id(jsonArray)
                    .modifier_id(userId)
                    .modified_date(TimeUtils.getCurrentTimeInString())
                    .corp_code(corpCode)
                    .build();
        }
        // save inserts a new binding or replaces the existing one by _id, and the template's
        // cached home page is deleted afterwards so the new routing takes effect on the next
        // build.
        mongoTemplate.save(templateGroup);

        //删除缓存
        String newRedisKey = redisKey + templateId;
        redisTemplate.delete(newRedisKey);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("设置成功！");
    }

    /**
     * 获取模板设置的分组信息
     */
    @Override
    public DataResponse listTemplateGroup(DataRequest dataRequest) {
        JSONObject requestData = dataRequest.getData();
        String templateId = requestData.getString("template_id");
        TemplateGroup templateGroup = mongoTemplate.findOne(new Query()
                .addCriteria(Criteria.where("template_id").is(templateId)), TemplateGroup.class);
        // 模板尚未设置分组时，返回空的分组
        JSONObject jsonObject = null == templateGroup ? new JSONObject() : JSONObject.parseObject(JSON.toJSONString(templateGroup));
        JSONArray jsonArray = null == templateGroup ? new JSONArray() : jsonObject.getJSONArray("partner_group_id");
        List<PartnerGroup> partnerGroupList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            // Each bound id is looked up by group_id without an is_active filter. A missing group
            // still adds a null entry, so the list keeps the same length and order as
            // partner_group_id.
            PartnerGroup partnerGroup = mongoTemplate.findOne(new Query().addCriteria(Criteria.where("group_id").is(jsonArray.get(i))), PartnerGroup.class);
            partnerGroupList.add(partnerGroup);
        }
        jsonObject.put("partner_group_info", JSONArray.parseArray(JSON.toJSONString(partnerGroupList)));
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        // All active partner groups of the session corp are returned alongside the bound ones, so
        // the client can offer the full choice when changing the binding.
        List<PartnerGroup> allPartnerGroup = mongoTemplate.find(new Query().addCriteria(Criteria.where("corp_code").is(corpCode)).addCriteria(Criteria.where("is_active").is("Y")), PartnerGroup.class);
        jsonObject.put("all_partner_group", JSONArray.parseArray(JSON.toJSONString(allPartnerGroup)));
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功！").setData(jsonObject);
    }
}
