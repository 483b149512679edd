/*
 * Provides two POST endpoints under /mini: one creates a partner and one records an invitation.
 * Each binds the JSON body to a DataRequest and returns PartnerService's response as is.
 */
package kr.soltadex.mini.controller.associate;

import kr.soltadex.mini.service.PartnerService;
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
 * 合作人信息类
 *
 */
@Slf4j
@RestController
@CrossOrigin
@RequestMapping("/mini")
@AllArgsConstructor
public class PartnerController {

    /**
     * Injected through the Lombok-generated constructor and never reassigned, because it is final.
     */
    private final PartnerService partnerService;


    /**
     * The path is /addAssociate, while the handler is named add and the service call is
     * addPartner. Clients depend only on the path.
     */
    @PostMapping("/addAssociate")
    @WebLog(description = "新增合伙人")
    DataResponse add(@RequestBody DataRequest request){
        return partnerService.addPartner(request);
    }

    @PostMapping("/addAssociateInvitate")
    @WebLog(description = "新增邀请记录")
    DataResponse addAssociateInvitate(@RequestBody DataRequest request){
        return partnerService.addAssociateInvitate(request);
    }
}
