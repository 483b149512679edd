package kr.soltadex.mini.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * Desc: 我的合伙人
 */
public interface MyPartnersService {
    /**
     * 合伙人信息
     * @param dataRequest
     * @return
     */
    DataResponse myPartners(DataRequest dataRequest);


    /**
     * 我的合伙人列表
     * @param dataRequest
     * @return
     */
    DataResponse myPartnersList(DataRequest dataRequest);

    /**
     * 合伙人订单列表
     * @param dataRequest
     * @return
     */
    DataResponse partnerOrderList(DataRequest dataRequest);
}
