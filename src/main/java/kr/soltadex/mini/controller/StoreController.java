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

    @Autowired
    StoreService storeService;

    /**
     * Stores
     */
    @RequestMapping(value = "/storelist", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse storelist(HttpServletRequest request) {
        return storeService.storelist(request);
    }

    /**
     * Add or edit a store
     */
    @RequestMapping(value = "/addStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addStore(HttpServletRequest request) {
        return storeService.addStore(request);
    }

    /**
     * Delete a store
     */
    @RequestMapping(value = "/delStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delStore(HttpServletRequest request) {
        return storeService.delStore(request);
    }

    /**
     * Advanced store query
     */
    @RequestMapping(value = "/advanceQuery", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse advanceQuery(HttpServletRequest request) {
        return storeService.advanceQuery(request);
    }

    /**
     * Mini program QR code of a store
     */
    @RequestMapping(value = "/createMiniQrCode", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createMiniQrCode(HttpServletRequest request) {
        return storeService.createMiniQrCode(request);
    }

    /**
     * Import stores from a file
     */
    @RequestMapping(value = "/inputStore", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputStore(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        return storeService.inputStore(request, file);
    }

    /**
     * Apply for a child team
     */
    @RequestMapping(value = "/applyChildTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse applyChildTeam(@RequestBody DataRequest dataRequest) {
        return storeService.applyChildTeam(dataRequest);
    }

    /**
     * Create teams for stores
     */
    @RequestMapping(value = "/storeAddTeam", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse storeAddTeam(HttpServletRequest request) {
        return storeService.storeAddTeam(request);
    }
}
