/*
 * Declares the coupon management operations; every method returns a DataResponse, and all but one
 * take the servlet request.
 */
package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 优惠券管理接口
 */
public interface CouponManagementService {

    DataResponse couponTypeList(HttpServletRequest request);

    DataResponse getCorpProducts(HttpServletRequest request);

    DataResponse sendCouponTaskList(HttpServletRequest request);

    DataResponse addSendCouponTask(HttpServletRequest request);

    DataResponse editSendCouponTask(HttpServletRequest request);

    DataResponse delSendCouponTask(HttpServletRequest request);

    DataResponse sendCouponTask(HttpServletRequest request);

    DataResponse sendCouponJob(HttpServletRequest request);

    DataResponse couponRecordList(HttpServletRequest request);

    DataResponse delCouponRecord(HttpServletRequest request);

    DataResponse searchCouponPoint(HttpServletRequest request);

    /**
     * The only method here that takes an uploaded MultipartFile instead of the servlet request, so
     * it receives no request parameters alongside the file.
     */
    DataResponse inputCouponProduct(MultipartFile file);

    DataResponse sendAdvertCoupon(HttpServletRequest request);

}
