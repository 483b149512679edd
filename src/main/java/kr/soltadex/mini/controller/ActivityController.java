/*
 * Maps back-office activity requests under /activity to ActivityService, with one POST handler per
 * service method of the same name and no logic of its own. Handlers get their input in one of
 * three ways. Some bind a JSON body to DataRequest and pass only what getData() returns. One
 * passes the DataRequest whole. The rest hand over the raw HttpServletRequest and leave reading
 * the parameters to the service. Whatever DataResponse the service returns is written as the
 * response body, and @CrossOrigin lets pages from other origins call these endpoints.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.ActivityService;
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
 * Back-office activity management; each handler forwards to ActivityService.
 */
@RequestMapping("/activity")
@RestController
@CrossOrigin
public class ActivityController {

    /**
     * Injected by Spring through the field. The controller holds no other state, so every
     * handler's behaviour, including its checks and errors, lives in ActivityService.
     */
    @Autowired
    ActivityService activityService;

    /**
     * 新增活动
     */
    @RequestMapping(value = "/addActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addActivity(@RequestBody DataRequest dataRequest) {
        // Only what getData() returns reaches the service, and any other field of the DataRequest
        // stops here. A missing or unreadable JSON body is refused by Spring before this line
        // runs.
        return activityService.addActivity(dataRequest.getData());
    }

    /**
     * 活动详情
     */
    @RequestMapping(value = "/activityInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityInfo(HttpServletRequest request) {
        // The whole servlet request is handed on, so the service decides which parameters it reads
        // and how it checks them; nothing is bound or checked in this controller.
        return activityService.activityInfo(request);
    }

    /**
     * 修改活动
     */
    @RequestMapping(value = "/editActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editActivity(@RequestBody DataRequest dataRequest) {
        return activityService.editActivity(dataRequest.getData());
    }

    /**
     * 删除活动
     */
    @RequestMapping(value = "/removeActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeActivity(@RequestBody DataRequest dataRequest) {
        return activityService.removeActivity(dataRequest.getData());
    }

    /**
     * 终止活动
     */
    @RequestMapping(value = "/terminate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse terminate(HttpServletRequest request) {
        return activityService.terminate(request);
    }

    /**
     * 设置活动是否显示
     */
    @RequestMapping(value = "/setShow", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse setShow(HttpServletRequest request) {
        return activityService.setShow(request);
    }

    /**
     * 根据活动商品查询子团队
     */
    @RequestMapping(value = "/getChildTeamByProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getChildTeamByProduct(HttpServletRequest request) {
        return activityService.getChildTeamByProduct(request);
    }

    /**
     * 团队活动列表
     */
    @RequestMapping(value = "/activityListByTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityListByTeam(@RequestBody DataRequest dataRequest) {
        // Unlike addActivity, editActivity and removeActivity, this handler gives the service the
        // whole DataRequest rather than only getData(), so every field of the body is visible to
        // it.
        return activityService.activityListByTeam(dataRequest);
    }

    /**
     * 团队活动详情
     */
    @RequestMapping(value = "/activityInfoByTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityInfoByTeam(HttpServletRequest request) {
        return activityService.activityInfoByTeam(request);
    }

    /**
     * 会员活动详情
     */
    @RequestMapping(value = "/activityInfoByVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityInfoByVip(HttpServletRequest request) {
        return activityService.activityInfoByVip(request);
    }

    /**
     * 会员活动参与记录
     */
    @RequestMapping(value = "/joinRecordsByVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse joinRecordsByVip(HttpServletRequest request) {
        return activityService.joinRecordsByVip(request);
    }

    /**
     * 会员活动参与记录详情
     */
    @RequestMapping(value = "/recordInfoByVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recordInfoByVip(HttpServletRequest request) {
        return activityService.recordInfoByVip(request);
    }

    /**
     * 订单的活动参与记录
     */
    @RequestMapping(value = "/recordInfoByOrder", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recordInfoByOrder(HttpServletRequest request) {
        return activityService.recordInfoByOrder(request);
    }

    /**
     * 校验活动订单
     */
    @RequestMapping(value = "/checkActivityOrder", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse checkActivityOrder(HttpServletRequest request) {
        return activityService.checkActivityOrder(request);
    }

    /**
     * 新增活动参与记录
     */
    @RequestMapping(value = "/createActivityJoinRecord", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createActivityJoinRecord(HttpServletRequest request) {
        return activityService.createActivityJoinRecord(request);
    }

    /**
     * 活动订单申请入团
     */
    @RequestMapping(value = "/applyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse applyTeam(HttpServletRequest request) {
        return activityService.applyTeam(request);
    }

    /**
     * 绑定会员
     */
    @RequestMapping(value = "/bingVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse bingVip(HttpServletRequest request) {
        // The path and method name are bingVip, and clients must call it by that name. Only POST
        // is mapped, so Spring answers a request with any other method with 405, and the service
        // is never reached.
        return activityService.bingVip(request);
    }
}
