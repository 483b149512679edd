package kr.soltadex.mini.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.TeamProduct;
import kr.soltadex.business.entity.product.ProductCategory;
import kr.soltadex.business.entity.product.ProductStock;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Imports products from an uploaded spreadsheet into the def_product, def_sku, def_spec_item,
 * def_product_category and def_product_stock collections. Each record it writes is scoped by the
 * session's corp_code.
 */
@Service
public class ProductManagementServiceImpl implements ProductManagementService {

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Domain prefix for the image URLs built per product from its product number and colour code.
     */
    @Value("${oss.oss_domain}")
    String OSS_DOMAIN;

    /**
     * Reads the first sheet of an .xls workbook: row 0 is the header, and columns 0 to 19 follow a
     * fixed template order. The sheet holds one row per SKU. The first row for a product number
     * creates the product with its first SKU, and later rows with that number take the
     * existing-product branch. Any exception stops the import at that row. Nothing is rolled back,
     * so rows already processed stay written.
     */
    @Override
    public DataResponse inputProduct(HttpServletRequest request, MultipartFile file) {
        // Only set before the "too few rows" throw, so the catch block can append it to the
        // failure message.
        String result = "";
        DataResponse dataResponse = new DataResponse();
        try {
            // A missing session attribute makes toString throw, which ends in the failed response.
            String userId = request.getSession().getAttribute("user_id").toString();
            String corpCode = request.getSession().getAttribute("corp_code").toString();
            DBCollection collectionP = mongoTemplate.getCollection("def_product");
            DBCollection collectionSKU = mongoTemplate.getCollection("def_sku");
            DBCollection collectionSI = mongoTemplate.getCollection("def_spec_item");
            DBCollection collectionPC = mongoTemplate.getCollection("def_product_category");
            DBCollection collectionPS = mongoTemplate.getCollection("def_product_stock");
            // jxl reads only the binary .xls format; an .xlsx upload throws here and the import
            // fails.
            Workbook rwb = Workbook.getWorkbook(file.getInputStream());
            //获取第一张Sheet表
            Sheet rs = rwb.getSheet(0);

            //获取Sheet表中所包含的总行数
            int rows = rs.getRows();
            // One row is only the header, so there is nothing to import.
            if (rows < 2) {
                result = "：请从模板第2行开始插入正确数据";
                throw new CommonException(result);
            }
            // One timestamp is shared by every record this import writes, so all rows carry the
            // same created and modified dates.
            String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            JSONArray array = new JSONArray();
            // Counts every row that has a product number, including rows later added to the
            // failure list. success_count and total therefore always carry the same value.
            int total = 0;
            //i从1开始，跳过标题行
            for (int i = 1; i < rows; i++) {
                String product_name = rs.getCell(0, i).getContents().trim();
                String product_short_name = rs.getCell(1, i).getContents().trim();
                String original_price = rs.getCell(2, i).getContents().trim();
                String price = rs.getCell(3, i).getContents().trim();
                String product_low_price = rs.getCell(4, i).getContents().trim();
                String category_name = rs.getCell(5, i).getContents().trim();
                String product_no = rs.getCell(6, i).getContents().trim();
                String on_sale = rs.getCell(7, i).getContents().trim();
                String can_mini_show = rs.getCell(8, i).getContents().trim();
                rs.getCell(9, i).getContents().trim();
                String sku_code = rs.getCell(10, i).getContents().trim();
                String color_code = rs.getCell(11, i).getContents().trim();
                String color = rs.getCell(12, i).getContents().trim();
                String size_code = rs.getCell(13, i).getContents().trim();
                String size = rs.getCell(14, i).getContents().trim();
                String stock = rs.getCell(15, i).getContents().trim();
                String year = rs.getCell(16, i).getContents().trim();
                String season = rs.getCell(17, i).getContents().trim();
                String band = rs.getCell(18, i).getContents().trim();
                String series = rs.getCell(19, i).getContents().trim();
                // Rows with a blank product number are skipped silently and are neither counted
                // nor listed as failures.
                if (!StringUtils.isNull(product_no)) {
                    total++;
                    BasicDBObject objectO = new BasicDBObject();
                    objectO.put("product_no", product_no);
                    objectO.put("corp_code", corpCode);
                    // Product identity is product_no within the corporation; this decides between
                    // the create branch and the existing-product branch.
                    DBObject product = collectionP.findOne(objectO);
                    if (product == null) {

                        product = new BasicDBObject();

                        // _id and product_id share one ObjectId. SKUs, stock records and team
                        // products refer to the string form.
                        ObjectId objectId = new ObjectId();
                        product.put("_id", objectId);
                        product.put("product_id", objectId.toString());
                        product.put("product_name", product_name);
                        product.put("product_short_name", product_short_name);
                        product.put("product_type", "1");
                        product.put("is_group", "N");
                        JSONArray array2 = new JSONArray();

                        JSONObject object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/f.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k1.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k2.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/a.jpg");
                        array2.add(object);
                        object = new JSONObject();
                        object.put("image_url", OSS_DOMAIN + "/goods_imgs/" + product_no + "/" + color_code + "/k3.jpg");
                        array2.add(object);

                         // Double.valueOf throws on text that is not a number, which aborts the
                         // whole import and not only this row. The same holds for the other price
                         // columns.
                         if(StringUtils.isNotNull(product_low_price)){
                             Double product_low_price1 = Double.valueOf(product_low_price);
                             product.put("product_low_price", product_low_price1);
                         }

                        JSONArray jsonArray = new JSONArray();
                        // A blank category rejects the row before anything is written for it. The
                        // row still counts in total.
                        if(StringUtils.isNull(category_name)){
                            JSONObject object1 = new JSONObject();
                            object1.put("product_no", product_no);
                            object1.put("fail_reason", "一级分类和二级分类重复的");
                            array.add(object1);
                            continue;
                        }

                        if (StringUtils.isNotNull(category_name)) {
                            // Categories are separated by the ASCII comma only. Each name is
                            // matched against any category of the corporation by name alone,
                            // whatever its level.
                            String[] strings = category_name.split(",");
                            for (int j = 0; j < strings.length; j++) {
                                Query query2 = new Query(Criteria.where("name").is(strings[j]).and("corp_code").is(corpCode));
                                ProductCategory productCategory = mongoTemplate.findOne(query2, ProductCategory.class);
                                // An unknown name becomes a new child of the "其他" category, which
                                // is created first if the corporation has none. Two rows naming
                                // the same unknown category each create their own record, because
                                // each lookup runs before the other's insert is visible only if it
                                // was saved.
                                if(StringUtils.isNull(productCategory)){
                                    query2 = new Query(Criteria.where("name").is("其他").and("corp_code").is(corpCode));
                                    ProductCategory productCategoryOther = mongoTemplate.findOne(query2, ProductCategory.class);
                                    String category_id = "";
                                     if(null == productCategoryOther){
                                         BasicDBObject productCategory1 = new BasicDBObject();
                                         ObjectId objectId1 = new ObjectId();
                                         productCategory1.put("_id", objectId1);
                                         productCategory1.put("category_id", objectId1.toString());
                                         productCategory1.put("name", "其他");
                                         productCategory1.put("is_active", "Y");
                                         productCategory1.put("corp_code", corpCode);
                                         productCategory1.put("creator_id", userId);
                                         productCategory1.put("modifier_id", userId);
                                         productCategory1.put("created_date", current);
                                         productCategory1.put("modified_date", current);
                                         collectionPC.save(productCategory1);
                                         category_id = objectId1.toString();
                                     }else{
                                         category_id = productCategoryOther.getCategory_id();
                                     }
                                     BasicDBObject productCategory1 = new BasicDBObject();
                                     ObjectId objectId1 = new ObjectId();
                                     productCategory1.put("_id", objectId1);
                                     productCategory1.put("category_id", objectId1.toString());
                                     productCategory1.put("parent_id", category_id);
                                     productCategory1.put("name", strings[j]);
                                     productCategory1.put("is_active", "Y");
                                     productCategory1.put("corp_code", corpCode);
                                     productCategory1.put("creator_id", userId);
                                     productCategory1.put("modifier_id", userId);
                                     productCategory1.put("created_date", current);
                                     productCategory1.put("modified_date", current);
                                     collectionPC.save(productCategory1);
                                     jsonArray.add(objectId1.toString());
                                }else {
                                    String category_id = productCategory.getCategory_id();
                                    jsonArray.add(category_id);
                                }
                            }
                        }

                        // Category ids are stored as an array in the order the names appear in the
                        // cell.
                        product.put("category_id", jsonArray);
                        product.put("product_no", product_no);

                        if(StringUtils.isNotNull(original_price)){
                            Double original_price1 = Double.valueOf(original_price);
                            product.put("original_price", original_price1);
                        }
                        if(StringUtils.isNotNull(price)){
                            Double price1 = Double.valueOf(price);
                            product.put("product_price", price1);
                            // Runs before the product itself is inserted, so it only reaches team
                            // products already keyed by this product number.
                            mongoTemplate.updateMulti(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                    Update.update("product_price", price1), TeamProduct.class);
                        }
                        // A blank stock becomes "0", so stock_num is always set and the later
                        // Integer.valueOf calls never see empty text. A value such as "3.5" still
                        // throws there and aborts the import.
                        if(!StringUtils.isNotNull((stock))){
                            stock = "0";
                        }
                        // Stored on the product as the sheet text, while the SKU and stock records
                        // store it as an Integer.
                        product.put("stock_num", stock);
                        // Only these three labels map to status codes 0, 1 and 3. Any other text
                        // leaves on_sale and its timestamps unset.
                        if("未上架".equals(on_sale)){
                            product.put("on_sale", 0);
                        }else if("已上架".equals(on_sale)){
                            product.put("on_sale", 1);
                            product.put("on_sale_time", current);
                        }else if("已下架".equals(on_sale)){
                            product.put("on_sale", 3);
                            product.put("off_sale_time", current);
                        }
                        // Any value other than these two leaves can_mini_show unset.
                        if("是".equals(can_mini_show)){
                            product.put("can_mini_show", "Y");
                        }else if("否".equals(can_mini_show)){
                            product.put("can_mini_show", "N");
                        }
                        product.put("set_type", "0");

                        JSONArray array1 = new JSONArray();
                        JSONObject object1 = new JSONObject();
                        // The corporation must already have a "颜色" spec. If it has none, spec is
                        // null and the next line throws, failing the whole import.
                        Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("corp_code").is(corpCode));
                        Spec spec = mongoTemplate.findOne(query, Spec.class);
                        String spec_id = spec.getSpec_id();
                        // A colour without a colour code rejects the row. Categories created above
                        // for this row are kept even though no product is written.
                        if(StringUtils.isNotNull(color) && StringUtils.isNull(color_code)){
                            JSONObject result1 = new JSONObject();
                            result1.put("product_no", product_no);
                            result1.put("fail_reason", "条码对应的颜色编号为空");
                            array.add(result1);
                            continue;
                        }

                        // On this path a colour is matched by name, code and spec. The
                        // existing-product paths match by name only. Where duplicates exist, the
                        // newest by created_date wins.
                        Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("code").is(color_code)).addCriteria(Criteria.where("spec_id").is(spec_id));
                        query1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                        SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
                        // Missing colour items are created with "sys" as creator. Later rows in
                        // the same import then find this item instead of creating another.
                        if (StringUtils.isNull(specItem)) {
                            BasicDBObject specItme = new BasicDBObject();
                            ObjectId objectId1 = new ObjectId();
                            specItme.put("_id", objectId1);
                            specItme.put("spec_item_id", objectId1.toString());
                            specItme.put("is_active", "Y");
                            specItme.put("name", color);
                            specItme.put("code", color_code);
                            specItme.put("spec_id", spec_id);
                            specItme.put("corp_code", corpCode);
                            specItme.put("creator_id", "sys");
                            specItme.put("modifier_id", "sys");
                            specItme.put("created_date", current);
                            specItme.put("modified_date", current);
                            collectionSI.save(specItme);
                            object1.put("spec_item_id", objectId1.toString());
                        } else {
                            String spec_item_id = specItem.getSpec_item_id();
                            object1.put("spec_item_id", spec_item_id);
                        }
                        object1.put("spec_id", spec_id);
                        array1.add(object1);
                        JSONObject object2 = new JSONObject();
                        // The corporation must already have a "尺码" spec, or the import fails here.
                        Query quer = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("corp_code").is(corpCode));
                        Spec spec1 = mongoTemplate.findOne(quer, Spec.class);
                        String spec_id1 = spec1.getSpec_id();
                        SpecItem specItem1 = null;
                        // A blank size looks up the item named "默认" instead. If none exists, the
                        // new item takes the blank size and size code from the sheet as they are.
                        if (StringUtils.isNotNull(size)) {
                            Query quer1 = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("spec_id").is(spec_id1));
                            quer1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                            specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
                        } else {
                            Query quer1 = new Query(Criteria.where("name").is("默认")).addCriteria(Criteria.where("spec_id").is(spec_id1));
                            quer1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                            specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
                        }
                        if (StringUtils.isNull(specItem1)) {
                            BasicDBObject specItme = new BasicDBObject();
                            ObjectId objectId1 = new ObjectId();
                            specItme.put("_id", objectId1);
                            specItme.put("spec_item_id", objectId1.toString());
                            specItme.put("is_active", "Y");
                            specItme.put("code",size_code);
                            specItme.put("name",size);
                            specItme.put("corp_code",corpCode);
                            specItme.put("spec_id",spec_id1);
                            specItme.put("creator_id", "sys");
                            specItme.put("modifier_id", "sys");
                            specItme.put("created_date", current);
                            specItme.put("modified_date", current);
                            collectionSI.save(specItme);
                            object2.put("spec_item_id",objectId1.toString());
                        }else{
                            String spec_item_id1 = specItem1.getSpec_item_id();
                            object2.put("spec_item_id",spec_item_id1);
                        }
                        object2.put("spec_id",spec_id1);
                        array1.add(object2);
                        // The SKU id is kept so the initial stock record below can point at this
                        // SKU.
                        ObjectId objectId1 = new ObjectId();
                        BasicDBObject sku = new BasicDBObject();
                        sku.put("_id", objectId1);
                        if(StringUtils.isNotNull(original_price)){
                            Double original_price1 = Double.valueOf(original_price);
                            sku.put("original_price", original_price1);
                        }
                        if(StringUtils.isNotNull(price)){
                            Double price1 = Double.valueOf(price);
                            sku.put("price", price1);
                        }
                        sku.put("code", sku_code);
                        sku.put("outter_id", sku_code);
                        sku.put("product_id", product.get("product_id").toString());
                        sku.put("spec_array", array1);
                        sku.put("is_active", "Y");
                        sku.put("created_date", current);
                        sku.put("modified_date", current);
                        sku.put("creator_id", userId);
                        sku.put("modifier_id", userId);
                        if(StringUtils.isNotNull(stock)){
                            Integer stock1 = Integer.valueOf(stock);
                            sku.put("stock", stock1);
                        }
                        // The SKU is saved before the product is inserted. If the insert fails,
                        // this SKU remains without its product.
                        collectionSKU.save(sku);

                        // Always four attributes in this order, stored even when the cells are
                        // blank.
                        JSONObject object3 = new JSONObject();
                        JSONArray jsonArray1 = new JSONArray();
                        object3.put("name", "年份");
                        object3.put("value", year);
                        jsonArray1.add(object3);
                        JSONObject object4 = new JSONObject();
                        object4.put("name", "季节");
                        object4.put("value", season);
                        jsonArray1.add(object4);
                        JSONObject object5 = new JSONObject();
                        object5.put("name", "波段");
                        object5.put("value", band);
                        jsonArray1.add(object5);
                        JSONObject object6 = new JSONObject();
                        object6.put("name", "系列");
                        object6.put("value", series);
                        jsonArray1.add(object6);
                        product.put("attribute", jsonArray1);

                        product.put("corp_code",corpCode);
                        product.put("is_active","Y");
                        product.put("creator_id",userId);
                        product.put("modifier_id",userId);
                        product.put("created_date",current);
                        product.put("modified_date",current);
                        // Uses insert, so a document with the same _id makes the driver throw
                        // instead of overwriting.
                        collectionP.insert(product);

                        // The opening manualSet record carries the full sheet stock, so a later
                        // re-import can compare against the manualSet total.
                        BasicDBObject productStock = new BasicDBObject();
                        productStock.put("product_id", objectId.toString());
                        productStock.put("sku_id", objectId1.toString());
                        productStock.put("type", "manualSet");
                        if(StringUtils.isNotNull(stock)){
                            Integer stock1 = Integer.valueOf(stock);
                            productStock.put("stock_num", stock1);
                        }
                         productStock.put("is_active", "Y");
                         productStock.put("corp_code", corpCode);
                         productStock.put("created_date",current);
                         productStock.put("creator_id",userId);
                         productStock.put("modified_date",current);
                         productStock.put("modifier_id",userId);
                         collectionPS.save(productStock);
                    } else {
                        // The SKU is identified by its code among the active SKUs of this product.
                        Sku skuOne = mongoTemplate.findOne(Query.query(Criteria.where("code").is(sku_code).and("is_active").is("Y")
                                .and("product_id").is(product.get("product_id").toString())), Sku.class);
                        // Every row for an existing product resets is_group to "N", whatever its
                        // earlier value.
                        mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                Update.update("is_group", "N"), Product.class);
                        if (null != skuOne) {
                            if(StringUtils.isNotNull(original_price)){
                                Double original_price1 = Double.valueOf(original_price);
                                // Only the first product matching the number and corporation is
                                // updated. SKU prices change only for SKUs with this code.
                                mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                        Update.update("original_price",original_price1),Product.class);
                                mongoTemplate.updateMulti(Query.query(Criteria.where("code").is(sku_code).and("product_id").is(product.get("product_id").toString())),
                                        Update.update("original_price", original_price1), Sku.class);
                            }
                            if(StringUtils.isNotNull(price)){
                                Double price1 = Double.valueOf(price);
                                // Team products are matched here by product_id, whereas the create
                                // branch matches them by product number.
                                mongoTemplate.updateMulti(Query.query(Criteria.where("product_id").is(product.get("product_id").toString())),
                                        Update.update("product_price", price1), TeamProduct.class);
                                mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                        Update.update("product_price",price1),Product.class);
                                mongoTemplate.updateMulti(Query.query(Criteria.where("code").is(sku_code).and("product_id").is(product.get("product_id").toString())),
                                        Update.update("price", price1), Sku.class);
                            }

                            // Stock reconciliation. sum_stock is the total of all manualSet
                            // records for this SKU. Paid order records hold negative stock_num
                            // values, so sale_num comes out as the positive quantity sold.
                            Query queryStock = Query.query(Criteria.where("sku_id").is(skuOne.get_id().toString()).and("product_id")
                                    .is(product.get("product_id").toString()).and("type").is("manualSet").and("is_active").is("Y"));
                            List<ProductStock> productStockOne = mongoTemplate.find(queryStock, ProductStock.class);
                            if(null != productStockOne){
                                Integer sum_stock = 0;
                                for (int j = 0; j < productStockOne.size(); j++) {
                                    sum_stock += productStockOne.get(j).getStock_num();
                                }
                                // Only orders with pay_status "1" count as sold, including the
                                // adjustment records written in the else branch below.
                                List<ProductStock> productStockList = mongoTemplate.find(Query.query(Criteria.where("type").is("order").and("pay_status")
                                        .is("1").and("is_active").is("Y").and("product_id").is(product.get("product_id").toString())
                                        .and("sku_id").is(skuOne.get_id().toString())), ProductStock.class);
                                Integer sale_num = 0;
                                for (int j = 0; j < productStockList.size(); j++) {
                                    sale_num -= productStockList.get(j).getStock_num();
                                }

                                // In this branch a blank stock skips reconciliation entirely. The
                                // new-SKU branch below instead treats a blank stock as 0.
                                if (StringUtils.isNotNull(stock)) {
                                    Integer stock1 = Integer.valueOf(stock);
                                    // Example: manualSet total 10, sold 3, sheet stock 8. Then sum
                                    // is 11, the SKU stock becomes 11, and a manualSet record of
                                    // +1 is added.
                                    Integer sum = stock1 + sale_num;
                                    // When sum equals sum_stock, the SKU stock is still rewritten
                                    // but no zero-quantity record is stored.
                                    if (sum >= sum_stock) {//更新库存,生成库存记录
                                        mongoTemplate.updateFirst(Query.query(Criteria.where("code").is(sku_code).and("is_active").is("Y")
                                                        .and("product_id").is(product.get("product_id").toString())),
                                                Update.update("stock", sum), Sku.class);

                                        BasicDBObject productStock = new BasicDBObject();
                                        productStock.put("product_id", product.get("product_id").toString());
                                        productStock.put("sku_id", skuOne.get_id().toString());
                                        productStock.put("type", "manualSet");
                                        productStock.put("stock_num", sum - sum_stock);
                                        productStock.put("is_active", "Y");
                                        productStock.put("corp_code", corpCode);
                                        productStock.put("created_date",current);
                                        productStock.put("creator_id",userId);
                                        productStock.put("modified_date",current);
                                        productStock.put("modifier_id",userId);
                                        if(sum - sum_stock != 0){
                                            collectionPS.save(productStock);
                                        }
                                    }else{
                                        BasicDBObject productStock = new BasicDBObject();
                                        productStock.put("product_id", product.get("product_id").toString());
                                        productStock.put("sku_id", skuOne.get_id().toString());
                                        // Written as a paid online order, so the next import picks
                                        // it up in sale_num.
                                        productStock.put("type", "order");
                                        productStock.put("status", "manualSet");
                                        productStock.put("stock_num", sum - sum_stock);
                                        productStock.put("is_active", "Y");
                                        productStock.put("pay_status","1");
                                        productStock.put("is_online_pay","Y");
                                        productStock.put("trade_type","online");
                                        productStock.put("corp_code", corpCode);
                                        productStock.put("created_date",current);
                                        productStock.put("creator_id",userId);
                                        productStock.put("modified_date",current);
                                        productStock.put("modifier_id",userId);
                                        collectionPS.save(productStock);
                                    }
                                }
                            }else{
                                BasicDBObject productStock = new BasicDBObject();
                                productStock.put("product_id", product.get("product_id").toString());
                                productStock.put("sku_id", skuOne.get_id().toString());
                                productStock.put("type", "manualSet");
                                if (StringUtils.isNotNull(stock)) {
                                    Integer stock1 = Integer.valueOf(stock);
                                    productStock.put("stock_num", stock1);
                                }
                                productStock.put("is_active", "Y");
                                productStock.put("corp_code", corpCode);
                                productStock.put("created_date",current);
                                productStock.put("creator_id",userId);
                                productStock.put("modified_date",current);
                                productStock.put("modifier_id",userId);
                                collectionPS.save(productStock);
                            }

                            // The SKU's spec_array is rebuilt only when the row names a colour. A
                            // blank colour keeps the stored specs. Here the colour is found by
                            // name alone, and the colour-code check from the create branch is not
                            // applied.
                            if(StringUtils.isNotNull(color)){
                                JSONObject object1 = new JSONObject();
                                JSONArray array1 = new JSONArray();
                                Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("corp_code").is(corpCode));
                                Spec spec = mongoTemplate.findOne(query, Spec.class);
                                String spec_id = spec.getSpec_id();
                                Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("spec_id").is(spec_id));
                                query1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
                                if (StringUtils.isNull(specItem)) {
                                    BasicDBObject specItme = new BasicDBObject();
                                    ObjectId objectId1 = new ObjectId();
                                    specItme.put("_id", objectId1);
                                    specItme.put("spec_item_id", objectId1.toString());
                                    specItme.put("is_active", "Y");
                                    specItme.put("name",color);
                                    specItme.put("code",color_code);
                                    specItme.put("corp_code",corpCode);
                                    specItme.put("spec_id",spec_id);
                                    specItme.put("creator_id", "sys");
                                    specItme.put("modifier_id", "sys");
                                    specItme.put("created_date", current);
                                    specItme.put("modified_date", current);
                                    collectionSI.save(specItme);
                                    object1.put("spec_item_id",objectId1.toString());
                                }else{
                                    String spec_item_id = specItem.getSpec_item_id();
                                    object1.put("spec_item_id",spec_item_id);
                                }
                                object1.put("spec_id",spec_id);
                                array1.add(object1);
                                JSONObject object2 = new JSONObject();
                                Query quer = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("corp_code").is(corpCode));
                                Spec spec1 = mongoTemplate.findOne(quer, Spec.class);
                                String spec_id1 = spec1.getSpec_id();
                                SpecItem specItem1 = null;
                                if(StringUtils.isNotNull(size)){
                                    Query quer1 = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                    quer1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                    specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
                                }else{
                                    Query quer1 = new Query(Criteria.where("name").is("默认")).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                    quer1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                    specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
                                }
                                if (StringUtils.isNull(specItem1)){
                                    BasicDBObject specItme = new BasicDBObject();
                                    ObjectId objectId1 = new ObjectId();
                                    specItme.put("_id", objectId1);
                                    specItme.put("spec_item_id", objectId1.toString());
                                    specItme.put("is_active", "Y");
                                    specItme.put("name",size);
                                    specItme.put("code",size_code);
                                    specItme.put("corp_code",corpCode);
                                    specItme.put("spec_id", spec_id1);
                                    specItme.put("creator_id", "sys");
                                    specItme.put("modifier_id", "sys");
                                    specItme.put("created_date", current);
                                    specItme.put("modified_date", current);
                                    collectionSI.save(specItme);
                                    object2.put("spec_item_id",objectId1.toString());
                                }else{
                                    String spec_item_id1 = specItem1.getSpec_item_id();
                                    object2.put("spec_item_id",spec_item_id1);
                                }
                                object2.put("spec_id",spec_id1);
                                array1.add(object2);
                                // Replaces the whole spec_array of every active or inactive SKU
                                // with this code under the product.
                                mongoTemplate.updateMulti(Query.query(Criteria.where("code").is(sku_code).and("product_id").is(product.get("product_id").toString())),
                                        Update.update("spec_array", array1), Sku.class);
                            }
                        } else {
                            // A new SKU for an existing product defaults a blank stock to 0, so it
                            // always gets a stock value and an opening stock record.
                            if(!StringUtils.isNotNull((stock))){
                                stock = "0";
                            }
                            JSONObject object1 = new JSONObject();
                            JSONArray array1 = new JSONArray();
                            Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("corp_code").is(corpCode));
                            Spec spec = mongoTemplate.findOne(query, Spec.class);
                            String spec_id = spec.getSpec_id();
                            // Colour is matched by name only, so a blank colour searches for an
                            // item with an empty name and creates one if none exists.
                            Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("spec_id").is(spec_id));
                            query1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                            SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
                            if (StringUtils.isNull(specItem)) {
                                BasicDBObject specItme = new BasicDBObject();
                                ObjectId objectId1 = new ObjectId();
                                specItme.put("_id", objectId1);
                                specItme.put("spec_item_id", objectId1.toString());
                                specItme.put("is_active", "Y");
                                specItme.put("name",color);
                                specItme.put("code",color_code);
                                specItme.put("corp_code",corpCode);
                                specItme.put("spec_id",spec_id);
                                specItme.put("creator_id", "sys");
                                specItme.put("modifier_id", "sys");
                                specItme.put("created_date", current);
                                specItme.put("modified_date", current);
                                collectionSI.save(specItme);
                                object1.put("spec_item_id",objectId1.toString());
                            }else{
                                String spec_item_id = specItem.getSpec_item_id();
                                object1.put("spec_item_id",spec_item_id);
                            }
                            object1.put("spec_id",spec_id);
                            array1.add(object1);
                            JSONObject object2 = new JSONObject();
                            Query quer = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("corp_code").is(corpCode));
                            Spec spec1 = mongoTemplate.findOne(quer, Spec.class);
                            String spec_id1 = spec1.getSpec_id();
                            SpecItem specItem1 = null;
                            if(StringUtils.isNotNull(size)){
                                Query quer1 = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                quer1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
                            }else{
                                Query quer1 = new Query(Criteria.where("name").is("默认")).addCriteria(Criteria.where("spec_id").is(spec_id1));
                                quer1.with(new Sort(Sort.Direction.DESC, "created_date"));     //优先取最新的
                                specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
                            }
                            if (StringUtils.isNull(specItem1)){
                                BasicDBObject specItme = new BasicDBObject();
                                ObjectId objectId1 = new ObjectId();
                                specItme.put("_id", objectId1);
                                specItme.put("spec_item_id", objectId1.toString());
                                specItme.put("is_active", "Y");
                                specItme.put("name",size);
                                specItme.put("code",size_code);
                                specItme.put("corp_code",corpCode);
                                specItme.put("spec_id", spec_id1);
                                specItme.put("creator_id", "sys");
                                specItme.put("modifier_id", "sys");
                                specItme.put("created_date", current);
                                specItme.put("modified_date", current);
                                collectionSI.save(specItme);
                                object2.put("spec_item_id",objectId1.toString());
                            }else{
                                String spec_item_id1 = specItem1.getSpec_item_id();
                                object2.put("spec_item_id",spec_item_id1);
                            }
                            object2.put("spec_id",spec_id1);
                            array1.add(object2);
                            // New SKU id, reused below as sku_id of its opening stock record.
                            ObjectId objectId1 = new ObjectId();
                            BasicDBObject sku = new BasicDBObject();
                            sku.put("_id", objectId1);
                            if(StringUtils.isNotNull(original_price)){
                                Double original_price1 = Double.valueOf(original_price);
                                sku.put("original_price", original_price1);
                            }
                            if(StringUtils.isNotNull(price)){
                                Double price1 = Double.valueOf(price);
                                sku.put("price", price1);
                            }
                            sku.put("code", sku_code);
                            sku.put("outter_id", sku_code);
                            sku.put("product_id", product.get("product_id").toString());
                            sku.put("spec_array", array1);
                            if(StringUtils.isNotNull(stock)){
                                Integer stock1 = Integer.valueOf(stock);
                                sku.put("stock", stock1);
                            }
                            sku.put("is_active", "Y");
                            sku.put("created_date", current);
                            sku.put("modified_date", current);
                            sku.put("creator_id", userId);
                            sku.put("modifier_id", userId);
                            collectionSKU.save(sku);

                            // The opening manualSet record holds the full sheet stock for the new
                            // SKU, and later reconciliations start from it.
                            BasicDBObject productStock = new BasicDBObject();
                            productStock.put("product_id", product.get("product_id").toString());
                            productStock.put("sku_id", objectId1.toString());
                            productStock.put("type", "manualSet");
                            if(StringUtils.isNotNull(stock)){
                                Integer stock1 = Integer.valueOf(stock);
                                productStock.put("stock_num", stock1);
                            }
                            productStock.put("is_active", "Y");
                            productStock.put("corp_code", corpCode);
                            productStock.put("created_date",current);
                            productStock.put("creator_id",userId);
                            productStock.put("modified_date",current);
                            productStock.put("modifier_id",userId);
                            collectionPS.save(productStock);

                            // Clears spec_list on the product after a SKU is added. editSpecList
                            // runs once after all rows.
                            mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                    Update.update("spec_list", null),Product.class);
                        }

                        // For an existing product, categories are replaced only when the cell is
                        // non-empty. A blank cell keeps the stored category_id.
                        JSONArray jsonArray = new JSONArray();
                        if (StringUtils.isNotNull(category_name)) {
                            String[] strings = category_name.split(",");
                            // Same resolution as in the create branch: unknown names become new
                            // children of "其他", which is created if absent.
                            for (int j = 0; j < strings.length; j++) {

                                Query query2 = new Query(Criteria.where("name").is(strings[j]).and("corp_code").is(corpCode));
                                ProductCategory productCategory = mongoTemplate.findOne(query2, ProductCategory.class);
                                if(StringUtils.isNull(productCategory)){
                                    query2 = new Query(Criteria.where("name").is("其他").and("corp_code").is(corpCode));
                                    ProductCategory productCategoryOther = mongoTemplate.findOne(query2, ProductCategory.class);
                                    String category_id = "";
                                    if(null == productCategoryOther){
                                        BasicDBObject productCategory1 = new BasicDBObject();
                                        ObjectId objectId1 = new ObjectId();
                                        productCategory1.put("_id", objectId1);
                                        productCategory1.put("category_id", objectId1.toString());
                                        productCategory1.put("name", "其他");
                                        productCategory1.put("is_active", "Y");
                                        productCategory1.put("corp_code", corpCode);
                                        productCategory1.put("creator_id", userId);
                                        productCategory1.put("modifier_id", userId);
                                        productCategory1.put("created_date", current);
                                        productCategory1.put("modified_date", current);
                                        collectionPC.save(productCategory1);
                                        category_id = objectId1.toString();
                                    } else{
                                        category_id = productCategoryOther.getCategory_id();
                                    }
                                    BasicDBObject productCategory1 = new BasicDBObject();
                                    ObjectId objectId1 = new ObjectId();
                                    productCategory1.put("_id", objectId1);
                                    productCategory1.put("category_id", objectId1.toString());
                                    productCategory1.put("parent_id", category_id);
                                    productCategory1.put("name", strings[j]);
                                    productCategory1.put("is_active", "Y");
                                    productCategory1.put("corp_code", corpCode);
                                    productCategory1.put("creator_id", userId);
                                    productCategory1.put("modifier_id", userId);
                                    productCategory1.put("created_date", current);
                                    productCategory1.put("modified_date", current);
                                    collectionPC.save(productCategory1);
                                    jsonArray.add(objectId1.toString());
                                }else {
                                    String category_id = productCategory.getCategory_id();
                                    jsonArray.add(category_id);
                                }
                            }
                            // The product and all its team products get the same category id
                            // array.
                            if(jsonArray.size()>0){
                                 mongoTemplate.updateFirst(Query.query(Criteria.where("product_no").is(product_no).and("corp_code").is(corpCode)),
                                            Update.update("category_id", jsonArray), Product.class);
                                 mongoTemplate.updateMulti(Query.query(Criteria.where("product_id").is(product.get("product_id").toString())),
                                            Update.update("category_id", jsonArray), TeamProduct.class);
                            }
                        }
                    }
                    // Each counted row adds 200 ms, so a sheet of 1,000 product rows takes at
                    // least 200 seconds. An interrupt here lands in the catch block and fails the
                    // import.
                    Thread.sleep(200);
                }
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("success_count", total);
            jsonObject.put("message", "导入成功");
            jsonObject.put("total", total);
            // A failure file is produced only when some rows were rejected. Rejected records hold
            // only product_no and fail_reason, so the "商品名称" column stays blank.
            if (array.size() > 0) {
                // Insertion order fixes the column order of the exported file: header text to
                // record field.
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("商品名称", "product_name");
                map.put("款号", "product_no");
                map.put("失败原因", "fail_reason");
                String url = mongodbUtils.exportFile(array, map, "input_fail");
                // The export URL is signed for the CDN before it is returned to the caller.
                url = aliCDNUrlAuth.getAuthURLA(url);
                jsonObject.put("url", url);
            }
            // Runs once after the whole sheet, and only when no exception occurred.
            editSpecList(corpCode);

            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("导入成功").setData(jsonObject);
        } catch (Exception e)

    {
        // Every failure, including parsing, missing specs and session problems, ends here with
        // code "-1". Writes made for earlier rows are not undone.
        e.printStackTrace();
        JSONObject da = new JSONObject();
        // result holds text only for the "too few rows" case; otherwise the message is just the
        // fixed prefix.
        da.

    put("message","导入失败"+result);
        // The exception text is returned to the caller as it is.
        da.

    put("e",e.getLocalizedMessage());
        return dataResponse.

    setStatus(Status.FAILED).

    setCode("-1").

    setMsg("导入失败").

    setData(da);
}
    }


}
