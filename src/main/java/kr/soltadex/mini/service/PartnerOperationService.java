package kr.soltadex.mini.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * kr.soltadex.mini.service
 */
public interface PartnerOperationService {
    /**
     * 合伙人运营 保存
     * @param dataRequest
     * @return
     */
    DataResponse operationSave(DataRequest dataRequest);

    /**
     * 招募步骤设置 保存
     * @param dataRequest
     * @return
     */
    DataResponse recruitSave(DataRequest dataRequest);

    /**
     * 招募步骤设置 设置
     * @param dataRequest
     * @return
     */
    DataResponse recruitSet(DataRequest dataRequest);

    /**
     * 模板查询
     * @param dataRequest
     * @return
     */
    DataResponse queryTemplate(DataRequest dataRequest);

    /**
     * 保存模板
     * @param dataRequest
     * @return
     */
    DataResponse saveTemplate(DataRequest dataRequest);

    /**
     * 招募步骤设置 查询
     * @param dataRequest
     * @return
     */
    DataResponse recruitQuery(DataRequest dataRequest);

    /**
     * 合伙人运营 查询
     * @param dataRequest
     * @return
     */
    DataResponse operationQuery(DataRequest dataRequest);

    /**
     * 招募步骤查询(公司)
     * @param dataRequest
     * @return
     */
    DataResponse recruitSetQuery(DataRequest dataRequest);

}
