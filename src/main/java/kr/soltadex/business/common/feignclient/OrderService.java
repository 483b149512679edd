/*
 * Feign client for the service registered as "order"; OrderAgent sends every one of its calls
 * through the single method here.
 */
package kr.soltadex.business.common.feignclient;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The order service: POSTs the request to the path and reads its answer.
 */
@FeignClient(name = "order")
public interface OrderService {
    /**
     * The path fills the {path} template and the request goes as the POST body, so this one method
     * reaches any route; the reply becomes a DataResponse.
     */
    @RequestMapping(value = "{path}", method = RequestMethod.POST)
    DataResponse getData(@PathVariable("path") String path, @RequestBody DataRequest request);
}
