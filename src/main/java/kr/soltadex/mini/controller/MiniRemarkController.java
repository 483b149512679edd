/*
 * Maps two mini-program work-order remark endpoints under /mini, one that adds a follow-up remark
 * and one that lists remarks. Each forwards the raw HttpServletRequest to MiniRemarkService, which
 * parses the payload and builds the DataResponse.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.MiniRemarkService;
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
 * 小程序工单备注
 */
@RequestMapping("/mini")
@RestController
@CrossOrigin
public class MiniRemarkController {
    private static final Logger log = LoggerFactory.getLogger(MiniRemarkController.class);
    /**
     * Both routes reach this single service, and neither handler adds logic of its own.
     */
    @Autowired
    MiniRemarkService miniRemarkService;
    /**
     * 新增跟进备注
     * @param request
     * @return
     */
    @RequestMapping(value = "/addRemark", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addRemark(HttpServletRequest request) {
        return miniRemarkService.addRemark(request);
    }
    /**
     * 小程序跟进备注列表
     * @param request
     * @return
     */
    @RequestMapping(value = "/remarkList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse remarkList(HttpServletRequest request) {
        return miniRemarkService.remarkList(request);
    }
}
