/*
 * Declares order and refund operations whose inputs vary: the servlet request, a JSONObject, a
 * bare refund id or a DataRequest. sendDeliveryTemplate is the only method with no return value.
 */
package kr.soltadex.mini.service;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 订单服务接口
 */
public interface OrderManagementService {

    DataResponse refundApplyList(JSONObject dataJson);

    /**
     * 退款申请
     * @param request
     */
    DataResponse refundApply(HttpServletRequest request);

    DataResponse modRefundApply(HttpServletRequest request);

    /**
     * Overloaded: this form takes a JSONObject, and the next one takes a refund id String.
     */
    DataResponse agreeRefundApply(JSONObject dataJson);

    DataResponse agreeRefundApply(String refundId);

    DataResponse refuseRefundApply(HttpServletRequest request);

    DataResponse refund(HttpServletRequest request);

    /**
     * refund is overloaded on the servlet request and on a JSONObject, while refundV2 is a
     * separate request-based method.
     */
    DataResponse refund(JSONObject dataJson);

    DataResponse outputRefundApply(HttpServletRequest request);

    DataResponse cancelRefund(DataRequest dataRequest);

    DataResponse sendPayTemplate(DataRequest dataRequest);

    DataResponse applyRefund(DataRequest dataRequest);

    void sendDeliveryTemplate(DataRequest dataRequest);

    DataResponse mod(HttpServletRequest request);

    DataResponse refundV2(HttpServletRequest request);

    DataResponse cancel(DataRequest dataRequest);
}
