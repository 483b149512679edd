/*
 * Exposes the member-facing VIP endpoints under /mini as POST handlers. Each one reads a JSON body
 * into a DataRequest and returns a DataResponse without inspecting either. Most handlers pass the
 * request straight to MiniVipService, one method per path. The order endpoints (/createOrder,
 * /createOrderV2, /getOrderCount) instead forward the same request through UserAgent.callRest to a
 * remote order path. No handler keeps state between calls, so clients may call them in any order.
 * @CrossOrigin with no arguments makes Spring accept cross-origin browser requests for every path
 * here.
 */
package kr.soltadex.mini.controller;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.starter.config.annotation.WebLog;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin
@RequestMapping(value = "/mini")
public class MiniVipController {

    /**
     * Receives every request that is not an order request: VIP binding, profile, records,
     * transfer, invite and partner queries all go through it.
     */
    @Autowired
    MiniVipService miniVipService;

    @Autowired
    TeamAgent teamAgent;

    /**
     * Forwards the order requests. The second argument of callRest is the remote path, and the
     * DataRequest is passed on unchanged.
     */
    @Autowired
    UserAgent userAgent;

    @RequestMapping(value = "/vipBind", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse vipBind(@RequestBody DataRequest dataRequest){
        return miniVipService.vipBind(dataRequest);
    }

    @RequestMapping(value = "/subMessage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse subMessage(@RequestBody DataRequest dataRequest){
        return miniVipService.subMessage(dataRequest);
    }

    @RequestMapping(value = "/vipBindMini", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse vipBindMini(@RequestBody DataRequest dataRequest){
        return miniVipService.vipBindMini(dataRequest);
    }

    @RequestMapping(value = "/vipInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse vipInfo(@RequestBody DataRequest dataRequest){
        return miniVipService.vipInfo(dataRequest);
    }

    @RequestMapping(value = "/editVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editVip(@RequestBody DataRequest dataRequest){
        return miniVipService.editVip(dataRequest);
    }

    /**
     * The public path is /modifyVip, but both this handler and the service method are named
     * modify. When tracing a call, search by the path, not by the method name.
     */
    @RequestMapping(value = "/modifyVip", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modify(@RequestBody DataRequest dataRequest){
        return miniVipService.modify(dataRequest);
    }

    @RequestMapping(value = "/getSceneValue", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getSceneValue(@RequestBody DataRequest dataRequest){
        return miniVipService.getSceneValue(dataRequest);
    }

    /**创建订单*/
    @RequestMapping(value = "/createOrder", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createOrder(@RequestBody DataRequest dataRequest){
        // 调用远程接口
        // The remote reply is returned as is; neither the request nor the reply is checked or
        // mapped here.
        return userAgent.callRest(dataRequest, "/order/v2/createByProductID");
    }

    @WebLog(description = "创建订单")
    @RequestMapping(value = "/createOrderV2", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createOrderV2(@RequestBody DataRequest dataRequest){
        // 调用远程接口
        return userAgent.callRest(dataRequest, "/order/v4/createByProductID");
    }

    @RequestMapping(value = "/vip/getCouponList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getVipCouponList(@RequestBody DataRequest dataRequest){
        return miniVipService.getVipCouponList(dataRequest);
    }

    /**
     * Goes to a remote order path rather than to MiniVipService, so the remote service decides the
     * shape of the reply.
     */
    @RequestMapping(value = "/getOrderCount", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getOrderCount(@RequestBody DataRequest dataRequest){

        // 调用远程接口
        return userAgent.callRest(dataRequest, "/order/getOrderCount");
    }

    @RequestMapping(value = "/vip/getConsumeRecords", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getConsumeRecords(@RequestBody DataRequest dataRequest){
        return miniVipService.getConsumeRecords(dataRequest);
    }

    @RequestMapping(value = "/vip/getPointsRecords", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getPointsRecords(@RequestBody DataRequest dataRequest){
        return miniVipService.getPointsRecords(dataRequest);
    }

    @RequestMapping(value = "/vip/getUserInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getUserInfo(@RequestBody DataRequest dataRequest){
        return miniVipService.getUserInfo(dataRequest);
    }

    /**
     * The path and the method are both spelled bingUser. Renaming the path changes the URL that
     * clients call.
     */
    @RequestMapping(value = "/vip/bingUser", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse bingUser(@RequestBody DataRequest dataRequest){
        return miniVipService.bingUser(dataRequest);
    }

    @RequestMapping(value = "/vip/changeUser", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse changeUser(@RequestBody DataRequest dataRequest){
        return miniVipService.changeUser(dataRequest);
    }

    @RequestMapping(value = "/vip/transfer", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse transfer(@RequestBody DataRequest dataRequest){
        return miniVipService.transfer(dataRequest);
    }
    /**
     * The path is spelled transferRecordList, while the handler and the service use
     * transferRedcordList. Clients depend only on the path.
     */
    @RequestMapping(value = "/vip/transferRecordList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse transferRedcordList(@RequestBody DataRequest dataRequest){
        return miniVipService.transferRedcordList(dataRequest);
    }

    @RequestMapping(value = "/vip/inviteRecordList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inviteRecordList(@RequestBody DataRequest dataRequest){
        return miniVipService.inviteRecordList(dataRequest);
    }

    @RequestMapping(value = "/vip/partnerInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse partnerInfo(@RequestBody DataRequest dataRequest){
        return miniVipService.partnerInfo(dataRequest);
    }
}
