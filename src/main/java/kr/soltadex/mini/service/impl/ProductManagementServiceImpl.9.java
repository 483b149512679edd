package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.entity.LogOutput;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class ProductManagementServiceImpl implements ProductManagementService {
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Override
    public DataResponse outputWantBook(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest=DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        JSONArray filter = data.getJSONArray("filter");
        try{
            // The user id is read here, on the request thread, because the background task has no
            // request or session. If the attribute is missing, the exception is caught below and
            // reported as a failed export.
            String userIdLogin = request.getSession().getAttribute("user_id").toString();
            // Insertion order sets the column order of the exported file. Each key is a column
            // header and each value is the field name read from each row.
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("商品名称", "product_name");
            map.put("商品原价", "original_price");
            map.put("商品现价", "product_price");
            map.put("款号", "product_no");
            map.put("规格", "spec_list");
            map.put("登记人", "vip_name");
            map.put("登记时间", "created_date");
            map.put("登记人手机号", "vip_phone");
            // The export runs in the background; its progress is tracked in a LogOutput record
            Runnable outputExcel = new Runnable() {
                @Override
                public void run() {
                    LogOutput logOutput=new LogOutput();
                    logOutput.setUser_id(userIdLogin);
                    logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                    logOutput.setSource("缺货登记");
                    // The record is inserted before any work so that it has an _id. Both the
                    // success and the failure branches update this same record by that _id.
                    mongoTemplate.insert(logOutput);
                    try {
                        JSONArray array = new JSONArray();
                        BasicDBObject query =new BasicDBObject();
                        if(StringUtils.isNotNull(filter)){
                            query= mongodbUtils.changeCondition(filter);
                        }
                        // Rows are exported newest first.
                        DBCursor cursor = mongoTemplate.getCollection("def_want_book").find(query).sort(new BasicDBObject("created_date", -1));
                        while (cursor.hasNext()) {
                            DBObject object = cursor.next();
                            JSONObject want_book = JSONObject.parseObject(JSON.toJSONString(object.toMap()));
                            String sku_id = want_book.getString("sku_id");
                            String product_id = want_book.getString("product_id");
                            // If sku_id is null or not a valid ObjectId, this throws. That aborts
                            // the whole export and marks the record with status -1.
                            Sku sku = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(sku_id))), Sku.class);
                            if (null != sku) {
                                JSONArray jsonArray = sku.getSpec_array();
                                String spec_array="";
                                // Builds text such as "Color:Red Size:M ", with a trailing space.
                                // A missing spec drops only its name, and a missing item drops
                                // only its value.
                                for (int j = 0; j < jsonArray.size(); j++) {
                                    JSONObject object1 = jsonArray.getJSONObject(j);
                                    String spec_id = object1.getString("spec_id");
                                    String spec_item_id = object1.getString("spec_item_id");
                                    Spec spec = mongoTemplate.findOne(Query.query(Criteria.where("spec_id").is(spec_id)), Spec.class);
                                    SpecItem specItem = mongoTemplate.findOne(Query.query(Criteria.where("spec_item_id").is(spec_item_id)), SpecItem.class);
                                    if (null != spec) {
                                        object1.put("spec_name", spec.getName());
                                        spec_array=spec_array+spec.getName()+":";
                                    }
                                    if (null != specItem) {
                                        object1.put("spec_item_name", specItem.getName());
                                        spec_array=spec_array+specItem.getName()+" ";
                                    }
                                }
                                want_book.put("spec_list",spec_array);
                            }
                            // When no product matches, the price and product number columns come
                            // from the want_book row itself, if it has them.
                            Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                            if (null != product) {
                                want_book.put("product_price", product.getProduct_price());
                                want_book.put("original_price", product.getOriginal_price());
                                want_book.put("product_no", product.getProduct_no());
                            }
                            array.add(want_book);
                        }
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        String exportUrl = mongodbUtils.exportFile(array, map, "productWantBook");
                        System.out.println(exportUrl);
                        Update update = new Update();
                        update.set("url", exportUrl);
                        update.set("status", "1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        // The update matches on the _id inserted above, so in practice it updates
                        // that record rather than creating a new one.
                        mongoTemplate.upsert(query1, update, LogOutput.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        Update update = new Update();
                        update.set("fail_reason", e.getLocalizedMessage());
                        // Status "-1" marks a failed export and "1" a finished one.
                        update.set("status", "-1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query1, update, LogOutput.class);
                    }
                }
            };
            // A single daemon thread runs the export. Being a daemon, it does not keep the JVM
            // alive if the application stops mid-export.
            ScheduledExecutorService executorService=new ScheduledThreadPoolExecutor(1,new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(outputExcel);
            // Calling shutdown still lets the already queued export finish, while the executor
            // accepts no new tasks and its thread ends afterwards.
            executorService.shutdown();
            // The reply is sent as soon as the task is queued. So "导出成功" means the export has
            // started, and the outcome is shown only in the LogOutput record.
            JSONObject result_data = new JSONObject();
            result_data.put("message", "导出成功");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
        } catch (Exception e) {
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
        }
    }


    /**
     * Merges the valueList of every element and groups spec_item_id values under their spec_id,
     * collapsing duplicates. For example, A:x, A:y and A:x give one entry for A with items x and
     * y. HashMap and HashSet give no fixed output order. An empty input returns an empty array.
     */
    public JSONArray getAttribute(JSONArray array) {
        JSONArray attributeInfo = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            attributeInfo.addAll(array.getJSONObject(i).getJSONArray("valueList"));
        }
        Map<String, Set<String>> stringListMap = new HashMap<>();
        for (int i = 0; i < attributeInfo.size(); i++) {
            JSONObject object = attributeInfo.getJSONObject(i);
            String attId = object.getString("spec_id");
            String attItemId = object.getString("spec_item_id");
            if (!stringListMap.containsKey(attId)) {
                Set<String> stringSet = new HashSet<>();
                stringSet.add(attItemId);
                stringListMap.put(attId, stringSet);
            } else {
                stringListMap.get(attId).add(attItemId);
            }
        }
        JSONArray jsonArray = new JSONArray();
        if (stringListMap.size() > 0) {
            stringListMap.forEach((key, value) -> {
                JSONObject object = new JSONObject();
                object.put("spec_id", key);
                JSONArray array1 = new JSONArray();
                value.forEach(string -> {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("spec_item_id", string);
                    array1.add(jsonObject);
                });
                object.put("value_list", array1);
                jsonArray.add(object);
            });
        }
        return jsonArray;
    }

}
