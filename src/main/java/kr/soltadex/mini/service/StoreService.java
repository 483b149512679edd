/*
 * Declares store operations: most take the servlet request or a DataRequest and return a
 * DataResponse. queryList, queryAllCity and queryAllProvince return a JSONArray instead. queryList
 * takes a prebuilt BasicDBObject query, and inputStore takes an uploaded file beside the request.
 */
package kr.soltadex.mini.service;

import com.alibaba.fastjson.JSONArray;
import com.mongodb.BasicDBObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 门店接口
 */
public interface StoreService {

    DataResponse storelist(HttpServletRequest request);

    DataResponse queryByPage(HttpServletRequest request);

    /**
     * Takes the store's _id or its store_id directly rather than a request.
     */
    DataResponse storeInfo(String id, String storeId);

    DataResponse addStore(HttpServletRequest request);

    DataResponse delStore(HttpServletRequest request);

    /**
     * The caller supplies the MongoDB query object itself, so the filter fields are the caller's
     * choice.
     */
    JSONArray queryList(BasicDBObject query);

    DataResponse queryListByPage(HttpServletRequest request);

    /**
     * City and province lookups return a JSONArray rather than a DataResponse, unlike
     * queryStoreCity.
     */
    JSONArray queryAllCity(DataRequest dataRequest);

    JSONArray queryAllProvince(DataRequest dataRequest);

    DataResponse advanceQuery(HttpServletRequest request);

    DataResponse storeJob(HttpServletRequest request);

    DataResponse queryNearStore(DataRequest dataRequest);

    DataResponse createMiniQrCode(HttpServletRequest request);

    /**
     * The visit, modify-visit, cancel-visit and query-visit calls all take a DataRequest and
     * return a DataResponse.
     */
    DataResponse  visitStore(DataRequest dataRequest);

    DataResponse modVisit(DataRequest dataRequest);

    DataResponse  cancelVisit(DataRequest dataRequest);

    DataResponse  queryVisit(DataRequest dataRequest);

    DataResponse queryStoreCity(DataRequest request);

    DataResponse queryStore(DataRequest dataRequest);

    DataResponse userStore(DataRequest dataRequest);

    DataResponse inputStore(HttpServletRequest request, MultipartFile file);

    DataResponse applyChildTeam(DataRequest dataRequest);

    /**
     * Request-based variant; TeamManagementService also has a storeAddTeam that takes a corp code
     * and a store id.
     */
    DataResponse storeAddTeam(HttpServletRequest request);
}
