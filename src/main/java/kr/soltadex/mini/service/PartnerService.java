package kr.soltadex.mini.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * Both operations take a DataRequest and report back through a DataResponse.
 */
public interface PartnerService {

    /**
     * 新增待开通合伙人
     * @param dataRequest
     * @return
     */
    DataResponse addPartner(DataRequest dataRequest);

    /**
     * 传递上级合伙人
     * @param dataRequest
     * @return
     */
    DataResponse addAssociateInvitate(DataRequest dataRequest);

}
