/*
 * Serves product endpoints for the mini-program under /mini/product. Most handlers pass the
 * request straight to MiniProductCollectionService for favorites or to ProductManagementService
 * for categories, brands and QR codes. Some bind a JSON DataRequest and others forward the raw
 * HttpServletRequest. infoByCodeId works differently: it reads a QR-code log record from Redis
 * when a cached copy exists and from MongoDB otherwise, then marks the stored record as read and
 * returns the record it found.
 */
package kr.soltadex.mini.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.LogMpCode;
import kr.soltadex.mini.service.MiniProductCollectionService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/mini/product")
@RestController
@CrossOrigin
public class MiniProductController {
    @Autowired
    MiniProductCollectionService miniProductCollectionService;
    @Autowired
    ProductManagementService productManagementService;
    /**
     * MongoTemplate and RedisClient are used only by infoByCodeId in this class.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    RedisClient redisClient;

    /**
     * 收藏商品
     * @param request
     * @return
     */
    @RequestMapping(value = "/collectProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse collectProduct(@RequestBody DataRequest request) {
        return miniProductCollectionService.collectProduct(request);
    }

    /**
     * 取消收藏商品
     * @param request
     * @return
     */
    @RequestMapping(value = "/cancelCollectProduct", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse cancelCollectProduct(HttpServletRequest request) {
        return miniProductCollectionService.cancelCollectProduct(request);
    }

    /**
     * 取消收藏商品
     * @param request
     * @return
     */
    @RequestMapping(value = "/cancelCollect", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse cancelCollect(HttpServletRequest request) {
        return miniProductCollectionService.cancelCollectProduct(request);
    }

    /**
     * 商品收藏列表
     * @param request
     * @return
     */
    @RequestMapping(value = "/favorites", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse praiseList(@RequestBody DataRequest request) {
        return miniProductCollectionService.favorites(request);
    }

    /**
     * 小程序查询分类商品
     * @return
     */
    @RequestMapping(value = "/queryCategory", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse query(HttpServletRequest request) {
        return productManagementService.categoryQueryList(request);
    }

    /**
     * 新小程序查询分类商品
     * @return
     */
    @RequestMapping(value = "/queryCategoryV2", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryCategoryV2(HttpServletRequest request) {
        return productManagementService.categoryQueryListV2(request);
    }
    /**
     * 小程序查询已绑定分类数据
     * @return
     */
    @RequestMapping(value = "/queryCategoryList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse categoryList(HttpServletRequest request) {
        return productManagementService.categoryList(request);
    }
    /**
     * 查询品牌
     * @return
     */
    @RequestMapping(value = "/queryBrandList", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse queryBrandList(HttpServletRequest request) {
        return productManagementService.queryBrandList(request);
    }

    /**
     * 创建小程序带参数二维前码
     * @param request
     * @return
     */
    @RequestMapping(value = "/createMiniQrCode", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse createMiniQrCode(HttpServletRequest request) {
        return productManagementService.createMiniQrCodeOne(request);
    }

    /**
     * 按code_id查询二维码记录（优先读取缓存），并标记为已读
     *
     * @param dataRequest
     * @return kr.soltadex.starter.model.DataResponse
     */
    @RequestMapping(value = "/infoByCodeId", method = RequestMethod.POST)
    public DataResponse infoByCodeId(@RequestBody DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String codeId = data.getString("code_id");

        // code_id must be a valid hex ObjectId string, because the ObjectId constructor throws for
        // anything else before any lookup runs.
        Query query = new Query(Criteria.where("_id").is(new ObjectId(codeId)));
        LogMpCode codeInfo;
        // The cache key is "logMpCode_" followed by the id, so code_id abc is looked up as
        // logMpCode_abc. A hit is parsed from its JSON string with fastjson, and a miss falls back
        // to the Mongo document with that _id.
        if (redisClient.exists("logMpCode_" + codeId)) {
            String codeInfoStr = redisClient.getValueOps().getValueString("logMpCode_" + codeId);

            codeInfo = JSON.parseObject(codeInfoStr, LogMpCode.class);
        } else {
            codeInfo = mongoTemplate.findOne(query, LogMpCode.class);
        }

        // Only Mongo gets the read flag; the Redis copy is left as it is.
        Update update = new Update();
        update.set("is_read", "Y");

        // upsert inserts a document with this _id and is_read Y when none matches, so an unknown
        // id still causes a write while codeInfo stays null. codeInfo was read before this update,
        // so the reply shows the record's earlier state.
        mongoTemplate.upsert(query, update, LogMpCode.class);

        JSONObject object = new JSONObject();
        // The result is wrapped as data.message with code 0 and SUCCESS whether or not a record
        // was found.
        object.put("message", codeInfo);

        return new DataResponse()
                .setCode("0")
                .setStatus(Status.SUCCESS)
                .setData(object);
    }

}
