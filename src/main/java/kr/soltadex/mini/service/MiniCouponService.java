/*
 * Declares four coupon operations for the mini program, each taking the servlet request and
 * returning a DataResponse.
 */
package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataResponse;

/**
 * 小程序优惠券服务
 */
public interface MiniCouponService {

    DataResponse couponList(HttpServletRequest request);

    DataResponse usePoint(HttpServletRequest request);

    DataResponse queryCoupon(HttpServletRequest request);

    DataResponse getCoupon(HttpServletRequest request);
}
