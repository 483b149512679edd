package kr.soltadex.mini.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 *  小程序会员业务
 */
public interface MiniVipService {
    /**
     * 会员导入
     * @param dataRequest
     * @return
     */
    DataResponse vipBind(DataRequest dataRequest);

    /**
     * 绑定公众号会员
     *      通过小程序报文绑定公众号会员
     * @param dataRequest
     * @return
     */
    DataResponse vipBindMini(DataRequest dataRequest);

    /**
     * 会员详情
     * @param dataRequest
     * @return
     */
	DataResponse vipInfo(DataRequest dataRequest);

    /**
     * 会员信息修改
     * @param dataRequest
     * @return
     */
	DataResponse editVip(DataRequest dataRequest);

    /**
     * 扫码 查询会员信息
     * @param dataRequest
     * @return
     */
    DataResponse getSceneValue(DataRequest dataRequest);

    /**
     * 获取小程序 并且是至少已授权一个如果有多个返回第一个
     * @param miniAppid
     * @return
     */
    String getMiniCorp(String miniAppid);

    /**
     * 获取 公司小程序拥有 小组
     * @param miniAppid
     * @param teamId
     * @return
     */
    String getCorpTeamLeader(String miniAppid, String teamId);

    /**
     *  用小程序的corpId 获取对应的公司小程序会员优惠券
     * @param dataRequest
     * @return
     */
    DataResponse getVipCouponList(DataRequest dataRequest);

    /**
     * 用来更新公司 对应的 小程序 会员ID
     * @param dataRequest
     * @return
     */
    DataResponse modify(DataRequest dataRequest);

    /**
     * 获取会员下的消费记录
     * @param dataRequest
     * @return
     */
    DataResponse getConsumeRecords(DataRequest dataRequest);

    /**
     * 获取会员下的积分记录 pointRecord
     * @param dataRequest
     * @return
     */
    DataResponse getPointsRecords(DataRequest dataRequest);
    /**
     * 获取会员信息
     * @param dataRequest
     * @return
     */
    DataResponse getUserInfo(DataRequest dataRequest);
    /**
     * 绑定用户
     * @param dataRequest
     * @return
     */
    DataResponse bingUser(DataRequest dataRequest);
    /**
     * 更换用户
     * @param dataRequest
     * @return
     */
    DataResponse changeUser(DataRequest dataRequest);
    /**
     * 积分转赠
     * @param dataRequest
     * @return
     */
    DataResponse transfer(DataRequest dataRequest);
    /**
     * 积分转赠记录
     * @param dataRequest
     * @return
     */
    DataResponse transferRedcordList(DataRequest dataRequest);
    /**
     * 我的邀请
     * @param dataRequest
     * @return
     */
    DataResponse inviteRecordList(DataRequest dataRequest);
    /**
     * 首次完善手机号
     * @param request
     * @return
     */
    DataResponse subMessage(DataRequest request);

    /**
     * 合伙人信息 小程序端
     * @param request
     * @return
     */
    DataResponse partnerInfo(DataRequest request);
}
