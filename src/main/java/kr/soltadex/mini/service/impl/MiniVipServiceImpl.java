/*
 * Handles mini-program member operations against MongoDB: phone binding by SMS code or by a
 * decrypted WeChat phone number, profile reads and edits, guide binding, coupon and record
 * listings, and partner withdrawals. Most methods read a JSONObject from the DataRequest, query or
 * update collections through MongoTemplate or the raw DBCollection API, and wrap the result in a
 * DataResponse whose code is "0" on success. getMiniCorp maps a mini_appid to its corp_code, and
 * the binding and profile methods call it first. transfer is the only method with shared state: a
 * static map of per-user lock objects that serialises withdrawals for one open_id and mini_appid
 * pair.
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

import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kr.soltadex.business.common.agent.CouponAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.common.feignclient.WeixinPayService;
import kr.soltadex.business.entity.Captcha;
import kr.soltadex.business.entity.ChangeGuide;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.associate.RecruitSet;
import kr.soltadex.business.entity.associate.mini.PartnerInfo;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.business.entity.partner.PartnerGroup;
import kr.soltadex.business.entity.vip.VipGrade;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.MD5Util;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TecentMapUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.PartnerAssociateService;
import kr.soltadex.mini.service.PartnerInfoService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.TeamUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.commons.lang3.RandomStringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean implementing MiniVipService. Because one instance serves all requests, the
 * static paramMap used by transfer is shared by every concurrent call.
 */
@Service
public class MiniVipServiceImpl implements MiniVipService {

    private static final Logger log = LoggerFactory.getLogger(MiniVipServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    MongodbUtils mongodbUtils;
    @Autowired
    WechatAgent wechatAgent;
    @Autowired
    TeamUtils teamUtils;
    @Autowired
    UserUtils userUtils;
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Autowired
    CouponAgent couponAgent;
    @Autowired
    WingMixAgent wingMixAgent;
    @Autowired
    PartnerAssociateService partnerAssociateService;
    @Autowired
    WeixinPayService weixinPayService;

    /**
     * Used by vipInfo as the host prefix for head images stored as relative paths before they are
     * signed.
     */
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;
    @Autowired
    PartnerInfoService partnerInfoService;

    /**
     * Returns the def_submessage_param document for the corp that owns mini_appid, with _id
     * excluded from the projection. If no document exists, it returns an empty JSON object rather
     * than failing.
     */
    @Override
    public DataResponse subMessage(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");

        String corp_code = mongodbUtils.getCorpCode(mini_appid);

        JSONObject result = new JSONObject();
        // The projection {_id: 0} keeps the ObjectId out of the JSON re-parse below, so the client
        // gets only plain fields.
        DBObject param = mongoTemplate.getCollection("def_submessage_param").findOne(new BasicDBObject("corp_code", corp_code), new BasicDBObject("_id", 0));
        if (param != null) {
            result = JSONObject.parseObject(param.toString());
        }

        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(result);

    }


    /**
     * 明卡绑定
     */
    @Override
    public DataResponse vipBind(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String mini_appid = data.getString("mini_appid");
        String mini_openid = data.getString("mini_openid");
        String unionid = data.getString("unionid");
        String nick_name = data.getString("nickname");
        // Only the string "1" maps to "M". Any other value, including a missing sex, maps to "F".
        String sex = "1".equals(data.getString("sex")) ? "M" : "F";
        String head_img = data.getString("headimgurl");
        String phone = data.getString("phone");
        String code = data.getString("code");
        // The captcha is looked up by phone alone with findOne, so if several captcha records
        // exist for the phone, only the first match is checked.
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("phone").is(phone));
        Captcha captcha = mongoTemplate.findOne(query_, Captcha.class);
        if (null == captcha)
            return new DataResponse().setStatus(Status.FAILED).setCode("0").setMsg("\u624b\u673a\u53f7\u6682\u672a\u83b7\u53d6\u9a8c\u8bc1\u7801");

        String valid_code = captcha.getValid_code();
        String time = captcha.getTime();
        Timestamp modifiedate = Timestamp.valueOf(time);
        log.debug("dbvaildcode jo ----->" + code + "-----" + valid_code);
        log.debug("modifiedate jo --------->" + modifiedate);
        // Age of the captcha in milliseconds, split into whole days, the leftover hours within the
        // day and the leftover minutes. Example: 3h10m gives day=0, hour=3, min=10.
        long l = System.currentTimeMillis() - modifiedate.getTime();
        long day = l / (24 * 60 * 60 * 1000);
        long hour = (l / (60 * 60 * 1000) - day * 24);
        long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
        log.debug("day->" + day + "--hour--" + hour + "--min--" + min);
        // The submitted code passes if it equals the stored value directly or if its 32-char MD5
        // does, so stored codes may be plain or hashed. A wrong code is reported before expiry is
        // checked.
        if (!valid_code.equals(code) && !MD5Util.getMD5Str32(code).equals(valid_code)) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("\u9a8c\u8bc1\u7801\u9519\u8bef,\u8bf7\u91cd\u65b0\u8f93\u5165!");
        } else if (day > 0 || hour > 2) {
            return new DataResponse().setStatus(Status.FAILED).setMsg("\u9a8c\u8bc1\u7801\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u83b7\u53d6\uff01");
        }

