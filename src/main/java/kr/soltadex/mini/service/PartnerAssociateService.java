package kr.soltadex.mini.service;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * kr.soltadex.mini.service
 * 合伙人关系
 */
public interface PartnerAssociateService {
    /**
     * 绑定某人才为合伙人邀请
     * @param dataRequest
     * @return
     */
    DataResponse addAssociate(DataRequest dataRequest);
    /**
     * 关系修改
     * @param dataRequest
     * @return
     */
    DataResponse updateAssociate(DataRequest dataRequest);
    /**
     * 合伙人列表
     * @param dataRequest
     * @return
     */
    DataResponse listAssociate(DataRequest dataRequest);
    /**
     * 合伙人关系删除
     * @param dataRequest
     * @return
     */
    DataResponse delAssociate(DataRequest dataRequest);
    /**
     * 导入上级合伙人邀请码
     * @param file
     * @return
     */
    DataResponse importAssociate(MultipartFile file);
    /**
     * 导出上级合伙人邀请码
     * @param dataRequest
     * @return
     */
    DataResponse exportAssociate(DataRequest dataRequest);

    /**
     * 该会员的上个合伙人信息
     * @param openId
     * @return
     */
    JSONObject getInfo(String openId);
}
