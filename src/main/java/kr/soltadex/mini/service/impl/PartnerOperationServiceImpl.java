/*
 * Reads and writes partner-operation records in MongoDB: invitation cards, recruit posters,
 * partner switch settings and templates. Each save maps the request JSON onto an entity and fills
 * user_id, corp_code and role_type from the HTTP session through an authorityParams overload. It
 * then stamps creator, modifier, dates and is_active "Y" before writing. Recruit and RecruitSet
 * saves first delete the corp's active records, so each corp_code is left with one active
 * document. Query methods match is_active "Y" plus the session corp_code and wrap the findOne
 * result under a single key. Every method needs a servlet request bound to the current thread.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.associate.Operation;
import kr.soltadex.business.entity.associate.Recruit;
import kr.soltadex.business.entity.associate.RecruitSet;
import kr.soltadex.business.entity.associate.Template;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.PartnerOperationService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * @Description: 合伙人运营
 */
@Service
public class PartnerOperationServiceImpl implements PartnerOperationService {
    private static final Logger log = LoggerFactory.getLogger(PartnerOperationServiceImpl.class);

    /**
     * Field-injected by Spring and shared by every method; all reads and writes go through it.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Override
    public DataResponse operationSave(DataRequest request) {
        /**
         * 功能描述 邀请卡信息保存
         */

        try {
            // Fields missing from the request JSON stay null on the entity.
            Operation operation = JSONObject.toJavaObject(request.getData(), Operation.class);
            // Session values overwrite any user_id, corp_code or role_type sent in the body, so
            // the audit ids set below come from the session.
            authorityParams(operation);
            operation.setIs_active("Y");
            operation.setCreated_date(TimeUtils.getCurrentTimeInString());
            operation.setModified_date(TimeUtils.getCurrentTimeInString());
            // Creator and modifier are the same id, or the empty string when the session has no
            // user_id.
            operation.setModifier_id(operation.getUser_id());
            operation.setCreator_id(operation.getUser_id());
            Query query = new Query();
            // Copies the display name from the template with the same template_code; with no
            // match, template_name keeps whatever the request sent.
            query.addCriteria(new Criteria("template_code").is(operation.getTemplate_code()));
            Template one = mongoTemplate.findOne(query, Template.class);
            if(one != null){
                operation.setTemplate_name(one.getTemplate_name());
            }
            // Without an id in the request this adds a new document and leaves earlier active
            // invitation cards for the corp in place; operationQuery returns only one of them.
            mongoTemplate.save(operation);
        } catch (Exception e) {
            // Any exception, including one from authorityParams when no request is bound, becomes
            // the "-1" response instead of propagating.
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("邀请卡信息保存失败");
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("邀请卡信息保存成功");
    }


