/*
 * Maps back-office refund requests under /order to OrderManagementService, with one POST handler
 * per service method of the same name and no logic of its own. refundApplyList and
 * agreeRefundApply bind a JSON body to DataRequest and pass only getData(). The other handlers
 * pass the raw HttpServletRequest for the service to read. The returned DataResponse becomes the
 * response body, and @CrossOrigin allows calls from pages of other origins.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.OrderManagementService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Back-office refund management; each handler forwards to OrderManagementService.
 */
@RequestMapping("/order")
@RestController
@CrossOrigin
public class OrderManagementController {

    /**
     * Injected by Spring through the field; it is the only state this controller holds.
     */
    @Autowired
    OrderManagementService orderManagementService;

    /**
     * 退款申请列表
     */
    @RequestMapping(value = "/refundApplyList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse refundApplyList(@RequestBody DataRequest dataRequest) {
        return orderManagementService.refundApplyList(dataRequest.getData());
    }

    /**
     * 退款申请
     */
    @RequestMapping(value = "/refundApply", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse refundApply(HttpServletRequest request) {
        return orderManagementService.refundApply(request);
    }

    /**
     * 同意退款申请
     */
    @RequestMapping(value = "/agreeRefundApply", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse agreeRefundApply(@RequestBody DataRequest dataRequest) {
        // This handler passes only getData(), while refuseRefundApply below takes the raw request.
        // The two calls therefore need differently shaped requests: this one needs a JSON body
        // that Spring can bind to DataRequest, and the other needs whatever the service reads from
        // the raw request.
        return orderManagementService.agreeRefundApply(dataRequest.getData());
    }

    /**
     * 驳回退款申请
     */
    @RequestMapping(value = "/refuseRefundApply", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse refuseRefundApply(HttpServletRequest request) {
        return orderManagementService.refuseRefundApply(request);
    }

    /**
     * 退款
     */
    @RequestMapping(value = "/refund", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse refund(HttpServletRequest request) {
        return orderManagementService.refund(request);
    }

    /**
     * 按金额退款
     */
    @RequestMapping(value = "/refundV2", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse refundV2(HttpServletRequest request) {
        // refund and refundV2 are separate paths to separate service methods, and nothing here
        // routes one to the other.
        return orderManagementService.refundV2(request);
    }

    /**
     * 导出退款申请
     */
    @RequestMapping(value = "/outputRefundApply", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputRefundApply(HttpServletRequest request) {
        return orderManagementService.outputRefundApply(request);
    }
}
