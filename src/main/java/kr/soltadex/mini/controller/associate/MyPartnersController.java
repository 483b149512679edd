/*
 * Offers three POST endpoints under /mini for a partner's performance summary, partner list and
 * partner orders. Each one binds the JSON body to a DataRequest and returns MyPartnersService's
 * reply unchanged.
 */
package kr.soltadex.mini.controller.associate;

import kr.soltadex.mini.service.MyPartnersService;
import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 合作人业绩管理controller
 *
 */
@Slf4j
@RestController
@CrossOrigin
@RequestMapping("/mini")
@AllArgsConstructor
public class MyPartnersController {

    private final MyPartnersService myPartnersService;

    @WebLog(description = "我的合伙人业绩")
    @PostMapping("/myPartners")
    public DataResponse myPartners(@RequestBody DataRequest dataRequest) {
        return myPartnersService.myPartners(dataRequest);
    }

    @WebLog(description = "我的合伙人列表")
    @PostMapping("/myPartnersList")
    public DataResponse myPartnersList(@RequestBody DataRequest dataRequest) {
        return myPartnersService.myPartnersList(dataRequest);
    }

    @WebLog(description = "合伙人订单列表")
    @PostMapping("/partnerOrderList")
    public DataResponse partnerOrderList(@RequestBody DataRequest dataRequest) {
        return myPartnersService.partnerOrderList(dataRequest);
    }

}
