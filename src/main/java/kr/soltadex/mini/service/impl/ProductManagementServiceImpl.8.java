package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.entity.LogVipOperation;
import kr.soltadex.business.entity.ProductCollection;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniActivityService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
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
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ProductManagementServiceImpl implements ProductManagementService {

    private static final Logger log = LoggerFactory.getLogger(ProductManagementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    DataAgent dataAgent;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Autowired
    WingMixAgent wingMixAgent;

    @Autowired
    MiniVipService miniVipService;

    @Autowired
    MiniActivityService miniActivityService;

    @Override
    public DataResponse selectProductList(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        JSONArray productIds = data.getJSONArray("productIds");
        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        BasicDBObject query = new BasicDBObject();
        BasicDBObject basic = new BasicDBObject();
        basic.put("$in", productIds);
        query.put("product_id", basic);
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date",
                -1), "def_product");
        JSONArray array = jsonObject.getJSONArray("list");
        JSONArray newList = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            JSONArray category_id = object.getJSONArray("category_id");
            StringBuilder stringBuilder = new StringBuilder();
            if (category_id != null && category_id.size() > 0) {
                for (int j = 0; j < category_id.size(); j++) {
                    String category_id1 = category_id.get(j).toString();
                    JSONObject news_obj = new JSONObject();
                    news_obj.put("id", category_id1);
                    DataResponse response = dataAgent.callRest(new DataRequest().setData(news_obj),
                            "/product/category/queryCategoryName");
                    String category_name = response.getData().getString("name");
                    stringBuilder.append(category_name);
                    stringBuilder.append(";");
                }
                String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
                object.put("category_name", substring);
            }
            newList.add(object);
        }
        array = newList;
        jsonObject.put("list", array);
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);
    }

    @Override
    public DataResponse editCategory(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int type = data.getIntValue("type");
        JSONArray productIds = data.getJSONArray("productIds");
        JSONArray ids = data.getJSONArray("ids");
        if (type == 1) {
            for (int i = 0; i < productIds.size(); i++) {
                String product_id = productIds.get(i).toString();
                Query query = new Query().addCriteria(Criteria.where("product_id").is(product_id));
                Product product = mongoTemplate.findOne(query, Product.class);
                JSONArray category_ids = product.getCategory_id();
                for (int j = 0; j < ids.size(); j++) {
                    String category_id = ids.get(j).toString();
                    if (!category_ids.contains(category_id)) {
                        category_ids.add(category_id);
                    }
                }
                product.setCategory_id(category_ids);
                mongoTemplate.save(product);
            }
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("添加成功");
        } else if (type == 2) {
            for (int i = 0; i < productIds.size(); i++) {
                String product_id = productIds.get(i).toString();
                Query query = new Query().addCriteria(Criteria.where("product_id").is(product_id));
                Update update = new Update();
                update.set("category_id", ids);
                mongoTemplate.upsert(query, update, Product.class);
            }
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("替换成功");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    @Override
    public DataResponse queryProductGroupInfo(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String miniAppid = data.getString("mini_appid");
        String miniOpenid = data.getString("mini_openid");
        String app_user_id = data.getString("user_id");
        data.getString("vip_id");
        String id = data.getString("id");
        if (StringUtils.isNotNull(miniAppid)) {
            String corpCode = miniVipService.getMiniCorp(miniAppid);
            data.put("corp_code", corpCode);
            if (StringUtils.isNotNull(data.getString("ts"))) {
                BasicDBObject query = new BasicDBObject("param.ts", data.getString("ts"));
                BasicDBObject update = new BasicDBObject("$set", new BasicDBObject("is_read", "Y"));
                mongoTemplate.getCollection("log_mp_code").update(query, update);
            }
            JSONObject finalData = data;
            // records the product view of the vip in the background
            Runnable sendCoupon = new Runnable() {
                @Override
                public void run() {
                    Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("mini_openid").is(miniOpenid)), Vip.class);
                    LogVipOperation log = new LogVipOperation();
                    if (null != vip) {
                        String user_id = vip.getUser_id();
                        log.setUser_id(user_id);
                        log.setVip_id(vip.getVip_id());
                        log.setVip_name(vip.getVip_name());
                        log.setHead_image(vip.getHead_img());
                    } else {
                        log.setVip_name("");
                    }
                    if (StringUtils.isNotNull(app_user_id)) {
                        log.setUser_id(app_user_id);
                    }
                    log.setFunction_type("product");
                    log.setFunction("商品");
                    log.setAction("查看");
                    log.setOpen_id(miniOpenid);
                    log.setOperate_time(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE));
                    log.setIds(id);
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id)), Product.class);
                    log.setSrc(product.getProduct_name() + product.getProduct_no());
                    log.setShare_user_id(finalData.getString("share_user_id"));
                    log.setShare_vip_id(finalData.getString("share_vip_id"));
                    log.setParam(finalData);
                    log.setCreator("");
                    log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                    log.setDesc("传入数据：" + finalData.toString());
                    mongoTemplate.save(log);
                }
            };
            try {
                Thread t = new Thread(sendCoupon);
                t.start();
            } catch (Exception e1) {
            }
        } else {
            String userId = request.getSession().getAttribute("user_id").toString();
            String corpCode = request.getSession().getAttribute("corp_code").toString();
            dataRequest.setLogin_user_id(userId);
            dataRequest.setLogin_corp_code(corpCode);
        }
        DataResponse response = dataAgent.callRest(dataRequest, "/product/queryProductGroupInfo");
        data = response.getData();
        JSONObject message = data.getJSONObject("message");
        if (message != null) {
            JSONObject returnObject = this.dispose(message, true);
            Query query = new Query().addCriteria(Criteria.where("mini_openid").is(miniOpenid));
            query.addCriteria(Criteria.where("product_id").is(id));
            ProductCollection productCollection = mongoTemplate.findOne(query, ProductCollection.class);
            if (StringUtils.isNotNull(productCollection)) {
                returnObject.put("collection_status", 1);
            } else {
                returnObject.put("collection_status", 2);
            }
            if (StringUtils.isNotNull(miniAppid)) {
                String activityId = miniActivityService.getAppointmentByProduct(miniAppid, id);
                returnObject.put("activity_id", activityId);
            }
            data.put("message", returnObject);
            response.setData(data);
        }
        return response;
    }

    @Override
    public DataResponse removeCategoryProduct(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String category_id = data.getString("category_id");
        JSONArray ids = data.getJSONArray("ids");
        for (int i = 0; i < ids.size(); i++) {
            String product_id = ids.get(i).toString();
            Query query = new Query(Criteria.where("product_id").is(product_id));
            Product product = mongoTemplate.findOne(query, Product.class);
            JSONArray category_id1 = product.getCategory_id();
            if (category_id1.contains(category_id)) {
                category_id1.remove(category_id);
                Update update = new Update();
                update.set("category_id", category_id1);
                mongoTemplate.updateMulti(query, update, Product.class);
                mongoTemplate.updateMulti(query, update, TeamProduct.class);
            }
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("添加成功");
    }

    @Override
    public DataResponse categoryAddProduct(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String category_id = data.getString("category_id");
        JSONArray ids = data.getJSONArray("ids");
        for (int i = 0; i < ids.size(); i++) {
            String product_id = ids.get(i).toString();
            Query query = new Query(Criteria.where("product_id").is(product_id));
            Product product = mongoTemplate.findOne(query, Product.class);
            JSONArray category_id1 = product.getCategory_id();
            if (!category_id1.contains(category_id)) {
                category_id1.add(category_id);
                Update update = new Update();
                update.set("category_id", category_id1);
                mongoTemplate.updateMulti(query, update, Product.class);
                mongoTemplate.updateMulti(query, update, TeamProduct.class);
            }
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("添加成功");
    }

    @Override
    public DataResponse editSpecList(HttpServletRequest request) {
        String corpCode = request.getSession().getAttribute("corp_code").toString();
        DataResponse dataResponse = new DataResponse();
        Query query = new Query();
        query.addCriteria(Criteria.where("corp_code").is(corpCode));
        List<Product> products = mongoTemplate.find(query, Product.class);
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            String product_id = product.getProduct_id();
            Query query1 = new Query(Criteria.where("product_id").is(product_id)).addCriteria(Criteria.where("is_active").is("Y"));
            List<Sku> skus = mongoTemplate.find(query1, Sku.class);
            JSONArray array = new JSONArray();
            for (int j = 0; j < skus.size(); j++) {
                JSONObject object = new JSONObject();
                Sku sku = skus.get(j);
                JSONArray spec_array = sku.getSpec_array();
                object.put("valueList", spec_array);
                array.add(object);
            }
            JSONArray spec_list = this.getAttribute(array);
            Update update = new Update();
            update.set("spec_list", spec_list);
            query = new Query();
            query.addCriteria(Criteria.where("corp_code").is(corpCode).and("product_id").is(product_id));
            mongoTemplate.upsert(query, update, Product.class);
        }
        Runnable adjustProduct = new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                wingMixAgent.getData(object, "/product/sysTeamProduct");
            }
        };
        try {
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1, new com.aliyun.openservices.shade.org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(adjustProduct);
            executorService.shutdown();
        } catch (Exception e) {
            log.error("set message error:" + e.getLocalizedMessage(), e);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    public DataResponse editSpecList(String corp_code) {
        DataResponse dataResponse = new DataResponse();
        Query query = new Query();
        query.addCriteria(Criteria.where("corp_code").is(corp_code));
        List<Product> products = mongoTemplate.find(query, Product.class);
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            String product_id = product.getProduct_id();
            Query query11 = new Query(Criteria.where("product_id").is(product_id)).addCriteria(Criteria.where("is_active").is("Y"));
            List<Sku> skus = mongoTemplate.find(query11, Sku.class);
            JSONArray array = new JSONArray();
            for (int j = 0; j < skus.size(); j++) {
                JSONObject object = new JSONObject();
                Sku sku = skus.get(j);
                JSONArray spec_array = sku.getSpec_array();
                object.put("valueList", spec_array);
                array.add(object);
            }
            JSONArray spec_list = this.getAttribute(array);
            Update update = new Update();
            update.set("spec_list", spec_list);
            query = new Query();
            query.addCriteria(Criteria.where("corp_code").is(corp_code).and("product_id").is(product_id));
            mongoTemplate.upsert(query, update, Product.class);
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
    }

    @Override
    public DataResponse listWantBook(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        request.getSession().getAttribute("user_id").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_p = mongoTemplate.getCollection("def_want_book");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        BasicDBObject query = new BasicDBObject();
        if (StringUtils.isNotNull(filter)) {
            query = mongodbUtils.changeCondition(filter);
        }
        query.put("corp_code", corp_code);
        DBCursor cursor = collection_p.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size)
                .limit(page_size);
        int count = cursor.count();
        int pages = 0;
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = (count / page_size) + 1;
        }
        JSONArray array = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            JSONObject want_book = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
            String vip_id = want_book.getString("vip_id");
            String product_id = want_book.getString("product_id");
            String sku_id = want_book.getString("sku_id");
            Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
            if (null != sku) {
                JSONArray jsonArray = sku.getSpec_array();
                JSONArray spec_array = new JSONArray();
                for (int j = 0; j < jsonArray.size(); j++) {
                    JSONObject object1 = jsonArray.getJSONObject(j);
                    String spec_id = object1.getString("spec_id");
                    String spec_item_id = object1.getString("spec_item_id");
                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                    if (null != spec) {
                        object1.put("spec_name", spec.getName());
                    }
                    if (null != specItem) {
                        object1.put("spec_item_name", specItem.getName());
                    }
                    spec_array.add(object1);
                }
                want_book.put("spec_array", spec_array);
            }
            want_book.put("vip", vip);
            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
            if (null != product) {
                String first_image_url = product.getFirst_image_url();
                product.setFirst_image_url(aliCDNUrlAuth.getAuthUrl(first_image_url));
                want_book.put("product", product);
            }
            array.add(want_book);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

}
