/*
 * Exposes the mini-program shopping-cart operations under /mini/shoppingCart: join, list, delete,
 * modify, getCount and calculate. Each handler binds the JSON body to a DataRequest and returns
 * the result of MiniShoppingCartService's matching method unchanged. All validation and cart state
 * therefore live in that service.
 */
package kr.soltadex.mini.controller;

import kr.soltadex.mini.service.MiniShoppingCartService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 小程序购物车
 */
@RequestMapping("/mini/shoppingCart")
@RestController
@CrossOrigin
public class MiniShoppingCartController {
    /**
     * This injected service is the only dependency; the class holds no other state.
     */
    @Autowired
    MiniShoppingCartService miniShoppingCartService;

    /**
     * 添加进购物车
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/join", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse add(@RequestBody DataRequest request) {
        return miniShoppingCartService.join(request);
    }

    /**
     * 查询购物车
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/queryList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryList(@RequestBody DataRequest request) {
        return miniShoppingCartService.queryList(request);
    }

    /**
     * 删除购物车
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/del", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse del(@RequestBody DataRequest request) {
        return miniShoppingCartService.del(request);
    }

    /**
     * 修改购物车
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/mod", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse mod(@RequestBody DataRequest request) {
        return miniShoppingCartService.mod(request);
    }

    /**
     * 修必须满足一定条件才能入购物车接口
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/getCount", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse getCount(@RequestBody DataRequest request) {
        return miniShoppingCartService.getCount(request);
    }

    /**
     * 小程序购物车计算
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/calculate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse calculate(@RequestBody DataRequest request) {
        return miniShoppingCartService.calculate(request);
    }
}
