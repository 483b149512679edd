package kr.soltadex.mini.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 小程序会员收藏文章service
 */
public interface MiniMaterialService {
    /**
     * 收藏文章
     * @param dataRequest
     * @return
     */
    DataResponse collectMaterial(DataRequest dataRequest);
    /**
     * 取消收藏文章
     * @param dataRequest
     * @return
     */
    DataResponse cancelCollectMaterial(DataRequest dataRequest);
    /**
     * 收藏夹列表
     * @param dataRequest
     * @return
     */
    DataResponse favorites(DataRequest dataRequest);
    /**
     * 首页
     * @param dataRequest
     * @return
     */
    DataResponse homePage(DataRequest dataRequest);
    /**
     * 详情
     * @param dataRequest
     * @return
     */
    DataResponse materialDetail(DataRequest dataRequest);

}
