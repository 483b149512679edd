/*
 * Manages stores in the def_store collection and the store-related lookups of a WeChat
 * mini-program, using MongoDB through both Spring's MongoTemplate and raw driver collections.
 * Admin endpoints read corp_code, user_id and role from the HTTP session and the JSON body through
 * DataRequest; they list, create, update, delete and bulk-import stores, and link each store to a
 * category template. Mini-program endpoints resolve the corp from a mini_appid and list stores,
 * cities, provinces or nearby stores, each marked with whether a VIP holds a current appointment.
 * Appointments live in VisitRecords and are created, modified, cancelled and queried here;
 * creating one also sends a WeChat template message and a staff system message. Outside work is
 * delegated to the agent classes, TecentMapUtils for geocoding and distances, and
 * TeamManagementService for teams.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOptions;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.Cursor;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;

import kr.soltadex.business.common.agent.MessageAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.CategoryTemplate;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.StoreArea;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.VisitRecords;
import kr.soltadex.business.entity.activity.Activity;
import kr.soltadex.business.entity.team.Team;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TecentMapUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.ActivityService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.StoreService;
import kr.soltadex.mini.service.TeamManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 门店服务实现
 * </p>
 */
@Service
public class StoreServiceImpl implements StoreService {

    /**
     * Static so that the static main method can also log through it.
     */
    private static final Logger log = LoggerFactory.getLogger(StoreServiceImpl.class);

    /**
     * Used two ways: typed queries on entity classes such as Store, and raw DBCollection access
     * via getCollection("def_store") for untyped documents and aggregations.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Supplies filter-to-query conversion (changeCondition, transCondition), page queries
     * returning a JSON object with a "list" array, and exportFile, which the import uses to write
     * rejected rows.
     */
    @Autowired  //MongoTemplate CRUD 方法组件
    MongodbUtils mongodbUtils;

    /**
     * getUser(user_id) returns the user as JSON; its role_type and store_id decide which stores
     * the list endpoints may show.
     */
    @Autowired
    UserUtils userUtils;  //用户

    @Autowired
    UserAgent userAgent;  //用户

    /**
     * getMiniCorp maps a mini-program appid to the corp_code that scopes every mini-program query
     * here.
     */
    @Autowired
    MiniVipService miniVipService;

    /**
     * getActivityById gives an activity whose store_array, when non-empty, limits results to the
     * activity's stores.
     */
    @Autowired
    ActivityService activityService;

    /**
     * REST bridge for the WeChat calls: store QR code images, unlimited mini-program codes and
     * template messages.
     */
    @Autowired
    WechatAgent wechatAgent;

    /**
     * Turns stored CDN paths into signed URLs, both for user head images and for the exported
     * import-failure file.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Posts JSON to team endpoints such as /team/create and /team/childTeamApply.
     */
    @Autowired
    TeamAgent teamAgent;  //团队

    /**
     * Sends the system message to store staff after a customer books a visit.
     */
    @Autowired
    MessageAgent messageAgent;  //消息

    /**
     * Creates a team for one store in storeAddTeam; the per-store work happens there.
     */
    @Autowired
    TeamManagementService teamManagementService;

    /**
     * Template id read from the mp.template.appointment property and sent as template_id by
     * sendAppiontentTemplate.
     */
    @Value("${mp.template.appointment}")
    String appointmentTemplateId;

    /**
     * Returns one page of active stores for the admin console. Scope follows the logged-in user:
     * role_type R4000 with a corp code sees every store in the corp, any other user sees only the
     * store in their own store_id, and a user with neither gets an empty page without any query.
     * Each entry carries "id", which is the store_id when present and otherwise the hex form of
     * _id.
     */
    @Override
    public DataResponse storelist(HttpServletRequest request) {
        // Both session attributes must exist; calling toString on a missing attribute throws
        // NullPointerException before any work starts.
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_s = mongoTemplate.getCollection("def_store");

        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // page_num is zero-based, because skip is page_num * page_size: page_num 0 with page_size
        // 10 returns documents 1 to 10. A missing value fails when the Integer is unboxed.
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String search_value = data.getString("search_value");

        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(filter)) {
            // The converted filter replaces the empty query, so the status, search and scope keys
            // added next go into the converted object.
            query = mongodbUtils.changeCondition(filter);
        }
        // Written after the filter conversion, so any status condition in the filter is
        // overwritten with "A".
        query.put("status", "A");

        if (StringUtils.isNotNull(search_value)) {
            // The search text is used as a regex without escaping, so it matches anywhere in
            // store_name and its metacharacters keep their regex meaning.
            query.put("store_name", new BasicDBObject("$regex", search_value));
        }

        // 验证当前登录用户的角色
        JSONObject user = userUtils.getUser(user_id);
        String role_type = user.getString("role_type");
        // Corp-wide visibility needs both the R4000 role and a non-empty corp code; otherwise the
        // user's own store_id decides the scope.
        if (null != role_type && role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            query.put("corp_code", corp_code);
        } else {
            if (StringUtils.isNotNull(user.getString("store_id"))) {
                query.put("store_id", user.getString("store_id"));
            }else{
                // A user with no corp-wide role and no store_id gets an empty page with count 0,
                // shaped exactly like a normal result.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", new JSONArray());
                jsonObject.put("page_num", page_num + "");
                jsonObject.put("page_size", page_size + "");
                jsonObject.put("pages", "0");
                jsonObject.put("count", "0");
                return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
            }
        }

