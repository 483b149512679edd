/*
 * Answers POST calls under /product from any origin. Each call goes to the product service, and
 * the service's DataResponse is returned as JSON. Only the paged listing binds a JSON body to a
 * DataRequest. The other handlers pass the raw HttpServletRequest, and the two imports add a
 * multipart file. A ServiceException or CommonException from the service becomes a failed
 * DataResponse in ServiceExceptionHandler.
 */
package kr.soltadex.mini.controller;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Back-office product administration, import and export; each handler forwards to ProductManagementService.
 */
@RequestMapping("/product")
@RestController
@CrossOrigin
public class ProductManagementController {

    /**
     * Field-injected; no handler keeps anything between calls.
     */
    @Autowired
    ProductManagementService productManagementService;

    /**
     * 分页查询商品
     */
    @RequestMapping(value = "/productListByPage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse productListByPage(@RequestBody DataRequest dataRequest) {
        // This is the only handler here with @RequestBody: Jackson reads the body, so session
        // login ids are not filled in and a missing data field stays null.
        return productManagementService.productListByPage(dataRequest);
    }

    /**
     * 商品列表
     */
    @RequestMapping(value = "/productList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse productList(HttpServletRequest request) {
        // Spring leaves the body unread for an HttpServletRequest parameter, so the service gets
        // the stream whole. DataRequest.getRequestPayload, if used, parses it once per request,
        // caches it as a request attribute and fills the login ids from the session when the body
        // lacks login_user_id.
        return productManagementService.productList(request);
    }

    /**
     * 新增和修改商品
     */
    @RequestMapping(value = "/addProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addProduct(HttpServletRequest request) {
        // The controller validates nothing. If the service parses with getRequestPayload, an
        // unreadable stream throws IllegalStateException and bad JSON throws fastjson's
        // JSONException; ServiceExceptionHandler handles neither.
        return productManagementService.addProduct(request);
    }

    /**
     * SKU列表
     */
    @RequestMapping(value = "/skuList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse skuList(HttpServletRequest request) {
        return productManagementService.skuList(request);
    }

    /**
     * 选择商品列表
     */
    @RequestMapping(value = "/selectProductList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse selectProductList(HttpServletRequest request) {
        return productManagementService.selectProductList(request);
    }

    /**
     * 修改商品分类
     */
    @RequestMapping(value = "/editCategory", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editCategory(HttpServletRequest request) {
        return productManagementService.editCategory(request);
    }

    /**
     * 分类添加商品
     */
    @RequestMapping(value = "/categoryAddProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse categoryAddProduct(HttpServletRequest request) {
        return productManagementService.categoryAddProduct(request);
    }

    /**
     * 分类移除商品
     */
    @RequestMapping(value = "/removeCategoryProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeCategoryProduct(HttpServletRequest request) {
        return productManagementService.removeCategoryProduct(request);
    }

    /**
     * 更新商品规格
     */
    @RequestMapping(value = "/editSpecList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editSpecList(HttpServletRequest request) {
        return productManagementService.editSpecList(request);
    }

    /**
     * 商品预订登记列表
     */
    @RequestMapping(value = "/listWantBook", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse listWantBook(HttpServletRequest request) {
        return productManagementService.listWantBook(request);
    }

    /**
     * 商品导入
     */
    @RequestMapping(value = "/inputProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputProduct(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        // The file must be sent as a part named file in multipart/form-data; a missing part makes
        // Spring refuse the call before the service runs.
        return productManagementService.inputProduct(request, file);
    }

    /**
     * 商品导入（模板二）
     */
    @RequestMapping(value = "/inputProduct1", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputProduct1(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        // Same binding as inputProduct; only the service method differs, so the client picks the
        // import variant by the path it posts to.
        return productManagementService.inputProduct1(request, file);
    }

    /**
     * 导出商品
     */
    @RequestMapping(value = "/outputProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputProduct(HttpServletRequest request) {
        // The handler gets no HttpServletResponse, so the export comes back inside the
        // DataResponse JSON rather than as a raw file stream from here.
        return productManagementService.outputProduct(request);
    }

    /**
     * 商品导出
     */
    @RequestMapping(value = "/outputProduct1", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputProduct1(HttpServletRequest request) {
        return productManagementService.outputProduct1(request);
    }

    /**
     * 导出商品预订登记
     */
    @RequestMapping(value = "/outputWantBook", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputWantBook(HttpServletRequest request) {
        return productManagementService.outputWantBook(request);
    }
}
