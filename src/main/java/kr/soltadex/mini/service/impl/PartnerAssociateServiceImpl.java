/*
 * Spring service that manages partner (associate) records in MongoDB: it creates, updates and
 * soft-deletes them, lists them with per-partner statistics, bulk-imports them from a spreadsheet
 * and exports them to CSV. The caller's identity comes from the HTTP session (user_id, corp_code,
 * role, teamList). authorityParams copies it onto entities, and list and export use it to decide
 * whether the caller sees every associate or only members of their teams. Listing and export share
 * the same filter rewriting and role restriction. Each then enriches every document through
 * queryDataHandlerV2 or queryDataHandler with group and department names, inviter details, invite
 * and deal counts and commission totals. Import and export both build quoted CSV text in GB18030,
 * upload it through OssClient and return or record a URL under OSS_DOMAIN; export runs on its own
 * thread and reports progress through a LogOutput record.
 */
package kr.soltadex.mini.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.associate.Dept;
import kr.soltadex.business.entity.associate.dto.AssociateFile;
import kr.soltadex.business.entity.partner.PartnerGroup;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.ReadExcelUtils;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.entity.LogOutput;
import kr.soltadex.mini.handler.DataHelpHandler;
import kr.soltadex.mini.handler.PartnerHandler;
import kr.soltadex.mini.service.PartnerAssociateService;
import kr.soltadex.mini.service.PartnerInfoService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.oss.OssClient;

import org.apache.commons.lang.RandomStringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

@Service
public class PartnerAssociateServiceImpl implements PartnerAssociateService {
    private static final Logger log = LoggerFactory.getLogger(PartnerAssociateServiceImpl.class);
    public static final Query QUERY = new Query();
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    DataHelpHandler dataHelpHandler;

    /**
     * Turns the rewritten screen_key/screen_value filter list into a BasicDBObject query for both
     * list and export.
     */
    @Autowired
    MongodbUtils mongodbUtils;
    //oss的路径
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;
    /**
     * Uploads the generated CSV files, both the import error report and the full export.
     */
    @Autowired
    OssClient ossClient;

    @Autowired
    PartnerInfoService partnerInfoService;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;
    /**
     * Creates one associate from the request payload. A payload carrying mini_appid takes the
     * self-registration path: it is rejected only if a record with the same phone is already bound
     * to an open_id, audit fields are stamped "sys", and corp_code comes from the payload because
     * authorityParams is not called. Otherwise the admin path rejects any existing record with
     * that phone and stamps the session user as creator and modifier. Only ServiceException is
     * turned into a failure response, so other runtime errors propagate.
     */
    @Override
    public DataResponse addAssociate(DataRequest dataRequest) {
        try {
            JSONObject data = dataRequest.getData();
            if (data.containsKey("mini_appid")){
                // In MongoDB, ne(null) matches only documents where open_id exists and is not
                // null, so an unbound record with the same phone does not block self-registration.
                Query query = Query.query(Criteria.where("phone").is(data.getString("phone")).and("open_id").ne(null));
                Associate associateParam =  mongoTemplate.findOne(query, Associate.class);

                if (null != associateParam){
                    throw new ServiceException("已是合伙人");
                }

                Associate associate =  JSONObject.toJavaObject(dataRequest.getData(), Associate.class);
                // Runs after the JSON conversion so that the payload's corp_code is available for
                // the default-group lookup; it throws ServiceException when the corporation has no
                // active default group, and the catch below turns that into a failure response.
                setDefaultDeptAndGroup(associate);
                associate.setIs_active("Y");
                associate.setCreated_date(TimeUtils.getCurrentTimeInString());
                associate.setModified_date(TimeUtils.getCurrentTimeInString());
                associate.setCreator_id("sys");
                associate.setModifier_id("sys");
                associate.setJoin_date(TimeUtils.getCurrentTimeInString());

                mongoTemplate.save(associate);
            }else {
                Associate associate =  JSONObject.toJavaObject(dataRequest.getData(), Associate.class);
                Query query = Query.query(Criteria.where("phone").is(data.getString("phone")));
                Associate associateParam =  mongoTemplate.findOne(query, Associate.class);

                // Admin creation refuses any existing record with this phone, whether bound or not
                // and whether active or not.
                if (null != associateParam){
                    throw new ServiceException("手机号已存在");
                }
                // Runs before setDefaultDeptAndGroup so the default group is searched in the
                // session's corp_code rather than in a value sent by the client.
                authorityParams(associate);
                setDefaultDeptAndGroup(associate);
                associate.setIs_active("Y");
                associate.setCreated_date(TimeUtils.getCurrentTimeInString());
                associate.setModified_date(TimeUtils.getCurrentTimeInString());
                // Creator and modifier are the session user set by authorityParams; a session
                // without user_id yields an empty string here.
                associate.setCreator_id(associate.getUser_id());
                associate.setModifier_id(associate.getUser_id());
                associate.setJoin_date(TimeUtils.getCurrentTimeInString());


                mongoTemplate.save(associate);
            }
        }catch (ServiceException e){
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(e.getMsg()) ;
        }


        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("新增合伙人数据成功");
    }

