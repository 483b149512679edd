package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 小程序会员收藏商品service
 */
public interface MiniProductCollectionService {
    /**
     * 收藏
     * @param dataRequest
     * @return
     */
    DataResponse collectProduct(DataRequest dataRequest);
    /**
     * 取消收藏
     * @param request
     * @return
     */
    DataResponse cancelCollectProduct(HttpServletRequest request);
    /**
     * 收藏夹列表
     * @param dataRequest
     * @return
     */
    DataResponse favorites(DataRequest dataRequest);

}
