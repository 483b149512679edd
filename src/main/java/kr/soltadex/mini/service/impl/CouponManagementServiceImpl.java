/*
 * Handles coupon administration: paged lists of coupon types, send-coupon tasks, issued coupons
 * and point coupons; creating, editing and deleting send tasks; importing coupon product lists
 * from an Excel upload; and issuing pop-up advert coupons. Most methods read corp_code, role and
 * user_id from the HTTP session and the JSON payload through DataRequest, build MongoDB queries,
 * and return a DataResponse with code "0" on success or "-1" on failure. A send task starts at
 * status "0" and moves to "1" or "2" once the private sendCouponJob has called the remote
 * batch-send endpoint. A scheduled task is registered with JobUtils under its id and the
 * "sendCoupon" key, which the edit and delete methods use to move or drop it. Coupons issued by a
 * task carry channel_code "initiative" and activity_id equal to the task id, and the task list
 * counts successes by those two values.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.feignclient.CouponService;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.coupon.CouponProduct;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.business.entity.coupon.SendCouponTask;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.LuploadHelper;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.CouponManagementService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.common.JobUtils;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.ProductRedisUtils;
import kr.soltadex.mini.service.common.TeamUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stateless Spring service: every field is an injected collaborator, so each call works only from
 * its request, the session and the databases.
 */
@Service
public class CouponManagementServiceImpl implements CouponManagementService {

    private final static Logger log = LoggerFactory.getLogger(CouponManagementServiceImpl.class);

