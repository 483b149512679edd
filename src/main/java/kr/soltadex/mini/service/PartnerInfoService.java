package kr.soltadex.mini.service;

import kr.soltadex.business.entity.associate.mini.PartnerInfo;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * kr.soltadex.mini.service
 */
public interface PartnerInfoService {

    /**
     * 查询合伙人信息
     *
     * @param dataRequest
     * @return
     */
    DataResponse queryPartnerHome(DataRequest dataRequest);

    /**
     * 查询邀请卡
     *
     * @param dataRequest
     * @return
     */
    DataResponse inviteCardQuery(DataRequest dataRequest);

    /**
     * 招募信息 查询
     *
     * @param dataRequest
     * @return
     */
    DataResponse recruitPostQuery(DataRequest dataRequest);

    /**
     * 邀请的前十名
     * @param dataRequest
     * @return
     */
    DataResponse statisticsInvite(DataRequest dataRequest);

    /**
     * 计算合伙人累积佣金，单位分
     *
     * @param partnerInfo
     * @return
     */
    double totalCashAmount(PartnerInfo partnerInfo);

    /**
     * Looks up by open id, whereas totalCashAmount takes a loaded PartnerInfo; both return a
     * double.
     */
    double totalCanCommission(String openId);
}
