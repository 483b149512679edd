/*
 * Serves mini-app coupon requests against MongoDB: listing coupons redeemable today, exchanging
 * member points for a coupon, reporting which coupons of a batch a member has claimed, and
 * claiming coupons. Each method reads its payload with DataRequest.getRequestPayload, reads and
 * writes documents through MongoTemplate (MongodbUtils for the paged list), and issues coupons
 * through CouponAgent's /coupon/sendCoupon call. Point exchange keeps the member's balance, the
 * coupon's remaining stock and a VipPointRecord in step, and reverses all three when issuing
 * fails. queryCoupon counts the def_get_coupon entries that getCoupon saves, matching on member,
 * coupon type and time.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.CouponAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.GetCoupon;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.VipPointRecord;
import kr.soltadex.business.entity.coupon.CouponPoint;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniCouponService;
import kr.soltadex.mini.service.common.MongodbUtils;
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

@Service
public class MiniCouponServiceImpl implements MiniCouponService {

    private static final Logger log = LoggerFactory.getLogger(MiniCouponServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Runs the paged query over the def_coupon_point collection for couponList.
     */
    @Autowired
    MongodbUtils mongodbUtils;
    /**
     * Remote client whose /coupon/sendCoupon endpoint issues coupons to members; both usePoint and
     * getCoupon call it.
     */
    @Autowired
    CouponAgent couponAgent;
    /**
     * Used by usePoint to fetch a member's card number through /vip/vipQuery when the stored one
     * is empty.
     */
    @Autowired
    WingMixAgent wingMixAgent;

    /**
     * 查询优惠券列表
     *
     */
    @Override
    public DataResponse couponList(HttpServletRequest request) {

        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        String mini_appid = data.getString("mini_appid");

        // The mini_appid resolves to a Corp whose corp_code limits the list to that company's
        // coupons; if no Corp matches, findOne returns null and the next line throws
        // NullPointerException.
        Query query2 = new Query(Criteria.where("mini_appid").is(mini_appid));
        Corp corp = mongoTemplate.findOne(query2, Corp.class);
        String corp_code = corp.getCorp_code();

        // Keeps coupons whose window contains today (begin_date <= today <= end_date), that are
        // active, shown in the mini app and still in stock (num > 0); the dates compare as
        // strings, which works because the fixed-width yyyy-MM-dd form sorts the same way as the
        // dates it spells.
        BasicDBObject query = new BasicDBObject();
        BasicDBObject basic = new BasicDBObject();
        basic.put("$lte",TimeUtils.getCurrentTimeInString(new SimpleDateFormat("yyyy-MM-dd")));
        BasicDBObject basic1 = new BasicDBObject();
        basic1.put("$gte",TimeUtils.getCurrentTimeInString(new SimpleDateFormat("yyyy-MM-dd")));
        BasicDBObject basic2 = new BasicDBObject();
        basic2.put("$gt",0);

        query.put("begin_date",basic);
        query.put("end_date",basic1);
        query.put("corp_code",corp_code);
        query.put("is_active","Y");
        query.put("show_miniapp","Y");
        query.put("num",basic2);

        // Newest first by created_date; page_size and page_num pass straight through, and the
        // page's entries come back under "list".
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_coupon_point");
        JSONArray array = jsonObject.getJSONArray("list");

        JSONArray newList = new JSONArray();

        // Attaches the matching CouponType document to each entry as couponType, costing one
        // findOne per entry; an entry whose type is not found gets a null couponType.
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            String coupon_type_id = object.getString("coupon_type_id");
            Query query1 = new Query().addCriteria(Criteria.where("coupon_type_id").is(coupon_type_id));
            CouponType couponType = mongoTemplate.findOne(query1, CouponType.class);
            object.put("couponType",couponType);
            newList.add(object);
        }

        // Only the entry list is passed back to the caller, not the rest of the paged result.
        JSONObject data1 = new JSONObject();
        data1.put("list",newList);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }

    /**
     * 兑换优惠券
     *
     * @param request
     */
    @Override
    public DataResponse usePoint(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String id = data.getString("id");

        // This same query later selects the member for the points update and for the refund on a
        // failed issue.
        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        Vip vip = mongoTemplate.findOne(query, Vip.class);

        // An empty card_id is filled from the remote member query, which receives the incoming
        // request unchanged; the value is held only on this in-memory Vip.
        if(StringUtils.isNull(vip.getCard_id())){
            DataResponse rest = wingMixAgent.callRest(dataRequest, "/vip/vipQuery");
            if("SUCCESS".equals(rest.getStatus().toString())){
                JSONObject vipInfo = rest.getData();
                vip.setCard_id(vipInfo.getString("cardNo"));
            }
        }

        Double points = vip.getPoints();

        // id is the def_coupon_point document's hex ObjectId; a malformed value makes new ObjectId
        // throw IllegalArgumentException.
        Query query1 = new Query(Criteria.where("_id").is(new ObjectId(id)));
        CouponPoint couponPoint = mongoTemplate.findOne(query1, CouponPoint.class);
        Double points1 = couponPoint.getPoints();

        // useNum caps how many exchanges of this coupon type one member may make, counted from the
        // VipPointRecords saved below; e.g. useNum 2 with two records already present returns the
        // limit message, and a null useNum means no cap.
        Integer userNum = couponPoint.getUseNum();
        if(StringUtils.isNotNull(userNum)){
            Query query_r = new Query(Criteria.where("vip_id").is(vip_id)).addCriteria(Criteria.where("coupon_type_id").is(couponPoint.getCoupon_type_id()));
            List<VipPointRecord> vipPointRecords = mongoTemplate.find(query_r, VipPointRecord.class);
            if(vipPointRecords.size() >= userNum){
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("每位会员限兑"+userNum+"张。");
            }
        }

        Update update = new Update();
        Update update1 = new Update();

        // A null balance and a balance below the coupon's price are rejected with different
        // messages; a balance equal to the price is enough.
        if(points != null){
            if(points >= points1){
                // Stock is decremented first and then read back, so the check below sees the count
                // after this exchange's share is taken: num 1 becomes 0 and passes, num 0 becomes
                // -1 and the else branch puts the unit back.
                update1.inc("num",-1);
                mongoTemplate.upsert(query1,update1, CouponPoint.class);

                Query query2 = new Query(Criteria.where("_id").is(new ObjectId(id)));
                CouponPoint couponPoint1 = mongoTemplate.findOne(query2, CouponPoint.class);

                int num = couponPoint1.getNum();
                if(num >= 0){
                    // The new balance is derived from the value read at the start and written with
                    // set, e.g. 500 points minus a 200-point coupon stores 300.
                    points = points - points1;
                    update.set("points",points);
                    mongoTemplate.upsert(query,update, Vip.class);

                    String coupon_type_id = couponPoint.getCoupon_type_id();

                    Query query3 = new Query(Criteria.where("coupon_type_id").is(coupon_type_id));
                    CouponType couponType = mongoTemplate.findOne(query3, CouponType.class);
                    String name = couponType.getName();

                    // Vip积分扣减记录
                    VipPointRecord vipPointRecord = new VipPointRecord();
                    vipPointRecord.setVip_id(vip_id);
                    vipPointRecord.setType("del");
                    vipPointRecord.setAdjust_point(-points1);
                    vipPointRecord.setCoupon_type_id(coupon_type_id);
                    vipPointRecord.setDesc("兑换"+name+"花费积分"+points1);
                    vipPointRecord.setIs_active("Y");
                    vipPointRecord.setCreated_date(TimeUtils.getCurrentTimeInString());
                    vipPointRecord.setCreator_id(vip_id);
                    vipPointRecord.setModified_date(TimeUtils.getCurrentTimeInString());
                    vipPointRecord.setModifier_id(vip_id);
                    mongoTemplate.save(vipPointRecord);

                    // 积分变动请求（未发送）
                    DataRequest dataWing = new DataRequest();
                    JSONObject wing = new JSONObject();
                    wing.put("phone",vip.getVip_phone());
                    wing.put("points",-points1);
                    wing.put("DESCRIPTION","兑换"+name+"花费积分"+points1);
                    wing.put("id",vipPointRecord.get_id().toString());
                    wing.put("card_id",vip.getCard_id());
                    dataWing.setData(wing);

                    // 发放优惠券
                    DataRequest dataCoupon = new DataRequest();
                    JSONObject couponInfo = new JSONObject();
                    couponInfo.put("user_id","5d5519cd5c82620c10a02c75");
                    couponInfo.put("coupon_type_id",coupon_type_id);
                    couponInfo.put("count",1);
                    JSONArray array = new JSONArray();
                    array.add(vip.getVip_id());
                    couponInfo.put("vip_array",array);
                    couponInfo.put("channel_code","Integral in stamps");
                    couponInfo.put("corp_code",vip.getCorp_code());
                    dataCoupon.setData(couponInfo);

                    DataResponse sent = couponAgent.callRest(dataCoupon, "/coupon/sendCoupon");
                    // The reversal uses increments and removes the saved record instead of writing
                    // back earlier values.
                    if(!"SUCCESS".equals(sent.getStatus().toString())){
                        // 发券失败，退回积分、库存和扣减记录
                        mongoTemplate.updateFirst(query, new Update().inc("points", points1), Vip.class);
                        mongoTemplate.updateFirst(query1, new Update().inc("num", 1), CouponPoint.class);
                        mongoTemplate.remove(vipPointRecord);
                        return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("兑换失败");
                    }
                }else{
                    // Returns the unit taken by the decrement, e.g. bringing num from -1 back to
                    // 0, before reporting the coupon as sold out.
                    mongoTemplate.updateFirst(query1, new Update().inc("num", 1), CouponPoint.class);
                    return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("优惠券已兑完");
                }
            }else{
                return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("会员换券积分不够");
            }
        }else{
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("您的会员积分不足");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("兑换成功");
    }

    /**
     * 查询会员领取优惠券详情
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse queryCoupon(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String time = data.getString("time");
        String coupon_type_id = data.getString("coupon_type_id");
        Integer num = data.getInteger("num");
        String vip_id = data.getString("vip_id");

        BasicDBObject basic = new BasicDBObject();
        basic.put("coupon_type_id",coupon_type_id);

        BasicDBObject query = new BasicDBObject();
        query.put("time",time);
        query.put("coupon_type_id",coupon_type_id);
        query.put("vip_id",vip_id);
        // Counts the def_get_coupon entries getCoupon saved for this member, coupon type and time.
        long count = mongoTemplate.getCollection("def_get_coupon").count(query);

        JSONArray array = new JSONArray();
        // Builds num entries from the coupon type: the first count marked is_get Y, the rest N;
        // e.g. num 3 with count 1 gives one Y and two N, and when count exceeds num the second
        // loop does not run so count Y entries appear. A null num throws on unboxing.
        for(int i = 0;i < count;i++){
            // The type document is fetched again for each entry so every element is a separate
            // object that can carry its own is_get; a missing type makes findOne return null and
            // put throw.
            DBObject object = mongoTemplate.getCollection("def_coupon_type").findOne(basic);
            object.put("is_get","Y");
            array.add(object);
        }
        for(int i = 0;i < num - count;i++){
            DBObject object = mongoTemplate.getCollection("def_coupon_type").findOne(basic);
            object.put("is_get","N");
            array.add(object);
        }
        JSONObject data1 = new JSONObject();
        data1.put("list",array);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }


    /**
     * 领取优惠券
     *
     * @param request
     * @return
     */
    @Override
    public DataResponse getCoupon(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);

        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String coupon_type_id = data.getString("coupon_type_id");
        String time = data.getString("time");
        Integer num = data.getInteger("num");

        // num is how many coupons to claim; zero or a negative value gets the all-claimed reply,
        // and a null num throws on unboxing.
        if(num <= 0){
            return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("优惠券已领完");
        }

        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        Vip vip = mongoTemplate.findOne(query, Vip.class);

        // Each unit first saves a GetCoupon entry, which queryCoupon later counts, then asks the
        // coupon service for one coupon; the saved entry is kept and success is returned whatever
        // the service replies.
        for(int i = 0;i < num;i++){
            GetCoupon getCoupon = new GetCoupon();
            getCoupon.setCoupon_type_id(coupon_type_id);
            getCoupon.setVip_id(vip_id);
            getCoupon.setIs_active("Y");
            getCoupon.setTime(time);
            getCoupon.setCreated_date(TimeUtils.getCurrentTimeInString());
            getCoupon.setModified_date(TimeUtils.getCurrentTimeInString());

            mongoTemplate.save(getCoupon);

            // 发放优惠券
            DataRequest dataCoupon = new DataRequest();
            JSONObject couponInfo = new JSONObject();
            couponInfo.put("user_id","5d5519cd5c82620c10a02c75");
            couponInfo.put("coupon_type_id",coupon_type_id);
            couponInfo.put("count",1);
            JSONArray array = new JSONArray();
            array.add(vip.getVip_id());
            couponInfo.put("vip_array",array);
            couponInfo.put("channel_code","Integral in stamps");
            couponInfo.put("corp_code",vip.getCorp_code());
            dataCoupon.setData(couponInfo);

            couponAgent.callRest(dataCoupon, "/coupon/sendCoupon");

        }

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("领取成功");
    }

}
