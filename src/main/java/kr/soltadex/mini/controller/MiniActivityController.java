/*
 * Exposes the activity and appointment-record operations under /mini as POST endpoints, each
 * handing its input straight to MiniActivityService and returning that service's DataResponse
 * unchanged. The first six bind a JSON body to DataRequest through Spring. updateReservation and
 * verfityActivity pass the raw HttpServletRequest, so the service reads their parameters itself.
 * Nothing is held here beyond the injected service.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.MiniActivityService;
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
 * Shares the /mini prefix with MiniCouponController, so a new path here must not repeat one there,
 * because Spring rejects ambiguous mappings at startup.
 */
@RequestMapping("/mini")
@RestController
@CrossOrigin
public class MiniActivityController {
    @Autowired
    MiniActivityService miniActivityService;

    /**
     * 活动列表
     */
    @RequestMapping(value = "/activityList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityList(@RequestBody DataRequest dataRequest) {
        // Spring needs a readable JSON body for @RequestBody, so a missing or malformed body is
        // turned away with a client error before the service is reached.
        return miniActivityService.activityList(dataRequest);
    }

    /**
     * 活动详情
     */
    @RequestMapping(value = "/activityDetail", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityDetail(@RequestBody DataRequest dataRequest) {
        return miniActivityService.activityDetail(dataRequest);
    }

    /**
     * 新增预约活动记录
     */
    @RequestMapping(value = "/createAppointmentRecord", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createAppointmentRecord(@RequestBody DataRequest dataRequest) {
        return miniActivityService.createAppointmentRecord(dataRequest);
    }

    /**
     * 查询会员相关预约记录列表
     */
    @RequestMapping(value = "/recordsByVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recordsByVip(@RequestBody DataRequest dataRequest) {
        return miniActivityService.recordsByVip(dataRequest);
    }

    /**
     * 查询预约活动记录详情
     */
    @RequestMapping(value = "/recordsInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recordsInfo(@RequestBody DataRequest dataRequest) {
        return miniActivityService.recordsInfo(dataRequest);
    }

    /**
     * 修改预约活动记录
     */
    @RequestMapping(value = "/changeRecord", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse changeRecord(@RequestBody DataRequest dataRequest) {
        return miniActivityService.changeRecord(dataRequest);
    }

    /**
     * 后台修改预约记录
     */
    @RequestMapping(value = "/updateReservation", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse updateReservation(HttpServletRequest request) {
        // Unlike the record endpoints above, the whole servlet request is passed on, so body or
        // parameter parsing happens inside the service.
        return miniActivityService.updateReservation(request);
    }

    /**
     * 核销预约活动
     */
    @RequestMapping(value = "/verfityActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse verfityActivity(HttpServletRequest request) {
        // Takes the raw request like updateReservation. The path string is the public URL, so
        // renaming it means updating every caller.
        return miniActivityService.verfityActivity(request);
    }
}
