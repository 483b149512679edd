/*
 * Declares four advert operations, each reading its input from the servlet request and answering
 * with a DataResponse.
 */
package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataResponse;

/**
 * 广告服务接口
 */
public interface AdvertService {

    DataResponse create(HttpServletRequest request);

    DataResponse queryOne(HttpServletRequest request);

    DataResponse query(HttpServletRequest request);

    DataResponse mod(HttpServletRequest request);
}
