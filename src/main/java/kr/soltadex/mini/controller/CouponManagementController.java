/*
 * Maps back-office coupon requests under /coupon to CouponManagementService, with one POST handler
 * per service method of the same name and no logic of its own. Every handler except
 * inputCouponProduct hands over the raw HttpServletRequest and leaves parameter reading and checks
 * to the service; inputCouponProduct instead binds an uploaded file. The service's DataResponse is
 * written as the response body, and @CrossOrigin admits calls from pages of other origins.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.CouponManagementService;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Back-office coupon management; each handler forwards to CouponManagementService.
 */
@RequestMapping("/coupon")
@RestController
@CrossOrigin
public class CouponManagementController {

    /**
     * Injected by Spring through the field; it is the only state this controller holds.
     */
    @Autowired
    CouponManagementService couponManagementService;

    /**
     * 优惠券类型列表
     */
    @RequestMapping(value = "/couponTypeList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse couponTypeList(HttpServletRequest request) {
        return couponManagementService.couponTypeList(request);
    }

    /**
     * 企业商品列表
     */
    @RequestMapping(value = "/getCorpProducts", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getCorpProducts(HttpServletRequest request) {
        return couponManagementService.getCorpProducts(request);
    }

    /**
     * 查询积分券
     */
    @RequestMapping(value = "/searchCouponPoint", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse searchCouponPoint(HttpServletRequest request) {
        return couponManagementService.searchCouponPoint(request);
    }

    /**
     * 导入优惠券商品
     */
    @RequestMapping(value = "/inputCouponProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputCouponProduct(@RequestParam("file") MultipartFile file) {
        // The multipart part must be named file, and the parameter is required by default. A
        // request without that part is refused by Spring with a client error before the service
        // runs, though the file that arrives may still be empty.
        return couponManagementService.inputCouponProduct(file);
    }

    /**
     * 发券任务列表
     */
    @RequestMapping(value = "/sendCouponTaskList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendCouponTaskList(HttpServletRequest request) {
        return couponManagementService.sendCouponTaskList(request);
    }

    /**
     * 新增发券任务
     */
    @RequestMapping(value = "/addSendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addSendCouponTask(HttpServletRequest request) {
        return couponManagementService.addSendCouponTask(request);
    }

    /**
     * 修改发券任务
     */
    @RequestMapping(value = "/editSendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editSendCouponTask(HttpServletRequest request) {
        return couponManagementService.editSendCouponTask(request);
    }

    /**
     * 删除发券任务
     */
    @RequestMapping(value = "/delSendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delSendCouponTask(HttpServletRequest request) {
        return couponManagementService.delSendCouponTask(request);
    }

    /**
     * 发券任务详情
     */
    @RequestMapping(value = "/sendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendCouponTask(HttpServletRequest request) {
        return couponManagementService.sendCouponTask(request);
    }

    /**
     * 执行发券任务
     */
    @RequestMapping(value = "/sendCouponJob", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendCouponJob(HttpServletRequest request) {
        // Like every handler here except the import, this passes the raw request. Nothing about
        // the task is read or checked in this controller, so any precondition for running it has
        // to be enforced by the service.
        return couponManagementService.sendCouponJob(request);
    }

    /**
     * 领券记录列表
     */
    @RequestMapping(value = "/couponRecordList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse couponRecordList(HttpServletRequest request) {
        return couponManagementService.couponRecordList(request);
    }

    /**
     * 删除领券记录
     */
    @RequestMapping(value = "/delCouponRecord", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delCouponRecord(HttpServletRequest request) {
        // delCouponRecord is mapped to POST only, like every endpoint here. Spring answers a
        // DELETE or GET request to this path with 405, and the service is never reached.
        return couponManagementService.delCouponRecord(request);
    }
}
