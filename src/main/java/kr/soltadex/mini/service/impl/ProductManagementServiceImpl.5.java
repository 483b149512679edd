package kr.soltadex.mini.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import java.util.LinkedHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.common.util.OutExcelUtils;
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

/**
 * 商品中心
 */
@Service
public class ProductManagementServiceImpl implements ProductManagementService {

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    DataAgent dataAgent;

    /**
     * 商品导出
     */
    @Override
    public DataResponse outputProduct1(HttpServletRequest request) {
        // Starts the export on a background thread and answers at once. The file URL and final
        // status are written later to the LogOutput record: "1" on success, "-1" with fail_reason
        // on failure.
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        JSONArray filter = data.getJSONArray("filter");
        try {
            // Read on the request thread. If the session has no user_id, toString throws, and the
            // outer catch returns code "-1" before any log record is written.
            String userIdLogin = request.getSession().getAttribute("user_id").toString();
            // Insertion order is kept, and this order is how the field-to-label pairs reach
            // OutExcelUtils.OutExecl. Keys are the field names set on each row below.
            final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
            map.put("product_name", "商品名称");
            map.put("product_short_name", "商品简称");
            map.put("original_price", "商品原价");
            map.put("price", "商品现价");
            map.put("cost_price", "成本价");
            map.put("product_low_price", "商品最低价");
            map.put("category_name", "分类");
            map.put("product_no", "款号");
            map.put("product_type", "商品类型");
            map.put("on_sale", "上架状态");
            map.put("is_presell", "是否预售");
            map.put("presell_date", "预售固定时间");
            map.put("presell_days", "预售付款后时间");
            map.put("product_label", "商品标签");
            map.put("automatic_receive_time", "自动确认收货时间");
            map.put("can_mini_show", "是否小程序可见");
            map.put("set_type", "设置方式");
            map.put("spec_array", "属性");
            map.put("stock", "库存");
            map.put("code", "编号");
            map.put("attribute", "商品属性");
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    LogOutput logOutput = new LogOutput();
                    logOutput.setUser_id(userIdLogin);
                    logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                    logOutput.setSource("商品");
                    // Inserted before the work starts so the record has an _id. Both the success
                    // update and the failure update target that _id.
                    mongoTemplate.insert(logOutput);
                    try {
                        JSONArray resultArr = new JSONArray();
                        DataRequest dataRequest = new DataRequest();
                        BasicDBObject condition = new BasicDBObject();
                        JSONObject requestJson = new JSONObject();
                        // With no filter, the condition stays empty and every product is exported.
                        if (StringUtils.isNotNull(filter)) {
                            condition = mongodbUtils.changeCondition(filter);
                        }
                        // Newest products come first, by created_date descending.
                        DBCursor productInfo = mongoTemplate.getCollection("def_product").find(condition).sort(new BasicDBObject("created_date", -1));
                        while (productInfo.hasNext()) {
                            DBObject next = productInfo.next();
                            String product_id = next.get("_id").toString();
                            // The same requestJson and dataRequest are reused for every product.
                            // Only "id" changes between calls.
                            requestJson.put("id", product_id);
                            dataRequest.setData(requestJson);
                            String url = "/product/queryOne";
                            DataResponse procuctInfo = dataAgent.callRest(dataRequest, url);
                            JSONObject dataJson = procuctInfo.getData();
                            System.out.println(dataJson);
                            // A product whose response carries no message adds no row.
                            JSONObject message = dataJson.getJSONObject("message");
                            //上下架
                            if (message != null) {
                                // String.valueOf makes a numeric 0 and a string "0" match alike.
                                // Codes not listed here are left as they are.
                                if ("0".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "未上架");
                                } else if ("1".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "已上架");
                                } else if ("3".equals(String.valueOf(message.get("on_sale")))) {
                                    message.put("on_sale", "已下架");
                                }
                                if ("Y".equals(String.valueOf(message.get("can_mini_show")))) {
                                    message.put("can_mini_show", "是");
                                } else if ("N".equals(String.valueOf(message.get("can_mini_show")))) {
                                    message.put("can_mini_show", "否");
                                }
                                JSONObject product_label = message.getJSONObject("product_label");
                                if (product_label != null) {
                                    // The label is replaced only when both flags are exactly Y or
                                    // N. Any other combination leaves the original object in
                                    // place.
                                    if ("Y".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品;热销");
                                    } else if ("Y".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品");
                                    } else if ("N".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "热销");
                                    } else if ("N".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "");
                                    }
                                }
                                if ("Y".equals(String.valueOf(message.get("is_presell")))) {
                                    message.put("is_presell", "是");
                                } else if ("N".equals(String.valueOf(message.get("is_presell")))) {
                                    message.put("is_presell", "否");
                                }
                                if ("0".equals(String.valueOf(message.get("set_type")))) {
                                    message.put("set_type", "按规格设置");
                                } else if ("1".equals(String.valueOf(message.get("set_type")))) {
                                    message.put("set_type", "统一设置");
                                }
                                JSONArray attribute = message.getJSONArray("attribute");
                                // Example: [{name:颜色,value:红},{name:尺码,value:L}] becomes
                                // "颜色:红;尺码:L". A missing or empty array becomes null.
                                if (StringUtils.isNotNull(attribute) && 0 < attribute.size()) {
                                    StringBuilder value_name_array = new StringBuilder();
                                    for (int i = 0; i < attribute.size(); i++) {
                                        String name = attribute.getJSONObject(i).getString("name");
                                        String value = attribute.getJSONObject(i).getString("value");
                                        value_name_array.append(name);
                                        value_name_array.append(":");
                                        value_name_array.append(value);
                                        value_name_array.append(";");
                                    }
                                    // Drops the trailing ";". The array has at least one entry
                                    // here, so the builder is never empty.
                                    String thisValue = value_name_array.substring(0, value_name_array.length() - 1);
                                    message.put("attribute", thisValue);
                                } else {
                                    message.put("attribute", null);
                                }
                                // These conversions run before this point, so every SKU row copies
                                // the converted text, not the raw codes.
                                JSONArray skuList = message.getJSONArray("skuList");
                                if (StringUtils.isNotNull(skuList) && 0 < skuList.size()) {
                                    // Each SKU becomes one export row carrying the product-level
                                    // fields. The product itself then adds no separate row.
                                    for (int j = 0; j < skuList.size(); j++) {
                                        skuList.getJSONObject(j).put("product_name", message.getString("product_name"));
                                        skuList.getJSONObject(j).put("product_short_name", message.getString("product_short_name"));
                                        skuList.getJSONObject(j).put("product_low_price", message.getDouble("product_low_price"));
                                        skuList.getJSONObject(j).put("product_type", message.getString("product_type"));
                                        skuList.getJSONObject(j).put("product_label", message.getString("product_label"));
                                        skuList.getJSONObject(j).put("is_presell", message.getString("is_presell"));
                                        skuList.getJSONObject(j).put("attribute", message.getString("attribute"));
                                        skuList.getJSONObject(j).put("presell_date", message.getString("presell_date"));
                                        skuList.getJSONObject(j).put("presell_days", message.getString("presell_days"));
                                        skuList.getJSONObject(j).put("automatic_receive_time", message.getString("automatic_receive_time"));
                                        skuList.getJSONObject(j).put("category_name", message.getString("category_name"));
                                        skuList.getJSONObject(j).put("product_no", message.getString("product_no"));
                                        skuList.getJSONObject(j).put("on_sale", message.getString("on_sale"));
                                        skuList.getJSONObject(j).put("can_mini_show", message.getString("can_mini_show"));
                                        skuList.getJSONObject(j).put("set_type", message.getString("set_type"));
                                        // These values are read from the SKU and written back
                                        // under the same key, so they come out as Integer, Double
                                        // or String.
                                        skuList.getJSONObject(j).put("stock", skuList.getJSONObject(j).getInteger("stock"));
                                        skuList.getJSONObject(j).put("original_price", skuList.getJSONObject(j).getDouble("original_price"));
                                        skuList.getJSONObject(j).put("price", skuList.getJSONObject(j).getDouble("price"));
                                        skuList.getJSONObject(j).put("cost_price", skuList.getJSONObject(j).getDouble("cost_price"));
                                        skuList.getJSONObject(j).put("code", skuList.getJSONObject(j).getString("code"));
                                        JSONArray spec_array = skuList.getJSONObject(j).getJSONArray("spec_array");
                                        StringBuilder value_name_array = new StringBuilder();
                                        // Joins spec entries as "name:spec_item_name;". For
                                        // example, two specs give "颜色:红;尺码:L" after the trim
                                        // below.
                                        for (int k = 0; k < spec_array.size(); k++) {
                                            String name = spec_array.getJSONObject(k).getString("name");
                                            String spec_item_name = spec_array.getJSONObject(k).getString("spec_item_name");
                                            value_name_array.append(name);
                                            value_name_array.append(":");
                                            value_name_array.append(spec_item_name);
                                            value_name_array.append(";");
                                        }
                                        String thisValue = value_name_array.substring(0, value_name_array.length() - 1);
                                        skuList.getJSONObject(j).put("spec_array", thisValue);
                                    }
                                    // A product with SKUs adds only its SKU rows. A product
                                    // without SKUs adds its message object as a single row.
                                    resultArr.addAll(skuList);
                                } else {
                                    resultArr.add(message);
                                }
                            }
                        }
                        String resultData = resultArr.toString();
                        ObjectId id = logOutput.get_id();
                        Query query = new Query();
                        query.addCriteria(Criteria.where("_id").is(id));
                        // Both the serialized string and the array are handed over, together with
                        // the column map and the name "productAnalysis".
                        String uploadUrl = OutExcelUtils.OutExecl(resultData, resultArr, map, "productAnalysis");
                        Update update = new Update();
                        update.set("url", uploadUrl);
                        update.set("status", "1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        // Upsert by the _id from the earlier insert, so the existing log record
                        // gets the URL and status "1".
                        mongoTemplate.upsert(query, update, LogOutput.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ObjectId id = logOutput.get_id();
                        Query query = new Query();
                        query.addCriteria(Criteria.where("_id").is(id));
                        Update update = new Update();
                        update.set("fail_reason", ex.getLocalizedMessage());
                        update.set("status", "-1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query, update, LogOutput.class);
                    }

                }
            };
            // A single daemon thread is made for each call. Being daemon, it does not keep the JVM
            // alive on its own.
            ScheduledExecutorService service = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            service.execute(runnable);
            // shutdown still runs the task already submitted, then lets the thread end. Without
            // it, each call would leave an idle pool behind.
            service.shutdown();
            JSONObject result_data = new JSONObject();
            result_data.put("message", "导出成功");
            // Success here means only that the export was scheduled. Its outcome is read from the
            // LogOutput record.
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
        } catch (Exception e) {
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
        }
    }
}
