/*
 * Maps back-office material requests under /material to MaterialManagementService, with one POST
 * handler per service method of the same name and no logic of its own. materialList binds a JSON
 * body to DataRequest and passes it whole. Every other handler passes the raw HttpServletRequest,
 * so the service reads and checks the parameters. The returned DataResponse becomes the response
 * body, and @CrossOrigin allows calls from pages of other origins.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.MaterialManagementService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Back-office material (article) management; each handler forwards to MaterialManagementService.
 */
@RequestMapping("/material")
@RestController
@CrossOrigin
public class MaterialManagementController {

    /**
     * Injected by Spring through the field; the controller keeps no other state.
     */
    @Autowired
    MaterialManagementService materialManagementService;

    /**
     * 素材列表
     */
    @RequestMapping(value = "/materialList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse materialList(@RequestBody DataRequest dataRequest) {
        // The service gets the whole DataRequest, not just getData(). A missing or unreadable JSON
        // body is refused by Spring before this call.
        return materialManagementService.materialList(dataRequest);
    }

    /**
     * 小组素材列表
     */
    @RequestMapping(value = "/teamMaterialList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse teamMaterialList(HttpServletRequest request) {
        return materialManagementService.teamMaterialList(request);
    }

    /**
     * 半年内群发列表（个人）
     */
    @RequestMapping(value = "/corpGroups", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse corpGroups(HttpServletRequest request) {
        // corpGroups, corpGroupList and teamGroups are three separate paths to three service
        // methods. The controller never chooses between them, so a client picks the listing by the
        // path it calls.
        return materialManagementService.corpGroups(request);
    }

    /**
     * 群发消息列表（公司）
     */
    @RequestMapping(value = "/corpGroupList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse corpGroupList(HttpServletRequest request) {
        return materialManagementService.corpGroupList(request);
    }

    /**
     * 半年内群发列表（小组）
     */
    @RequestMapping(value = "/teamGroups", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse teamGroups(HttpServletRequest request) {
        return materialManagementService.teamGroups(request);
    }

    /**
     * 设置文章是否显示
     */
    @RequestMapping(value = "/setAppShow", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse setAppShow(HttpServletRequest request) {
        return materialManagementService.setAppShow(request);
    }

    /**
     * 推送文章
     */
    @RequestMapping(value = "/pushArticles", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse pushArticles(HttpServletRequest request) {
        return materialManagementService.pushArticles(request);
    }

    /**
     * 群发文章
     */
    @RequestMapping(value = "/massSendArticles", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse massSendArticles(HttpServletRequest request) {
        return materialManagementService.massSendArticles(request);
    }

    /**
     * 发表朋友圈
     */
    @RequestMapping(value = "/publishMoments", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse publishMoments(HttpServletRequest request) {
        return materialManagementService.publishMoments(request);
    }

    /**
     * 朋友圈列表
     */
    @RequestMapping(value = "/wechatMomentsList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse wechatMomentsList(HttpServletRequest request) {
        return materialManagementService.wechatMomentsList(request);
    }

    /**
     * 删除朋友圈
     */
    @RequestMapping(value = "/wechatMomentsDel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse wechatMomentsDel(HttpServletRequest request) {
        // Like the handlers above, this passes the raw request and returns the service's
        // DataResponse unchanged. Nothing here catches an exception thrown by the service, so
        // Spring's error handling deals with any failure.
        return materialManagementService.wechatMomentsDel(request);
    }
}
