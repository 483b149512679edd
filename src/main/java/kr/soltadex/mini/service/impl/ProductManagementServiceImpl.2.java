package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.entity.LogVipOperation;
import kr.soltadex.business.entity.ProductCollection;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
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
import org.springframework.stereotype.Service;

@Service
public class ProductManagementServiceImpl implements ProductManagementService{

    private static final Logger log = LoggerFactory.getLogger(ProductManagementServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    DataAgent dataAgent;

    @Autowired
    TeamAgent teamAgent;

    @Autowired
    MiniVipService miniVipService;

    @Autowired
    MiniActivityService miniActivityService;

    @Override
    public DataResponse skuList(HttpServletRequest request){
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        request.getSession().getAttribute("user_id").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");
        long start = System.currentTimeMillis();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        String type = data.getString("type");
        // 查询条件
        BasicDBObject fix_query = new BasicDBObject("is_active", "Y");
        BasicDBObject basicDB = mongodbUtils.transCondition(filter, fix_query, "def_product");
        // 集合
        DBCollection collection = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_product = mongoTemplate.getCollection("def_product");
        DBCollection collection_sku = mongoTemplate.getCollection("def_sku");
        DBCollection collection_specitem = mongoTemplate.getCollection("def_spec_item");
        JSONArray productList = new JSONArray();
        // 总条目数
        int count = 0;
        // 总页数
        int pages = 0;
        BasicDBList product_ids = new BasicDBList();
        if(role_type.equals("leader")){
            basicDB.put("is_active","Y");
            log.info(basicDB.toString());

            BasicDBList team_product_ids = new BasicDBList();
            List<BasicDBObject> list =new ArrayList<BasicDBObject>();

            BasicDBObject query_team = new BasicDBObject();
            query_team.put("team_id", new BasicDBObject("$in",dbList));
            list.add(new BasicDBObject("$match",query_team));
            BasicDBObject group = new BasicDBObject();
            group.put("_id","$product_id");
            group.put("product_id",new BasicDBObject("$first","$product_id"));
            group.put("created_date" ,new BasicDBObject("$first","$created_date"));
            list.add(new BasicDBObject("$group",group));
            System.out.println(list.toString());
            AggregationOutput output = collection.aggregate(list);
            for (DBObject object : output.results()){
                team_product_ids.add(object.get("product_id").toString());
            }
            basicDB.put("product_id",new BasicDBObject("$in",team_product_ids));
            //查询所有商品
            DBCursor cursor_p = collection_product.find(basicDB);
            while (cursor_p.hasNext()) {
                product_ids.add(cursor_p.next().get("product_id").toString());
            }
        } else if (role_type.equals("R4000")) {
            if(StringUtils.isNotNull(corp_code)){
                basicDB.put("corp_code",corp_code);
                basicDB.put("is_active","Y");
                log.info(basicDB.toString());
                DBCursor cursor_p = collection_product.find(basicDB);
                while (cursor_p.hasNext()) {
                    product_ids.add(cursor_p.next().get("product_id").toString());
                }
            }
        }

        BasicDBObject query = new BasicDBObject();
        query.put("product_id",new BasicDBObject("$in",product_ids));

        if ("count".equals(type)) {
            count = (int)collection_sku.count(query);
        } else {
            DBObject sort_obj = new BasicDBObject("created_date", -1);
            DBCursor dbCur = collection_sku.find(query).sort(sort_obj).skip(page_num * page_size).limit(page_size);
            count = dbCur.count();
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                String sku_id = object.get("_id").toString();
                object.put("sku_id",sku_id);
                object.removeField("_id");
                JSONObject sku = JSONObject.parseObject(object.toString());
                //查询规格对应的值
                JSONArray spec_array = sku.getJSONArray("spec_array");
                for(int i =0;i< spec_array.size(); i++){
                    JSONObject spec = spec_array.getJSONObject(i);
                    if(StringUtils.isNull(spec.getString("custom_name"))){
                        DBObject specitem = collection_specitem.findOne(new BasicDBObject("_id", new ObjectId(spec.getString("specitem_id"))));
                        if(specitem != null){
                            spec.put("specitem_name",specitem.get("name"));
                        }
                    }
                }
                sku.put("spec_array",spec_array);

                BasicDBObject match = new BasicDBObject();
                match.put("sku_id",sku_id);
                match.put("corp_code",corp_code);

                BasicDBObject group = new BasicDBObject();
                group.put("_id",1);
                group.put("sum",new BasicDBObject("$sum","$stock_num"));

                BasicDBList list = new BasicDBList();
                list.add(new BasicDBObject("$match",match));
                list.add(new BasicDBObject("$group",group));
                AggregationOutput aggregationOutput = mongoTemplate.getCollection("def_product_stock").aggregate(list);
                for(DBObject dbObject:aggregationOutput.results()){
                    int sum = Integer.parseInt(dbObject.get("sum").toString());
                    sku.put("stock",sum);
                }
                productList.add(sku);
            }
        }
        // 总页数
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        productList = getProductsInfo(productList,true);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", productList);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        log.info("查询团队商品耗时choose:" + (System.currentTimeMillis() - start));
        return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                .setData(jsonObject);
    }

