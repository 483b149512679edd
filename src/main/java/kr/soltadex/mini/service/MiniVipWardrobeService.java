package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataResponse;

/**
 * 会员衣橱
 */
public interface MiniVipWardrobeService {

    /**
     * 添加图片
     * @param request
     * @return
     */
    DataResponse addPic(HttpServletRequest request);

    /**
     * 删除图片
     * @param request
     * @return
     */
    DataResponse delPic(HttpServletRequest request);

    /**
     * 图片列表
     * @param request
     * @return
     */
    DataResponse picList(HttpServletRequest request);
}
