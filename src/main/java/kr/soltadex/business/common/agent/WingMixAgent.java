package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.WingMixService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Calls the wingmix service.
 */
@Component
public class WingMixAgent {

    @Autowired
    WingMixService wingMixService;

    /**
     * Sends the data to the path and gives back the data of the answer.
     */
    public JSONObject getData(JSONObject data, String path) {
        return callRest(new DataRequest().setData(data), path).getData();
    }

    public DataResponse callRest(DataRequest request, String path) {
        return wingMixService.getData(path, request);
    }
}
