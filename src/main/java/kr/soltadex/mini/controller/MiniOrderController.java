/*
 * Routes the mini-program's order and after-sales requests under /mini/order to
 * OrderManagementService, one service call per endpoint, and returns the service's DataResponse as
 * the body. Most handlers bind the JSON body to a DataRequest. modRefundApply instead hands over
 * the raw HttpServletRequest, so that service method reads the payload itself.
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
 * 小程序自管理售后接口
 */
@RequestMapping("/mini/order")
@RestController
@CrossOrigin
public class MiniOrderController {
    @Autowired
    OrderManagementService orderManagementService;

    /**
     * 申请自售型售后
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/applyRefund", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse create(@RequestBody DataRequest request) {
        return orderManagementService.applyRefund(request);
    }

    /**
     * 取消自售型订单
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/cancel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse cancel(@RequestBody DataRequest request) {
        return orderManagementService.cancel(request);
    }

    /**
     * 取消自售型售后
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/cancelRefund", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryDetail(@RequestBody DataRequest request) {
        return orderManagementService.cancelRefund(request);
    }

    /**
     * 申请修改
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/modRefundApply", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modRefundApply(HttpServletRequest request) {
        return orderManagementService.modRefundApply(request);
    }

    /**
     * 支付消息通知
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/sendTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendPayTemplate(@RequestBody DataRequest request) {
        return orderManagementService.sendPayTemplate(request);
    }
}
