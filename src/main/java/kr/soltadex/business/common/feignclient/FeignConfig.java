package kr.soltadex.business.common.feignclient;

import com.alibaba.fastjson.JSON;

import feign.Util;
import feign.codec.Decoder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The answers of the sibling services are read with fastjson, so that the objects and lists
 * inside a DataResponse's data are JSONObject and JSONArray, as the callers use them.
 */
@Configuration
public class FeignConfig {
    @Bean
    public Decoder feignDecoder() {
        return (response, type) -> JSON.parseObject(Util.toString(response.body().asReader()), type);
    }
}