        //条件
        DBCursor cursor = collection_s.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        // The driver's DBCursor.count() ignores skip and limit, so this is the total number of
        // matches, not the size of the page.
        int count = cursor.count();
        int pages = 0;
        // Ceiling division. With count 25 and page_size 10, 25 % 10 is 5, so pages is 2 + 1 = 3;
        // with count 20, pages is 2. A page_size of 0 throws ArithmeticException here.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = (count / page_size) + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // _id is an ObjectId; replacing it with its string form lets it serialize as plain
            // JSON under "id".
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);

            // When the document has a store_id, it overrides the id set from _id, so callers
            // receive the business store id.
            if (StringUtils.isNotNull(object.get("store_id"))) {
                object.put("id", object.get("store_id").toString());
            }
            array.add(object);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");

        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Like storelist, but without forcing status "A", so stores of every status are listed; paging
     * is done by mongodbUtils.queryByPage, and each store also gets the area_name of its
     * StoreArea.
     */
    @Override
    public DataResponse queryByPage(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataResponse dataResponse = new DataResponse();

        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String search_value = data.getString("search_value");

        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(filter)) {
            // The converted filter becomes the whole query, and the search and scope conditions
            // are added to it.
            query = mongodbUtils.changeCondition(filter);
        }

        if (StringUtils.isNotNull(search_value)) {
            query.put("store_name", new BasicDBObject("$regex", search_value));
        }

        // 验证当前登录用户的角色
        JSONObject user = userUtils.getUser(user_id);
        String role_type = user.getString("role_type");
        // Same role rule as storelist: R4000 with a corp code gets the whole corp, otherwise only
        // the user's store_id, otherwise an empty page.
        if (null != role_type && role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            query.put("corp_code", corp_code);
        } else {
            if (StringUtils.isNotNull(user.getString("store_id"))) {
                query.put("store_id", user.getString("store_id"));
            }else{
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("list", new JSONArray());
                jsonObject.put("page_num", page_num + "");
                jsonObject.put("page_size", page_size + "");
                jsonObject.put("pages", "0");
                jsonObject.put("count", "0");
                return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
            }
        }

        // Arguments go size first, then page number; results are sorted by created_date, newest
        // first.
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_store");
        JSONArray array = new JSONArray();
        JSONArray array1 = jsonObject.getJSONArray("list");
        for (int i = 0; i < array1.size(); i++) {
            JSONObject store = array1.getJSONObject(i);
            //area
            if (store.containsKey("area_id")) {
                String area_id = store.get("area_id").toString();
                Query query1 = new Query(Criteria.where("_id").is(new ObjectId(area_id)));
                StoreArea storeArea = mongoTemplate.findOne(query1, StoreArea.class);
                // An area_id that points to a deleted area leaves area_name off the entry instead
                // of failing.
                if (storeArea != null) {
                    store.put("area_name", storeArea.getArea_name());
                }
            }
            array.add(store);
        }
        // Replaces the page's list with the enriched copies; the paging fields returned by
        // queryByPage stay as they were.
        jsonObject.put("list", array);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Loads one store. The Mongo _id takes priority; store_id is used only when id is empty. If
     * both are empty the query has no conditions.
     */
    @Override
    public DataResponse storeInfo(String id, String store_id) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_s = mongoTemplate.getCollection("def_store");

        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(id)) {
            query.put("_id", new ObjectId(id));
        } else if (StringUtils.isNotNull(store_id)) {
            query.put("store_id", store_id);
        }
        DBObject store = collection_s.findOne(query);

        //area
        if (store != null && store.containsField("area_id")) {
            String area_id = store.get("area_id").toString();
            Query query1 = new Query(Criteria.where("_id").is(new ObjectId(area_id)));
            StoreArea storeArea = mongoTemplate.findOne(query1, StoreArea.class);

            if (storeArea != null) {
                store.put("area_name", storeArea.getArea_name());
            }
        }

        // The ObjectId is swapped for its string under "id" after the area lookup. When nothing
        // matches, the response holds store as null, still with code "0".
        if (store != null) {
            store.put("id", store.get("_id").toString());
            store.removeField("_id");
        }

        JSONObject data = new JSONObject();
        data.put("store", store);
        return dataResponse.setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 创建和更新门店
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse addStore(HttpServletRequest request) {
        // Creates a store when the body has no id, and otherwise updates the store with that id.
        // Permission comes from the session attribute "role" rather than the user record, and only
        // R4000 with a corp code may write; anyone else gets code "-1". On success the response
        // returns the store's _id hex as store_id, and in both branches the store is then linked
        // to category_template_id.
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        // "role" must be set in the session; a missing attribute throws NullPointerException here.
        String role_type = request.getSession().getAttribute("role").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);//获得请求中的JSON
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String category_template_id=data.getString("category_template_id");
        DataResponse dataResponse = new DataResponse();

        if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            if (StringUtils.isNull(id)) {
                // The whole payload is mapped onto Store, so any field the client sends is kept;
                // corp, status, dates and creator/modifier set below override what the client
                // sent.
                Store store = JSONObject.parseObject(data.toJSONString(), Store.class);
                store.setCorp_code(corp_code);
                store.setStatus("A");
                store.setModified_date(TimeUtils.getCurrentTimeInString());
                store.setCreated_date(TimeUtils.getCurrentTimeInString());
                store.setModifier_id(user_id);
                store.setCreator_id(user_id);

                //限制
                Query query = new Query(Criteria.where("store_code").is(store.getStore_code()));
                Store store1 = mongoTemplate.findOne(query, Store.class);
                if (store1 != null) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("店铺编号已存在");
                }
                // Saving assigns the generated _id, which is read next and used as the id in the
                // QR code scene.
                mongoTemplate.save(store);

                id = store.get_id().toString();

                //创建店铺二维码
                JSONObject object = new JSONObject();
                // Needs a Corp record for the session corp_code; a missing record throws
                // NullPointerException at getMini_appid after the store is already saved.
                Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);//通过corp机构表查询出对应机构
                String miniAppId = corp.getMini_appid();
                object.put("mini_appid", miniAppId);
                object.put("page", "pages/home/index");
                JSONObject scene_param = new JSONObject();
                scene_param.put("store_id", id);
                object.put("scene_param", scene_param);
                DataRequest dataRequest1 = new DataRequest();
                dataRequest1.setData(object);
                // Requests a mini-program code that opens pages/home/index with the new store's
                // _id hex as the scene store_id; the response data must contain "url".
                DataResponse dataResponse1 = wechatAgent.callRest(dataRequest1, "/wechat/mini/getStoreWXACodeImage");
                //求取响应结果的url拿到门店二维码
                String url = dataResponse1.getData().getString("url");
                // The store already exists at this point, so this upsert acts as an update that
                // stores the QR code URL in miniQrCode.
                mongoTemplate.upsert(new Query(Criteria.where("_id").is(new ObjectId(id))), new Update().set("miniQrCode", url), Store.class);
                updateCategoryTemplate(corp_code, category_template_id, id);

            } else {
                // 更新
                Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)).and("corp_code").is(corp_code));
                Store store = mongoTemplate.findOne(query, Store.class);
                if (store == null) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("店铺不存在");
                }

                // 更改所有字段
                Update update = new Update();
                // Every payload key is written to the document, including id and
                // category_template_id. A store_code key is first checked against stores whose
                // store_id differs from id.
                for (String key : data.keySet()) {
                    if ("store_code".equals(key)) {
                        Query query1 = new Query().addCriteria(Criteria.where("store_code").is(data.get(key).toString())).
                                addCriteria(Criteria.where("store_id").ne(id));

                        long count = mongoTemplate.count(query1, Store.class);
                        if (count > 0) {
                            // Thrown before any write, so a duplicate code leaves the store
                            // unchanged; the exception leaves this method instead of a "-1"
                            // response.
                            throw new ServiceException("该店铺编号已存在！");
                        }

                    }
                    update.set(key, data.get(key));
                }
                // Set after the loop so the payload can't move the store to another corp and the
                // audit fields always reflect the session user.
                update.set("corp_code", corp_code);
                update.set("modifier_id", user_id);
                update.set("modified_date", TimeUtils.getCurrentTimeInString());

                // latLng is refreshed only when all four address parts come in the same request; a
                // partial address change keeps the old coordinates.
                if (StringUtils.isNotNull(data.getString("address")) &&
                        StringUtils.isNotNull(data.getString("city")) &&
                        StringUtils.isNotNull(data.getString("district")) &&
                        StringUtils.isNotNull(data.getString("province"))) {

                    // The parts are joined with no separators in the order province, district,
                    // city, street address.
                    String address = data.getString("province") + data.getString("district") + data.getString("city") + data.getString("address");
                    TecentMapUtils tecentMapUtils = new TecentMapUtils();
                    String latLng = tecentMapUtils.getAddress(address);
                    update.set("latLng", latLng);
                }
                // Uses the _id-plus-corp query checked above, so it updates the found store.
                mongoTemplate.upsert(query, update, Store.class);
                updateCategoryTemplate(corp_code,category_template_id, id);
            }

            JSONObject data1 = new JSONObject();
            data1.put("store_id", id);
            return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
        }
        return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限新增");
    }

    /**
     * Moves a store to one category template. It first pulls storeId from the storeId arrays of
     * every active template of the corp, then adds it to the first template whose template_id
     * matches. The pull must run first, or re-selecting the same template would remove the store
     * again. addToSet keeps the array free of duplicates, and if no template matches, the store is
     * left in none.
     */
    private void updateCategoryTemplate(String corpCode, String categoryTemplateId, String storeId) {
        Update update = new Update();

        Update update1 = new Update();
        update1.pull("storeId", storeId);

        mongoTemplate.updateMulti(new Query()
                .addCriteria(new Criteria("corp_code").is(corpCode).and("is_active").is("Y"))
                , update1, CategoryTemplate.class);

        update.addToSet("storeId", storeId);
        mongoTemplate.updateFirst(new Query()
                .addCriteria(new Criteria("template_id").is(categoryTemplateId))
                , update, CategoryTemplate.class);
    }


    /**
     * Deletes by _id or, failing that, by store_id, always limited to the session corp. The
     * findOne only checks that a match exists; remove then deletes every document matching the
     * query. The response reports success even when nothing matched or nothing was removed.
     */
    @Override
    public DataResponse delStore(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String store_id = data.getString("store_id");
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_s = mongoTemplate.getCollection("def_store");

        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(id)) {
            query.append("_id", new ObjectId(id)).append("corp_code", corp_code);
        } else if (StringUtils.isNotNull(store_id)) {
            query.append("store_id", store_id).append("corp_code", corp_code);
        }
        DBObject store = collection_s.findOne(query);
        // 无条件时不删除，避免清空整个集合
        if (store != null && !query.isEmpty()) {
            collection_s.remove(query);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功");
    }


    /**
     * 查询分店列表
     *
     * @param query
     * @return
     */
    @Override
    public JSONArray queryList(BasicDBObject query) {

        // Changes the caller's query in place: mini_appid is swapped for the corp_code it maps to,
        // search_value becomes an $or of regex matches on store_name and city, and status "A" is
        // forced. Returns all matches without paging, with _id turned into a string "id".
        if (query.containsKey("mini_appid")) {
            String mini_appid = query.getString("mini_appid");
            String corp_code = miniVipService.getMiniCorp(mini_appid);
            query.remove("mini_appid");
            query.put("corp_code", corp_code);
        }

        if (query.containsKey("search_value")) {
            String search_value = query.getString("search_value");
            query.remove("search_value");

            BasicDBList dbList = new BasicDBList();
            dbList.add(new BasicDBObject("store_name", new BasicDBObject("$regex", search_value)));
            dbList.add(new BasicDBObject("city", new BasicDBObject("$regex", search_value)));

            query.put("$or", dbList);
        }

        query.put("status", "A");
        DBCursor cursor = mongoTemplate.getCollection("def_store").find(query);
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            array.add(object);
        }
        return array;
    }


    /**
     * 查询列表(分页)
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryListByPage(HttpServletRequest request) {
        // Paged store list for the mini-program. Keys the method uses are taken out of the
        // payload, and any key left over with a non-empty, non-object value becomes an equality
        // condition. For example, {page_num:0, page_size:10, city:"X", extra:{...}} produces
        // {city:"X", status:"A"}; "extra" is skipped because it is a Map.
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);//获得请求中的JSON
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String activityId = data.getString("activity_id");
        // Removed so that the paging fields never reach the loop that turns leftover keys into
        // conditions.
        data.remove("page_num");
        data.remove("page_size");

        BasicDBObject query = new BasicDBObject();

        if (data.containsKey("mini_appid")) {
            String mini_appid = data.getString("mini_appid");
            String corp_code = miniVipService.getMiniCorp(mini_appid);
            data.remove("mini_appid");

            // The corp_code goes into the query, not into data, so the leftover-key loop can't
            // overwrite it.
            query.put("corp_code", corp_code);
        }

        if (data.containsKey("search_value")) {
            String search_value = data.getString("search_value");
            data.remove("search_value");

            BasicDBList dbList = new BasicDBList();
            dbList.add(new BasicDBObject("store_name", new BasicDBObject("$regex", search_value)));
            dbList.add(new BasicDBObject("city", new BasicDBObject("$regex", search_value)));

            query.put("$or", dbList);
        }

        // With an activity whose store_array is non-empty, only its stores are listed; an empty
        // store_array adds no restriction.
        if (StringUtils.isNotNull(activityId)) {
            data.remove("activity_id");
            Activity activity = activityService.getActivityById(activityId, false);
            JSONArray stores = activity.getStore_array();
            if (stores.size() > 0) {
                query.put("store_id", new BasicDBObject("$in", stores));
            }
        }

        for (String key : data.keySet()) {
            Object value = data.get(key);
            // Keys starting with "$" and keys already in the query are skipped, so the client
            // can't add operators or override corp_code, $or or store_id.
            if (!"page_num".equals(key) && !"page_size".equals(key) && !key.startsWith("$")
                    && !query.containsField(key) && !(value instanceof Map) && StringUtils.isNotNull(value)) {
                query.put(key, value);
            }
        }

        // Applied after the loop, so a status sent by the client is replaced with "A".
        query.put("status", "A");

        // BasicDBObject keeps insertion order, so city_code is the main sort key and store_type
        // breaks ties.
        BasicDBObject sort = new BasicDBObject();
        sort.put("city_code", 1);
        sort.put("store_type",1);

        log.debug(query.toString());
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, sort, "def_store");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }


    /**
     * 高级查询
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse advanceQuery(HttpServletRequest request) {
        // Filtered store search within the session corp, limited to is_active "Y" and status "A".
        // With type "count" only the total is computed and the list stays empty; otherwise one
        // page sorted newest first is returned. Entries have _id removed and carry no replacement
        // id.
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);//获得请求中的JSON
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String type = data.getString("type");
        DBCollection collection_s = mongoTemplate.getCollection("def_store");

        BasicDBObject fix_query = new BasicDBObject("is_active", "Y");//查询有效的数据
        // transCondition builds the query from the filter plus the fixed is_active condition; the
        // corp, active and status keys are set again afterwards, so the filter can't override
        // them.
        BasicDBObject basicDB = mongodbUtils.transCondition(filter, fix_query, "def_store");//BasicDBObject查询对象
        basicDB.put("corp_code", corp_code);
        basicDB.put("is_active", "Y");
        basicDB.put("status", "A");
        log.info(basicDB.toString());
        JSONArray store_array = new JSONArray();
        int count = 0;
        int pages = 0;
        if ("count".equals(type)) {
            count = (int) collection_s.count(basicDB);
        } else {
            // Zero-based paging as in storelist: skip is page_num * page_size.
            DBCursor dbCur = collection_s.find(basicDB).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);//查询的条件和页数
            // As in storelist, the cursor count covers every match, not just this page.
            count = dbCur.count();
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                object.removeField("_id");
                store_array.add(JSONObject.parseObject(object.toString()));
            }
        }
        //总页数
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = (count / page_size) + 1;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", store_array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 门店同步，直接返回成功
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse storeJob(HttpServletRequest request) {
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("同步成功");//设置同步成功
    }


    /**
     * 修改预约
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse modVisit(DataRequest dataRequest) {

        // visit_time is expected as "start~end". "09:00~10:00" sets start_time "09:00" and
        // end_time "10:00"; text without "~" leaves both as empty strings, and those empties are
        // still written.
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String visit_time = data.getString("visit_time");

        String start_time = "";
        String end_time = "";


        if (StringUtils.isNotNull(visit_time)) {
            String[] strings = visit_time.split("~");
            if (strings.length > 1) {
                start_time = strings[0];
                end_time = strings[1];
            }
        }


        // Matches on the "id" field, not _id, and changes only the first matching record; all four
        // fields are overwritten in one update.
        mongoTemplate.updateFirst(Query.query(Criteria.where("id").is(id)), Update.update("visit_time", visit_time).set("modified_date", TimeUtils.getTime(System.currentTimeMillis())).set("start_time", start_time).set("end_time", end_time), VisitRecords.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("修改预约成功");
    }


    /**
     * 取消预约
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse cancelVisit(DataRequest dataRequest) {
        // A soft cancel: is_active becomes "N", which queryVisit and the is_visit flags then
        // ignore, and the record itself is kept.
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        mongoTemplate.updateFirst(Query.query(Criteria.where("id").is(id)), Update.update("is_active", "N").set("modified_date", TimeUtils.getTime(System.currentTimeMillis())), VisitRecords.class);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("取消成功");
    }

    /**
     * 查询用户是否预约过
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryVisit(DataRequest dataRequest) {
        // Reports whether this VIP has an active appointment at this store that hasn't ended,
        // returning the most recently created one.
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String store_id = data.getString("store_id");

        // end_time is compared as a string with the current time formatted as
        // DATETIME_FORMAT_DATE_no, so the comparison orders correctly only when stored end_time
        // uses that same fixed-width format.
        Query query = new Query(Criteria.where("vip_id").is(vip_id).and("store_id").is(store_id).and("is_active").is("Y").and("end_time").gte(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATETIME_FORMAT_DATE_no)));
        query.with(new Sort(Sort.Direction.DESC, "created_date"));
        VisitRecords visitRecords = mongoTemplate.findOne(query, VisitRecords.class);
        JSONObject object = new JSONObject();
        if (null != visitRecords) {
            object.put("is_visit", "Y");
            object.put("visitRecord", visitRecords);
        } else {
            object.put("is_visit", "N");
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("查询成功").setData(object);
    }


    /**
     * 微信会话栏搜索
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryStore(DataRequest request) {
        // Search from the WeChat chat bar across two sources: stores of users whose user_name
        // matches, followed by stores whose own name matches. A store matched both ways appears
        // twice, and the lists come back as raw maps including _id.
        JSONObject data = request.getData();
        JSONObject object = new JSONObject();

        String search_value = data.getString("search_value");
        DBCollection userDbCollection = mongoTemplate.getCollection("def_user");
        DBCollection storeDbCollection = mongoTemplate.getCollection("def_store");
        // The search text goes into the pattern unescaped and case-insensitive, so it works as a
        // substring or regex match.
        Pattern pattern = Pattern.compile("^.*" + search_value + ".*$", Pattern.CASE_INSENSITIVE);
        List<Map> storeList = new ArrayList<Map>();
        List<String> storeIds = new ArrayList<String>();
        // Only the store_id of each active matching user is kept; the second query below turns
        // those ids into store documents.
        DBCursor dbCursor = userDbCollection.find(new BasicDBObject("user_name", pattern).append("is_active", "Y"));
        while (dbCursor.hasNext()) {
            DBObject dbObject = dbCursor.next();
            storeIds.add(StringUtils.valueOf(dbObject.get("store_id")));
        }
        DBCursor storeDbCursor = storeDbCollection.find(new BasicDBObject("store_id", new BasicDBObject("$in", storeIds)).append("is_active", "Y"));
        while (storeDbCursor.hasNext()) {
            storeList.add(storeDbCursor.next().toMap());
        }
        DBCursor dbCursor1 = storeDbCollection.find(new BasicDBObject("store_name", pattern).append("is_active", "Y"));
        while (dbCursor1.hasNext()) {
            storeList.add(dbCursor1.next().toMap());
        }
        object.put("message", storeList);
        return new DataResponse().setCode("0").setMsg("查询成功").setData(object);
    }

    /**
     * 通过门店获取所属联系人
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse userStore(DataRequest request) {
        // Lists the active users of a store. Each non-empty head_img is replaced by a signed CDN
        // URL on the returned User object before the list is serialized.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = request.getData();
        String store_id = data.getString("store_id");

        Query query = new Query(Criteria.where("store_id").is(store_id)).addCriteria(Criteria.where("is_active").is("Y"));

        List<User> users = mongoTemplate.find(query, User.class);
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            String head_img = user.getHead_img();
            if (StringUtils.isNotNull(head_img)) {//图片存在
                String authUrl = aliCDNUrlAuth.getAuthUrl(head_img);
                user.setHead_img(authUrl);
            }
        }

        JSONObject data1 = new JSONObject();
        data1.put("list", users);

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }

    /**
     * Imports stores from the first sheet of an uploaded Excel workbook read with jxl. Row 0 is a
     * header; data rows hold code, name, status label, province, city, district, address,
     * telephone and a create-team flag. A row needs all four address parts and a telephone; valid
     * rows are created or updated by store_code inside the session corp, and rejected rows are
     * exported to a file whose signed URL is returned. Any exception ends the import with FAILED,
     * but rows saved earlier stay saved.
     */
    @Override
    public DataResponse inputStore(HttpServletRequest request, MultipartFile file) {
        // upload Store
        String result = "";
        DataResponse dataResponse = new DataResponse();
        try {
            String userId = request.getSession().getAttribute("user_id").toString();
            String corpCode = request.getSession().getAttribute("corp_code").toString();

            DBCollection collectionS = mongoTemplate.getCollection("def_store");

            // jxl reads only the older binary .xls format; other files throw here and end up in
            // the catch block.
            Workbook rwb = Workbook.getWorkbook(file.getInputStream());
            Sheet rs = rwb.getSheet(0);
            int rows = rs.getRows() ;
            // Fewer than two rows means the sheet has at most the header, so there is nothing to
            // import.
            if (rows < 2) {
                result = "：请从模板第2行开始插入正确数据";
                throw new CommonException(result);
            }

            // The limit counts the header row, so at most 9998 data rows are accepted.
            if (rows > 9999) {
                result = "：数据量过大，导入失败";
                throw new CommonException(result);
            }

            // One timestamp, taken once, is used for the created and modified dates of every row
            // in this import.
            String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            JSONArray array = new JSONArray();

            int total = 0;
            int success_count = 0;

            // Starts at 1 to skip the header row; cells are read by fixed column position, so the
            // column order must follow the template.
            for (int i = 1; i < rows; i++) {
                String store_code = rs.getCell(0, i).getContents().trim();//约定用户可以下载模板后按模板填写
                String store_name = rs.getCell(1, i).getContents().trim();
                String status = rs.getCell(2, i).getContents().trim();
                String province = rs.getCell(3, i).getContents().trim();
                String city = rs.getCell(4, i).getContents().trim();
                String district = rs.getCell(5, i).getContents().trim();
                String address = rs.getCell(6, i).getContents().trim();
                String telephone = rs.getCell(7, i).getContents().trim();
                String is_create_team = rs.getCell(8, i).getContents().trim();
                rs.getCell(9, i).getContents().trim();
                rs.getCell(10, i).getContents().trim();

                //数据循环获取
                total++;
                // The address check comes before the telephone check, so a row missing both is
                // reported only as "店铺地址不具体".
                if (!StringUtils.isNull(province) && !StringUtils.isNull(city) && !StringUtils.isNull(district) && !StringUtils.isNull(address)) {

                    if (StringUtils.isNull(telephone)) {
                        JSONObject object = new JSONObject();
                        object.put("store_code", store_code);
                        object.put("store_name", store_name);
                        object.put("fail_reason", "店铺电话必填");
                        array.add(object);

                    } else {


                        BasicDBObject query = new BasicDBObject();

                        query.put("store_code", store_code);
                        query.put("corp_code", corpCode);

                        // Existing stores are looked up by store_code within the session corp
                        // only.
                        DBObject store = collectionS.findOne(query);

                        // 店铺在当前企业中不存在时新建
                        if (store == null) {

                            // One new ObjectId supplies both _id and store_id, so the two always
                            // agree for imported stores.
                            ObjectId objectId = new ObjectId();

                            store = new BasicDBObject();
                            store.put("_id", objectId);
                            store.put("store_id", objectId.toString());
                            store.put("store_code", store_code);
                            store.put("store_name", store_name);
                            store.put("province", province);
                            store.put("city", city);
                            store.put("district", district);
                            store.put("address", address);
                            //增加对应的经纬度

                            if (StringUtils.isNotNull(province) && StringUtils.isNotNull(city) && StringUtils.isNotNull(district) && StringUtils.isNotNull(address)) {
                                // Same join order as addStore: province, district, city, address,
                                // with no separators.
                                String address1 = province + district + city + address;

                                TecentMapUtils tecentMapUtils = new TecentMapUtils();
                                String latLng = tecentMapUtils.getAddress(address1);
                                store.put("latLng", latLng);
                            }

                            store.put("telephone", telephone);

                            /**
                             * 店铺状态
                             * A正常  B停用 C关闭 D废弃 E待开业
                             */

                            if (status.equals("正常状态") || status.equals("开业")) {
                                store.put("status", "A");
                            } else if (status.equals("停用")) {
                                store.put("status", "B");
                            } else if (status.equals("关闭")) {
                                store.put("status", "C");
                            } else if (status.equals("废弃")) {
                                store.put("status", "D");
                            } else if (status.equals("待开业")) {
                                store.put("status", "E");
                            }

                            store.put("is_active", "Y");
                            store.put("corp_code", corpCode);
                            store.put("creator_id", userId);
                            store.put("modifier_id", userId);
                            store.put("created_date", current);
                            store.put("modified_date", current);

                            //插入操作
                            collectionS.save(store);

                            //数量加 1
                            success_count++;

                            // Column 8 equal to "Y" or "是" requests a team. Settings come from the
                            // corp's def_team_param record; if there is none, the
                            // NullPointerException reaches the catch block after this store is
                            // already saved.
                            if ("Y".equals(is_create_team) || "是".equals(is_create_team)) {

                                DBObject dbObject = mongoTemplate.getCollection("def_team_param").findOne(new BasicDBObject("corp_code", corpCode));
                                String user_id = dbObject.get("user_id").toString();
                                String team_type_id = dbObject.get("team_type_id").toString();

                                // License JSON text built by string concatenation with the corp's
                                // user_id and team_type_id; it is parsed and then saved as a
                                // document.
                                String sys_team_license = "\n" +
                                        "{\n" +
                                        "   \n" +
                                        "    \"is_active\" : \"Y\",\n" +
                                        "    \"creator_id\" : " + "\"" + user_id + "\"" + ",\n" +
                                        "    \"created_date\" : \"2019-04-27 11:44:29\",\n" +
                                        "    \"modifier_id\" : " + "\"" + user_id + "\"" + ",\n" +
                                        "    \"modified_date\" : \"2019-04-27 11:44:29\",\n" +
                                        "    \"user_id\" : " + "\"" + user_id + "\",\n" +
                                        "    \"team_type_id\" : " + "\"" + team_type_id + "\",\n" +
                                        "    \"length\" : 1,\n" +
                                        "    \"add_type\" : \"MONTHS\",\n" +
                                        "    \"expiry_date\" : \"\"\n" +
                                        "}";

                                JSONObject objectLicense = new JSONObject();
                                objectLicense = objectLicense.parseObject(sys_team_license);
                                // Saved to sys_team_license before the team is created; the team
                                // request itself sends an empty license_id.
                                mongoTemplate.save(objectLicense, "sys_team_license");

                                // The team is named after the store and tied to it through the new
                                // store's id.
                                JSONObject object = new JSONObject();
                                object.put("user_id", user_id);
                                object.put("team_type_id", team_type_id);
                                object.put("store_id", objectId.toString());
                                object.put("name", store_name);

                                object.put("license_id", "");

                                teamAgent.getData(object, "/team/create");
                            }

                        } else {

                            // 店铺已存在时更新对应的数据

                            Update update = new Update();

                            // An existing store is overwritten with the row's values, including
                            // creator_id and created_date, which are reset to the importing user
                            // and the current time.
                            update.set("store_code", store_code);

                            update.set("store_name", store_name);
                            update.set("province", province);
                            update.set("city", city);
                            update.set("district", district);
                            update.set("address", address);


                            //更新经纬度
                            if (StringUtils.isNotNull(store.get("latLng")) && StringUtils.isNotNull(province) && StringUtils.isNotNull(city) && StringUtils.isNotNull(district) && StringUtils.isNotNull(address)) {
                                String address1 = province + district + city + address;
                                TecentMapUtils tecentMapUtils = new TecentMapUtils();

                                String latLng = tecentMapUtils.getAddress(address1);
                                if (StringUtils.isNotNull(latLng)) {
                                    update.set("latLng", latLng);
                                }
                            }

                            update.set("telephone", telephone);

                            /**
                             * 店铺状态
                             * A正常  B停用 C关闭 D废弃 E待开业
                             */

                            if (status.equals("正常状态") || status.equals("开业")) {
                                // Same label-to-code mapping as for new stores; an unknown label
                                // writes no status, so the existing status stays.
                                update.set("status", "A");
                            } else if (status.equals("停用")) {
                                update.set("status", "B");
                            } else if (status.equals("关闭")) {
                                update.set("status", "C");
                            } else if (status.equals("废弃")) {
                                update.set("status", "D");
                            } else if (status.equals("待开业")) {
                                update.set("status", "E");
                            }


                            update.set("is_active", "Y");
                            update.set("corp_code", corpCode);
                            update.set("creator_id", userId);
                            update.set("modifier_id", userId);
                            update.set("created_date", current);
                            update.set("modified_date", current);

                            // The update targets the found document's store_id, so that field must
                            // be present on stores matched by code.
                            mongoTemplate.updateFirst(Query.query(Criteria.where("store_id").is(store.get("store_id").toString())), update, Store.class);


                            success_count++;

                            // 店铺还没有团队时自动创建团队

                            if ("Y".equals(is_create_team) || "是".equals(is_create_team)) {

                                // For an existing store a team is created only if no Team already
                                // references its store_id, so importing the same row again doesn't
                                // create duplicate teams.
                                Team team = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store.get("store_id").toString())), Team.class);

                                if (null == team) {

                                    DBObject dbObject = mongoTemplate.getCollection("def_team_param").findOne(new BasicDBObject("corp_code", corpCode));
                                    String user_id = dbObject.get("user_id").toString();
                                    String team_type_id = dbObject.get("team_type_id").toString();


                                    String sys_team_license = "\n" +
                                            "{\n" +
                                            "   \n" +
                                            "    \"is_active\" : \"Y\",\n" +
                                            "    \"creator_id\" : " + "\"" + user_id + "\"" + ",\n" +
                                            "    \"created_date\" : \"2019-04-27 11:44:29\",\n" +
                                            "    \"modifier_id\" : " + "\"" + user_id + "\"" + ",\n" +
                                            "    \"modified_date\" : \"2019-04-27 11:44:29\",\n" +
                                            "    \"user_id\" : " + "\"" + user_id + "\",\n" +
                                            "    \"team_type_id\" : " + "\"" + team_type_id + "\",\n" +
                                            "    \"length\" : 1,\n" +
                                            "    \"add_type\" : \"MONTHS\",\n" +
                                            "    \"expiry_date\" : \"\"\n" +
                                            "}";

                                    JSONObject objectLicense = new JSONObject();
                                    objectLicense = objectLicense.parseObject(sys_team_license);
                                    mongoTemplate.save(objectLicense, "sys_team_license");


                                    JSONObject object = new JSONObject();
                                    object.put("user_id", user_id);
                                    object.put("team_type_id", team_type_id);
                                    object.put("store_id", store.get("store_id").toString());
                                    object.put("name", store_name);

                                    object.put("license_id", "");
                                    teamAgent.getData(object, "/team/create");
                                }

                            }


                        }


                    }
                } else {
                    JSONObject object = new JSONObject();
                    object.put("store_code", store_code);
                    object.put("store_name", store_name);
                    object.put("fail_reason", "店铺地址不具体");
                    array.add(object);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("success_count", success_count);
            jsonObject.put("message", "导入成功");
            jsonObject.put("total", total);
            // The failure file is written only when some rows were rejected. The map gives each
            // column header and the JSON key it is read from, in order.
            if (array.size() > 0) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("店铺编号", "store_code");
                map.put("商品名称", "store_name");
                map.put("失败原因", "fail_reason");
                String url = mongodbUtils.exportFile(array, map, "input_fail");//导出失败记录文件
                // exportFile returns a CDN path that must be signed before the client can download
                // it.
                url = aliCDNUrlAuth.getAuthURLA(url);
                jsonObject.put("url", url);
            }

            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("导入成功").setData(jsonObject);
        } catch (Exception e) {

            // The localized exception message is returned under "e" next to the "导入失败" message, so
            // the client can see the cause.
            e.printStackTrace();
            JSONObject da = new JSONObject();
            da.put("message", "导入失败" + result);
            da.put("e", e.getLocalizedMessage());
            // 失败
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("导入失败").setData(da);
        }


    }


    //申请子团队
    @Override
    public DataResponse applyChildTeam(DataRequest request) {
        // Finds the corp's root team in def_team_param. Every other corp-level team (is_corp "Y")
        // created by the same user that is not yet listed in any team's child_teams gets a
        // join_child_team application from that team to the root team. A corp without
        // def_team_param throws NullPointerException at the first get.
        JSONObject data = request.getData();
        String corp_code_in = data.getString("corp_code");

        DBObject dbObject = mongoTemplate.getCollection("def_team_param").findOne(new BasicDBObject("corp_code", corp_code_in));

        String user_id = dbObject.get("user_id").toString();
        String team_id = dbObject.get("team_id").toString();
        String corp_code = dbObject.get("corp_code").toString();

        //申请子团队

        List<Team> teams = mongoTemplate.find(Query.query(Criteria.where("_id").ne(new ObjectId(team_id))
                .and("corp_code").is(corp_code)
                .and("is_corp").is("Y")
                .and("creator_id").is(user_id)
        ), Team.class);

        for (int i = 0; i < teams.size(); i++) {
            Team team = teams.get(i);
            String from_team_id = team.get_id().toString();

            // Matches any team whose child_teams array contains this team's id, so a team that is
            // already a child anywhere gets no new application.
            Query query = Query.query(Criteria.where("child_teams").in(new String[]{from_team_id}));
            Team team1 = mongoTemplate.findOne(query, Team.class);

            if (null == team1) {
                String type = "join_child_team";//申請加入孩子团队
                JSONObject object = new JSONObject();
                object.put("from_team_id", from_team_id);
                object.put("to_team_id", team_id);
                object.put("type", type);
                object.put("user_id", user_id);

                // The agent's result is only logged; failed applications don't stop the loop or
                // change the response.
                JSONObject jsonObject = teamAgent.getData(object, "/team/childTeamApply");//申请接口
                log.info("------" + team.getName() + jsonObject);
            }
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS);
    }




    /**
     * Works in two modes. With city_name it returns the corp's active stores in that city, each
     * with an is_visit flag for vip_id. Without city_name it returns the distinct cities of the
     * corp's active, status "A" stores, each as {"_id": city}, sorted by the pinyin of their first
     * character.
     */
    @Override
    public DataResponse queryStoreCity(DataRequest request) {
        JSONObject data = request.getData();
        String city_name = data.getString("city_name");
        String vip_id = data.getString("vip_id");
        String mini_appid = data.getString("mini_appid");
        String corp_code = miniVipService.getMiniCorp(mini_appid);
        List<JSONObject> storeList = new ArrayList<>();

        JSONObject object = new JSONObject();
        if (StringUtils.isNotNull(city_name)) {
            List<Store> store = mongoTemplate.find(Query.query(Criteria.where("city").is(city_name).and("is_active").is("Y").and("corp_code").is(corp_code)), Store.class);
            for (int i = 0; i < store.size(); i++) {
                // Each entry is parsed from Store.toString(), so that method's output must be
                // valid JSON for this to work.
                JSONObject storeInfo = JSONObject.parseObject(store.get(i).toString());
                String store_id = storeInfo.getString("store_id");
                String flag = "N";

                if (StringUtils.isNotNull(vip_id)) {
                    // The same test as queryVisit, one query per store: an active record for this
                    // VIP and store that ends at or after now.
                    Query query = new Query(Criteria.where("vip_id").is(vip_id).and("store_id").is(store_id).and("is_active").is("Y").and("end_time").gte(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATETIME_FORMAT_DATE_no)));
                    query.with(new Sort(Sort.Direction.DESC, "created_date"));

                    VisitRecords visitRecords = mongoTemplate.findOne(query, VisitRecords.class);
                    if (null != visitRecords) {
                        flag = "Y";
                    }
                }
                storeInfo.put("is_visit", flag);
                storeList.add(storeInfo);
            }

        } else {

            //更具条件进行查询
            DBCollection dbCollection = mongoTemplate.getCollection("def_store");
            BasicDBObject match = new BasicDBObject();

            BasicDBObject query = new BasicDBObject();
            query.put("is_active", "Y");
            query.put("status", "A");
            query.put("corp_code", corp_code);
            match.put("$match", query);
            // Groups by city and counts stores per city; only the city names are used below.
            DBObject groupField = new BasicDBObject("_id", "$city");

            groupField.put("counts", new BasicDBObject("$sum", 1));
            DBObject group = new BasicDBObject("$group", groupField);
            AggregationOutput output = dbCollection.aggregate(match, group);


            List<String> stringList = new ArrayList<>();
            for (DBObject dbObject : output.results()) {
                BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;
                String city = basicDBObject1.getString("_id");
                // Stores without a city form a group with a null _id, which is dropped here.
                if (null != city) {
                    stringList.add(city);
                }
            }


            String[] strings = new String[stringList.size()];
            for (int i = 0; i < stringList.size(); i++) {
                strings[i] = stringList.get(i);
            }
            // Arrays.asList returns a view backed by strings, so sorting strings on the next line
            // also reorders list.
            List<String> list = Arrays.asList(strings);
            Arrays.sort(strings, new PinyinComparator());
            for (int i = 0; i < list.size(); i++) {
                JSONObject object1 = new JSONObject();
                object1.put("_id", list.get(i));
                storeList.add(object1);
            }
        }
        object.put("message", storeList);
        return new DataResponse().setCode("0").setMsg("查询成功").setData(object);
    }

    /**
     * Orders strings by the Hanyu Pinyin of their first character only. A character with several
     * readings is compared by all its readings joined, with tone numbers, for example "bei3"
     * against "shang4". A first character with no pinyin, such as a Latin letter, compares as an
     * empty string and sorts before Chinese ones. An empty string throws
     * StringIndexOutOfBoundsException, and strings with the same first character compare equal and
     * keep their order.
     */
    public static class PinyinComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            char c1 = ((String) o1).charAt(0);
            char c2 = ((String) o2).charAt(0);
            return concatPinyinStringArray(PinyinHelper.toHanyuPinyinStringArray(c1)).
                    compareTo(concatPinyinStringArray(PinyinHelper.toHanyuPinyinStringArray(c2)));
        }

        /**
         * Joins every reading pinyin4j returns, so "chang2zhang3" and "zhang3chang2" would differ
         * by reading order; a null or empty array gives "".
         */
        private String concatPinyinStringArray(String[] pinyinArray) {
            StringBuffer pinyinSbf = new StringBuffer();
            if ((pinyinArray != null) && (pinyinArray.length > 0)) {
                for (int i = 0; i < pinyinArray.length; i++) {
                    pinyinSbf.append(pinyinArray[i]);
                }
            }
            return pinyinSbf.toString();
        }

    }


    /**
     * Runs a typed Spring Data aggregation on the named collection and maps each output document
     * to clazz.
     */
    public <T> List<T> findAggregateList(String collectionName, Aggregation aggregation, Class<T> clazz) {
        AggregationResults<T> aggregate = mongoTemplate.aggregate(aggregation, collectionName, clazz);
        return aggregate.getMappedResults();
    }

    /**
     * 用户进行预约
     *
     * @param dataRequest
     * @return
     */

    @Override
    public DataResponse visitStore(DataRequest dataRequest) {
        // Books a store visit. The record is saved first, then the WeChat template message is
        // sent, then the staff member is notified. An exception from the template call leaves the
        // method after the record is already saved, while a failed staff message is ignored. The
        // recipient is the VIP's own advisor if set, otherwise an R2000 user of the store,
        // otherwise any user of the store, otherwise no user_id at all.
        JSONObject data = dataRequest.getData();

        String current_time = TimeUtils.getTime(System.currentTimeMillis());
        // The payload is round-tripped through JSON text so that every matching field fills the
        // VisitRecords entity.
        VisitRecords visitRecords = JSONObject.parseObject(JSON.toJSONString(data), VisitRecords.class);

        String visit_time = data.getString("visit_time");
        // Same "start~end" split as modVisit, but text without "~" leaves start_time and end_time
        // as they came from the payload.
        if (StringUtils.isNotNull(visit_time)) {
            String[] strings = visit_time.split("~");
            if (strings.length > 1) {
                visitRecords.setStart_time(strings[0]);
                visitRecords.setEnd_time(strings[1]);
            }
        }

        visitRecords.setIs_active("Y");
        visitRecords.setCreated_date(current_time);
        visitRecords.setModified_date(current_time);
        mongoTemplate.save(visitRecords);

        sendAppiontentTemplate(dataRequest);

        /**
         * 提醒当前的销售顾问
         */

        String vip_id = data.getString("vip_id");
        String store_id = data.getString("store_id");

        // The VIP must exist; a missing record throws NullPointerException at getUser_id after the
        // booking is saved and the template message is sent.
        Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
        JSONObject param = new JSONObject();
        //顾客有绑定的专属销售顾问
        if (StringUtils.isNotNull(vip.getUser_id())) {
            param.put("user_id", vip.getUser_id());
        } else {

            //1.顾客类型的用户的专属销售顾问=》roletype 是 R2000
            User user = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id).and("role_type").is("R2000")), User.class);
            if (null != user) {
                param.put("user_id", user.getUser_id());
            } else {
                //2.取该门店下任一用户
                user = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), User.class);
                if (null != user) {
                    param.put("user_id", user.getUser_id());
                }
            }
        }
        param.put("type", "1");
        JSONObject message_content = new JSONObject();

        message_content.put("content", "你有顾客：" + vip.getVip_name() + " 手机号：" + vip.getVip_phone() + "成功预约到店");
        param.put("message_content", message_content);
        // Sending failures are deliberately swallowed, so the booking still returns "预约成功".
        try {
            messageAgent.getData(param, "/sysMessage/sendMessage");
        } catch (Exception ex) {

        }
        return new DataResponse().setMsg("预约成功").setCode("0").setStatus(Status.SUCCESS);

    }


    /**
     * 发送预约成功的
     */

    public void sendAppiontentTemplate(DataRequest dataRequest) {
        // Builds the appointment template message: date1 is the current time, phrase2 the store
        // name, thing3 the store address. It is sent to the VIP's mini-program openid under the
        // VIP's appid and opens the store detail page. Both the VIP and the store must exist.
        JSONObject object = dataRequest.getData();

        String vip_id = object.getString("vip_id");
        Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);

        String store_id = object.getString("store_id");
        Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Store.class);

        // Passing true makes the fastjson object keep insertion order, so the keywords are
        // serialized in the order they are added.
        JSONObject data = new JSONObject(true);

        JSONObject keyword1 = new JSONObject();
        keyword1.put("value", TimeUtils.getTime(System.currentTimeMillis()));
        data.put("date1", keyword1);

        JSONObject keyword2 = new JSONObject();
        keyword2.put("value", store.getStore_name());
        data.put("phrase2", keyword2);


        JSONObject keyword3 = new JSONObject();
        keyword3.put("value", store.getAddress());
        data.put("thing3", keyword3);


        DataRequest request = new DataRequest();


        JSONObject paramSend = new JSONObject();

        paramSend.put("mini_appid", vip.getMini_appid());
        paramSend.put("template_id", appointmentTemplateId);
        paramSend.put("openid", vip.getMini_openid());

        // The whole store, as text from Store.toString(), is passed in the page query string as
        // "item".
        paramSend.put("page", "pages/storeDetails/index?item=" + store.toString());
        paramSend.put("data", data);

        request.setData(paramSend);
        wechatAgent.callRest(request, "/wechat/mini/sendTemplateMessage");
    }

    /**
     * Lists the stores near a coordinate. The point is reverse-geocoded to a city; that city's
     * stores in the corp that have coordinates are sent to the distance service in one request;
     * each returned distance is matched back to its store by the coordinate text. Stores are
     * sorted nearest first, and each gets an is_visit flag for vip_id.
     */
    @Override
    public DataResponse queryNearStore(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String lat = data.getString("lat");
        String lng = data.getString("lng");
        String mini_appid = data.getString("mini_appid");
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(mini_appid)), Corp.class);

        // An unknown mini_appid leaves corp_code empty, and the query still runs with that empty
        // value.
        String corp_code = "";
        if (null != corp) {
            corp_code = corp.getCorp_code();
        }
        String vip_id = data.getString("vip_id");

        TecentMapUtils tecentMapUtils = new TecentMapUtils();
        // Expects result.address_component.city in the response; a different shape throws
        // NullPointerException on the next line.
        JSONObject object = tecentMapUtils.GeoCoords(lat + "," + lng);

        String city = object.getJSONObject("result").getJSONObject("address_component").getString("city");
        Query query = new Query();
        query.addCriteria(Criteria.where("city").is(city));
        query.addCriteria(Criteria.where("corp_code").is(corp_code));
        // nin with null and "" excludes stores whose latLng is missing, null or empty, since those
        // can't be sent to the distance service.
        query.addCriteria(Criteria.where("latLng").nin(null, ""));
        log.info("-附近门店--" + query);

        List<Store> storeList = mongoTemplate.find(query, Store.class);

        // With no candidate stores the distance service is never called and an empty list is
        // returned.
        if (storeList.size() == 0) {
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("storeList", storeList);
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(jsonObject1);
        }
        log.info("---门店---" + storeList);

        String from = lat + "," + lng;
        String to = "";
        for (int i = 0; i < storeList.size(); i++) {
            Store store = storeList.get(i);
            to = to + store.getLatLng() + ";";
        }
        // Drops the trailing separator: stores at "1,2" and "3,4" build "1,2;3,4;", which becomes
        // "1,2;3,4".
        to = to.substring(0, to.length() - 1);
        log.info("---from--to-" + from + "" + to);
        JSONObject jsonObject = tecentMapUtils.getDistance(from, to);
        log.info("-----" + jsonObject);
        JSONObject result = jsonObject.getJSONObject("result");
        JSONArray array = result.getJSONArray("elements");
        log.info(array.toJSONString());

        List<Store> stores = new ArrayList<>();

        for (int i = 0; i < array.size(); i++) {
            JSONObject object1 = array.getJSONObject(i);
            JSONObject objectTo = object1.getJSONObject("to");

            // The key is the returned lat and lng joined by a comma, so a store gets its distance
            // only if its stored latLng is exactly the same text; "39.90,116.30" stored and
            // "39.9,116.3" returned would not match.
            String latLng = objectTo.getString("lat") + "," + objectTo.getString("lng");
            String distance = object1.getString("distance");
            //1.获取所对应的latLng,distance=》是和name,img相结合
            Store object2 = new Store();
            object2.setLatLng(latLng);
            object2.setDistance(distance);
            stores.add(object2);
        }

        // Each element changes only its own Store, so the parallel map does not share state;
        // collect keeps the original order. Stores sharing one latLng all receive the same
        // distance.
        storeList = storeList.parallelStream().map(store -> {
            String latLng = store.getLatLng();
            for (int i = 0; i < stores.size(); i++) {
                if (stores.get(i).getLatLng().equals(latLng)) {
                    store.setDistance(stores.get(i).getDistance());
                }
            }
            return store;
        }).collect(Collectors.toList());
        // Distances are parsed as numbers; stores that got no distance sort last through
        // Double.MAX_VALUE.
        storeList = storeList.stream().sorted(Comparator.comparingDouble(store -> store.getDistance() == null ? Double.MAX_VALUE : Double.parseDouble(store.getDistance()))).collect(Collectors.toList());
        // Converted to JSON so that the is_visit flag, which Store doesn't have, can be added to
        // each entry.
        JSONArray array1 = JSONArray.parseArray(JSON.toJSONString(storeList));

        for (int i = 0; i < array1.size(); i++) {
            JSONObject object1 = array1.getJSONObject(i);
            String store_id = object1.getString("store_id");
            String flag = "N";
            if (StringUtils.isNotNull(vip_id)) {
                query = new Query(Criteria.where("vip_id").is(vip_id).and("store_id").is(store_id).and("is_active").is("Y").and("end_time").gte(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATETIME_FORMAT_DATE_no)));
                query.with(new Sort(Sort.Direction.DESC, "created_date"));

                VisitRecords visitRecords = mongoTemplate.findOne(query, VisitRecords.class);
                if (null != visitRecords) {
                    flag = "Y";
                }
            }
            object1.put("is_visit", flag);
        }
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("storeList", array1);
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(jsonObject1);
    }


    /**
     * 门店二维码
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse createMiniQrCode(HttpServletRequest request) {
        // Generates an unlimited mini-program code that opens pages/personal with store_code as
        // the scene. Corp and store code come from the request body, not the session. On SUCCESS
        // the returned URL is saved as miniQrCode on every store with that code in the corp; the
        // WeChat response is returned in every case.
        DataRequest dataRequest = DataRequest.getRequestPayload(request);//获得所属request中的json传递
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();

        String store_code = data.getString("store_code");
        String corp_code = data.getString("corp_code");

        JSONObject object = new JSONObject();
        // A corp_code with no Corp record throws NullPointerException at getMini_appid.
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);
        String miniAppId = corp.getMini_appid();
        object.put("mini_appid", miniAppId);
        object.put("page", "pages/personal");
        JSONObject scene_param = new JSONObject();
        scene_param.put("store_code", store_code);
        object.put("scene_param", scene_param);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setData(object);
        log.info(dataRequest1.toString());
        dataResponse = wechatAgent.callRest(dataRequest1, "/wechat/mini/getMiniQrcodeUnlimit");
        log.info(dataResponse.toString());
        // Compares the status by its string form, so only the exact SUCCESS value triggers the
        // database update.
        if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
            JSONObject object1 = dataResponse.getData();//求得响应的返回结果
            String url = object1.getString("url");//找到url对应的地址值
            Update update = new Update();
            update.set("miniQrCode", url);
            mongoTemplate.updateMulti(Query.query(Criteria.where("store_code").is(store_code).and("corp_code").is(corp_code))
                    , update, Store.class);//更新对应数据库中的表
            return dataResponse;
        }
        return dataResponse;
    }

    @Override
    public JSONArray queryAllCity(DataRequest dataRequest) {
        // Returns the distinct city names of the corp's status "A" stores, optionally limited to
        // an activity's non-empty store_array, ordered by the city_code taken from the first store
        // grouped into each city.
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String activityId = data.getString("activity_id");
        String corp_code = miniVipService.getMiniCorp(mini_appid);

        BasicDBObject match = new BasicDBObject();

        match.put("corp_code", corp_code);
        match.put("status", "A");
        if (StringUtils.isNotNull(activityId)) {
            Activity activity = activityService.getActivityById(activityId, false);
            JSONArray stores = activity.getStore_array();
            if (stores.size() > 0) {
                match.put("store_id", new BasicDBObject("$in", stores));
            }
        }

        BasicDBObject group = new BasicDBObject();
        group.put("_id", "$city");
        group.put("city_code", new BasicDBObject("$first", "$city_code"));
        group.put("store_type ", new BasicDBObject("$first", "$store_type"));

        BasicDBObject sort = new BasicDBObject("city_code", 1);
        sort.put("store_type",1);

        List<BasicDBObject> dbObjects = new ArrayList<>();
        dbObjects.add(new BasicDBObject("$match", match));
        dbObjects.add(new BasicDBObject("$group", group));
        dbObjects.add(new BasicDBObject("$sort", sort));

        AggregationOutput output = mongoTemplate.getCollection("def_store").aggregate(dbObjects);

        JSONArray array = new JSONArray();

        for (DBObject object : output.results()) {
            // Stores with no city form a null group, which is left out of the result.
            if (StringUtils.isNotNull(object.get("_id"))) {
                String city = object.get("_id").toString();

                array.add(city);
            }
        }
        return array;
    }


    @Override
    public JSONArray queryAllProvince(DataRequest dataRequest) {
        // Returns each province that has status "A" stores in the corp, ordered by province_code,
        // together with its cities. An optional search_value matches either level: a province
        // whose name matches lists all of its cities, while a province that matches only through a
        // city lists just the matching cities.
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String searchValue = data.getString("search_value");
        String corp_code = miniVipService.getMiniCorp(mini_appid);

        BasicDBObject match = new BasicDBObject();

        match.put("corp_code", corp_code);
        match.put("status", "A");
        // $ne null excludes both missing and null province values, so the _id of each group below
        // is never null and toString is safe.
        match.put("province", new BasicDBObject("$ne", null));
        if (StringUtils.isNotNull(searchValue)) {
            BasicDBList dbList = new BasicDBList();
            dbList.add(new BasicDBObject("city", new BasicDBObject("$regex", searchValue)));
            dbList.add(new BasicDBObject("province", new BasicDBObject("$regex", searchValue)));

            match.put("$or", dbList);
        }

        BasicDBObject group = new BasicDBObject();
        group.put("_id", "$province");
        group.put("province_code", new BasicDBObject("$first", "$province_code"));

        BasicDBObject sort = new BasicDBObject("province_code", 1);
        List<BasicDBObject> dbObjects = new ArrayList<>();

        dbObjects.add(new BasicDBObject("$match", match));
        dbObjects.add(new BasicDBObject("$group", group));
        dbObjects.add(new BasicDBObject("$sort", sort));

        // The outer aggregation uses a server cursor, so mutating the same match and group objects
        // inside the loop doesn't affect the province results already requested.
        AggregationOptions build = AggregationOptions.builder().outputMode(AggregationOptions.OutputMode.CURSOR).build();
        Cursor cursor = mongoTemplate.getCollection("def_store").aggregate(dbObjects, build);
        JSONArray array = new JSONArray();

        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String province = object.get("_id").toString();

            JSONObject provinceObj = new JSONObject();
            JSONArray citys = new JSONArray();
            // 复用管道，按当前省份分组出城市
            match.put("province", province);

            group.put("_id", "$city");

            AggregationOutput output1 = mongoTemplate.getCollection("def_store").aggregate(dbObjects);
            for (DBObject object1 : output1.results()) {
                // A null city group, from stores without a city, is left out of the province's
                // city list.
                if (StringUtils.isNotNull(object1.get("_id"))) {

                    String city = object1.get("_id").toString();

                    citys.add(city);
                }
            }
            provinceObj.put("province", province);
            provinceObj.put("city", citys);
            array.add(provinceObj);
        }
        return array;
    }

    /**
     * Turns a lone "?" into an empty string and returns any other value, including null,
     * unchanged.
     */
    private String getValue(String value) {
        return "?".equals(value) ? "" : value;
    }

    /**
     * Geocodes one sample address with TecentMapUtils and logs the coordinate string it returns.
     */
    public static void main(String[] args){
        String address = "示例省示例市示例区示例路1号";
        TecentMapUtils tecentMapUtils = new TecentMapUtils();
        String latLng = tecentMapUtils.getAddress(address);
        log.info(latLng);
    }

    @Override
    public DataResponse storeAddTeam(HttpServletRequest httpServletRequest) {

        // Creates teams for a comma-separated list of store ids within the session corp. "a,b"
        // gives two calls, "a,,b" also passes an empty id, and split drops trailing empties, so
        // "a,b," gives two calls.
        DataRequest dataRequest = DataRequest.getRequestPayload(httpServletRequest);
        JSONObject data = dataRequest.getData();
        String corpCode = httpServletRequest.getSession().getAttribute("corp_code").toString();

        String storeIds = data.getString("store_ids");
        // Only a missing or empty store_ids is rejected; the ids themselves are not checked here.
        if (StringUtils.isNull(storeIds)) {
            throw new ServiceException("创建团队的关联店铺不存在!");

        }
        String[] storeIdArray = storeIds.split(",");

        for (String storeId : storeIdArray) {
            // Each store's failure is swallowed so the remaining stores are still processed, and
            // the response is SUCCESS however many calls fail.
            try {
                teamManagementService.storeAddTeam(corpCode, storeId);
            } catch (Exception e) {}

        }



        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }



}
