/*
 * Serves store-related mini-program endpoints under /mini/store: store lists and details, province
 * and city lookups, nearby stores, store visits, store jobs and user-store queries. Every handler
 * ends in a StoreService call, and most return that call's DataResponse directly. storeInfo
 * extracts store_id itself and passes null as the first argument. queryAllCity and
 * queryAllProvince receive plain JSON arrays from the service and wrap them into a success
 * response in the controller.
 */
package kr.soltadex.mini.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.StoreService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * ClassName:MiniStoreController
 *
 */
@RequestMapping("/mini/store")
@RestController
@CrossOrigin
public class MiniStoreController {
    /**
     * This is the controller's only dependency; every route reaches StoreService, either directly
     * or before building the response.
     */
    @Autowired
    StoreService storeService;
    /**
     * 小程序查询门店列表
     * @param request
     * @return kr.soltadex.starter.model.DataResponse
     */
    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryList(HttpServletRequest request) {

        return storeService.queryListByPage(request);
    }

    @RequestMapping(value = "/info", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse storeInfo(HttpServletRequest request) {

        // The body is read manually because the handler takes HttpServletRequest. fastjson's
        // getString returns null for a missing store_id, and that null is passed on.
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String store_id = data.getString("store_id");
        // The first argument is always null from this route.
        return storeService.storeInfo(null , store_id);
    }

    /**
     * 根据默认仓库，查市
     * @param request
     * @return kr.soltadex.starter.model.DataResponse
     */
    @RequestMapping(value = "/queryAllCity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryAllCity(@RequestBody DataRequest request) {

        // The service returns a bare JSONArray, so this handler builds the envelope: data.city
        // holds the array, with status SUCCESS and code 0. There is no failure path, so the same
        // success reply goes out whatever the array holds, including null.
        JSONArray array = storeService.queryAllCity(request);

        JSONObject data = new JSONObject();
        data.put("city", array);

        // 返回结果
        return new DataResponse().setData(data).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 根据默认仓库，查省
     * @param request
     * @return kr.soltadex.starter.model.DataResponse
     */
    @RequestMapping(value = "/queryAllProvince", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryAllProvince(@RequestBody DataRequest request) {

        // Uses the same envelope as queryAllCity, with the array under data.province instead of
        // data.city.
        JSONArray array = storeService.queryAllProvince(request);

        JSONObject data = new JSONObject();
        data.put("province", array);

        // 返回结果
        return new DataResponse().setData(data).setStatus(Status.SUCCESS).setCode("0");
    }
    /**
     * 应聘加入达人
     * @return kr.soltadex.starter.model.DataResponse
     */
    @RequestMapping(value = "/storeJob", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse storeJob(HttpServletRequest request) {
        return storeService.storeJob(request);
    }

    /**
     * 小程序查寻附近门店根据接口
     * @param request
     * @return
     */
    @RequestMapping(value = "/queryNearStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryNearStore(@RequestBody DataRequest request) {

        return storeService.queryNearStore(request);
    }

    /**
     * The visitStore, modVisit, cancelVisit and queryVisit routes each call the StoreService
     * method of the same name with the bound DataRequest.
     */
    @RequestMapping(value = "/visitStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse visitStore(@RequestBody DataRequest request) {
        return storeService.visitStore(request);
    }
    @RequestMapping(value = "/modVisit", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modVisit(@RequestBody DataRequest request) {
        return storeService.modVisit(request);
    }
    @RequestMapping(value = "/cancelVisit", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse cancelVisit(@RequestBody DataRequest request) {
        return storeService.cancelVisit(request);
    }
    @RequestMapping(value = "/queryVisit", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryVisit(@RequestBody DataRequest request) {
        return storeService.queryVisit(request);
    }
    @RequestMapping(value = "/queryStoreCity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryStoreCity(@RequestBody DataRequest request) {
        return storeService.queryStoreCity(request);
    }
    /**
     * 门店查询
     * @param request
     * @return
     */
    @RequestMapping(value = "/queryStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryStore(@RequestBody DataRequest request) {
        return storeService.queryStore(request);
    }
    @RequestMapping(value = "/userStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse userStore(@RequestBody DataRequest request) {
        return storeService.userStore(request);
    }
}
