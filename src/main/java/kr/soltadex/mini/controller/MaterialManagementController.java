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

    @Autowired
    MaterialManagementService materialManagementService;

    /**
     * Materials
     */
    @RequestMapping(value = "/materialList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse materialList(@RequestBody DataRequest dataRequest) {
        return materialManagementService.materialList(dataRequest);
    }

    /**
     * Materials of a team
     */
    @RequestMapping(value = "/teamMaterialList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse teamMaterialList(HttpServletRequest request) {
        return materialManagementService.teamMaterialList(request);
    }

    /**
     * Mass sends of the last half year (personal)
     */
    @RequestMapping(value = "/corpGroups", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse corpGroups(HttpServletRequest request) {
        return materialManagementService.corpGroups(request);
    }

    /**
     * Mass sends of the company
     */
    @RequestMapping(value = "/corpGroupList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse corpGroupList(HttpServletRequest request) {
        return materialManagementService.corpGroupList(request);
    }

    /**
     * Mass sends of the last half year (team)
     */
    @RequestMapping(value = "/teamGroups", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse teamGroups(HttpServletRequest request) {
        return materialManagementService.teamGroups(request);
    }

    /**
     * Show or hide an article
     */
    @RequestMapping(value = "/setAppShow", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse setAppShow(HttpServletRequest request) {
        return materialManagementService.setAppShow(request);
    }

    /**
     * Push articles
     */
    @RequestMapping(value = "/pushArticles", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse pushArticles(HttpServletRequest request) {
        return materialManagementService.pushArticles(request);
    }

    /**
     * Mass-send articles
     */
    @RequestMapping(value = "/massSendArticles", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse massSendArticles(HttpServletRequest request) {
        return materialManagementService.massSendArticles(request);
    }

    /**
     * Publish to moments
     */
    @RequestMapping(value = "/publishMoments", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse publishMoments(HttpServletRequest request) {
        return materialManagementService.publishMoments(request);
    }

    /**
     * Moments list
     */
    @RequestMapping(value = "/wechatMomentsList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse wechatMomentsList(HttpServletRequest request) {
        return materialManagementService.wechatMomentsList(request);
    }

    /**
     * Delete a moment
     */
    @RequestMapping(value = "/wechatMomentsDel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse wechatMomentsDel(HttpServletRequest request) {
        return materialManagementService.wechatMomentsDel(request);
    }
}
