/*
 * Serves three POST endpoints under /mini that add, list and delete pictures. Each one passes the
 * raw servlet request to MiniVipWardrobeService and returns the service's DataResponse unchanged.
 * The handlers keep no state and do not depend on each other, so the client and the service decide
 * the order of calls.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.MiniVipWardrobeService;
import kr.soltadex.starter.model.DataResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * These handlers take the raw HttpServletRequest instead of a
 * bound DataRequest, so parameters or uploaded parts are read by MiniVipWardrobeService; nothing
 * is parsed or checked here.
 */
@RestController
@CrossOrigin
@RequestMapping(value = "/mini")
public class MiniVipWardrobeController {

    private static final Logger log = LoggerFactory.getLogger(MiniVipWardrobeController.class);

    @Autowired
    MiniVipWardrobeService miniVipWardrobeService;

    @RequestMapping(value = "/addPic", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addPic(HttpServletRequest request){

        return miniVipWardrobeService.addPic(request);
    }

    @RequestMapping(value = "/picList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse picList(HttpServletRequest request){

        return miniVipWardrobeService.picList(request);
    }

    @RequestMapping(value = "/delPic", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delPic(HttpServletRequest request){

        return miniVipWardrobeService.delPic(request);
    }
}