        String corp_code = getMiniCorp(mini_appid);


        // All active VIPs with this phone are matched, not only those of this corp. The same query
        // drives the updateMulti below, so every such record is re-pointed to this mini program
        // and corp.
        Query query1 = new Query(Criteria.where("vip_phone").is(phone).and("is_active").is("Y"));
        List<Vip> vips = mongoTemplate.find(query1, Vip.class);
        // With no active VIP for the phone, a new one is created with a default display name when
        // nickname is empty. Otherwise the existing ones are updated, and unionid or
        // bing_nick_name are overwritten only when a non-empty value was sent.
        if (vips.size() == 0) {
            Vip vip = new Vip();
            vip.setIs_group_vip("N");
            vip.setHead_img(head_img);
            vip.setIs_active("Y");
            vip.setIs_friends("Y");
            vip.setNick_name(nick_name);
            vip.setVip_phone(phone);
            vip.setRemark_name(nick_name);
            vip.setUnionid(unionid);
            vip.setCorp_code(corp_code);

            if (StringUtils.isNotNull(nick_name)) {
                vip.setVip_name(nick_name);
            } else {
                vip.setVip_name("\u672a\u77e5\u987e\u5ba2");
            }

            vip.setBing_nick_name(nick_name);
            vip.setVip_sex(sex);

            vip.setMini_openid(mini_openid);
            vip.setMini_appid(mini_appid);
            mongoTemplate.save(vip);
        } else {
            Update update = new Update();
            update.set("modified_date", TimeUtils.getCurrentTimeInString());
            update.set("mini_openid", mini_openid);
            update.set("mini_appid", mini_appid);
            update.set("corp_code", corp_code);
            if (StringUtils.isNotNull(unionid)) {
                update.set("unionid", unionid);
            }
            if (StringUtils.isNotNull(nick_name)) {
                update.set("bing_nick_name", nick_name);
            }
            mongoTemplate.updateMulti(query1, update, Vip.class);
        }

        JSONObject vip_info = new JSONObject();

