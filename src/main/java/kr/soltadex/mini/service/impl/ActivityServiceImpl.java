/*
 * Backs the activity endpoints with MongoDB collections: def_activity holds the activities,
 * def_activity_join_record holds group and presell participation, and def_order, def_vip,
 * def_team_product and def_user are read and updated alongside them. Merchants create, list, edit,
 * soft-delete, terminate and show or hide activities. The start, end, group-expiry and unlock
 * transitions run later as jobs registered through jobUtils, each keyed by an id plus a "pre"
 * name; removeSchedule and editSchedule calls elsewhere depend on those same keys. Buyers view an
 * activity through activityInfoByVip, and checkActivityOrder validates an order before it is
 * placed. After the order, createActivityJoinRecord opens or extends a join record, which leads to
 * commission calculation or a refund. Buyer identity is resolved in three steps: processFansInfo
 * or getVipidByOpenid finds the vip for an open id, a profile is cached in Redis, and bingVip
 * reads that cache.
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
import com.mongodb.WriteResult;

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.common.feignclient.OrderService;
import kr.soltadex.business.common.feignclient.WeixinPayService;
import kr.soltadex.business.entity.Captcha;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.activity.Activity;
import kr.soltadex.business.entity.activity.ActivityJoinRecord;
import kr.soltadex.business.entity.data.TeamNews;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.MD5Util;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.ActivityService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.JobUtils;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.ProductRedisUtils;
import kr.soltadex.mini.service.common.TeamUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.mini.service.common.WechatUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that every request thread shares. The fields are injected collaborators plus
 * configuration, and no method stores per-request state in them.
 */
@Service
public class ActivityServiceImpl implements ActivityService {

    private static final Logger log = LoggerFactory.getLogger(ActivityServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    JobUtils jobUtils;

    @Autowired
    TeamUtils teamUtils;

    @Autowired
    UserUtils userUtils;

    @Autowired
    WechatUtils wechatUtils;

    @Autowired
    OrderService orderService;

    @Autowired
    WeixinPayService weixinPayService;

    @Autowired
    TeamAgent teamAgent;

    @Autowired
    DataAgent dataAgent;

    @Autowired
    RedisClient redisClient;

    @Autowired
    ProductRedisUtils productRedisUtils;

    @Autowired
    ProductManagementService productManagementService;

    @Autowired
    UserAgent userAgent;

    /**
     * Base URL prefixed to every share link and detail URL built in this class.
     */
    @Value("${web.domain}")
    String domain;

    /**
     * Fills the appid slot of the OAuth URL template and is also returned to clients in
     * join-record and order views.
     */
    @Value("${public.appid}")
    String app_id;

    /**
     * Fills the component_appid slot of the OAuth URL template.
     */
    @Value("${component.appid}")
    String component_appid;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * WeChat OAuth authorize URL template whose angle-bracket placeholders are filled with
     * String.replace. redirect_uri must be URL-encoded before it is substituted, as getShareUrl
     * does. activityListByTeam fills every slot except redirect_uri.
     */
    final String wei_openId_url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=<appid>&redirect_uri=<redirect_uri>&response_type=code&scope=<scope>&state=<state>&component_appid=<component_appid>#wechat_redirect";

    /**
     * 新增活动
     */
    @Override
    public DataResponse addActivity(JSONObject data) {
        DataResponse dataResponse = new DataResponse();
        // Every time check in this method compares strings with compareTo. That ordering is only
        // correct when start_time, end_time and the rest times use the same fixed-width format as
        // this value.
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String user_id = data.getString("user_id");
        // The Activity is bound from the whole payload, so any mapped field the client sends is
        // stored. The server then overwrites the id, status and audit fields below.
        Activity activity = JSONObject.toJavaObject(data, Activity.class);
        JSONObject user_param = new JSONObject();
        user_param.put("user_id", user_id);

        // Read here so the background news thread below can capture it; the anonymous Runnable
        // needs an effectively final local.
        JSONArray team_array = activity.getTeam_array();
        // Equal start and end times are rejected as well, because compareTo returns 0 for them.
        if (activity.getStart_time().compareTo(activity.getEnd_time()) >= 0) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动结束时间必须大于开始时间");
        }
        if (activity.getEnd_time().compareTo(now) <= 0) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动结束时间必须大于当前时间");
        }
        // The id is generated before the insert so the scheduled jobs and the news items can
        // reference it as a string.
        ObjectId activity_id = new ObjectId();
        activity.set_id(activity_id);
        // Status "0" means not started. It becomes "1" once the start time passes; terminate sets
        // "2", which checkActivityOrder treats as expired.
        activity.setActivity_status("0");
        activity.setCreated_date(now);
        activity.setModified_date(now);
        activity.setCreator_id(user_id);
        activity.setModifier_id(user_id);
        // The document is inserted before any job is scheduled. A scheduling failure below
        // therefore leaves the activity stored.
        mongoTemplate.insert(activity);