    @Override
    public DataResponse recruitSave(DataRequest request) {
        /**
         * 功能描述 招募海报信息保存
         */

        try {
            Recruit recruit = JSONObject.toJavaObject(request.getData(), Recruit.class);
            authorityParams(recruit);
            recruit.setCreated_date(TimeUtils.getCurrentTimeInString());
            recruit.setCreator_id(recruit.getUser_id());
            recruit.setModified_date(TimeUtils.getCurrentTimeInString());
            recruit.setModifier_id(recruit.getUser_id());
            recruit.setIs_active("Y");
            Query query = new Query();
            // is_active was set to "Y" just above, so this matches the corp's active posters.
            query.addCriteria(new Criteria("is_active").is(recruit.getIs_active()));
            query.addCriteria(new Criteria("corp_code").is(recruit.getCorp_code()));
            Recruit one = mongoTemplate.findOne(query, Recruit.class);
            if(one != null){
                // Removes every document matching the query, not only the one findOne returned.
                // Example: corp "C1" with one active poster loses it here, and the insert below
                // makes the new one the only active poster.
                mongoTemplate.remove(query,Recruit.class);
            }
            // insert throws on an existing _id, which ends in the "-1" response; the removal above
            // is not reversed.
            mongoTemplate.insert(recruit);
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("招募海报保存失败");
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("招募海报保存成功");
    }


    @Override
    public DataResponse recruitSet(DataRequest request) {
        /**
         * 功能描述 合伙人开关设置
         */

        try {
            RecruitSet recruitSet = JSONObject.toJavaObject(request.getData(), RecruitSet.class);
            authorityParams(recruitSet);
            recruitSet.setCreated_date(TimeUtils.getCurrentTimeInString());
            recruitSet.setCreator_id(recruitSet.getUser_id());
            recruitSet.setModified_date(TimeUtils.getCurrentTimeInString());
            recruitSet.setModifier_id(recruitSet.getUser_id());
            recruitSet.setIs_active("Y");
            Query query = new Query();
            query.addCriteria(new Criteria("is_active").is(recruitSet.getIs_active()));
            query.addCriteria(new Criteria("corp_code").is(recruitSet.getCorp_code()));
            RecruitSet one = mongoTemplate.findOne(query, RecruitSet.class);
            if(one != null){
                // Same replace-per-corp rule as recruitSave, so a corp has one active switch
                // setting after a successful call.
                mongoTemplate.remove(query,RecruitSet.class);
            }
            // save, unlike insert, replaces a document whose id matches one sent in the request.
            mongoTemplate.save(recruitSet);
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("合伙人开关设置失败");
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("合伙人开关设置成功");
    }


    @Override
    public DataResponse queryTemplate(DataRequest dataRequest) {
        /**
         * 功能描述 有效模板查询
         */
        dataRequest.getData().getJSONArray("filter");
        // Unlike the save methods, this has no try/catch, so any exception propagates to the
        // caller instead of returning "-1".
        Query query = new Query();
        JSONObject jsonObject = new JSONObject();
        Template template = JSONObject.toJavaObject(dataRequest.getData(), Template.class);
        // The query matches only on is_active, so the list holds the active templates of every
        // corp_code.
        query.addCriteria(new Criteria("is_active").is("Y"));
        //填充创建人
        authorityParams(template);
        List<Template> templates = mongoTemplate.find(query, Template.class);
        jsonObject.put("list",templates);
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("模板查询成功").setData(jsonObject);
    }


    @Override
    public DataResponse saveTemplate(DataRequest dataRequest) {
        /**
         * 功能描述 保存模板
         */

        try {
            // Session values below overwrite user_id, corp_code and role_type from the body.
            Template template = JSONObject.toJavaObject(dataRequest.getData(), Template.class);
            authorityParams(template);
            //生成主键
            template.setTemplate_code(UUID.randomUUID().toString().substring(0, 5));
            // 保存创建时间
            template.setCreated_date(TimeUtils.getCurrentTimeInString());
            // Only the creation date is stamped here. Modified date, modifier and creator are left
            // as sent.
            template.setIs_active("Y");
            mongoTemplate.save(template);
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("模板信息保存失败");
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("模板信息保存成功");
    }


    @Override
    public DataResponse recruitQuery(DataRequest request) {
        /**
         * 功能描述 招聘海报查询
         */
        Query query = new Query();
        JSONObject jsonObject = new JSONObject();
        // The entity only carries the session corp_code. A corp_code in the body is overwritten
        // before it reaches the query.
        Recruit recruit = JSONObject.toJavaObject(request.getData(), Recruit.class);
        query.addCriteria(new Criteria("is_active").is("Y"));
        authorityParams(recruit);
        query.addCriteria(new Criteria("corp_code").is(recruit.getCorp_code()));
        // findOne returns null when the corp has no active poster, and that null is what goes
        // under "recruit".
        Recruit recruitResp = mongoTemplate.findOne(query, Recruit.class);
        jsonObject.put("recruit",recruitResp);
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("招募海信息查询成功").setData(jsonObject);
    }


    @Override
    public DataResponse operationQuery(DataRequest request) {
        /**
         * 功能描述 邀请卡信息
         */
        Operation operation = new Operation();
        // The request body is ignored; an empty Operation is built only to receive the session's
        // corp_code.
        authorityParams(operation);
        Query query = new Query();
        query.addCriteria(new Criteria("is_active").is("Y"));
        query.addCriteria(new Criteria("corp_code").is(operation.getCorp_code()));
        // When several active invitation cards exist for the corp, only the first match is
        // returned.
        Operation one = mongoTemplate.findOne(query, Operation.class);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("operation",one);
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("邀请卡信息查询").setData(jsonObject);
    }


    @Override
    public DataResponse recruitSetQuery(DataRequest request) {
        /**
         * 功能描述 招募设置信息查询
         */
        RecruitSet recruitSet = JSONObject.toJavaObject(request.getData(), RecruitSet.class);
        // As in recruitQuery, the session corp_code replaces any corp_code sent in the body.
        authorityParams(recruitSet);
        Query query = new Query();
        query.addCriteria(new Criteria("is_active").is("Y"));
        query.addCriteria(new Criteria("corp_code").is(recruitSet.getCorp_code()));
        // Returns the single active setting that recruitSet leaves per corp, or null when none has
        // been saved.
        RecruitSet one = mongoTemplate.findOne(query, RecruitSet.class);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("recruitSet",one);
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("招募设置信息查询").setData(jsonObject);
    }

    /**
     * getRequestAttributes returns null outside a request-bound thread, which makes this throw a
     * NullPointerException. getSession() creates a session if none exists. Each absent attribute
     * becomes "". Example: a session holding only user_id 42 yields user_id "42", corp_code "" and
     * role_type "".
     */
    private void authorityParams(Template template) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        template.setUser_id(userId);
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        template.setCorp_code(corpCode);
        String role_type = request.getSession().getAttribute("role") == null ? "" : request.getSession().getAttribute("role").toString();
        template.setRole_type(role_type);
    }

    /**
     * Same session-to-entity copy as the Template overload, applied to an invitation card.
     */
    private void authorityParams(Operation operation) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        operation.setUser_id(userId);
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        operation.setCorp_code(corpCode);
        String role_type = request.getSession().getAttribute("role") == null ? "" : request.getSession().getAttribute("role").toString();
        operation.setRole_type(role_type);
    }

    /**
     * Besides the three common fields, this overload also copies share_open_id and open_id from
     * the session, each "" when absent.
     */
    private void authorityParams(Recruit recruit) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        recruit.setUser_id(userId);
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        recruit.setCorp_code(corpCode);
        String role_type = request.getSession().getAttribute("role") == null ? "" : request.getSession().getAttribute("role").toString();
        recruit.setRole_type(role_type);
        String share_open_id = request.getSession().getAttribute("share_open_id") == null ? "" : request.getSession().getAttribute("share_open_id").toString();
        recruit.setShare_open_id(share_open_id);
        String open_id = request.getSession().getAttribute("open_id") == null ? "" : request.getSession().getAttribute("open_id").toString();
        recruit.setOpen_id(open_id);
    }

    /**
     * Copies the same three session fields as the Template overload.
     */
    private void authorityParams(RecruitSet recruitSet) {
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes()).getRequest();
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        recruitSet.setUser_id(userId);
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        recruitSet.setCorp_code(corpCode);
        String role_type = request.getSession().getAttribute("role") == null ? "" : request.getSession().getAttribute("role").toString();
        recruitSet.setRole_type(role_type);
    }

}
