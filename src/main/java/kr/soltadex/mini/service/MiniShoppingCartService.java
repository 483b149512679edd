package kr.soltadex.mini.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 *  购物车业务
 */
public interface MiniShoppingCartService {

    /**
     *  加入购物车
     * @param dataRequest
     * @return
     */
	DataResponse join(DataRequest dataRequest);

    /**
     * 购物车 商品修改
     * @param dataRequest
     * @return
     */
    DataResponse mod(DataRequest dataRequest);
    /**
     *  购物车 商品删除
     * @param dataRequest
     * @return
     */
	DataResponse del(DataRequest dataRequest);
    /**
     *  购物车 商品列表
     * @param dataRequest
     * @return
     */
	DataResponse queryList(DataRequest dataRequest);
    /**
     *  购物车数量
     * @param dataRequest
     * @return
     */
	DataResponse getCount(DataRequest dataRequest);

    /**
     * 查询分类列表
     * @param request
     * @return
     */
	DataResponse categoryList(HttpServletRequest request);

    /**
     * 查询分类下商品列表
     * @param request
     * @return
     */
    DataResponse categoryProduct(HttpServletRequest request);

    /**
     * 购物车中商品加入我的分销
     * @param request
     * @return
     */
	DataResponse wantBook(HttpServletRequest request);

	/**
	 * Takes a DataRequest like join, mod, del, queryList and getCount, whereas categoryList,
	 * categoryProduct and wantBook read the servlet request. The result comes back as a
	 * DataResponse.
	 */
	DataResponse calculate(DataRequest dataRequest);
}