        // One JSON object is reused for every job, with only pre and cron changed between calls.
        // Each job is identified by activity id plus pre, and removeActivity, editActivity and
        // terminate remove or edit jobs by that same pair. Any exception in this block is only
        // printed, so jobs after the failing call are not created and the method still reports
        // success.
        try {
            JSONObject start = new JSONObject();
            start.put("id", activity.get_id().toString());
            start.put("user_id", user_id);
            start.put("pre", "startActivity");
            start.put("cron", activity.getStart_time());
            start.put("class_name", "ActivityJob");
            // If the start time has already passed, no startActivity job is created. Instead the
            // stored activity is switched straight to running status "1".
            if (activity.getStart_time().compareTo(now) < 0) {
                Query query = new Query();
                query.addCriteria(Criteria.where("_id").is(activity_id));
                Update update = new Update();
                update.set("activity_status", "1");
                update.set("modified_date", now);
                update.set("modifier_id", user_id);
                mongoTemplate.upsert(query, update, "def_activity");
            } else {
                jobUtils.createSchedule(start);
            }

            // The endActivity job is always registered, even when the start time was already in
            // the past.
            start.put("pre", "endActivity");
            start.put("cron", activity.getEnd_time());
            jobUtils.createSchedule(start);

            String activity_type = activity.getActivity_type();
            // Presell activities get two more jobs, keyed restEndTime and restStartTime, for the
            // balance-payment window.
            if (activity_type.equals("presell")) {
                start.put("pre", "restEndTime");
                start.put("cron", activity.getRest_end_time());
                jobUtils.createSchedule(start);

                start.put("pre", "restStartTime");
                start.put("cron", activity.getRest_start_time());
                jobUtils.createSchedule(start);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The news fan-out runs on a new thread so the response does not wait for it. Only group
        // activities produce news, and exceptions thrown inside run are not caught by the try
        // around thread.start().
        Runnable sendNews = new Runnable() {
            @Override
            public void run() {
                if ("group".equals(activity.getActivity_type())) {
                    // The news payload is the activity's toString output parsed as JSON. _id is
                    // replaced by a string activity_id, and the detail page base URL is added.
                    JSONObject activity_obj = JSONObject.parseObject(activity.toString());
                    activity_obj.remove("_id");
                    activity_obj.put("activity_id", activity.get_id().toString());
                    activity_obj.put("detail_url", domain + "/m/activity/activity_detail/");
                    BasicDBList team_list = new BasicDBList();
                    // Expands targets into team ids. An entry with is_send_child "N" contributes
                    // only its own t_id; any other value contributes the list
                    // teamUtils.getChildTeams returns for it instead.
                    for (int i = 0; i < team_array.size(); i++) {
                        if ("N".equals(team_array.getJSONObject(i).getString("is_send_child"))) {
                            team_list.add(team_array.getJSONObject(i).getString("t_id"));
                        } else {
                            List<String> teams = teamUtils.getChildTeams(team_array.getJSONObject(i).getString("t_id"), "Y", "Y");
                            team_list.addAll(teams);
                        }
                    }
                    BasicDBList product_list = new BasicDBList();
                    JSONArray product_array = activity.getProducts();
                    for (int i = 0; i < product_array.size(); i++) {
                        product_list.add(product_array.getJSONObject(i).getString("product_id"));
                    }
                    // Only teams whose def_team_product link to one of the activity's products has
                    // status "1" receive news. One news item is posted per matching link row, so a
                    // team linked to two of the products gets two items.
                    BasicDBObject query = new BasicDBObject();
                    query.put("team_id", new BasicDBObject("$in", team_list));
                    query.put("product_id", new BasicDBObject("$in", product_list));
                    query.put("status", "1");
                    DBCursor cursor = mongoTemplate.getCollection("def_team_product").find(query);
                    while (cursor.hasNext()) {
                        String team_id = cursor.next().get("team_id").toString();
                        TeamNews news = new TeamNews();
                        news.setNews_type("addActivity");
                        news.setTeam_id(team_id);
                        news.setUser_id(user_id);
                        JSONObject news_obj = JSON.parseObject(news.toString());
                        news_obj.put("news_value", activity_obj);
                        // Each news item is posted to the data service's /data/teamNews/add path,
                        // with the activity under news_value.
                        dataAgent.getData(news_obj, "/data/teamNews/add");
                    }
                }
            }
        };
        // Only a failure to start the thread is logged here. The insert and the job scheduling
        // have already happened by this point.
        try {
            Thread thread = new Thread(sendNews);
            thread.start();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }
        JSONObject result = new JSONObject();
        result.put("message", "新增成功");
        return dataResponse.setData(result).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse activityList(HttpServletRequest request) {
        // Paginated list of the caller's active activities. The caller's identity and role come
        // from the HTTP session, which must hold user_id, role and corp_code, or toString throws.
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // page_num and page_size are unboxed to int, so both are required. page_num is zero-based:
        // page 2 with size 10 skips 20 documents. page_size must be non-zero because it is a
        // divisor below.
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");

        DataResponse dataResponse = new DataResponse();
        String user_id = request.getSession().getAttribute("user_id").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DBCollection collection_a = mongoTemplate.getCollection("def_activity");
        // The client filter array is turned into a Mongo query by mongodbUtils.changeConditionTMC;
        // this method then adds scope and is_active.
        BasicDBObject dbObject = mongodbUtils.changeConditionTMC(filter);
        // Role R4000 with a corp_code sees every activity of that corp. Everyone else sees only
        // the activities they created.
        if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            dbObject.put("corp_code", corp_code);
        } else {
            dbObject.put("creator_id", user_id);
        }
        dbObject.put("is_active", "Y");
        // Newest first by created_date, then skip and limit for the requested page.
        DBCursor cursor = collection_a.find(dbObject).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        // DBCursor.count() ignores skip and limit, so this is the total number of matches, not the
        // page size.
        int count = cursor.count();
        int pages = 0;
        // Ceiling division: 25 matches with size 10 gives 2 remainder 5, so 3 pages. 20 matches
        // gives exactly 2.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // The ObjectId is swapped for a plain string "id" so the JSON output carries a simple
            // value.
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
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
     * Returns a single activity with its products enriched. getActivityById is called with is_auth
     * true, so a relative pre_heat_image comes back as a signed URL.
     */
    @Override
    public DataResponse activityInfo(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");

        DataResponse dataResponse = new DataResponse();
        Activity activity = getActivityById(id, true);
        if (activity != null) {
            // The stored product entries are replaced by
            // productManagementService.getProductsInfo(products, true); only the response object
            // changes, not the database.
            if (StringUtils.isNotNull(activity.getProducts())) {
                JSONArray products = activity.getProducts();
                products = productManagementService.getProductsInfo(products, true);
                activity.setProducts(products);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", activity);
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        }
        // Reached only when no document has the id. An id that is not a valid ObjectId string
        // throws from the ObjectId constructor instead.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("info", "活动不存在");
        return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(jsonObject);
    }

    /**
     * Soft-deletes activities by setting is_active "N", either one by id or many by filter. The
     * start and end jobs are removed first so they do not fire for a deleted activity.
     */
    @Override
    public DataResponse removeActivity(JSONObject data) {
        String id = data.getString("id");
        JSONArray filter = data.getJSONArray("filter");
        String user_id = data.getString("user_id");
        log.info("=======removeActivity:" + data.toString());
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_a = mongoTemplate.getCollection("def_activity");
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        BasicDBObject update_value = new BasicDBObject();
        update_value.put("modified_date", now);
        update_value.put("modifier_id", user_id);
        update_value.put("is_active", "N");
        BasicDBObject update = new BasicDBObject("$set", update_value);

        BasicDBObject dbObject = new BasicDBObject();
        // The id path takes priority whenever id is present, even if a filter is also sent.
        if (StringUtils.isNotNull(id)) {
            dbObject.put("_id", new ObjectId(id));
            // Loaded without image signing. If no activity exists, both checks are skipped and the
            // update below matches nothing, so the response reports count 0.
            Activity activity = getActivityById(id, false);
            if (activity != null) {
                String activity_status = activity.getActivity_status();
                // A running activity (status "1") cannot be deleted, and only its creator may
                // delete it. user_id must be present because equals is called on it.
                if (activity_status.equals("1")) {
                    JSONObject result = new JSONObject();
                    result.put("message", "活动执行中，不可以删除");
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(result).setMsg("活动执行中，不可以删除");
                } else if (!user_id.equals(activity.getCreator_id())) {
                    JSONObject result = new JSONObject();
                    result.put("message", "只有活动创建人，才可以删除");
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(result).setMsg("只有活动创建人，才可以删除");
                }
            }
            // The jobs are removed before the document update. If the update then fails, the
            // activity stays active without its start and end jobs.
            jobUtils.removeSchedule(id, "startActivity");
            jobUtils.removeSchedule(id, "endActivity");
            // A single-document update. writeResult.getN() reports 1 when the id matched, 0
            // otherwise.
            WriteResult writeResult = collection_a.update(dbObject, update);
            JSONObject result = new JSONObject();
            result.put("count", writeResult.getN());
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("删除成功").setData(result);
        } else if (StringUtils.isNotNull(filter)) {
            // In filter mode, running activities and activities created by others are excluded by
            // the query itself. They are silently skipped rather than rejected.
            dbObject = mongodbUtils.changeConditionTMC(filter);
            log.info("=======activityList" + dbObject.toString());
            dbObject.put("activity_status", new BasicDBObject("$ne", "1"));
            dbObject.put("creator_id", user_id);
            // The same query drives both the job removal loop and the multi-update below, so
            // exactly the matched activities lose their jobs.
            DBCursor activitys = collection_a.find(dbObject);
            while (activitys.hasNext()) {
                String activity_id = activitys.next().get("_id").toString();
                jobUtils.removeSchedule(activity_id, "startActivity");
                jobUtils.removeSchedule(activity_id, "endActivity");
            }

            // Arguments are upsert false and multi true, so every matching document is
            // soft-deleted and none is created.
            WriteResult writeResult = collection_a.update(dbObject, update, false, true);
            JSONObject result = new JSONObject();
            result.put("count", writeResult.getN());
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("删除成功").setData(result);
        } else {
            JSONObject result = new JSONObject();
            result.put("message", "删除条件有误，请重试");
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(result).setMsg("删除条件有误，请重试");
        }
    }

    /**
     * Applies a partial update from info to one activity and keeps its scheduled jobs in step with
     * changed start and end times.
     */
    @Override
    public DataResponse editActivity(JSONObject data) {
        String id = data.getString("id");
        JSONObject info = data.getJSONObject("info");
        String user_id = data.getString("user_id");
        DataResponse dataResponse = new DataResponse();
        JSONObject result = new JSONObject();

        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        // Loaded without signing, so stored values such as pre_heat_image are compared as raw
        // stored values.
        Activity activity = getActivityById(id, false);
        if (activity != null) {
            Query query_a = new Query();
            query_a.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            Update update = new Update();
            update.set("modified_date", now);
            update.set("modifier_id", user_id);
            String activity_status = activity.getActivity_status();
            // While running, only products may change, and any other keys in info are ignored. A
            // running-activity edit without a products key is rejected.
            if (activity_status.equals("1")) {
                if (!info.containsKey("products")) {
                    result.put("message", "活动执行中，不可以修改");
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(result).setMsg("活动执行中，不可以修改");
                }
                update.set("products", info.get("products"));
            } else {
                // When not running, every key in info is copied except the four protected ones.
                // For info {activity_theme, creator_id}, only activity_theme is set.
                for (String key : info.keySet()) {
                    if ("creator_id".equals(key) || "corp_code".equals(key) || "activity_status".equals(key) || "is_active".equals(key)) {
                        continue;
                    }
                    update.set(key, info.get(key));
                }
            }
            JSONObject user_param = new JSONObject();
            user_param.put("user_id", user_id);

            JSONArray team_array = activity.getTeam_array();
            String start_time = activity.getStart_time();
            String end_time = activity.getEnd_time();
            try {
                // info's start_time and end_time are read here in both branches. Any exception in
                // this try is only printed and the update below is still written, so a missing
                // start_time skips these checks and the job edits.
                if (info.getString("start_time").compareTo(info.getString("end_time")) >= 0) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动结束时间必须大于开始时间");
                }
                // The end-time check runs only when an end_time is supplied.
                if (StringUtils.isNotNull(info.getString("end_time")) && info.getString("end_time").compareTo(now) <= 0) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动结束时间必须大于当前时间");
                }
                // A changed start time that is already past marks the activity running and writes
                // the update immediately, then drops the pending start job. A future start time
                // reschedules the job instead.
                if (!start_time.equals(info.getString("start_time"))) {
                    if (info.getString("start_time").compareTo(now) < 0) {
                        update.set("activity_status", "1");
                        mongoTemplate.upsert(query_a, update, "def_activity");
                        jobUtils.removeSchedule(id, "startActivity");
                    } else {
                        jobUtils.editSchedule(id, "startActivity", info.getString("start_time"));
                    }
                }
                // A changed end time reschedules the endActivity job to the new value.
                if (!end_time.equals(info.getString("end_time"))) {
                    jobUtils.editSchedule(id, "endActivity", info.getString("end_time"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            log.info("modify activity update:" + update.toString());
            // Writes the collected fields. In the past-start path the same set operations are
            // written a second time, with the same result.
            mongoTemplate.upsert(query_a, update, "def_activity");
            result.put("message", "修改成功");
            return dataResponse.setData(result).setStatus(Status.SUCCESS).setCode("0");
        }
        result.put("message", "活动不存在");
        return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(result).setMsg("活动不存在");
    }

    /**
     * Lists the child teams of team_id that carry at least one of the given products, then
     * resolves those team ids through teamAgent.
     */
    @Override
    public DataResponse getChildTeamByProduct(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String team_id = data.getString("team_id");
        String product_id = data.getString("product_id");
        if (StringUtils.isNull(product_id)) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("请先选择活动商品");
        }
        if (StringUtils.isNull(team_id)) {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("请先选择活动团队");
        }
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        // The flags passed here are "N","Y", whereas addActivity passes "Y","Y" when it expands
        // teams for news.
        List<String> teams = teamUtils.getChildTeams(team_id, "N", "Y");
        BasicDBList team_list = new BasicDBList();
        for (int i = 0; i < teams.size(); i++) {
            team_list.add(teams.get(i));
        }
        List<String> new_list = new ArrayList<>();
        BasicDBObject query = new BasicDBObject();
        query.put("team_id", new BasicDBObject("$in", team_list));
        if (StringUtils.isNotNull(product_id)) {
            // A comma-separated product_id becomes an $in list; for "p1,p2" the query is
            // product_id $in [p1, p2]. A single id becomes an equality match.
            if (product_id.contains(",")) {
                String product_ids[] = product_id.split(",");
                BasicDBList dbList = new BasicDBList();
                for (int i = 0; i < product_ids.length; i++) {
                    dbList.add(product_ids[i]);
                }
                query.put("product_id", new BasicDBObject("$in", dbList));
            } else {
                query.put("product_id", product_id);
            }
        }
        // One team id is added per matching def_team_product row, so a team linked to several of
        // the products appears more than once in ids.
        DBCursor cursor = collection_tp.find(query);
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String p_team_id = object.get("team_id").toString();
            new_list.add(p_team_id);
        }

        // The list field of the team service's /team/queryTeamsById response is passed through as
        // this response's list.
        JSONObject param = new JSONObject();
        param.put("ids", new_list);
        JSONObject teams_result = teamAgent.getData(param, "/team/queryTeamsById");
        JSONArray array = teams_result.getJSONArray("list");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Ends an activity early for its creator or a role R4000 user. For group activities it also
     * closes the open join records and refunds their buyers.
     */
    @Override
    public DataResponse terminate(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");

        DataResponse dataResponse = new DataResponse();
        // Session attributes user_id and role are required; a missing attribute throws on
        // toString.
        String user_id = request.getSession().getAttribute("user_id").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        JSONObject jsonObject = new JSONObject();
        Activity activity = getActivityById(id, false);
        if (activity == null) {
            jsonObject.put("info", "活动不存在");
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动不存在").setData(jsonObject);
        } else if (user_id.equals(activity.getCreator_id()) || "R4000".equals(role_type)) {
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(id));
            BasicDBObject update = new BasicDBObject();
            // Status "2" marks the activity finished, and end_time is overwritten with the current
            // time. The endActivity job is then removed because the activity is already over.
            update.put("activity_status", "2");
            update.put("end_time", TimeUtils.getCurrentTimeInString());
            mongoTemplate.getCollection("def_activity").update(query, new BasicDBObject("$set", update));
            jobUtils.removeSchedule(id, "endActivity");

            // Group only: every join record still forming (status "0") loses its endGroup and
            // unlock jobs, and each buyer's order is sent for refund.
            if ("group".equals(activity.getActivity_type())) {
                BasicDBObject query_ajr = new BasicDBObject();
                query_ajr.put("activity_id", id);
                query_ajr.put("status", "0");
                DBCursor cursor = mongoTemplate.getCollection("def_activity_join_record").find(query_ajr);
                BasicDBList refund_failed = new BasicDBList();
                String refund_msg = null;
                while (cursor.hasNext()) {
                    DBObject object = cursor.next();
                    String record_id = object.get("_id").toString();
                    jobUtils.removeSchedule(record_id, "endGroup");
                    jobUtils.removeSchedule(record_id, "unlock");
                    JSONArray buyers = JSONArray.parseArray(object.get("buyers").toString());
                    for (int i = 0; i < buyers.size(); i++) {
                        JSONObject buyer = buyers.getJSONObject(i);
                        String order_id = buyer.getString("order_id");
                        try {
                            // A refund number is the order id plus "--" plus five random lowercase
                            // alphanumerics. For order A1 it looks like A1--x7k2p, so repeated
                            // attempts get distinct numbers.
                            String out_refund_no = order_id + "--" + RandomStringUtils.randomAlphanumeric(5).toLowerCase();
                            JSONObject param = new JSONObject();
                            param.put("order_id", order_id);
                            param.put("out_refund_no", out_refund_no);
                            DataRequest request1 = new DataRequest();
                            request1.setSign("");
                            request1.setData(param);
                            DataResponse response = weixinPayService.getData("/weixinOrder/refund", request1);
                            log.info("======活动结束后退款" + order_id + response.toJSONObject());
                            // A failed or throwing refund adds the record's _id to refund_failed.
                            // Only the last failure message is kept.
                            if (!Status.SUCCESS.equals(response.getStatus())) {
                                refund_failed.add(object.get("_id"));
                                refund_msg = response.getMsg();
                            }
                        } catch (Exception e) {
                            log.info("======活动结束后退款异常" + e.getLocalizedMessage());
                            e.printStackTrace();
                            refund_failed.add(object.get("_id"));
                            refund_msg = e.getLocalizedMessage();
                        }
                    }
                }
                // The query is reused with a $nin on refund_failed. Only records whose refunds all
                // succeeded move to status "-1", and the others stay "0". For records R1 and R2
                // where one buyer of R2 fails, only R1 is updated.
                BasicDBObject update_ajr = new BasicDBObject();
                update_ajr.put("status", "-1");
                query_ajr.put("_id", new BasicDBObject("$nin", refund_failed));
                mongoTemplate.getCollection("def_activity_join_record").update(query_ajr, new BasicDBObject("$set", update_ajr), false, true);
                // If any refund failed, FAILED is returned with the last message, although the
                // activity is already terminated and the other records are closed.
                if (refund_msg != null) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(refund_msg);
                }
            } else if ("presell".equals(activity.getActivity_type())) {

            }
            jsonObject.put("message", "操作成功");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } else {
            jsonObject.put("info", "只有创建人或企业管理员才可以执行此操作");
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("只有创建人或企业管理员才可以执行此操作").setData(jsonObject);
        }
    }

    /**
     * Sets can_mini_show on a set of activities, chosen either by explicit ids or by a filter
     * scoped to the caller's teams.
     */
    @Override
    public DataResponse setShow(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String activity_id = data.getString("activity_id");
        JSONArray filter = data.getJSONArray("filter");
        String can_mini_show = data.getString("can_mini_show");
        DBCollection collection = mongoTemplate.getCollection("def_activity");
        BasicDBObject update_obj = new BasicDBObject();
        // can_mini_show is written only when supplied. The modified_date and modifier fields are
        // always written, so a call without it still touches the matched documents.
        if (StringUtils.isNotNull(can_mini_show)) {
            update_obj.put("can_mini_show", can_mini_show);
        }
        update_obj.put("modified_date", TimeUtils.getCurrentTimeInString());
        update_obj.put("modifier", user_id);
        BasicDBObject update = new BasicDBObject("$set", update_obj);
        try {
            BasicDBObject query = new BasicDBObject();
            // Comma-separated ids are converted to ObjectIds; an invalid one throws and is
            // returned as FAILED by the catch below.
            if (StringUtils.isNotNull(activity_id)) {
                BasicDBList ids = new BasicDBList();
                String activity_ids[] = activity_id.split(",");
                for (int i = 0; i < activity_ids.length; i++) {
                    ids.add(new ObjectId(activity_ids[i]));
                }
                query.put("_id", new BasicDBObject("$in", ids));
                // The same scope rule as activityList: role R4000 with a corp_code acts on the
                // whole corp, and anyone else only on activities they created.
                if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
                    query.put("corp_code", corp_code);
                } else {
                    query.put("creator_id", user_id);
                }
            } else {
                // Filter mode matches active activities that target one of the session teams
                // directly (is_send_child "N"), or that target a parent of those teams
                // (is_send_child "Y"). It also matches activities with an empty team_array.
                query = mongodbUtils.changeConditionTMC(filter);
                BasicDBList team = new BasicDBList();
                BasicDBList p_ids = teamUtils.getParentTeamIds(dbList);
                BasicDBObject notchild_team_query = new BasicDBObject();
                notchild_team_query.put("t_id", new BasicDBObject("$in", dbList));
                notchild_team_query.put("is_send_child", "N");
                team.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", notchild_team_query)));
                BasicDBObject child_team_query = new BasicDBObject();
                child_team_query.put("t_id", new BasicDBObject("$in", p_ids));
                child_team_query.put("is_send_child", "Y");
                team.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", child_team_query)));

                // {team_array: []} matches only documents whose team_array is exactly an empty
                // array.
                team.add(new BasicDBObject("team_array", new BasicDBList()));
                query.put("$or", team);
                query.put("is_active", "Y");
            }
            // A multi update without upsert. The reply states how many documents matched.
            WriteResult rs = collection.update(query, update, false, true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "成功设置" + rs.getN() + "条");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getMessage());
        }
    }

