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

    @Autowired
    ProductManagementService productManagementService;

    /**
     * Products by page
     */
    @RequestMapping(value = "/productListByPage", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse productListByPage(@RequestBody DataRequest dataRequest) {
        return productManagementService.productListByPage(dataRequest);
    }

    /**
     * Products
     */
    @RequestMapping(value = "/productList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse productList(HttpServletRequest request) {
        return productManagementService.productList(request);
    }

    /**
     * Add products
     */
    @RequestMapping(value = "/addProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addProduct(HttpServletRequest request) {
        return productManagementService.addProduct(request);
    }

    /**
     * SKUs of a product
     */
    @RequestMapping(value = "/skuList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse skuList(HttpServletRequest request) {
        return productManagementService.skuList(request);
    }

    /**
     * Products to select
     */
    @RequestMapping(value = "/selectProductList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse selectProductList(HttpServletRequest request) {
        return productManagementService.selectProductList(request);
    }

    /**
     * Edit a category
     */
    @RequestMapping(value = "/editCategory", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editCategory(HttpServletRequest request) {
        return productManagementService.editCategory(request);
    }

    /**
     * Add products to a category
     */
    @RequestMapping(value = "/categoryAddProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse categoryAddProduct(HttpServletRequest request) {
        return productManagementService.categoryAddProduct(request);
    }

    /**
     * Remove products from a category
     */
    @RequestMapping(value = "/removeCategoryProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse removeCategoryProduct(HttpServletRequest request) {
        return productManagementService.removeCategoryProduct(request);
    }

    /**
     * Edit specifications
     */
    @RequestMapping(value = "/editSpecList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editSpecList(HttpServletRequest request) {
        return productManagementService.editSpecList(request);
    }

    /**
     * Wanted-book requests
     */
    @RequestMapping(value = "/listWantBook", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse listWantBook(HttpServletRequest request) {
        return productManagementService.listWantBook(request);
    }

    /**
     * Import products from a file
     */
    @RequestMapping(value = "/inputProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputProduct(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        return productManagementService.inputProduct(request, file);
    }

    /**
     * Import products from a file (second format)
     */
    @RequestMapping(value = "/inputProduct1", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse inputProduct1(HttpServletRequest request, @RequestParam("file") MultipartFile file) {
        return productManagementService.inputProduct1(request, file);
    }

    /**
     * Export products
     */
    @RequestMapping(value = "/outputProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputProduct(HttpServletRequest request) {
        return productManagementService.outputProduct(request);
    }

    /**
     * Export products (second format)
     */
    @RequestMapping(value = "/outputProduct1", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputProduct1(HttpServletRequest request) {
        return productManagementService.outputProduct1(request);
    }

    /**
     * Export wanted-book requests
     */
    @RequestMapping(value = "/outputWantBook", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse outputWantBook(HttpServletRequest request) {
        return productManagementService.outputWantBook(request);
    }
}
