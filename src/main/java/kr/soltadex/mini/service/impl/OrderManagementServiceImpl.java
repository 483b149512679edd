/*
 * Runs the after-sale workflow for orders held in MongoDB: customers file refund, return or
 * exchange applications, and back-office users list, inspect, approve, reject, refund and export
 * them; unpaid orders can also be cancelled. An ApplyRefund document moves through the status
 * codes written here: "0" when filed, "1" when approved, "2" when refunded or when exchange
 * shipping is entered, "3" when rejected and "4" when withdrawn. The filing, withdrawal, rejection
 * and refund steps copy a matching refund_good_status onto the order's productList entries and
 * onto the OrderCommission rows with the same order_id and sku_id. For online-paid orders the
 * refund steps call weixinPayService first, and they change local records only after that call
 * succeeds or a re-read shows the order already at pay_status "3". Rejection notices and
 * spreadsheet export run on one-thread daemon executors, so those requests return before the work
 * finishes.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.MessageAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.common.feignclient.OrderService;
import kr.soltadex.business.common.feignclient.WeixinPayService;
import kr.soltadex.business.entity.ApplyRefund;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.OrderCommission;
import kr.soltadex.business.entity.OrderDetail;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.entity.LogOutput;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.OrderManagementService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.SendMessage;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * Holds no state besides the injected collaborators below; each method builds its own queries,
 * updates and DataResponse, so nothing carries over from one call to the next.
 */
@Service
public class OrderManagementServiceImpl implements OrderManagementService {

    private static final Logger log = LoggerFactory.getLogger(OrderManagementServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    MongodbUtils mongodbUtils;
    @Autowired
    WeixinPayService weixinPayService;
    @Autowired
    UserUtils userUtils;
    @Autowired
    MessageAgent messageAgent;
    @Autowired
    OrderService orderService;
    @Autowired
    MiniVipService miniVipService;
    @Autowired
    ProductManagementService productManagementService;
    @Autowired
    WechatAgent wechatAgent;
    @Autowired
    SendMessage send_message;
    @Autowired
    WingMixAgent wingMixAgent;
    @Autowired
    ActivityAgent activityAgent;
    @Autowired
    UserAgent userAgent;

    @Override
    public DataResponse applyRefund(DataRequest dataRequest){
        DataResponse dataResponse = new DataResponse();
        JSONObject object = dataRequest.getData();
        String mini_appid = object.getString("mini_appid");
        String order_id = object.getString("order_id");
        String user_id = object.getString("user_id");
        String vip_id = object.getString("vip_id");
        String change_sku_id = object.getString("change_sku_id");
        String refund_kind = object.getString("refund_kind");
        JSONArray array = object.getJSONArray("productList");
        String current = TimeUtils.getTime(System.currentTimeMillis());
        String description = object.getString("description");
        // corp_code is resolved from mini_appid and stored on the application.
        String corp_code = miniVipService.getMiniCorp(mini_appid);
        // Only the active order with this order_id is loaded; it must exist, since its user_id and
        // productList are read without a check.
        Query query = new Query(Criteria.where("order_id").is(order_id).and("is_active").is("Y"));
        String type = "single";
        double refund_amount = 0.0;
        List<String> sku_ids = new ArrayList<>();
        List<String> product_ids = new ArrayList<>();
        Order order = mongoTemplate.findOne(query, Order.class);
        // Without a user_id in the request, the order's owner is used as applicant, creator and
        // modifier.
        if (StringUtils.isNull(user_id)) {
            user_id = order.getUser_id();
        }
        JSONArray productList = order.getProductList();
        //获取赠品列表
        Map<String, JSONObject> jsonObjectMap = new HashMap<>();
        // Collects the order's gift lines: containsValue is true when any field of the line equals
        // "gift". Each gift is keyed by its join_activity_code, so two gifts under one code leave
        // only the later one in the map.
        for (int i = 0; i < productList.size(); i++) {
            JSONObject jsonObjectItem = productList.getJSONObject(i);
            if (jsonObjectItem.containsValue("gift")) {
                jsonObjectMap.put(jsonObjectItem.getString("join_activity_code"), jsonObjectItem);
            }
        }
        //如果商品是活动商品 自动加入赠品
        //注意需提示当前退货的商品有赠品
        JSONArray arrayNew = new JSONArray();
        // Pulls in gifts for requested lines that carry a join_activity_code. Example: order lines
        // A (code X) and gift G (code X); requesting A with kind "1" turns the list into A, G.
        // Each requested line with that code appends the gift again, because the lookup does not
        // track what was already added.
        for (int i = 0; i < array.size(); i++) {
            JSONObject productItem = array.getJSONObject(i);
            if (productItem.containsKey("join_activity_code")) {
                String join_activity_code = productItem.getString("join_activity_code");
                JSONObject jsonObject = jsonObjectMap.get(join_activity_code);
                // A gift is appended only when it has no refund_kind field yet (this method writes
                // refund_kind onto the lines it files) and this request's refund_kind is "1";
                // other kinds leave the gift on the order.
                if (null != jsonObject) {
                    //代表有赠品
                    if (!jsonObject.containsKey("refund_kind") && "1".equals(refund_kind)) {
                        //商品加入申请列表
                        arrayNew.add(jsonObject);
                    }

                }
            }
        }

        //添加
        array.addAll(arrayNew);


        // type becomes "all" only when the request, gifts included, has exactly as many entries as
        // the order's productList; it compares counts, not which lines. Example: order [A, B, G]
        // where only A carries G's code; requesting [A, B] with kind "1" adds G, 3 = 3, so "all";
        // requesting [B] alone stays "single".
        if (array.size() == productList.size()) {
            type = "all";
        }

        // Each requested entry is matched to order lines by sku_id when it has one, otherwise by
        // product_id. The ids go to sku_ids or product_ids for the write-back loops at the end,
        // and every matching order line adds its product_amount.
        for (int i = 0; i < array.size(); i++) {
            String sku_id = array.getJSONObject(i).getString("sku_id");
            String product_id = array.getJSONObject(i).getString("product_id");
            if (StringUtils.isNotNull(sku_id)) {
                sku_ids.add(sku_id);
                for (int j = 0; j < productList.size(); j++) {
                    if (sku_id.equals(productList.getJSONObject(j).getString("sku_id"))) {

                        // A matching line whose refund_good_status is "0", "1" or "2" ends the
                        // call with FAILED and a message for that stage, before anything is saved.
                        // Any other value, including the "3" written by refuseRefundApply and the
                        // "4" written by cancelRefund, lets the line be filed again.
                        String status = productList.getJSONObject(j).getString("refund_good_status");
                        if(StringUtils.isNotNull(status)){
                            if ("0".equals(status)){
                                return dataResponse.setMsg("申请已提交,等待审核").setStatus(Status.FAILED);
                            }else if("1".equals(status)){
                                return dataResponse.setMsg("申请已提交,审核中").setStatus(Status.FAILED);
                            }else if("2".equals(status)){
                                return dataResponse.setMsg("审核通过,等待退款").setStatus(Status.FAILED);
                            }else if("3".equals(status)){}
                        }
                        // Sums over every matching line, not once per entry. Example: an entry
                        // matching a line of 59.9 and another matching a line of 40.1 give
                        // refund_amount 100.0; a sku that appears on two order lines adds both
                        // amounts.
                        refund_amount = refund_amount + productList.getJSONObject(j).getDoubleValue("product_amount");
                    }
                }
            } else {
                // Entries without sku_id are matched by product_id with the same status gate and
                // amount rule; product_id must then be present, since equals is called on it.
                product_ids.add(product_id);
                for (int j = 0; j < productList.size(); j++) {
                    if (product_id.equals(productList.getJSONObject(j).getString("product_id"))) {

                        String status = productList.getJSONObject(j).getString("refund_good_status");
                        if(StringUtils.isNotNull(status)){
                            if ("0".equals(status)){
                                return dataResponse.setMsg("申请已提交,等待审核").setStatus(Status.FAILED);
                            }else if("1".equals(status)){
                                return dataResponse.setMsg("申请已提交,审核中").setStatus(Status.FAILED);
                            }else if("2".equals(status)){
                                return dataResponse.setMsg("审核通过,等待退款").setStatus(Status.FAILED);
                            }else if("3".equals(status)){}
                        }
                        refund_amount = refund_amount + productList.getJSONObject(j).getDoubleValue("product_amount");
                    }
                }
            }
        }

        // Returned as data: it stays empty when the exchange check fails and receives the new
        // application id after the save.
        JSONObject jsonObject = new JSONObject();
        ApplyRefund applyRefund = new ApplyRefund();
        applyRefund.setUser_id(user_id);
        applyRefund.setVip_id(vip_id);
        applyRefund.setCreator_id(user_id);
        applyRefund.setModified_date(current);
        applyRefund.setModifier_id(user_id);
        applyRefund.setCreated_date(current);
        applyRefund.setIs_active("Y");
        applyRefund.setOrder_id(order_id);
        // An exchange (kind "2") must name change_sku_id. The check runs after the status gate and
        // the amount sum, but still before any write.
        if ("2".equals(refund_kind)) {
            if (StringUtils.isNull(change_sku_id)) {
                return dataResponse.setStatus(Status.FAILED).setData(jsonObject).setMsg("请选择换货商品").setCode("-1");
            }
            applyRefund.setChange_sku_id(change_sku_id);
        }
        // New applications start at status "0", the only status the approval methods accept.
        applyRefund.setStatus("0");
        applyRefund.setCorp_code(corp_code);
        applyRefund.setType(type);
        applyRefund.setRefund_kind(refund_kind);
        applyRefund.setDescription(description);
        applyRefund.setRefund_amount(refund_amount);
        // refund_product keeps the full request array, gifts included; approval, rejection,
        // withdrawal and refund later walk this array by sku_id to update order lines and
        // commissions.
        applyRefund.setRefund_product(array);

        //申请入库
        applyRefund.set_id(new ObjectId());
        //设置默认退货文案
        applyRefund.setRefund_logistics_title("亲，请填写您的退货信息");

        // The _id is assigned just above rather than by the save, so the same id can be written
        // onto order lines and sent in the notice and the response.
        mongoTemplate.save(applyRefund);
        jsonObject.put("id", applyRefund.get_id().toString());
        // Notification is best effort: the outer catch discards any lookup failure and the inner
        // one logs send failures, so the application and the order-line stamping below go ahead
        // either way.
        if (StringUtils.isNotNull(user_id)) {
            try {
                JSONObject user_info = userUtils.getUser(user_id);

                if (null != user_info) {
                    //发推送消息
                    String phone = user_info.getString("phone");
                    // A notice is built only for a user with a phone; it carries the order's vip,
                    // the order id and number, the refund id and the requested products under
                    // message type "1004".
                    if (StringUtils.isNotNull(phone)) {
                        JSONObject content = new JSONObject();
                        content.put("order_vip", order.getOrder_vip());
                        content.put("vip_id", vip_id);
                        content.put("order_id", order_id);
                        content.put("order_no", order.getOrder_no());
                        content.put("refund_id", applyRefund.get_id().toString());
                        content.put("product_list", array);

                        //发消息
                        JSONObject param = new JSONObject();
                        param.put("type", "1004");
                        param.put("user_id", user_id);
                        param.put("message_content", content);
                        try {
                            send_message.sendBackground(param);
                        } catch (Exception e) {
                            log.error("send message error:" + e.getLocalizedMessage(), e);
                        }

                    }
                }
            } catch (Exception e) {
            }
        }

        // Stamps each sku's order line with the application id, the kind and refund_good_status
        // "0". The positional $ updates the first productList element in that order that matches
        // the sku, and the second query does the same for the OrderCommission row of that order
        // and sku.
        for (int i = 0; i < sku_ids.size(); i++) {
            query = new Query(Criteria.where("order_id").is(order_id).and("is_active").is("Y"));
            query.addCriteria(Criteria.where("productList.sku_id").is(sku_ids.get(i)));
            Update update = new Update();
            update.set("productList.$.refund_id", applyRefund.get_id().toString());
            update.set("productList.$.refund_kind", refund_kind);
            update.set("productList.$.refund_good_status", "0");
            mongoTemplate.upsert(query, update, Order.class);

            query = new Query(Criteria.where("order_id").is(order_id));
            query.addCriteria(Criteria.where("sku_id").is(sku_ids.get(i)));
            update = new Update();
            update.set("refund_id", applyRefund.get_id().toString());
            update.set("refund_kind", refund_kind);
            update.set("refund_good_status", "0");
            mongoTemplate.upsert(query, update, OrderCommission.class);
        }

        // Same stamping for entries matched by product_id, using productList.product_id on the
        // order and product_id on the commission row.
        for (int i = 0; i < product_ids.size(); i++) {
            query = new Query(Criteria.where("order_id").is(order_id).and("is_active").is("Y"));
            query.addCriteria(Criteria.where("productList.product_id").is(product_ids.get(i)));
            Update update = new Update();
            update.set("productList.$.refund_id", applyRefund.get_id().toString());
            update.set("productList.$.refund_kind", refund_kind);
            update.set("productList.$.refund_good_status", "0");
            mongoTemplate.upsert(query, update, Order.class);

            query = new Query(Criteria.where("order_id").is(order_id));
            query.addCriteria(Criteria.where("product_id").is(product_ids.get(i)));
            update = new Update();
            update.set("refund_id", applyRefund.get_id().toString());
            update.set("refund_kind", refund_kind);
            update.set("refund_good_status", "0");
            mongoTemplate.upsert(query, update, OrderCommission.class);
        }

        // Success carries the new application's id under "id".
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setMsg("提交成功").setCode("0");
    }

    @Override
    public DataResponse cancelRefund(DataRequest dataRequest) {
        JSONObject object = dataRequest.getData();
        String order_id = object.getString("order_id");
        String id = object.getString("refund_id");
        Query query = new Query();
        if (StringUtils.isNotNull(order_id)) {
            query.addCriteria(Criteria.where("order_id").is(order_id));
        }
        if (StringUtils.isNotNull(id)) {
            query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        }
        // The order id is taken from the application, so a request carrying only refund_id still
        // reaches its order.
        ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
        order_id = refund.getOrder_id();
        mongoTemplate.updateFirst(query, Update.update("status", "4"), ApplyRefund.class);
        JSONArray productList = refund.getRefund_product();
        // Order lines and commission rows are matched by sku_id only; the order line is upserted
        // and the commission row updated with updateFirst.
        for (int i = 0; i < productList.size(); i++) {
            JSONObject jsonObject = productList.getJSONObject(i);
            String sku_id = jsonObject.getString("sku_id");
            Query queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("productList.sku_id").is(sku_id));
            Update updateO = new Update();
            updateO.set("productList.$.refund_good_status", "4");
            mongoTemplate.upsert(queryO, updateO, Order.class);

            queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("sku_id").is(sku_id));
            updateO = new Update();
            updateO.set("refund_good_status", "3");
            mongoTemplate.updateFirst(queryO, updateO, OrderCommission.class);
        }

