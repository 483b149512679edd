/*
 * Maps the back-office POST /advert/create to AdvertService.create. It passes the raw servlet
 * request, so reading and checking the advert's fields is left entirely to the service, and the
 * returned DataResponse becomes the response body.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.AdvertService;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Back-office advert creation; forwards to AdvertService.
 */
@RequestMapping("/advert")
@RestController
@CrossOrigin
public class AdvertController {

    /**
     * Injected by Spring through the field; it is the only state this controller holds.
     */
    @Autowired
    AdvertService advertService;

    /**
     * 新增广告
     */
    @RequestMapping(value = "/create", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse create(HttpServletRequest request) {
        return advertService.create(request);
    }
}
