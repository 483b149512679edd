/*
 * Backs the mini-program home page and its admin configuration under /mini/home. It covers
 * carousels, ad bars, ad banners, home modules and product images, freight templates, other home
 * settings, best-selling products, main-push categories and template groups. Every handler makes a
 * single call to MiniHomeService and returns its DataResponse unchanged. From addSelWellProduct
 * onward, handlers take a JSON body bound to DataRequest and carry @WebLog descriptions, while the
 * earlier ones pass the raw HttpServletRequest and let the service parse it. Some paths share one
 * service method, so their behaviour cannot diverge unless that method is split.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.MiniHomeService;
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

@RequestMapping("/mini/home")
@RestController
@CrossOrigin
public class MiniHomeController {

    @Autowired
    MiniHomeService miniHomeService;

    /**
     * 轮播列表
     */
    @RequestMapping(value = "/queryCarouselList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryCarouselList(HttpServletRequest request) {
        // Carousel list. The single fetch, add, modify, reorder and remove endpoints follow, each
        // a thin pass-through.
        return miniHomeService.queryCarouselList(request);
    }

    /**
     * 获取轮播图
     */
    @RequestMapping(value = "/queryCarouselOne", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryCarouselOne(HttpServletRequest request) {
        return miniHomeService.queryCarouselOne(request);
    }

    /**
     * 新增轮播图
     */
    @RequestMapping(value = "/addCarousel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addCarousel(HttpServletRequest request) {
        // Carousel creation hands the whole servlet request to the service, which reads the
        // fields, and this handler does no validation.
        return miniHomeService.addCarousel(request);
    }

    /**
     * 修改轮播图
     */
    @RequestMapping(value = "/modifyCarousel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyCarousel(HttpServletRequest request) {
        return miniHomeService.modifyCarousel(request);
    }

    /**
     * 修改轮播图顺序
     */
    @RequestMapping(value = "/modifyCarouselLevel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyCarouselLevel(HttpServletRequest request) {
        // Level changes have their own endpoint and service method, separate from modifyCarousel.
        // The same split is used for ad bars, banners, templates, best sellers and main-push
        // categories.
        return miniHomeService.modifyCarouselLevel(request);
    }

    /**
     * 删除轮播图
     */
    @RequestMapping(value = "/removeCarousel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeCarousel(HttpServletRequest request) {
        // Removal is a single service call, so whatever happens to the remaining carousels is
        // decided in removeCarousel.
        return miniHomeService.removeCarousel(request);
    }

    /**
     * 广告导航列表
     */
    @RequestMapping(value = "/queryAdBarList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryAdBarList(HttpServletRequest request) {
        return miniHomeService.queryAdBarList(request);
    }

    /**
     * 获取广告导航信息
     */
    @RequestMapping(value = "/adBarOne", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse adBarOne(HttpServletRequest request) {
        // adBarOne and adBarInfo are separate endpoints backed by separate service methods, so
        // changing one leaves the other untouched.
        return miniHomeService.adBarOne(request);
    }

    /**
     * 新增广告导航
     */
    @RequestMapping(value = "/addAdBar", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addAdBar(HttpServletRequest request) {
        return miniHomeService.addAdBar(request);
    }

    /**
     * 广告导航详情
     */
    @RequestMapping(value = "/adBarInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse adBarInfo(HttpServletRequest request) {
        return miniHomeService.adBarInfo(request);
    }

    /**
     * 修改广告导航
     */
    @RequestMapping(value = "/modifyAdBar", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyAdBar(HttpServletRequest request) {
        return miniHomeService.modifyAdBar(request);
    }

    /**
     * 修改广告导航等级
     */
    @RequestMapping(value = "/modifyAdBarLevel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyAdBarLevel(HttpServletRequest request) {
        return miniHomeService.modifyAdBarLevel(request);
    }

    /**
     * 删除广告导航
     */
    @RequestMapping(value = "/removeAdBar", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeAdBar(HttpServletRequest request) {
        return miniHomeService.removeAdBar(request);
    }

    /**
     * 配置小程序端首页模块
     */
    @RequestMapping(value = "/addHomeActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addHomeActivity(HttpServletRequest request) {
        // Adding and modifying home modules are separate endpoints, so the service can tell
        // creation from update by the path taken rather than by the payload.
        return miniHomeService.addHomeActivity(request);
    }

    /**
     * 修改配置小程序端首页模块
     */
    @RequestMapping(value = "/modifyHomeActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyHomeActivity(HttpServletRequest request) {
        // The path is modifyHomeActivity but the service method is modHomeActivity. Search for the
        // latter when tracing this endpoint.
        return miniHomeService.modHomeActivity(request);
    }

    /**
     * 小程序端首页模块商品图片配置
     */
    @RequestMapping(value = "/modifyProductImage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyProductImage(HttpServletRequest request) {
        // Product image configuration is written here and read back through queryProductImage or
        // its V2 path.
        return miniHomeService.modifyProductImage(request);
    }

    /**
     * 获取图片配置信息
     */
    @RequestMapping(value = "/queryProductImage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryProductImage(HttpServletRequest request) {
        // Uses the same service method as queryProductImageV2, so both paths return identical
        // results for the same input.
        return miniHomeService.queryProductImage(request);
    }

    /**
     * 获取图片配置信息
     */
    @RequestMapping(value = "/queryProductImageV2", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryProductImageV2(HttpServletRequest request) {
        // Despite the V2 path, this calls the same queryProductImage as the endpoint above. Any
        // difference between versions would need a new service method.
        return miniHomeService.queryProductImage(request);
    }

    /**
     * 获取配置小程序端首页模块信息
     */
    @RequestMapping(value = "/queryHomeActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryHomeActivity(HttpServletRequest request) {
        // Kept apart from showHomeActivity below. Each has its own service method, so what each
        // returns is decided there.
        return miniHomeService.queryHomeActivity(request);
    }

    /**
     * 展示配置小程序端首页模块信息
     */
    @RequestMapping(value = "/showHomeActivity", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse showHomeActivity(HttpServletRequest request) {
        return miniHomeService.showHomeActivity(request);
    }

    /**
     * 广告横幅列表
     */
    @RequestMapping(value = "/queryAdBannerList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryAdBannerList(HttpServletRequest request) {
        // Ad banners follow the same list, get, add, modify, level and remove set as carousels and
        // ad bars.
        return miniHomeService.queryAdBannerList(request);
    }

    /**
     * 获取广告横幅信息
     */
    @RequestMapping(value = "/adBannerOne", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse adBannerOne(HttpServletRequest request) {
        return miniHomeService.adBannerOne(request);
    }

    /**
     * 新增广告横幅
     */
    @RequestMapping(value = "/addAdBanner", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addAdBanner(HttpServletRequest request) {
        return miniHomeService.addAdBanner(request);
    }

    /**
     * 修改广告横幅
     */
    @RequestMapping(value = "/modifyAdBanner", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyAdBanner(HttpServletRequest request) {
        return miniHomeService.modifyAdBanner(request);
    }

    /**
     * 修改广告横幅等级
     */
    @RequestMapping(value = "/modifyAdBannerLevel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyAdBannerLevel(HttpServletRequest request) {
        // As with carousels and ad bars, banner reordering goes through a dedicated level method
        // rather than modifyAdBanner.
        return miniHomeService.modifyAdBannerLevel(request);
    }

    /**
     * 删除广告横幅
     */
    @RequestMapping(value = "/removeAdBanner", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeAdBanner(HttpServletRequest request) {
        return miniHomeService.removeAdBanner(request);
    }

    /**
     * 获取运费规则
     */
    @RequestMapping(value = "/queryFreight", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryFreight(HttpServletRequest request) {
        // Freight handling spans this endpoint, template maintenance from addTemplate through
        // modifyTemplateLevel, and the per-product and per-id lookups queryTemplateInfo and
        // findTemplate further down.
        return miniHomeService.queryFreight(request);
    }

    /**
     * 新增运费模板
     */
    @RequestMapping(value = "/addTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addTemplate(HttpServletRequest request) {
        // Template add, edit and remove each make one service call. The list and level endpoints
        // below read and reorder the same templates.
        return miniHomeService.addTemplate(request);
    }

    /**
     * 修改运费模板
     */
    @RequestMapping(value = "/editTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editTemplate(HttpServletRequest request) {
        return miniHomeService.editTemplate(request);
    }

    /**
     * 删除运费模板
     */
    @RequestMapping(value = "/removeTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeTemplate(HttpServletRequest request) {
        return miniHomeService.removeTemplate(request);
    }

    /**
     * 运费模板列表
     */
    @RequestMapping(value = "/templateList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse templateList(HttpServletRequest request) {
        return miniHomeService.templateList(request);
    }

    /**
     * 修改运费模板顺序
     */
    @RequestMapping(value = "/modifyTemplateLevel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyTemplateLevel(HttpServletRequest request) {
        return miniHomeService.modifyTemplateLevel(request);
    }

    /**
     * 新增首页其他信息
     */
    @RequestMapping(value = "/addOther", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addOther (HttpServletRequest request){
            // Other home settings have add, edit and query endpoints in this controller, but no
            // remove endpoint.
            return miniHomeService.addOther(request);
    }

    /**
     * 修改首页其他配置信息
     */
    @RequestMapping(value = "/editOther", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editOther (HttpServletRequest request){
        return miniHomeService.editOther(request);
    }

    /**
     * 查询首页其他信息
     */
    @RequestMapping(value = "/queryOther", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryOther (HttpServletRequest request){
        return miniHomeService.queryOther(request);
    }

    /**
     * 获取收件人地址
     */
    @RequestMapping(value = "/queryAddress", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryAddress(HttpServletRequest request) {
        // Recipient address lookup also sits under /mini/home and, like its neighbours, is a pure
        // pass-through.
        return miniHomeService.queryAddress(request);
    }

    /**
     * 根据商品获取运费模板
     */
    @RequestMapping(value = "/queryTemplateInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryTemplateInfo(HttpServletRequest request) {
        // Lookup by product and lookup by template id are separate endpoints with separate service
        // methods.
        return miniHomeService.queryTemplateInfo(request);
    }

    /**
     * 根据运费模板id获取数据
     */
    @RequestMapping(value = "/findTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse findTemplate(HttpServletRequest request) {
        return miniHomeService.findTemplate(request);
    }

    /**
     * 查询退货信息
     */
    @RequestMapping(value = "/returnInfo", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse returnInfo(HttpServletRequest request) {
        return miniHomeService.returnInfo(request);
    }

    /**
     * 复制广告导航
     */
    @RequestMapping(value = "/copyAdBar", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse copyAdBar(HttpServletRequest request) {
        // Also reached through /couponTemplate, so a change to copyAdBar in the service affects
        // both URLs.
        return miniHomeService.copyAdBar(request);
    }

    /**
     * 修改首页显示状态
     */
    @RequestMapping(value = "/modifyDisplay", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modifyDisplay(HttpServletRequest request) {
        // Display status is changed through its own endpoint rather than through the modify calls.
        return miniHomeService.modifyDisplay(request);
    }

    /**
     * 优惠券模板，交由复制广告导航处理
     */
    @RequestMapping(value = "/couponTemplate", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse couponTemplate(HttpServletRequest request) {
        // Shares copyAdBar with /copyAdBar, so both paths behave identically for the same request.
        return miniHomeService.copyAdBar(request);
    }

    /**
     * 新增热销商品
     */
    @WebLog(description = "新增热销商品")
    @RequestMapping(value = "/addSelWellProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addSelWellProduct(@RequestBody DataRequest dataRequest) {
        // From here on, Spring binds the JSON body to DataRequest before the call, so a missing or
        // unreadable body fails with a client error without reaching the service. @WebLog tags
        // each handler with the given description.
        return miniHomeService.addSelWellProduct(dataRequest);
    }

    /**
     * 删除热销商品
     */
    @WebLog(description = "删除热销商品")
    @RequestMapping(value = "/delSelWellProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delSelWellProduct(@RequestBody DataRequest dataRequest) {
        return miniHomeService.delSelWellProduct(dataRequest);
    }

    /**
     * 修改热销商品
     */
    @WebLog(description = "修改热销商品")
    @RequestMapping(value = "/modSelWellProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modSelWellProduct(@RequestBody DataRequest dataRequest) {
        return miniHomeService.modSelWellProduct(dataRequest);
    }

    /**
     * 修改热销商品级别
     */
    @WebLog(description = "修改热销商品级别")
    @RequestMapping(value = "/modSelWellProductLevel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modSelWellProductLevel(@RequestBody DataRequest dataRequest) {
        // Level changes for best sellers are kept separate from modSelWellProduct, matching the
        // other reorder endpoints.
        return miniHomeService.modSelWellProductLevel(dataRequest);
    }

    /**
     * 查询热销商品
     */
    @WebLog(description = "查询热销商品")
    @RequestMapping(value = "/listSelWellProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse listSelWellProduct(@RequestBody DataRequest dataRequest) {
        // Listing best sellers takes a DataRequest body like the writes do, so callers must POST
        // JSON even to read.
        return miniHomeService.listSelWellProduct(dataRequest);
    }

    /**
     * 新增主推分类
     */
    @WebLog(description = "新增主推分类")
    @RequestMapping(value = "/addMainPushCategory", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addMainPushCategory(@RequestBody DataRequest dataRequest) {
        // Main-push categories mirror the best-seller set of add, delete, modify, level and list,
        // each a single service call.
        return miniHomeService.addMainPushCategory(dataRequest);
    }

    /**
     * 删除主推分类
     */
    @WebLog(description = "删除主推分类")
    @RequestMapping(value = "/delMainPushCategory", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delMainPushCategory(@RequestBody DataRequest dataRequest) {
        return miniHomeService.delMainPushCategory(dataRequest);
    }

    /**
     * 修改主推分类
     */
    @WebLog(description = "修改主推分类")
    @RequestMapping(value = "/modMainPushCategory", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modMainPushCategory(@RequestBody DataRequest dataRequest) {
        return miniHomeService.modMainPushCategory(dataRequest);
    }

    /**
     * 修改主推分类级别
     */
    @WebLog(description = "修改主推分类级别")
    @RequestMapping(value = "/modMainPushCategoryLevel", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse modMainPushCategoryLevel(@RequestBody DataRequest dataRequest) {
        return miniHomeService.modMainPushCategoryLevel(dataRequest);
    }

    /**
     * 查询主推分类
     */
    @WebLog(description = "查询主推分类")
    @RequestMapping(value = "/listMainPushCategory", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse listMainPushCategory(@RequestBody DataRequest dataRequest) {
        return miniHomeService.listMainPushCategory(dataRequest);
    }



    /**
     * Template groups have only set and list endpoints. setUpTemplateGroup is one call, so whether
     * it replaces or merges existing groups is up to the service.
     */
    @WebLog(description = "设置模板组别")
    @RequestMapping(value = "/setUpTemplateGroup", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse setUpTemplateGroup(@RequestBody DataRequest dataRequest) {
        return miniHomeService.setUpTemplateGroup(dataRequest);
    }


    @WebLog(description = "查询模板组别")
    @RequestMapping(value = "/listTemplateGroup", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse listTemplateGroup(@RequestBody DataRequest dataRequest) {
        // Returns the service's listing as is, and a request body is required even for this read.
        return miniHomeService.listTemplateGroup(dataRequest);
    }

}