    /**
     * 获取团队商品信息
     * @param products
     * @param team_id
     * @param user_id
     * @param is_trans_image
     * @param query_status
     * @return
     */
    @Override
    public JSONArray getTeamProductsInfo(JSONArray products, String team_id, String user_id, Boolean is_trans_image, String query_status) {
        DBCollection collection_tp = mongoTemplate.getCollection("def_team_product");
        DBCollection collection_rule = mongoTemplate.getCollection("def_team_commission_rule");
        DecimalFormat df = new DecimalFormat("#.##");
        String payment_account_id = "";
        try {
            JSONObject param_p = new JSONObject();
            param_p.put("team_id",team_id);
            JSONObject dataResponse = dataAgent.getData(param_p, "/paymentAccount/getHierarchyPaymentAccount");
            payment_account_id = dataResponse.getString("payment_account_id");
        }catch (Exception e){
        }
        String grade_id = "";
        if(StringUtils.isNotNull(user_id)) {
            JSONObject param_user = new JSONObject();
            param_user.put("user_id", user_id);
            param_user.put("team_id", team_id);
            grade_id = teamAgent.getData(param_user, "/team/getTeamMemberGrade").getString("grade_id");
        }
        //商品鉴权
        products = getProductsInfo(products,is_trans_image);
        if (StringUtils.isNull(products)){
            return null;
        }
        BasicDBList dbList = new BasicDBList();
        for (int i =0; i < products.size(); i++){
            dbList.add(products.getJSONObject(i).getString("product_id"));
        }
        BasicDBObject query = new BasicDBObject();
        query.put("team_id",team_id);
        query.put("product_id", new BasicDBObject("$in",dbList));
        if(StringUtils.isNotNull(query_status)){
            query.put("status",query_status);
        }
        DBCursor cursor = collection_tp.find(query);
        JSONArray new_products = new JSONArray();
        while (cursor.hasNext()) {
            DBObject object_tp = cursor.next();
            String product_id = object_tp.get("product_id").toString();
            String team_product_id = object_tp.get("_id").toString();
            String team_commission_rule_id = StringUtils.isNotNull(object_tp.get("team_commission_rule_id")) ? object_tp.get("team_commission_rule_id").toString() : "";
            String status = StringUtils.isNotNull(object_tp.get("status")) ? object_tp.get("status").toString() : "1";
            if(StringUtils.isNotNull(object_tp.get("payment_account_id"))){
                payment_account_id = object_tp.get("payment_account_id").toString();
            }
            double commission_scale = 0d;
            if(!grade_id.equals("") && !team_commission_rule_id.equals("")){
                //根据用户等级查询佣金比率
                DBObject object_r = collection_rule.findOne(new BasicDBObject("_id", new ObjectId(team_commission_rule_id)));
                if(object_r != null){
                    JSONArray grades = JSONArray.parseArray(object_r.get("grades").toString());
                    for(int i = 0; i < grades.size(); i++){
                        if(grade_id.equals(grades.getJSONObject(i).get("grade_id").toString())){
                            commission_scale = Double.parseDouble(grades.getJSONObject(i).get("grade_scale").toString());
                            break;
                        }
                    }
                }
            }
            JSONObject param = new JSONObject();
            param.put("team_id",team_id);
            param.put("product_id",product_id);
            param.put("team_product",JSONObject.parseObject(JSON.toJSONString(object_tp)));
            String team_product_price = dataAgent.getData(param, "/teamProduct/getTeamSkuPrice").getString("team_sku_price");
            for (int i = 0; i < products.size(); i++){
                JSONObject product_obj = products.getJSONObject(i);
                if(product_id.equals(product_obj.getString("product_id"))){
                    product_obj.put("team_id",team_id);
                    product_obj.put("team_product_id",team_product_id);
                    product_obj.put("team_commission_rule_id",team_commission_rule_id);
                    product_obj.put("commission_scale",commission_scale);
                    product_obj.put("status",status);
                    product_obj.put("payment_account_id",payment_account_id);
                    if (StringUtils.isNotNull(team_product_price)){
                        Double price = Double.parseDouble(team_product_price);
                        product_obj.put("product_price",team_product_price);
                        Double commission = Double.parseDouble(df.format(commission_scale * price));
                        product_obj.put("commission",commission);
                    } else {
                        Double product_price = product_obj.getDouble("product_price");
                        Double commission = Double.parseDouble(df.format(commission_scale * product_price));
                        product_obj.put("commission",commission);
                    }
                    new_products.add(product_obj);
                    break;
                }
            }
        }
        return new_products;
    }

