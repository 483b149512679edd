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

    @Autowired
    ActivityService activityService;

    /**
     * Create an activity
     */
    @RequestMapping(value = "/addActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addActivity(@RequestBody DataRequest dataRequest) {
        return activityService.addActivity(dataRequest.getData());
    }

    /**
     * Activity detail
     */
    @RequestMapping(value = "/activityInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityInfo(HttpServletRequest request) {
        return activityService.activityInfo(request);
    }

    /**
     * Edit an activity
     */
    @RequestMapping(value = "/editActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editActivity(@RequestBody DataRequest dataRequest) {
        return activityService.editActivity(dataRequest.getData());
    }

    /**
     * Remove activities
     */
    @RequestMapping(value = "/removeActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeActivity(@RequestBody DataRequest dataRequest) {
        return activityService.removeActivity(dataRequest.getData());
    }

    /**
     * End an activity
     */
    @RequestMapping(value = "/terminate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse terminate(HttpServletRequest request) {
        return activityService.terminate(request);
    }

    /**
     * Show or hide an activity
     */
    @RequestMapping(value = "/setShow", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse setShow(HttpServletRequest request) {
        return activityService.setShow(request);
    }

    /**
     * Child teams for an activity's products
     */
    @RequestMapping(value = "/getChildTeamByProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getChildTeamByProduct(HttpServletRequest request) {
        return activityService.getChildTeamByProduct(request);
    }

    /**
     * Activities of a team
     */
    @RequestMapping(value = "/activityListByTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityListByTeam(@RequestBody DataRequest dataRequest) {
        return activityService.activityListByTeam(dataRequest);
    }

    /**
     * Activity detail for a team
     */
    @RequestMapping(value = "/activityInfoByTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityInfoByTeam(HttpServletRequest request) {
        return activityService.activityInfoByTeam(request);
    }

    /**
     * Activity detail for a member
     */
    @RequestMapping(value = "/activityInfoByVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse activityInfoByVip(HttpServletRequest request) {
        return activityService.activityInfoByVip(request);
    }

    /**
     * Join records of a member
     */
    @RequestMapping(value = "/joinRecordsByVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse joinRecordsByVip(HttpServletRequest request) {
        return activityService.joinRecordsByVip(request);
    }

    /**
     * Join record detail of a member
     */
    @RequestMapping(value = "/recordInfoByVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recordInfoByVip(HttpServletRequest request) {
        return activityService.recordInfoByVip(request);
    }

    /**
     * Join record of an order
     */
    @RequestMapping(value = "/recordInfoByOrder", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recordInfoByOrder(HttpServletRequest request) {
        return activityService.recordInfoByOrder(request);
    }

    /**
     * Check an activity order
     */
    @RequestMapping(value = "/checkActivityOrder", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse checkActivityOrder(HttpServletRequest request) {
        return activityService.checkActivityOrder(request);
    }

    /**
     * Join an activity
     */
    @RequestMapping(value = "/createActivityJoinRecord", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createActivityJoinRecord(HttpServletRequest request) {
        return activityService.createActivityJoinRecord(request);
    }

    /**
     * Apply to a team through an activity
     */
    @RequestMapping(value = "/applyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse applyTeam(HttpServletRequest request) {
        return activityService.applyTeam(request);
    }

    /**
     * Bind a member
     */
    @RequestMapping(value = "/bingVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse bingVip(HttpServletRequest request) {
        return activityService.bingVip(request);
    }
}
