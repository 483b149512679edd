/*
 * Maps coupon listing, point deduction, owned-coupon lookup and point-to-coupon exchange under
 * /mini to MiniCouponService. Every handler forwards the raw HttpServletRequest and returns the
 * service's DataResponse without touching it, so request parsing and any validation belong to the
 * service.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.MiniCouponService;
import kr.soltadex.starter.model.DataResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Uses the same /mini prefix as MiniActivityController. Paths across both classes must stay
 * distinct, or Spring fails at startup with an ambiguous mapping.
 */
@RequestMapping("/mini")
@RestController
@CrossOrigin
public class MiniCouponController {

    private static final Logger log = LoggerFactory.getLogger(MiniCouponController.class);
    @Autowired
    MiniCouponService miniCouponService;

    /**
     * 优惠券列表
     */
    @RequestMapping(value = "/couponList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse couponList(HttpServletRequest request) {
        return miniCouponService.couponList(request);
    }

    /**
     * 积分抵扣
     */
    @RequestMapping(value = "/usePoint", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse usePoint (HttpServletRequest request) {
        // Both point operations, this one and getCoupon, are decided entirely in
        // MiniCouponService. This layer adds no checks of its own.
        return miniCouponService.usePoint(request);
    }

    /**
     * 我的卡券
     */
    @RequestMapping(value = "/queryCoupon", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryCoupon(HttpServletRequest request) {
        return miniCouponService.queryCoupon(request);
    }

    /**
     * 积分换券
     */
    @RequestMapping(value = "/getCoupon", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getCoupon (HttpServletRequest request){
        return miniCouponService.getCoupon(request);
    }
}
