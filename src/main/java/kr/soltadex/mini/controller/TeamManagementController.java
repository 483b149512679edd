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

    @Autowired
    TeamManagementService teamManagementService;

    /**
     * Teams by page
     */
    @RequestMapping(value = "/getTeamsByPage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getTeamsByPage(HttpServletRequest request) {
        return teamManagementService.getTeamsByPage(request);
    }

    /**
     * All teams
     */
    @RequestMapping(value = "/getTeamsAll", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getTeamsAll(HttpServletRequest request) {
        return teamManagementService.getTeamsAll(request);
    }

    /**
     * Team detail
     */
    @RequestMapping(value = "/getTeamInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getTeamInfo(HttpServletRequest request) {
        return teamManagementService.getTeamInfo(request);
    }

    /**
     * Export teams
     */
    @RequestMapping(value = "/outputTeams", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputTeams(HttpServletRequest request) {
        return teamManagementService.outputTeams(request);
    }

    /**
     * Edit a payment account
     */
    @RequestMapping(value = "/editPaymentAccount", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editPaymentAccount(HttpServletRequest request) {
        return teamManagementService.editPaymentAccount(request);
    }

    /**
     * Delete a payment account
     */
    @RequestMapping(value = "/delPaymentAccount", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delPaymentAccount(HttpServletRequest request) {
        return teamManagementService.delPaymentAccount(request);
    }

    /**
     * Upload a payment certificate
     */
    @RequestMapping(value = "/luploadCertificate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse luploadCertificate(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        return teamManagementService.luploadCertificate(request, file);
    }

    /**
     * Fund flows
     */
    @RequestMapping(value = "/getBankrollFlowList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getBankrollFlowList(HttpServletRequest request) {
        return teamManagementService.getBankrollFlowList(request);
    }

    /**
     * Team applications
     */
    @RequestMapping(value = "/applyTeamList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse applyTeamList(HttpServletRequest request) {
        return teamManagementService.applyTeamList(request);
    }

    /**
     * Pass a team application
     */
    @RequestMapping(value = "/passApplyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse passApplyTeam(HttpServletRequest request) {
        return teamManagementService.passApplyTeam(request);
    }

    /**
     * Reject a team application
     */
    @RequestMapping(value = "/rejectApplyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse rejectApplyTeam(HttpServletRequest request) {
        return teamManagementService.rejectApplyTeam(request);
    }

    /**
     * Remove a team application
     */
    @RequestMapping(value = "/removeApplyTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeApplyTeam(HttpServletRequest request) {
        return teamManagementService.removeApplyTeam(request);
    }

    /**
     * Add members to a team
     */
    @RequestMapping(value = "/batchAddMembersIntoTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse batchAddMembersIntoTeam(@RequestBody DataRequest dataRequest) {
        return teamManagementService.batchAddMembersIntoTeam(dataRequest);
    }

    /**
     * Remove members from a team
     */
    @RequestMapping(value = "/batchAddMembersLeaveTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse batchAddMembersLeaveTeam(@RequestBody DataRequest dataRequest) {
        return teamManagementService.batchAddMembersLeaveTeam(dataRequest);
    }
}
