/*
 * Answers POST calls under /team from any origin. Each call goes to the team service, and the
 * service's DataResponse is returned as JSON. Most handlers pass the raw HttpServletRequest with
 * the body unread. The certificate upload adds a multipart file, and the two batch member calls
 * bind a JSON DataRequest through Jackson. The controller adds no checks of its own, so callers
 * see either the service's answer or, for a ServiceException or CommonException, the failed
 * DataResponse that ServiceExceptionHandler builds.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.TeamManagementService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Back-office teams, payment accounts, applications and members; each handler forwards to TeamManagementService.
 */
@RequestMapping("/team")
@RestController
@CrossOrigin
public class TeamManagementController {

    /**
     * Field-injected; the controller holds nothing else between calls.
     */
    @Autowired
    TeamManagementService teamManagementService;

    /**
     * 分页查询团队
     */
    @RequestMapping(value = "/getTeamsByPage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getTeamsByPage(HttpServletRequest request) {
        // The body stays unread, so the service can parse it once with getRequestPayload. That
        // method caches the result on the request and fills login ids from the session when the
        // body lacks login_user_id.
        return teamManagementService.getTeamsByPage(request);
    }

    /**
     * 查询代理团队（会员详情）
     */
    @RequestMapping(value = "/getTeamsAll", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getTeamsAll(HttpServletRequest request) {
        return teamManagementService.getTeamsAll(request);
    }

    /**
     * 获取团队信息
     */
    @RequestMapping(value = "/getTeamInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getTeamInfo(HttpServletRequest request) {
        return teamManagementService.getTeamInfo(request);
    }

    /**
     * 团队导出excel
     */
    @RequestMapping(value = "/outputTeams", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputTeams(HttpServletRequest request) {
        // Only the request is passed on, not an HttpServletResponse, so the export is returned
        // within the DataResponse JSON from this handler.
        return teamManagementService.outputTeams(request);
    }

    /**
     * 修改收款渠道
     */
    @RequestMapping(value = "/editPaymentAccount", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editPaymentAccount(HttpServletRequest request) {
        return teamManagementService.editPaymentAccount(request);
    }

    /**
     * 删除收款渠道
     */
    @RequestMapping(value = "/delPaymentAccount", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delPaymentAccount(HttpServletRequest request) {
        return teamManagementService.delPaymentAccount(request);
    }

    /**
     * 上传证书
     */
    @RequestMapping(value = "/luploadCertificate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse luploadCertificate(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        // The certificate must come as a multipart part named file; the part is required, so
        // Spring refuses the call without it before the service runs.
        return teamManagementService.luploadCertificate(request, file);
    }

    /**
     * 查询流水数据
     */
    @RequestMapping(value = "/getBankrollFlowList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getBankrollFlowList(HttpServletRequest request) {
        return teamManagementService.getBankrollFlowList(request);
    }

    /**
     * 入团申请列表
     */
    @RequestMapping(value = "/applyTeamList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse applyTeamList(HttpServletRequest request) {
        return teamManagementService.applyTeamList(request);
    }

    /**
     * 通过入团申请
     */
    @RequestMapping(value = "/passApplyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse passApplyTeam(HttpServletRequest request) {
        // Approving, rejecting and removing an application are separate paths with the same
        // binding; the path the client posts to is the only thing that selects the action.
        return teamManagementService.passApplyTeam(request);
    }

    /**
     * 驳回入团申请
     */
    @RequestMapping(value = "/rejectApplyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse rejectApplyTeam(HttpServletRequest request) {
        return teamManagementService.rejectApplyTeam(request);
    }

    /**
     * 删除入团申请
     */
    @RequestMapping(value = "/removeApplyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeApplyTeam(HttpServletRequest request) {
        return teamManagementService.removeApplyTeam(request);
    }

    /**
     * 工会中心：人员入团接口
     */
    @RequestMapping(value = "/batchAddMembersIntoTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse batchAddMembersIntoTeam(@RequestBody DataRequest dataRequest) {
        // Jackson-bound: login ids come only from the JSON body, and a missing or null data field
        // leaves DataRequest.data null.
        return teamManagementService.batchAddMembersIntoTeam(dataRequest);
    }

    /**
     * 工会中心：人员离团接口
     */
    @RequestMapping(value = "/batchAddMembersLeaveTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse batchAddMembersLeaveTeam(@RequestBody DataRequest dataRequest) {
        return teamManagementService.batchAddMembersLeaveTeam(dataRequest);
    }
}