        // The success payload is an empty object; callers get only the status and message.
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("\u7ed1\u5b9a\u6210\u529f").setData(vip_info);

    }

    /**
     * 小程序绑定（手机号解密）
     */
    @Override
    public DataResponse vipBindMini(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        log.debug("====vipBindMini:" + data.toString());
        String mini_appid = data.getString("mini_appid");
        String mini_openid = data.getString("mini_openid");
        String unionid = data.getString("unionid");
        String nick_name = data.getString("nick_name");
        String vip_name = data.getString("vip_name");
        String sex = data.getString("vip_sex");
        String head_img = data.getString("head_img");
        String team_id = data.getString("team_id");
        String user_id = data.getString("user_id");
        String store_code = data.getString("store_code");
        String birthday = data.getString("birthday");

        // The literal string "undefined" from the client means no store and is stored as an empty
        // store code.
        store_code = "undefined".equals(store_code) ? "" : store_code;


        // Decryption goes through wechatAgent. If the response has no "decrypt" object, binding
        // stops with code "-1" before anything is written.
        JSONObject result = this.wechatAgent.getData(data, "/wechat/mini/decrypt");
        JSONObject decrypt = result.getJSONObject("decrypt");
        if (decrypt == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("\u89e3\u5bc6\u5931\u8d25");
        }
        String phone = decrypt.getString("phoneNumber");


        String corp_code = getMiniCorp(mini_appid);

        // This raw-driver query is only used in the update branch. It matches the same openid and
        // appid pair as the typed findOne below, so updateMulti touches every duplicate record for
        // that pair.
        BasicDBObject query = new BasicDBObject("mini_openid", mini_openid).append("mini_appid", mini_appid);
        Vip defVip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(mini_openid).and("mini_appid").is(mini_appid)), Vip.class);
        System.out.println("vips.size=" + defVip);

        if (null == defVip) {
            Vip vip = new Vip();
            vip.setIs_group_vip("N");
            vip.setHead_img(head_img);
            vip.setIs_active("Y");
            vip.setTeam_id(team_id);
            vip.setIs_friends("Y");
            vip.setNick_name(nick_name);
            vip.setVip_phone(phone);
            vip.setUser_id(user_id);
            // A new VIP starts with the sharing user_id both as its bound guide and as its chat
            // contact.
            vip.setChat_user_id(user_id);

            // The default grade is the first VipGrade with is_default "Y"; the query has no corp
            // filter.
            VipGrade vipGrade = mongoTemplate.findOne(Query.query(Criteria.where("is_default").is("Y")), VipGrade.class);
            if (null != vipGrade)
                vip.setVip_grade_id(vipGrade.getId());
            vip.setRemark_name(nick_name);
            vip.setStore_code(store_code);
            vip.setUnionid(unionid);

            if (StringUtils.isNotNull(nick_name)) {
                vip.setVip_name(nick_name);
            } else {
                vip.setVip_name("\u672a\u77e5\u987e\u5ba2");
            }

            vip.setBing_nick_name(nick_name);
            vip.setVip_sex(sex);
            vip.setMini_appid(mini_appid);
            vip.setMini_openid(mini_openid);
            vip.setCorp_code(corp_code);
            vip.setCreated_date(TimeUtils.getCurrentTimeInString());
            vip.setModified_date(TimeUtils.getCurrentTimeInString());
            vip.setBirthday(birthday);
            mongoTemplate.save(vip);

            // flag decides whether the partner (Associate) record with the same phone gets the
            // WeChat avatar, nickname and openid. It is cleared when the first RecruitSet document
            // has invitation rewards set to "N", or when the partner's active group has
            // partner_invitation "N".
            Boolean flag = true;
            RecruitSet recruitSet = mongoTemplate.findOne(new Query(), RecruitSet.class);
            if (null != recruitSet) {
                if ("N".equals(recruitSet.getInvitation_reward_status()))
                    flag = false;
            }
            Query queryAssorite = new Query();
            // queryAssorite is reused for the updateFirst below, so only the first active partner
            // record with this phone is updated.
            queryAssorite.addCriteria(Criteria.where("phone").is(phone).and("is_active").is("Y"));
            Associate associate = mongoTemplate.findOne(queryAssorite, Associate.class);
            if (null != associate) {
                String groupId = associate.getGroup_id();
                PartnerGroup partnerGroup = mongoTemplate.findOne(Query.query(Criteria.where("group_id").is(groupId).and("is_active").is("Y")), PartnerGroup.class);
                if (null != partnerGroup) {
                    if ("N".equals(partnerGroup.getPartner_invitation())) {
                        flag = false;
                    }
                }
            }


            if (flag) {
                Update update = new Update();
                update.set("head_img", head_img);
                update.set("nick_name", nick_name);
                update.set("open_id", mini_openid);
                mongoTemplate.updateFirst(queryAssorite, update, Associate.class);
            }

        } else {
            // Fields are added to $set only when present, so an empty nickname, name, sex or head
            // image in the request never blanks the stored value. mini_openid, mini_appid,
            // corp_code and modified_date are always rewritten.
            BasicDBObject update = new BasicDBObject();

            BasicDBObject update_item = new BasicDBObject();
            update_item.put("mini_openid", mini_openid);
            update_item.put("mini_appid", mini_appid);
            update_item.put("corp_code", corp_code);
            update_item.put("modified_date", TimeUtils.getCurrentTimeInString());
            if (StringUtils.isNotNull(unionid)) {
                update_item.put("unionid", unionid);
            }
            if (StringUtils.isNotNull(nick_name)) {
                update_item.put("nick_name", nick_name);
            }
            if (StringUtils.isNotNull(vip_name)) {
                update_item.put("vip_name", vip_name);
            }
            if (StringUtils.isNotNull(sex)) {
                update_item.put("vip_sex", sex);
            }
            if (StringUtils.isNotNull(head_img)) {
                update_item.put("head_img", head_img);
            }

            update.put("$set", update_item);

            DBCollection collection_vip = mongoTemplate.getCollection("def_vip");
            collection_vip.updateMulti(query, update);

            // In this branch defVip is non-null, so the stored phone is always copied into the
            // request data, which is written back to dataRequest for the caller to see after this
            // method returns.
            if (StringUtils.isNotNull(defVip)) {
                data.put("vip_phone", defVip.getVip_phone());
                dataRequest.setData(data);
            }
        }

        JSONObject vip_info = new JSONObject();

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("\u7ed1\u5b9a\u6210\u529f").setData(vip_info);

    }

    /**
     * Loads the VIP for mini_openid within the corp of mini_appid, then enriches it. It merges the
     * partner flags from queryPartner, adds mini_vip_id as a copy of vip_id, replaces head_img
     * with a signed CDN URL and adds couponCount. A missing VIP is returned as a null "vip".
     */
    @Override
    public DataResponse vipInfo(DataRequest dataRequest) {

        DataResponse dataResponse = new DataResponse();

        DBCollection collection_v = mongoTemplate.getCollection("def_vip");

        JSONObject data = dataRequest.getData();
        log.debug("====vipInfo:" + data.toString());
        String mini_openid = data.getString("mini_openid");
        String mini_appid = data.getString("mini_appid");
        String corp_code = getMiniCorp(mini_appid);

        JSONObject jsonObject = new JSONObject();
        BasicDBObject query = new BasicDBObject();

        query.put("mini_openid", mini_openid);
        query.put("corp_code", corp_code);

        DBObject vip = collection_v.findOne(query);//获取用户信息

        String phone = "";
        if (vip != null) {
            // Partner keys (is_partner, is_stop, can_join_group) are merged over the VIP document,
            // so they replace any same-named stored fields.
            vip.putAll(this.queryPartner(mini_openid, mini_appid));

            vip.put("mini_vip_id", vip.get("vip_id"));

            if (StringUtils.isNotNull(vip.get("head_img"))) {
                String head_img = vip.get("head_img").toString();

                // Relative paths are made absolute on OSS_DOMAIN before signing. Example:
                // "/a/b.png" loses the leading slash, URL-encodes to "a%2Fb.png" and is signed as
                // OSS_DOMAIN + "/a%2Fb.png". Absolute http(s) URLs are signed as they are.
                if (!head_img.startsWith("http")) {
                    if (head_img.startsWith("/")) {
                        head_img = head_img.substring(1, head_img.length());
                    }
                    head_img = URLEncoder.encode(head_img);
                    head_img = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + head_img);
                } else {
                    head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                }
                vip.put("head_img", head_img);
            }

            String vip_id = String.valueOf(vip.get("vip_id"));
            String time = TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE);
            // Counts active coupons with status "0" whose end_date string is today or later. The
            // comparison is lexical on date strings in TimeUtils.DATE_FORMAT_DATE, so stored end
            // dates must use the same format.
            List<Coupon> coupon = mongoTemplate.find(Query.query(Criteria.where("vip_id").is(vip_id).and("status").is("0").and("is_active").is("Y")
                    .and("end_date").gte(time)
            ), Coupon.class);

            vip.put("couponCount", coupon.size());

        }

        jsonObject.put("vip", vip);

        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    //合伙人状态
    @Override
    public DataResponse partnerInfo(DataRequest request) {
        DBCollection collection = mongoTemplate.getCollection("def_associate");
        JSONObject data = request.getData();
        String open_id = data.getString("open_id");
        DBObject dbObject = collection.findOne(new BasicDBObject("open_id", open_id));

        JSONObject object = new JSONObject();
        if (null != dbObject) {
            object.put("is_partner", "Y");
            object.put("is_stop", dbObject.get("is_active"));
        } else {
            object.put("is_partner", "N");
        }
        return new DataResponse().setData(object).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Builds the partner flags for vipInfo. is_partner and is_stop come from
     * partnerAssociateService.getInfo. can_join_group is "Y" unless the corp's RecruitSet has
     * associate_recruit_status "N". When the user is already in an active partner group, that
     * group's default_join_group "N" also forces it to "N".
     */
    JSONObject queryPartner(String open_id, String mini_appid) {
        JSONObject vip = new JSONObject();
        JSONObject object = partnerAssociateService.getInfo(open_id);
        if (null != object) {
            vip.put("is_partner", "Y");
            vip.put("is_stop", object.getString("is_active"));
        } else {
            vip.put("is_partner", "N");
        }
        Query querySet = new Query();
        // querySet scopes the RecruitSet lookup to the corp of mini_appid. Both branches use it,
        // so a corp without a RecruitSet defaults to allowing joins.
        querySet.addCriteria(Criteria.where("corp_code").is(mongodbUtils.getCorpCode(mini_appid)));
        PartnerGroup partnerGroup = mongodbUtils.getAssociateIsActive(open_id);//根据open_id查询合伙人所在分组
        if (null == partnerGroup) {
            RecruitSet recruitSet = mongoTemplate.findOne(querySet, RecruitSet.class);
            Boolean flag = true;
            if (null != recruitSet) {
                String associate_recruit_status = recruitSet.getAssociate_recruit_status();
                if ("N".equals(associate_recruit_status)) {
                    flag = false;
                }

            }
            if (flag) {
                vip.put("can_join_group", "Y");
            } else vip.put("can_join_group", "N");
        } else {
            RecruitSet recruitSet = mongoTemplate.findOne(querySet, RecruitSet.class);
            Boolean flag = true;
            if (null != recruitSet) {
                String associate_recruit_status = recruitSet.getAssociate_recruit_status();
                if ("N".equals(associate_recruit_status)) {
                    flag = false;
                }
            }
            if ("N".equals(partnerGroup.getDefault_join_group())) {
                flag = false;
            }
            if (flag) {
                vip.put("can_join_group", "Y");
            } else vip.put("can_join_group", "N");
        }
        return vip;
    }


    //顾客资料修改不可改的字段：身份、手机号、企业、导购、积分、会员卡、等级、状态
    private static final List<String> VIP_PROTECTED_KEYS = Arrays.asList("_id", "vip_id", "vip_phone", "corp_code", "user_id", "chat_user_id",
            "mini_openid", "mini_appid", "open_id", "unionid", "points", "card_id", "vip_grade_id", "is_active");

    /**
     * 顾客资料修改
     */
    @Override
    public DataResponse editVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        log.info("--editVip--" + data);
        String mini_appid = data.getString("mini_appid");
        String mini_openid = data.getString("mini_openid");

        DataResponse dataResponse = new DataResponse();

        Query query = new Query().addCriteria(Criteria.where("mini_openid").is(mini_openid).and("mini_appid").is(mini_appid));
        Update update = new Update();

        for (String key : data.keySet()) {
            if (VIP_PROTECTED_KEYS.contains(key)) {
                continue;
            }
            update.set(key, data.get(key));

            // vip_name is mirrored into nick_name so both display fields stay equal after an edit.
            if (key.equals("vip_name")) {
                update.set("nick_name", data.get(key));
            }
        }
        update.set("modifier_id", "miniProgram");
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.updateMulti(query, update, Vip.class);
        JSONObject data1 = new JSONObject();
        data1.put("message", "\u4fee\u6539\u6210\u529f");

        if (StringUtils.isNotNull(data.get("lng"))) {
            String lng = data.getString("lng");
            String lat = data.getString("lat");

            TecentMapUtils tecentMapUtils = new TecentMapUtils();
            // TecentMapUtils expects the coordinate as "lat,lng". Example: lat 31.2, lng 121.4
            // gives "31.2,121.4".
            JSONObject object = tecentMapUtils.GeoCoords(lat + "," + lng);
            data1.put("message", object);

        }

        // The VIP is re-read after the update. findOne returns null when no record matches, and
        // the getter calls below then throw, so this method requires an existing binding.
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        String vipPhone = vip.getVip_phone();
        String cardId = vip.getCard_id();

        if (StringUtils.isNull(cardId)) {
        }

        if (StringUtils.isNotNull(vipPhone)) {
        }

        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");

    }

    /**
     * Same protected-key filtering as editVip, but the record is selected by vip_id, and a client
     * key "headimgurl" is stored under head_img. It needs an existing VIP for the re-read below.
     */
    @Override
    public DataResponse modify(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");

        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        Update update = new Update();

        for (String key : data.keySet()) {
            if (VIP_PROTECTED_KEYS.contains(key)) {
                continue;
            }
            if ("headimgurl".equals(key)) {
                update.set("head_img", data.get(key));
            } else {
                update.set(key, data.get(key));
            }
        }
        update.set("modifier_id", "miniProgram");
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.updateMulti(query, update, Vip.class);

        Vip vip = mongoTemplate.findOne(query, Vip.class);
        String vipPhone = vip.getVip_phone();
        String cardId = vip.getCard_id();

        if (StringUtils.isNull(cardId)) {
        }

        if (StringUtils.isNotNull(vipPhone)) {
        }
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Lists paid orders (pay_status "1") whose order_vip.vip_id matches, newest created_date
     * first, with no paging. Each ObjectId _id is turned into a string so the documents serialise
     * as plain JSON.
     */
    @Override
    public DataResponse getConsumeRecords(DataRequest request) {

        JSONObject data = request.getData();
        String vip_id = data.getString("vip_id");

        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        // The VIP lookup requires the vip_id to exist; its phone is read unconditionally.
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        DataRequest dataWing = new DataRequest();
        JSONObject wing = new JSONObject();
        wing.put("phone", vip.getVip_phone());
        dataWing.setData(wing);

        DBCursor cursor = mongoTemplate.getCollection("def_order").find(new BasicDBObject("order_vip.vip_id", vip_id).append("pay_status", "1")).sort(new BasicDBObject("created_date", -1));
        JSONArray list = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            object.put("_id", object.get("_id").toString());
            list.add(object);
        }
        JSONObject result = new JSONObject();
        result.put("list", list);

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(result);
    }

    /**
     * Paging, ordering by created_date descending and the result shape are delegated to
     * mongodbUtils.queryByPage over def_vip_point_record filtered by vip_id.
     */
    @Override
    public DataResponse getPointsRecords(DataRequest request) {

        JSONObject data = request.getData();
        String vip_id = data.getString("vip_id");
        Integer page_size = data.getInteger("page_size");
        Integer page_num = data.getInteger("page_num");

        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        DataRequest dataWing = new DataRequest();
        JSONObject wing = new JSONObject();
        wing.put("phone", vip.getVip_phone());
        wing.put("page_size", page_size);
        wing.put("page_number", page_num);
        dataWing.setData(wing);

        JSONObject data2 = mongodbUtils.queryByPage(page_size, page_num, new BasicDBObject("vip_id", vip_id), new BasicDBObject("created_date", -1), "def_vip_point_record");

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(data2);
    }

    /**
     * Returns the VIP's guide with the guide's store. chat_user_id is preferred over user_id. When
     * neither is set, it fails with code "-1". The VIP document must exist, since object.get is
     * called without a null check.
     */
    @Override
    public DataResponse getUserInfo(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = request.getData();
        String vip_id = data.getString("vip_id");

        BasicDBObject basic = new BasicDBObject();
        basic.put("vip_id", vip_id);
        DBObject object = mongoTemplate.getCollection("def_vip").findOne(basic);

        if (StringUtils.isNotNull(object.get("chat_user_id"))) {
            String user_id = object.get("chat_user_id").toString();

            Query query = new Query(Criteria.where("user_id").is(user_id));
            User user  = mongoTemplate.findOne(query, User.class);
            if (null != user) {
                String head_img = user.getHead_img();
                String avatar = user.getAvatar();

                // Both image fields end up as one signed URL. If head_img and avatar are both set,
                // the avatar block runs second and wins, so both fields hold the signed avatar.
                if (StringUtils.isNotNull(head_img)) {
                    String authUrl = aliCDNUrlAuth.getAuthUrl(head_img);
                    user.setHead_img(authUrl);
                    user.setAvatar(authUrl);
                }

                if (StringUtils.isNotNull(avatar)) {
                    String avatarUrl = aliCDNUrlAuth.getAuthUrl(avatar);
                    user.setAvatar(avatarUrl);
                    user.setHead_img(avatarUrl);
                }

                String store_id = user.getStore_id();
                // The User and Store entities are put into the raw DBObject and returned under
                // "list" as a single object, not an array. A guide that cannot be found still
                // returns success without these keys.
                object.put("user", user);
                Query query1 = new Query(Criteria.where("store_id").is(store_id));
                Store store = mongoTemplate.findOne(query1, Store.class);
                object.put("store", store);
            }


            JSONObject data1 = new JSONObject();
            data1.put("list", object);

            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
        } else if (StringUtils.isNotNull(object.get("user_id"))) {
            String user_id = object.get("user_id").toString();

            Query query = new Query(Criteria.where("user_id").is(user_id));
            User user  = mongoTemplate.findOne(query, User.class);
            if (null != user) {
                String head_img = user.getHead_img();
                String avatar = user.getAvatar();

                if (StringUtils.isNotNull(head_img)) {
                    String authUrl = aliCDNUrlAuth.getAuthUrl(head_img);
                    user.setHead_img(authUrl);
                    user.setAvatar(authUrl);
                }

                if (StringUtils.isNotNull(avatar)) {
                    String avatarUrl = aliCDNUrlAuth.getAuthUrl(avatar);
                    user.setAvatar(avatarUrl);
                    user.setHead_img(avatarUrl);
                }

                String store_id = user.getStore_id();
                object.put("user", user);
                Query query1 = new Query(Criteria.where("store_id").is(store_id));
                Store store = mongoTemplate.findOne(query1, Store.class);
                object.put("store", store);
            }


            JSONObject data1 = new JSONObject();
            data1.put("list", object);

            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
        }
        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("\u672a\u7ed1\u5b9a\u5bfc\u8d2d");
    }

    /**
     * Upserts by vip_id: an existing VIP gets the new guide, and an unknown vip_id creates a
     * minimal record holding only vip_id and these fields. created_date is reset on every call.
     */
    @Override
    public DataResponse bingUser(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = request.getData();
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");

        Query query = new Query(Criteria.where("vip_id").is(vip_id));

        Update update = new Update();
        update.set("user_id", user_id);
        update.set("is_active", "Y");
        update.set("created_date", TimeUtils.getCurrentTimeInString());
        update.set("modified_date", TimeUtils.getCurrentTimeInString());

        mongoTemplate.upsert(query, update, Vip.class);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("\u7ed1\u5b9a\u6210\u529f");
    }

    /**
     * Lists partners invited by this open_id (share_open_id), newest join_date first. page_num is
     * zero-based: page_num 2 with page_size 10 skips 20 documents. Both values must be present,
     * since they are unboxed for the multiplication.
     */
    @Override
    public DataResponse inviteRecordList(DataRequest request) {

        DBCollection collection = mongoTemplate.getCollection("def_associate");

        JSONObject data = request.getData();
        String mini_openid = data.getString("open_id");
        Integer page_size = data.getInteger("page_size");
        Integer page_num = data.getInteger("page_num");


        BasicDBObject query = new BasicDBObject();
        query.put("share_open_id", mini_openid);

        DBCursor dbCursor = collection.find(query).skip(page_num * page_size).limit(page_size)
                .sort(new BasicDBObject("join_date", -1));


        JSONObject object = new JSONObject();

        object.put("list", dbCursor.toArray());

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    /**
     * Same zero-based paging as inviteRecordList, over this open_id's withdrawal records sorted by
     * payment_time descending.
     */
    @Override
    public DataResponse transferRedcordList(DataRequest request) {

        DBCollection collection = mongoTemplate.getCollection("def_transfer_records");

        JSONObject data = request.getData();
        String mini_openid = data.getString("open_id");
        Integer page_size = data.getInteger("page_size");
        Integer page_num = data.getInteger("page_num");


        BasicDBObject query = new BasicDBObject();
        query.put("open_id", mini_openid);

        DBCursor dbCursor = collection.find(query).skip(page_num * page_size).limit(page_size)
                .sort(new BasicDBObject("payment_time", -1));


        JSONObject object = new JSONObject();

        object.put("list", dbCursor.toArray());

        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(object);
    }

    //提现：按 open_id + mini_appid 加锁，防止并发请求
    private static ConcurrentHashMap paramMap = new ConcurrentHashMap(16);

    /**
     * Creates at most one lock object per key. The class-level monitor makes the check and put
     * atomic, so two first-time callers cannot install different monitors for the same key.
     * Entries are only added here, so the map grows by one per distinct open_id plus mini_appid.
     */
    private void lockUpParam(String param) {
        synchronized (MiniVipServiceImpl.class) {
            if (!paramMap.containsKey(param)) {
                paramMap.put(param, new byte[0]);
            }
        }
    }

    /**
     * Runs a partner withdrawal under the per-user lock. It checks today's count and total, then
     * the withdrawable balance, calls the WeChat pay transfer, and on success adds to the
     * partner's transfer_amount and saves the request as a transfer record. The lock makes the
     * check-then-record sequence atomic per user within this JVM, so two concurrent requests
     * cannot both pass the daily limits.
     */
    @Override
    public DataResponse transfer(DataRequest request) {
        JSONObject object = request.getData();
        // The order id is "Tran", the current epoch milliseconds and five random upper-cased
        // alphanumerics. It is put into the request data before the pay call, so the pay service
        // receives it.
        String order_id = "Tran"+System.currentTimeMillis() + (RandomStringUtils.randomAlphanumeric(5).toUpperCase());
        object.put("order_id", order_id);
        String openId = object.getString("open_id");
        String miniAppid = object.getString("mini_appid");
        String lockParam = openId+miniAppid;
        lockUpParam(lockParam);
        DataResponse dataResponse = new DataResponse().setStatus(Status.SUCCESS);
        synchronized(paramMap.get(lockParam)){
            // Today's records are selected by a regex on payment_time built from the current date
            // as yyyy-MM-dd, so any record whose payment_time contains that date counts. Grouping
            // by open_id and mini_appid yields at most one row with the count and summed
            // pay_amount.
            Aggregation customerAgg = Aggregation
                    .newAggregation(
                            Aggregation.match(new Criteria("open_id").is(openId).and("mini_appid").is(miniAppid).and("payment_time").regex(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))),
                            Aggregation.group("open_id","mini_appid")
                                    .count().as("count")
                                    .sum("pay_amount").as("payAmount"));
            AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_transfer_records", DBObject.class);
            int count = 0;
            double payAmount = 0;
            Iterator<DBObject> iterator = aggregationResults.iterator();
            while (iterator.hasNext()){
                DBObject dbObject = iterator.next();
                log.info("\u63d0\u73b0\u6821\u9a8c\uff1a{}",dbObject.toMap().toString());
                payAmount = payAmount + Double.valueOf(dbObject.get("payAmount").toString());
                count =Integer.parseInt(dbObject.get("count").toString());
            }
            // Limits per user per day: a request is refused once 10 records exist, or when today's
            // sum plus this request exceeds 5000. Example: 4800 already paid plus 300 requested
            // gives 5100 and is rejected. Both cases throw ServiceException rather than returning
            // a response.
            if(count>=10)
                throw new ServiceException("\u5355\u65e5\u63d0\u73b0\u6b21\u6570\u4e0d\u80fd\u5927\u4e8e10\u6b21\uff01");
            if(payAmount+object.getDoubleValue("pay_amount")>5000)
                throw new ServiceException("\u5355\u65e5\u63d0\u73b0\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e5000\u5143\uff01");
            //查询可提现金额
            PartnerInfo partnerInfo = new PartnerInfo();
            partnerInfo.setOpen_id(openId);
            //累计提现金额
            Double totalCashAmount= partnerInfoService.totalCashAmount(partnerInfo);
            //累计可提现金额
            Double totalCanCash = partnerInfoService.totalCanCommission(openId);
            // Withdrawable balance is the lifetime commission that can be cashed minus the
            // lifetime amount already cashed. Example: 1000 - 600 = 400, so a request for 500
            // fails with code "-1".
            double withDrawableCash = totalCanCash-totalCashAmount;
            Double pay_amount = object.getDouble("pay_amount");
            if(withDrawableCash<pay_amount){
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("\u8d85\u8fc7\u53ef\u63d0\u73b0\u91d1\u989d");
            }

            //提现 + 记录
            dataResponse = weixinPayService.getData("/weixinOrder/transfer", request);
            log.info("---\u63d0\u73b0--" + dataResponse);
            // Records are saved only after the pay service reports SUCCESS, so failed transfers do
            // not count toward the daily limits above. Non-success responses are passed back
            // unchanged.
            if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
                JSONObject result = dataResponse.getData();
                object.put("payment_no", result.getString("payment_no"));
                object.put("payment_time", result.getString("payment_time"));
                // pay_amount is rewritten as a Double so the stored record holds a number the $sum
                // aggregation can add.
                object.put("pay_amount", Double.valueOf(object.getDoubleValue("pay_amount")));

                Update update = new Update();
                update.inc("transfer_amount", object.getDoubleValue("pay_amount"));
                // updateFirst increments transfer_amount on only the first Associate with this
                // open_id, and the write count is logged.
                WriteResult writeResult = mongoTemplate.updateFirst(Query.query(Criteria.where("open_id").is(object.getString("open_id"))), update, Associate.class);
                log.info("---\u66f4\u65b0\u63d0\u73b0--" + writeResult.getN());
                mongoTemplate.save(object, "def_transfer_records");//记录入库
                return new DataResponse().setCode("0").setStatus(Status.SUCCESS);
            } else {
                return dataResponse;
            }
        }
    }



    /**
     * Moves a VIP to another guide and logs the change in a ChangeGuide record. Reassigning to the
     * current guide is refused. The VIP must exist, and user_id must be present when the VIP
     * already has a guide.
     */
    @Override
    public DataResponse changeUser(DataRequest request) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = request.getData();
        String vip_id = data.getString("vip_id");
        String user_id = data.getString("user_id");
        String reason = data.getString("reason");

        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        if (StringUtils.isNotNull(vip.getUser_id())) {
            if (user_id.equals(vip.getUser_id())) {
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("\u8be5\u7ed1\u5b9a\u5bfc\u8d2d\u4e3a\u5f53\u524d\u5bfc\u8d2d");
            }
        }

        Update update = new Update();
        update.set("user_id", user_id);
        update.set("is_active", "Y");
        update.set("created_date", TimeUtils.getCurrentTimeInString());
        update.set("modified_date", TimeUtils.getCurrentTimeInString());

        mongoTemplate.upsert(query, update, Vip.class);

        ChangeGuide changeGuide = new ChangeGuide();
        // vip still holds the values read before the upsert, so the log stores the previous guide
        // as guide_id and the new one as change_guide_id. For a VIP with no guide, guide_id is
        // null.
        changeGuide.setGuide_id(vip.getUser_id());
        changeGuide.setVip_id(vip_id);
        changeGuide.setChange_guide_id(user_id);
        changeGuide.setReason(reason);
        changeGuide.setIs_active("Y");
        changeGuide.setModified_date(TimeUtils.getCurrentTimeInString());
        changeGuide.setCreated_date(TimeUtils.getCurrentTimeInString());
        mongoTemplate.save(changeGuide);

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("\u66f4\u6362\u6210\u529f");
    }

    /**
     * Loads a def_scene document by its ObjectId and returns it with the ObjectId replaced by the
     * plain id string. scene_id must be a valid ObjectId hex string, or the ObjectId constructor
     * throws before the query runs.
     */
    @Override
    public DataResponse getSceneValue(DataRequest dataRequest) {

        DataResponse dataResponse = new DataResponse();

        JSONObject data = dataRequest.getData();
        String scene_id = data.getString("scene_id");

        BasicDBObject query = new BasicDBObject("_id", new ObjectId(scene_id));
        DBObject object = mongoTemplate.getCollection("def_scene").findOne(query);

        if (object != null) {
            object.removeField("_id");
            object.put("id", scene_id);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("scene", object);

        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Maps a mini-program appid to its corp_code through def_corp. A matching document with a
     * corp_code is a precondition for every caller, since its result is dereferenced without a
     * null check.
     */
    @Override
    public String getMiniCorp(String mini_appid) {
        BasicDBObject query = new BasicDBObject();
        query.put("mini_appid", mini_appid);

        DBObject object = mongoTemplate.getCollection("def_corp").findOne(query);
        return object.get("corp_code").toString();
    }

    /**
     * Returns the leader of team_id from def_team, or null when the team document is not found.
     * Without a team_id it falls back to the first active team of the appid's corp as returned by
     * teamUtils.getCorpTeams.
     */
    @Override
    public String getCorpTeamLeader(String mini_appid, String team_id) {

        String leader = null;

        // 未传 team_id 时取企业的第一个组织
        if (StringUtils.isNull(team_id)) {
            String corp_code = this.getMiniCorp(mini_appid);
            List<String> teams = teamUtils.getCorpTeams(corp_code, "Y");
            if (teams.size() > 0) {
                team_id = teams.get(0);
            }
        }
        BasicDBObject query = new BasicDBObject("_id", new ObjectId(team_id));
        DBObject team = mongoTemplate.getCollection("def_team").findOne(query);
        if (team != null) {
            leader = team.get("leader").toString();
        }

        return leader;
    }




    /**
     * Splits the VIP's active coupons into coupon_can_use and coupon_invalid. Each entry merges
     * the coupon type's fields first, then the coupon's own fields, so coupon values win on shared
     * keys, and the coupon's _id is repeated as coupon_id. Every coupon must reference an existing
     * CouponType with a valid ObjectId.
     */
    @Override
    public DataResponse getVipCouponList(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");

        Query query = new Query(Criteria.where("vip_id").is(vip_id));

        JSONArray coupon_can_use = new JSONArray();
        JSONArray coupon_invalid = new JSONArray();


        query.addCriteria(Criteria.where("is_active").is("Y"));
        log.info("----query----" + query);

        List<Coupon> couponList = mongoTemplate.find(query, Coupon.class);

        for (int i = 0; i < couponList.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            Coupon coupon = couponList.get(i);
            String end_date = coupon.getEnd_date();
            String status = coupon.getStatus();
            String current_time = TimeUtils.getTime(System.currentTimeMillis());

            JSONObject jsonObject1 = JSON.parseObject(coupon.toString());

            jsonObject1.put("coupon_id", jsonObject1.getString("_id"));

            // When TimeUtils.compareDateTime returns true for the end date against now and the
            // coupon is not used (status "2"), it goes to invalid with status forced to "3". Used
            // coupons go to invalid with their own status, and all others are usable.
            if (TimeUtils.compareDateTime(end_date, current_time, TimeUtils.DATE_FORMAT_DATE) && !"2".equals(status)) {
                String coupon_type = coupon.getCoupon_type_id();
                Query query11 = new Query(Criteria.where("_id").is(new ObjectId(coupon_type)));
                CouponType couponType = mongoTemplate.findOne(query11, CouponType.class);
                jsonObject.putAll(JSON.parseObject(couponType.toString()));
                jsonObject.putAll(jsonObject1);
                jsonObject.put("status", "3");
                coupon_invalid.add(jsonObject);
            } else if ("2".equals(status)) {
                String coupon_type = coupon.getCoupon_type_id();
                Query query11 = new Query(Criteria.where("_id").is(new ObjectId(coupon_type)));
                CouponType couponType = mongoTemplate.findOne(query11, CouponType.class);
                jsonObject.putAll(JSON.parseObject(couponType.toString()));
                jsonObject.putAll(jsonObject1);
                coupon_invalid.add(jsonObject);
            } else {
                String coupon_type = coupon.getCoupon_type_id();
                Query query11 = new Query(Criteria.where("_id").is(new ObjectId(coupon_type)));
                CouponType couponType = mongoTemplate.findOne(query11, CouponType.class);
                jsonObject.putAll(JSON.parseObject(couponType.toString()));
                jsonObject.putAll(jsonObject1);
                coupon_can_use.add(jsonObject);
            }
        }

        // Any failure in this VIP lookup is caught and ignored, so it never affects the coupon
        // lists returned below.
        try {
            Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            if (null != vip) {
                JSONObject object = new JSONObject();
                object.put("phone", vip.getVip_phone());
                object.put("couponUsed", "0");
            }
        } catch (Exception e) {
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("coupon_can_use", coupon_can_use);
        jsonObject.put("coupon_invalid", coupon_invalid);

        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }


    private void insertCrmVip(String phone, String nick_name, String sex) {
    }
}
