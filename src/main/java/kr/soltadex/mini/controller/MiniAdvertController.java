/*
 * Serves advert coupon data under /mini/advert across two services: the two read endpoints go to
 * AdvertService and the claim endpoint goes to CouponManagementService. Each handler passes the
 * raw HttpServletRequest through and returns the service's DataResponse as is.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.AdvertService;
import kr.soltadex.mini.service.CouponManagementService;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/mini/advert")
@RestController
@CrossOrigin
public class MiniAdvertController {

    @Autowired
    AdvertService advertService;

    @Autowired
    CouponManagementService couponManagementService;


    /**
     * 广告卡券信息
     */
    @RequestMapping(value = "/queryByType", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryByType(HttpServletRequest request) {
        // The path name and the service method differ, since /queryByType is served by queryOne.
        // Trace it under that name.
        return advertService.queryOne(request);
    }

    /**
     * 获取广告卡券数据
     */
    @RequestMapping(value = "/query", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse query(HttpServletRequest request) {
        return advertService.query(request);
    }

    /**
     * 领取广告卡券
     */
    @RequestMapping(value = "/sendCoupon", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse sendCoupon(HttpServletRequest request) {
        // Claiming is handed to CouponManagementService.sendAdvertCoupon rather than
        // AdvertService, so any rules for issuing the coupon live there.
        return couponManagementService.sendAdvertCoupon(request);
    }
}