    /**
     * Updates associates in two modes, chosen by whether id_list is present. The batch mode either
     * toggles is_active or reassigns group_id for every listed _id. The single-record mode patches
     * fields of the record named by id, and only non-blank fields are written, so omitted fields
     * keep their stored values. modifier_id is taken from the payload, not from the session.
     */
    @Override
    public DataResponse updateAssociate(DataRequest dataRequest) {
        try {
            Associate associate =  JSONObject.toJavaObject(dataRequest.getData(), Associate.class);
            authorityParams(associate);
            Update update = new Update();
            //判断 id_list
            if (associate.getId_list() != null){

                Query query = new Query();
                // In batch mode is_active takes precedence: when it is present the group
                // reassignment branch is skipped, so one call cannot change both.
                query.addCriteria(new Criteria("_id").in(associate.getId_list()));
                //用途1，用于修改“是否可用”这个字段(is_active)

                if (StringUtils.isNotNull(associate.getIs_active())){
                    update.set("is_active", associate.getIs_active());
                }else {
                    //用途2，用于修改选中的合伙人的groupid

                    update.set("group_id", associate.getGroup_id());
                    update.set("modifier_id", associate.getModifier_id());
                    update.set("modified_date", TimeUtils.getCurrentTimeInString());
                    associate.setModified_date(TimeUtils.getCurrentTimeInString());
                }
                // updateMulti applies the same Update to every matched document; listed ids that
                // match nothing are skipped without an error.
                mongoTemplate.updateMulti(query, update, Associate.class);
            }else{
                // updateCondition adds inviter_user_phone, nick_name, remark, group_id and dept_id
                // when they are non-null. The blank checks below may set group_id and dept_id
                // again with the same value, and Update.set simply replaces the earlier entry.
                updateCondition(associate,update);
                //判断一下手机号码
                if (StrUtil.isNotBlank(associate.getPhone())){
                    update.set("phone",associate.getPhone());
                    Query query = new Query();
                    query.addCriteria(new Criteria("phone").is(associate.getPhone()));
                    query.addCriteria(new Criteria("is_active").is("Y"));
                    // Excluding the record's own _id lets a partner be saved with its unchanged
                    // phone. Only other active records count as duplicates, so a number held only
                    // by records with is_active N can be reused.
                    query.addCriteria(new Criteria("_id").ne(associate.getId()));
                    List<Associate> associateList=  mongoTemplate.find(query,Associate.class);
                    if(associateList.size() != 0){
                        throw new ServiceException("合伙人手机号已存在");
                    }
                }
                if (StrUtil.isNotBlank(associate.getName())){
                    update.set("name",associate.getName());
                }
                if (StrUtil.isNotBlank(associate.getDept_id())){
                    update.set("dept_id",associate.getDept_id());
                }
                if (StrUtil.isNotBlank(associate.getDept_name())){
                    update.set("dept_name",associate.getDept_name());
                }
                if (StrUtil.isNotBlank(associate.getGroup_id())){
                    update.set("group_id",associate.getGroup_id());
                }
                if (StrUtil.isNotBlank(associate.getGroup_name())){
                    update.set("group_name",associate.getGroup_name());
                }
                update.set("modifier_id", associate.getModifier_id());
                update.set("modified_date", TimeUtils.getCurrentTimeInString());
                associate.setModified_date(TimeUtils.getCurrentTimeInString());
                // Spring Data maps the entity's id property to the _id field, so this criterion
                // targets the record whose id was sent.
                Query query = new Query();
                if (associate.getId_list() != null){
                    query.addCriteria(new Criteria("id").in(associate.getId_list()));
                }else{
                    query.addCriteria(new Criteria("id").is(associate.getId()));
                }
                mongoTemplate.updateMulti(query, update, Associate.class);

            }
        }catch (ServiceException e){
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg(e.getMsg()) ;
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("更新合伙人数据成功");
    }

    /**
     * Returns one page of associates, newest first. The filter array is rewritten into
     * screen_key/screen_value pairs that MongodbUtils.changeCondition turns into a query. Access
     * is then narrowed by role, and queryDataHandlerV2 enriches each returned document.
     */
    @Override
    public DataResponse listAssociate(DataRequest dataRequest) {
        // RequestContextHolder is bound to the current thread, so this lookup works only while a
        // request is being served; the session supplies identity, corporation and role.
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        // Each session attribute falls back to an empty string, so the role and corp checks below
        // compare strings instead of failing on null.
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role") == null ? "" : request.getSession().getAttribute("role").toString();

        DBCollection collection_u = mongoTemplate.getCollection("def_associate");
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // Missing paging values default to page 0 (zero-based) with 10 rows.
        Integer page_num = null == data.getInteger("page_num")?0:data.getInteger("page_num");
        Integer page_size = null == data.getInteger("page_size")?10:data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        //是否在线标签
        String is_online = "";
        String role_type_common = "";

        JSONArray new_filter = new JSONArray();
        if (StringUtils.isNotNull(filter)) {
            for (int i = 0; i < filter.size(); i++) {
                JSONObject json = filter.getJSONObject(i);
                String screen_key = json.getString("screen_key");
                String screen_value = json.getString("screen_value");
                // join_date and dept_id keep their key and group_type is renamed to group_id.
                // group_type, dept_id and inviter_user entries with an empty screen_value are
                // dropped, and any other key passes through unchanged.
                if ("join_date".equals(screen_key)) {
                    if (StringUtils.isNotNull(screen_value)) {
                        json.put("screen_key", "join_date");
                        json.put("screen_value", screen_value);
                        new_filter.add(json);
                    }
                    new_filter.add(json);
                } else if ("group_type".equals(screen_key)) {
                    if (StringUtils.isNotNull(screen_value)) {
                        json.put("screen_key", "group_id");
                        json.put("screen_value", screen_value);
                        new_filter.add(json);
                    }
                } else if ("dept_id".equals(screen_key)) {
                    if (StringUtils.isNotNull(screen_value)) {
                        json.put("screen_key", "dept_id");
                        json.put("screen_value", screen_value);
                        new_filter.add(json);
                    }
                } else if ("inviter_user".equals(screen_key)) {
                    if (StringUtils.isNotNull(screen_value)) {
                        // The inviter is looked up by display name, and the filter is rewritten to
                        // that person's mini-program open id because associates store the inviter
                        // as share_open_id. If several Vip documents share the name, findOne uses
                        // whichever is returned first.
                        Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_name").is(screen_value)), Vip.class);
                        if (null != vip) {
                            json.put("screen_key", "share_open_id");
                            json.put("screen_value", vip.getMini_openid());
                            new_filter.add(json);
                        } else {
                            //自定义个假数据查不出信息来
                            json.put("screen_key", "share_open_id");
                            // Keeping a share_open_id condition when the name is unknown stops the
                            // filter from disappearing, which would otherwise widen the result to
                            // every associate.
                            json.put("screen_value", "vip.getMini_openid()");
                            new_filter.add(json);
                        }
                    }
                } else {
                    new_filter.add(json);
                }
            }
        }

        // Only the rewritten entries reach changeCondition, so the original inviter_user and
        // group_type keys are never queried directly.
        BasicDBObject query = mongodbUtils.changeCondition(new_filter);


        // Unrestricted access requires role R4000 together with a non-empty corp_code. A leader is
        // limited to members of the teams in the session's teamList, and everyone else is refused.
        // Example: role R4000 with an empty corp_code fails the first test, is not a leader, and
        // gets the no-permission response.
        if (!role_type.equals("R4000") || !StringUtils.isNotNull(corpCode)) {
            if ("leader".equals(role_type)) {
                BasicDBList dbList = (BasicDBList)request.getSession().getAttribute("teamList");
                BasicDBObject query_tm = new BasicDBObject("team_id", new BasicDBObject("$in",dbList));
                query_tm.put("is_active","Y");
                DBCursor cursor_tm = mongoTemplate.getCollection("def_team_member").find(query_tm);
                //启用的结果
                BasicDBList user_ids = new BasicDBList();

                // Collects the distinct user_id values of active members across all of the
                // leader's teams; the contains() check keeps a user who belongs to several teams
                // from being added twice.
                while (cursor_tm.hasNext()){
                    String user_id = cursor_tm.next().get("user_id").toString();
                    if (!user_ids.contains(user_id)){
                        user_ids.add(user_id);
                    }
                }

                // put replaces any user_id condition produced by the filter, so the filter array
                // cannot widen a leader's scope.
                query.put("user_id",new BasicDBObject("$in",user_ids));

            }else{
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
            }
        }


        if (StringUtils.isNotNull(id)) {
            // A non-empty id must be a valid ObjectId hex string; otherwise the ObjectId
            // constructor throws IllegalArgumentException, which is not caught in this method.
            query.append("_id", new ObjectId(id));
        }

        log.info("---合伙人列表---" + query.toString());
        // Sorting by created_date before skip keeps pages ordered from newest to oldest. The skip
        // is page_num * page_size, so page 2 with size 10 skips 20 documents.
        DBCursor cursor = collection_u.find(query).sort(new BasicDBObject
                ("created_date", -1))
                .skip(page_num * page_size).limit(page_size);

        // DBCursor.count() ignores skip and limit, so this is the total number of matches rather
        // than the size of this page. Pages round up: 25 matches with page_size 10 gives 2 full
        // pages plus a remainder of 5, so 3 pages.
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        // Enrichment runs several queries per document, so the cost of a call grows with
        // page_size.
        JSONArray array = queryDataHandlerV2(dataRequest, data, cursor);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        // Paging figures are returned as strings.
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");

        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Soft-deletes the associates listed in id_list by setting is_active to N. The payload must
     * explicitly carry is_active N; otherwise a ServiceException is thrown and converted into a
     * failure response. Documents are kept, so they still appear in list and export unless a
     * filter excludes them.
     */
    @Override
    public DataResponse delAssociate(DataRequest dataRequest) {
        try {
            Associate associate =  JSONObject.toJavaObject(dataRequest.getData(), Associate.class);
            authorityParams(associate);
            if (!(StringUtils.isNull(associate.getIs_active())) && "N".equals(associate.getIs_active())){

                Query query = new Query();

                // id_list is required here; records are matched by _id, and ids that match nothing
                // are ignored.
                query.addCriteria(new Criteria("_id").in(associate.getId_list()));

                Update update = new Update();

                update.set("is_active", associate.getIs_active());
                update.set("modifier_id", associate.getModifier_id());
                associate.setModified_date(TimeUtils.getCurrentTimeInString());
                mongoTemplate.updateMulti(query, update, Associate.class);
            }else {
                throw new ServiceException("delAssociate is_active is not N ");
            }

        }catch (ServiceException e){
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("删除合伙人失败") ;
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("删除合伙人成功");
    }

    /**
     * Imports associates from a spreadsheet with five columns: name, phone, active flag (是 means
     * active), department name and group name. A row whose phone already belongs to an active
     * associate updates that record's department and group; any other valid row creates a new
     * associate. Invalid rows are collected with a fail_reason and written to an error CSV
     * uploaded to OSS. The response reports url, error_count, success_count and total.
     */
    @Override
    public DataResponse importAssociate(MultipartFile file) {
        Associate associate  = new Associate();

        // This object only carries the session's user_id and corp_code, which become the creator
        // and corp_code of new departments and associates; it has to be filled here, on the
        // request thread.
        authorityParams(associate);

        JSONObject object = new JSONObject();
        int totalCount = 0;
        JSONArray listErrors = new JSONArray();
        try {
            ReadExcelUtils readExcelUtils = new ReadExcelUtils(file.getInputStream(), file.getOriginalFilename());
            // Rows come back keyed by row number and cells by 0-based column index. The loop reads
            // keys 1 to n, where n is the number of rows returned, so key 0 is never read.
            Map<Integer, Map<Integer, Object>> map = readExcelUtils.readExcelContent();
            cn.hutool.json.JSONObject json = JSONUtil.parseObj(map);


            for (int i = 0; i < json.keySet().size(); i++) {
                cn.hutool.json.JSONObject jsonObject = json.getJSONObject(String.valueOf(i + 1));
                Associate associateData = new Associate();
                //将错误保存到EXCEL中
                JSONObject obj = new JSONObject();
                StringBuilder builder = new StringBuilder();
                // getStr followed by trim expects all five cells to be present in every row; a
                // missing cell yields null, and the resulting exception aborts the whole import
                // through the outer catch.
                String zero = jsonObject.getStr("0").trim();
                String first = jsonObject.getStr("1").trim();
                String second = jsonObject.getStr("2").trim();
                String third = jsonObject.getStr("3").trim();
                String fourth = jsonObject.getStr("4").trim();
                //处理成浮点数的问题  1.852E+10
                if (fourth.contains(".")){
                    fourth = StrUtil.subPre(fourth, fourth.lastIndexOf("."));
                }
                // The first fully blank row ends the import and sets totalCount to the number of
                // rows before it. With rows 1 to 5 and row 4 blank, the break happens at i = 3, so
                // the total is 3.
                if (StrUtil.isBlank(zero) && StrUtil.isBlank(first) && StrUtil.isBlank(second) && StrUtil.isBlank(third) && StrUtil.isBlank(fourth)) {
                    totalCount = i;
                    break;
                }

                try {
                    // A phone containing E is treated as a number stored in scientific notation,
                    // such as 1.852E+10, which has lost digits. Such rows are rejected with
                    // instructions to enter the phone as text.
                    if (first.contains("E")){
                        obj.put("name",zero);
                        obj.put("phone",first);
                        obj.put("is_active",second);
                        obj.put("dept_name",third);
                        obj.put("group_name",fourth);
                        builder.append("电话号不是文本格式加上'，正确格式例子 '185214216576");
                        obj.put("fail_reason",builder.toString());
                        listErrors.add(obj);
                        continue;
                    }else {
                        associateData.setPhone(first);
                    }
                }catch (Exception e){
                    obj.put("name",zero);
                    obj.put("phone",first);
                    obj.put("is_active",second);
                    obj.put("dept_name",third);
                    obj.put("group_name",fourth);
                    builder.append("电话号不是文本格式加上'，正确格式例子 '185214216576");
                    obj.put("fail_reason",builder.toString());
                    listErrors.add(obj);
                    continue;
                }


                // isBlank stays true only while all five cells are filled. Each empty cell appends
                // its own reason, so one row can list several reasons in fail_reason.
                boolean isBlank = true;
                if (StrUtil.isBlank(zero)) {
                    builder.append("姓名为空");
                    isBlank = false;
                }
                if (StrUtil.isBlank(first)) {
                    builder.append("电话为空");
                    isBlank = false;
                }
                if (StrUtil.isBlank(second)) {
                    builder.append("激活状态为空");
                    isBlank = false;
                }
                if (StrUtil.isBlank(third)) {
                    builder.append("部门为空");
                    isBlank = false;
                }
                if (StrUtil.isBlank(fourth)) {
                    builder.append("组别为空");
                    isBlank = false;
                }

                if (!isBlank) {
                    obj.put("name",zero);
                    obj.put("phone",first);
                    obj.put("is_active",second);
                    obj.put("dept_name",third);
                    obj.put("group_name",fourth);
                    obj.put("fail_reason",builder.toString());
                    listErrors.add(obj);
                } else {
                    associateData.setName(zero);
                    associateData.setPhone(first);
                    //查询是否已存在手机号
                    Query query = new Query();
                    // Only an active record counts as existing, so a phone held solely by disabled
                    // records creates a new associate.
                    query.addCriteria(new Criteria("phone").is(first));
                    query.addCriteria(new Criteria("is_active").is("Y"));
                    Associate onePhoneAssociate = mongoTemplate.findOne(query,Associate.class);
                    Associate associatePhone = new Associate();
                    if (onePhoneAssociate != null){
                        // Adding the found _id to the phone query makes the updateFirst below hit
                        // exactly that record, even if several active records share the phone.
                        query.addCriteria(new Criteria("_id").is(onePhoneAssociate.getId()));
                        associatePhone.setId(onePhoneAssociate.getId());
                        Query queryDept = new Query();
                        queryDept.addCriteria(new Criteria("dept_name").is(third));
                        // Departments are looked up by name and inserted when missing. This
                        // happens before the group check, so the new department stays even if the
                        // row is then rejected for its group.
                        Dept one = mongoTemplate.findOne(queryDept, Dept.class);
                        ObjectId _id = null;
                        if (one == null){
                            //部门id如果为空 插入部门表
                            Dept dept = new Dept();
                            dept.setDept_name(third);
                            dept.setCreated_date(TimeUtils.getCurrentTimeInString());
                            dept.setCreator_id(associate.getUser_id());
                            dept.setIs_active("Y");
                            dept.setModified_date(TimeUtils.getCurrentTimeInString());
                            dept.setModifier_id(associate.getUser_id());
                            mongoTemplate.insert(dept);
                            DBObject dbObject = new BasicDBObject();
                            // MongoTemplate.insert fills the generated id on the Dept object, and
                            // that id is read back here as the new department id.
                            _id = new ObjectId(dept.getId());
                            associatePhone.setDept_id(_id+"");
                            associatePhone.setDept_name(third);
                        }else {
                            associatePhone.setDept_id(one.getId());
                            associatePhone.setDept_name(third);
                        }
                        Query queryGroup = new Query();
                        queryGroup.addCriteria(new Criteria("group_name").is(fourth));
                        queryGroup.addCriteria(new Criteria("is_active").is("Y"));
                        // Groups must already exist and be active; unlike departments, the import
                        // never creates them.
                        PartnerGroup oneGroup = mongoTemplate.findOne(queryGroup, PartnerGroup.class);
                        if (oneGroup == null){
                            //触发数据验证
                            obj.put("name",zero);
                            obj.put("phone",first);
                            obj.put("is_active",second);
                            obj.put("dept_name",third);
                            obj.put("group_name",fourth);
                            obj.put("fail_reason","组别名称在数据库中不存在");
                            listErrors.add(obj);
                        }else {
                            associatePhone.setGroup_id(oneGroup.getGroup_id());
                            associatePhone.setGroup_name(fourth);
                            Update update = new Update();
                            update.set("dept_id", associatePhone.getDept_id());
                            update.set("dept_name", associatePhone.getDept_name());
                            update.set("group_id", associatePhone.getGroup_id());
                            update.set("group_name", associatePhone.getGroup_name());
                            // For an existing phone only department and group change; the sheet's
                            // name and active flag are not applied to such rows.
                            mongoTemplate.updateFirst(query, update, Associate.class);
                        }
                    }else{
                        //开始数据验证
                        if (("是").equals(second)){
                            associateData.setIs_active("Y");
                        }else {
                            associateData.setIs_active("N");
                        }
                        associateData.setDept_name(third);
                        String group_name = "";
                        associateData.setGroup_name(fourth);
                        associateData.setJoin_date(TimeUtils.getCurrentTimeInString());
                        associateData.setCreator_id(associate.getUser_id());
                        associateData.setCreated_date(TimeUtils.getCurrentTimeInString());
                        associateData.setCorp_code(associate.getCorp_code());
                        associateData.setOpen_id(associate.getOpen_id());
                        // The department name cannot be blank on this path because blank cells
                        // were rejected earlier, so this lookup always runs here.
                        if (StrUtil.isNotBlank(associateData.getDept_name())){
                            //首先查询表中是否存在部门名称
                            Query queryDept = new Query();
                            String dept_name = associateData.getDept_name();
                            queryDept.addCriteria(new Criteria("dept_name").is(dept_name));
                            Dept one = mongoTemplate.findOne(queryDept, Dept.class);
                            ObjectId _id = null;
                            if (one == null){
                                //部门id如果为空 插入部门表
                                Dept dept = new Dept();
                                dept.setDept_name(associateData.getDept_name());
                                dept.setCreated_date(TimeUtils.getCurrentTimeInString());
                                dept.setCreator_id(associate.getUser_id());
                                dept.setIs_active("Y");
                                dept.setModified_date(TimeUtils.getCurrentTimeInString());
                                dept.setModifier_id(associate.getUser_id());
                                mongoTemplate.insert(dept);
                                DBObject dbObject = new BasicDBObject();
                                _id = new ObjectId(dept.getId());
                                associateData.setDept_id(_id+"");
                            }else {
                                associateData.setDept_id(one.getId());
                            }
                        }

                        if (StrUtil.isNotBlank(associateData.getGroup_name())){
                            Query queryGroup = new Query();
                            queryGroup.addCriteria(new Criteria("group_name").is(fourth));
                            queryGroup.addCriteria(new Criteria("is_active").is("Y"));
                            // An unknown group rejects the row through continue, so no associate
                            // is inserted, although a department created just above remains.
                            PartnerGroup one = mongoTemplate.findOne(queryGroup, PartnerGroup.class);
                            if (one == null){
                                //触发数据验证
                                obj.put("name",zero);
                                obj.put("phone",first);
                                obj.put("is_active",second);
                                obj.put("dept_name",third);
                                obj.put("group_name",fourth);
                                obj.put("fail_reason","组别名称在数据库中不存在");
                                listErrors.add(obj);
                                continue;
                            }else {
                                associateData.setGroup_id(one.getGroup_id());
                            }
                        }
                        // A new associate's group_id comes from the matched group document's
                        // group_id field, the same field setDefaultDeptAndGroup reads.
                        mongoTemplate.insert(associateData);
                    }
                }
            }

            // totalCount is still 0 when no blank row stopped the loop, or when the first row
            // itself was blank; both cases fall back to the number of rows returned.
            if (totalCount == 0) {
                totalCount = json.keySet().size();
            }
            String url = "";
            if (listErrors.size() > 0){
                LinkedHashMap<String, String> errorMsgs = new LinkedHashMap<>();

                // The LinkedHashMap fixes the column order: its keys become the quoted CSV header
                // and its values name the fields read from each error object.
                errorMsgs.put("姓名","name");
                errorMsgs.put("手机号","phone");
                errorMsgs.put("是否可用","is_active");
                errorMsgs.put("所属部门","dept_name");
                errorMsgs.put("所属组别","group_name");
                errorMsgs.put("错误原因","fail_reason");
                StringBuilder sb = new StringBuilder();

                // Every cell, including the header, is wrapped in double quotes and followed by a
                // comma, so each line ends with a trailing comma.
                for (String key : errorMsgs.keySet()) {
                    sb.append("\"").append(key).append("\"").append(",");
                }
                // The error list is converted through hutool JSON back into fastjson objects for
                // string access; a missing field becomes an empty cell.
                JSONArray array = JSON.parseArray(JSONUtil.toJsonStr(JSONUtil.parseArray(listErrors)));
                for (int j = 0; j < array.size(); j++){
                    JSONObject objectE = array.getJSONObject(j);
                    sb.append("\n");
                    for (String key : errorMsgs.keySet()) {
                        String map_value = errorMsgs.get(key);
                        String value = (null == objectE.getString(map_value)) ? "" : objectE.getString(map_value);
                        sb.append("\"").append(value).append("\"").append(",");
                    }
                }

                String fileName = "associate_error";
                long current_sys = System.currentTimeMillis();
                String file_name = new StringBuffer(fileName)
                        .append("_")
                        .append(TimeUtils.getTime(current_sys, TimeUtils.DATETIME_FORMAT_DATE_NO))
                        .append("_")
                        .append(RandomStringUtils.randomAlphanumeric(5).toUpperCase())
                        .append(".csv")
                        .toString();
                // The CSV bytes are encoded in GB18030 rather than UTF-8, and that charset carries
                // the Chinese header and reason text.
                ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("gb18030"));

                // The report is uploaded under exports/associate_error/. The file name adds the
                // date in DATETIME_FORMAT_DATE_NO and five random uppercase alphanumerics, for
                // example associate_error_<date>_A7K2Q.csv, so uploads on the same date get
                // different names.
                ossClient.passFileStrem(file_name, "exports/"+ fileName + "/",is);

                // The URL is OSS_DOMAIN plus the same directory and file name used for the upload,
                // so the two must change together.
                url = new StringBuilder().append(OSS_DOMAIN).append("/").append("exports/").append(fileName).append("/").append(file_name).toString();
            }

            if (StrUtil.isNotBlank(url)) {
                object.put("url", url);
            }

            object.put("error_count", listErrors.size());
            // Rows that updated an existing record also count as successes. For example, 10
            // counted rows with 3 errors give 7.
            object.put("success_count", totalCount - listErrors.size());
            object.put("total", totalCount);


        } catch (Exception e) {
            // Any other failure, including an unreadable file, returns a generic failure; rows
            // already written before the failure stay in the database.
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("数据导入失败") ;
        }

        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("导入数据成功").setData(object);
    }

    /**
     * Checks permission on the request thread, then builds and uploads a CSV of all matching
     * associates on a new thread and returns at once, so the response does not reflect whether the
     * export succeeded. Progress is tracked in a LogOutput record: status 0 when the export
     * starts, then 1 with a url or -1, both set by excelExport.
     */
    @Override
    public DataResponse exportAssociate(DataRequest dataRequest) {
        // Session values, including teamList, are read before the thread starts because the
        // request context is bound to this thread and cannot be reached inside run().
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role") == null ? "" : request.getSession().getAttribute("role").toString();
        BasicDBList dbList = (BasicDBList)request.getSession().getAttribute("teamList");

        // This is the same access rule as in listAssociate (R4000 with a corp_code, or leader),
        // checked up front so a refused caller gets an error instead of a background export.
        if ((!role_type.equals("R4000") || !StringUtils.isNotNull(corpCode)) && !"leader".equals(role_type)) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
        }

        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    LogOutput logOutput = new LogOutput();
                    logOutput.setUser_id(userId);
                    logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                    logOutput.setSource("合伙人信息");
                    logOutput.setStatus("0");

                    // Inserting first gives logOutput its generated _id, which excelExport later
                    // uses to update the status.
                    mongoTemplate.insert(logOutput);

                    DBCollection collection_u = mongoTemplate.getCollection("def_associate");
                    JSONObject data = dataRequest.getData();
                    String id = data.getString("id");
                    JSONArray filter = data.getJSONArray("filter");
                    // This rewrites the filter exactly as listAssociate does; the two loops must
                    // stay in step for the export to match the list view.
                    JSONArray new_filter = new JSONArray();
                    if (StringUtils.isNotNull(filter)){
                        for (int i = 0; i < filter.size(); i++){
                            JSONObject json = filter.getJSONObject(i);
                            String screen_key = json.getString("screen_key");
                            String screen_value = json.getString("screen_value");
                            if ("join_date".equals(screen_key)){
                                if (StringUtils.isNotNull(screen_value)){
                                    json.put("screen_key", "join_date");
                                    json.put("screen_value", screen_value);
                                    new_filter.add(json);
                                }
                                new_filter.add(json);
                            }else if("group_type".equals(screen_key)){
                                if (StringUtils.isNotNull(screen_value)){
                                    json.put("screen_key", "group_id");
                                    json.put("screen_value", screen_value);
                                    new_filter.add(json);
                                }
                            }else if ("dept_id".equals(screen_key)){
                                if (StringUtils.isNotNull(screen_value)){
                                    json.put("screen_key", "dept_id");
                                    json.put("screen_value", screen_value);
                                    new_filter.add(json);
                                }
                            }else if ("inviter_user".equals(screen_key)){
                                if (StringUtils.isNotNull(screen_value)){
                                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_name").is(screen_value)), Vip.class);
                                    if (null != vip){
                                        json.put("screen_key", "share_open_id");
                                        json.put("screen_value", vip.getMini_openid());
                                        new_filter.add(json);
                                    }else {
                                        //自定义个假数据查不出信息来
                                        json.put("screen_key", "share_open_id");
                                        json.put("screen_value", "vip.getMini_openid()");
                                        new_filter.add(json);
                                    }
                                }
                            }else{
                                new_filter.add(json);
                            }
                        }
                    }

                    BasicDBObject query = mongodbUtils.changeCondition(new_filter);

                    // Only the leader restriction is applied here; every other role except R4000
                    // with a corp_code was refused before the thread started.
                    if (!role_type.equals("R4000") || !StringUtils.isNotNull(corpCode)) {
                        if ("leader".equals(role_type)) {
                            BasicDBObject query_tm = new BasicDBObject("team_id", new BasicDBObject("$in",dbList));
                            query_tm.put("is_active","Y");
                            DBCursor cursor_tm = mongoTemplate.getCollection("def_team_member").find(query_tm);
                            //启用的结果
                            BasicDBList user_ids = new BasicDBList();

                            while (cursor_tm.hasNext()){
                                String user_id = cursor_tm.next().get("user_id").toString();
                                if (!user_ids.contains(user_id)){
                                    user_ids.add(user_id);
                                }
                            }

                            query.put("user_id",new BasicDBObject("$in",user_ids));

                        }
                    }

                    if (StringUtils.isNotNull(id)){
                        query.append("_id", new ObjectId(id));
                    }

                    log.info("---合伙人列表---" + query.toString());
                    // No skip or limit is applied: every matching document is exported, newest
                    // first.
                    DBCursor cursorNoPages = collection_u.find(query).sort(new BasicDBObject("created_date",-1));
                    // The export uses queryDataHandler, while the list view uses
                    // queryDataHandlerV2.
                    JSONArray arrayNoPages = queryDataHandler(dataRequest, data, cursorNoPages);

                    // dataRequest and dataResponse are passed as null; excelExport reads only
                    // logOutput and the enriched array.
                    excelExport(null, null,logOutput , userId, arrayNoPages);
                }
            };

