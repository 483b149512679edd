/*
 * Answers POST calls under /associate from any origin. Each call goes to the partner-relation
 * service, and the service's DataResponse is returned as JSON. Four handlers bind the JSON body to
 * a DataRequest through Jackson, and the import takes a multipart file. A ServiceException or
 * CommonException from the service becomes a failed DataResponse in ServiceExceptionHandler.
 */
package kr.soltadex.mini.controller;

import kr.soltadex.mini.service.PartnerAssociateService;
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
 * Back-office partner relations; each handler forwards to PartnerAssociateService.
 */
@RequestMapping("/associate")
@RestController
@CrossOrigin
public class PartnerAssociateController {

    /**
     * Field-injected; the controller keeps no state beyond this reference.
     */
    @Autowired
    PartnerAssociateService partnerAssociateService;

    /**
     * 合伙人列表
     */
    @RequestMapping(value = "/listAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse listAssociate(@RequestBody DataRequest dataRequest) {
        // With @RequestBody the login ids come only from the JSON body, so the session values that
        // getRequestPayload would fill in are not applied on this path.
        return partnerAssociateService.listAssociate(dataRequest);
    }

    /**
     * 关系修改
     */
    @RequestMapping(value = "/updateAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse updateAssociate(@RequestBody DataRequest dataRequest) {
        return partnerAssociateService.updateAssociate(dataRequest);
    }

    /**
     * 合伙人关系删除
     */
    @RequestMapping(value = "/delAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delAssociate(@RequestBody DataRequest dataRequest) {
        return partnerAssociateService.delAssociate(dataRequest);
    }

    /**
     * 导入上级合伙人邀请码
     */
    @RequestMapping(value = "/importAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse importAssociate(@RequestParam("file") MultipartFile file) {
        // The part must be named file in a multipart/form-data POST; it is required by default, so
        // Spring refuses a request without it before the service runs.
        return partnerAssociateService.importAssociate(file);
    }

    /**
     * 导出上级合伙人邀请码
     */
    @RequestMapping(value = "/exportAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse exportAssociate(@RequestBody DataRequest dataRequest) {
        return partnerAssociateService.exportAssociate(dataRequest);
    }
}
