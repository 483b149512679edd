/*
 * Declares the mini-program home-page configuration operations: carousels, ad bars, ad banners,
 * home activities, product images, freight, templates and other settings. It also covers selected
 * products, main-push categories and template groups. Every method returns a DataResponse. The
 * groups up to modifyDisplay take the servlet request, while the groups from addSelWellProduct
 * onward take a DataRequest. Several groups repeat one pattern of list, single query, add, modify,
 * level change and remove, each declared as its own method.
 */
package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface MiniHomeService {
    DataResponse queryCarouselList(HttpServletRequest request);

    DataResponse queryCarouselOne(HttpServletRequest request);

    DataResponse addCarousel(HttpServletRequest request);

    DataResponse modifyCarousel(HttpServletRequest request);

    /**
     * The level change is a separate method from modifyCarousel, and the same split recurs for ad
     * bars, ad banners, templates, selected products and main-push categories.
     */
    DataResponse modifyCarouselLevel(HttpServletRequest request);

    DataResponse removeCarousel(HttpServletRequest request);

    DataResponse queryAdBarList(HttpServletRequest request);

    /**
     * adBarOne and adBarInfo are distinct request-based lookups for ad bars, both returning a
     * DataResponse.
     */
    DataResponse adBarOne(HttpServletRequest request);

    DataResponse addAdBar(HttpServletRequest request);

    DataResponse adBarInfo(HttpServletRequest request);

    DataResponse modifyAdBar(HttpServletRequest request);

    DataResponse modifyAdBarLevel(HttpServletRequest request);

    DataResponse removeAdBar(HttpServletRequest request);

    DataResponse addHomeActivity(HttpServletRequest request);

    DataResponse queryHomeActivity(HttpServletRequest request);

    DataResponse modHomeActivity(HttpServletRequest request);

    DataResponse showHomeActivity(HttpServletRequest request);

    /**
     * Product images have only modify and query calls here, with no add or remove counterpart.
     */
    DataResponse modifyProductImage(HttpServletRequest request);

    DataResponse queryProductImage(HttpServletRequest request);

    /**
     * 以下是小程序 公司首页广告
     *
     */
    DataResponse queryAdBannerList(HttpServletRequest request);

    DataResponse adBannerOne(HttpServletRequest request);

    DataResponse addAdBanner(HttpServletRequest request);

    DataResponse modifyAdBanner(HttpServletRequest request);

    DataResponse modifyAdBannerLevel(HttpServletRequest request);

    DataResponse removeAdBanner(HttpServletRequest request);

    /**
     * Freight has a single query method, unlike the template group that follows it.
     */
    DataResponse queryFreight(HttpServletRequest request);

    DataResponse addTemplate(HttpServletRequest request);

    DataResponse editTemplate(HttpServletRequest request);

    DataResponse removeTemplate(HttpServletRequest request);

    DataResponse templateList(HttpServletRequest request);

    DataResponse modifyTemplateLevel(HttpServletRequest request);

    DataResponse addOther(HttpServletRequest request);

    DataResponse editOther(HttpServletRequest request);

    DataResponse queryOther(HttpServletRequest request);

    /**
     * queryAddress, queryTemplateInfo, findTemplate and returnInfo are separate request-based
     * queries, each returning a DataResponse.
     */
    DataResponse queryAddress(HttpServletRequest request);

    DataResponse queryTemplateInfo(HttpServletRequest request);

    DataResponse findTemplate(HttpServletRequest request);

    DataResponse returnInfo(HttpServletRequest request);

    /**
     * Ad bars have a copy operation in addition to their add, modify, level and remove calls.
     */
    DataResponse copyAdBar(HttpServletRequest request);

    DataResponse modifyDisplay(HttpServletRequest request);

    /** 以下是小程序精选（修改方法：modSelWellProduct）**/
    DataResponse addSelWellProduct(DataRequest dataRequest);
    /**
     * Selected products take a DataRequest for every call, unlike the request-based groups above.
     */
    DataResponse delSelWellProduct(DataRequest dataRequest);
    DataResponse modSelWellProduct(DataRequest dataRequest);
    DataResponse modSelWellProductLevel(DataRequest dataRequest);
    DataResponse listSelWellProduct(DataRequest dataRequest);


    /** 以下是小程序自购推荐**/
    DataResponse addMainPushCategory(DataRequest dataRequest);
    /**
     * Main-push categories have the same five calls as selected products, each taking a
     * DataRequest.
     */
    DataResponse delMainPushCategory(DataRequest dataRequest);
    DataResponse modMainPushCategory(DataRequest dataRequest);
    DataResponse modMainPushCategoryLevel(DataRequest dataRequest);
    DataResponse listMainPushCategory(DataRequest dataRequest);


    /** 以下是小程序模板管理 **/
    DataResponse setUpTemplateGroup(DataRequest dataRequest);
    /**
     * Template groups have only a set-up call and a list call, both DataRequest-based.
     */
    DataResponse listTemplateGroup(DataRequest dataRequest);

}
