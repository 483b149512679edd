/*
 * Answers POST calls under /store from any origin. Each call goes to the store service, and the
 * service's DataResponse is returned as JSON. Most handlers hand on the raw HttpServletRequest
 * with its body unread. applyChildTeam alone binds a JSON DataRequest, and inputStore adds a
 * multipart file. Exceptions of the two project types reach callers as a failed DataResponse via
 * ServiceExceptionHandler.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.StoreService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Back-office store administration; each handler forwards to StoreService.
 */
@RequestMapping("/store")
@RestController
@CrossOrigin
public class StoreController {

    /**
     * Field-injected; the controller keeps no state beyond it.
     */
    @Autowired
    StoreService storeService;

    /**
     * 门店列表
     */
    @RequestMapping(value = "/storelist", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse storelist(HttpServletRequest request) {
        // The body is left unread, so a service that reads it through getRequestPayload also gets
        // the session's user_id and corp_code as login ids when the body carries no login_user_id.
        return storeService.storelist(request);
    }

    /**
     * 创建和更新门店
     */
    @RequestMapping(value = "/addStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addStore(HttpServletRequest request) {
        return storeService.addStore(request);
    }

    /**
     * 删除门店
     */
    @RequestMapping(value = "/delStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delStore(HttpServletRequest request) {
        return storeService.delStore(request);
    }

    /**
     * 高级查询
     */
    @RequestMapping(value = "/advanceQuery", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse advanceQuery(HttpServletRequest request) {
        return storeService.advanceQuery(request);
    }

    /**
     * 门店二维码
     */
    @RequestMapping(value = "/createMiniQrCode", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createMiniQrCode(HttpServletRequest request) {
        return storeService.createMiniQrCode(request);
    }

    /**
     * 门店导入
     */
    @RequestMapping(value = "/inputStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputStore(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        // The file part is required and named file; without it Spring refuses the call before the
        // service runs.
        return storeService.inputStore(request, file);
    }

    /**
     * 申请子团队
     */
    @RequestMapping(value = "/applyChildTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse applyChildTeam(@RequestBody DataRequest dataRequest) {
        // Bound by Jackson instead, so here the login ids come only from the body and an absent
        // data field stays null.
        return storeService.applyChildTeam(dataRequest);
    }

    /**
     * 门店创建团队
     */
    @RequestMapping(value = "/storeAddTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse storeAddTeam(HttpServletRequest request) {
        return storeService.storeAddTeam(request);
    }
}