        return new DataResponse().setStatus(Status.SUCCESS).setMsg("撤销成功").setCode("0");
    }

    @Override
    public DataResponse refundApplyList(JSONObject data) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_s = mongoTemplate.getCollection("def_apply_refund");
        DBCollection collection_o = mongoTemplate.getCollection("def_order");
        String corp_code = data.getString("corp_code");
        String role_type = data.getString("role_type");
        // page_num counts from zero, since the cursor skips page_num * page_size documents. Both
        // values must be present because getInteger's result is unboxed to int, and page_size must
        // be non-zero for the page arithmetic below.
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String query_user_name = "";
        String query_order_no = "";
        JSONArray new_filter = new JSONArray();
        // Splits the filter array: the last non-empty user_name and order_no values are kept aside
        // for lookups in other collections, and everything else goes to changeCondition unchanged.
        for (int i = 0; i < filter.size(); i++) {
            JSONObject json = filter.getJSONObject(i);
            String screen_key = json.getString("screen_key");
            String screen_value = json.getString("screen_value");
            if ("user_name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                query_user_name = screen_value;
            } else if ("order_no".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                query_order_no = screen_value;
            } else {
                new_filter.add(json);
            }
        }

        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(new_filter)) {
            query = mongodbUtils.changeCondition(new_filter);
        }

        // Matches active applications, or rejected ones (status "3") whatever their is_active.
        // This $or is put after changeCondition, so it replaces any $or key that the conversion
        // produced.
        BasicDBList list = new BasicDBList();
        list.add(new BasicDBObject("is_active", "Y"));
        list.add(new BasicDBObject("status", "3"));
        query.put("$or", list);

        // user_name is applied as an unanchored regex to def_user within the corp, and the found
        // user_ids become an $in; an empty list matches no application.
        if (StringUtils.isNotNull(query_user_name)) {
            //按用户昵称查询
            BasicDBList list_u = new BasicDBList();
            BasicDBObject dbObject = new BasicDBObject();
            if (StringUtils.isNotNull(corp_code)) {
                dbObject.put("corp_code", corp_code);
            }
            if (StringUtils.isNotNull(query_user_name)) {
                dbObject.put("user_name", new BasicDBObject("$regex", query_user_name));
            }
            DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
            while (cursor_u.hasNext()) {
                list_u.add(cursor_u.next().get("user_id").toString());
            }
            query.put("user_id", new BasicDBObject("$in", list_u));
        }

        // The order_no text is compiled into a case-insensitive pattern wrapped in ^.* and .*$, so
        // it matches anywhere in the number and any regex metacharacters in it keep their meaning.
        // The matching orders supply the order_id $in.
        if (StringUtils.isNotNull(query_order_no)) {
            BasicDBList list_o = new BasicDBList();
            BasicDBObject query_o = new BasicDBObject();
            Pattern pattern = Pattern.compile("^.*" + query_order_no + ".*$", Pattern.CASE_INSENSITIVE);
            query_o.put("order_no", pattern);
            DBCursor cursor_o = collection_o.find(query_o);
            while (cursor_o.hasNext()) {
                list_o.add(cursor_o.next().get("order_id").toString());
            }
            query.put("order_id", new BasicDBObject("$in", list_o));
        }

        // Access gate: the lookups above have already run, but documents are read only for role
        // R4000 with a corp_code, and the query is scoped to that corp.
        if ("R4000".equals(role_type) && StringUtils.isNotNull(corp_code)) {
            query.put("corp_code", corp_code);
            log.info("----query----" + query);
            // Newest first by created_date; skip and limit pick the page. Example: page_num 2 with
            // page_size 10 skips 20 documents and returns up to 10.
            DBCursor cursor = collection_s.find(query).sort(new BasicDBObject("created_date", -1))
                    .skip(page_num * page_size).limit(page_size);

            // count on this DBCursor ignores skip and limit, so it gives the total number of
            // matches. The page count rounds up: count 25 with page_size 10 leaves remainder 5, so
            // pages = 25 / 10 + 1 = 3; count 20 gives exactly 2.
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
                // The ObjectId is exposed as a string under "id", and _id is dropped from the
                // output document.
                String id = object.get("_id").toString();
                object.removeField("_id");
                object.put("id", id);
                //获取订单号
                String order_no = "";
                String order_id = object.get("order_id").toString();
                BasicDBObject query_o = new BasicDBObject();
                query_o.put("order_id", order_id);
                DBObject object_o = collection_o.findOne(query_o);
                // Applications whose order is missing are left out of the list, so a page can hold
                // fewer than page_size entries while count still includes them.
                if (object_o == null) {
                    continue;
                }
                order_no = object_o.get("order_no").toString();
                object.put("order_no", order_no);
                // 微信支付单号
                if (StringUtils.isNotNull(object_o.get("transaction_id"))) {
                    object.put("transaction_id", object_o.get("transaction_id"));
                }
                String user_name = "";
                // The name here comes from the order's user_id, resolved through userUtils; an
                // unknown user leaves user_name empty.
                if (StringUtils.isNotNull(object_o.get("user_id"))) {
                    String user_id = object_o.get("user_id").toString();
                    JSONObject user = userUtils.getUser(user_id);
                    //获取收货人姓名
                    if (StringUtils.isNotNull(user)) {
                        user_name = user.getString("user_name");
                    }
                    object.put("user_name", user_name);
                }

                // A store_code is shown as store_name when a Store exists; otherwise the raw code
                // is shown.
                if (StringUtils.isNotNull(object_o.get("store_code"))) {
                    String store_code = String.valueOf(object_o.get("store_code"));
                    Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_code").is(store_code)), Store.class);
                    if (null != store) {
                        object.put("store_name", store.getStore_name());
                    } else {
                        object.put("store_name", store_code);
                    }
                }

                // logistics_user is looked up by user_code and exclusive_user by user_id; each
                // falls back to the stored value when no User matches.
                if (StringUtils.isNotNull(object_o.get("logistics_user"))) {
                    String logistics_user = String.valueOf(object_o.get("logistics_user"));
                    User user = mongoTemplate.findOne(Query.query(Criteria.where("user_code").is(logistics_user)), User.class);
                    if (null != user) {
                        object.put("logistics_user_name", user.getUser_name());
                    } else {
                        object.put("logistics_user_name", logistics_user);
                    }
                }

                if (StringUtils.isNotNull(object_o.get("exclusive_user"))) {
                    String exclusive_user = String.valueOf(object_o.get("exclusive_user"));
                    User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(exclusive_user)),User.class);
                    if (null != user) {
                        object.put("exclusive_user_name", user.getUser_name());
                    } else {
                        object.put("exclusive_user_name", exclusive_user);
                    }
                }
                array.add(object);
            }

            // The paging numbers are sent as strings.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", array);
            jsonObject.put("page_num", page_num + "");
            jsonObject.put("page_size", page_size + "");
            jsonObject.put("pages", pages + "");
            jsonObject.put("count", count + "");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
        }
        // Any other role, or a missing corp_code, gets FAILED with code "-1".
        return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
    }

    @Override
    public DataResponse refundApply(HttpServletRequest request) {

        DataResponse dataResponse = new DataResponse();
        DBCollection collection_s = mongoTemplate.getCollection("def_apply_refund");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        // id must be a 24-character hex string, since the ObjectId constructor throws
        // IllegalArgumentException otherwise.
        BasicDBObject query = new BasicDBObject("_id", new ObjectId(id));
        DBObject object = collection_s.findOne(query);
        if(object == null){
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("退款申请不存在");
        }
        object.removeField("_id");
        object.put("id", id);

        //订单Id
        String order_id = object.get("order_id").toString();

        //获取订单号
        String order_no = "";
        BasicDBObject query_o = new BasicDBObject();
        query_o.put("order_id", order_id);

        DBObject object_o = mongoTemplate.getCollection("def_order").findOne(query_o);
        // A missing order fails the call even though the application exists.
        if (object_o == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        }
        order_no = object_o.get("order_no").toString();
        object.put("order_no", order_no);
        // 微信支付单号
        if (StringUtils.isNotNull(object_o.get("transaction_id"))) {
            object.put("transaction_id", object_o.get("transaction_id"));
        }

        // Unlike the list view, the name comes from the application's own user_id.
        if(StringUtils.isNotNull(object.get("user_id"))){
            //获取收货人姓名
            String user_name = "";
            String user_id = object.get("user_id").toString();

            JSONObject user = userUtils.getUser(user_id);
            if (StringUtils.isNotNull(user)) {
                user_name = user.getString("user_name");
            }
            object.put("user_name", user_name);
        }
        // refund_product is re-parsed from its stored string form into a JSONArray and passed to
        // getProductsInfo(products, true); the returned array replaces it.
        if(StringUtils.isNotNull(object.get("refund_product"))){
            JSONArray products = JSONArray.parseArray(object.get("refund_product").toString());
            products = productManagementService.getProductsInfo(products,true);
            object.put("refund_product", products);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", object);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    @Override
    public DataResponse modRefundApply(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();

        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        log.info("-换货修改--" + dataRequest);
        JSONObject data = dataRequest.getData();
        String order_id = data.getString("order_id");
        String id = data.getString("id");
        // Both criteria are optional. With neither, the query is empty, findOne returns the first
        // application the collection yields, and the upsert below uses that same empty query.
        Query query = new Query();
        if (StringUtils.isNotNull(order_id)) {
            query.addCriteria(Criteria.where("order_id").is(order_id));
        }
        if (StringUtils.isNotNull(id)) {
            query.addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        }
        ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
        if (refund == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("申请不存在");
        }
        // The order id and kind come from the stored application, not from the request.
        order_id = refund.getOrder_id();
        String refund_kind = refund.getRefund_kind();
        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query_o, Order.class);
        if (order == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        }
        Update update = new Update();

        if (StringUtils.isNotNull(data.get("logistics_info"))) { //快递填写
            JSONObject logistics_info = data.getJSONObject("logistics_info");
            update.set("logistics_info", logistics_info);
        }

        // The order line is found through productList.refund_id equal to the request's id, so the
        // line is matched only when the request includes id.
        if (StringUtils.isNotNull(data.get("change_logistics_info"))) { //换货
            JSONObject change_logistics_info = data.getJSONObject("change_logistics_info");
            update.set("change_logistics_info", change_logistics_info);
            update.set("status", "2");
            Query queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("productList.refund_id").is(id));
            Update updateO = new Update();
            updateO.set("productList.$.refund_good_status", "2");
            mongoTemplate.upsert(queryO, updateO, Order.class);

        }
        // The upsert reuses the lookup query, so it lands on the application found above.
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.upsert(query, update, ApplyRefund.class);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", "提交成功");
        DataResponse dataResponse1 = null;
        data.put("order_id", order_id);
        if ("1".equals(refund_kind)) {
            log.info("---退货退款--" + dataResponse1);
        }
        if (null == data.get("change_logistics_info") && "2".equals(refund_kind)
                && null != dataResponse1 && "SUCCESS".equals(dataResponse1.getStatus().toString())) {
            log.info("---换货---" + dataResponse1);
        }

        // The reply carries only a fixed message; nothing from the stored records is returned.
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    @Override
    public DataResponse agreeRefundApply(JSONObject data) {
        String id = data.getString("id");
        String user_id = data.getString("user_id");
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
        if (refund == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");
        }
        if ("N".equals(refund.getIs_active())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");
        }
        // Only status "0" continues; any other status returns FAILED.
        if ("0".equals(refund.getStatus())) {

        } else {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请不是待审核状态");
        }
        String order_id = refund.getOrder_id();
        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query_o, Order.class);
        if (order == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        }
        // Approval requires pay_status exactly "1"; the refund paths in this class move a fully
        // refunded order to "3", which blocks further approvals.
        if (!"1".equals(order.getPay_status())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
        }
        String order_no = order.getOrder_no();
        Update update = new Update();
        update.set("status", "1");
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        update.set("modifier_id", user_id);
        mongoTemplate.upsert(query, update, ApplyRefund.class);
        JSONArray productList = refund.getRefund_product();
        // Lines are matched by sku_id only; the order line is upserted and the commission row
        // updated with updateFirst.
        for (int i = 0; i < productList.size(); i++) {
            JSONObject object = productList.getJSONObject(i);
            String sku_id = object.getString("sku_id");
            Query queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("productList.sku_id").is(sku_id));
            Update updateO = new Update();
            updateO.set("productList.$.refund_good_status", "1");
            mongoTemplate.upsert(queryO, updateO, Order.class);

            queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("sku_id").is(sku_id));
            updateO = new Update();
            updateO.set("refund_good_status", "1");
            mongoTemplate.updateFirst(queryO, updateO, OrderCommission.class);
        }
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("order_id", order_id);
        object.put("user_id", "sys");


        JSONObject data1 = new JSONObject();
        data1.put("message", "申请通过");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Forwards an approval by refund_kind without touching local data. Kind "0" returns whatever
     * /bs/orderCancelDelivery answers. Kind "1" posts order_id, id and productList to
     * /bs/orderReturnAdd and passes back only a non-SUCCESS answer. Any other kind, "2" included,
     * goes straight to the success payload. An exception from either call becomes FAILED with its
     * message.
     */
    public DataResponse agreeRefundApply(JSONObject dataParam, String id) {


        String refund_kind = dataParam.getString("refund_kind");
        String order_id = dataParam.getString("order_id");
        JSONArray productList = dataParam.getJSONArray("productList");

        try {
            DataRequest dataRequest = new DataRequest();
            if ("0".equals(refund_kind)) {
                //客户未收货
                JSONObject data = new JSONObject();
                data.put("order_id", order_id);
                dataRequest.setData(data);
                return wingMixAgent.callRest(dataRequest, "/bs/orderCancelDelivery");

            } else if ("1".equals(refund_kind)) {
                JSONObject data = new JSONObject();
                data.put("order_id", order_id);
                data.put("id", id);
                data.put("productList", productList);

                dataRequest.setData(data);
                DataResponse dataResponse = wingMixAgent.callRest(dataRequest, "/bs/orderReturnAdd");
                log.info("退款退货线下申请>>" + dataResponse);
                // A SUCCESS from orderReturnAdd falls through to the generic success payload
                // rather than being returned.
                if (!"SUCCESS".equals(dataResponse.getStatus().toString())) {
                    return dataResponse;
                }
            } else if ("2".equals(refund_kind)) {
                //换货
            }
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
        }

        JSONObject data1 = new JSONObject();
        data1.put("message", "申请通过");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");

    }

    @Override
    public DataResponse agreeRefundApply(String id) {
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
        if (refund == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");
        }
        if ("N".equals(refund.getIs_active())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");
        }
        if ("0".equals(refund.getStatus())) {

        } else {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请不是待审核状态");
        }
        String order_id = refund.getOrder_id();
        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query_o, Order.class);
        if (order == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        }
        if (!"1".equals(order.getPay_status())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
        }


        try {
            DataRequest dataRequest = new DataRequest();

            if ("0".equals(refund.getRefund_kind())) {
                //客户未收货
                JSONObject data = new JSONObject();
                data.put("order_id", order_id);
                data.put("id", id);
                dataRequest.setData(data);
                DataResponse dataResponse = wingMixAgent.callRest(dataRequest, "/bs/orderCancelDelivery");
                // A non-SUCCESS answer leaves the application at status "0", so the same approval
                // can be attempted again.
                if ("SUCCESS".equals(dataResponse.getStatus().toString())) {

                    //客户取消订单

                    JSONObject object = new JSONObject();
                    object.put("id", id);
                    object.put("order_id", order_id);
                    object.put("user_id", "sys");

                    // The update reuses the _id query built at the top of the method.
                    mongoTemplate.updateFirst(query, Update.update("status", "1").set("modified_date", TimeUtils.getCurrentTimeInString()).set("modifier_id", "sys"), ApplyRefund.class);
                    return dataResponse;
                }
                return dataResponse;
            } else if ("1".equals(refund.getRefund_kind())) {
                //退款退货
            } else if ("2".equals(refund.getRefund_kind())) {
                //换货
            }
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg(e.getLocalizedMessage());
        }
        // Reached for every kind other than "0", including unknown ones.
        mongoTemplate.updateFirst(query, Update.update("status", "1").set("modified_date", TimeUtils.getCurrentTimeInString()).set("modifier_id", "sys"), ApplyRefund.class);

        JSONObject data1 = new JSONObject();
        data1.put("message", "申请通过");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse refuseRefundApply(HttpServletRequest request) {
        // The operator id comes from the session attribute user_id, which must be set for the call
        // to proceed.
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String refuse_reason = data.getString("reason");
        Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
        ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
        if (refund == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");
        }
        if ("N".equals(refund.getIs_active())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");
        }
        if ("2".equals(refund.getStatus())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已完成");
        }
        String refund_user_id = refund.getUser_id();//用户id
        String refund_kind = refund.getRefund_kind();
        String order_id = refund.getOrder_id();
        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(order_id));
        Order order = mongoTemplate.findOne(query_o, Order.class);
        if (order == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        }
        if (!"1".equals(order.getPay_status())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单未支付或已退款");
        }
        String order_no = order.getOrder_no();//订单号
        Update update = new Update();
        update.set("status", "3");
        update.set("refuse_reason", refuse_reason);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        update.set("modifier_id", user_id);
        mongoTemplate.upsert(query, update, ApplyRefund.class);
        JSONArray productList = refund.getRefund_product();
        // Here both the order line and the commission row use updateFirst, so a sku with no
        // matching document changes nothing.
        for (int i = 0; i < productList.size(); i++) {
            JSONObject object = productList.getJSONObject(i);
            String sku_id = object.getString("sku_id");
            Query queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("productList.sku_id").is(sku_id));
            Update updateO = new Update();
            updateO.set("productList.$.refund_good_status", "3");
            mongoTemplate.updateFirst(queryO, updateO, Order.class);

            queryO = new Query(Criteria.where("order_id").is(order_id));
            queryO.addCriteria(Criteria.where("sku_id").is(sku_id));
            updateO = new Update();
            updateO.set("refund_good_status", "3");
            mongoTemplate.updateFirst(queryO, updateO, OrderCommission.class);
        }
        // 组装驳回消息参数
        Runnable sendMessage = new Runnable() {
            @Override

            public void run() {
                String type = "";
                // Kind "0" uses message type "1006" and every other kind uses "1007"; the reason
                // goes into short_message after a fixed prefix.
                if ("0".equals(refund_kind)) {
                    type = "1006";
                } else {
                    type = "1007";
                }
                JSONObject param = new JSONObject();
                param.put("type", type);
                param.put("user_id", refund_user_id);
                JSONObject content = new JSONObject();
                content.put("order_id", order_id);
                content.put("order_no", order_no);
                content.put("short_message", "驳回理由：" + refuse_reason);
                param.put("message_content", content);
                send_message.sendBackground(param);
            }
        };
        try {
            // A fresh one-thread executor with daemon threads is made per call. Calling shutdown
            // right after execute still lets the queued task run, then lets the thread end, and
            // the response is returned without waiting. Exceptions thrown inside run are not
            // caught by the surrounding try.
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(sendMessage);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }


        JSONObject data1 = new JSONObject();
        data1.put("message", "操作成功");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse refundV2(HttpServletRequest request){
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String orderId = data.getString("order_id");
        // amount may be absent; amountString decides below whether it is used.
        Double amount = data.getDouble("amount");
        // 退款金额
        Double refund_fee = 0D;
        String amountString = data.getString("amount");
        Query query_o = new Query().addCriteria(Criteria.where("order_id").is(orderId));
        Order order = mongoTemplate.findOne(query_o, Order.class);
        if (order == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
        }
        if (!"1".equals(order.getPay_status())) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
        }
        String order_no = order.getOrder_no();
        String trade_type = order.getTrade_type();
        // The ceiling is checked in cents, and only when a refund_fee already exists. Example:
        // refunded 60.00, amount 50.00, paid 100.00 gives 11000 > 10000, so FAILED; an amount of
        // 40.00 gives 10000 and is allowed.
        if(null !=order.getRefund_fee()){
            // 已退款金额
            Double orderRefund_fee = order.getRefund_fee();
            //退款金额不能大于付款金额
            if(Math.round((orderRefund_fee+amount)*100)>Math.round(order.getOrder_amount_pay()*100)){
                return new DataResponse().setStatus(Status.FAILED)
                        .setMsg("退款金额不能大于订单金额").setCode("-1");
            }
        }

        // The refund number is "RE", five random alphanumerics in upper case, "_" and the order
        // number, for example "RE7QK2A_" followed by order_no; a new one is made on every call.
        String refund_no = "RE" + RandomStringUtils.randomAlphanumeric(5).toUpperCase()+"_"+order_no;
        if(StringUtils.isNotNull(amountString)){
            refund_fee = amount;
        }else {
            refund_fee = order.getOrder_amount_pay();
        }
        // 如果线上支付 才进行退款操作

        if ("online".equals(trade_type)) {
            // Only trade_type "online" reaches the payment service; other orders go straight to
            // the local bookkeeping.
            JSONObject param = new JSONObject();
            param.put("order_id", orderId);
            param.put("out_refund_no",refund_no);
            param.put("refund_fee",refund_fee);
            DataRequest dataRequest1 = new DataRequest();

            dataRequest1.setSign("");
            dataRequest1.setData(param);
            DataResponse response = weixinPayService.getData("/weixinOrder/refund", dataRequest1);
            log.info("======退款"+orderId+response.toJSONObject());

            // A failed call is tolerated only when a re-read shows the order already at pay_status
            // "3", and that re-read order is used for the steps below; otherwise the service's
            // response is returned and nothing is written.
            if (!Status.SUCCESS.equals(response.getStatus())) {
                order = mongoTemplate.findOne(query_o, Order.class);
                if(!"3".equals(order.getPay_status())){
                    return response;
                }
            }
        }
        JSONArray productList = order.getProductList();
        log.info(refund_fee+"----"+order.getOrder_amount_pay());
        // 退款金额等于订单付款金额
        if(refund_fee.equals(order.getOrder_amount_pay())){
            Query queryO = new Query(Criteria.where("order_id").is(orderId));
            Update updateO = new Update();
            updateO.set("pay_status", "3");
            updateO.set("pay_info.pay_status","3");
            updateO.set("refund_fee",order.getOrder_amount_pay());
            mongoTemplate.upsert(queryO, updateO, Order.class);
            // Every order line that carries a refund_id gets refund_good_status "2", and every
            // application whose refund_product contains that sku is set to status "2".
            for (int i = 0; i < productList.size(); i++) {
                JSONObject object = productList.getJSONObject(i);
                if (object.containsKey("refund_id")) {
                    queryO = new Query(Criteria.where("order_id").is(orderId).and("productList.sku_id").is(object.getString("sku_id")));
                    updateO = new Update();
                    updateO.set("productList.$.refund_good_status", "2");
                    mongoTemplate.upsert(queryO, updateO, Order.class);
                    queryO = new Query(Criteria.where("order_id").is(orderId).and("refund_product.sku_id").is(object.getString("sku_id")));
                    updateO = new Update();
                    updateO.set("status", "2");
                    mongoTemplate.updateMulti(queryO, updateO, ApplyRefund.class);
                }
            }
            // All commission rows of the order are set to pay_status "3".
            queryO = new Query(Criteria.where("order_id").is(orderId));
            updateO = new Update();
            updateO.set("pay_status", "3");
            mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);

        }else{
            // 相等比较(double equals会出现问题)
            if(null == order.getRefund_fee()){
                // First partial refund: refund_fee is created with this amount.
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                Update updateO = new Update();
                updateO.set("refund_fee",refund_fee);
                mongoTemplate.upsert(queryO, updateO, Order.class);
            }else if(Math.round((order.getRefund_fee()+refund_fee)*100)==Math.round(order.getOrder_amount_pay()*100)){
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                Update updateO = new Update();
                updateO.set("pay_status", "3");
                updateO.set("pay_info.pay_status","3");
                updateO.set("refund_fee",order.getOrder_amount_pay());
                mongoTemplate.upsert(queryO, updateO, Order.class);
                for (int i = 0; i < productList.size(); i++) {
                    JSONObject object = productList.getJSONObject(i);
                    if (object.containsKey("refund_id")) {
                        queryO = new Query(Criteria.where("order_id").is(orderId).and("productList.sku_id").is(object.getString("sku_id")));
                        updateO = new Update();
                        updateO.set("productList.$.refund_good_status", "2");
                        mongoTemplate.upsert(queryO, updateO, Order.class);
                        queryO = new Query(Criteria.where("order_id").is(orderId).and("refund_product.sku_id").is(object.getString("sku_id")));
                        updateO = new Update();
                        updateO.set("status", "2");
                        mongoTemplate.updateMulti(queryO, updateO, ApplyRefund.class);
                    }
                }
                queryO = new Query(Criteria.where("order_id").is(orderId));
                updateO = new Update();
                updateO.set("pay_status", "3");
                mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
            }else{
                // Otherwise refund_fee simply grows: 20.00 already refunded plus 30.00 stores
                // 50.00, and the order stays at pay_status "1".
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                Update updateO = new Update();
                updateO.set("refund_fee",order.getRefund_fee()+refund_fee);
                mongoTemplate.upsert(queryO, updateO, Order.class);

            }

        }
        JSONObject data1 = new JSONObject();
        data1.put("message", "退款成功");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse cancel(DataRequest request) {

        DataResponse dataResponse = new DataResponse();
        JSONObject object = request.getData();
        String id = object.getString("id");

        Query query = new Query(Criteria.where("order_id").is(id));
        Order order = mongoTemplate.findOne(query, Order.class);
        if(null!= order) {
            // Orders at any other pay_status are not touched. The reply then still has status
            // SUCCESS and code "0" with a not-cancellable message, so only msg tells the two cases
            // apart.
            if ("0".equals(order.getPay_status())) {

                mongoTemplate.updateFirst(query, Update.update("pay_status", "4").set("is_active", "N"), Order.class);
                mongoTemplate.updateMulti(query, Update.update("pay_status", "4").set("is_active", "N"), OrderDetail.class);
                //查询订单知否有秒杀商品
                JSONArray items = order.getProductList();

                //退还秒杀库存
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("productInfo", items);
                jsonObject.put("type","ADD");
                // Stock is returned by posting the order's product list with type "ADD"; its reply
                // is not checked, so the record removal and the ProductStock update below run
                // regardless.
                activityAgent.getData(jsonObject, "/seckill/activity/handleSeckillStock");


                //将购买记录移除
                mongoTemplate.getCollection("rel_seckill_activity_vip")
                        .remove(new BasicDBObject("vip_id",order.getOrder_vip().get("vip_id"))
                                .append("order_id",order.getOrder_id()));

                // ProductStock rows are matched by order_no, not by order_id.
                String order_no = order.getOrder_no();
                mongoTemplate.updateMulti(Query.query(Criteria.where("order_no").is(order_no)),
                        Update.update("is_active", "N").set("pay_status", "4"), ProductStock.class);
                return dataResponse.setStatus(Status.SUCCESS).setMsg("取消成功").setCode("0");
            } else {
                return dataResponse.setStatus(Status.SUCCESS).setMsg("订单暂不能取消").setCode("0");
            }
        }else{
            // A missing order returns FAILED, but with code "0".
            return dataResponse.setStatus(Status.FAILED).setMsg("取消失败，订单存在").setCode("0");
        }

    }
    /**
     * Standalone check of boxed equality: b is autoboxed to a Double, and Double.equals compares
     * the two values' bit patterns, so 1.0 equals 1.0 and "1" is printed.
     */
    public static void main(String [] args){
        Double a = 1.0;
        double b = 1.0;
        if(a.equals(b)){
            System.out.println("1");
        }

    }

    @Override
    public DataResponse refund(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        String orderId = data.getString("order_id");
        if (StringUtils.isNotNull(id)) {
            Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
            if (refund == null) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");
            }
            if ("N".equals(refund.getIs_active())) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");
            }
            // Only approved applications (status "1") can be refunded; any other status gets
            // FAILED.
            if (!"1".equals(refund.getStatus())) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请状态不可退款");
            }
            String type = refund.getType();
            JSONArray refund_product = refund.getRefund_product();
            Double refund_amount = refund.getRefund_amount();
            String p_user_id = refund.getUser_id();
            orderId = refund.getOrder_id();
            Query query_o = new Query().addCriteria(Criteria.where("order_id").is(orderId));
            Order order = mongoTemplate.findOne(query_o, Order.class);
            if (order == null) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
            }
            if (!"1".equals(order.getPay_status())) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
            }
            String order_no = order.getOrder_no();
            String trade_type = order.getTrade_type();
            // 随机生成退款单号
            String refund_no = "RE" + RandomStringUtils.randomAlphanumeric(5).toUpperCase()+"_"+order_no;

            // 如果线上支付 才进行退款操作
            if ("online".equals(trade_type)) {
                // The payment service is asked for the application's refund_amount, not for the
                // order total.
                JSONObject param = new JSONObject();
                param.put("order_id", orderId);
                param.put("out_refund_no",refund_no);
                param.put("refund_fee",refund_amount);
                DataRequest dataRequest1 = new DataRequest();
                dataRequest1.setSign("");
                dataRequest1.setData(param);
                DataResponse response = weixinPayService.getData("/weixinOrder/refund", dataRequest1);
                log.info("======退款"+orderId+response.toJSONObject());

                // As in refundV2, a failed call is accepted only when a re-read order already
                // shows pay_status "3"; otherwise its response is returned before any write.
                if (!Status.SUCCESS.equals(response.getStatus())) {
                    order = mongoTemplate.findOne(query_o, Order.class);
                    if(!"3".equals(order.getPay_status())){
                        return response;
                    }

                }
            }
            // Marks the application refunded, with refund_date and the session operator.
            Update update_a = new Update();
            update_a.set("status", "2");
            update_a.set("refund_date", TimeUtils.getCurrentTimeInString());
            update_a.set("modified_date", TimeUtils.getCurrentTimeInString());
            update_a.set("modifier_id", user_id);
            mongoTemplate.upsert(query, update_a, ApplyRefund.class);
            // Each refunded sku's order line and commission row get refund_good_status "2".
            for (int i = 0; i < refund_product.size(); i++) {
                String sku_id = refund_product.getJSONObject(i).getString("sku_id");
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                queryO.addCriteria(Criteria.where("productList.sku_id").is(sku_id));
                Update updateO = new Update();
                updateO.set("productList.$.refund_good_status", "2");
                mongoTemplate.upsert(queryO, updateO, Order.class);

                queryO = new Query(Criteria.where("order_id").is(orderId));
                queryO.addCriteria(Criteria.where("sku_id").is(sku_id));
                updateO = new Update();
                updateO.set("refund_good_status", "2");
                mongoTemplate.upsert(queryO, updateO, OrderCommission.class);
            }
            // 全额退款
            if ("all".equals(type)) {
                // For an application covering every line, the order and all its commission rows
                // become pay_status "3", and refund_fee is set to this application's amount.
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                Update updateO = new Update();
                updateO.set("pay_status", "3");
                updateO.set("pay_info.pay_status","3");
                updateO.set("refund_fee",refund_amount);
                mongoTemplate.updateMulti(queryO, updateO, Order.class);
                updateO = new Update();
                updateO.set("pay_status", "3");
                mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
            } else {
                // 分批退款
                Double order_amount_pay = order.getOrder_amount_pay();
                // A partial application whose amount exactly equals the paid total is treated as
                // full.
                if(order_amount_pay.equals(refund_amount)){
                    Query queryO = new Query(Criteria.where("order_id").is(orderId));
                    Update updateO = new Update();
                    updateO.set("pay_status", "3");
                    updateO.set("pay_info.pay_status","3");
                    updateO.set("refund_fee",refund_amount);
                    mongoTemplate.updateMulti(queryO, updateO, Order.class);
                    updateO = new Update();
                    updateO.set("pay_status", "3");
                    mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
                }else{
                    // Otherwise the amounts of the order's other applications already at status
                    // "2" are added. Example: paid 100.00, this application 30.00, earlier refunds
                    // 70.00 gives 100.00, so the order is closed; with earlier refunds of 20.00
                    // the sum is 50.00.
                    List<ApplyRefund> applyRefund = mongoTemplate.find(Query.query(Criteria.where("order_id").is(orderId).and("_id").ne(new ObjectId(id)).and("status").is("2")),ApplyRefund.class);
                    for(int i=0;i<applyRefund.size();i++){
                        refund_amount=refund_amount+applyRefund.get(i).getRefund_amount();
                    }
                    // Compared in cents, so sums of Double amounts that differ only in rounding
                    // still close the order.
                    if(Math.round(order_amount_pay*100)==Math.round(refund_amount*100)){
                        Query queryO = new Query(Criteria.where("order_id").is(orderId));
                        Update updateO = new Update();
                        updateO.set("pay_status", "3");
                        updateO.set("pay_info.pay_status","3");
                        updateO.set("refund_fee",refund_amount);
                        mongoTemplate.updateMulti(queryO, updateO, Order.class);
                        updateO = new Update();
                        updateO.set("pay_status", "3");
                        mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
                    }else{
                        // Partial result: refund_fee becomes the cumulative sum (50.00 in the
                        // example), and the order stays at pay_status "1".
                        Query queryO = new Query(Criteria.where("order_id").is(orderId));
                        Update updateO = new Update();
                        updateO.set("refund_fee",refund_amount);
                        mongoTemplate.updateMulti(queryO, updateO, Order.class);
                        // The same query object gains a sku_id $in, which JSONPath builds from the
                        // sku_id of each refund_product entry. As a result only the commission
                        // rows of the refunded skus become pay_status "3".
                        queryO.addCriteria(Criteria.where("sku_id").in((List<?>) JSONPath.eval(refund_product, "$.sku_id")));
                        updateO = new Update();
                        updateO.set("pay_status", "3");
                        mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
                    }
                }
            }

            log.info("----refund---"+refund.getRefund_kind());

            // Stock goes back for every kind except "1": adjustStock receives the refunded
            // products with type "mod" and pay_status "3", and its reply is not checked.
            if (!"1".equals(refund.getRefund_kind())) {
                // 确认退款时 库存归还
                JSONObject object = new JSONObject();
                object.put("user_id",user_id);
                object.put("order_no",order_no);
                object.put("type","mod");
                object.put("pay_status","3");
                object.put("is_online_pay","Y");
                object.put("productList",refund_product);
                userAgent.getData(object, "/order/v2/adjustStock");
                //调整product qty
                for(int i=0;i<refund_product.size();i++) {
                    // Product.qty of each refunded product_id is reduced by its product_num
                    // through an upsert inc; product_num must be present, because it is negated as
                    // an int.
                    JSONObject productInfo = refund_product.getJSONObject(i);
                    String product_id = productInfo.getString("product_id");
                    Integer num = productInfo.getInteger("product_num");
                    query = new Query();
                    query.addCriteria(Criteria.where("product_id").is(product_id));
                    Update updates = new Update();
                    updates.inc("qty", -num);
                    mongoTemplate.upsert(query, updates, Product.class);
                }
            }
        } else {
            // 直接通过订单取消
            if (StringUtils.isNotNull(orderId)) {
                // Order-level refund: no application is involved, and the whole order_amount_pay
                // is refunded.
                Query query_o = new Query().addCriteria(Criteria.where("order_id").is(orderId));
                Order order = mongoTemplate.findOne(query_o, Order.class);
                if (order == null) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
                }
                if (!"1".equals(order.getPay_status())) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
                }
                String order_no = order.getOrder_no();
                String trade_type = order.getTrade_type();
                // 随机生成退款单号
                String refund_no = "RE" + RandomStringUtils.randomAlphanumeric(5).toUpperCase()+"_"+order_no;

                // 如果线上支付 才进行退款操作
                if ("online".equals(trade_type)) {
                    JSONObject param = new JSONObject();
                    param.put("order_id", orderId);
                    param.put("out_refund_no", refund_no);
                    param.put("refund_fee",order.getOrder_amount_pay());
                    DataRequest dataRequest1 = new DataRequest();
                    dataRequest1.setSign("");
                    dataRequest1.setData(param);
                    DataResponse response = weixinPayService.getData("/weixinOrder/refund", dataRequest1);
                    log.info("======退款"+orderId+response.toJSONObject());

                    if (response == null || !Status.SUCCESS.equals(response.getStatus())) {
                        order = mongoTemplate.findOne(query_o, Order.class);
                        if(!"3".equals(order.getPay_status())){
                            return response;
                        }

                    }
                }
                // Stock is returned for the whole productList, and each product's qty is reduced
                // by its product_num.
                JSONObject object = new JSONObject();
                object.put("user_id",user_id);
                object.put("order_no",order_no);
                object.put("type","mod");
                object.put("pay_status","3");
                object.put("is_online_pay","Y");
                object.put("productList",order.getProductList());
                userAgent.getData(object, "/order/v2/adjustStock");

                //调整product qty
                for(int i=0;i<order.getProductList().size();i++) {
                    JSONObject productInfo = order.getProductList().getJSONObject(i);
                    String product_id = productInfo.getString("product_id");
                    Integer num = productInfo.getInteger("product_num");
                    Query query = new Query();
                    query.addCriteria(Criteria.where("product_id").is(product_id));
                    Update updates = new Update();
                    updates.inc("qty", -num);
                    mongoTemplate.upsert(query, updates, Product.class);
                }
                // Finally the order and all its commission rows become pay_status "3".
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                Update updateO = new Update();
                updateO.set("pay_status", "3");
                updateO.set("pay_info.pay_status","3");
                mongoTemplate.updateMulti(queryO, updateO, Order.class);
                updateO = new Update();
                updateO.set("pay_status", "3");
                mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
            }
        }


        // Reached by both modes, and also when neither id nor order_id was sent.
        JSONObject data1 = new JSONObject();
        data1.put("message", "退款成功");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse refund(JSONObject data) {
        String id = data.getString("id");
        String orderId = data.getString("order_id");
        String user_id = data.getString("user_id");
        if (StringUtils.isNotNull(id)) {
            Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
            ApplyRefund refund = mongoTemplate.findOne(query, ApplyRefund.class);
            if (refund == null) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("退款申请不存在");
            }
            if ("N".equals(refund.getIs_active())) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请已撤销");
            }
            if (!"1".equals(refund.getStatus())) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("当前申请状态不可退款");
            }
            String type = refund.getType();
            JSONArray refund_product = refund.getRefund_product();
            Double refund_amount = refund.getRefund_amount();
            String p_user_id = refund.getUser_id();
            orderId = refund.getOrder_id();
            Query query_o = new Query().addCriteria(Criteria.where("order_id").is(orderId));
            Order order = mongoTemplate.findOne(query_o, Order.class);
            if (order == null) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
            }
            if (!"1".equals(order.getPay_status())) {
                return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
            }
            String order_no = order.getOrder_no();
            String trade_type = order.getTrade_type();
            JSONArray productList = order.getProductList();
            // 随机生成退款单号
            String refund_no = "RE" + RandomStringUtils.randomAlphanumeric(5).toUpperCase()+"_"+order_no;
            // The generated refund number is logged before the payment call.
            log.info(refund_no);
            // 如果线上支付 才进行退款操作
            if ("online".equals(trade_type)) {
                JSONObject param = new JSONObject();
                param.put("order_id", orderId);
                param.put("out_refund_no",refund_no);
                param.put("refund_fee",refund_amount);
                DataRequest dataRequest1 = new DataRequest();
                dataRequest1.setSign("");
                dataRequest1.setData(param);
                DataResponse response = weixinPayService.getData("/weixinOrder/refund", dataRequest1);
                log.info("======退款"+orderId+response.toJSONObject());

                // Here a null reply counts as a failure too, before its status is read.
                if (response == null || !Status.SUCCESS.equals(response.getStatus())) {
                    order = mongoTemplate.findOne(query_o, Order.class);
                    if(!"3".equals(order.getPay_status())){
                        return response;
                    }

                }
            }
            Update update_a = new Update();
            update_a.set("status", "2");
            update_a.set("refund_date", TimeUtils.getCurrentTimeInString());
            update_a.set("modified_date", TimeUtils.getCurrentTimeInString());
            update_a.set("modifier_id", user_id);
            // From here the writes match the request-based overload. The application goes to
            // status "2", refunded lines and commission rows to refund_good_status "2", and then
            // the order's pay_status and refund_fee are set by type and cumulative amount.
            mongoTemplate.upsert(query, update_a, ApplyRefund.class);
            for (int i = 0; i < refund_product.size(); i++) {
                String sku_id = refund_product.getJSONObject(i).getString("sku_id");
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                queryO.addCriteria(Criteria.where("productList.sku_id").is(sku_id));
                Update updateO = new Update();
                updateO.set("productList.$.refund_good_status", "2");
                mongoTemplate.upsert(queryO, updateO, Order.class);

                queryO = new Query(Criteria.where("order_id").is(orderId));
                queryO.addCriteria(Criteria.where("sku_id").is(sku_id));
                updateO = new Update();
                updateO.set("refund_good_status", "2");
                mongoTemplate.upsert(queryO, updateO, OrderCommission.class);
            }
            // 全额退款
            if ("all".equals(type)) {
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                Update updateO = new Update();
                updateO.set("pay_status", "3");
                updateO.set("pay_info.pay_status","3");
                updateO.set("refund_fee",refund_amount);
                mongoTemplate.updateMulti(queryO, updateO, Order.class);
                updateO = new Update();
                updateO.set("pay_status", "3");
                mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
            } else {
                // 分批退款
                Double order_amount_pay = order.getOrder_amount_pay();
                if(order_amount_pay.equals(refund_amount)){
                    Query queryO = new Query(Criteria.where("order_id").is(orderId));
                    Update updateO = new Update();
                    updateO.set("pay_status", "3");
                    updateO.set("pay_info.pay_status","3");
                    updateO.set("refund_fee",refund_amount);
                    mongoTemplate.updateMulti(queryO, updateO, Order.class);
                    updateO = new Update();
                    updateO.set("pay_status", "3");
                    mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
                }else{
                    // 累加该订单其他已退款申请的金额
                    List<ApplyRefund> applyRefund = mongoTemplate.find(Query.query(Criteria.where("order_id").is(orderId).and("_id").ne(new ObjectId(id)).and("status").is("2")),ApplyRefund.class);
                    for(int i=0;i<applyRefund.size();i++){
                        refund_amount=refund_amount+applyRefund.get(i).getRefund_amount();
                    }
                    // Same cents comparison: 30.00 here plus 70.00 already refunded against 100.00
                    // paid closes the order.
                    if(Math.round(order_amount_pay*100)==Math.round(refund_amount*100)){
                        Query queryO = new Query(Criteria.where("order_id").is(orderId));
                        Update updateO = new Update();
                        updateO.set("pay_status", "3");
                        updateO.set("pay_info.pay_status","3");
                        updateO.set("refund_fee",refund_amount);
                        mongoTemplate.updateMulti(queryO, updateO, Order.class);
                        updateO = new Update();
                        updateO.set("pay_status", "3");
                        mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
                    }else{
                        Query queryO = new Query(Criteria.where("order_id").is(orderId));
                        Update updateO = new Update();
                        updateO.set("refund_fee",refund_amount);
                        mongoTemplate.updateMulti(queryO, updateO, Order.class);
                        queryO.addCriteria(Criteria.where("sku_id").in((List<?>) JSONPath.eval(refund_product, "$.sku_id")));
                        updateO = new Update();
                        updateO.set("pay_status", "3");
                        mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
                    }
                }
            }

            log.info("----refund---"+refund.getRefund_kind());

            // Stock return skips kind "1" as in the other overload; the user_id sent to
            // adjustStock is the one supplied in data.
            if (!"1".equals(refund.getRefund_kind())){
                // 确认退款时 库存归还
                JSONObject object = new JSONObject();
                object.put("user_id",user_id);
                object.put("order_no",order_no);
                object.put("type","mod");
                object.put("pay_status","3");
                object.put("is_online_pay","Y");
                object.put("productList",refund_product);
                userAgent.getData(object, "/order/v2/adjustStock");

                //调整product qty
                for(int i=0;i<refund_product.size();i++) {
                    JSONObject productInfo = refund_product.getJSONObject(i);
                    String product_id = productInfo.getString("product_id");
                    Integer num = productInfo.getInteger("product_num");
                    query = new Query();
                    query.addCriteria(Criteria.where("product_id").is(product_id));
                    Update updates = new Update();
                    updates.inc("qty", -num);
                    mongoTemplate.upsert(query, updates, Product.class);
                }
            }
        } else {
            // 直接通过订单取消
            if (StringUtils.isNotNull(orderId)) {
                // Order-level mode refunds the whole order_amount_pay and returns stock for every
                // line.
                Query query_o = new Query().addCriteria(Criteria.where("order_id").is(orderId));
                Order order = mongoTemplate.findOne(query_o, Order.class);
                if (order == null) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("订单不存在");
                }
                if (!"1".equals(order.getPay_status())) {
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未支付或已退款");
                }
                String order_no = order.getOrder_no();
                String trade_type = order.getTrade_type();
                // 随机生成退款单号
                String refund_no = "RE" + RandomStringUtils.randomAlphanumeric(5).toUpperCase()+"_"+order_no;

                // 如果线上支付 才进行退款操作
                if ("online".equals(trade_type)) {
                    JSONObject param = new JSONObject();
                    param.put("order_id", orderId);
                    param.put("out_refund_no", refund_no);
                    param.put("refund_fee",order.getOrder_amount_pay());
                    DataRequest dataRequest1 = new DataRequest();
                    dataRequest1.setSign("");
                    dataRequest1.setData(param);
                    DataResponse response = weixinPayService.getData("/weixinOrder/refund", dataRequest1);
                    log.info("======退款"+orderId+response.toJSONObject());
                    if (response == null || !Status.SUCCESS.equals(response.getStatus())) {
                        order = mongoTemplate.findOne(query_o, Order.class);
                        if(!"3".equals(order.getPay_status())){
                            return response;
                        }

                    }
                }
                JSONObject object = new JSONObject();
                object.put("user_id",user_id);
                object.put("order_no",order_no);
                object.put("type","mod");
                object.put("pay_status","3");
                object.put("is_online_pay","Y");
                object.put("productList",order.getProductList());
                userAgent.getData(object, "/order/v2/adjustStock");

                //调整product qty
                for(int i=0;i<order.getProductList().size();i++) {
                    JSONObject productInfo = order.getProductList().getJSONObject(i);
                    String product_id = productInfo.getString("product_id");
                    Integer num = productInfo.getInteger("product_num");
                    Query query = new Query();
                    query.addCriteria(Criteria.where("product_id").is(product_id));
                    Update updates = new Update();
                    updates.inc("qty", -num);
                    mongoTemplate.upsert(query, updates, Product.class);
                }
                // The order and all its commission rows end at pay_status "3".
                Query queryO = new Query(Criteria.where("order_id").is(orderId));
                Update updateO = new Update();
                updateO.set("pay_status", "3");
                updateO.set("pay_info.pay_status","3");
                mongoTemplate.updateMulti(queryO, updateO, Order.class);

                updateO = new Update();
                updateO.set("pay_status", "3");
                mongoTemplate.updateMulti(queryO, updateO, OrderCommission.class);
            }
        }


        JSONObject data1 = new JSONObject();
        data1.put("message", "退款成功");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    @Override
    public DataResponse outputRefundApply(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        try {
            // 参数
            String corp_code = request.getSession().getAttribute("corp_code").toString();
            String role_type = request.getSession().getAttribute("role").toString();
            String user_id_login = request.getSession().getAttribute("user_id").toString();
            DBCollection collection_s = mongoTemplate.getCollection("def_apply_refund");
            DBCollection collection_o = mongoTemplate.getCollection("def_order");
            DBCollection collectionVip = mongoTemplate.getCollection("def_vip");

            // 导出表头
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // Maps each column title to its field key; LinkedHashMap keeps the titles in the order
            // they are put here.
            map.put("订单编号", "order_no");
            map.put("申请时间", "created_date");
            map.put("会员名称", "vip_name");
            map.put("销售导购", "user_name");
            map.put("退款金额", "refund_amount");
            map.put("支付单号", "transaction_id");
            map.put("退货类型", "refund_kind");
            map.put("退货状态", "status");

            // 页面筛选
            DataRequest dataRequest = DataRequest.getRequestPayload(request);
            JSONObject data = dataRequest.getData();
            JSONArray filter = data.getJSONArray("filter");
            // 页面筛选
            String query_user_name = "";
            String query_order_no = "";
            JSONArray new_filter = new JSONArray();
            // Same filter split and query building as refundApplyList: user_name and order_no
            // become $in lookups, the rest goes to changeCondition, and the is_active/status $or
            // is applied.
            for (int i = 0; i < filter.size(); i++) {
                JSONObject json = filter.getJSONObject(i);
                String screen_key = json.getString("screen_key");
                String screen_value = json.getString("screen_value");
                if ("user_name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                    query_user_name = screen_value;
                } else if ("order_no".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
                    query_order_no = screen_value;
                } else {
                    new_filter.add(filter.get(i));
                }
            }

            BasicDBObject query = new BasicDBObject();
            if (StringUtils.isNotNull(new_filter)) {
                query = mongodbUtils.changeCondition(new_filter);
            }

            BasicDBList list = new BasicDBList();
            list.add(new BasicDBObject("is_active", "Y"));
            list.add(new BasicDBObject("status", "3"));
            query.put("$or", list);

            if (StringUtils.isNotNull(query_user_name)) {
                //按用户昵称查询
                BasicDBList list_u = new BasicDBList();
                BasicDBObject dbObject = new BasicDBObject();
                if (StringUtils.isNotNull(corp_code)) {
                    dbObject.put("corp_code", corp_code);
                }
                if (StringUtils.isNotNull(query_user_name)) {
                    dbObject.put("user_name", new BasicDBObject("$regex", query_user_name));
                }
                DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
                while (cursor_u.hasNext()) {
                    list_u.add(cursor_u.next().get("user_id").toString());
                }
                query.put("user_id", new BasicDBObject("$in", list_u));
            }

            if (StringUtils.isNotNull(query_order_no)) {
                BasicDBList list_o = new BasicDBList();
                BasicDBObject query_o = new BasicDBObject();
                Pattern pattern = Pattern.compile("^.*" + query_order_no + ".*$", Pattern.CASE_INSENSITIVE);
                query_o.put("order_no", pattern);
                DBCursor cursor_o = collection_o.find(query_o);
                while (cursor_o.hasNext()) {
                    list_o.add(cursor_o.next().get("order_id").toString());
                }
                query.put("order_id", new BasicDBObject("$in", list_o));
            }

            // Same access gate as the list. The whole sorted result is loaded with toArray before
            // the background task starts, so the task works on that loaded set.
            if (role_type.equals("R4000") && StringUtils.isNotNull(corp_code)) {
                query.put("corp_code", corp_code);
                DBCursor cursor = collection_s.find(query).sort(new BasicDBObject("created_date", -1));
                //筛选过后的所有数据
                List<DBObject> refunds = cursor.toArray();

                // 启动新线程
                Runnable outputExcel = new Runnable() {
                    @Override
                    public void run() {

                        // The job record is inserted first, so the task has a document to upsert
                        // its outcome into, matched by the _id read from the record.
                        LogOutput logOutput = new LogOutput();
                        logOutput.setUser_id(user_id_login);
                        logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                        logOutput.setSource("退款");
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        try {
                            mongoTemplate.insert(logOutput);
                            JSONArray array = new JSONArray();
                            // Enrichment mirrors the list view, except that transaction_id
                            // defaults to an empty string, the name comes from the application's
                            // user_id, and vip_name comes from def_vip.
                            for (int i = 0; i < refunds.size(); i++) {
                                DBObject object = refunds.get(i);
                                String id = object.get("_id").toString();
                                object.removeField("_id");
                                object.put("id", id);
                                //获取订单号
                                String order_no = "";
                                String order_id = object.get("order_id").toString();
                                BasicDBObject query_o = new BasicDBObject();
                                query_o.put("order_id", order_id);
                                DBObject object_o = collection_o.findOne(query_o);
                                // Applications whose order is missing are left out of the file.
                                if (object_o != null) {
                                    order_no = object_o.get("order_no").toString();
                                    object.put("order_no", order_no);
                                    // 微信支付单号
                                    String transaction_id = "";
                                    if (StringUtils.isNotNull(object_o.get("transaction_id"))) {
                                        transaction_id = object_o.get("transaction_id").toString();
                                    }
                                    object.put("transaction_id", transaction_id);
                                    //获取收货人姓名
                                    if (StringUtils.isNotNull(object.get("user_id"))) {
                                        String user_name = "";
                                        String user_id = object.get("user_id").toString();
                                        JSONObject user = userUtils.getUser(user_id);
                                        if (StringUtils.isNotNull(user)) {
                                            user_name = user.getString("user_name");
                                        }
                                        object.put("user_name", user_name);
                                    }
                                    // Codes become labels: status "0", "1" and "3" map directly,
                                    // "2" depends on refund_kind, and kinds "0" to "2" get their
                                    // own labels; any other code is written as stored. refund_kind
                                    // and status must be present, since toString is called on
                                    // them.
                                    String refund_kind = object.get("refund_kind").toString();
                                    String status = object.get("status").toString();
                                    if (status.equals("0")) {
                                        status = "未审核";
                                    } else if (status.equals("1")) {
                                        status = "审核通过";
                                    } else if (status.equals("2")) {
                                        if (refund_kind.equals("0")) {
                                            status = "已退款";
                                        } else if (refund_kind.equals("1")) {
                                            status = "已退货退款";
                                        } else if (refund_kind.equals("2")) {
                                            status = "已换货";
                                        }
                                    } else if (status.equals("3")) {
                                        status = "审核拒绝";
                                    }
                                    object.put("status", status);
                                    if (refund_kind.equals("0")) {
                                        refund_kind = "仅退款";
                                    } else if (refund_kind.equals("1")) {
                                        refund_kind = "退货退款";
                                    } else if (refund_kind.equals("2")) {
                                        refund_kind = "换货";
                                    }
                                    object.put("refund_kind", refund_kind);
                                    DBObject vipObj = collectionVip.findOne(new BasicDBObject("vip_id", object.get("vip_id")));
                                    if(vipObj!=null){
                                        object.put("vip_name",vipObj.get("vip_name"));
                                    }
                                    array.add(object);
                                }
                            }

                            // 导出
                            String url = mongodbUtils.exportFile(array, map, "refund");
                            // On success the returned url and status "1" are stored on the job
                            // record.
                            Update update = new Update();
                            update.set("url", url);
                            update.set("status", "1");
                            update.set("modified_date", TimeUtils.getCurrentTimeInString());
                            mongoTemplate.upsert(query1, update, LogOutput.class);
                        } catch (Exception e) {
                            // Any exception in the task records status "-1" with its message
                            // instead of leaving the thread.
                            e.printStackTrace();
                            Update update = new Update();
                            update.set("fail_reason", e.getLocalizedMessage());
                            update.set("status", "-1");
                            update.set("modified_date", TimeUtils.getCurrentTimeInString());
                            mongoTemplate.upsert(query1, update, LogOutput.class);
                        }
                    }
                };
                // A one-thread daemon executor is made per export; shutdown after execute still
                // lets the queued task run.
                ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                        new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
                executorService.execute(outputExcel);
                executorService.shutdown();
                // The reply only means the job was queued; the outcome is recorded in the
                // LogOutput document.
                JSONObject result_data = new JSONObject();
                result_data.put("message", "导出成功");
                return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
            } else {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
            }
        } catch (Exception e) {
            // Failures before the task is queued, such as missing session attributes or an
            // unreadable payload, return FAILED with the exception message.
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
        }
    }

    @Override
    public DataResponse sendPayTemplate(DataRequest dataRequest) {
        String order_no = dataRequest.getData().getString("order_no");
        //获取订单信息
        Order order = mongoTemplate.findOne(new Query(Criteria.where("order_no").is(order_no)), Order.class);
        String order_id = order.getOrder_id();
        //获取vip
        String vip_id = order.getOrder_vip().getString("vip_id");
        String openid = "";
        // The vip must exist, since its corp_code and mini_appid are read below; only openid has
        // an empty default.
        Vip vip = mongoTemplate.findOne(new Query(Criteria.where("vip_id").is(vip_id)), Vip.class);
        if (vip != null) {
            openid = vip.getMini_openid();
        }
        //获取 corp 模板id
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(vip.getCorp_code())), Corp.class);
        // Product names are joined with commas and the trailing comma is removed. Example: "Tee"
        // and "Cap" give "Tee,Cap," trimmed to "Tee,Cap"; an empty list gives "".
        JSONArray products = order.getProductList();
        String productName = "";
        for (int i = 0; i < products.size(); i++) {
            productName += products.getJSONObject(i).getString("product_name") + ",";
        }
        if (productName.endsWith(",")) {
            productName = productName.substring(0, productName.length() - 1);
        }

        // JSONObject(true) keeps fields in insertion order, so the four template fields are sent
        // in the order they are put.
        JSONObject dataSend = new JSONObject(true);

        JSONObject keyword1 = new JSONObject();
        keyword1.put("value", order_no);
        dataSend.put("character_string1", keyword1);

        JSONObject keyword2 = new JSONObject();
        keyword2.put("value", productName);
        dataSend.put("thing3", keyword2);

        JSONObject keyword3 = new JSONObject();
        keyword3.put("value", order.getPay_date());
        dataSend.put("date2", keyword3);

        JSONObject keyword4 = new JSONObject();
        keyword4.put("value", order.getOrder_amount_pay() + "");
        dataSend.put("amount4", keyword4);
        DataRequest request = new DataRequest();
        JSONObject paramSend = new JSONObject();
        paramSend.put("mini_appid", vip.getMini_appid());
        paramSend.put("template_id", corp.getPay_id());
        paramSend.put("openid", openid);
        // The page opened from the message carries the order_id as a query parameter.
        paramSend.put("page", "pages/order/confirm?order_id=" + order_id);
        paramSend.put("form_id", order.getPrepay_id());
        paramSend.put("data", dataSend);
        request.setData(paramSend);
        return wechatAgent.callRest(request, "/wechat/mini/sendTemplateMessage");
    }

    @Override
    public void sendDeliveryTemplate(DataRequest dataRequest) {
        String orderId = dataRequest.getData().getString("order_id");
        //获取订单信息
        Order order = mongoTemplate.findOne(new Query(Criteria.where("order_id").is(orderId)), Order.class);
        String order_no = order.getOrder_no();
        //获取vip
        String vipId = order.getOrder_vip().getString("vip_id");
        String openid = "";
        Vip vip = mongoTemplate.findOne(new Query(Criteria.where("vip_id").is(vipId)), Vip.class);
        if (vip != null) {
            openid = vip.getMini_openid();
        }
        //获取 corp 模板id
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(vip.getCorp_code())), Corp.class);
        JSONArray products = order.getProductList();
        String productName = "";
        for (int i = 0; i < products.size(); i++) {
            productName += products.getJSONObject(i).getString("product_name") + ",";
        }
        if (productName.endsWith(",")) {
            productName = productName.substring(0, productName.length() - 1);
        }
        //查询快递信息
        JSONArray logistics= order.getLogisticsList();
        JSONObject express = order.getExpress_info();
        String logisticsName = "";
        String logisticsCode = "";
        // Only the first logistics entry is used, because the loop breaks after one pass; an empty
        // list leaves name and code as empty strings.
        for (int i = 0; i < logistics.size(); i++) {
            logisticsName = logistics.getJSONObject(i).getString("logistics_name");
            logisticsCode = logistics.getJSONObject(i).getString("logistics_code");
            break;
        }
        //获取收货地址
        JSONObject address = express.getJSONObject("address");

        JSONObject dataSend = new JSONObject(true);

        JSONObject keyword1 = new JSONObject();
        keyword1.put("value", logisticsName);
        dataSend.put("thing7", keyword1);

        JSONObject keyword2 = new JSONObject();
        keyword2.put("value", logisticsCode);
        dataSend.put("character_string4", keyword2);

        JSONObject keyword3 = new JSONObject();
        keyword3.put("value", address.getString("name"));
        dataSend.put("name12", keyword3);

        JSONObject keyword5 = new JSONObject();
        keyword5.put("value", address.getString("address"));
        dataSend.put("thing11", keyword5);

        JSONObject keyword4 = new JSONObject();
        // The date is the current time formatted with DATE_FORMAT_DATE, not a date stored on the
        // order.
        keyword4.put("value", TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE));
        dataSend.put("date5", keyword4);
        
        DataRequest request = new DataRequest();
        JSONObject paramSend = new JSONObject();
        // mini_appid comes from the order here, whereas the payment template takes it from the
        // vip.
        paramSend.put("mini_appid", order.getMini_appid());
        paramSend.put("template_id", corp.getDelivery_id());
        paramSend.put("openid", openid);
        paramSend.put("page", "pages/order/confirm?order_id=" + orderId);
        paramSend.put("form_id", order.getPrepay_id());
        paramSend.put("data", dataSend);
        request.setData(paramSend);
        // The agent's reply is not returned or checked, so a send failure is not visible to the
        // caller.
        wechatAgent.callRest(request, "/wechat/mini/sendTemplateMessage");
    }

    @Override
    public DataResponse mod(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject object = dataRequest.getData();
        String order_no = object.getString("order_no");
        Order order = mongoTemplate.findOne(Query.query(Criteria.where("order_no").is(order_no)),Order.class);
        if(null == order){
            return new DataResponse().setMsg("订单不存在").setStatus(Status.FAILED).setCode("-1");
        }

        // getIntValue yields 0 when flag is absent, so a request without it sets the flag to 0.
        Integer flag = object.getIntValue("flag");
        Query query = new Query();
        query.addCriteria(Criteria.where("order_no").is(order_no));
        Update update=new Update();
        update.set("flag",flag);
        // updateFirst by order_no changes one order document, the first that matches.
        mongoTemplate.updateFirst(query, update, Order.class);

        try {
            DataRequest dataRequest1 = new DataRequest();
            JSONObject object1 = new JSONObject();
            dataRequest1.setData(object1);
            object1.put("order_id",order.getOrder_id());

        }catch(Exception e){

        }

        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("修改旗帜成功");
    }

}
