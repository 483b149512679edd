/*
 * Declares product operations of two kinds: request-facing calls that return a DataResponse, and
 * helpers that return JSONArray, JSONObject or BasicDBList product data. The helpers come in
 * pairs, one over a JSONArray of products and one for a single product id, and each passes an
 * isTransImage flag through. The team variants also take teamId, userId and queryStatus. Import
 * and export each appear in two numbered forms, and both import forms take an uploaded file beside
 * the request.
 */
package kr.soltadex.mini.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 产品服务接口
 */
public interface ProductManagementService {

    /**
     * The only method here that takes a DataRequest; productInfo below takes a bare product id
     * instead.
     */
    DataResponse productListByPage(DataRequest dataRequest);

    DataResponse productInfo(String productId);

    DataResponse addProduct(HttpServletRequest request);

    DataResponse productList(HttpServletRequest request);

    DataResponse skuList(HttpServletRequest request);

    /**
     * queryStatus, when not empty, limits the team products to that status.
     */
    JSONArray getTeamProductsInfo(JSONArray products, String teamId, String userId, Boolean isTransImage, String queryStatus);

    JSONArray getProductsInfo(JSONArray products, Boolean isTransImage);

    /**
     * Takes the same parameters and returns the same type as getProductsInfo.
     */
    JSONArray getProductsInfoV2(JSONArray products, Boolean isTransImage);

    DataResponse queryOne(HttpServletRequest request);

    BasicDBList getTeamProduct(List<String> teamIds);

    /**
     * Uses a primitive boolean for isTransImage, while getTeamProductInfo and dispose take a boxed
     * Boolean.
     */
    JSONObject getProductInfo(String productId, boolean isTransImage);

    JSONObject getTeamProductInfo(String productId, String teamId, String userId, Boolean isTransImage, String queryStatus);

    /**
     * Works on a single product JSONObject already in hand, rather than on a product id as
     * getProductInfo does.
     */
    JSONObject dispose(JSONObject product, Boolean isTransImage);

    DataResponse createMiniQrCodeOne(HttpServletRequest request);

    DataResponse queryBrandList(HttpServletRequest request);

    DataResponse categoryList(HttpServletRequest request);

    DataResponse categoryQueryListV2(HttpServletRequest request);

    DataResponse categoryQueryList(HttpServletRequest request);

    DataResponse queryList(HttpServletRequest request);

    DataResponse outputProduct(HttpServletRequest request);

    /**
     * Numbered twin of outputProduct with the same request parameter and return type.
     */
    DataResponse outputProduct1(HttpServletRequest request);

    DataResponse inputProduct(HttpServletRequest request, MultipartFile file);

    DataResponse inputProduct1(HttpServletRequest request, MultipartFile file);

    DataResponse selectProductList(HttpServletRequest request);

    DataResponse editCategory(HttpServletRequest request);

    DataResponse categoryAddProduct(HttpServletRequest request);

    DataResponse editSpecList(HttpServletRequest request);

    DataResponse listWantBook(HttpServletRequest request);

    DataResponse outputWantBook(HttpServletRequest request);

    DataResponse removeCategoryProduct(HttpServletRequest request);

    DataResponse queryProductGroupInfo(HttpServletRequest request);
}