    /**
     * 获取商品信息
     * @param products
     * @param is_trans_image
     * @return
     */
    @Override
    public JSONArray getProductsInfo(JSONArray products, Boolean is_trans_image) {
        log.info("商品鉴权"+ products.size());
        JSONArray new_products = new JSONArray();
        for(int m = 0; m < products.size(); m++){
            JSONObject product_obj = products.getJSONObject(m);
            String product_id = product_obj.getString("product_id");
            if (StringUtils.isNotNull(product_id)){
                JSONObject product = getProductInfo(product_id,is_trans_image);
                if (product != null){
                    product_obj.put("product_name",product.get("product_name"));//名称
                    if(StringUtils.isNull(product_obj.get("product_price"))){
                        product_obj.put("product_price",Double.parseDouble(product.get("product_price").toString()));//价格
                    }
                    product_obj.put("product_description",product.get("product_description"));
                    product_obj.put("creator_id",product.get("creator_id"));
                    product_obj.put("product_image_url",product.getJSONArray("product_image_url"));
                    product_obj.put("product_image_url_old",product.getJSONArray("product_image_url_old"));
                    if(StringUtils.isNotNull(product_obj.get("new_price"))){
                        product_obj.put("new_price",Double.parseDouble(product_obj.get("new_price").toString()));
                    }
                    if(StringUtils.isNotNull(product.get("corp_code"))){
                        product_obj.put("corp_code",product.get("corp_code").toString());
                    }
                    new_products.add(product_obj);
                }
            }
        }
       return new_products;
    }

    /**
     * 获取商品信息
     * @param products
     * @param is_trans_image
     * @return
     */
    @Override
    public JSONArray getProductsInfoV2(JSONArray products, Boolean is_trans_image) {
        log.info("商品鉴权"+ products.size());
        for(int m = 0; m < products.size(); m++){
            String product_id = products.getString(m);
            JSONObject product_obj = new JSONObject();
            if (StringUtils.isNotNull(product_id)){
                JSONObject product = getProductInfo(product_id,is_trans_image);
                if (product != null){
                    product_obj.put("product_id",product_id);
                    product_obj.put("product_name",product.get("product_name"));//名称
                    product_obj.put("product_price",Double.parseDouble(product.get("product_price").toString()));//价格
                    product_obj.put("product_description",product.get("product_description"));
                    product_obj.put("creator_id",product.get("creator_id"));
                    product_obj.put("product_image_url",product.getJSONArray("product_image_url"));
                    product_obj.put("product_image_url_old",product.getJSONArray("product_image_url_old"));
                    if(StringUtils.isNotNull(product_obj.get("new_price"))){
                        product_obj.put("new_price",Double.parseDouble(product_obj.get("new_price").toString()));
                    }
                    if(StringUtils.isNotNull(product.get("corp_code"))){
                        product_obj.put("corp_code",product.get("corp_code").toString());
                    }
                }
            }
        }
        return products;
    }

