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

    @Autowired
    PartnerAssociateService partnerAssociateService;

    /**
     * Partners
     */
    @RequestMapping(value = "/listAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse listAssociate(@RequestBody DataRequest dataRequest) {
        return partnerAssociateService.listAssociate(dataRequest);
    }

    /**
     * Change a partner relation
     */
    @RequestMapping(value = "/updateAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse updateAssociate(@RequestBody DataRequest dataRequest) {
        return partnerAssociateService.updateAssociate(dataRequest);
    }

    /**
     * Delete a partner relation
     */
    @RequestMapping(value = "/delAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delAssociate(@RequestBody DataRequest dataRequest) {
        return partnerAssociateService.delAssociate(dataRequest);
    }

    /**
     * Import upper partners' invitation codes
     */
    @RequestMapping(value = "/importAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse importAssociate(@RequestParam("file") MultipartFile file) {
        return partnerAssociateService.importAssociate(file);
    }

    /**
     * Export upper partners' invitation codes
     */
    @RequestMapping(value = "/exportAssociate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse exportAssociate(@RequestBody DataRequest dataRequest) {
        return partnerAssociateService.exportAssociate(dataRequest);
    }
}
