/*
 * Exposes the mini-program's material endpoints under /mini: collecting and uncollecting a
 * material, listing favorites, the home page list and material detail. Each handler lets Spring
 * deserialize the JSON body into a DataRequest, passes it unchanged to MiniMaterialService and
 * returns that service's DataResponse as the body. No validation or state lives in this class.
 * @CrossOrigin with no attributes lets browser pages from any origin call these endpoints.
 */
package kr.soltadex.mini.controller;

import kr.soltadex.mini.service.MiniMaterialService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/mini")
@RestController
@CrossOrigin
public class MiniMaterialController {
    /**
     * Field-injected by Spring; every handler in this class delegates to this one service.
     */
    @Autowired
    MiniMaterialService miniMaterialService;
    /**
     * 收藏素材
     * @param request
     * @return
     */
    @RequestMapping(value = "/collectMaterial", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse collectMaterial(@RequestBody DataRequest request) {
        return miniMaterialService.collectMaterial(request);
    }
    /**
     * 取消收藏素材
     * @param request
     * @return
     */
    @RequestMapping(value = "/cancelCollectMaterial", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse cancelCollectMaterial(@RequestBody DataRequest request) {
        return miniMaterialService.cancelCollectMaterial(request);
    }
    /**
     * 获取素材收藏列表
     * @param request
     * @return
     */
    @RequestMapping(value = "/favorites", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse praiseList(@RequestBody DataRequest request) {
        return miniMaterialService.favorites(request);
    }
    /**
     * 获取素材首页列表
     * @param request
     * @return
     */
    @RequestMapping(value = "/homePage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse homePage(@RequestBody DataRequest request) {
        return miniMaterialService.homePage(request);
    }

    /**
     * 素材详情接口
     * @param request
     * @return
     */
    @RequestMapping(value = "/materialDetail", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse materialDetail(@RequestBody DataRequest request) {
        return miniMaterialService.materialDetail(request);
    }
}
