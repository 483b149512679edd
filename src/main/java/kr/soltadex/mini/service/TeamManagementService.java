/*
 * Declares team operations, mostly request-based and returning a DataResponse. Batch member moves
 * take a DataRequest, and two calls take plain ids instead of a request.
 */
package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 小组服务接口
 */
public interface TeamManagementService {

    DataResponse getTeamsByPage(HttpServletRequest request);

    DataResponse getTeamInfo(HttpServletRequest request);

    DataResponse editPaymentAccount(HttpServletRequest request);

    DataResponse delPaymentAccount(HttpServletRequest request);

    /**
     * Takes an uploaded file beside the request, the only file-based method in this interface.
     */
    DataResponse luploadCertificate(HttpServletRequest request, MultipartFile file);

    DataResponse outputTeams(HttpServletRequest request);

    DataResponse getTeamsAll(HttpServletRequest request);

    DataResponse getBankrollFlowList(HttpServletRequest request);

    DataResponse applyTeamList(HttpServletRequest request);

    DataResponse passApplyTeam(HttpServletRequest request);

    DataResponse rejectApplyTeam(HttpServletRequest request);

    DataResponse removeApplyTeam(HttpServletRequest request);

    /**
     * Adding members to a team and removing them in batch both take a DataRequest rather than the
     * servlet request.
     */
    DataResponse batchAddMembersIntoTeam(DataRequest dataRequest);

    DataResponse batchAddMembersLeaveTeam(DataRequest dataRequest);

    /**
     * Takes just a user id, so it can be called where no servlet request is available.
     */
    DataResponse userAddTeam(String userId);

    /**
     * Takes the corp code and store id directly rather than reading them from a request.
     */
    DataResponse storeAddTeam(String corpCode, String storeId);
}
