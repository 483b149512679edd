/*
 * Wraps three WeChat official-account calls routed through WechatAgent: exchanging an
 * authorization code for tokens, fetching profile data by access token and openid, and listing
 * followers. Only getWebAuthorize unwraps the "message" object; the other two return the full
 * response.
 */
package kr.soltadex.mini.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.WechatAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @ClassName: WechatUtils
 * 
 * @Description 对接微信公众平台工具类
 */
@Component
public class WechatUtils {

    private final static Logger log = LoggerFactory.getLogger(WechatUtils.class);

    @Autowired
    WechatAgent wechatAgent;

    /**
     * @Description 通过code，获取access_token、openid等关键信息
     */
    public JSONObject getWebAuthorize(String appid,String code){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appid",appid);
        jsonObject.put("code",code);
        JSONObject object = wechatAgent.getData(jsonObject, "/wechat/public/fans/getWebAuthorize");
        // Returns null when the response has no "message" object. A null response raises
        // NullPointerException.
        return object.getJSONObject("message");
    }

    /**
     * @Description 通过openid等获取用户信息
     */
    public JSONObject getScopeInfo(String access_token,String openid){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token",access_token);
        jsonObject.put("openid",openid);
        return wechatAgent.getData(jsonObject, "/wechat/public/fans/getScopeInfo");
    }

    /**
     * @Description 获取公众号粉丝列表
     */
    public JSONObject getFansList(String appid,String next_openid){
        JSONObject jsonObject = new JSONObject();
        // The app id is sent here as "public_appid" rather than "appid", and next_openid is passed
        // through unchanged.
        jsonObject.put("public_appid",appid);
        jsonObject.put("next_openid",next_openid);
        return wechatAgent.getData(jsonObject, "/wechat/public/fans/getList");
    }
}
