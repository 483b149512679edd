/*
 * Keeps a mini-program user's favourite products as collection records, one per mini_openid and
 * product_id pair. collectProduct and cancelCollectProduct both first confirm that the product
 * exists by its ObjectId, then look up the pair. Adding inserts a record only when none exists,
 * and cancelling deletes one only when it does. favorites pages one user's records newest first
 * and merges name, price and image fields from the Redis product cache. Responses carry code "0"
 * with SUCCESS or "-1" with FAILED.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.ProductCollection;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniProductCollectionService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.ProductRedisUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class MiniProductCollectionServiceImpl implements MiniProductCollectionService{

    private static final Logger log = LoggerFactory.getLogger(MiniProductCollectionServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    ProductManagementService productManagementService;

    @Autowired
    ProductRedisUtils productRedisUtils;

    @Override
    public DataResponse collectProduct(DataRequest request) {
        JSONObject data = request.getData();
        // product_id is the product's hex ObjectId text, and the favourite record keeps it as a
        // plain string, so later lookups match it as text.
        String product_id = data.getString("product_id");   //商品id
        String mini_openid = data.getString("mini_openid");   //用户标识

        if(StringUtils.isNull(product_id)){
            return new DataResponse().setCode("-1").setMsg("请选择您要添加的商品").setStatus(Status.FAILED);
        }
        if(StringUtils.isNull(mini_openid)){
            return new DataResponse().setCode("-1").setMsg("未获取到收藏者").setStatus(Status.FAILED);
        }

        //1.查询商品
        Query queryPub = new Query(Criteria.where("_id").is(new ObjectId(product_id)));
        Product product = mongoTemplate.findOne(queryPub, Product.class);
        if(product == null){
            return new DataResponse().setCode("-1").setMsg("未查找到需要收藏的商品").setStatus(Status.FAILED);
        }

        //2.收藏该商品
        Query query = new Query().addCriteria(Criteria.where("mini_openid").is(mini_openid));
        query.addCriteria(Criteria.where("product_id").is(product_id));
        ProductCollection productCollection = mongoTemplate.findOne(query, ProductCollection.class);
        JSONObject data1 = new JSONObject();
        if(productCollection == null){
            //没有记录则可添加
            ProductCollection collection = JSON.parseObject(data.toString(), ProductCollection.class);
            collection.setCreated_date(TimeUtils.getCurrentTimeInString());
            mongoTemplate.insert(collection);
            //新记录id
            String id = collection.get_id().toString();
            data1.put("id", id);
            return new DataResponse().setCode("0").setMsg("收藏成功").setStatus(Status.SUCCESS);
        }else{
            return new DataResponse().setCode("-1").setMsg("您已经收藏过该商品啦").setStatus(Status.FAILED);
        }
    }

    @Override
    public DataResponse cancelCollectProduct(HttpServletRequest request) {

        try{
            // Parsing and every later step run inside the try, so a bad payload, a malformed id or
            // a Mongo error all end in the generic failure response.
            DataRequest dataRequest = DataRequest.getRequestPayload(request);
            log.debug(dataRequest.toString());

            JSONObject data = dataRequest.getData();
            String product_id = data.getString("product_id");   //商品id
            String mini_openid = data.getString("mini_openid");   //用户标识

            if(StringUtils.isNull(product_id)){
                return new DataResponse().setCode("-1").setMsg("请选择您要取消收藏的商品").setStatus(Status.FAILED);
            }
            if(StringUtils.isNull(mini_openid)){
                return new DataResponse().setCode("-1").setMsg("未获取到收藏者").setStatus(Status.FAILED);
            }

            //1.查询商品
            Query queryPub = new Query(Criteria.where("_id").is(new ObjectId(product_id)));
            Product product = mongoTemplate.findOne(queryPub, Product.class);
            if(product == null){
                return new DataResponse().setCode("-1").setMsg("未查找到收藏的商品").setStatus(Status.FAILED);
            }

            //2.查询是否有该收藏
            Query query = new Query().addCriteria(Criteria.where("mini_openid").is(mini_openid));
            query.addCriteria(Criteria.where("product_id").is(product_id));
            ProductCollection productCollection = mongoTemplate.findOne(query, ProductCollection.class);

            if(productCollection != null){
                //3.删除收藏
                BasicDBObject basicDB = new BasicDBObject("_id", productCollection.get_id());
                // The record is deleted by its own _id, taken from the lookup above, directly on
                // the def_product_collection collection.
                DBCollection collection = mongoTemplate.getCollection("def_product_collection");
                WriteResult writeResult = collection.remove(basicDB);
                JSONObject da = new JSONObject();
                // getN is the number of documents removed; it is 0 if the record disappeared
                // between the find and the remove.
                if(writeResult.getN() > 0){
                    da.put("message", "取消收藏成功");
                    return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(da);
                }else{
                    da.put("message", "取消失败");
                    return new DataResponse().setStatus(Status.FAILED).setCode("-1").setData(da);
                }

            }else{
                return new DataResponse().setCode("-1").setMsg("您已经取消收藏该商品啦").setStatus(Status.FAILED);
            }

        }catch (Exception e){
            e.printStackTrace();
            return new DataResponse().setCode("-1").setMsg("取消失败").setStatus(Status.FAILED);
        }

    }

    @Override
    public DataResponse favorites(DataRequest request) {

        DataResponse response = new DataResponse();
        JSONObject data = request.getData();
        String miniOpenId = data.getString("mini_openid");
        int page_size = 10;
        try {
            // getIntValue returns 0 for a missing key, which the next line turns into 10; a
            // non-numeric value throws here, is logged, and leaves the default 10.
            page_size = data.getIntValue("page_size");
        } catch(Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        page_size = page_size <= 0 ? 10 : page_size; //默认10条记录
        int page_num = 0;
        try {
            page_num = data.getIntValue("page_num");
        } catch(Exception e){
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // page_num is zero-based, so the skip below is page_num * page_size; for example, page_num
        // 2 with page_size 10 skips 20 records.
        page_num = page_num < 0 ? 0 : page_num; //默认第一页


        DBCollection collection = mongoTemplate.getCollection("def_product_collection");
        int pages = 0;
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("mini_openid",miniOpenId);
        DBCursor dbCursor = collection.find(basicDBObject).sort(new BasicDBObject("created_date", -1))
                .skip((page_num) * page_size).limit(page_size);
        // DBCursor.count ignores skip and limit, so this is the user's total number of favourites;
        // for example, 23 with page_size 10 gives 23 / 10 + 1 = 3 pages.
        int count = dbCursor.count();
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray list = new JSONArray();
        while(dbCursor.hasNext()){
            DBObject object = dbCursor.next();
            Map<String, Object> map = object.toMap();
            Object id = map.get("_id");
            String productId = map.get("product_id").toString();

            //通过商品id从缓存查找商品
            Map<String, Object> productMap = productRedisUtils.getProduct(productId);

            // Cached fields are copied only when the cache returns a product with a non-empty
            // product_image_url; otherwise the record is listed with only its stored fields.
            if(productMap != null && StringUtils.isNotNull(productMap.get("product_image_url"))){
                map.put("first_image_url", StringUtils.valueOf(productMap.get("first_image_url")));
                map.put("product_name", StringUtils.valueOf(productMap.get("product_name")));
                map.put("product_price", StringUtils.valueOf(productMap.get("product_price")));
            }

            // The ObjectId _id is exposed as a string id, and the original key is dropped.
            map.put("id", id.toString());
            map.remove("_id");
            list.add(map);
        }

        jsonObject.put("page_num", page_num);
        jsonObject.put("page_size", page_size);
        jsonObject.put("pages", pages);
        jsonObject.put("count", count);
        // The page's records are returned under "message", beside the paging figures.
        jsonObject.put("message", list);
        return response.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 通过商品id查询收藏数量
     */
    private long getCollectCount(String product_id){

        // Counts the favourite records of every user for this product, matching product_id as the
        // string collectProduct stores.
        BasicDBObject query = new BasicDBObject("product_id", product_id);
        return mongoTemplate.getCollection("def_product_collection").count(query);
    }


}
