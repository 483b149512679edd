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

    @Autowired
    PartnerOperationService partnerOperationService;

    /**
     * Save partner operation settings
     */
    @RequestMapping(value = "/operationSave", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse operationSave(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.operationSave(dataRequest);
    }

    /**
     * Save recruiting steps
     */
    @RequestMapping(value = "/recruitSave", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recruitSave(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.recruitSave(dataRequest);
    }

    /**
     * Set recruiting steps
     */
    @RequestMapping(value = "/recruitSet", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recruitSet(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.recruitSet(dataRequest);
    }

    /**
     * Recruiting steps of the company
     */
    @RequestMapping(value = "/recruitSetQuery", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse recruitSetQuery(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.recruitSetQuery(dataRequest);
    }

    /**
     * Query a template
     */
    @RequestMapping(value = "/queryTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryTemplate(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.queryTemplate(dataRequest);
    }

    /**
     * Save a template
     */
    @RequestMapping(value = "/saveTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse saveTemplate(@RequestBody DataRequest dataRequest) {
        return partnerOperationService.saveTemplate(dataRequest);
    }
}