    @Override
    public DataResponse queryOne(HttpServletRequest request){
        DataRequest dataRequest =  DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String miniAppid = data.getString("mini_appid");
        String miniOpenid = data.getString("mini_openid");
        String app_user_id = data.getString("user_id");
        data.getString("vip_id");
        String id = data.getString("id");
        DataResponse response = new DataResponse();
        if (StringUtils.isNotNull(miniAppid)){
            String corpCode = miniVipService.getMiniCorp(miniAppid);
            data.put("corp_code",corpCode);
            if(StringUtils.isNotNull(data.getString("ts")) ){
                BasicDBObject query = new BasicDBObject("param.ts",data.getString("ts"));
                BasicDBObject update = new BasicDBObject("$set",new BasicDBObject("is_read","Y"));
                mongoTemplate.getCollection("log_mp_code").update(query,update);
            }

            JSONObject finalData = data;
            // 异步记录会员查看商品的操作日志
            Runnable sendCoupon = new Runnable() {
                @Override
                public void run(){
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
                    if(StringUtils.isNotNull(app_user_id)){
                        log.setUser_id(app_user_id);
                    }
                    log.setFunction_type("product");
                    log.setFunction("商品");
                    log.setAction("查看");
                    log.setOpen_id(miniOpenid);
                    log.setOperate_time(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE));
                    log.setIds(id);

                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(id)),Product.class);
                    log.setSrc(product.getProduct_name()+product.getProduct_no());
                    log.setShare_user_id(finalData.getString("share_user_id"));
                    log.setShare_vip_id(finalData.getString("share_vip_id"));
                    log.setParam(finalData);
                    log.setCreator("");
                    log.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                    log.setDesc("传入数据："+finalData.toString());
                    mongoTemplate.save(log);
                }
            };
            try {
                Thread t = new Thread(sendCoupon);
                t.start();
            }catch (Exception e){}
            response = dataAgent.callRest(dataRequest,"/product/queryOne");
        }else{
            String user_id = request.getSession().getAttribute("user_id").toString();
            String corp_code = request.getSession().getAttribute("corp_code").toString();
            dataRequest.setLogin_user_id(user_id);
            dataRequest.setLogin_corp_code(corp_code);
            response = dataAgent.callRest(dataRequest,"/product/queryOneV2");
        }

        data = response.getData();
        JSONObject message = data.getJSONObject("message");
        if(message != null){
            //处理返回商品内容
            JSONObject returnObject = dispose(message,true);
            //添加商品收藏状态
            Query query1 = new Query().addCriteria(Criteria.where("mini_openid").is(miniOpenid));
            query1.addCriteria(Criteria.where("product_id").is(id));
            ProductCollection productCollection  = mongoTemplate.findOne(query1,ProductCollection.class);
            if(StringUtils.isNotNull(productCollection)){
                returnObject.put("collection_status",1);
            }else{
                returnObject.put("collection_status",2);
            }
            if(StringUtils.isNotNull(miniAppid)){
                String activityId = miniActivityService.getAppointmentByProduct(miniAppid,id);
                returnObject.put("activity_id",activityId);
            }

            data.put("message",returnObject);
            response.setData(data);
        }
        return response;
    }

    @Override
    public BasicDBList getTeamProduct(List<String> dbList){
        //查询对应团队商品
        BasicDBObject query_tp = new BasicDBObject();
        query_tp.put("team_id", new BasicDBObject("$in",dbList));
        query_tp.put("status","1");
        DBCursor cursor_tp = mongoTemplate.getCollection("def_team_product").find(query_tp);
        BasicDBList list_p = new BasicDBList();
        while (cursor_tp.hasNext()) {
            list_p.add(cursor_tp.next().get("product_id").toString());
        }
        return list_p;
    }
}