    /**
     * Paginated list of the activities a team may promote, with enriched products, display type
     * labels and share URL parts.
     */
    @Override
    public DataResponse activityListByTeam(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");
        // Same paging rule as activityList: zero-based page_num and a required, non-zero
        // page_size.
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");

        DataResponse dataResponse = new DataResponse();
        DBCollection collection_a = mongoTemplate.getCollection("def_activity");
        try {
            BasicDBObject query = new BasicDBObject();
            String activity_status = data.getString("activity_status");
            String search_value = data.getString("search_value");
            if (StringUtils.isNotNull(activity_status)) {
                query.put("activity_status", activity_status);
            }
            // search_value is used as a raw regular expression, so "a.b" also matches "axb".
            if (StringUtils.isNotNull(search_value)) {
                query.put("activity_theme", new BasicDBObject("$regex", search_value));
            }
            // An activity belongs to the team if any $or branch holds: the team is in child_teams
            // or is create_team, the team is targeted directly with is_send_child "N", a parent is
            // targeted with is_send_child "Y", or team_array is empty.
            BasicDBList team = new BasicDBList();
            team.add(new BasicDBObject("child_teams", team_id));
            team.add(new BasicDBObject("create_team", team_id));
            BasicDBObject notchild_team_query = new BasicDBObject();
            notchild_team_query.put("t_id", team_id);
            notchild_team_query.put("is_send_child", "N");
            team.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", notchild_team_query)));
            BasicDBList dbList = new BasicDBList();
            dbList.add(team_id);
            BasicDBList p_ids = teamUtils.getParentTeamIds(dbList);
            BasicDBObject child_team_query = new BasicDBObject();
            child_team_query.put("t_id", new BasicDBObject("$in", p_ids));
            child_team_query.put("is_send_child", "Y");
            team.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", child_team_query)));

            team.add(new BasicDBObject("team_array", new BasicDBList()));
            query.put("$or", team);

            /**查询当前团队有权限的商品**/
            BasicDBObject query_tp = new BasicDBObject();
            // Only team-product links with status "1" count.
            query_tp.put("team_id", team_id);
            query_tp.put("status", "1");
            DBCursor cursor_tp = mongoTemplate.getCollection("def_team_product").find(query_tp);
            BasicDBList list_p = new BasicDBList();
            while (cursor_tp.hasNext()) {
                list_p.add(cursor_tp.next().get("product_id").toString());
            }
            // An activity is kept if any entry of its products array has a product_id in list_p.
            // When the team has no linked products the list is empty and nothing matches.
            query.put("products.product_id", new BasicDBObject("$in", list_p));
            // Only these four types are listed, so retailSendCoupon activities never appear here.
            BasicDBList type_list = new BasicDBList();
            type_list.add("group");
            type_list.add("seckill");
            type_list.add("presell");
            type_list.add("inviteMember");
            query.put("activity_type", new BasicDBObject("$in", type_list));

            query.put("is_active", "Y");

            // count() again ignores skip and limit, so pages is computed from the total number of
            // matches.
            DBCursor cursor = collection_a.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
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
                JSONArray products = new JSONArray();
                // products is preferred and enriched with getProductsInfo. product_array is the
                // fallback and uses getProductsInfoV2. With neither field present, an empty array
                // is returned.
                if (StringUtils.isNotNull(object.get("products"))) {
                    products = JSONArray.parseArray(object.get("products").toString());
                    products = productManagementService.getProductsInfo(products, false);
                } else if (StringUtils.isNotNull(object.get("product_array"))) {
                    products = JSONArray.parseArray(object.get("product_array").toString());
                    products = productManagementService.getProductsInfoV2(products, false);
                }
                object.put("products", products);

                String activity_type = object.get("activity_type").toString();
                // The stored code is replaced by its display label in the response only.
                activity_type = transActivityType(activity_type);
                object.put("activity_type", activity_type);
                // uid and tid are the literal placeholders "<user_id>" and "<team_id>", and they
                // are left in the URL as they are. getShareUrl is called with is_auth false, so
                // the result is the plain domain, path and query.
                JSONObject obj_url = new JSONObject();
                obj_url.put("uid", "<user_id>");
                obj_url.put("tid", "<team_id>");
                obj_url.put("aid", object.get("id").toString());
                String share_url = getShareUrl("/api/management/activity/mob/getOpenid?", obj_url, false);
                // Every slot of the OAuth template except <redirect_uri> is filled. The share URL
                // is returned beside it as redirect_uri.
                object.put("material_dynamic_code_url", wei_openId_url.replace("<appid>", app_id).replace("<component_appid>", component_appid).replace("<scope>", "snsapi_userinfo").replace("<state>", "activity"));
                object.put("redirect_uri", share_url);
                object.put("activity_id", object.get("id").toString());
                array.add(object);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", array);
            jsonObject.put("page_num", page_num + "");
            jsonObject.put("page_size", page_size + "");
            jsonObject.put("pages", pages + "");
            jsonObject.put("count", count + "");
            jsonObject.put("detail_url", domain + "/m/activity/activity_detail/");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * 将数据库存的英文活动类型，转成文字
     */
    private String transActivityType(String activity_type) {
        // Known codes map to their display labels, and any other code is returned unchanged.
        // activity_type must be non-null because equals is called on it.
        if (activity_type.equals("group")) {
            activity_type = "拼团";
        } else if (activity_type.equals("retailSendCoupon")) {
            activity_type = "消费送券";
        } else if (activity_type.equals("seckill")) {
            activity_type = "限时抢购";
        } else if (activity_type.equals("presell")) {
            activity_type = "预售";
        } else if (activity_type.equals("inviteMember")) {
            activity_type = "邀请入团";
        }
        return activity_type;
    }

    /**
     * Activity detail as seen by a team member. Products are restricted to what that team and user
     * may sell, and the share link goes through OAuth.
     */
    @Override
    public DataResponse activityInfoByTeam(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String activity_id = data.getString("activity_id");
        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");

        DataResponse dataResponse = new DataResponse();
        try {
            // The raw DBObject overload is used, which adds auth_pre_heat_image whenever a
            // pre_heat_image is present.
            DBObject object = getActivityById(activity_id);
            if (object != null) {
                String activity_type = object.get("activity_type").toString();
                // retailSendCoupon activities are returned without product filtering, share URL or
                // success count.
                if (!activity_type.equals("retailSendCoupon")) {
                    JSONArray products = JSONArray.parseArray(object.get("products").toString());
                    // If the filtered products come back null, as StringUtils.isNull judges it,
                    // the request fails because none of the products is available to this team.
                    products = productManagementService.getTeamProductsInfo(products, team_id, user_id, true, "1");
                    if (StringUtils.isNull(products)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("info", "商品已失效");
                        return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("商品已失效").setData(jsonObject);
                    }
                    // For seckill, each product gets num_sales from paid orders of this activity.
                    if ("seckill".equals(activity_type)) {
                        products = getSeckillSales(products, activity_id);
                    }
                    object.put("products", products);
                    JSONObject obj_url = new JSONObject();
                    obj_url.put("uid", user_id);
                    obj_url.put("tid", team_id);
                    obj_url.put("aid", activity_id);
                    // is_auth true wraps the getOpenid link in the OAuth URL, so a visitor is
                    // authorized first and then sent there with uid, tid and aid.
                    String share_url = getShareUrl("/api/management/activity/mob/getOpenid?", obj_url, true);
                    object.put("share_url", share_url);
                    // success_record is computed by getSuccessPeople: the number of people for
                    // group activities, otherwise the number of completed records.
                    object.put("success_record", getSuccessPeople(activity_id, object));
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("info", object);
                return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", "活动不存在");
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动不存在").setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * Activity page for a buyer: vip details, optional join-record state and the activity fields,
     * all merged into one object.
     */
    @Override
    public DataResponse activityInfoByVip(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String activity_id = data.getString("activity_id");
        String share_user_id = data.getString("share_user_id");
        String team_id = data.getString("team_id");
        String record_id = data.getString("record_id");

        DataResponse dataResponse = new DataResponse();
        DBCollection collection_ajr = mongoTemplate.getCollection("def_activity_join_record");
        DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        try {
            JSONObject object = new JSONObject();
            // vip_id is optional, but when given it must exist in def_vip.
            if (StringUtils.isNotNull(vip_id)) {
                BasicDBObject query_vip = new BasicDBObject("vip_id", vip_id);
                Query query_vip1 = new Query();
                query_vip1.addCriteria(Criteria.where("vip_id").is(vip_id));
                DBObject object_v = collection_v.findOne(query_vip);
                if (object_v == null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "用户信息有误");
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("用户信息有误").setData(jsonObject);
                }
                String vip_name = "";
                // The display name prefers nick_name, then vip_name, otherwise an empty string.
                if (StringUtils.isNotNull(object_v.get("nick_name"))) {
                    vip_name = object_v.get("nick_name").toString();
                } else if (StringUtils.isNotNull(object_v.get("vip_name"))) {
                    vip_name = object_v.get("vip_name").toString();
                }
                object.put("vip_name", vip_name);
                object.put("vip_id", vip_id);
                object.put("vip_phone", object_v.get("vip_phone"));
                object.put("address_list", object_v.get("address_list"));
            }
            // team_id is required even when record_id is given, although the record's own team_id
            // replaces it below.
            if (StringUtils.isNull(team_id)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "暂无权限参与该活动");
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("暂无权限参与该活动").setData(jsonObject);
            }
            object.put("activity_id", activity_id);
            // With a record id, the record's share_user_id, activity_id and team_id replace the
            // request's values. Everything below then follows the record, and if no record is
            // found no share_url is set.
            if (StringUtils.isNotNull(record_id)) {
                DBObject object_ajr = collection_ajr.findOne(new BasicDBObject("_id", new ObjectId(record_id)));
                if (object_ajr != null) {
                    // Buyer entries must carry vip_id and is_sponsor, or the equals calls throw
                    // and the request fails through the catch.
                    JSONArray buyers = JSONArray.parseArray(object_ajr.get("buyers").toString());
                    share_user_id = object_ajr.get("share_user_id").toString();
                    String status = object_ajr.get("status").toString();
                    String created_date = object_ajr.get("created_date").toString();
                    activity_id = object_ajr.get("activity_id").toString();
                    team_id = object_ajr.get("team_id").toString();
                    boolean is_join = false;
                    String pay_date = "";
                    // is_join is true when the requesting vip is among the buyers. first_pay_date
                    // is the sponsor's pay_date.
                    for (int i = 0; i < buyers.size(); i++) {
                        if (buyers.getJSONObject(i).getString("vip_id").equals(vip_id)) {
                            is_join = true;
                        }
                        if (buyers.getJSONObject(i).getString("is_sponsor").equals("Y")) {
                            pay_date = buyers.getJSONObject(i).getString("pay_date");
                        }
                    }
                    object.put("first_pay_date", pay_date);
                    object.put("is_join", is_join);
                    object.put("buyers", buyers);
                    object.put("record_status", status);
                    object.put("record_created_date", created_date);
                    JSONObject obj_url = new JSONObject();
                    obj_url.put("record_id", record_id);
                    obj_url.put("tid", team_id);
                    obj_url.put("uid", share_user_id);
                    obj_url.put("aid", activity_id);
                    String share_url = getShareUrl("/m/share/share.html?", obj_url, false);
                    object.put("share_url", share_url);
                }
            } else {
                JSONObject obj_url = new JSONObject();
                obj_url.put("uid", share_user_id);
                obj_url.put("tid", team_id);
                obj_url.put("aid", activity_id);
                String share_url = getShareUrl("/m/share/share.html?", obj_url, false);
                object.put("share_url", share_url);
            }
            // Uses activity_id as possibly replaced from the join record.
            DBObject object_a = getActivityById(activity_id);
            if (object_a != null) {
                String activity_type = object_a.get("activity_type").toString();
                // Every activity field is copied into the response and overwrites an existing key
                // of the same name. _id is copied as is and also exposed as the string
                // activity_id.
                for (String key : object_a.keySet()) {
                    object.put(key, object_a.get(key));
                    if (key.equals("_id")) {
                        object.put("activity_id", object_a.get(key).toString());
                    }
                }
                // share_user is looked up through userUtils.getUser when a sharer is known.
                if (StringUtils.isNotNull(share_user_id)) {
                    JSONObject share_user = userUtils.getUser(share_user_id);
                    object.put("share_user", share_user);
                }
                // Per-type extras: group adds success_record, seckill adds num_sales to products,
                // and inviteMember adds is_team_member when the vip has a phone.
                if (!activity_type.equals("retailSendCoupon")) {
                    JSONArray products = JSONArray.parseArray(object_a.get("products").toString());
                    if ("group".equals(activity_type)) {
                        object.put("success_record", getSuccessPeople(activity_id, object_a));
                    } else if ("seckill".equals(activity_type)) {
                        products = getSeckillSales(products, activity_id);
                    } else if ("inviteMember".equals(activity_type) && StringUtils.isNotNull(object.get("vip_phone"))) {
                        String vip_phone = object.get("vip_phone").toString();
                        String is_team_member = isTeamMember(team_id, vip_phone);
                        object.put("is_team_member", is_team_member);
                    }
                    // Products are filtered for the team and the sharer's user id, not the buyer.
                    JSONArray products1 = productManagementService.getTeamProductsInfo(products, team_id, share_user_id, true, "1");
                    // Unlike activityInfoByTeam, an empty result is also rejected here, not just
                    // null.
                    if (StringUtils.isNull(products1) || products1.size() <= 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("info", "商品已失效");
                        return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("商品已失效").setData(jsonObject);
                    }
                    object.put("products", products1);
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("info", object);
                return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", "活动不存在");
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * Lists the join records of one or more vips, newest first, with order, activity and share
     * details attached to each.
     */
    @Override
    public DataResponse joinRecordsByVip(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String query_activity_type = data.getString("activity_type");

        DataResponse dataResponse = new DataResponse();
        DBCollection collection_ajr = mongoTemplate.getCollection("def_activity_join_record");
        try {
            JSONArray array = new JSONArray();
            BasicDBObject query = new BasicDBObject();
            BasicDBList dbList = new BasicDBList();
            // vip_id is required and may be comma-separated. A record matches if any listed vip is
            // in buyers or in fail_buyers.
            String vips[] = vip_id.split(",");
            dbList.add(new BasicDBObject("buyers.vip_id", new BasicDBObject("$in", vips)));
            dbList.add(new BasicDBObject("fail_buyers.vip_id", new BasicDBObject("$in", vips)));
            query.put("$or", dbList);
            // Without an activity_type the query defaults to group records.
            if (StringUtils.isNotNull(query_activity_type)) {
                query.put("activity_type", query_activity_type);
            } else {
                query.put("activity_type", "group");
            }
            // Newest records first by created_date.
            DBCursor cursor_ajr = collection_ajr.find(query).sort(new BasicDBObject("created_date", -1));
            while (cursor_ajr.hasNext()) {
                DBObject object_ajr = cursor_ajr.next();
                String record_id = object_ajr.get("_id").toString();
                JSONArray buyers = JSONArray.parseArray(object_ajr.get("buyers").toString());
                String share_user_id = object_ajr.get("share_user_id").toString();
                String team_id = StringUtils.isNotNull(object_ajr.get("team_id")) ? object_ajr.get("team_id").toString() : "";
                String activity_id = object_ajr.get("activity_id").toString();
                String status = object_ajr.get("status").toString();
                String activity_type = object_ajr.get("activity_type").toString();
                JSONArray fail_buyers = new JSONArray();
                if (object_ajr.containsField("fail_buyers")) {
                    fail_buyers = JSONArray.parseArray(object_ajr.get("fail_buyers").toString());
                }
                object_ajr.put("record_id", record_id);
                String pay_date = "";
                String order_id = "";
                String pay_status = "1";
                List<String> vips1 = Arrays.asList(vips);
                // The scan records the sponsor's pay_date and stops at the first buyer belonging
                // to a listed vip. createActivityJoinRecord puts the sponsor first and appends
                // later buyers, so the sponsor is normally seen before the break.
                for (int i = 0; i < buyers.size(); i++) {
                    JSONObject vip = buyers.getJSONObject(i);
                    if (vip.getString("is_sponsor").equals("Y")) {
                        pay_date = vip.getString("pay_date");
                    }
                    if (vips1.contains(vip.getString("vip_id"))) {
                        order_id = vip.getString("order_id");
                        break;
                    }
                }
                // A vip found only in fail_buyers gets pay_status "3" and that entry's order id.
                if (StringUtils.isNull(order_id)) {
                    for (int i = 0; i < fail_buyers.size(); i++) {
                        JSONObject vip = fail_buyers.getJSONObject(i);
                        if (vips1.contains(vip.getString("vip_id"))) {
                            order_id = vip.getString("order_id");
                            pay_status = "3";
                            break;
                        }
                    }
                }
                object_ajr.put("first_pay_date", pay_date);
                object_ajr.put("order_id", order_id);
                object_ajr.put("pay_status", pay_status);
                object_ajr.put("app_id", app_id);
                // A missing order_id queries for the empty string, which normally finds no order.
                Query query_o = new Query(Criteria.where("order_id").is(order_id));
                Order order = mongoTemplate.findOne(query_o, Order.class);
                if (order != null) {
                    JSONArray products = order.getProductList();
                    products = productManagementService.getProductsInfo(products, true);
                    object_ajr.put("products", products);
                    object_ajr.put("order_amount_pay", order.getOrder_amount_pay());
                    object_ajr.put("order_num", order.getOrder_num());
                    object_ajr.put("order_no", order.getOrder_no());
                    object_ajr.put("order_status", order.getOrder_status());
                    // When the order exists, its own pay_status overrides the "1" or "3" set
                    // above.
                    object_ajr.put("pay_status", order.getPay_status());
                }
                // For group and presell, the whole record is left out of the result when its
                // activity no longer exists.
                if (activity_type.equals("group") || activity_type.equals("presell")) {
                    Activity activity = getActivityById(activity_id, false);
                    if (activity == null) {
                        continue;
                    }
                    object_ajr.put("activity_status", activity.getActivity_status());
                    object_ajr.put("activity_type", activity_type);
                    object_ajr.put("effective_duration", activity.getEffective_duration());
                    object_ajr.put("activity", activity);
                }
                // Only a group record still forming (status "0") gets a share URL for inviting
                // more buyers.
                if (activity_type.equals("group") && status.equals("0")) {
                    JSONObject obj_url = new JSONObject();
                    obj_url.put("record_id", record_id);
                    obj_url.put("tid", team_id);
                    obj_url.put("uid", share_user_id);
                    obj_url.put("aid", activity_id);
                    String share_url = getShareUrl("/m/share/share.html?", obj_url, false);
                    object_ajr.put("share_url", share_url);
                }
                array.add(object_ajr);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("records", array);
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * Detail of one join record, with its activity and every order linked to it.
     */
    @Override
    public DataResponse recordInfoByVip(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String record_id = data.getString("record_id");

        DataResponse dataResponse = new DataResponse();
        DBCollection collection_ajr = mongoTemplate.getCollection("def_activity_join_record");
        try {
            BasicDBObject query = new BasicDBObject();
            // An invalid record_id throws in the ObjectId constructor and is returned as FAILED by
            // the catch.
            query.put("_id", new ObjectId(record_id));
            DBObject object_ajr = collection_ajr.findOne(query);
            if (object_ajr != null) {
                object_ajr.put("record_id", record_id);
                String activity_id = object_ajr.get("activity_id").toString();
                String status = object_ajr.get("status").toString();
                String share_user_id = object_ajr.get("share_user_id").toString();
                String team_id = object_ajr.get("team_id").toString();
                // When the activity is missing, the type fields and share URL are skipped and
                // activity is stored as null.
                Activity activity = getActivityById(activity_id, false);
                if (activity != null) {
                    String activity_type = activity.getActivity_type();
                    object_ajr.put("activity_status", activity.getActivity_status());
                    object_ajr.put("activity_type", activity_type);
                    if (activity_type.equals("group")) {
                        if (status.equals("0")) {
                            JSONObject obj_url = new JSONObject();
                            obj_url.put("record_id", record_id);
                            obj_url.put("tid", team_id);
                            obj_url.put("uid", share_user_id);
                            obj_url.put("aid", activity_id);
                            String share_url = getShareUrl("/m/share/share.html?", obj_url, false);
                            object_ajr.put("share_url", share_url);
                        }
                        object_ajr.put("effective_duration", activity.getEffective_duration());
                    }
                }
                object_ajr.put("activity", activity);
                List<DBObject> orders = new ArrayList<>();
                // Orders are linked through activity_join_record_id, which
                // createActivityJoinRecord writes, and are listed oldest first. Each productList
                // is enriched.
                DBCursor cursor = mongoTemplate.getCollection("def_order").find(new BasicDBObject("activity_join_record_id", record_id)).sort(new BasicDBObject("created_date", 1));
                while (cursor.hasNext()) {
                    DBObject object_o = cursor.next();
                    JSONArray products = JSONArray.parseArray(object_o.get("productList").toString());
                    products = productManagementService.getProductsInfo(products, true);
                    object_o.put("productList", products);
                    orders.add(object_o);
                }
                object_ajr.put("order", orders);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("info", object_ajr);
                return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", "数据错误");
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * Order detail looked up by order_id and/or order_no. It adds the buyer's open_id and, for
     * activity orders, the join record with buyer names and avatars.
     */
    @Override
    public DataResponse recordInfoByOrder(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        String order_no = data.getString("order_no");

        DataResponse dataResponse = new DataResponse();
        DBCollection collection_ajr = mongoTemplate.getCollection("def_activity_join_record");
        DBCollection collection_o = mongoTemplate.getCollection("def_order");
        DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        try {
            // When both identifiers are given, both must match the same order.
            BasicDBObject dbObject_o = new BasicDBObject();
            if (StringUtils.isNotNull(order_id)) {
                dbObject_o.put("order_id", order_id);
            }
            if (StringUtils.isNotNull(order_no)) {
                dbObject_o.put("order_no", order_no);
            }
            DBObject object_o = collection_o.findOne(dbObject_o);
            if (object_o == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("info", "数据错误");
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setData(jsonObject);
            }
            JSONArray products = JSONArray.parseArray(object_o.get("productList").toString());
            products = productManagementService.getProductsInfo(products, true);
            object_o.put("productList", products);
            String open_id = "";
            // open_id is taken from the def_vip entry named by order_vip.vip_id. It stays "" when
            // there is no vip or no open_id.
            if (StringUtils.isNotNull(object_o.get("order_vip"))) {
                String vip_id = JSONObject.parseObject(object_o.get("order_vip").toString()).getString("vip_id");
                DBObject object_v = collection_v.findOne(new BasicDBObject("vip_id", vip_id));
                if (object_v != null && StringUtils.isNotNull(object_v.get("open_id"))) {
                    open_id = object_v.get("open_id").toString();
                }
            }
            object_o.put("open_id", open_id);

            String record_id = "";
            String record_status = "";
            // Only orders linked to a join record get record_info and activity details.
            if (StringUtils.isNotNull(object_o.get("activity_join_record_id"))) {
                record_id = object_o.get("activity_join_record_id").toString();
                BasicDBObject query = new BasicDBObject();
                query.put("_id", new ObjectId(record_id));
                DBObject object_ajr = collection_ajr.findOne(query);

                if (object_ajr != null) {
                    String share_user_id = "";
                    if (StringUtils.isNotNull(object_ajr.get("share_user_id"))) {
                        share_user_id = object_ajr.get("share_user_id").toString();
                    }
                    String team_id = object_ajr.get("team_id").toString();
                    JSONArray buyers = JSONArray.parseArray(object_ajr.get("buyers").toString());
                    // One def_vip lookup per buyer. Buyers without a vip entry keep only their
                    // stored fields.
                    for (int i = 0; i < buyers.size(); i++) {
                        JSONObject vip = buyers.getJSONObject(i);
                        DBObject object_v = collection_v.findOne(new BasicDBObject("vip_id", vip.getString("vip_id")));
                        if (object_v != null) {
                            vip.put("nick_name", object_v.get("nick_name"));
                            String head_img = "";
                            if (StringUtils.isNotNull(object_v.get("head_img"))) {
                                head_img = object_v.get("head_img").toString();
                                // A relative avatar path is signed. For "/img/a b.png", the
                                // leading slash is dropped, then URLEncoder encodes the path to
                                // img%2Fa+b.png, which aliCDNUrlAuth.getAuthUrl turns into a
                                // signed URL. Paths starting with http are kept unchanged.
                                if (!head_img.startsWith("http")) {
                                    if (head_img.startsWith("/")) {
                                        head_img = head_img.substring(1, head_img.length());
                                    }
                                    head_img = URLEncoder.encode(head_img);
                                    head_img = aliCDNUrlAuth.getAuthUrl(head_img);
                                }
                            }
                            vip.put("head_img", head_img);
                        }
                    }
                    // record_info carries the record with the enriched buyers.
                    object_ajr.put("buyers", buyers);
                    record_status = object_ajr.get("status").toString();
                    object_o.put("record_info", object_ajr);
                    // activity_id is read from the order, not from the record.
                    if (StringUtils.isNotNull(object_o.get("activity_id"))) {
                        String activity_id = object_o.get("activity_id").toString();
                        Activity activity = getActivityById(activity_id, false);
                        if (activity != null) {
                            String activity_type = activity.getActivity_type();
                            object_o.put("activity_status", activity.getActivity_status());
                            object_o.put("activity_type", activity_type);
                            // Group orders get a share URL. uid is only added when the record has
                            // a sharer.
                            if (activity_type.equals("group")) {
                                JSONObject obj_url = new JSONObject();
                                obj_url.put("record_id", record_id);
                                obj_url.put("tid", team_id);
                                if (StringUtils.isNotNull(share_user_id)) {
                                    obj_url.put("uid", share_user_id);
                                }
                                obj_url.put("aid", activity_id);
                                String share_url = getShareUrl("/m/share/share.html?", obj_url, false);
                                object_o.put("share_url", share_url);
                                object_o.put("app_id", app_id);
                                object_o.put("effective_duration", activity.getEffective_duration());
                            }
                        }
                    }
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", object_o);
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * Pre-order check. An activity that is missing or has status "2" is rejected. Group orders
     * reuse a recent unpaid order or lock the last slot, and seckill orders enforce the per-person
     * and stock limits.
     */
    @Override
    public DataResponse checkActivityOrder(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String activity_id = data.getString("activity_id");
        String vip_id = data.getString("vip_id");

        DataResponse response = new DataResponse();
        // This lookup runs outside any try, so an invalid activity_id throws to the caller.
        DBObject object_act = mongoTemplate.getCollection("def_activity").findOne(new BasicDBObject("_id", new ObjectId(activity_id)));
        if (object_act == null || object_act.get("activity_status").equals("2")) {
            response.setStatus(Status.FAILED).setCode("-1").setMsg("此活动已过期");
            return response;
        }
        String activity_type = object_act.get("activity_type").toString();
        // A group order reuses an unpaid order from the same vip for this activity created within
        // the window. The client then pays that order instead of creating a duplicate.
        if ("group".equals(activity_type)) {
            String join_record_id = data.getString("activity_join_record_id");
            String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            try {
                // The look-back offset is -0.16 in the unit TimeUtils.getHourAfter uses. The
                // variable name and the lock message both speak of ten minutes.
                String now_before_10 = TimeUtils.getHourAfter(-0.16, now, TimeUtils.DATETIME_FORMAT_DATE);
                DBObject query_o = new BasicDBObject();
                query_o.put("activity_id", activity_id);
                query_o.put("order_vip.vip_id", vip_id);
                query_o.put("created_date", new BasicDBObject("$gt", now_before_10));
                query_o.put("pay_status", "0");
                // When opening a new group, a null activity_join_record_id matches orders where
                // that field is null or absent. A matching order's id is returned for reuse.
                if (StringUtils.isNull(join_record_id)) {
                    query_o.put("activity_join_record_id", null);
                    DBObject orders = mongoTemplate.getCollection("def_order").findOne(query_o);
                    if (orders != null) {
                        JSONObject result = new JSONObject();
                        result.put("id", orders.get("order_id").toString());
                        return response.setStatus(Status.SUCCESS).setCode("0").setData(result);
                    }
                } else {
                    Query query = new Query();
                    query.addCriteria(Criteria.where("_id").is(new ObjectId(join_record_id)));
                    ActivityJoinRecord record = mongoTemplate.findOne(query, ActivityJoinRecord.class);
                    if (record != null) {
                        log.info("====拼团记录：" + record.toString());
                        JSONArray buyers = record.getBuyers();
                        String status = record.getStatus();
                        int people_limit = record.getPeople_limit();
                        // Status "1" means full and "-1" means expired. A "lock" held by another
                        // vip blocks the order, while the vip holding the lock may continue.
                        if (status.equals("1")) {
                            return response.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已满员，请重新开团");

                        } else if (status.equals("-1")) {
                            return response.setStatus(Status.FAILED).setCode("-1").setMsg("此拼团已过期，请重新开团");

                        } else if (status.equals("lock") && !vip_id.equals(record.getLock_vipid())) {
                            return response.setStatus(Status.FAILED).setCode("-1").setMsg("还有小伙伴未支付，10分钟内未付款，您就还有机会哦~");

                        }
                        // The reuse check is repeated for orders already linked to this record.
                        query_o.put("activity_join_record_id", join_record_id);
                        DBObject orders = mongoTemplate.getCollection("def_order").findOne(query_o);
                        if (orders != null) {
                            JSONObject result = new JSONObject();
                            result.put("id", orders.get("order_id").toString());
                            return response.setStatus(Status.SUCCESS).setCode("0").setData(result);
                        }
                        // When exactly one slot is left, the record is locked to this vip and an
                        // unlock job is scheduled. With people_limit 3 and 2 buyers it locks; with
                        // 1 buyer it does not. createActivityJoinRecord only accepts the lock
                        // holder.
                        if (buyers.size() == people_limit - 1) {
                            Update update = new Update();
                            update.set("status", "lock");
                            update.set("lock_vipid", vip_id);
                            mongoTemplate.upsert(query, update, "def_activity_join_record");
                            // The unlock job fires at +0.17, just after the -0.16 window used for
                            // order reuse.
                            String cron = TimeUtils.getHourAfter(0.17, now, TimeUtils.DATETIME_FORMAT_DATE);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("class_name", "ActivityJob");
                            jsonObject.put("user_id", "");
                            jsonObject.put("id", join_record_id);
                            jsonObject.put("pre", "unlock");
                            jsonObject.put("cron", cron);
                            jobUtils.createSchedule(jsonObject);
                            log.info(join_record_id + "#######创建定时任务#####");
                        }
                    }
                }
            } catch (Exception e) {
                // Failures in the group step are only logged. The method goes on and, for a group
                // activity, returns success.
                e.printStackTrace();
                log.error(join_record_id + "#######创建定时任务#####" + e.getLocalizedMessage(), e);
            }
        }
        // Each requested product is checked in two steps: the buyer's paid quantity plus this
        // order against single_count, then all paid sales plus this order against stock_num.
        if ("seckill".equals(activity_type)) {
            JSONArray productList = data.getJSONArray("productList");
            JSONArray products = JSONArray.parseArray(object_act.get("products").toString());

            // productList comes from the request and each entry needs product_num, because
            // getInteger is unboxed into an int.
            for (int i = 0; i < productList.size(); i++) {
                JSONObject product = productList.getJSONObject(i);
                String sku_id = product.getString("sku_id");
                String product_id = product.getString("product_id");
                String product_name = product.getString("product_name");
                int product_num = product.getInteger("product_num");
                int stock_num = 0;
                int single_count = 0;
                // The sku_id is matched when one is given, otherwise the product_id. With no
                // matching activity product, stock_num and single_count stay 0.
                for (int j = 0; j < products.size(); j++) {
                    if (StringUtils.isNotNull(sku_id)) {
                        if (sku_id.equals(products.getJSONObject(j).getString("sku_id"))) {
                            stock_num = products.getJSONObject(j).getInteger("stock_num");
                            single_count = products.getJSONObject(j).getInteger("single_count");
                        }
                    } else {
                        if (product_id.equals(products.getJSONObject(j).getString("product_id"))) {
                            stock_num = products.getJSONObject(j).getInteger("stock_num");
                            single_count = products.getJSONObject(j).getInteger("single_count");
                        }
                    }
                }

                // The group stage sums product_num per product_id. It runs after $unwind, and
                // $match selects whole orders, so orders that also contain other products produce
                // groups for those too. That is why the loops skip groups for other product ids.
                BasicDBObject basicDBObject_ = new BasicDBObject();
                basicDBObject_.put("_id", "$productList.product_id");
                basicDBObject_.put("product_id", new BasicDBObject("$first", "$productList.product_id"));
                basicDBObject_.put("count", new BasicDBObject("$sum", "$productList.product_num"));

                // The sku filter selects whole orders. After the unwind, every line of the same
                // product_id in those orders is summed, whatever its sku.
                BasicDBObject match1 = new BasicDBObject();
                match1.put("pay_status", "1");
                match1.put("activity_id", activity_id);
                match1.put("productList.product_id", product_id);
                if (StringUtils.isNotNull(sku_id)) {
                    match1.put("productList.sku_id", sku_id);
                }
                match1.put("order_vip.vip_id", vip_id);
                // The limits are only checked inside these result loops. When no paid order of
                // this activity contains the product yet, neither limit is checked for it.
                AggregationOutput aggregate = mongoTemplate.getCollection("def_order").aggregate(new BasicDBObject("$match", match1), new BasicDBObject("$unwind", "$productList"), new BasicDBObject("$group", basicDBObject_));
                for (DBObject obj : aggregate.results()) {
                    BasicDBObject dbObject = (BasicDBObject) obj;
                    if (!product_id.equals(dbObject.getString("product_id"))) {
                        continue;
                    }
                    int num_sales = Integer.parseInt(dbObject.get("count").toString());
                    // Per-person limit: with single_count 2, one already bought and 2 requested, 1
                    // + 2 = 3 exceeds 2 and the order is rejected.
                    if (single_count < (num_sales + product_num)) {
                        return response.setStatus(Status.FAILED).setCode("-1").setMsg("对不起，亲，商品\"" + product_name + "\"每人只能购买" + single_count + "件哦");
                    }
                }
                // The same match as above without the vip condition, so it counts all buyers' paid
                // sales.
                BasicDBObject match = new BasicDBObject();
                match.put("pay_status", "1");
                match.put("activity_id", activity_id);
                match.put("productList.product_id", product_id);
                if (StringUtils.isNotNull(sku_id)) {
                    match.put("productList.sku_id", sku_id);
                }
                AggregationOutput aggregate_all = mongoTemplate.getCollection("def_order").aggregate(new BasicDBObject("$match", match), new BasicDBObject("$unwind", "$productList"), new BasicDBObject("$group", basicDBObject_));
                for (DBObject obj : aggregate_all.results()) {
                    BasicDBObject dbObject = (BasicDBObject) obj;
                    if (!product_id.equals(dbObject.getString("product_id"))) {
                        continue;
                    }
                    int num_sales = Integer.parseInt(dbObject.get("count").toString());
                    // Stock limit: with stock_num 100, 99 sold and 2 requested, 101 exceeds 100
                    // and the order is rejected.
                    if (stock_num < (num_sales + product_num)) {
                        return response.setStatus(Status.FAILED).setCode("-1").setMsg("对不起，亲，商品\"" + product_name + "\"库存已经不足，请联系卖家处理");
                    }
                    // Only the group for this product counts, so the loop stops after it.
                    break;
                }
            }
        }
        // Returned both when every check passed and when a check was skipped because the activity
        // type has none.
        return response.setStatus(Status.SUCCESS).setCode("0").setMsg("success");
    }

    /**
     * Builds or extends the join record for an order, using the order's pay_date. A new group
     * record gets an endGroup job, a completed group triggers commission for every buyer, a late
     * buyer is refunded, and a presell balance is merged into the deposit order.
     */
    @Override
    public DataResponse createActivityJoinRecord(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        String vip_id = data.getString("vip_id");
        log.info("=======createActivityJoinRecord===start" + System.currentTimeMillis() + "=====data:" + data.toString());
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        try {
            BasicDBObject query_vip = new BasicDBObject("vip_id", vip_id);
            Query query_vip1 = new Query();
            query_vip1.addCriteria(Criteria.where("vip_id").is(vip_id));
            // The vip must exist, although only the order decides which record and activity are
            // used.
            DBObject object_v = collection_v.findOne(query_vip);
            if (object_v == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "用户信息有误");
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("用户信息有误").setData(jsonObject);
            }
            ActivityJoinRecord record = new ActivityJoinRecord();
            JSONArray buyers = new JSONArray();
            Query query_o1 = new Query(Criteria.where("order_id").is(order_id));
            // The order must exist. It supplies the user, products, activity, pay_date and any
            // record id already linked.
            Order object_o = mongoTemplate.findOne(query_o1, Order.class);
            if (object_o == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "订单编号有误");
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("订单编号有误").setData(jsonObject);
            }
            String user_id = object_o.getUser_id();
            String order_no = object_o.getOrder_no();
            JSONArray productList = object_o.getProductList();
            String team_id = "";
            // team_id ends up as the last product's team_id, or "" when productList is empty.
            for (int i = 0; i < productList.size(); i++) {
                team_id = productList.getJSONObject(i).getString("team_id");
            }
            // activity_id comes from the order. An invalid value throws in the ObjectId
            // constructor and is returned as FAILED.
            String activity_id = object_o.getActivity_id();
            String pay_date = object_o.getPay_date();
            String record_id = object_o.getActivity_join_record_id();
            Query dbObject = new Query(Criteria.where("_id").is(new ObjectId(activity_id)));
            Activity object_a = mongoTemplate.findOne(dbObject, Activity.class);
            if (object_a == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "活动不存在");
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动不存在").setData(jsonObject);
            }
            String activity_type = object_a.getActivity_type();
            JSONArray activity_products = object_a.getProducts();
            // Entry appended to buyers or fail_buyers. is_sponsor becomes "Y" only when this call
            // creates the record.
            JSONObject buyer = new JSONObject();
            buyer.put("vip_id", vip_id);
            buyer.put("order_id", order_id);
            buyer.put("pay_date", pay_date);
            buyer.put("is_sponsor", "N");
            /**
             *     订单已关联参团记录时，把buyer加入该记录
             */
            if (StringUtils.isNotNull(record_id)) {
                // If the linked record id matches no document, nothing is written and the method
                // still reports success.
                Query query1 = new Query();
                query1.addCriteria(Criteria.where("_id").is(new ObjectId(record_id)));
                record = mongoTemplate.findOne(query1, ActivityJoinRecord.class);
                if (record != null) {
                    log.info("====拼团记录：" + record);
                    buyers = record.getBuyers();
                    String status = record.getStatus();
                    if ("group".equals(activity_type)) {
                        int people_limit = record.getPeople_limit();
                        // A buyer is accepted while the record is open, or while it is locked for
                        // this same vip. Reaching people_limit sets status "1" in the same write.
                        if (status.equals("0") || (status.equals("lock") && vip_id.equals(record.getLock_vipid()))) {
                            buyers.add(buyer);
                            Update update = new Update();
                            update.set("buyers", buyers);
                            if (buyers.size() == people_limit) {
                                update.set("status", "1");
                            }
                            // The record is written before the jobs are removed and commissions
                            // run, so a failure in that follow-up leaves the record already
                            // complete.
                            mongoTemplate.upsert(query1, update, "def_activity_join_record");
                            // On completion, the endGroup and unlock jobs are dropped.
                            // groupSuccess then activates and commissions every buyer's order,
                            // including the sponsor's.
                            if (buyers.size() == people_limit) {
                                jobUtils.removeSchedule(record_id, "endGroup");
                                jobUtils.removeSchedule(record_id, "unlock");
                                for (int i = 0; i < buyers.size(); i++) {
                                    String activity_order_id = buyers.getJSONObject(i).getString("order_id");
                                    groupSuccess(activity_order_id);
                                }
                            }
                        } else {
                            // The record was full, expired or locked by someone else. The buyer is
                            // pushed to fail_buyers and the order is refunded.
                            Update update = new Update();
                            update.push("fail_buyers", buyer);
                            mongoTemplate.upsert(query1, update, "def_activity_join_record");
                            // The refund number is "RE", five random uppercase alphanumerics, "_"
                            // and the order_no; for order_no N9 it looks like RE4KQ2Z_N9. The
                            // refund response is only logged.
                            String refund_no = "RE" + RandomStringUtils.randomAlphanumeric(5).toUpperCase() + "_" + order_no;
                            JSONObject param = new JSONObject();
                            param.put("order_id", order_id);
                            param.put("out_refund_no", refund_no);
                            DataRequest dataRequest1 = new DataRequest();
                            dataRequest1.setSign("");
                            dataRequest1.setData(param);
                            DataResponse response = weixinPayService.getData("/weixinOrder/refund", dataRequest1);
                            log.info("======拼团超时后退款" + order_id + response.toJSONObject());
                        }
                    } else if ("presell".equals(activity_type)) {
                        double rest_price = object_o.getOrder_amount_pay();
                        double order_amount = object_o.getOrder_amount();
                        // A presell record created below holds only the sponsor, so this loop
                        // normally updates one deposit order.
                        for (int i = 0; i < buyers.size(); i++) {
                            String activity_order_id = buyers.getJSONObject(i).getString("order_id");
                            Query query_f = new Query();
                            query_f.addCriteria(Criteria.where("order_id").is(activity_order_id));
                            Order order_f = mongoTemplate.findOne(query_f, Order.class);
                            JSONArray products_f = order_f.getProductList();
                            JSONArray new_products = new JSONArray();
                            //组装商品列表
                            for (int j = 0; j < products_f.size(); j++) {
                                // For each deposit product with a matching product_id in this
                                // order, price and amount are summed. A deposit price of 20 plus a
                                // balance price of 80 gives 100.
                                JSONObject product = products_f.getJSONObject(j);
                                String product_id = product.getString("product_id");
                                double front_price_p = product.getDouble("product_price");
                                double front_amount_p = product.getDouble("product_amount");
                                for (int k = 0; k < productList.size(); k++) {
                                    JSONObject product_obj = productList.getJSONObject(k);
                                    if (product_id.equals(product_obj.getString("product_id"))) {
                                        double rest_price_p = product_obj.getDouble("product_price");
                                        double rest_amount_p = product_obj.getDouble("product_amount");
                                        product.put("product_price", front_price_p + rest_price_p);
                                        product.put("product_amount", front_amount_p + rest_amount_p);
                                        break;
                                    }
                                }
                                new_products.add(product);
                            }
                            // order_amount_pay grows by this order's paid amount and order_amount
                            // by its order_amount. The deposit order is then marked paid and its
                            // commission computed.
                            Update update_f = new Update();
                            update_f.inc("order_amount_pay", rest_price);
                            update_f.inc("order_amount", order_amount);
                            update_f.set("productList", new_products);
                            update_f.set("rest_price", rest_price);
                            update_f.set("pay_status", "1");
                            update_f.set("pay_info.pay_status", "1");
                            mongoTemplate.upsert(query_f, update_f, "def_order");
                            JSONObject param = new JSONObject();
                            param.put("order_id", activity_order_id);
                            DataRequest order_request = new DataRequest();
                            order_request.setData(param);
                            orderService.getData("/teamMemmberCommission/commissionCalculate", order_request);
                        }
                        // The balance buyer is appended and the record closed with status "1".
                        buyers.add(buyer);
                        Update update = new Update();
                        update.set("buyers", buyers);
                        update.set("status", "1");
                        mongoTemplate.upsert(query1, update, "def_activity_join_record");
                    }
                }
            } else {
                // New record: the order's user becomes creator and sharer, and the record starts
                // at status "0".
                ObjectId record_id1 = new ObjectId();
                record_id = record_id1.toString();
                record.setCreator_id(user_id);
                record.setModifier_id(user_id);
                record.setCreated_date(now);
                record.setModified_date(now);
                record.set_id(record_id1);
                record.setActivity_id(activity_id);
                record.setActivity_type(activity_type);
                record.setShare_user_id(user_id);
                record.setTeam_id(team_id);
                record.setStatus("0");
                if ("group".equals(activity_type)) {
                    // effective_duration is parsed as a double and passed to
                    // TimeUtils.getHourAfter as the offset from now for the endGroup job. A value
                    // that is not numeric throws and the request fails.
                    double effective_duration = Double.parseDouble(object_a.getEffective_duration());
                    int people_limit = object_a.getPeople_limit();
                    record.setPeople_limit(people_limit);
                    buyer.put("is_sponsor", "Y");
                    buyers.add(buyer);
                    record.setBuyers(buyers);
                    // With people_limit 1, the group completes immediately and no endGroup job is
                    // created.
                    if (buyers.size() == people_limit) {
                        record.setStatus("1");
                        groupSuccess(order_id);
                    } else {
                        try {
                            String cron = TimeUtils.getHourAfter(effective_duration, now, TimeUtils.DATETIME_FORMAT_DATE);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", record_id1.toString());
                            jsonObject.put("user_id", user_id);
                            jsonObject.put("pre", "endGroup");
                            jsonObject.put("cron", cron);
                            jsonObject.put("class_name", "ActivityJob");
                            jobUtils.createSchedule(jsonObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                            log.error("创建定时任务失败" + e.getLocalizedMessage());
                        }
                    }
                    // The order is linked to the new record by id before the record is inserted at
                    // the end of this branch.
                    Query query_o = new Query();
                    query_o.addCriteria(Criteria.where("order_id").is(order_id));
                    Update update_o = new Update();
                    update_o.set("activity_join_record_id", record_id);
                    mongoTemplate.upsert(query_o, update_o, "def_order");
                } else if ("presell".equals(activity_type)) {
                    buyer.put("is_sponsor", "Y");
                    buyers.add(buyer);
                    record.setBuyers(buyers);
                    Query query_o = new Query();
                    query_o.addCriteria(Criteria.where("order_id").is(order_id));
                    Update update_o = new Update();
                    update_o.set("activity_join_record_id", record_id);
                    update_o.set("front_price", object_o.getOrder_amount_pay());
                    update_o.set("pay_status", "0");
                    update_o.set("pay_info.pay_status", "0");
                    update_o.set("front_pay_status", "1");
                    mongoTemplate.upsert(query_o, update_o, "def_order");

                    // Each product entry is mutated in place to carry num copied from product_num,
                    // the field this order request expects.
                    JSONArray orderItem = new JSONArray();
                    for (int i = 0; i < productList.size(); i++) {
                        JSONObject product = productList.getJSONObject(i);
                        String product_id = product.getString("product_id");
                        product.put("num", product.get("product_num"));
                        orderItem.add(product);
                    }
                    JSONObject param = new JSONObject();
                    param.put("orderItem", orderItem);
                    param.put("type", activity_type);
                    param.put("user_id", object_o.getUser_id());
                    // This put replaces the "type" set two lines above, so "presell_r" is what is
                    // sent.
                    param.put("type", "presell_r");
                    param.put("activity_id", activity_id);
                    param.put("record_id", record_id);
                    param.put("vip_id", vip_id);
                    param.put("is_active", "N");

                    // The balance order is created with is_active "N" and the record_id, and its
                    // reply is not checked.
                    userAgent.getData(param, "order/v3/createByProductID");

                } else {
                    //邀请入团，不需要处理
                    buyers.add(buyer);
                    // inviteMember and any other type produce a record that is complete
                    // immediately.
                    record.setBuyers(buyers);
                    record.setStatus("1");
                }
                // Only the new-record branch inserts; the existing-record branch updates in place
                // above.
                mongoTemplate.insert(record);
            }

            log.info("=======createActivityJoinRecord===start" + System.currentTimeMillis());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "创建成功");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * After an inviteMember order, makes the buyer a member of the order's team. The buyer is
     * found or created as a user by phone, then a join application is submitted and accepted.
     */
    @Override
    public DataResponse applyTeam(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_o = mongoTemplate.getCollection("def_order");
        try {
            BasicDBObject query_o1 = new BasicDBObject("order_id", order_id);
            DBObject object_o = collection_o.findOne(query_o1);
            if (object_o == null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message", "订单编号有误");
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("订单编号有误").setData(jsonObject);
            }
            // The team is the last product's team_id, as in createActivityJoinRecord.
            JSONArray productList = JSONArray.parseArray(object_o.get("productList").toString());
            String team_id = "";
            for (int i = 0; i < productList.size(); i++) {
                team_id = productList.getJSONObject(i).getString("team_id");
            }
            // The buyer's phone comes from order_vip.vip_phone.
            String vip_phone = JSONObject.parseObject(object_o.get("order_vip").toString()).getString("vip_phone");
            String activity_id = object_o.get("activity_id").toString();
            // The activity must exist; a null result throws on the next line and is returned as
            // FAILED.
            Activity activity = getActivityById(activity_id, false);
            String activity_type = activity.getActivity_type();
            if ("inviteMember".equals(activity_type)) {
                String vip_user_id = "";
                // The user is looked up by phone. If none exists, a minimal active user is saved,
                // its user_id taken from the new object's get_id() so both carry the same value.
                Query query_user = new Query().addCriteria(Criteria.where("phone").is(vip_phone));
                User user = mongoTemplate.findOne(query_user, User.class);
                if (user != null) {
                    vip_user_id = user.getUser_id();
                } else {
                    user = new User();
                    user.setUser_name("微淘氪用户");
                    user.setPhone(vip_phone);
                    user.setUser_id(user.get_id().toString());
                    user.setIs_active("Y");
                    mongoTemplate.save(user);
                    vip_user_id = user.getUser_id();
                }
                JSONObject param = new JSONObject();
                param.put("team_id", team_id);
                param.put("user_id", vip_user_id);
                param.put("type", "join_team");

                // A two-step membership: /team/membersApply returns an application id, which
                // /team/acceptMemberApply then accepts. The accept call's response is returned
                // directly, and a failed apply response is returned as is.
                DataRequest request1 = new DataRequest();
                request1.setData(param);
                request1.setSign("string");
                request1.setId(System.currentTimeMillis() + "");
                request1.setAccess_key("string");
                DataResponse dataResponse1 = teamAgent.callRest(request1,"/team/membersApply");
                if (dataResponse1.getStatus().equals(Status.SUCCESS)){
                    String id = dataResponse1.getData().getString("id");
                    JSONObject param2 = new JSONObject();
                    param2.put("id", id);
                    DataRequest request21 = new DataRequest();
                    request21.setData(param2);
                    request21.setSign("string");
                    request21.setId(System.currentTimeMillis() + "");
                    request21.setAccess_key("string");
                    return teamAgent.callRest(request21,"/team/acceptMemberApply");
                }
                return dataResponse1;

            }
            // Orders for other activity types are acknowledged with no change.
            log.info("=======createActivityJoinRecord===start" + System.currentTimeMillis());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "创建成功");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("info", e.getLocalizedMessage());
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

    /**
     * Counts completed join records (status "1") of the activity. For group activities the count
     * becomes a number of people: 4 records with people_limit 3 give 12.
     */
    @Override
    public int getSuccessPeople(String activity_id, DBObject activity) {
        DBCollection collection_ajr = mongoTemplate.getCollection("def_activity_join_record");
        BasicDBObject query_ajr = new BasicDBObject();
        query_ajr.put("activity_id", activity_id);
        query_ajr.put("status", "1");
        int success_record = collection_ajr.find(query_ajr).count();
        String activity_type = activity.get("activity_type").toString();
        // The activity object must carry activity_type, and group activities also need
        // people_limit, or this throws.
        if (activity_type.equals("group")) {
            int people_limit = Integer.parseInt(activity.get("people_limit").toString());
            success_record *= people_limit;
        }
        return success_record;
    }

    /**
     * Returns the vip_id for a WeChat open id under one app, creating an inactive vip from the
     * WeChat profile when none exists.
     */
    @Override
    public String processFansInfo(JSONObject object) {
        String app_id = object.getString("app_id");
        String open_id = object.getString("open_id");
        String access_token = object.getString("access_token");
        String user_id = object.getString("u_id");
        DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        JSONObject query_info = new JSONObject();
        query_info.put("app_id", app_id);
        query_info.put("open_id", open_id);
        // The match needs one account_info element holding both this app_id and this open_id.
        BasicDBObject query = new BasicDBObject("account_info", new BasicDBObject("$elemMatch", query_info));
        String uin = "";
        // With u_id the lookup is narrowed to that merchant, and the merchant's uin is copied onto
        // a new vip.
        if (StringUtils.isNotNull(user_id)) {
            query.put("user_id", user_id);
            JSONObject user_ = userUtils.getUser(user_id);
            uin = user_.getString("uin");
        }
        DBObject fans = collection_v.findOne(query);
        // On a miss, the profile is fetched with the OAuth access token through
        // wechatUtils.getScopeInfo.
        if (fans == null) {
            JSONObject fans_object = wechatUtils.getScopeInfo(access_token, open_id);
            JSONArray array = new JSONArray();
            array.add(query_info);
            String nickname = fans_object.getString("nickname");
            String headimgurl = fans_object.getString("headimgurl");
            String unionid = fans_object.getString("unionid");
            String sex = fans_object.getString("sex");
            // Sex "1" maps to "M" and any other value to "F". A missing sex throws on equals.
            sex = sex.equals("1") ? "M" : "F";
            fans = new BasicDBObject();
            ObjectId id = new ObjectId();
            fans.put("_id", id);
            // vip_id is the new _id as a string, so both refer to the same document.
            fans.put("vip_id", id.toString());
            fans.put("nick_name", nickname);
            fans.put("head_img", headimgurl);
            fans.put("vip_sex", sex);
            fans.put("user_id", user_id);
            fans.put("u_uin", uin);
            fans.put("unionid", unionid);
            fans.put("account_info", array);
            fans.put("created_date", now);
            fans.put("modified_date", now);
            // New vips start inactive and not group vips.
            fans.put("is_active", "N");
            fans.put("is_group_vip", "N");
            collection_v.insert(fans);
        }
        // Returns the existing or new vip's vip_id.
        return fans.get("vip_id").toString();
    }

    /**
     * Builds domain + url + key=value pairs joined by "&", in the order of object.keySet(). Values
     * are appended without encoding. With tid T and aid A the result is
     * domain/m/share/share.html?tid=T&aid=A.
     */
    @Override
    public String getShareUrl(String url, JSONObject object, boolean is_auth) {
        String share_url = domain + url;

        // Each pair is also printed to standard output.
        for (String key : object.keySet()) {
            String value = object.getString(key);
            System.out.println(key + ": " + value);
            share_url += key + "=" + value + "&";
        }
        // Drops the trailing "&". An empty object leaves the URL ending in the path's own "?".
        if (share_url.endsWith("&")) {
            share_url = share_url.substring(0, share_url.length() - 1);
        }
        // With is_auth, the whole URL is encoded and placed as redirect_uri in the OAuth template
        // with scope snsapi_userinfo and state activity.
        if (is_auth) {
            share_url = URLEncoder.encode(share_url);
            share_url = wei_openId_url.replace("<appid>", app_id).replace("<component_appid>", component_appid).replace("<redirect_uri>", share_url).replace("<scope>", "snsapi_userinfo").replace("<state>", "activity");
        }
        return share_url;
    }

    /**
     * Raw lookup returning the stored document. When pre_heat_image is present it also adds
     * auth_pre_heat_image and leaves the original field untouched. An invalid id throws in the
     * ObjectId constructor.
     */
    @Override
    public DBObject getActivityById(String activity_id) {
        log.info("==activity_id:" + activity_id);
        DBCollection collection_a = mongoTemplate.getCollection("def_activity");
        BasicDBObject dbObject = new BasicDBObject("_id", new ObjectId(activity_id));
        DBObject act_object = collection_a.findOne(dbObject);
        // Returns null when no document has the id.
        if (act_object != null && StringUtils.isNotNull(act_object.get("pre_heat_image"))) {
            String pre_heat_image = act_object.get("pre_heat_image").toString();
            if (!pre_heat_image.startsWith("http")) {
                // The branches differ only in dropping a leading "/": "/a/b.jpg" is encoded from
                // "a/b.jpg" to a%2Fb.jpg and then signed. A value starting with http is copied
                // unchanged.
                if (pre_heat_image.startsWith("/")) {
                    pre_heat_image = URLEncoder.encode(pre_heat_image.substring(1, pre_heat_image.length()));
                    pre_heat_image = aliCDNUrlAuth.getAuthUrl(pre_heat_image);
                } else {
                    pre_heat_image = URLEncoder.encode(pre_heat_image);
                    pre_heat_image = aliCDNUrlAuth.getAuthUrl(pre_heat_image);
                }
            }
            // Only the returned object gets the new field; nothing is written back.
            act_object.put("auth_pre_heat_image", pre_heat_image);
        }
        return act_object;
    }

    /**
     * Typed lookup. With is_auth true, pre_heat_image is replaced by a signed URL in the returned
     * object only, using the same rules as the raw overload. Callers that only read status, type
     * or creator pass false.
     */
    @Override
    public Activity getActivityById(String activity_id, boolean is_auth) {
        Query query_a = new Query(Criteria.where("_id").is(new ObjectId(activity_id)));
        Activity activity = mongoTemplate.findOne(query_a, Activity.class);
        // Returns null when no activity has the id, whatever is_auth is.
        if (is_auth && activity != null && StringUtils.isNotNull(activity.getPre_heat_image())) {
            String pre_heat_image = activity.getPre_heat_image();
            if (!pre_heat_image.startsWith("http")) {
                if (pre_heat_image.startsWith("/")) {
                    pre_heat_image = URLEncoder.encode(pre_heat_image.substring(1, pre_heat_image.length()));
                    pre_heat_image = aliCDNUrlAuth.getAuthUrl(pre_heat_image);
                } else {
                    pre_heat_image = URLEncoder.encode(pre_heat_image);
                    pre_heat_image = aliCDNUrlAuth.getAuthUrl(pre_heat_image);
                }
            }
            // The database keeps the stored path; only this object changes.
            activity.setPre_heat_image(pre_heat_image);
        }
        return activity;
    }

    /**
     * Looks up an active vip bound to this open id for the merchant. On a miss with an access
     * token, it caches the WeChat profile in Redis for bingVip and returns null.
     */
    @Override
    public JSONObject getVipidByOpenid(JSONObject object) {
        String app_id = object.getString("app_id");
        String open_id = object.getString("open_id");
        String access_token = object.getString("access_token");
        String user_id = object.getString("u_id");
        DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        // bingVip stores open_id as a one-element array. An equality query on an array field
        // matches when any element equals the value.
        BasicDBObject query = new BasicDBObject("open_id", open_id);
        query.put("user_id", user_id);
        query.put("is_active", "Y");
        JSONObject vip = null;
        DBObject vip_o = collection_v.findOne(query);
        if (vip_o != null) {
            vip_o.removeField("_id");
            // _id is removed first so the ObjectId does not appear in the returned JSON.
            vip = JSON.parseObject(vip_o.toString());
            if (StringUtils.isNotNull(object.getString("team_id")) && StringUtils.isNotNull(vip.getString("vip_phone"))) {
                String team_id = object.getString("team_id");
                String vip_phone = vip.getString("vip_phone");
                vip.put("is_team_member", isTeamMember(team_id, vip_phone));
            }
        } else if (StringUtils.isNotNull(access_token)) {
            JSONObject fans_object = wechatUtils.getScopeInfo(access_token, open_id);
            // The key is "wx_" + app_id + "_" + open_id, the key bingVip reads. No expiry is set
            // here.
            redisClient.getValueOps().setValueString("wx_" + app_id + "_" + open_id, fans_object.toJSONString());
        }
        return vip;
    }

    /**
     * Binds a phone number to the WeChat identity cached by getVipidByOpenid. It checks the SMS
     * code, then updates or creates the vip for the merchant.
     */
    @Override
    public DataResponse bingVip(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String open_id = data.getString("open_id");
        String app_id = data.getString("app_id");
        String phone = data.getString("phone");
        String code = data.getString("code");
        String user_id = data.getString("user_id");
        // The profile must be cached under the same app_id and open_id. Without it the call fails,
        // although with code "0".
        String param = redisClient.getValueOps().getValueString("wx_" + app_id + "_" + open_id);
        log.info("-param---" + param);
        JSONObject dataParam = new JSONObject();
        if (null == param) {
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("授权信息失败");
        } else {
            dataParam = JSONObject.parseObject(param);
        }

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("phone").is(phone));
        // One captcha is read per phone, and its time is the issue time used for expiry.
        Captcha captcha = mongoTemplate.findOne(query_, Captcha.class);
        if (null == captcha) {
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("手机号暂未获取验证码");
        }
        String valid_code = captcha.getValid_code();
        String time = captcha.getTime();
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form and throws
        // IllegalArgumentException otherwise, which is not caught here.
        Timestamp modifiedate = Timestamp.valueOf(time);
        log.debug("dbvaildcode jo ----->" + code + "-----" + valid_code);
        log.debug("modifiedate jo --------->" + modifiedate);

        // Elapsed milliseconds are split into whole days, the remaining hours and the remaining
        // minutes. 2h59m gives day 0, hour 2, min 59.
        long l = System.currentTimeMillis() - modifiedate.getTime();
        long day = l / (24 * 60 * 60 * 1000);
        long hour = (l / (60 * 60 * 1000) - day * 24);
        long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
        log.debug("day->" + day + "--hour--" + hour + "--min--" + min);

        // The code is accepted if it equals the stored value or its 32-character MD5 does.
        if (!valid_code.equals(code) && !MD5Util.getMD5Str32(code).equals(valid_code)) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("验证码错误,请重新输入!");
        }
        // Validity ends when the whole hours reach 3: 2h59m passes and 3h05m fails. The code check
        // runs first, so a wrong code is reported even for an expired captcha.
        if (day > 0 || hour > 2) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("验证码已失效，请重新获取！");
        }

        JSONArray array = new JSONArray();
        array.add(open_id);
        String nick_name = dataParam.getString("nickname");
        String sex = "1".equals(dataParam.getString("sex")) ? "M" : "F";
        String head_img = dataParam.getString("headimgurl");
        String unionid = dataParam.getString("unionid");
        data.put("unionid", unionid);
        // The merchant user must exist before any vip is touched.
        User user = mongoTemplate.findOne(new Query(Criteria.where("user_id").is(user_id)), User.class);
        if (null == user) {
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("绑定失败");
        }
        Vip vip = null;
        // With an explicit vip_id, that vip's binding fields are upserted. The vip returned in the
        // response is the state read before the update, or null if it did not exist.
        if (StringUtils.isNotNull(data.getString("vip_id"))) {
            String vip_id = data.getString("vip_id");
            Query query1 = new Query(Criteria.where("vip_id").is(vip_id));
            vip = mongoTemplate.findOne(query1, Vip.class);
            Update update = new Update();
            update.set("open_id", array);
            update.set("unionid", unionid);
            update.set("bing_nick_name", nick_name);
            update.set("vip_phone", phone);
            // An upsert, so a vip_id with no document creates one holding only vip_id and these
            // fields.
            mongoTemplate.upsert(query1, update, Vip.class);

        } else {
            // Without vip_id, an active vip is matched by phone within this merchant.
            Query query1 = new Query(Criteria.where("vip_phone").is(phone).and("is_active").is("Y").and("user_id").is(user_id));
            vip = mongoTemplate.findOne(query1, Vip.class);
            // No match: a new active vip is saved from the cached profile, with open_id as a
            // one-element array.
            if (null == vip) {

                vip = new Vip();
                vip.setIs_group_vip("N");
                vip.setU_uin(user.getUin());
                vip.setHead_img(head_img);
                vip.setIs_active("Y");
                vip.setIs_friends("Y");
                vip.setNick_name(nick_name);
                vip.setOpen_id(array);
                vip.setVip_phone(phone);
                vip.setRemark_name(nick_name);
                vip.setUser_id(user_id);
                vip.setUnionid(unionid);
                vip.setVip_name(nick_name);
                vip.setBing_nick_name(nick_name);
                vip.setVip_sex(sex);
                mongoTemplate.save(vip);
            } else {
                // Match: only the binding fields are updated, and the response again shows the vip
                // as read before this update.
                query1 = new Query(Criteria.where("vip_id").is(vip.getVip_id()));
                Update update = new Update();
                update.set("open_id", array);
                update.set("unionid", unionid);
                update.set("bing_nick_name", nick_name);
                // An existing avatar is kept; the WeChat one is written only when none is stored.
                if (StringUtils.isNull(vip.getHead_img())) {
                    update.set("head_img", head_img);
                }
                mongoTemplate.upsert(query1, update, Vip.class);
            }
        }
        // The vip object is returned under "message". is_team_member is added when a team_id is
        // sent.
        JSONObject vip_info = new JSONObject();
        vip_info.put("message", vip);
        if (StringUtils.isNotNull(data.getString("team_id"))) {
            String team_id = data.getString("team_id");
            vip_info.put("is_team_member", isTeamMember(team_id, phone));
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("绑定成功").setData(vip_info);
    }


    /**
     * 查询活动商品销售数量
     */
    @Override
    public JSONArray getSeckillSales(JSONArray products1, String activity_id) {
        // The given array is changed in place: every product first gets num_sales 0, so products
        // with no paid orders still carry the field.
        BasicDBList product_ids = new BasicDBList();
        for (int i = 0; i < products1.size(); i++) {
            products1.getJSONObject(i).put("num_sales", 0);
            product_ids.add(products1.getJSONObject(i).getString("product_id"));
        }
        // Paid orders of this activity containing any of the products.
        BasicDBObject match1 = new BasicDBObject();
        match1.put("pay_status", "1");
        match1.put("activity_id", activity_id);
        match1.put("productList.product_id", new BasicDBObject("$in", product_ids));

        // Groups the unwound order lines by product_id and sums product_num.
        BasicDBObject basicDBObject_ = new BasicDBObject();
        basicDBObject_.put("_id", "$productList.product_id");
        basicDBObject_.put("product_id", new BasicDBObject("$first", "$productList.product_id"));
        basicDBObject_.put("count", new BasicDBObject("$sum", "$productList.product_num"));

        // As in checkActivityOrder, the unwind happens after matching whole orders. Groups for
        // unrelated products in the same orders find no entry in the loop and are ignored.
        AggregationOutput aggregate = mongoTemplate.getCollection("def_order").aggregate(new BasicDBObject("$match", match1), new BasicDBObject("$unwind", "$productList"), new BasicDBObject("$group", basicDBObject_));
        for (DBObject obj : aggregate.results()) {
            BasicDBObject dbObject = (BasicDBObject) obj;
            String product_id = dbObject.get("product_id").toString();
            int num_sales = Integer.parseInt(dbObject.get("count").toString());
            // The sum is written to the first product entry with that product_id.
            for (int i = 0; i < products1.size(); i++) {
                if (product_id.equals(products1.getJSONObject(i).getString("product_id"))) {
                    products1.getJSONObject(i).put("num_sales", num_sales);
                    break;
                }
            }
        }
        // Returns the same array object that was passed in.
        return products1;
    }

    /**
     * 拼团成功，计算订单佣金
     */
    private void groupSuccess(String order_id) {
        // Called once per buyer order when a group fills.
        Query query_o = new Query();
        query_o.addCriteria(Criteria.where("order_id").is(order_id));
        Update update_o = new Update();
        update_o.set("is_active", "Y");
        // updateFirst changes at most one order, the one with this order_id.
        mongoTemplate.updateFirst(query_o, update_o, "def_order");
        JSONObject param = new JSONObject();
        param.put("order_id", order_id);
        DataRequest order_request = new DataRequest();
        order_request.setData(param);
        // The commission service's /teamMemmberCommission/commissionCalculate path is called for
        // the order, and its reply is not checked.
        orderService.getData("/teamMemmberCommission/commissionCalculate", order_request);
    }

    /**
     * 根据手机号判断是否为团队成员
     */
    private String isTeamMember(String team_id, String vip_phone) {
        // Returns the string "Y" or "N". It stays "N" when no user has the phone.
        String is_team_member = "N";
        BasicDBObject query_user = new BasicDBObject("phone", vip_phone);
        // The phone is matched against def_user.phone, and the first match is used.
        DBObject user = mongoTemplate.getCollection("def_user").findOne(query_user);
        if (user != null) {
            String user_id = user.get("user_id").toString();
            JSONObject team = teamUtils.getTeam(team_id);
            JSONArray members = team.getJSONArray("members");
            // The team from teamUtils.getTeam must carry a members array; it is checked for the
            // user's user_id.
            if (members.contains(user_id)) {
                is_team_member = "Y";
            }
        }
        return is_team_member;
    }

}
