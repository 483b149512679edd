/*
 * Declares adding and listing remarks, both read from the servlet request and answered with a
 * DataResponse.
 */
package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataResponse;

/**
 * 备注service
 */
public interface MiniRemarkService {

    DataResponse addRemark(HttpServletRequest request);

    DataResponse remarkList(HttpServletRequest request);
}
