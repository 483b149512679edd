/*
 * Answers four POST queries under /mini: a partner's home page, the invite card, the recruitment
 * poster and the invitation count. Each handler passes the bound DataRequest to PartnerInfoService
 * and returns its reply.
 */
package kr.soltadex.mini.controller.associate;

import kr.soltadex.mini.service.PartnerInfoService;
import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 合作人信息类
 *
 */
@Slf4j
@RestController
@CrossOrigin
@RequestMapping("/mini")
    public class PartnerInfoController {

    /**
     * Uses field injection rather than a constructor, so the field stays null if this class is
     * created outside Spring.
     */
    @Autowired
    PartnerInfoService partnerInfoService;

    /**
     * /mini/partnerInfo here is a separate mapping from /mini/vip/partnerInfo in
     * MiniVipController, which calls MiniVipService instead. Because the paths differ, both
     * mappings coexist without a conflict.
     */
    @PostMapping("/partnerInfo")
    @WebLog(description = "合伙人首页查询")
    public DataResponse queryPartnerHome(@RequestBody DataRequest request){
        return partnerInfoService.queryPartnerHome(request);
    }

    @PostMapping("/inviteCardQuery")
    @WebLog(description = "邀请卡信息查询")
    public DataResponse inviteCardQuery(@RequestBody DataRequest request){
        return partnerInfoService.inviteCardQuery(request);
    }

    @PostMapping("/recruitPostQuery")
    @WebLog(description = "查询招募海报信息")
    public DataResponse recruitPostQuery(@RequestBody DataRequest request){
        return partnerInfoService.recruitPostQuery(request);
    }

    @PostMapping("/statisticsInvite")
    @WebLog(description = "统计邀请人数")
    public DataResponse statisticsInvite(@RequestBody DataRequest request){
        return partnerInfoService.statisticsInvite(request);
    }

}
