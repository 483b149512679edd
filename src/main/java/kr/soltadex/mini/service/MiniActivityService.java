/*
 * Declares mini-program activity operations: most take a DataRequest, while updateReservation and
 * verfityActivity take the servlet request. getAppointmentByProduct returns a String from a mini
 * appid and a product id.
 */
package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 小程序活动服务
 */
public interface MiniActivityService {

    DataResponse activityList(DataRequest dataRequest);

    DataResponse activityDetail(DataRequest dataRequest);

    DataResponse createAppointmentRecord(DataRequest dataRequest);

    DataResponse recordsByVip(DataRequest dataRequest);

    DataResponse recordsInfo(DataRequest dataRequest);

    DataResponse changeRecord(DataRequest dataRequest);

    /**
     * Returns a plain String rather than a DataResponse, so callers get no response wrapper.
     */
    String getAppointmentByProduct(String miniAppid, String productId);

    DataResponse updateReservation(HttpServletRequest request);

    DataResponse verfityActivity(HttpServletRequest request);
}
