package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.TeamService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Calls the team service.
 */
@Component
public class TeamAgent {

    @Autowired
    TeamService teamService;

    /**
     * Sends the data to the path and gives back the data of the answer.
     */
    public JSONObject getData(JSONObject data, String path) {
        return callRest(new DataRequest().setData(data), path).getData();
    }

    public DataResponse callRest(DataRequest request, String path) {
        return teamService.getData(path, request);
    }
}
