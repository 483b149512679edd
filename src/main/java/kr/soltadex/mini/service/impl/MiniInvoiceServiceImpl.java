/*
 * Creates an invoice for one of the caller's orders and reads back an invoice the caller created.
 * createInvoice checks the title fields, finds the order by id and login user, turns away orders
 * that already have an invoice_id, inserts the Invoice and then stamps the order with its id and
 * billing_status 1. invoiceDetail looks the invoice up by id and creatorId, so a user only gets
 * invoices created under their own login id.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.order.Invoice;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniInvoiceService;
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

/**
 * 发票服务
 *
 */
@Service
public class MiniInvoiceServiceImpl implements MiniInvoiceService {
    private static final Logger log = LoggerFactory.getLogger(MiniInvoiceServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * 创建发票
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse createInvoice(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = dataRequest.getLogin_user_id();

        // Type "0" also requires taxNumber; any other non-empty type passes with just a title.
        String type = data.getString("type"); //[0,1]
        String title = data.getString("title"); //发票抬头
        String taxNumber = data.getString("taxNumber");//抬头税号
        String order_id = data.getString("order_id");
        if (StringUtils.isNull(type)) {
            return new DataResponse().setCode("-1").setMsg("发票抬头类型不能为空").setStatus(Status.FAILED);
        }
        if (StringUtils.isNull(title)) {
            return new DataResponse().setCode("-1").setMsg("发票抬头不能为空").setStatus(Status.FAILED);
        }
        if (type.equals("0") && StringUtils.isNull(taxNumber)) {
            return new DataResponse().setCode("-1").setMsg("抬头税号不能为空").setStatus(Status.FAILED);
        }
        // Matching user_id as well as _id gives the not-found reply for another user's order; a
        // malformed order_id makes new ObjectId throw. The same query is reused for the order
        // update below.
        Query queryPub = new Query(Criteria.where("_id").is(new ObjectId(order_id)).and("user_id").is(user_id));
        Order order = mongoTemplate.findOne(queryPub, Order.class);
        if (order == null) {
            return new DataResponse().setCode("-1").setMsg("未查找到相应订单").setStatus(Status.FAILED);
        }
        // An order already linked to an invoice is refused, so this method gives each order at
        // most one invoice.
        if (StringUtils.isNotNull(order.getInvoice_id())) {
            return new DataResponse().setCode("-1").setMsg("已经申请过啦~").setStatus(Status.FAILED);
        }
        String time = TimeUtils.getTime(System.currentTimeMillis());
        ObjectId id = new ObjectId();
        // The whole request data is mapped onto Invoice by fastjson, then the id, timestamps,
        // creator, modifier and active flag are set here, replacing any same-named values the
        // request sent.
        Invoice invoice = JSON.parseObject(data.toString(), Invoice.class);
        invoice.set_id(id);
        invoice.setCreatedDate(time);
        invoice.setModifiedDate(time);
        invoice.setCreatorId(user_id);
        invoice.setModifierId(user_id);
        invoice.setIsActive("Y");
        // The invoice is inserted before the order is touched; the order's invoice_id then holds
        // this _id as a hex string.
        mongoTemplate.insert(invoice);
        Update update = new Update();
        update.set("billing_status", 1);
        update.set("invoice_id", id.toString());
        update.set("modifier_id", user_id);
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        mongoTemplate.upsert(queryPub, update, Order.class);
        DataResponse dataResponse = new DataResponse();
        JSONObject data1 = new JSONObject();
        data1.put("id", id.toString());
        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 查询发票详情
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse invoiceDetail(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String invoice_id = data.getString("invoice_id");
        // Filtering on creatorId, which createInvoice sets to the login user, restricts the lookup
        // to the caller's own invoices; a malformed invoice_id makes new ObjectId throw.
        Query queryPub = new Query(Criteria.where("_id").is(new ObjectId(invoice_id)).and("creatorId").is(dataRequest.getLogin_user_id()));
        Invoice invoice = mongoTemplate.findOne(queryPub, Invoice.class);
        if (invoice == null) {
            return new DataResponse().setCode("-1").setMsg("未查找到相应发票信息").setStatus(Status.FAILED);
        } else {
            DataResponse dataResponse = new DataResponse();
            // The response data comes from parsing invoice.toString() as JSON, so it relies on
            // Invoice's toString producing a JSON object.
            JSONObject json = JSONObject.parseObject(invoice.toString());
            return dataResponse.setData(json).setStatus(Status.SUCCESS).setCode("0");
        }
    }
}
