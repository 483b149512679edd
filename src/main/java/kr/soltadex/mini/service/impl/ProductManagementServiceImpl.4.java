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




    @Override
    public DataResponse outputProduct(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // The filter is optional. When it is absent, only the corp_code condition applies.
        JSONArray filter = data.getJSONArray("filter");

        try {
            final String userIdLogin = request.getSession().getAttribute("user_id").toString();
            final String corpCode = request.getSession().getAttribute("corp_code").toString();

            //导出表头与字段对应
            LinkedHashMap<String, String> fieldNames = new LinkedHashMap<>();
            // Insertion order is the column order of the exported sheet. Each key is the header
            // text and each value is the field read from every row.
            fieldNames.put("商品名称", "product_name");
            fieldNames.put("商品简称", "product_short_name");
            fieldNames.put("商品原价", "original_price");
            fieldNames.put("商品现价", "price");
            fieldNames.put("成本价", "cost_price");
            fieldNames.put("商品最低价", "product_low_price");
            fieldNames.put("分类", "category_name");
            fieldNames.put("款号", "product_no");
            fieldNames.put("商品类型", "product_type");
            fieldNames.put("上架状态", "on_sale");
            fieldNames.put("是否预售", "is_presell");
            fieldNames.put("预售固定时间", "presell_date");
            fieldNames.put("预售付款后时间", "presell_days");
            fieldNames.put("商品标签", "product_label");
            fieldNames.put("是否小程序可见", "can_mini_show");
            fieldNames.put("设置方式", "set_type");
            fieldNames.put("属性", "spec_array");
            fieldNames.put("库存", "stock");
            fieldNames.put("编号", "code");
            fieldNames.put("商品属性", "attribute");


            // The export runs on a background thread after this method has already returned. So
            // the session values it needs are copied into final locals first, and the task never
            // touches the request or session itself.
            Runnable outputExcel = new Runnable() {
                @Override
                public void run() {
                    // The log record is inserted before any querying so it gets an _id. Both the
                    // success update and the failure update find this record by that _id.
                    LogOutput logOutput = new LogOutput();
                    logOutput.setUser_id(userIdLogin);
                    logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
                    logOutput.setSource("商品");
                    mongoTemplate.insert(logOutput);
                    try {
                        JSONArray array = new JSONArray();
                        DataRequest dataRequest = new DataRequest();
                        BasicDBObject query = new BasicDBObject();
                        JSONObject json = new JSONObject();
                        if (StringUtils.isNotNull(filter)) {
                            //处理查询条件
                            query = mongodbUtils.changeCondition(filter);

                        }
                        // corp_code is set after the filter has been converted, so it overwrites
                        // any corp_code the filter carried. Every export is therefore limited to
                        // the session's corp.
                        query.put("corp_code", corpCode);
                        log.info("-query---" + query);
                        //拿到collection，进行查找
                        DBCursor cursor = mongoTemplate.getCollection("def_product")
                                .find(query)
                                .sort(new BasicDBObject("created_date", -1));


                        while (cursor.hasNext()) {
                            DBObject next = cursor.next();
                            String id = next.get("_id").toString();
                            json.put("id", id);
                            dataRequest.setData(json);
                            // Each matched product costs one REST call. The same json and
                            // dataRequest objects are reused, and only "id" is overwritten each
                            // time.
                            DataResponse dataResponse = dataAgent.callRest(dataRequest, "/product/queryOneV2");
                            JSONObject data = dataResponse.getData();
                            JSONObject message = data.getJSONObject("message");
                            // A product whose lookup returns no message adds no row at all.
                            if (message != null) {
                                // Only codes 0, 1 and 3 are replaced with display text. Any other
                                // on_sale value passes through unchanged.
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
                                    // The two flags become one text cell. N/N clears the cell. Any
                                    // other combination, such as a missing flag, leaves the
                                    // original object in place.
                                    if ("Y".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品;热销");
                                    } else if ("Y".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "新品");
                                    } else if ("N".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", "热销");
                                    } else if ("N".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                        message.put("product_label", null);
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
                                // Attributes are joined as "name:value;" and the final ";" is cut
                                // off. For example, [{color,red},{size,M}] becomes
                                // "color:red;size:M". An empty or absent list exports as an empty
                                // cell.
                                if (StringUtils.isNotNull(attribute) && attribute.size() > 0) {
                                    StringBuilder stringBuilder1 = new StringBuilder();
                                    for (int i = 0; i < attribute.size(); i++) {
                                        String name = attribute.getJSONObject(i).getString("name");
                                        String value = attribute.getJSONObject(i).getString("value");
                                        stringBuilder1.append(name);
                                        stringBuilder1.append(":");
                                        stringBuilder1.append(value);
                                        stringBuilder1.append(";");
                                    }
                                    String substring1 = stringBuilder1.substring(0, stringBuilder1.length() - 1);
                                    message.put("attribute", substring1);
                                } else {
                                    message.put("attribute", null);
                                }



                                JSONArray skuList = message.getJSONArray("skuList");
                                // SKUs take precedence over the group branch. When a product has
                                // SKUs, each SKU becomes its own row, and the already-converted
                                // product-level fields are copied onto it.
                                if (StringUtils.isNotNull(skuList) && skuList.size() > 0) {
                                    for (int i = 0; i < skuList.size(); i++) {
                                        skuList.getJSONObject(i).put("product_name", message.getString("product_name"));
                                        skuList.getJSONObject(i).put("product_short_name", message.getString("product_short_name"));
                                        skuList.getJSONObject(i).put("product_low_price", message.getDouble("product_low_price"));
                                        skuList.getJSONObject(i).put("product_type", message.getString("product_type"));
                                        skuList.getJSONObject(i).put("product_label", message.getString("product_label"));
                                        skuList.getJSONObject(i).put("is_presell", message.getString("is_presell"));
                                        skuList.getJSONObject(i).put("attribute", message.getString("attribute"));
                                        skuList.getJSONObject(i).put("presell_date", message.getString("presell_date"));
                                        skuList.getJSONObject(i).put("presell_days", message.getString("presell_days"));
                                        skuList.getJSONObject(i).put("automatic_receive_time", message.getString("automatic_receive_time"));
                                        skuList.getJSONObject(i).put("category_name", message.getString("category_name"));
                                        // The trailing tab makes a spreadsheet read the cell as
                                        // text, so codes are not reformatted as numbers.
                                        skuList.getJSONObject(i).put("product_no", message.getString("product_no") + "\t");
                                        skuList.getJSONObject(i).put("on_sale", message.getString("on_sale"));
                                        skuList.getJSONObject(i).put("can_mini_show", message.getString("can_mini_show"));
                                        skuList.getJSONObject(i).put("set_type", message.getString("set_type"));

                                        // The stock column comes from the SKU's last_stock, not
                                        // from any product-level value.
                                        skuList.getJSONObject(i).put("stock", skuList.getJSONObject(i).getInteger("last_stock"));
                                        // These reads and writes are on the same SKU object. They
                                        // set each price under its own key again, as a Double.
                                        skuList.getJSONObject(i).put("original_price", skuList.getJSONObject(i).getDouble("original_price"));
                                        skuList.getJSONObject(i).put("price", skuList.getJSONObject(i).getDouble("price"));
                                        skuList.getJSONObject(i).put("cost_price", skuList.getJSONObject(i).getDouble("cost_price"));
                                        skuList.getJSONObject(i).put("code", skuList.getJSONObject(i).getString("code") + "\t");


                                        JSONArray spec_array = skuList.getJSONObject(i).getJSONArray("spec_array");

                                        StringBuilder stringBuilder = new StringBuilder();


                                        // Spec entries are joined as "name:spec_item_name," and
                                        // the trailing comma is removed. For example,
                                        // color:red,size:M. No entries gives "".
                                        for (int j = 0; j < spec_array.size(); j++) {
                                            String name = spec_array.getJSONObject(j).getString("name");
                                            String spec_item_name = spec_array.getJSONObject(j).getString("spec_item_name");
                                            stringBuilder.append(name);
                                            stringBuilder.append(":");
                                            stringBuilder.append(spec_item_name);
                                            stringBuilder.append(",");

                                        }
                                        String substring = "";
                                        if (stringBuilder.length() > 0) {
                                             substring = stringBuilder.substring(0, stringBuilder.length() - 1);

                                        }
                                        skuList.getJSONObject(i).put("spec_array", substring);

                                    }
                                    array.addAll(skuList);
                                } else if (message.containsKey("is_group") && "Y".equals(message.getString("is_group"))) {
                                    JSONArray jsonArray = message.getJSONArray("group_info");
                                    // The group's name is saved before the loop because message is
                                    // replaced by each member's lookup result below.
                                    String group_product_name = message.getString("product_name");
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String product_id = jsonObject.getString("product_id");
                                        json.put("id", product_id);
                                        dataRequest.setData(json);
                                        dataResponse = dataAgent.callRest(dataRequest, "/product/queryOneV2");
                                        data = dataResponse.getData();
                                        message = data.getJSONObject("message");
                                        // If a member's lookup returns no message, its group_info
                                        // entry is still added to the output below, just without
                                        // these fields.
                                        if(null != message){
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
                        
                                                product_label = message.getJSONObject("product_label");
                                                if (product_label != null) {
                                                    if ("Y".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", "新品;热销");
                                                    } else if ("Y".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", "新品");
                                                    } else if ("N".equals(product_label.getString("is_new")) && "Y".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", "热销");
                                                    } else if ("N".equals(product_label.getString("is_new")) && "N".equals(product_label.getString("is_hot"))) {
                                                        message.put("product_label", null);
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
                        
                        
                                                attribute = message.getJSONArray("attribute");
                                                if (StringUtils.isNotNull(attribute) && attribute.size() > 0) {
                                                    StringBuilder stringBuilder1 = new StringBuilder();
                                                    for (int k = 0; k < attribute.size(); k++) {
                                                        String name = attribute.getJSONObject(k).getString("name");
                                                        String value = attribute.getJSONObject(k).getString("value");
                                                        stringBuilder1.append(name);
                                                        stringBuilder1.append(":");
                                                        stringBuilder1.append(value);
                                                        stringBuilder1.append(";");
                                                    }
                                                    String substring1 = stringBuilder1.substring(0, stringBuilder1.length() - 1);
                                                    message.put("attribute", substring1);
                                                }else{
                                                    message.put("attribute", null);
                                                }
    
                                                    jsonArray.getJSONObject(i).put("product_short_name", message.getString("product_short_name"));
                                                    // The row name is "<group name>-<member name>". For
                                                    // example, "Gift Set" and "Mug" give "Gift Set-Mug".
                                                    jsonArray.getJSONObject(i).put("product_name", group_product_name + "-" + message.getString("product_name"));
                                                    jsonArray.getJSONObject(i).put("product_low_price", message.getString("product_low_price"));
                                                    jsonArray.getJSONObject(i).put("product_type", message.getString("product_type"));
                                                    jsonArray.getJSONObject(i).put("product_label", message.getString("product_label"));
                                                    jsonArray.getJSONObject(i).put("is_presell", message.getString("is_presell"));
                                                    jsonArray.getJSONObject(i).put("attribute", message.getString("attribute"));
                                                    jsonArray.getJSONObject(i).put("presell_date", message.getString("presell_date"));
                                                    jsonArray.getJSONObject(i).put("presell_days", message.getString("presell_days"));
                                                    jsonArray.getJSONObject(i).put("category_name", message.getString("category_name"));
                                                    jsonArray.getJSONObject(i).put("product_no", message.getString("product_no") + "\t");
    
                                                    // code and stock come from the group_info entry
                                                    // itself, not from the member product's data.
                                                    jsonArray.getJSONObject(i).put("code", jsonObject.getString("code") + "\t");
                                                    jsonArray.getJSONObject(i).put("stock", jsonObject.getString("last_stock"));
                                                    jsonArray.getJSONObject(i).put("on_sale", message.getString("on_sale"));
                                                    jsonArray.getJSONObject(i).put("can_mini_show", message.getString("can_mini_show"));
                                                    jsonArray.getJSONObject(i).put("set_type", message.getString("set_type"));
    
                                                    JSONArray spec_array = jsonArray.getJSONObject(i).getJSONArray("spec_array");
    
                                                    StringBuilder stringBuilder = new StringBuilder();
    
    
                                                    for (int j = 0; j < spec_array.size(); j++) {
                                                        String name = spec_array.getJSONObject(j).getString("name");
                                                        String spec_item_name = spec_array.getJSONObject(j).getString("spec_item_name");
                                                        stringBuilder.append(name);
                                                        stringBuilder.append(":");
                                                        stringBuilder.append(spec_item_name);
                                                        stringBuilder.append(",");
    
                                                    }
                                                    String substring = "";
                                                    if (stringBuilder.length() > 0) {
                                                      substring = stringBuilder.substring(0, stringBuilder.length() - 1);
    
                                                    }
                                                    jsonArray.getJSONObject(i).put("spec_array", substring);
                                            }

                                        
                                    }
                                    array.addAll(jsonArray);
                                } else {
                                    // A product with neither SKUs nor group members exports as a
                                    // single row made from its own converted fields.
                                    array.add(message);
                                }
                            }
                        }

                        // The success path uses the _id assigned by the earlier insert. The upsert
                        // then sets url and status "1" on that same record.
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        // Rows are written using fieldNames for headers and column order. Fields
                        // of a row that are not listed in fieldNames do not appear in the file.
                        String exportUrl = mongodbUtils.exportFile(array, fieldNames, "productAnalysis");

                        System.out.println(exportUrl);

                        Update update = new Update();
                        update.set("url", exportUrl);
                        update.set("status", "1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query1, update, LogOutput.class);

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure after the log record exists marks it status "-1", with the
                        // exception message as fail_reason.
                        ObjectId _id = logOutput.get_id();
                        Query query1 = new Query();
                        query1.addCriteria(Criteria.where("_id").is(_id));
                        Update update = new Update();
                        update.set("fail_reason", e.getLocalizedMessage());
                        update.set("status", "-1");
                        update.set("modified_date", TimeUtils.getCurrentTimeInString());
                        mongoTemplate.upsert(query1, update, LogOutput.class);
                    }
                }
            };
            // A single daemon thread runs the task. shutdown() still lets the queued task finish,
            // then the pool ends. Being a daemon, the thread does not hold the JVM open at exit.
            ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
                    new BasicThreadFactory.Builder().namingPattern("example-schedule-pool-%d").daemon(true).build());
            executorService.execute(outputExcel);
            executorService.shutdown();
            // Success is reported as soon as the task is queued, before any file exists. The
            // outcome appears only later on the LogOutput record: status "1" with url, or status
            // "-1" with fail_reason.
            JSONObject result_data = new JSONObject();
            result_data.put("message", "导出成功");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
        } catch (Exception e) {
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
        }

    }

}
