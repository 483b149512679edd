/*
 * Resolves a product record by product_id, reading a Redis cache first and then the product
 * service. It falls back to the MongoDB def_product collection only when the service call throws.
 * Cache entries use the key "product_id_" plus the id. getProduct1 skips both the cache and the
 * service and reads MongoDB directly.
 */
package kr.soltadex.mini.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.Map;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * @ClassName: ProductRedisUtils
 * 
 * @Description 连接商品redis
 */
@Component
public class ProductRedisUtils {

    private static final Logger log = LoggerFactory.getLogger(ProductRedisUtils.class);

    @Autowired
    RedisClient redis_client;
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    DataAgent dataAgent;

    /**
     * @Description 获取商品信息，优先读取redis，否则调用商品服务，服务异常时查询数据库并写入redis
     */
    public Map<String, Object> getProduct(String product_id) {

        Map<String, Object> map = null;
        // Returns null, not an empty map, when StringUtils.isNull reports the id as missing.
        if (StringUtils.isNull(product_id)) {
            return map;
        }
        String redis_product_id = "product_id_" + product_id;

        if (redis_client.exists(redis_product_id)) {
            // On a cache hit the text is parsed as JSON and converted to a Map, and neither the
            // service nor the database is consulted.
            JSONObject product_o = JSONObject.parseObject(redis_client.getValueOps().getValueString(redis_product_id));
            map = JSONObject.toJavaObject(product_o, Map.class);
        } else {
            try {
                JSONObject param = new JSONObject();
                param.put("product_id", product_id);
                JSONObject result = dataAgent.getData(param, "/product/getProduct");
                // A response without an "info" object leaves map null. Nothing is cached on this
                // path, so the next call asks the service again.
                if (StringUtils.isNotNull(result) && StringUtils.isNotNull(result.getJSONObject("info"))) {
                    JSONObject product = result.getJSONObject("info");
                    map = JSONObject.toJavaObject(product, Map.class);
                }
            } catch (Exception e) {
                // Reached only when the service call or its parsing throws. A null or info-less
                // response does not come here.
                DBCollection collection_product = mongoTemplate.getCollection("def_product");
                BasicDBObject query = new BasicDBObject("product_id", product_id);
                DBObject db_object = collection_product.findOne(query);
                if (null != db_object) {
                    map = db_object.toMap();
                    String product_s = JSON.toJSONString(map);
                    // Only this fallback path writes the cache, storing the database document as
                    // JSON with an expiry argument of 3600.
                    redis_client.getValueOps().setValueStringWithExpire(redis_product_id, product_s, 3600L);
                }
                // The error is logged whether or not the database lookup found the product.
                log.error("get product by query:" + product_id + " error:" + e.getLocalizedMessage(), e);
            }


        }
        return map;
    }


    public Map<String, Object> getProduct1(String product_id) {
        DBCollection collection_product = mongoTemplate.getCollection("def_product");
        Map<String, Object> map = null;
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("product_id", product_id);
        DBObject object1 = collection_product.findOne(basicDBObject);
        if (object1 != null) {
            map = object1.toMap();
            // The Mongo _id is copied as a string under "id", next to the original _id entry. Null
            // is returned when no document matches.
            map.put("id", object1.get("_id").toString());
        }
        return map;
    }


}