            // A new thread is started for each request. An exception thrown in run() before
            // excelExport, such as from an invalid id, ends the thread and leaves the LogOutput at
            // status 0.
            Thread thread = new Thread(runnable);
            thread.start();
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("数据导出成功");
        }catch (Exception e){
            // Only a failure while creating or starting the thread reaches this catch.
            return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("数据导出失败");
        }

    }

    /**
     * Returns the associate bound to the given open id as a fastjson object, made by serialising
     * the entity and parsing it again. It returns null when no record has that open_id; if several
     * match, findOne returns one of them.
     */
    @Override
    public JSONObject getInfo(String openId){
        JSONObject object = null;
        Associate associate =  mongoTemplate.findOne(Query.query(Criteria.where("open_id").is(openId)), Associate.class);
        if (null != associate){
            object = JSONObject.parseObject(JSON.toJSONString(associate));
        }
        return object;
    }

    /**
     * Enriches each document for the list view. Group and department names come from maps of all
     * groups and departments, loaded once per call, while inviter, order, invite and commission
     * figures are queried per document. Statistics are computed only for documents with an
     * open_id; unbound documents get income 0.0 and zero counts.
     */
    private JSONArray queryDataHandlerV2(DataRequest dataRequest, JSONObject data, DBCursor cursor) {

        JSONArray array = new JSONArray();
        List<PartnerGroup> partnerGroupList = mongoTemplate.find(new Query(), PartnerGroup.class);
        List<Dept> deptList = mongoTemplate.find(new Query(), Dept.class);
        Map<String, String> partnerMap = new HashMap<>();
        // The maps are keyed by the string form of each document's _id, so a stored group_id or
        // dept_id matches only if it holds that same string.
        partnerGroupList.forEach(partnerGroup -> {
            String group_id = partnerGroup.get_id().toString();
            String group_name = partnerGroup.getGroup_name();
            partnerMap.put(group_id, group_name);
        });

        Map<String, String> deptMap = new HashMap<>();
        deptList.forEach(dept -> {
            String dept_id = dept.getId().toString();
            String dept_name = dept.getDept_name();
            deptMap.put(dept_id, dept_name);
        });

        while (cursor.hasNext()){
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            // _id is replaced by a string id field so the JSON output carries a plain id instead
            // of an ObjectId.
            object.removeField("_id");
            object.put("id", id);

            //给组别赋值
            if (null != object.get("group_id")){
                // An id that resolves to no group or department replaces the stored name with an
                // empty string.
                object.put("group_name", null != partnerMap.get(object.get("group_id")) ? partnerMap.get(object.get("group_id")) : "");
            }
            //给部门赋值
            if (null != object.get("dept_id")){
                object.put("dept_name", null != deptMap.get(object.get("dept_id")) ? deptMap.get(object.get("dept_id")) : "");
            }
            //是否绑定
            if (null != object.get("open_id")){
                object.put("is_bing", "Y");
            }else {
                object.put("is_bing", "N");
            }

            //给邀请人的名字和手机号赋值
            if (null != object.get("share_open_id")){
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(object.get("share_open_id").toString())),Vip.class);
                if (null != vip){
                    object.put("inviter_user_phone", vip.getVip_phone());
                    object.put("share_name", vip.getVip_name());
                }
            }

            String total_invited_count = "0";
            String total_can_cash = "0";
            long total_order_count = 0;
            // Income is the partner-commission amount plus the own-commission amount from
            // PartnerHandler for this open_id, returned as a string. The invite count is the
            // number of associates whose share_open_id equals this open_id.
            if(StringUtils.isNotNull(object.get("open_id")) ){
                Query query = new Query();
                query.addCriteria(new Criteria("pay_status").is("1"));
                query.addCriteria(new Criteria("share_open_id").is(object.get("open_id")));
                List<Order> orderList = mongoTemplate.find(query, Order.class);
                // Counts distinct buyers among paid orders (pay_status "1") shared by this
                // associate, not orders: paid orders from buyers A, A and B give 2.
                if (null != orderList){
                    //获取有多少个不同用户
                    total_order_count = orderList.parallelStream().map(Order::getOpen_id).distinct().count();
                }else {
                    total_order_count = 0;
                }

                //总计的可提取金额
                total_can_cash =  StringUtils.valueOf(
                        PartnerHandler.getPartnersCommissionsAmount(StringUtils.valueOf(object.get("open_id")),mongoTemplate)
                                +
                                PartnerHandler.getMyCommissionsAmount(StringUtils.valueOf(object.get("open_id")),mongoTemplate)
                );
                //累计成功邀请
                query = new Query().addCriteria(new Criteria("share_open_id").is(StringUtils.valueOf(object.get("open_id"))));
                total_invited_count = StringUtils.valueOf(mongoTemplate.count(query, Associate.class));
            }else {
                total_can_cash = "0.0";
                total_invited_count = "0";
                total_order_count = 0;
            }
            //累计收益
            object.put("total_income",total_can_cash);
            //累计成功邀请
            object.put("total_invite_client",total_invited_count);
            //累计成交客户
            object.put("total_deal_client", total_order_count+"");
            array.add(object);
        }

        return array;
    }
    /**
     * Export variant of the enrichment, with the same name resolution, binding flag and inviter
     * lookup as queryDataHandlerV2. Unlike that method, it runs the invite-count and commission
     * queries for every document and passes StringUtils.valueOf of open_id even when the field is
     * missing; only the deal count is skipped for unbound documents.
     */
    private JSONArray queryDataHandler(DataRequest dataRequest, JSONObject data, DBCursor cursor) {

        JSONArray array = new JSONArray();
        List<PartnerGroup> partnerGroupList = mongoTemplate.find(new Query(), PartnerGroup.class);
        List<Dept> deptList = mongoTemplate.find(new Query(), Dept.class);
        Map<String, String> partnerMap = new HashMap<>();
        partnerGroupList.forEach(partnerGroup -> {
            String group_id = partnerGroup.get_id().toString();
            String group_name = partnerGroup.getGroup_name();
            partnerMap.put(group_id, group_name);
        });

        Map<String, String> deptMap = new HashMap<>();
        deptList.forEach(dept -> {
            String dept_id = dept.getId().toString();
            String dept_name = dept.getDept_name();
            deptMap.put(dept_id, dept_name);
        });

        while (cursor.hasNext()){
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);

            //给组别赋值
            if (null != object.get("group_id")){
                object.put("group_name", null != partnerMap.get(object.get("group_id")) ? partnerMap.get(object.get("group_id")) : "");
            }
            //给部门赋值
            if (null != object.get("dept_id")){
                object.put("dept_name", null != deptMap.get(object.get("dept_id")) ? deptMap.get(object.get("dept_id")) : "");
            }
            //是否绑定
            if (null != object.get("open_id")){
                object.put("is_bing", "Y");
            }else {
                object.put("is_bing", "N");
            }

            //给邀请人的名字和手机号赋值
            if (null != object.get("share_open_id")){
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(object.get("share_open_id").toString())),Vip.class);
                if (null != vip){
                    object.put("inviter_user_phone", vip.getVip_phone());
                    object.put("share_name", vip.getVip_name());
                }
            }

            String total_invited_count = "0";
            if (object.containsField("open_id") && null != object.get("open_id")) {
                Query query = new Query();
                query.addCriteria(new Criteria("share_open_id").is(object.get("open_id")));
                Long total_invited_count_int = mongoTemplate.count(query, Associate.class);
                total_invited_count = total_invited_count_int.toString();
            }
            //累计成功邀请
            Query query = new Query().addCriteria(new Criteria("share_open_id").is(StringUtils.valueOf(object.get("open_id"))));
            total_invited_count = StringUtils.valueOf(mongoTemplate.count(query, Associate.class));
            object.put("total_invite_client",total_invited_count);
            //累计成交客户
            long total_order_count = 0;
            if (StringUtils.isNotNull(object.get("open_id"))) {
                query = new Query().addCriteria(new Criteria("pay_status").is("1")).addCriteria(new Criteria("share_open_id").is(object.get("open_id")));
                // Same distinct-buyer count as the list view: paid orders from buyers A, A and B
                // give 2.
                total_order_count = mongoTemplate.find(query, Order.class).parallelStream().map(Order::getOpen_id).distinct().count();
            }
            object.put("total_deal_client", total_order_count+"");

            //累计收益
            String total_can_cash =  StringUtils.valueOf(
                    PartnerHandler.getPartnersCommissionsAmount(StringUtils.valueOf(object.get("open_id")),mongoTemplate)
                            +
                            PartnerHandler.getMyCommissionsAmount(StringUtils.valueOf(object.get("open_id")),mongoTemplate)
            );
            object.put("total_income",total_can_cash);


            array.add(object);

        }

        return array;
    }

    /**
     * Copies the session's user_id and corp_code onto the entity, using empty strings when they
     * are absent, and overwrites any values the client sent. It reads the thread-bound request, so
     * it only works on a request thread.
     */
    private void authorityParams(Associate associate){
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();

        associate.setUser_id(userId);
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        associate.setCorp_code(corpCode);
    }


    /**
     * Assigns the active default-join group of the associate's corporation when no group_id was
     * supplied, and throws ServiceException when none exists; dept_id is left as given.
     */
    private void setDefaultDeptAndGroup(Associate associate) {

        if (StringUtils.isNull(associate.getGroup_id())){
            Query query = new Query();
            query.addCriteria(new Criteria("default_join_group").is("Y"));
            query.addCriteria(new Criteria("is_active").is("Y"));
            query.addCriteria(new Criteria("corp_code").is(associate.getCorp_code()));
            // If several active default groups exist for the corporation, findOne takes whichever
            // MongoDB returns first.
            PartnerGroup groupAssociate = mongoTemplate.findOne(query,PartnerGroup.class);
            if (groupAssociate == null) {
                throw new ServiceException("默认组别为空");
            }else {
                associate.setGroup_id(groupAssociate.getGroup_id());
            }
        }

    }

    /**
     * Adds each of five optional fields to the update only when StringUtils.isNotNull accepts it,
     * so fields that are absent are not cleared.
     */
    private void updateCondition(Associate associate,Update update){

        if (StringUtils.isNotNull(associate.getInviter_user_phone())){
            update.set("inviter_user_phone",associate.getInviter_user_phone());
        }
        if (StringUtils.isNotNull(associate.getNick_name())){
            update.set("nick_name",associate.getNick_name());
        }
        if (StringUtils.isNotNull(associate.getGroup_id())){
            update.set("group_id",associate.getGroup_id());
        }
        if (StringUtils.isNotNull(associate.getDept_id())){
            update.set("dept_id",associate.getDept_id());
        }
        if (StringUtils.isNotNull(associate.getRemark())){
            update.set("remark",associate.getRemark());
        }
    }

    /**
     * Converts the enriched rows into display form and writes a quoted CSV with Chinese headers.
     * It uploads the file to OSS under exports/associate/ and marks the LogOutput record finished
     * with its url; any exception marks the record -1. It runs on the export thread, so it must
     * not touch the request or the session.
     */
    private void excelExport(DataRequest dataRequest, DataResponse dataResponse, LogOutput logOutput, String userId, JSONArray jsonArray){
        Query queryRecord = new Query();
        queryRecord.addCriteria(new Criteria("_id").is(logOutput.get_id()));
        try {
            // Column order follows the LinkedHashMap's insertion order; each value names the field
            // read from the converted row.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("头像", "head_img");
            map.put("员工姓名", "name");
            map.put("手机号", "phone");
            map.put("昵称", "nick_name");
            map.put("所属部门", "dept_name");
            map.put("所属组别", "group_name");
            map.put("邀请人", "share_name");
            map.put("邀请人手机号", "inviter_user_phone");
            map.put("累计成交客户", "total_deal_client");
            map.put("累计成功邀请", "total_invite_client");
            map.put("累计收益", "total_income");
            map.put("加入时间", "join_date");
            map.put("是否停用", "is_active");
            map.put("是否绑定", "is_bing");

            List<AssociateFile> dataArray = jsonArray.stream()
                    .map(index -> {
                        cn.hutool.json.JSONObject jsonObject = JSONUtil.parseObj(index);
                        String json =  JSONUtil.toJsonStr(jsonObject);
                        JSONObject jsonData = (JSONObject) JSON.parse(json);
                        // Each row passes through Associate and then AssociateFile, and
                        // BeanUtils.copyProperties copies only properties whose names and types
                        // match. An enriched field that these classes do not declare therefore
                        // ends up as an empty cell.
                        Associate associate =  JSONObject.toJavaObject(jsonData, Associate.class);
                        AssociateFile associateFile = new AssociateFile();

                        BeanUtils.copyProperties(associate,associateFile);

                        //是否停用
                        if ("Y".equals(associateFile.getIs_active())){
                            associateFile.setIs_active("否");
                        }else {
                            associateFile.setIs_active("是");
                        }

                        //判断是否已被微信绑定
                        if (StringUtils.isNotNull(associate.getOpen_id())){
                            associateFile.setIs_bing("是");
                        }else {
                            associateFile.setIs_bing("否");
                        }


                        // Looks up the first associate with the same share_open_id and, if that
                        // record has a non-blank share_name, uses it; otherwise the share_name
                        // from the enrichment stays.
                        if (StrUtil.isNotBlank(associateFile.getShare_open_id())) {
                            Query query = new Query();
                            query.addCriteria(new Criteria("share_open_id").is(associateFile.getShare_open_id()));
                            Associate one = mongoTemplate.findOne(query, Associate.class);
                            if (null != one && StrUtil.isNotBlank(one.getShare_name())) {
                                associateFile.setShare_name(one.getShare_name());
                            }
                        }

                        return associateFile;
                    }).collect(Collectors.toList());

            String fileName = "associate";

            StringBuilder sb = new StringBuilder();

            for (String key : map.keySet()) {
                sb.append("\"").append(key).append("\"").append(",");
            }
            JSONArray array = JSON.parseArray(JSONUtil.toJsonStr(JSONUtil.parseArray(dataArray)));
            for (int i = 0; i < array.size(); i++){
                JSONObject object = array.getJSONObject(i);
                sb.append("\n");
                for (String key : map.keySet()) {
                    String map_value = map.get(key);
                    if (key.equals("加入时间")){
                        System.out.println(map.get(key));
                    }
                    String value = (null == object.getString(map_value)) ? "" : object.getString(map_value);
                    sb.append("\"").append(value).append("\"").append(",");
                }
            }

            // The file name is associate_ plus the date in DATETIME_FORMAT_DATE_NO, then five
            // random uppercase alphanumerics and .csv.
            long current_sys = System.currentTimeMillis();
            String file_name = new StringBuffer(fileName)
                    .append("_")
                    .append(TimeUtils.getTime(current_sys, TimeUtils.DATETIME_FORMAT_DATE_NO))
                    .append("_")
                    .append(RandomStringUtils.randomAlphanumeric(5).toUpperCase())
                    .append(".csv")
                    .toString();
            ByteArrayInputStream  is = null;
            try {
                is = new ByteArrayInputStream(sb.toString().getBytes("gb18030"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            //上传文件到OSS并获取地址
            ossClient.passFileStrem(file_name, "exports/"+ fileName + "/",is);
            // The URL repeats the upload directory and file name after OSS_DOMAIN, so the two must
            // change together.
            String url = new StringBuilder().append(OSS_DOMAIN).append("/").append("exports/").append(fileName).append("/").append(file_name).toString();

            // Status 1 with a url marks the export finished; the record is matched by the _id
            // assigned when it was inserted on the export thread.
            mongoTemplate.updateFirst(queryRecord, Update.update("status", "1").set("url", url), LogOutput.class);
        }catch (Exception e) {
            e.printStackTrace();
            // A failure in row conversion, upload or URL building leaves the record at status -1
            // with no url.
            mongoTemplate.updateFirst(queryRecord, Update.update("status", "-1"), LogOutput.class);
        }
    }
}
