package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.ProductRedisUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class ProductManagementServiceImpl implements ProductManagementService {

    private final static Logger log = LoggerFactory.getLogger(ProductManagementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    ProductRedisUtils productRedisUtils;

    @Autowired
    DataAgent dataAgent;

    @Autowired
    TeamAgent teamAgent;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    @Autowired
    MiniVipService miniVipService;

    @Autowired
    WechatAgent wechatAgent;

    @Override
    public JSONObject getProductInfo(String product_id, boolean is_trans_image) {
        JSONObject object = null;
        Map<String, Object> product = productRedisUtils.getProduct(product_id);
        if (product != null) {

            JSONArray product_image_url = JSONArray.parseArray(product.get("product_image_url").toString());

            JSONArray img = new JSONArray();

            if (is_trans_image) {
                for (int j = 0; j < product_image_url.size(); j++) {
                    String url = product_image_url.getJSONObject(j).getString("image_url");
                    if (!url.startsWith("http")) {
                        if (url.startsWith("/")) {
                            url = URLEncoder.encode(url.substring(1, url.length()));
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);

                        } else {
                            url = URLEncoder.encode(url);
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                        }
                    }
                    JSONObject object1 = new JSONObject();
                    object1.put("image_url", url);
                    img.add(object1);
                }

            } else {
                img = product_image_url;
            }

            product.put("product_image_url", img);
            product.put("product_image_url_old", product_image_url);


            object = JSONObject.parseObject(JSON.toJSONString(product));
        }
        return object;
    }

    @Override
    public JSONObject getTeamProductInfo(String product_id, String team_id, String user_id, Boolean is_trans_image, String query_status) {
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_rule = mongoTemplate.getCollection("def_team_commission_rule");

        DecimalFormat df = new DecimalFormat("#.##");

        String payment_account_id = "";
        try {
            JSONObject param_p = new JSONObject();
            param_p.put("team_id", team_id);
            JSONObject dataResponse = dataAgent.getData(param_p, "/paymentAccount/getHierarchyPaymentAccount");
            payment_account_id = dataResponse.getString("payment_account_id");
        } catch (Exception e) {

        }

        String grade_id = "";
        if (!user_id.equals("")) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);

            JSONObject teamMember = teamAgent.getData(param_user, "/team/getTeamMemberGrade");
            grade_id = teamMember.getString("grade_id");
        }

        JSONObject product = getProductInfo(product_id, is_trans_image);

        if (StringUtils.isNull(product)) {
            return null;
        }

        BasicDBObject query = new BasicDBObject();
        query.put("team_id", team_id);
        query.put("product_id", product_id);
        if (StringUtils.isNotNull(query_status)) {
            query.put("status", query_status);
        }

        String team_product_id = "";
        String team_commission_rule_id = "";
        String status = "";
        double commission_scale = 0d;
        DBObject object_tp = collection_tp.findOne(query);

        if (object_tp != null) {

            team_product_id = object_tp.get("_id").toString();
            team_commission_rule_id = StringUtils.isNotNull(object_tp.get("team_commission_rule_id")) ? object_tp.get("team_commission_rule_id").toString() : "";
            status = StringUtils.isNotNull(object_tp.get("status")) ? object_tp.get("status").toString() : "1";
            if (StringUtils.isNotNull(object_tp.get("payment_account_id"))) {
                payment_account_id = object_tp.get("payment_account_id").toString();
            }

            if (!grade_id.equals("") && !team_commission_rule_id.equals("")) {
                DBObject object_r = collection_rule.findOne(new BasicDBObject("_id", new ObjectId(team_commission_rule_id)));
                if (object_r != null) {
                    JSONArray grades = JSONArray.parseArray(object_r.get("grades").toString());
                    for (int i = 0; i < grades.size(); i++) {
                        if (grade_id.equals(grades.getJSONObject(i).get("grade_id").toString())) {
                            commission_scale = Double.parseDouble(grades.getJSONObject(i).get("grade_scale").toString());
                            break;
                        }
                    }
                }
            }

            JSONObject param = new JSONObject();
            param.put("team_id", team_id);
            param.put("product_id", product_id);
            param.put("team_product", JSONObject.parseObject(JSON.toJSONString(object_tp)));

            JSONObject teamProduct = dataAgent.getData(param, "/teamProduct/getTeamSkuPrice");

            String team_product_price = teamProduct.getString("team_sku_price");

            product.put("team_id", team_id);
            product.put("team_product_id", team_product_id);
            product.put("team_commission_rule_id", team_commission_rule_id);
            product.put("commission_scale", commission_scale);
            product.put("status", status);
            product.put("payment_account_id", payment_account_id);
            Double commission;
            if (StringUtils.isNotNull(team_product_price)) {
                Double price = Double.parseDouble(team_product_price);
                product.put("product_price", team_product_price);
                commission = Double.parseDouble(df.format(commission_scale * price));
                product.put("commission", commission);
            } else {
                Double product_price = product.getDouble("product_price");
                commission = Double.parseDouble(df.format(commission_scale * product_price));
                product.put("commission", commission);
            }
        } else {
            product = null;
        }

        return product;
    }

    private DBObject dispose(DBObject object, Boolean is_trans_image) {
        if (StringUtils.isNotNull(object.get("product_image_url"))) {
            JSONArray product_image_url = JSONArray.parseArray(object.get("product_image_url").toString());

            JSONArray img = new JSONArray();

            if (is_trans_image) {
                for (int j = 0; j < product_image_url.size(); j++) {
                    String url = product_image_url.getJSONObject(j).getString("image_url");
                    if (!url.startsWith("http")) {
                        if (url.startsWith("/")) {
                            url = URLEncoder.encode(url.substring(1, url.length()));
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);

                        } else {
                            url = URLEncoder.encode(url);
                            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
                        }
                    }
                    JSONObject object1 = new JSONObject();
                    object1.put("image_url", url);
                    img.add(object1);
                }

            } else {
                img = product_image_url;
            }

            object.put("product_image_url", img);
            object.put("product_image_url_old", product_image_url);
        }
        return object;
    }

    @Override
    public DataResponse createMiniQrCodeOne(HttpServletRequest request) {
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        JSONArray product_ids = data.getJSONArray("product_ids");
        String corp_code = data.getString("corp_code");
        JSONObject object = new JSONObject();
        Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("corp_code").is(corp_code)), Corp.class);
        String miniAppId = corp.getMini_appid();
        String product_id = product_ids.getString(0);
        object.put("mini_appid", miniAppId);
        object.put("page", "pages/goods_detail");
        JSONObject scene_param = new JSONObject();
        scene_param.put("product_id", product_id);
        object.put("scene_param", scene_param);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setData(object);
        log.info(dataRequest1.toString());
        dataResponse = wechatAgent.callRest(dataRequest1, "/wechat/mini/getWXACodeImage");
        log.info(dataResponse.toString());

        return dataResponse;
    }

    @Override
    public DataResponse queryBrandList(HttpServletRequest request) {
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String type = data.getString("type");
        String corp_code;
        String mini_appid = data.getString("mini_appid");
        if (StringUtils.isNotNull(mini_appid)) {
            data.put("display", "Y");
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        BasicDBObject match = new BasicDBObject();
        if ("mini".equalsIgnoreCase(type) || StringUtils.isNotNull(mini_appid)) {
            match.put("on_sale", 1);
        }
        match.put("corp_code", corp_code);
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("$match", match);

        BasicDBObject groupField = new BasicDBObject("_id", "$brand_name");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        BasicDBObject group_user = new BasicDBObject("$group", groupField);

        DBCollection productCollection = mongoTemplate.getCollection("def_product");
        AggregationOutput aggregationOutput = productCollection.aggregate(matchs,
                group_user);
        JSONArray categoryList = new JSONArray();
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject = (BasicDBObject) dbObject;
            String category_name = basicDBObject.getString("_id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", category_name);
            categoryList.add(jsonObject);
        }
        JSONObject object = new JSONObject();
        object.put("brandList", categoryList);
        return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
    }

    @Override
    public DataResponse categoryQueryListV2(HttpServletRequest request) {
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String corp_code;
        String mini_appid = data.getString("mini_appid");
        if (StringUtils.isNotNull(mini_appid)) {
            data.put("display", "Y");
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        BasicDBObject match = new BasicDBObject();
        match.put("on_sale", 1);
        match.put("corp_code", corp_code);
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("$match", match);

        BasicDBObject groupField = new BasicDBObject("_id", "$category_name");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        BasicDBObject group_user = new BasicDBObject("$group", groupField);

        DBCollection productCollection = mongoTemplate.getCollection("def_product");
        AggregationOutput aggregationOutput = productCollection.aggregate(matchs,
                group_user);
        JSONArray categoryList = new JSONArray();
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject = (BasicDBObject) dbObject;
            String category_name = basicDBObject.getString("_id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", category_name);
            BasicDBObject basicDBObject1 = new BasicDBObject();
            basicDBObject1.put("category_name", category_name);
            basicDBObject1.put("corp_code", corp_code);
            basicDBObject1.put("on_sale", 1);
            DBCursor cursor = productCollection.find(basicDBObject1);
            JSONArray array = new JSONArray();
            while (cursor.hasNext()) {
                DBObject object = cursor.next();
                Map map = object.toMap();
                JSONObject product = new JSONObject(map);
                JSONArray array1 = product.getJSONArray("product_image_url");
                String url = "";
                if (null != array1 && array1.size() > 0) {
                    url = array1.getJSONObject(0).getString("image_url");
                    url = aliCDNUrlAuth.getAuthUrl(url);
                    product.put("url", url);
                    array.add(product);

                }
            }
            jsonObject.put("childList", array);

            categoryList.add(jsonObject);
        }
        JSONObject object = new JSONObject();
        object.put("class", categoryList);
        return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
    }


    @Override
    public DataResponse categoryList(HttpServletRequest request) {
        // 返回对象
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String type = data.getString("type");
        String corp_code;
        String mini_appid = data.getString("mini_appid");
        if (StringUtils.isNotNull(mini_appid)) {
            data.put("display", "Y");
            corp_code = miniVipService.getMiniCorp(mini_appid);
        } else {
            corp_code = request.getSession().getAttribute("corp_code").toString();
        }
        BasicDBObject match = new BasicDBObject();
        if ("mini".equalsIgnoreCase(type) || StringUtils.isNotNull(mini_appid)) {
            match.put("on_sale", 1);
        }
        match.put("corp_code", corp_code);
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("$match", match);

        BasicDBObject groupField = new BasicDBObject("_id", "$category_name");
        groupField.put("counts", new BasicDBObject("$sum", 1));
        BasicDBObject group_user = new BasicDBObject("$group", groupField);

        DBCollection productCollection = mongoTemplate.getCollection("def_product");
        AggregationOutput aggregationOutput = productCollection.aggregate(matchs,
                group_user);
        JSONArray categoryList = new JSONArray();
        for (DBObject dbObject : aggregationOutput.results()) {
            BasicDBObject basicDBObject = (BasicDBObject) dbObject;
            String category_name = basicDBObject.getString("_id");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", category_name);
            categoryList.add(jsonObject);
        }
        JSONObject object = new JSONObject();
        object.put("class", categoryList);
        return dataResponse.setData(object).setCode("0").setStatus(Status.SUCCESS);
    }

    @Override
    public DataResponse categoryQueryList(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String corpCode;
        String miniAppid = data.getString("mini_appid");
        if (StringUtils.isNotNull(miniAppid)) {
            data.put("display", "Y");
            corpCode = miniVipService.getMiniCorp(miniAppid);
        } else {
            corpCode = request.getSession().getAttribute("corp_code").toString();
        }
        dataRequest.setLogin_corp_code(corpCode);
        log.info("/category/queryList data:" + data.toString());
        dataResponse = dataAgent.callRest(dataRequest, "/product/category/queryList");
        Map<String, String> productMap = new HashMap<>();
        if (StringUtils.isNotNull(miniAppid)) {
            Query q = new Query();
            q.addCriteria(Criteria.where("corp_code").is(corpCode));
            q.addCriteria(Criteria.where("on_sale").is(1));
            List<Product> products = mongoTemplate.find(q, Product.class);
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                if (StringUtils.isNotNull(product.getCategory_id())) {
                    JSONArray objects = product.getCategory_id();
                    for (int j = 0; j < objects.size(); j++) {
                        productMap.put(objects.getString(j), product.getProduct_id());
                    }
                }
            }
        }
        JSONObject returnData = dataResponse.getData();
        if (returnData != null && !returnData.isEmpty()) {
            JSONArray list = returnData.getJSONArray("list");
            JSONArray newList = new JSONArray();
            JSONArray childArry = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject category = list.getJSONObject(i);
                if (StringUtils.isNotNull(category.getString("url"))) {
                    category.put("url", aliCDNUrlAuth.getAuthUrl(category.getString("url")));
                }
                JSONArray childCategory = category.getJSONArray("child_category");
                if (childCategory != null && !childCategory.isEmpty()) {
                    childArry = new JSONArray();
                    for (int j = 0; j < childCategory.size(); j++) {
                        JSONObject childObject = childCategory.getJSONObject(j);
                        String display = childObject.getString("display");
                        if ("Y".equals(display)) {
                            if (StringUtils.isNotNull(childObject.getString("url"))) {
                                childObject.put("url", aliCDNUrlAuth.getAuthUrl(childObject.getString("url")));
                            }
                            if (StringUtils.isNotNull(miniAppid)) {
                                String categoryId = childObject.getString("category_id");
                                if (productMap.containsKey(categoryId)) {
                                    childObject.put("product_id", productMap.get(categoryId));
                                    childArry.add(childObject);
                                }
                            }
                        }
                    }
                    if (childArry != null && !childArry.isEmpty()) {
                        category.put("child_category", childArry);
                        newList.add(category);
                    }

                }
            }
            if (StringUtils.isNotNull(miniAppid)) {
                returnData.put("list", newList);
            } else {
                returnData.put("list", list);
            }
        }
        return dataResponse.setData(returnData).setCode("0").setStatus(Status.SUCCESS);
    }

    @Override
    public DataResponse queryList(HttpServletRequest request) {
        String userId = request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        dataRequest.setLogin_user_id(userId);
        dataRequest.setLogin_corp_code(corpCode);
        JSONObject requestData = dataRequest.getData();
        requestData.put("queryCategory", "1");
        dataRequest.setData(requestData);
        DataResponse data = dataAgent.callRest(dataRequest, "/product/query");
        JSONObject products = data.getData();
        JSONArray productList = products.getJSONArray("list");
        JSONArray nowList = new JSONArray();
        if (productList != null && !productList.isEmpty()) {
            for (int i = 0; i < productList.size(); i++) {
                JSONObject product = productList.getJSONObject(i);
                JSONObject returnObject;
                returnObject = dispose(product, true);

                nowList.add(returnObject);
            }
            products.put("list", nowList);
            data.setData(products);
        }
        return data;
    }


}
