/*
 * Serves shop-side product endpoints under /mini/shop. searchProduct has its own logic: it
 * requires mini_appid and starts a background thread that saves a search-log record. It then
 * resolves the corp code for the app, sets on_sale and product_type, calls the remote
 * /product/search through DataAgent, and reshapes each returned product with
 * ProductManagementService.dispose. The remaining routes forward the raw request unchanged to
 * ProductManagementService or MiniShoppingCartService.
 */
package kr.soltadex.mini.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.entity.LogVipOperation;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniShoppingCartService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/mini/shop")
@RestController
@CrossOrigin
public class MiniShopController {
    @Autowired
    MiniShoppingCartService miniShoppingCartService;
    @Autowired
    DataAgent dataAgent;
    @Autowired
    MiniVipService miniVipService;
    @Autowired
    ProductManagementService productManagementService;
    @Autowired
    MongoTemplate mongoTemplate;

    @RequestMapping(value = "/searchProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse searchProduct(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject dataQuery = dataRequest.getData();
        String mini_appid = dataQuery.getString("mini_appid");
        String app_user_id = dataQuery.getString("user_id");
        String mini_openid = dataQuery.getString("mini_openid");
        String product_name = dataQuery.getString("product_name");
        // When StringUtils.isNull reports mini_appid absent, the request ends with code -1 before
        // any log thread starts or any search runs.
        if (StringUtils.isNull(mini_appid)) return new DataResponse().setCode("-1").setMsg("参数有误");
        // 异步记录用户搜索行为日志
        Runnable saveSearchLog = new Runnable() {
            @Override
            public void run() {
                // If no Vip matches mini_openid, user_id stays unset unless the client's user_id
                // fills it below.
                Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(mini_openid)), Vip.class);
                LogVipOperation log = new LogVipOperation();
                if (null != vip) {//判断是否为空
                    String user_id = vip.getUser_id();//获取user_id
                    log.setUser_id(user_id);//保存洼淘账户id
                    log.setVip_name(vip.getVip_name());//获取customer的name
                    log.setVip_id(vip.getVip_id());//获取customer的id
                    log.setHead_image(vip.getHead_img());//保存头像
                } else {
                    log.setVip_name("");//若不存在，则不填接customer的name
                }
                // A user_id sent by the client replaces the one taken from the Vip record, because
                // it is set afterwards.
                if (StringUtils.isNotNull(app_user_id)) {
                    log.setUser_id(app_user_id);//保存洼淘账户id
                }
                log.setFunction_type("product");//保存所在页面/功能类别
                log.setFunction("商品");//保存所在页面/功能名称
                log.setAction("搜索");//保存用户的操作
                // Two timestamps are stored: operate_time in TimeUtils.DATE_FORMAT_DATE and
                // created_time in TimeUtils' default format.
                log.setOperate_time(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE));//保存操作时间
                log.setOpen_id(mini_openid);//保存小程序openid
                log.setSrc(product_name);//保存用户操作的具体内容，如：文章名称，商品名称等
                log.setShare_user_id(dataQuery.getString("share_user_id"));//保存分享人的洼淘账户id
                log.setShare_vip_id(dataQuery.getString("share_vip_id"));//保存分享人的customer_id
                log.setParam(dataQuery);//保存所有的参数内容
                log.setCreator("");
                log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                log.setDesc("传入数据：" + dataQuery.toString());
                mongoTemplate.save(log);
            }
        };
        // Exceptions from creating or starting the thread are caught here so the search still
        // runs. Exceptions inside run() occur on the other thread and never reach this catch.
        try {
            Thread t = new Thread(saveSearchLog);
            t.start();
        }catch (Exception e){}

        // The corp code is derived from the app id rather than taken from the client. It is put
        // into the request data together with on_sale 1 and product_type "1"; JSONObject.put
        // replaces any values the client sent under those keys.
        String corp_code = miniVipService.getMiniCorp(mini_appid);
        JSONObject data = dataRequest.getData();

        data.put("corp_code", corp_code);
        data.put("on_sale", 1);
        data.put("product_type", "1");

        DataResponse productData = dataAgent.callRest(dataRequest, "/product/search");

        JSONObject products = productData.getData();

        // The remote reply keeps its products under message. If that list is null or empty, the
        // response is returned exactly as received.
        JSONArray productList = products.getJSONArray("message");
        JSONArray nowProductList = new JSONArray();

        if (productList != null && !productList.isEmpty()) {
            for (int i = 0; i < productList.size(); i++) {
                JSONObject product = productList.getJSONObject(i);
                // dispose is called with true for each product, and the object it returns takes
                // the original's place in the new list.
                product = productManagementService.dispose(product, true);
                nowProductList.add(product);
            }
            products.put("message", nowProductList);
            products.remove("list");//删除list集合，暂用message作为数据返回
            productData.setData(products);
        }

        return productData;
    }

    @RequestMapping(value = "/queryProduct", method = RequestMethod.POST)
    public DataResponse queryOne(HttpServletRequest request) {

        return productManagementService.queryOne(request);
    }

    /**
     * @param request
     * @return kr.soltadex.starter.model.DataResponse
     * @描述：在小程序添加商品查询商品组数量（0，1，n）接口逻辑
     */
    @RequestMapping(value = "/queryProductGroupInfo", method = RequestMethod.POST)
    public DataResponse queryProductGroupInfo(HttpServletRequest request) {

        return productManagementService.queryProductGroupInfo(request);
    }

    @RequestMapping(value = "/categoryList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse categoryList(HttpServletRequest request) {
        return miniShoppingCartService.categoryList(request);
    }
    @RequestMapping(value = "/categoryProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse categoryProduct(HttpServletRequest request) {
        return miniShoppingCartService.categoryProduct(request);
    }
    @RequestMapping(value = "/wantBook", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse wantBook(HttpServletRequest request) {
        return miniShoppingCartService.wantBook(request);
    }
}
