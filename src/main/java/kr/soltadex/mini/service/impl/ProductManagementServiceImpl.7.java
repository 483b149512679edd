package kr.soltadex.mini.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;
import kr.soltadex.business.entity.product.ProductCategory;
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
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ProductManagementServiceImpl implements ProductManagementService {
	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	MongodbUtils mongodbUtils;
	@Autowired
	AliCDNUrlAuth aliCDNUrlAuth;
	
	/*
	 * Spreadsheet product import: reads rows from an uploaded workbook,
	 * creates products, categories, spec items, SKUs and stock records,
	 * and returns a summary with an optional failure-report link.
	 */
	@Override
	public DataResponse inputProduct1(HttpServletRequest request, MultipartFile file) {
		String result="";
		DataResponse dataResponse = new DataResponse();
		try {
			Object user_id = request.getSession().getAttribute("user_id");
			// The session must carry user_id and corp_code. A missing attribute throws here and
			// ends in the failure response.
			String userId = user_id.toString();
			Object corp_code = request.getSession().getAttribute("corp_code");
			String corpCode = corp_code.toString();
			DBCollection collectionP = mongoTemplate.getCollection("def_product");
			DBCollection collectionSKU = mongoTemplate.getCollection("def_sku");
			DBCollection collectionSI = mongoTemplate.getCollection("def_spec_item");
			DBCollection collectionPC = mongoTemplate.getCollection("def_product_category");
			DBCollection collectionPS = mongoTemplate.getCollection("def_product_stock");

			// jxl reads only the older binary .xls format, and only the first sheet is used.
			Workbook rwb = Workbook.getWorkbook(file.getInputStream());
			Sheet rs = rwb.getSheet(0);

			//2. jxl提供的Sheet类 数据操作
			int rows = rs.getRows();
			// A sheet with only a header row, or no rows at all, is rejected before any write.
			if(rows<2){
				result="：请从模板第2行开始插入正确数据";
				throw new CommonException(result);
			} else {
				//3. 循环插入表格中数据
				String current = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
				List<String> ids = new ArrayList<>();
				List<String> outter = new ArrayList<>();
				JSONArray array = new JSONArray();
				int total = 0;
				// Row 0 is the header, so data starts at row 1. Each row is read from columns 0 to
				// 22 (A to W) in the fixed template order.
				for (int i = 1; i < rows; i++) {
					// 1.获取第i行各列的内容
					String product_name = rs.getCell(0, i).getContents().trim();
					String product_short_name = rs.getCell(1, i).getContents().trim();
					String original_price = rs.getCell(2, i).getContents().trim();
					String price = rs.getCell(3, i).getContents().trim();
					String product_low_price = rs.getCell(4, i).getContents().trim();
					String category_name = rs.getCell(5, i).getContents().trim();
					String product_no = rs.getCell(6, i).getContents().trim();
					String on_sale = rs.getCell(7, i).getContents().trim();
					String automatic_receive_time = rs.getCell(8, i).getContents().trim();
					String can_mini_show = rs.getCell(9, i).getContents().trim();
					String set_type = rs.getCell(10, i).getContents().trim();
					String color_code = rs.getCell(11, i).getContents().trim();
					String color = rs.getCell(12, i).getContents().trim();
					String XS = rs.getCell(13, i).getContents().trim();
					String S = rs.getCell(14, i).getContents().trim();
					String M = rs.getCell(15, i).getContents().trim();
					String L = rs.getCell(16, i).getContents().trim();
					String XL = rs.getCell(17, i).getContents().trim();
					String stock = rs.getCell(18, i).getContents().trim();
					String year = rs.getCell(19, i).getContents().trim();
					String season = rs.getCell(20, i).getContents().trim();
					String band = rs.getCell(21, i).getContents().trim();
					String series = rs.getCell(22, i).getContents().trim();
					// Every data row is counted, whether it created a product or extended one.
					// success_count and total are therefore always equal.
					total++;
					// 去重
					BasicDBObject objectO = new BasicDBObject();
					// Rows are matched to products by product_no alone. An existing product keeps
					// its fields; the row only adds SKUs and stock records to it.
					objectO.put("product_no",product_no);

					DBObject product = collectionP.findOne(objectO);
					// This id is used only when the row creates a new product. It becomes both _id
					// and product_id.
					ObjectId objectId = new ObjectId();
					if (product==null) {
						product = new BasicDBObject();
						product.put("_id", objectId);
						product.put("product_id", objectId.toString());
						product.put("product_name",product_name);
						product.put("product_short_name",product_short_name);

						// Double.valueOf and Integer.valueOf throw on non-numeric text, which
						// aborts the import. Nothing is rolled back, so rows already processed
						// stay saved.
						if (StringUtils.isNotNull(product_low_price)) {
							Double product_low_price1 = Double.valueOf(product_low_price);
							product.put("product_low_price",product_low_price1);
						}
						// Image URLs come from the creating row's product_no and color_code with
						// fixed file names. For example, "A100" and "01" give
						// .../goods_imgs/A100/01/P.jpg. Later rows with other colors do not change
						// them.
						product.put("first_image_url","https://goods-images.example/goods_imgs" + "/" + product_no + "/" + color_code + "/P.jpg");
						JSONArray array3 = new JSONArray();
						JSONObject object = new JSONObject();
						object.put("image_url","https://goods-images.example/goods_imgs" + "/" + product_no + "/" + color_code + "/f.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url","https://goods-images.example/goods_imgs" + "/" + product_no + "/" + color_code + "/k1.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url","https://goods-images.example/goods_imgs" + "/" + product_no + "/" + color_code + "/k2.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url","https://goods-images.example/goods_imgs" + "/" + product_no + "/" + color_code + "/a.jpg");
						array3.add(object);
						object = new JSONObject();
						object.put("image_url","https://goods-images.example/goods_imgs" + "/" + product_no + "/" + color_code + "/k3.jpg");
						array3.add(object);
						product.put("product_image_url",array3);
						JSONArray jsonArray = new JSONArray();
						// The category is looked up by name only, across all corp_codes. When none
						// matches, one is created under the current corp_code. category_id is
						// always stored as a one-element array.
						Query query2 = new Query(Criteria.where("name").is(category_name));
						ProductCategory productCategory = mongoTemplate.findOne(query2, ProductCategory.class);
						if (StringUtils.isNull(productCategory)) {
							BasicDBObject productCategory1 = new BasicDBObject();
							ObjectId objectId1 =new ObjectId();
							productCategory1.put("_id",objectId1);
							productCategory1.put("category_id",objectId1.toString());
							productCategory1.put("name", category_name);
							productCategory1.put("is_active", "Y");
							productCategory1.put("corp_code", corpCode);
							productCategory1.put("creator_id", userId);
							productCategory1.put("modifier_id", userId);
							productCategory1.put("created_date", current);
							productCategory1.put("modified_date", current);
							collectionPC.save(productCategory1);
							jsonArray.add(objectId1.toString());
						}else{
							String category_id = productCategory.getCategory_id();
							jsonArray.add(category_id);
						}
						product.put("category_id",jsonArray);
						product.put("product_no",product_no);
						if (StringUtils.isNotNull(original_price)) {
							Double original_price1 = Double.valueOf(original_price);
							product.put("original_price",original_price1);
						}
						if (StringUtils.isNotNull(price)) {
							Double price1 = Double.valueOf(price);
							product.put("product_price",price1);
							product.put("cost_price",price1);
						}
						// The product keeps stock as the raw cell text. The SKU and stock records
						// store it as an Integer.
						product.put("stock_num",stock);
						// Labels other than these three leave on_sale unset. The same applies to
						// can_mini_show and set_type below.
						if ("未上架".equals(on_sale)) {
							product.put("on_sale","0");
						}else if ("已上架".equals(on_sale)) {
							product.put("on_sale","1");
						}else if ("已下架".equals(on_sale)) {
							product.put("on_sale","3");
						}
						product.put("automatic_receive_time",automatic_receive_time);
						if ("是".equals(can_mini_show)) {
							product.put("can_mini_show","Y");
						}else if ("否".equals(can_mini_show)) {
							product.put("can_mini_show","N");
						}
						if ("按规格设置".equals(set_type)) {
							product.put("set_type","0");
						}else if ("统一设置".equals(set_type)) {
							product.put("set_type","1");
						}

						JSONArray array2 = new JSONArray();
						array2.add(XS); array2.add(S); array2.add(M); array2.add(L);array2.add(XL);
						for(int j=0;j<array2.size();j++) {
							if(StringUtils.isNotNull(array2.get(j))) {
								JSONArray array1 = new JSONArray();
								JSONObject object1 = new JSONObject();
								// Both the color and size specs must already exist with creator_id
								// "sys". If either lookup returns null, getSpec_id throws, and the
								// whole import ends in the failure response.
								Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec = mongoTemplate.findOne(query, Spec.class);
								String spec_id = spec.getSpec_id();
								// Spec items are matched by name and creator "sys" only, and a
								// missing one is created under the given spec_id.
								Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
								if (StringUtils.isNull(specItem)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", color);
									specItme.put("spec_id", spec_id);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object1.put("spec_item_id",objectId1.toString());
								} else {
									String spec_item_id = specItem.getSpec_item_id();
									object1.put("spec_item_id", spec_item_id);
								}
								object1.put("spec_id", spec_id);
								array1.add(object1);

								// The size name is the cell's text, not its column header. A SKU
								// is made for every non-empty size cell, whatever it contains.
								String size = array2.get(j).toString();
								JSONObject object2 = new JSONObject();
								Query quer = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec1 = mongoTemplate.findOne(quer, Spec.class);
								String spec_id1 = spec1.getSpec_id();
								Query quer1 = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
								if (StringUtils.isNull(specItem1)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", size);
									specItme.put("spec_id", spec_id1);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object2.put("spec_item_id",objectId1.toString());
								}else{
									String spec_item_id1 = specItem1.getSpec_item_id();
									object2.put("spec_item_id", spec_item_id1);
								}
								object2.put("spec_id",spec_id1);
								array1.add(object2);


								ObjectId objectId1 = new ObjectId();
								BasicDBObject sku = new BasicDBObject();
								sku.put("_id",objectId1);
								if (StringUtils.isNotNull(original_price)) {
									Double original_price1 = Double.valueOf(original_price);
									sku.put("original_price",original_price1);
								}
								if (StringUtils.isNotNull(price)) {
									Double price1 = Double.valueOf(price);
									sku.put("price",price1);
								}

								// The code digit follows the size, from XS=0 to XL=4, and is
								// appended as text. For example, product_no "A100", color_code
								// "01" and size "M" give "A100012". With an empty color_code, or a
								// size outside these five, the SKU gets no code and no outter_id.
								if ("XS".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+0);
										sku.put("outter_id",product_no+color_code+0);
									}
								}else if ("S".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+1);
										sku.put("outter_id",product_no+color_code+1);
									}
								}else if ("M".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+2);
										sku.put("outter_id",product_no+color_code+2);
									}
								}else if ("L".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+3);
										sku.put("outter_id",product_no+color_code+3);
									}
								}else if ("XL".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+4);
										sku.put("outter_id",product_no+color_code+4);
									}
								}
								sku.put("product_id",product.get("product_id").toString());
								sku.put("spec_array",array1);
								sku.put("is_active","Y");
								sku.put("created_date",current);
								sku.put("modified_date",current);
								// Every SKU from one row gets the same stock value from column S.
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf(stock);
									sku.put("stock",stock1);
								}
								collectionSKU.save(sku);
								BasicDBObject productStock = new BasicDBObject();
								// This is the new product's id, the same value as product_id
								// above. The other branch reads product_id from the stored
								// document instead.
								productStock.put ( "product_id", objectId.toString() );
								productStock.put ( "sku_id", objectId1.toString() );
								productStock.put ( "type", "manualSet" );
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf( stock );
									productStock.put ( "stock_num", stock1 );
								}
								productStock.put ( "corp_code", corpCode );
								productStock.put ( "is_active", "Y" );
								productStock.put ( "created_date", current );
								productStock.put ( "creator_id", userId );
								productStock.put ( "modified_date", current );
								productStock.put ( "modifier_id", userId );
								collectionPS.save ( productStock );
							}
						}
						JSONObject object3 = new JSONObject();
						JSONArray jsonArray1 = new JSONArray();
						// Year, season, band and series are stored only when the product is
						// created. Later rows for the same product_no ignore them.
						object3.put("name","年份");object3.put("value",year);jsonArray1.add(object3);
						JSONObject object4 = new JSONObject();
						object4.put("name","季节");object4.put("value",season);jsonArray1.add(object4);
						JSONObject object5 = new JSONObject();
						object5.put("name","波段");object5.put("value",band);jsonArray1.add(object5);
						JSONObject object6 = new JSONObject();
						object6.put("name","系列");object6.put("value",series);jsonArray1.add(object6);
						product.put("attribute",jsonArray1);
						product.put("corp_code", corpCode);
						product.put("is_active","Y");
						product.put("creator_id",userId);
						product.put("modifier_id",userId);
						product.put("created_date",current);
						product.put("modified_date",current);
						// The product document is inserted only after all of its SKUs and stock
						// records are saved. An exception between those saves leaves SKU and stock
						// records whose product_id has no product document.
						collectionP.insert(product);
					} else if (product != null) {
						JSONArray array2 = new JSONArray();
						array2.add(XS); array2.add(S); array2.add(M); array2.add(L);array2.add(XL);
						for(int j=0;j<array2.size();j++) {
							if(StringUtils.isNotNull(array2.get(j))) {

								JSONObject object1 = new JSONObject();
								JSONArray array1 = new JSONArray();
								Query query = new Query(Criteria.where("name").is("颜色")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec = mongoTemplate.findOne(query, Spec.class);
								String spec_id = spec.getSpec_id();
								Query query1 = new Query(Criteria.where("name").is(color)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem = mongoTemplate.findOne(query1, SpecItem.class);
								if (StringUtils.isNull(specItem)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", color);
									specItme.put("spec_id", spec_id);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object1.put("spec_item_id",objectId1.toString());
								} else {
									String spec_item_id = specItem.getSpec_item_id();
									object1.put("spec_item_id", spec_item_id);
								}
								object1.put("spec_id", spec_id);

								array1.add(object1);

								String size = array2.get(j).toString();
								JSONObject object2 = new JSONObject();
								Query quer = new Query(Criteria.where("name").is("尺码")).addCriteria(Criteria.where("creator_id").is("sys"));
								Spec spec1 = mongoTemplate.findOne(quer, Spec.class);
								String spec_id1 = spec1.getSpec_id();
								Query quer1 = new Query(Criteria.where("name").is(size)).addCriteria(Criteria.where("creator_id").is("sys"));
								SpecItem specItem1 = mongoTemplate.findOne(quer1, SpecItem.class);
								if (StringUtils.isNull(specItem1)) {
									BasicDBObject specItme = new BasicDBObject();
									ObjectId objectId1 =new ObjectId();
									specItme.put("_id",objectId1);
									specItme.put("spec_item_id", objectId1.toString());
									specItme.put("is_active", "Y");
									specItme.put("name", size);
									specItme.put("spec_id", spec_id1);
									specItme.put("creator_id", "sys");
									specItme.put("modifier_id", "sys");
									specItme.put("created_date", current);
									specItme.put("modified_date", current);
									collectionSI.save(specItme);
									object2.put("spec_item_id",objectId1.toString());
								}else{
									String spec_item_id1 = specItem1.getSpec_item_id();
									object2.put("spec_item_id", spec_item_id1);
								}
								object2.put("spec_id",spec_id1);
								array1.add(object2);


								ObjectId objectId1 = new ObjectId();
								BasicDBObject sku = new BasicDBObject();
								sku.put("_id",objectId1);
								if (StringUtils.isNotNull(original_price)) {
									Double original_price1 = Double.valueOf(original_price);
									sku.put("original_price",original_price1);
								}
								if (StringUtils.isNotNull(price)) {
									Double price1 = Double.valueOf(price);
									sku.put("price",price1);
								}
								if ("XS".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+0);
										sku.put("outter_id",product_no+color_code+0);
									}
								}else if ("S".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+1);
										sku.put("outter_id",product_no+color_code+1);
									}
								}else if ("M".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+2);
										sku.put("outter_id",product_no+color_code+2);
									}
								}else if ("L".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+3);
										sku.put("outter_id",product_no+color_code+3);
									}
								}else if ("XL".equals(size)) {
									if(StringUtils.isNotNull(color_code)) {
										sku.put("code",product_no+color_code+4);
										sku.put("outter_id",product_no+color_code+4);
									}
								}
								// Here product is the stored document, so product_id must be
								// present on it.
								sku.put("product_id",product.get("product_id").toString());
								sku.put("spec_array",array1);
								sku.put("is_active","Y");
								sku.put("created_date",current);
								sku.put("modified_date",current);
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf(stock);
									sku.put("stock",stock1);
								}
								collectionSKU.save(sku);
								BasicDBObject productStock = new BasicDBObject();
								productStock.put ( "product_id", product.get("product_id").toString() );
								productStock.put ( "sku_id", objectId1.toString() );
								productStock.put ( "type", "manualSet" );
								if (StringUtils.isNotNull(stock)) {
									Integer stock1 = Integer.valueOf( stock );
									productStock.put ( "stock_num", stock1 );
								}
								productStock.put ( "corp_code", corpCode );
								productStock.put ( "is_active", "Y" );
								productStock.put ( "created_date", current );
								productStock.put ( "creator_id", userId );
								productStock.put ( "modified_date", current );
								productStock.put ( "modifier_id", userId );
								collectionPS.save ( productStock );
							}
						}
					}
					// This pauses 200 ms per row, so 1,000 rows add about 200 seconds to the
					// request.
					Thread.sleep(200);
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("success_count",total);
				jsonObject.put("message","导入成功");
				jsonObject.put("total",total);
				if(array.size()>0){
					// LinkedHashMap keeps the insertion order, which sets the column order of the
					// exported failure file. Each key is the column header and each value is the
					// field read from the JSON rows.
					LinkedHashMap<String,String> map = new LinkedHashMap<>();
					map.put("商品名称","product_name");
					map.put("商品简称","product_short_name");
					map.put("款号","product_no");
					map.put("商品类型","product_type");
					map.put("失败原因","fail_reason");
					String url=mongodbUtils.exportFile(array,map,"input_fail");
					// The exported file's URL is signed before it is returned to the caller.
					url=aliCDNUrlAuth.getAuthURLA(url);
					jsonObject.put("url",url);
				}
				return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("导入成功").setData(jsonObject);
			}

		}catch (Exception e) {
			e.printStackTrace();
			JSONObject da=new JSONObject();
			// result is non-empty only for the too-few-rows case. Other failures report the
			// exception text under "e".
			da.put("message","导入失败"+result);
			da.put("e",e.getLocalizedMessage());
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("导入失败").setData(da);
		}
	}
}
