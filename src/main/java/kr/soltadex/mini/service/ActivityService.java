/*
 * Declares the activity operations. Most methods take the servlet request or a JSONObject and
 * return a DataResponse. A few helpers return plain values instead: String, DBObject, Activity,
 * int, JSONObject or JSONArray. No shared state and no call order are fixed at this level, so each
 * implementation decides how its input is read.
 */
package kr.soltadex.mini.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.activity.Activity;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 活动service
 */
public interface ActivityService {


    /**
     * Takes a JSONObject rather than the servlet request; removeActivity and editActivity take the
     * same kind of input.
     */
    DataResponse addActivity(JSONObject dataJson);

    DataResponse activityList(HttpServletRequest request);

    DataResponse activityInfo(HttpServletRequest request);

    DataResponse removeActivity(JSONObject dataJson);

    DataResponse editActivity(JSONObject dataJson);

    DataResponse getChildTeamByProduct(HttpServletRequest request);

    DataResponse terminate(HttpServletRequest request);

    DataResponse setShow(HttpServletRequest request);

    /**
     * The only activity method here that takes a DataRequest instead of the servlet request.
     */
    DataResponse activityListByTeam(DataRequest dataRequest);

    DataResponse activityInfoByTeam(HttpServletRequest request);

    DataResponse activityInfoByVip(HttpServletRequest request);

    DataResponse joinRecordsByVip(HttpServletRequest request);

    DataResponse recordInfoByVip(HttpServletRequest request);

    DataResponse recordInfoByOrder(HttpServletRequest request);

    DataResponse checkActivityOrder(HttpServletRequest request);

    DataResponse createActivityJoinRecord(HttpServletRequest request);

    DataResponse applyTeam(HttpServletRequest request);

    /**
     * Returns a String rather than a DataResponse, built from a vipInfo JSONObject.
     */
    String processFansInfo(JSONObject vipInfo);

    /**
     * Combines a url with a JSONObject of params and a primitive isAuth flag, and returns a
     * String.
     */
    String getShareUrl(String url, JSONObject params, boolean isAuth);

    /**
     * Returns the raw stored document; the overload below returns an Activity entity and takes an
     * extra isAuth flag.
     */
    DBObject getActivityById(String activityId);

    Activity getActivityById(String activityId, boolean isAuth);

    /**
     * Returns a plain int count, computed from activityId and an activity document the caller has
     * already loaded.
     */
    int getSuccessPeople(String activityId, DBObject activity);

    JSONObject getVipidByOpenid(JSONObject vipInfo);

    DataResponse bingVip(HttpServletRequest request);

    /**
     * Takes a JSONArray of products for one activityId and returns a JSONArray rather than a
     * DataResponse.
     */
    JSONArray getSeckillSales(JSONArray products, String activityId);
}
