/*
 * Handles partner sign-up from a mini program invitation and logs invitation events. addPartner
 * first decides whether joining is open, using the company's RecruitSet or, when a sharer is
 * named, only the sharer's PartnerGroup. It then looks up sharer and invitee in the Vip
 * collection, adds phones, company, names, avatar and the sharer's dept_id to the request data,
 * and hands the request to PartnerAssociateService.addAssociate. addAssociateInvitate stores the
 * request data as a timestamped invitation record.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.associate.RecruitSet;
import kr.soltadex.business.entity.partner.PartnerGroup;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.PartnerAssociateService;
import kr.soltadex.mini.service.PartnerService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class MiniPartnerServiceImpl implements PartnerService {
    private static final Logger log = LoggerFactory.getLogger(MiniPartnerServiceImpl.class);

    @Autowired
    PartnerAssociateService partnerAssociateService;
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Override
    public DataResponse addPartner(DataRequest request) {
        JSONObject data = request.getData();
        //分享人OpenId
        String share_open_id = data.getString("share_open_id");
        //受邀人OpenId
        String open_id = data.getString("open_id");
        //小程序的id
        String mini_appid = data.getString("mini_appid");
        //判断是否开启加入团队功能
        Query query = new Query();
        query.addCriteria(Criteria.where("corp_code").is(mongodbUtils.getCorpCode(mini_appid)));
        // The company comes from mongodbUtils.getCorpCode for the mini app. Recruiting counts as
        // open only when its RecruitSet has associate_recruit_status Y.
        RecruitSet recruitSet = mongoTemplate.findOne(query, RecruitSet.class);
        Boolean flag = false;
        if (null != recruitSet){
            String associate_recruit_status = recruitSet.getAssociate_recruit_status();
            if ("Y".equals(associate_recruit_status)){
                flag = true;
            }
        }
        // With a sharer, the company setting is overridden: the sharer's partner_invitation Y
        // opens joining and any other value closes it, even if recruiting is open. A sharer with
        // no PartnerGroup fails the call at once.
        if (StringUtils.isNotNull(share_open_id)){
            PartnerGroup partnerGroup = mongodbUtils.getAssociate(share_open_id);
            if (null == partnerGroup){
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("邀请人账号已停用，暂不能加入");
            }
            String is_join_group = partnerGroup.getPartner_invitation();
            if ("Y".equals(is_join_group)){
                flag = true;
            }else {
                flag = false;
            }
        }
        if (!flag){
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("系统暂未开启加入");
        }
        //得到分享人的信息(通过vip表)
        Vip share_vip = StringUtils.isNull(share_open_id) ? null : mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(share_open_id)), Vip.class);

        //得到受邀人本人的信息(通过vip表)
        Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(open_id)), Vip.class);

        // The sharer's Associate record is found by open_id rather than mini_openid. Only its
        // dept_id is passed on, so the new associate takes the sharer's department.
        Associate associate = StringUtils.isNull(share_open_id) ? null : mongoTemplate.findOne(Query.query(Criteria.where("open_id").is(share_open_id)), Associate.class);
        // A missing invitee Vip fails the call, while a missing sharer Vip only leaves
        // inviter_user_phone unset.
        if (null == vip){
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("未获取到会员");
        }
        if (null !=  share_vip){
            data.put("inviter_user_phone",share_vip.getVip_phone());
        }

        data.put("phone",vip.getVip_phone());

        // Company and profile fields come from the invitee's own Vip record and overwrite any
        // values already under those keys in the request data.
        data.put("corp_code",vip.getCorp_code());
        data.put("nick_name",vip.getNick_name());
        data.put("name",vip.getVip_name());
        data.put("head_img",vip.getHead_img());
        if (null != associate){
            data.put("dept_id",associate.getDept_id());
        }
        return partnerAssociateService.addAssociate(request);
    }

    @Override
    public DataResponse addAssociateInvitate(DataRequest request) {
        JSONObject object = request.getData();
        // Stamps the server time and inserts the request data as it is into def_invition_records,
        // with no check for an earlier identical record.
        object.put("invitate_time", TimeUtils.getCurrentTimeInString());
        mongoTemplate.insert(object,"def_invition_records");
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS);
    }


}
