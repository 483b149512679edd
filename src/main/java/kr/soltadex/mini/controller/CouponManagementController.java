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

    @Autowired
    CouponManagementService couponManagementService;

    /**
     * Coupon types
     */
    @RequestMapping(value = "/couponTypeList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse couponTypeList(HttpServletRequest request) {
        return couponManagementService.couponTypeList(request);
    }

    /**
     * Products of the company
     */
    @RequestMapping(value = "/getCorpProducts", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getCorpProducts(HttpServletRequest request) {
        return couponManagementService.getCorpProducts(request);
    }

    /**
     * Search coupons redeemable for points
     */
    @RequestMapping(value = "/searchCouponPoint", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse searchCouponPoint(HttpServletRequest request) {
        return couponManagementService.searchCouponPoint(request);
    }

    /**
     * Import coupon products from a file
     */
    @RequestMapping(value = "/inputCouponProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputCouponProduct(@RequestParam("file") MultipartFile file) {
        return couponManagementService.inputCouponProduct(file);
    }

    /**
     * Coupon sending tasks
     */
    @RequestMapping(value = "/sendCouponTaskList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendCouponTaskList(HttpServletRequest request) {
        return couponManagementService.sendCouponTaskList(request);
    }

    /**
     * Add a coupon sending task
     */
    @RequestMapping(value = "/addSendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addSendCouponTask(HttpServletRequest request) {
        return couponManagementService.addSendCouponTask(request);
    }

    /**
     * Edit a coupon sending task
     */
    @RequestMapping(value = "/editSendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editSendCouponTask(HttpServletRequest request) {
        return couponManagementService.editSendCouponTask(request);
    }

    /**
     * Delete a coupon sending task
     */
    @RequestMapping(value = "/delSendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delSendCouponTask(HttpServletRequest request) {
        return couponManagementService.delSendCouponTask(request);
    }

    /**
     * Run a coupon sending task
     */
    @RequestMapping(value = "/sendCouponTask", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendCouponTask(HttpServletRequest request) {
        return couponManagementService.sendCouponTask(request);
    }

    /**
     * Send the coupons of one task
     */
    @RequestMapping(value = "/sendCouponJob", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendCouponJob(HttpServletRequest request) {
        return couponManagementService.sendCouponJob(request);
    }

    /**
     * Coupon records
     */
    @RequestMapping(value = "/couponRecordList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse couponRecordList(HttpServletRequest request) {
        return couponManagementService.couponRecordList(request);
    }

    /**
     * Delete a coupon record
     */
    @RequestMapping(value = "/delCouponRecord", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delCouponRecord(HttpServletRequest request) {
        return couponManagementService.delCouponRecord(request);
    }
}
