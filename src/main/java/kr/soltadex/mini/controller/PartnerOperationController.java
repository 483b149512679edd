/*
 * Answers POST calls under /operation from any origin. Each call hands a Jackson-bound DataRequest
 * to the one service and returns its answer. No handler reads the session or the raw request, so
 * caller identity reaches the service only through fields in the JSON body.
 */
package kr.soltadex.mini.controller;

import kr.soltadex.mini.service.PartnerOperationService;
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
 * Back-office partner operations and recruiting; each handler forwards to PartnerOperationService.
 */
@RequestMapping("/operation")
@RestController
@CrossOrigin
public class PartnerOperationController {

    /**
     * Field-injected; the controller keeps no state beyond this reference.
     */
    @Autowired
    PartnerOperationService partnerOperationService;

    /**
     * 合伙人运营 保存
     */
    @RequestMapping(value = "/operationSave", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse operationSave(@RequestBody DataRequest dataRequest) {
        // A body without data, or with data set to null, leaves DataRequest.data null on this
        // path, since only getRequestPayload supplies an empty object; the service receives it
        // unchanged.
        return partnerOperationService.operationSave(dataRequest);
    }

    /**
     * 招募步骤设置 保存
     */
    @RequestMapping(value = "/recruitSave", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recruitSave(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.recruitSave(dataRequest);
    }

    /**
     * 招募步骤设置 设置
     */
    @RequestMapping(value = "/recruitSet", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recruitSet(@RequestBody DataRequest dataRequest) {
        // recruitSet and recruitSave reach different service methods with the same binding, and
        // the controller checks neither, so the client picks the action by the path alone.
        return partnerOperationService.recruitSet(dataRequest);
    }

    /**
     * 招募步骤查询(公司)
     */
    @RequestMapping(value = "/recruitSetQuery", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recruitSetQuery(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.recruitSetQuery(dataRequest);
    }

    /**
     * 模板查询
     */
    @RequestMapping(value = "/queryTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryTemplate(@RequestBody DataRequest dataRequest) {
        // Numbers inside data arrive as Jackson reads them: whole numbers as Integer or Long by
        // size, and fractions as Double.
        return partnerOperationService.queryTemplate(dataRequest);
    }

    /**
     * 保存模板
     */
    @RequestMapping(value = "/saveTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse saveTemplate(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.saveTemplate(dataRequest);
    }
}