    /**
     * Used in two ways: through the legacy DBCollection API with raw BasicDBObject queries, and
     * through the typed Query/Update API against mapped entity classes such as SendCouponTask,
     * Coupon and CouponType.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    UserUtils userUtils;

    @Autowired
    DataAgent dataAgent;

    @Autowired
    JobUtils jobUtils;

    @Autowired
    CouponService couponService;

    @Autowired
    TeamUtils teamUtils;

    @Autowired
    ProductRedisUtils productRedisUtils;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Autowired
    MiniVipService miniVipService;

    /**
     * Pages coupon types from def_coupon_type, newest first. An R4000 session sees the company's
     * types; a leader sees the types its teams may use. The payload needs page_num (zero-based),
     * page_size and filter; search_value, type and query_type are optional.
     */
    @Override
    public DataResponse couponTypeList(HttpServletRequest request) {
        // The session must hold corp_code and role; a missing attribute throws
        // NullPointerException from toString before any query is built.
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_ct = mongoTemplate.getCollection("def_coupon_type");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // getInteger returns an Integer, so a missing page_num or page_size fails on unboxing.
        // page_size must also be nonzero for the page arithmetic further down.
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String search_value = data.getString("search_value");
        String type = data.getString("type");
        String query_type = data.getString("query_type");
        String creator_name = "";
        JSONObject coupon_time = null;
        JSONObject verify_day = null;
        JSONArray new_filter = new JSONArray();
        // Pulls out the keys this method handles itself: creator_name (only when non-empty), and
        // coupon_time and verify_day, which are JSON strings holding start and end. Every other
        // entry goes unchanged to mongodbUtils.changeCondition to form the base query.
        for (int i = 0; i < filter.size(); i++) {
            JSONObject json = filter.getJSONObject(i);
            String screen_key = json.getString("screen_key");
            String screen_value = json.getString("screen_value");
            if ("creator_name".equals(screen_key) && StringUtils.isNotNull(screen_value)){
                creator_name = screen_value;
            } else if ("coupon_time".equals(screen_key)) {
                coupon_time = JSON.parseObject(screen_value);
            } else if ("verify_day".equals(screen_key)) {
                verify_day = JSON.parseObject(screen_value);
            } else {
                new_filter.add(filter.get(i));
            }
        }
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(new_filter)){
            query = mongodbUtils.changeCondition(new_filter);
        }
        // search_value is used as a raw, unanchored regular expression on name, so it matches
        // anywhere in the name; "gift" matches "Spring gift set".
        if (StringUtils.isNotNull(search_value)) {
            query.put("name", new BasicDBObject("$regex", search_value));
        }
        // type is a comma list: "online,common" becomes use_type $in [online, common].
        if (StringUtils.isNotNull(type)){
            String[] strings = type.split(",");
            query.put("use_type", new BasicDBObject("$in", strings));
        }
        // notOutdated keeps types whose end_date is today or later. Dates are compared as strings,
        // which follows calendar order only when both sides use the same zero-padded format.
        if (StringUtils.isNotNull(query_type) && "notOutdated".equals(query_type)){
            query.put("end_date", new BasicDBObject("$gte", TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE)));
        }
        // Resolves creator_name to user ids by matching user_name as a regex among this company's
        // users. If no user matches, the $in list is empty and the query returns no types.
        if (StringUtils.isNotNull(creator_name)){
            BasicDBList list_u = new BasicDBList();
            BasicDBObject dbObject = new BasicDBObject("corp_code", corp_code);
            if (StringUtils.isNotNull(creator_name)){
                dbObject.put("user_name", new BasicDBObject("$regex", creator_name));
            }
            DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
            while (cursor_u.hasNext()){
                list_u.add(cursor_u.next().get("user_id").toString());
            }
            query.put("creator_id", new BasicDBObject("$in", list_u));
        }
        // Both start and end keys must be present, because get(...).toString() on a missing key
        // throws. start bounds begin_date and end bounds end_date, so a type is kept only when its
        // whole validity range lies inside the window; an empty string skips that bound.
        if (coupon_time != null && StringUtils.isNotNull(coupon_time)){
            String start = coupon_time.get("start").toString();
            String end = coupon_time.get("end").toString();
            if (!start.equals("") && start != null){
                query.put("begin_date", new BasicDBObject("$gte", start));
            }
            if (!end.equals("") && end != null){
                query.put("end_date", new BasicDBObject("$lte", end));
            }
        }
        // Both bounds go on the same verify_day field. The $lte step reuses the object that
        // already holds $gte, so start A and end B give verify_day {$gte: A, $lte: B}, and the
        // second bound does not replace the first.
        if (verify_day != null && StringUtils.isNotNull(verify_day)){
            String start = verify_day.get("start").toString();
            String end = verify_day.get("end").toString();
            if (!start.equals("") && start != null){
                query.put("verify_day", new BasicDBObject("$gte", start));
            }
            if (!end.equals("") && end != null){
                query.put("verify_day", ((BasicDBObject) query.getOrDefault("verify_day", new BasicDBObject())).append("$lte", end));
            }
        }
        // R4000 with a company code is limited to that company. A leader is limited by team
        // visibility. Any other role gets a -1 failure and no query runs.
        if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            query.put("corp_code", corp_code);
        } else if ("leader".equals(role_type)){
            // teamList holds the leader's team ids from the session. The $or admits a type when
            // team_array has one of these matches: an element for one of those teams with
            // is_contains_child N; an element for one of the ids returned by getParentTeamIds with
            // is_contains_child Y; or no elements at all, so types with no team restriction are
            // listed too.
            BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");
            BasicDBList p_ids = teamUtils.getParentTeamIds(dbList);
            BasicDBList or_team_query_list = new BasicDBList();
            BasicDBObject notchild_team_query = new BasicDBObject();
            notchild_team_query.put("team_id", new BasicDBObject("$in", dbList));
            notchild_team_query.put("is_contains_child", "N");
            or_team_query_list.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", notchild_team_query)));
            BasicDBObject child_team_query = new BasicDBObject();
            child_team_query.put("team_id", new BasicDBObject("$in", p_ids));
            child_team_query.put("is_contains_child", "Y");
            or_team_query_list.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", child_team_query)));
            or_team_query_list.add(new BasicDBObject("team_array", new BasicDBList()));
            query.put("$or", or_team_query_list);
        } else {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("权限不足");
        }
        log.info("couponTypeList:" + query.toString());
        // Sorted newest first by created_date. page_num is zero-based, so page_num 2 with
        // page_size 10 skips 20 documents.
        DBCursor cursor = collection_ct.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        // The legacy DBCursor.count() ignores skip and limit, so count is the total number of
        // matches, not the size of this page. pages rounds up: 23 matches with page_size 10 give
        // two full pages plus one, so 3.
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0)
            pages = count / page_size;
        else
            pages = count / page_size + 1;

        JSONArray array = new JSONArray();
        // Each row replaces its ObjectId _id with the string form under id. It also gains
        // creator_name, looked up row by row through userUtils.getUser; a row without creator_id
        // gets an empty name.
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            String obj_creator_name = "";
            if (StringUtils.isNotNull(object.get("creator_id"))){
                JSONObject creator = userUtils.getUser(object.get("creator_id").toString());
                obj_creator_name = creator.getString("user_name");
            }
            object.put("creator_name", obj_creator_name);
            array.add(object);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        // The paging figures are returned as strings, the same shape every list method here
        // produces.
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");

        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Forwards a product search to the data service at /product/search. Before returning the same
     * result object, it rewrites each product's image URLs through aliCDNUrlAuth.
     */
    @Override
    public DataResponse getCorpProducts(HttpServletRequest request) {
        String corpCode = request.getSession().getAttribute("corp_code").toString();
        String userId = request.getSession().getAttribute("user_id").toString();
        String roleType = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // An R4000 session searches by company. A session whose corp_code StringUtils.isNull
        // accepts searches by the user's own id. Any other case is refused. The scope key is
        // written into the caller's payload, so it overrides any corp_code or user_id the client
        // sent.
        if ("R4000".equals(roleType) && StringUtils.isNotNull(corpCode)) {
            data.put("corp_code", corpCode);
        } else if (StringUtils.isNull(corpCode)){
            data.put("user_id", userId);
        } else {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("权限不足");
        }
        JSONObject jsonObject = dataAgent.getData(data, "/product/search");
        JSONArray productList = jsonObject.getJSONArray("list");
        //  遍历，赋值图片
        for (int i = 0; i < productList.size(); i++) {
            JSONObject product = productList.getJSONObject(i);
            // product_image_url is parsed as a JSON array of objects. The rebuilt list keeps only
            // image_url from each entry, passed through getAuthURLA. Products without the field,
            // or with an empty array, keep their original value.
            if (null != product.get("product_image_url")){
                JSONArray productImageUrl = JSONArray.parseArray(product.get("product_image_url").toString());
                JSONArray img = new JSONArray();
                if (StringUtils.isNotNull(productImageUrl)) {
                    for (int j = 0; j < productImageUrl.size(); j++) {
                        String url = productImageUrl.getJSONObject(j).getString("image_url");
                        url = aliCDNUrlAuth.getAuthURLA(url);
                        JSONObject object1 = new JSONObject();
                        object1.put("image_url", url);
                        img.add(object1);
                    }
                    product.put("product_image_url", img);
                }
            }
        }
        jsonObject.put("list", productList);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Pages send-coupon tasks from def_send_coupon_task, newest first. Each task gets the creator
     * name, a success count once sending has started, and a target count.
     */
    @Override
    public DataResponse sendCouponTaskList(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_ct = mongoTemplate.getCollection("def_send_coupon_task");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String creator_name = "";
        String query_coupon_type_name = "";
        JSONArray new_filter = new JSONArray();

        // creator_name and name (coupon type name) are handled here. All other filter entries
        // build the base query through changeCondition.
        for (int i = 0; i < filter.size(); i++) {
            JSONObject json = filter.getJSONObject(i);
            String screen_key = json.getString("screen_key");
            String screen_value = json.getString("screen_value");
            if ("creator_name".equals(screen_key) && StringUtils.isNotNull(screen_value)){
                creator_name = screen_value;
            } else if ("name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                query_coupon_type_name = screen_value;
            } else {
                new_filter.add(filter.get(i));
            }
        }
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(new_filter)){
            query = mongodbUtils.changeCondition(new_filter);
        }
        // Coupon type names are matched first. ASCII and full-width commas, newlines and spaces
        // become |, so "A,B C" becomes the alternation "A|B|C". The result goes through
        // MongodbUtils.El2Str1 and is matched as a case-insensitive substring among this company's
        // active types. A task is kept when any of its coupon_type_array entries has one of the
        // matched coupon_type_id values.
        if (StringUtils.isNotNull(query_coupon_type_name)) {
            BasicDBObject query_ct = new BasicDBObject();
            query_ct.put("is_active","Y");
            query_ct.put("corp_code", corp_code);
            query_coupon_type_name = query_coupon_type_name.replaceAll(",","|").replaceAll("，","|").replaceAll("\n","|").replaceAll(" ", "|");
            query_coupon_type_name = MongodbUtils.El2Str1(query_coupon_type_name);
            Pattern pattern = Pattern.compile("^.*" + query_coupon_type_name + ".*$",Pattern.CASE_INSENSITIVE);
            query_ct.put("name", pattern);
            DBCursor cursor = mongoTemplate.getCollection("def_coupon_type").find(query_ct);
            BasicDBList coupon_ids = new BasicDBList();
            while (cursor.hasNext()){
                DBObject object = cursor.next();
                coupon_ids.add(object.get("coupon_type_id").toString());
            }
            query.put("coupon_type_array.ct_id", new BasicDBObject("$in", coupon_ids));
        }
        // Same creator_name resolution as in couponTypeList: matching users of this company, where
        // an empty result returns no rows.
        if (StringUtils.isNotNull(creator_name)){
            BasicDBList list_u = new BasicDBList();
            BasicDBObject dbObject = new BasicDBObject("corp_code", corp_code);
            if (StringUtils.isNotNull(creator_name)){
                dbObject.put("user_name", new BasicDBObject("$regex", creator_name));
            }
            DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
            while (cursor_u.hasNext()){
                list_u.add(cursor_u.next().get("user_id").toString());
            }
            query.put("creator_id", new BasicDBObject("$in", list_u));
        }
        // R4000 is limited to its company. A leader is limited to tasks whose creator_id is the
        // leader's own user_id. Other roles are refused before any query.
        if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
            query.put("corp_code", corp_code);
        } else if ("leader".equals(role_type)) {
            query.put("creator_id", user_id);
        } else {
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("权限不足");
        }
        // Paging works as in couponTypeList: a zero-based skip, a count over all matches, and
        // pages rounded up.
        DBCursor cursor = collection_ct.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0)
            pages = count / page_size;
        else
            pages = count / page_size + 1;

        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            String obj_creator_name = "";
            if (StringUtils.isNotNull(object.get("creator_id"))){
                JSONObject creator = userUtils.getUser(object.get("creator_id").toString());
                obj_creator_name = creator.getString("user_name");
            }
            object.put("creator_name", obj_creator_name);
            // 查到优惠卷id
            JSONArray coupon_array = JSONArray.parseArray(object.get("coupon_type_array").toString());
            // Only the first coupon_type_array entry decides the coupon type used below. The array
            // must not be empty, or getJSONObject(0) throws.
            JSONObject object1 = coupon_array.getJSONObject(0);
            String ct_id = object1.getString("ct_id");
            CouponType couponType = mongoTemplate.findOne(Query.query(Criteria.where("coupon_type_id").is(ct_id)), CouponType.class);
            int success_count = 0;
            // && binds tighter than ||. The block therefore runs when status is "1", or when
            // send_time is set and the current time string sorts after it, meaning the scheduled
            // time has passed.
            if("1".equals(object.get("status"))
                || StringUtils.isNotNull(object.get("send_time"))
                && TimeUtils.getCurrentTimeInString().compareTo(object.get("send_time").toString()) > 0) {
                // 依据活动id统计已经成功发了几张卷
                BasicDBObject query_success = new BasicDBObject();
                // Issued coupons are found by channel_code "initiative" and activity_id equal to
                // this task's id. These are the two values sendCouponJob puts in send_info.
                query_success.put("channel_code", "initiative");
                query_success.put("activity_id", id);
                success_count = mongoTemplate.getCollection("def_coupon").find(query_success).count();
                // Listing also saves progress: once at least one coupon exists for a task not yet
                // at status "1", its stored status is set to "1". The row already read still shows
                // the old status in this response.
                if (success_count > 0 && !"1".equals(object.get("status"))) {
                    Query query_info =  new Query();
                    query_info.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
                    Update update_info = new Update();
                    update_info.set("status", "1");
                    mongoTemplate.upsert(query_info, update_info, SendCouponTask.class);
                }
                if (StringUtils.isNotNull(couponType)) {
                    // For a common coupon type, the reported success count is target_vip_count
                    // rather than the number of coupons counted; for other types it is that coupon
                    // count. When the type is not found, no success_count is added.
                    if ("common".equals(couponType.getUse_type())) {
                        object.put("success_count", Integer.parseInt(object.get("target_vip_count").toString()));
                    } else {
                        object.put("success_count", success_count);
                    }
                }
            }
            // target_count is target_vip_count times the sum of count over all coupon_type_array
            // entries: 50 members with entries of count 2 and 1 give 50 × 3 = 150.
            // target_vip_count must be present and numeric, or parseInt throws.
            int ct_count = 0;
            for (int i = 0; i < coupon_array.size(); i++) {
                ct_count += coupon_array.getJSONObject(i).getInteger("count");
            }
            int target_vip_count = Integer.parseInt(object.get("target_vip_count").toString());
            object.put("target_count", target_vip_count * ct_count);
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
     * Creates a send-coupon task from the payload and either sends it at once or schedules it.
     * Only R4000 may create. The response's message is the new task id.
     */
    @Override
    public DataResponse addSendCouponTask(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // now is read once, so created_date, modified_date and the past-time check all use the
        // same instant.
        String now = TimeUtils.getCurrentTimeInString();
        if (!"R4000".equals(role_type))
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("只有企业管理员才可以创建发券任务");
        try {
            // The id is generated here so it can be stored on the task, handed to the scheduler or
            // to sendCouponJob, and returned to the caller.
            ObjectId _id = new ObjectId();
            // 封装JSON
            SendCouponTask sendCouponTask = JSON.parseObject(data.toJSONString(), SendCouponTask.class);
            sendCouponTask.setCorp_code(corp_code);
            sendCouponTask.setCreated_date(now);
            sendCouponTask.setModified_date(now);
            sendCouponTask.setCreator_id(user_id);
            sendCouponTask.setModifier_id(user_id);
            sendCouponTask.set_id(_id);
            sendCouponTask.setStatus("0");

            // No send_time means send now. The task is inserted first because sendCouponJob
            // reloads it by id, and that call also sets target_vip_count and the final status.
            if (StringUtils.isNull(sendCouponTask.getSend_time())) {
                // 立刻发送
                mongoTemplate.insert(sendCouponTask);
                log.info("立刻发券");
                sendCouponJob(_id.toString());
            } else {
                String send_time = sendCouponTask.getSend_time();

                // send_time is compared as a string with the current time from TimeUtils, so both
                // must use the same format. A time already in the past fails before anything is
                // stored.
                if (send_time.compareTo(now) < 0) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("定时发送时间小于当前时间");
                }
                mongoTemplate.insert(sendCouponTask);
                // 定时发送
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", _id.toString());
                jsonObject.put("user_id", user_id);
                jsonObject.put("pre", "sendCoupon");
                jsonObject.put("cron", send_time);
                jsonObject.put("class_name", "CouponJob");
                jobUtils.createSchedule(jsonObject);

                // 计算目标会员数
                BasicDBObject update = new BasicDBObject();
                String target_vip_type = sendCouponTask.getTarget_vip_type();
                if ("1".equals(target_vip_type)) {
                    JSONArray target_vip_ids = sendCouponTask.getTarget_vip_ids();
                    update.put("$set", new BasicDBObject("target_vip_count", target_vip_ids.size()));
                } else if ("2".equals(target_vip_type)) {
                    JSONArray target_vip = sendCouponTask.getTarget_vip();
                    BasicDBObject query_vip = mongodbUtils.changeConditionTargetVip(target_vip, corp_code);
                    System.out.println(query_vip.toString());
                    long count = mongoTemplate.getCollection("def_vip").count(query_vip);
                    // The long count is converted through its string form. A value beyond int
                    // range would throw NumberFormatException and end in the catch below.
                    update.put("$set", new BasicDBObject("target_vip_count", Integer.parseInt(count+"")));
                } else if ("3".equals(target_vip_type)) {
                    JSONArray target_vip = sendCouponTask.getTarget_vip();
                    // Type 3 limits members to non-group, active ones whose user_id belongs to any
                    // user of this company, collected from def_user.
                    BasicDBObject fix_query = new BasicDBObject();
                    fix_query.put("is_group_vip", "N");
                    fix_query.put("is_active", "Y");
                    // 找到这个企业下的所有用户id
                    BasicDBList list_u = new BasicDBList();
                    DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(new BasicDBObject("corp_code", corp_code));
                    while (cursor_u.hasNext()) {
                        list_u.add(cursor_u.next().get("user_id").toString());
                    }
                    fix_query.put("user_id", new BasicDBObject("$in", list_u));
                    BasicDBObject query_vip = mongodbUtils.transCondition(target_vip, fix_query, "def_vip");
                    long count = mongoTemplate.getCollection("def_vip").count(query_vip);
                    update.put("$set", new BasicDBObject("target_vip_count", Integer.parseInt(count+"")));
                }
                // The count is written by a separate update on the inserted document, addressed by
                // the generated _id.
                BasicDBObject query = new BasicDBObject();
                query.put("_id", _id);
                mongoTemplate.getCollection("def_send_coupon_task").update(query, update);
            }
            JSONObject data1 = new JSONObject();
            data1.put("message", _id.toString());
            return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
        } catch (Exception e) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }
    }

    /**
     * Edits a task of the caller's company. Only R4000 may edit, and only while the task is still
     * waiting.
     */
    @Override
    public DataResponse editSendCouponTask(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        try {
            if (!"R4000".equals(role_type))
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("只有企业管理员才可以编辑发券任务");
            Query query = new Query();
            query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            query.addCriteria(Criteria.where("corp_code").is(corp_code));
            // The lookup matches both _id and corp_code, so another company's task is not found.
            // The same query object is reused for every update below.
            SendCouponTask sendCouponTask = mongoTemplate.findOne(query, SendCouponTask.class);
            // Status "0" means not yet sent; a task in any other status is refused.
            if (!"0".equals(sendCouponTask.getStatus())) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("只有未发券的记录可以编辑");
            }
            String old_send_time = sendCouponTask.getSend_time();
            Update update = new Update();
            update.set("modified_date", TimeUtils.getCurrentTimeInString());
            update.set("modifier_id", user_id);
            // Every payload key except id, user_id and corp_code is copied into the update as
            // given, so the client decides which fields change. modified_date and modifier_id are
            // always stamped.
            for (String key : data.keySet()) {
                if ("id".equals(key) || "user_id".equals(key) || "corp_code".equals(key)) {
                    continue;
                }
                update.set(key, data.get(key));
            }
            mongoTemplate.upsert(query, update, SendCouponTask.class);
            // send_time is handled only when the key is present. An empty value drops the
            // scheduled job and sends now through sendCouponJob. A different non-empty value moves
            // the job to the new time. An unchanged value leaves the schedule alone.
            if (data.containsKey("send_time")) {
                String new_send_time = data.getString("send_time");
                if (StringUtils.isNull(new_send_time)) {
                    // 立刻发送
                    jobUtils.removeSchedule(id, "sendCoupon");
                    sendCouponJob(id);
                } else if (!old_send_time.equals(new_send_time)) {
                    jobUtils.editSchedule(id, "sendCoupon", new_send_time);
                }
            }
            // When target_vip_type is sent, target_vip_count is worked out again with the same
            // three rules as in addSendCouponTask and written with a second update.
            if (data.containsKey("target_vip_type")) {
                String target_vip_type = data.getString("target_vip_type");
                Update update1 = new Update();
                if ("1".equals(target_vip_type)) {
                    JSONArray target_vip_ids = data.getJSONArray("target_vip_ids");
                    update1.set("target_vip_count", target_vip_ids.size());
                } else if ("2".equals(target_vip_type)) {
                    JSONArray target_vip = data.getJSONArray("target_vip");
                    BasicDBObject query_vip = mongodbUtils.changeConditionTargetVip(target_vip, corp_code);
                    long count = mongoTemplate.getCollection("def_vip").count(query_vip);
                    update1.set("target_vip_count", Integer.parseInt(count+""));
                } else if ("3".equals(target_vip_type)) {
                    JSONArray target_vip = sendCouponTask.getTarget_vip();
                    BasicDBObject fix_query = new BasicDBObject();
                    fix_query.put("is_group_vip", "N");
                    fix_query.put("is_active", "Y");
                    // 找到这个企业下的所有用户id
                    BasicDBList list_u = new BasicDBList();
                    DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(new BasicDBObject("corp_code", corp_code));
                    while (cursor_u.hasNext()) {
                        list_u.add(cursor_u.next().get("user_id").toString());
                    }
                    fix_query.put("user_id", new BasicDBObject("$in", list_u));
                    BasicDBObject query_vip = mongodbUtils.transCondition(target_vip, fix_query, "def_vip");
                    long count = mongoTemplate.getCollection("def_vip").count(query_vip);
                    update1.set("target_vip_count", Integer.parseInt(count+""));
                }
                mongoTemplate.upsert(query, update1, SendCouponTask.class);
            }
            JSONObject data1 = new JSONObject();
            data1.put("message", "修改成功");
            return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
        } catch (Exception e) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }
    }

    /**
     * Deletes a task of the caller's company; only R4000 may delete. A task in status "1" is
     * refused. A waiting task ("0") also has its scheduled job removed. A task in any other status
     * is removed without touching the scheduler. A task that is not found still returns success.
     */
    @Override
    public DataResponse delSendCouponTask(HttpServletRequest request) {
        request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        if (!"R4000".equals(role_type))
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("只有企业管理员才可以删除发券任务");
        try {
            DataRequest dataRequest = DataRequest.getRequestPayload(request);
            JSONObject data = dataRequest.getData();
            String id = data.getString("id");
            Query query = new Query();
            query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            query.addCriteria(Criteria.where("corp_code").is(corp_code));
            SendCouponTask sendCouponTask = mongoTemplate.findOne(query, SendCouponTask.class);
            if (sendCouponTask != null) {
                if ("1".equals(sendCouponTask.getStatus())) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("发券中，不可删除");
                }
                if ("0".equals(sendCouponTask.getStatus())) {
                    jobUtils.removeSchedule(id, "sendCoupon");
                }
                mongoTemplate.remove(query, SendCouponTask.class);
            }
            JSONObject data1 = new JSONObject();
            data1.put("message", "删除成功");
            return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
        } catch (Exception e) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }
    }

    /**
     * Returns one send task by id, with _id rewritten to a string id and the whole document under
     * the message key. An unknown id returns -1. new ObjectId(id) throws for a string that is not
     * a valid ObjectId hex value.
     */
    @Override
    public DataResponse sendCouponTask(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        BasicDBObject query = new BasicDBObject();
        query.put("_id", new ObjectId(id));
        DBObject object = mongoTemplate.getCollection("def_send_coupon_task").findOne(query);
        if (object != null) {
            object.put("id", object.get("_id").toString());
            object.removeField("_id");
            JSONObject data1 = new JSONObject();
            data1.put("message", object);
            return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
        }
        return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("券不存在");
    }

    /**
     * Request entry that runs a task's send by id. It delegates to the private sendCouponJob,
     * which addSendCouponTask and editSendCouponTask also call for immediate sends.
     */
    @Override
    public DataResponse sendCouponJob(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        System.out.println(data.toString());
        String id = data.getString("id");
        return sendCouponJob(id);
    }

    /**
     * Runs one send. It resolves the target member ids and records how many there are, then calls
     * the coupon service's /coupon/batchSendCoupon once for all members and all coupon types. It
     * stores status "1" on success, or "2" with err_msg on failure. It returns success whenever
     * the task exists, whatever the remote result; an unknown id returns -1.
     */
    private DataResponse sendCouponJob(String id){
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        SendCouponTask sendCouponTask = mongoTemplate.findOne(query, SendCouponTask.class);
        if (sendCouponTask != null) {
            log.info("---id------"+id+sendCouponTask);
            // 查到目标会员ids
            String corp_code = sendCouponTask.getCorp_code();
            String target_vip_type = sendCouponTask.getTarget_vip_type();
            JSONArray target_vip_ids = new JSONArray();
            // Type 1 sends to the stored ids as they are. Types 2 and 3 query def_vip now, so the
            // member set is the one that matches at send time. Any other type leaves the list
            // empty.
            if ("1".equals(target_vip_type)) {
                target_vip_ids = sendCouponTask.getTarget_vip_ids();
            } else if ("2".equals(target_vip_type)) {
                JSONArray target_vip = sendCouponTask.getTarget_vip();
                BasicDBObject query_vip = mongodbUtils.changeConditionTargetVip(target_vip, corp_code);
                DBCursor cursor = mongoTemplate.getCollection("def_vip").find(query_vip);
                while (cursor.hasNext()) {
                    target_vip_ids.add(cursor.next().get("vip_id").toString());
                }
            } else if ("3".equals(target_vip_type)) {
                JSONArray target_vip = sendCouponTask.getTarget_vip();
                // Type 3 adds fixed conditions (non-group, active, this company) before
                // transCondition applies the task's stored target_vip rules.
                BasicDBObject fix_query = new BasicDBObject();
                fix_query.put("is_group_vip", "N");
                fix_query.put("is_active", "Y");
                fix_query.put("corp_code", corp_code);
                BasicDBObject query_vip = mongodbUtils.transCondition(target_vip, fix_query, "def_vip");
                DBCursor cursor = mongoTemplate.getCollection("def_vip").find(query_vip);
                while (cursor.hasNext()) {
                    target_vip_ids.add(cursor.next().get("vip_id").toString());
                }
            }
            // 要发几张。发哪张？
            JSONArray coupon_type_array = sendCouponTask.getCoupon_type_array();
            // The remote API takes each coupon type as {id, count}, so ct_id is renamed to id, and
            // count is passed on in its string form.
            JSONArray coupon_type_array_new = new JSONArray();
            for (int i = 0; i < coupon_type_array.size(); i++) {
                String ct_id = coupon_type_array.getJSONObject(i).getString("ct_id");
                String count = coupon_type_array.getJSONObject(i).getString("count");
                JSONObject object = new JSONObject();
                object.put("id", ct_id);
                object.put("count", count);
                coupon_type_array_new.add(object);
            }
            // 更新目标人数
            Update update = new Update();
            update.set("target_vip_count", target_vip_ids.size());
            mongoTemplate.upsert(query, update, SendCouponTask.class);
            // 开始发券接口
            JSONObject send_info = new JSONObject();
            send_info.put("user_id", sendCouponTask.getCreator_id());
            send_info.put("vip_array", target_vip_ids);
            send_info.put("channel_code", "initiative");
            send_info.put("remarks", sendCouponTask.getReamrk());
            send_info.put("activity_id", id);
            JSONObject param = new JSONObject();
            param.put("send_info", send_info);
            param.put("coupon_type_array", coupon_type_array_new);
            DataRequest dataRequest_ = new DataRequest();
            // The request goes through the couponService Feign client with an empty sign.
            dataRequest_.setSign("");
            dataRequest_.setData(param);
            log.info("/coupon/batchSendCoupon   " + param.toString());
            DataResponse dataResponse = couponService.getData("/coupon/batchSendCoupon", dataRequest_);
            log.info("--dataResponse-批量发券-"+dataResponse);
            // 完成发券任务
            Update update2 = new Update();
            // Only the remote response's status decides the task's final state. A failed call
            // keeps the remote message in err_msg so it can be shown with the task.
            if (dataResponse.getStatus().equals(Status.SUCCESS)){
                update2.set("status", "1");
            }else {
                update2.set("status", "2");
                update2.set("err_msg", dataResponse.getMsg());
            }
            mongoTemplate.upsert(query, update2, SendCouponTask.class);
            JSONObject data1 = new JSONObject();
            data1.put("message", "发送成功");
            return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
        }
        return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("券不存在");
    }

    /**
     * Pages active issued coupons from def_coupon, newest first. Each row gets member details,
     * coupon type name, creator name and a validity state worked out from its dates. creator_name,
     * vip_phone, coupon_type_name and is_invalid are handled here; other filter keys go to
     * changeCondition.
     */
    @Override
    public DataResponse couponRecordList(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_c = mongoTemplate.getCollection("def_coupon");
        DBCollection collection_ct = mongoTemplate.getCollection("def_coupon_type");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String creator_name = "";
        String vip_phone = "";
        String query_coupon_type_name = "";
        String is_invalid = "";
        JSONArray new_filter = new JSONArray();
        for (int i = 0; i < filter.size(); i++) {
            JSONObject json = filter.getJSONObject(i);
            String screen_key = json.getString("screen_key");
            String screen_value = json.getString("screen_value");
            if ("creator_name".equals(screen_key) && StringUtils.isNotNull(screen_value)){
                creator_name = screen_value;
            } else if ("vip_phone".equals(screen_key) && StringUtils.isNotNull(screen_value)){
                vip_phone = screen_value;
            } else if ("coupon_type_name".equals(screen_key) && StringUtils.isNotNull(screen_value)){
                query_coupon_type_name = screen_value;
            } else if ("is_invalid".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                is_invalid = screen_value;
            } else {
                new_filter.add(filter.get(i));
            }
        }
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(new_filter)){
            query = mongodbUtils.changeCondition(new_filter);
        }
        if (StringUtils.isNotNull(creator_name)){
            BasicDBList list_u = new BasicDBList();
            BasicDBObject dbObject = new BasicDBObject("corp_code", corp_code);
            if (StringUtils.isNotNull(creator_name)){
                dbObject.put("user_name", new BasicDBObject("$regex", creator_name));
            }
            DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
            while (cursor_u.hasNext()){
                list_u.add(cursor_u.next().get("user_id").toString());
            }
            query.put("creator_id", new BasicDBObject("$in", list_u));
        }
        // Phone values are split on the same separators and joined into a case-insensitive regex
        // alternation, so "138,139" finds members whose vip_phone contains 138 or 139. Coupons are
        // then limited to those members' vip_id values.
        if (StringUtils.isNotNull(vip_phone)){
            vip_phone = vip_phone.replaceAll(",","|").replaceAll("，","|").replaceAll("\n","|").replaceAll(" ", "|");
            Pattern pattern = Pattern.compile("^.*" + vip_phone + ".*$",Pattern.CASE_INSENSITIVE);
            DBCursor cursor = mongoTemplate.getCollection("def_vip").find(new BasicDBObject("vip_phone", pattern));
            BasicDBList dbList = new BasicDBList();
            while (cursor.hasNext()){
                dbList.add(cursor.next().get("vip_id").toString());
            }
            query.put("vip_id", new BasicDBObject("$in",dbList));
        }
        // is_invalid selects by comparing dates with today. "2" keeps coupons whose end_date is
        // before today. "1" keeps coupons whose begin_date is on or before today and whose
        // end_date is on or after today. "0" keeps coupons whose begin_date is after today. Other
        // values add no condition.
        if (StringUtils.isNotNull(is_invalid)){
            if ("2".equals(is_invalid)){
                query.put("end_date", new BasicDBObject("$lt",TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE)));
            } else if ("1".equals(is_invalid)){
                query.put("end_date", new BasicDBObject("$gte",TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE)));
                query.put("begin_date", new BasicDBObject("$lte",TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE)));
            } else if ("0".equals(is_invalid)){
                query.put("begin_date", new BasicDBObject("$gt",TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE)));
            }
        }
        // map collects coupon_type_id → name for the company's active types, narrowed by name when
        // coupon_type_name is given, and rows are labelled from it. Only the name filter limits
        // the coupons themselves to those type ids.
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotNull(corp_code) || StringUtils.isNotNull(query_coupon_type_name)) {
            if (StringUtils.isNotNull(corp_code)) {
                query.put("corp_code", corp_code);
            }
            BasicDBObject query_ct = new BasicDBObject();
            query_ct.put("is_active","Y");
            query_ct.put("corp_code", corp_code);
            if (StringUtils.isNotNull(query_coupon_type_name)) {
                query_coupon_type_name = MongodbUtils.El2Str1(query_coupon_type_name);
                Pattern pattern = Pattern.compile("^.*" + query_coupon_type_name + ".*$",Pattern.CASE_INSENSITIVE);
                query_ct.put("name", pattern);
            }
            DBCursor cursor = collection_ct.find(query_ct);
            BasicDBList coupon_ids = new BasicDBList();
            while (cursor.hasNext()){
                DBObject object = cursor.next();
                coupon_ids.add(object.get("coupon_type_id").toString());
                map.put(object.get("coupon_type_id").toString(), object.get("name").toString());
            }
            if (StringUtils.isNotNull(query_coupon_type_name)) {
                query.put("coupon_type_id", new BasicDBObject("$in", coupon_ids));
            }
        }
        // Only active coupons are listed; delCouponRecord hides a coupon by setting is_active to
        // N.
        query.put("is_active", "Y");
        DBCursor cursor = collection_c.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0)
            pages = count / page_size;
        else
            pages = count / page_size + 1;

        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            // A coupon whose vip_id has no def_vip document is left out of the page. So is a
            // coupon whose type is missing from map, for example a type that is inactive or did
            // not match the name filter.
            if (StringUtils.isNotNull(object.get("vip_id"))){
                String vip_id = object.get("vip_id").toString();
                BasicDBObject query_vip = new BasicDBObject("vip_id", vip_id);
                DBObject object_vip = mongoTemplate.getCollection("def_vip").findOne(query_vip);
                if (object_vip == null) {
                    continue;
                }
                object_vip.removeField("_id");
                object.put("vip", object_vip);
            }

            String coupon_type_id = object.get("coupon_type_id").toString();
            String coupon_type_name = map.get(coupon_type_id);
            if (StringUtils.isNull(coupon_type_name)){
                continue;
            }
            object.put("coupon_type_name", coupon_type_name);
            String obj_creator_name = "";
            if (StringUtils.isNotNull(object.get("creator_id"))){
                String creator_id = object.get("creator_id").toString();
                JSONObject user = userUtils.getUser(creator_id);
                obj_creator_name = user.getString("user_name");
            }
            object.put("creator_name", obj_creator_name);
            //0:未生效 1:有效 2:已过期
            String begin_date = object.get("begin_date").toString();
            String end_date = object.get("end_date").toString();
            String is_invaild = "0";
            if (TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE).compareTo(end_date) > 0){
                is_invaild = "2";
            }else if (TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE).compareTo(begin_date) >= 0){
                is_invaild = "1";
            }
            object.put("is_invalid", is_invaild);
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
     * Gives a member the coupons attached to the company's pop-up advert, at most one per coupon
     * type. The company comes from mini_appid through miniVipService.getMiniCorp. Only method
     * "pop-up" loads coupons; any other method sends nothing and still succeeds.
     */
    @Override
    public DataResponse sendAdvertCoupon(HttpServletRequest request){
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String vipId = data.getString("vip_id");
        data.getString("vip_phone");
        String method = data.getString("method");
        String miniAppid = data.getString("mini_appid");
        System.out.println("start send coupon" + TimeUtils.getCurrentTimeInString());
        String corpCode = miniVipService.getMiniCorp(miniAppid);
        JSONArray couponTypeArray = new JSONArray();
        if("pop-up".equals(method)) {
            // For the pop-up method, the active advert at position "2" of this company supplies
            // the list; its coupons field holds entries with ct_id.
            BasicDBObject query = new BasicDBObject("position", "2");
            query.put("corp_code", corpCode);
            query.put("is_active", "Y");
            DBObject object = mongoTemplate.getCollection("def_advert").findOne(query);
            if(object != null) {
                couponTypeArray = JSONArray.parseArray( object.get("coupons").toString());
            }
        }
        try {
            if(StringUtils.isNotNull(vipId)) {
                for (int i = 0; i < couponTypeArray.size(); i++) {
                    JSONObject coupunType = couponTypeArray.getJSONObject(i);
                    String couponTypeId = coupunType.getString("ct_id");
                    // The same Query object first loads the coupon type, then gains a vip_id
                    // condition. The second findOne therefore looks for a coupon of that type that
                    // this member already holds. A coupon is sent only when none exists and the
                    // type's use_type is online, so repeated calls send at most once per member
                    // and type as long as the earlier coupon is stored.
                    Query query = new Query(Criteria.where("coupon_type_id").is(couponTypeId));
                    CouponType couponType = mongoTemplate.findOne(query, CouponType.class);
                    query.addCriteria(Criteria.where("vip_id").is(vipId));
                    Coupon coupon = mongoTemplate.findOne(query, Coupon.class);
                    if (coupon == null && "online".equals(couponType.getUse_type())) {
                        JSONArray targetVipIds = new JSONArray();
                        targetVipIds.add(vipId);
                        JSONArray couponTypes = new JSONArray();
                        couponTypes.add(coupunType);
                        // Sent with channel_code "activity" and a fixed issuing user id, one batch
                        // call per coupon type.
                        JSONObject sendInfo = new JSONObject();
                        sendInfo.put("vip_array", targetVipIds);
                        sendInfo.put("channel_code", "activity");
                        sendInfo.put("remarks", "开屏赠送券");
                        sendInfo.put("user_id", "5d5519cd5c82620c10a02c75");

                        JSONObject param = new JSONObject();
                        param.put("send_info", sendInfo);
                        param.put("coupon_type_array", couponTypes);
                        DataRequest dataRequest1 = new DataRequest();
                        dataRequest1.setSign("");
                        dataRequest1.setData(param);
                        log.info("/coupon/batchSendCoupon" + param.toString());
                        couponService.getData("/coupon/batchSendCoupon", dataRequest1);
                    }
                }
            }
        }catch(Exception e) {
            // Exceptions are printed and swallowed, so the caller gets code 0 even when a send
            // failed part way.
            e.printStackTrace();
        }
        System.out.println("end send coupon" + TimeUtils.getCurrentTimeInString());
        return new DataResponse().setMsg("").setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Imports product numbers from an uploaded .xls workbook, read with jxl, into a new coupon
     * product list. Every row of one upload shares a table_id equal to the upload time in
     * milliseconds. That id is returned together with how many rows matched a product.
     */
    @Override
    public DataResponse inputCouponProduct(@RequestParam(value = "file", required = false) MultipartFile file){
        String result = "";
        String id = System.currentTimeMillis() + "";
        DataResponse dataResponse = new DataResponse();
        Workbook rwb = null;
        try {
            // A stream or format error is turned into a CommonException before any sheet is read.
            rwb = Workbook.getWorkbook(file.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            throw new CommonException("导入失败");
        } catch (BiffException e) {
            e.printStackTrace();
            throw new CommonException("导入失败");
        }
        // Only the first sheet is read. Row 0 is the header, so fewer than 2 rows means no data,
        // and more than 9999 rows is refused.
        Sheet rs = rwb.getSheet(0);
        int rows = rs.getRows();
        if (rows < 2) {
            result = "：请从模板第2行开始插入正确数据";
            throw new CommonException(result);
        }
        if (rows > 9999) {
            result = "：数据量过大，导入失败";
            throw new CommonException(result);
        }
        // LuploadHelper.CheckOnly over column 0 returns "1" when it finds a repeated value, which
        // aborts the import.
        String onlyCell1 = LuploadHelper.CheckOnly(rs.getColumn(0));
        if (onlyCell1.equals("1")) {
            result = "：Execl中款号存在重复值";
            throw new CommonException(result);
        }
        List<CouponProduct> objectList=new ArrayList<>();
        // For each data row, the product number is read from column index 1 and trimmed. Rows
        // whose number matches no Product are skipped without error: 5 data rows of which 3 match
        // give success_count 3.
        for (int i = 1; i < rows; i++) {
            String product_no = rs.getCell(1, i).getContents().toString().trim();
            //取出这个商品
            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_no").is(product_no)), Product.class);
            if (null != product) {
                CouponProduct couponProduct=new CouponProduct();
                couponProduct.setProduct_id(product.getProduct_id());
                couponProduct.setProduct_no(product_no);
                couponProduct.setTable_id(id);
                objectList.add(couponProduct);
            }
        }
        // All matched rows are inserted by one insertAll after the loop, so an exception inside
        // the loop stores nothing.
        mongoTemplate.insertAll(objectList);
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("success_count", objectList.size());
        return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Soft-deletes one issued coupon of the caller's company by setting is_active to N. Only R4000
     * may do this, and a coupon with status "1" is refused. An id with no matching coupon still
     * returns success.
     */
    @Override
    public DataResponse delCouponRecord(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        try {
            if (!"R4000".equals(role_type))
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("只有企业管理员才可以删除");
            Query query = new Query();
            query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            query.addCriteria(Criteria.where("corp_code").is(corp_code));
            Coupon coupon = mongoTemplate.findOne(query, Coupon.class);
            if (coupon != null) {
                String status = coupon.getStatus();
                if ("1".equals(status)) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("券在使用中，不可删除");
                }
                Update update = new Update();
                update.set("is_active", "N");
                mongoTemplate.upsert(query, update, Coupon.class);
            }
            JSONObject data1 = new JSONObject();
            data1.put("message", "操作成功");
            return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
        } catch (Exception e) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
        }
    }

    /**
     * 查询积分券
     */
    @Override
    public DataResponse searchCouponPoint(HttpServletRequest request) {
        // Point coupons from def_coupon_point are paged like the other lists. is_active Y and the
        // session's corp_code are added after changeCondition, so they replace any same-named
        // conditions from the client's filter.
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_c = mongoTemplate.getCollection("def_coupon_point");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(filter)){
            query = mongodbUtils.changeCondition(filter);
        }
        log.info(query.toJson());
        query.put("is_active", "Y");
        query.put("corp_code", corp_code);
        DBCursor cursor = collection_c.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0)
            pages = count / page_size;
        else
            pages = count / page_size + 1;

        JSONArray array = new JSONArray();
        // Each row carries its coupon type as couponInfo when a CouponType with that
        // coupon_type_id exists. coupon_type_id must be present, or toString throws.
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            String coupon_type_id = object.get("coupon_type_id").toString();
            CouponType couponType = mongoTemplate.findOne(Query.query(Criteria.where("coupon_type_id").is(coupon_type_id)), CouponType.class);
            object.removeField("_id");
            object.put("id", id);
            if(null!=couponType){
                object.put("couponInfo", couponType);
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

}
