/*
 * Returns the live-stream list by parsing the incoming request into a DataRequest and handing it
 * to WechatAgent.callRest with the fixed path /wechat/mini/getliveinfo. No state is kept, and the
 * agent's response is returned unchanged.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/mini/live")
@RestController
@CrossOrigin
public class MiniLivingController {

    @Autowired
    WechatAgent wechatAgent;


    /**
     * 获取直播列表
     */
    @RequestMapping(value = "/getList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getList(HttpServletRequest request) {
        // Builds the DataRequest from the raw request, since this handler has no @RequestBody
        // parameter for Spring to bind.
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        // Changing this path changes which endpoint the agent is asked to call, while the public
        // URL /mini/live/getList stays the same.
        return wechatAgent.callRest(dataRequest, "/wechat/mini/getliveinfo");
    }


}
