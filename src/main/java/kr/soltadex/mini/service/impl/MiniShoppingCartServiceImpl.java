/*
 * Backs a mini-program shopping cart in MongoDB: it adds a member's SKUs to the cart, changes and
 * deletes cart rows, pages through a member's cart with product details attached, and counts cart
 * rows. It also lists product categories and category products, and records "want" registrations.
 * A cart row is identified by vip_id plus sku_id, and join and mod merge quantities when a row for
 * that pair already exists. queryList collects the sku and product ids of one page and passes them
 * to getProductSkuV2. That method loads the products, signs image URLs through aliCDNUrlAuth,
 * attaches promotion or seckill activity data, and resolves spec names and remaining stock through
 * getSkuLastStock, returning a map keyed by sku id. Remote work goes through activityAgent and
 * dataAgent; the class keeps no state of its own beyond its injected collaborators.
 */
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
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.ActivityAgent;
import kr.soltadex.business.common.agent.DataAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.ShoppingCart;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.WantBook;
import kr.soltadex.business.entity.activity.SeckillActivity;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.product.Sku;
import kr.soltadex.business.entity.product.Spec;
import kr.soltadex.business.entity.product.SpecItem;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniShoppingCartService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.TeamUtils;
import kr.soltadex.mini.service.common.UserUtils;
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
public class MiniShoppingCartServiceImpl implements MiniShoppingCartService {
	
	private static final Logger log = LoggerFactory.getLogger(MiniShoppingCartServiceImpl.class);
	
	/**
	 * Used both for typed entity queries and for raw DBCollection access to def_shopping_cart,
	 * def_product, def_sku, def_product_stock and def_order_param.
	 */
	@Autowired
	MongoTemplate mongoTemplate;

	@Autowired
	MongodbUtils mongodbUtils;

	@Autowired
	UserUtils userUtils;

	@Autowired
	TeamUtils teamUtils;

	@Autowired
	MiniVipService miniVipService;

	@Autowired
	DataAgent dataAgent;

    @Autowired
    ActivityAgent activityAgent;

	@Autowired
	ProductManagementService productManagementService;

	/**
	 * Turns stored image and category URLs into signed URLs before they are returned to the
	 * client.
	 */
	@Autowired
	AliCDNUrlAuth aliCDNUrlAuth;

	/**
	 * Adds qty of one SKU to a member's cart. It checks that the product exists by Mongo _id and
	 * the SKU by Mongo _id, then looks for an existing row with the same vip_id and sku_id. If
	 * there is none, it inserts a new row priced at the SKU's current price; otherwise it adds the
	 * requested qty to the stored one. The response carries only the row id.
	 */
	@Override
	public DataResponse join(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String sku_id = data.getString("sku_id");
		String product_id = data.getString("product_id");
		String vip_id = data.getString("vip_id");
		// fastjson's getIntValue yields 0 when qty is absent, so a missing qty reaches the merge
		// as 0.
		int qty = data.getIntValue("qty");

		if (StringUtils.isNull(sku_id)) 		return new DataResponse().setCode("-1").setMsg("商品不能为空").setStatus(Status.FAILED);
		if (StringUtils.isNull(qty)) 			return new DataResponse().setCode("-1").setMsg("数量不能为空").setStatus(Status.FAILED);
		if (StringUtils.isNull(product_id)) 	return new DataResponse().setCode("-1").setMsg("请选择您要添加的商品").setStatus(Status.FAILED);
		if (StringUtils.isNull(vip_id)) 		return new DataResponse().setCode("-1").setMsg("未获取到会员").setStatus(Status.FAILED);

        // A product_id or sku_id that is not a valid ObjectId hex string makes the ObjectId
        // constructor throw before any lookup.
        Query queryPub = new Query(Criteria.where("_id").is(new ObjectId(product_id)));
        Product product = mongoTemplate.findOne(queryPub, Product.class);
		if(product == null){
            return new DataResponse().setCode("-1").setMsg("未查找到需要添加的商品").setStatus(Status.FAILED);
		}

		Query querySku = new Query(Criteria.where("_id").is(new ObjectId(sku_id)));
		Sku sku = mongoTemplate.findOne(querySku, Sku.class);
		if(sku == null){
            return new DataResponse().setCode("-1").setMsg("未查找到选择的商品").setStatus(Status.FAILED);
		}

		// This vip_id plus sku_id filter defines one cart row per member and SKU, and it is reused
		// as the upsert filter below.
		Query query = new Query().addCriteria(Criteria.where("vip_id").is(vip_id));
		query.addCriteria(Criteria.where("sku_id").is(sku_id));
		ShoppingCart cart = mongoTemplate.findOne(query, ShoppingCart.class);

		JSONObject data1 = new JSONObject();

		if (cart == null) {
			// The new row is built from the whole request payload, so fields such as product_id
			// and qty are copied as sent; only the date, creator and join_price are set here.
			ShoppingCart shoppingCart = JSON.parseObject(data.toString(), ShoppingCart.class);
			shoppingCart.setCreated_date(TimeUtils.getCurrentTimeInString());
			shoppingCart.setCreator_id(vip_id);
			shoppingCart.setJoin_price(sku.getPrice());
			mongoTemplate.insert(shoppingCart);
			// insert fills in the generated _id on the entity, so the id can be read right after
			// it.
			String id = shoppingCart.get_id().toString();
			data1.put("id", id);
		}else {
			String id = cart.get_id().toString();
			data.remove("id");
			data1.put("id", id);

			Update update = new Update();
			Integer db_qty = cart.getQty();
			// The stored qty is unboxed here, so a stored row without qty throws
			// NullPointerException. Example: stored 2 plus requested 3 sets qty to 5.
			int nowQty = db_qty+qty;
			update.set("qty", nowQty);
			update.set("modifier_id", vip_id);
			update.set("modified_date", TimeUtils.getCurrentTimeInString());
			// The row already matches this filter, so the upsert updates it: only qty and the
			// modifier fields change, and join_price keeps the value from the first join.
			mongoTemplate.upsert(query, update, ShoppingCart.class);
		}

		DataResponse dataResponse = new DataResponse();
		return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
	}

	/**
	 * Changes the cart row given by id. If the SKU is unchanged, qty is simply replaced. If the
	 * SKU changes and the member already has a row for the new SKU, this row is deleted and its
	 * qty is added to that other row. Example: row A (sku1, qty 2) is switched to sku2 while row B
	 * (sku2, qty 3) exists, so A is removed and B ends at qty 5. Otherwise row A's sku_id and qty
	 * are rewritten in place.
	 */
	@Override
	public DataResponse mod(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String id = data.getString("id"); //要修改的购物车id
		String sku_id = data.getString("sku_id");
		String product_id = data.getString("product_id");
		String vip_id = data.getString("vip_id");
		Integer qty = data.getInteger("qty");

		Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
		Update update = new Update();

		
		ShoppingCart shoppingCart = mongoTemplate.findOne(query, ShoppingCart.class);
		if (shoppingCart == null) {
			return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("未找到该购物车记录").setId(dataRequest.getId());
		}

		String cart_sku_id = shoppingCart.getSku_id(); //购物车中的sku
		// Compares against the stored sku_id, so a stored row without sku_id would throw here.
		if(cart_sku_id.equals(sku_id)) {  //后台传过来的sku等于购物车中的sku
			update.set("qty", qty);
		}else{
			ShoppingCart shoppingCheck = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id).and("sku_id").is(sku_id)), ShoppingCart.class);
			//查找该会员下是否存在后台传过来的sku
			if(null!=shoppingCheck){ //如果传过来的sku存在的话,则将之前的购物车记录删除,新的购物车中数量添加了当前数量
				mongoTemplate.remove(query,ShoppingCart.class);
				// The filter is redirected to the member's existing row for the new SKU, so the
				// upsert below increments that row instead of the deleted one.
				query=Query.query(Criteria.where("vip_id").is(vip_id).and("sku_id").is(sku_id));
				update.inc("qty", qty);
			}else{
				update.set("qty", qty);
				update.set("sku_id", sku_id);
			}
		}
		update.set("modifier_id", vip_id);
		update.set("modified_date", TimeUtils.getCurrentTimeInString());
		// Upsert inserts a new document from the filter fields and the update if nothing matches,
		// for example when the target row disappeared after the earlier lookup.
		WriteResult writeResult = mongoTemplate.upsert(query, update, ShoppingCart.class);


		JSONObject da = new JSONObject();
		DataResponse dataResponse = new DataResponse();
		// getN counts the documents matched or upserted; zero is reported as a failed change.
		if (writeResult.getN() > 0) {
			da.put("message", "修改成功");
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
		} else {
			da.put("message", "修改失败");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
		}

		return dataResponse;
	}

	/**
	 * Deletes cart rows using the first selector present, checked in order: ids (cart _id values),
	 * then skuIds, then productIds. The last two are also limited to the given vip_id. Each branch
	 * builds a Spring Query used for the lookup and an equivalent raw BasicDBObject used for the
	 * actual removal, and both carry the same filter. A request with none of these keys fails.
	 */
	@Override
	public DataResponse del(DataRequest dataRequest) {
		DataResponse dataResponse = new DataResponse();
		JSONObject data = dataRequest.getData();
		Query query = new Query();
		BasicDBObject basicDB = new BasicDBObject();
		log.debug("delete shopping cart :"+data.toString());
		if(data.containsKey("ids")) {
			JSONArray ids = data.getJSONArray("ids");
			List<ObjectId> shoppingCartids = new ArrayList<>();
			for (int i = 0; i < ids.size(); i++) {
				String shoppingCartid = ids.getString(i);
				// Every id must be a valid ObjectId hex string, or the constructor throws and no
				// rows are removed.
				shoppingCartids.add(new ObjectId(shoppingCartid));
			}
			// An empty ids array leaves the list empty and is rejected here before any query runs.
			if (shoppingCartids == null || shoppingCartids.isEmpty())
				return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("传参有误").setId(dataRequest.getId());
			query = new Query(Criteria.where("_id").in(shoppingCartids));
			basicDB =  new BasicDBObject("_id",  new BasicDBObject("$in", shoppingCartids));
		}else if (data.containsKey("skuIds")){
			String vipId = data.getString("vip_id");
			if(StringUtils.isNull(vipId)) return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("会员ID不能为空").setId(dataRequest.getId());
			JSONArray skuIds = data.getJSONArray("skuIds");
			// skuIds are matched as stored sku_id strings, not converted to ObjectId as ids are.
			if(skuIds == null || skuIds.isEmpty()) return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("条码不能为空").setId(dataRequest.getId());
			query = new Query(Criteria.where("sku_id").in(skuIds));
			query.addCriteria(Criteria.where("vip_id").is(vipId));
			basicDB =  new BasicDBObject("sku_id",  new BasicDBObject("$in", skuIds));
			basicDB.put("vip_id",vipId);
		}else if (data.containsKey("productIds")) {
            String vipId = data.getString("vip_id");
            if (StringUtils.isNull(vipId)) return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("会员ID不能为空").setId(dataRequest.getId());
            JSONArray productIds = data.getJSONArray("productIds");
            if (productIds == null || productIds.isEmpty()) return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("条码不能为空").setId(dataRequest.getId());
            query = new Query(Criteria.where("product_id").in(productIds));
            query.addCriteria(Criteria.where("vip_id").is(vipId));
            basicDB = new BasicDBObject("product_id", new BasicDBObject("$in", productIds));
            basicDB.put("vip_id", vipId);
        }else{
			return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("传参有误").setId(dataRequest.getId());
		}

		DBCollection collection = mongoTemplate.getCollection("def_shopping_cart");
		List<ShoppingCart> shoppingCart = mongoTemplate.find(query, ShoppingCart.class);
		JSONObject da = new JSONObject();
		if (shoppingCart == null) {
			da.put("message", "未查找到该购物车记录");
			dataResponse.setStatus(Status.SUCCESS).setCode("-1").setId(dataRequest.getId()).setData(da);
		}
		log.info("delete info:"+basicDB.toString());
		// The raw collection removal decides the outcome: getN is the number of rows removed, and
		// zero becomes a FAILED response with "删除失败".
		WriteResult writeResult = collection.remove(basicDB);
		if(writeResult.getN() > 0){
			da.put("message", "删除成功");
			dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
		}else{
			da.put("message", "删除失败");
			dataResponse.setStatus(Status.FAILED).setCode("-1").setId(dataRequest.getId()).setData(da);
		}
		return dataResponse;
	}

	/**
	 * Returns one page of a member's cart, newest created_date first, with product and SKU details
	 * attached to each row under "product". page_num is zero-based: page_num 2 with page_size 10
	 * skips 20 rows. A missing or non-positive page_size becomes 10, and a negative page_num
	 * becomes 0.
	 */
	@Override
	public DataResponse queryList(DataRequest dataRequest) {
		DataResponse response = new DataResponse();
		JSONObject data = dataRequest.getData();
		String vip_id = data.getString("vip_id");
		int page_size = 10;
		try{
			// getIntValue returns 0 for a missing key, which the check below turns into the
			// default of 10.
			page_size = data.getIntValue("page_size");
		}catch (Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_size = page_size <= 0 ? 10 : page_size;
		int page_num = 0;
		try{
			page_num = data.getIntValue("page_num");
		}catch (Exception e){
			log.error(" error:"+e.getLocalizedMessage(),e);
		}
		page_num = page_num < 0 ? 0 : page_num;

		DBCollection collection = mongoTemplate.getCollection("def_shopping_cart");
		int pages = 0;

		BasicDBObject basicDBObject = new BasicDBObject();
		basicDBObject.put("vip_id", vip_id);

		DBCursor dbCursor = collection.find(basicDBObject).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
		// The legacy driver's DBCursor.count ignores skip and limit, so count is the member's
		// total number of rows, not the size of this page.
		int count = dbCursor.count();
		// Rounds the page count up. Example: 23 rows at page_size 10 give 3 pages, and 20 rows
		// give exactly 2.
		if(count % page_size == 0){
			pages = count / page_size;
		}else{
			pages = (count / page_size) + 1;
		}
		JSONObject jsonObject = new JSONObject();
		JSONArray list = new JSONArray();
		BasicDBList product_ids = new BasicDBList();
		//分别为sku_id和product_id
		Map<String,String> sku_ids = new HashMap<>();
		while(dbCursor.hasNext()){
			DBObject object = dbCursor.next();
			Map<String,String> map = object.toMap();
			product_ids.add(map.get("product_id"));
			sku_ids.put(map.get("sku_id"),map.get("product_id"));
			Object id = map.get("_id");
			// The ObjectId _id is replaced by its string form under "id", so clients see a plain
			// string.
			map.put("id",id.toString());
			map.remove("_id");
			list.add(map);
		}

		// Details are keyed by sku_id; a row whose SKU or product was not found stays in the list
		// without a "product" field.
		Map<String, JSONObject> productList = getProductSkuV2(product_ids,sku_ids);
		JSONArray newList = new JSONArray();
		for(int i = 0;i<list.size();i++){
			JSONObject product = list.getJSONObject(i);
			if(productList.containsKey(product.getString("sku_id"))){
				product.put("product",productList.get(product.getString("sku_id")));
			}
			newList.add(product);
		}
		jsonObject.put("page_num",page_num);
		jsonObject.put("page_size",page_size);
		jsonObject.put("pages",pages);
		jsonObject.put("count",count);
		jsonObject.put("message",newList);
		return response.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
	}

	/**
	 * Copies each order item's num into product_num, which the activity service's
	 * calculateProducts endpoint reads. The activity service's result is returned unchanged as the
	 * response data.
	 */
	@Override
	public DataResponse calculate(DataRequest dataRequest) {
		DataResponse dataResponse = new DataResponse();
		JSONObject data = dataRequest.getData();
		JSONArray array = data.getJSONArray("orderItem");
		JSONArray productInfo = new JSONArray();
		for (int i=0; i<array.size();i++){
			JSONObject object = array.getJSONObject(i);
			object.put("product_num",object.getInteger("num"));
			productInfo.add(object);
		}
		JSONObject object = new JSONObject();
		object.put("productInfo",productInfo);
		JSONObject result = activityAgent.getData(object,"/activity/calculateProducts");
		dataResponse.setData(result).setCode("0").setStatus(Status.SUCCESS);
		return dataResponse;
	}

	/**
	 * Counts the member's cart rows whose product still exists, matched by the product_id field.
	 * It counts rows, not quantities: two rows of qty 3 give 2. It runs one product lookup per
	 * row, so the cost grows with the cart size.
	 */
	@Override
	public DataResponse getCount(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String vip_id  = data.getString("vip_id");
		Query query = new Query().addCriteria(Criteria.where("vip_id").is(vip_id));
		List<ShoppingCart> countList = mongoTemplate.find(query,ShoppingCart.class);
		List<ShoppingCart> shoppingCartList=new ArrayList<>();
		countList.forEach(
				shoppingCart -> {
					String product_id=shoppingCart.getProduct_id();
					Query queryProduct = new Query().addCriteria(Criteria.where("product_id").is(product_id));
					Product product = mongoTemplate.findOne(queryProduct,Product.class);
					//添加了商品-显示购物车,商品下架-不显示购物车
					if(null!=product) shoppingCartList.add(shoppingCart);
				}
		);
		JSONObject result = new JSONObject();
		result.put("count",shoppingCartList.size());
		return new DataResponse().setStatus(Status.SUCCESS).setData(result).setCode("0");
	}

	/**
	 * Lists active, displayed categories for one corporation, sorted by level ascending and paged
	 * through mongodbUtils. The corporation comes from mini_appid when it is given, and defaults
	 * to C10021 otherwise.
	 */
	@Override
	public DataResponse categoryList(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		JSONObject data=dataRequest.getData();
		Integer page_num = data.getInteger("page_num");
		Integer page_size = data.getInteger("page_size");
		String mini_appid = data.getString("mini_appid");
		String parent_id = data.getString("parent_id");
		String corp_code = "C10021";//默认
		if(StringUtils.isNotNull(mini_appid)){
			Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(mini_appid)), Corp.class);
			// When a mini_appid matches no Corp, corp is null and this line throws.
			corp_code=corp.getCorp_code();
		}
		BasicDBObject query = new BasicDBObject();
		query.put("is_active","Y");
		query.put("display","Y");
		query.put("corp_code",corp_code);
		if(StringUtils.isNotNull(parent_id)){
			query.put("parent_id",parent_id);
		}else{
			// A null parent_id filter matches categories whose parent_id is null or absent, which
			// selects the top level.
			query.put("parent_id",null);
		}
		JSONObject jsonObject = mongodbUtils.queryByPage(page_size,page_num,query,new BasicDBObject("level",1),"def_product_category");
		JSONArray list = jsonObject.getJSONArray("list");
		JSONArray newList=new JSONArray();
		for(int i = 0;i<list.size();i++){
			JSONObject object=list.getJSONObject(i);
			String url=object.getString("url");
			// Only entries with a URL are re-signed; entries without one are kept unchanged, so
			// the list keeps its original length and order.
			if(StringUtils.isNotNull(url)) {
				String authUrl = aliCDNUrlAuth.getAuthUrl(url);
				object.put("url",authUrl);
				newList.add(object);
			}else{
				newList.add(object);
			}
		}

		JSONObject data1 =new JSONObject();
		data1.put("list",newList);
		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
	}

	/**
	 * Pages products in one category that are on sale (on_sale 1), newest first. It then replaces
	 * each product with the "message" from a /product/queryOne call through dataAgent, one remote
	 * call per product.
	 */
	@Override
	public DataResponse categoryProduct(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		DataRequest request1 = DataRequest.getRequestPayload(request);
		JSONObject data = request1.getData();
		Integer page_num = data.getInteger("page_num");
		Integer page_size = data.getInteger("page_size");
		String category_id = data.getString("category_id");
		BasicDBObject query = new BasicDBObject();
		BasicDBObject basic = new BasicDBObject();
		// An $in with a single value matches documents whose category_id equals it or, when
		// category_id is an array, contains it.
		basic.put("$in",new String[]{category_id});
		query.put("category_id",basic);
		query.put("on_sale",1);
		JSONObject jsonObject = mongodbUtils.queryByPage(page_size,page_num,query,new BasicDBObject("created_date",-1),"def_product");
		JSONArray list = jsonObject.getJSONArray("list");
		JSONArray array = new JSONArray();
		for (int i=0;i<list.size();i++){
			JSONObject data1 = list.getJSONObject(i);
			String product_id = data1.getString("product_id");
			DataRequest dataRequest = new DataRequest();
			JSONObject jsonObject1 = new JSONObject();
			jsonObject1.put("id",product_id);
			dataRequest.setData(jsonObject1);
			DataResponse response = dataAgent.callRest(dataRequest,"/product/queryOne");
			JSONObject data2 = response.getData();
			JSONObject message = data2.getJSONObject("message");
			array.add(message);
		}
		JSONObject object = new JSONObject();
		object.put("list",array);
		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
	}

	/**
	 * Records a member's interest in a product SKU as a new WantBook with product name and number,
	 * member name and phone, and the corporation code. The product is looked up by its product_id
	 * field and the member by vip_id; if either is missing, the getter calls below throw. A
	 * missing corporation leaves corp_code empty.
	 */
	@Override
	public DataResponse wantBook(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		JSONObject data = dataRequest.getData();
		String vip_id = data.getString("vip_id");
		String mini_appid = data.getString("mini_appid");
		String product_id = data.getString("product_id");
		Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
		String sku_id = data.getString("sku_id");
		String corp_code = "";
		Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(mini_appid)), Corp.class);
		if(null!=corp){
			corp_code = corp.getCorp_code();
		}
		Vip vip = mongoTemplate.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
		WantBook wantBook= new WantBook();
		wantBook.setVip_id(vip_id);
		wantBook.setProduct_id(product_id);
		wantBook.setProduct_name(product.getProduct_name());
		wantBook.setProduct_no(product.getProduct_no());
		wantBook.setSku_id(sku_id);
		wantBook.setCorp_code(corp_code);
		wantBook.setVip_name(vip.getVip_name());
		wantBook.setVip_phone(vip.getVip_phone());
		wantBook.setIs_active("Y");
		wantBook.setCreated_date(TimeUtils.getCurrentTimeInString());
		wantBook.setModified_date(TimeUtils.getCurrentTimeInString());
		mongoTemplate.save(wantBook);
		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("保存成功");
	}

	//查询商品sku信息
	@SuppressWarnings("rawtypes")
	private Map<String,JSONObject> getProductSku(BasicDBList product_ids, Map<String,String> sku_ids) {
		Map<String,JSONObject> returnMap = new HashMap<>();
		DBCollection collection_product = mongoTemplate.getCollection("def_product");
		BasicDBObject basicDB =  new BasicDBObject();
		basicDB.put("product_id",new BasicDBObject("$in", product_ids));
		//直接获取商品信息,不做分页
		DBCursor cursor_p = collection_product.find(basicDB);
		Map<String,JSONObject> productMap = new HashMap<>();
		Map<String, JSONArray> skuMap = new HashMap<>();

		BasicDBObject showKey = new BasicDBObject();
		showKey.put("outter_id","1");
		showKey.put("code","1");
		showKey.put("product_id","1");
		showKey.put("stock","1");
		showKey.put("price","1");
		showKey.put("attribute_id","1");
		showKey.put("image_url","1");
		showKey.put("spec_array","1");
		while (cursor_p.hasNext()) {
			JSONObject product = new JSONObject();
			DBObject object_ = cursor_p.next();
			Map map = object_.toMap();
			product.put("product_name",map.get("product_name"));
			product.put("product_id",map.get("product_id"));
			if(StringUtils.isNotNull(map.get("product_image_url"))) {
				JSONArray urlArray = JSONArray.parseArray(map.get("product_image_url").toString());
				for (int i = 0; i < urlArray.size(); i++) {
					JSONObject object = urlArray.getJSONObject(i);
					object.put("img_url", aliCDNUrlAuth.getAuthUrl(object.getString("image_url")));
				}
				product.put("product_image_url", urlArray);
			}
			// Products are keyed by their product_id field, which is what the values of sku_ids
			// hold.
			productMap.put(map.get("product_id").toString(),product);
			BasicDBObject skuQuery = new BasicDBObject("product_id",map.get("product_id"));
			DBCursor dbCursor = null;
			try{
				dbCursor = mongoTemplate.getCollection("def_sku").find(skuQuery,showKey);
			}catch (Exception e){
				log.error("get sku by:"+skuQuery+" error:"+e.getLocalizedMessage(),e);
			}
			if(dbCursor == null) log.error("not find sku by:"+skuQuery);
			DBObject dbObject = null;
			JSONObject sku = new JSONObject();
			while(dbCursor.hasNext()){
				dbObject = dbCursor.next();
				Map skuNextMap = dbObject.toMap();
				Object _id = skuNextMap.get("_id");
				String sku_id = _id.toString();
				skuNextMap.remove("_id");
				try {
					sku = JSONObject.parseObject(JSON.toJSONString(skuNextMap));
				}catch (Exception e){
					log.error("dbobject to jsonobject error:"+e.getLocalizedMessage(),e);
				}
				sku.put("id",_id.toString());
				JSONArray spec_list = sku.getJSONArray("spec_array");
				JSONArray skuArray = new JSONArray();
				for(int i = 0;i<spec_list.size();i++){
					JSONObject spec_obj = spec_list.getJSONObject(i);
					String spec_id = spec_obj.getString("spec_id");
					String spec_item_id = spec_obj.getString("spec_item_id");
					Query querySpec = new Query(Criteria.where("_id").is(new ObjectId(spec_id)));
					Spec spec = mongoTemplate.findOne(querySpec,Spec.class);

					querySpec = new Query(Criteria.where("spec_id").is(spec_id));
					List<SpecItem> specItems =  mongoTemplate.find(querySpec,SpecItem.class);
					for(SpecItem specItem:specItems){
						String item_id = specItem.get_id().toString();
						// Items are matched below through spec_item_id, so it is filled from each
						// item's _id first.
						specItem.setSpec_item_id(item_id);
					}
					spec.setSpecItemList(specItems);
					for(SpecItem item : specItems){
						if(spec_item_id.equals(item.getSpec_item_id())){
							spec_obj.put("spec_item_name",item.getName());
							break;
						}
					}
					spec_obj.put("name",spec.getName());
				}
				skuArray.add(sku);
				// Each sku id maps to an array holding just its own SKU.
				skuMap.put(sku_id,skuArray);
			}
		}

		// Joins requested sku ids to the loaded data, and skips any entry whose SKU or product was
		// not found.
		for(Map.Entry<String,String> m : sku_ids.entrySet()){
			System.out.println("key:"+m.getKey()+" value:"+m.getValue());
			JSONObject returnSkuObject = new JSONObject();
			if(!skuMap.containsKey(m.getKey())) continue;
			if(!productMap.containsKey(m.getValue())) continue;
			returnSkuObject.put("productInfo",productMap.get(m.getValue()));
			returnSkuObject.put("sku_info",skuMap.get(m.getKey()));
			returnMap.put(m.getKey(),returnSkuObject);
		}
		return returnMap;
	}

	/**
	 * Loads the products and SKUs for one cart page and returns sku_id mapped to an object with
	 * productInfo and sku_info. Products come from def_product by their product_id field and SKUs
	 * from def_sku by _id; each SKU gets resolved spec names and a last_stock figure.
	 */
	private Map<String,JSONObject> getProductSkuV2(BasicDBList productIds,Map<String,String> skus){
		BasicDBObject productQuery = new BasicDBObject();
		productQuery.put("product_id",new BasicDBObject("$in", productIds));
		DBCursor cursorP = mongoTemplate.getCollection("def_product").find(productQuery);
		Map<String,DBObject> productMap = new HashMap<>();
		while (cursorP.hasNext()){

			DBObject product =  cursorP.next();
			// Each entry of the image array gets an img_url signed from its image_url, and the
			// enriched array replaces the stored field on the returned product object.
			if(StringUtils.isNotNull(product.get("product_image_url"))) {
				JSONArray urlArray = JSONArray.parseArray(product.get("product_image_url").toString());
				for (int i = 0; i < urlArray.size(); i++) {
					JSONObject object = urlArray.getJSONObject(i);
					object.put("img_url", aliCDNUrlAuth.getAuthUrl(object.getString("image_url")));
				}
				product.put("product_image_url", urlArray);
			}

            if(StringUtils.isNotNull(product.get("first_image_url"))) {
                String first_image_url = String.valueOf(product.get("first_image_url"));
                product.put("first_image_url", aliCDNUrlAuth.getAuthUrl(first_image_url));
            }

            // A referenced promotion is attached and marked "PA" only when the activity service
            // reports success and the activity's status is "1". An inactive one has its
            // promotion_activity_id removed, and a failed call leaves the field as it was.
            if(StringUtils.isNotNull(product.get("promotion_activity_id"))) {
                String activity_id = product.get("promotion_activity_id").toString();
                DataRequest dataRequest1 = new DataRequest();
                JSONObject objectRequest = new JSONObject();
                objectRequest.put("id", activity_id);
                dataRequest1.setData(objectRequest);
                DataResponse responseResult = activityAgent.callRest(dataRequest1, "/activity/getActivity");
                if ("SUCCESS".equals(responseResult.getStatus().toString())) {
                    JSONObject activity_info = responseResult.getData().getJSONObject("activityInfo");
                    if("1".equals(activity_info.getString("status"))) {
                        product.put("activity_info", activity_info);
                        product.put("join_activity_type", "PA");
                    }else{
                        product.removeField("promotion_activity_id");
                    }
                }
            }

            // The seckill check runs after the promotion check. An active seckill with status "1"
            // overwrites activity_info and sets join_activity_type to "SA", so a seckill takes
            // precedence over a promotion.
            SeckillActivity seckillActivity = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product.get("product_id").toString())
                    .and("is_active").is("Y")
                    .and("status").in(new String[]{"1"})), SeckillActivity.class);
            if(null!=seckillActivity) {
                product.put("activity_info", seckillActivity);
                product.put("join_activity_type", "SA");
            }

			productMap.put(product.get("product_id").toString(),product);
		}
		BasicDBList skuIds = new BasicDBList();
		// Cart sku_id values are converted to ObjectId to match SKU _id, so each must be a valid
		// hex string.
		for(String key:skus.keySet()){
			skuIds.add(new ObjectId(key));
		}
		BasicDBObject skuQuery = new BasicDBObject("_id", new BasicDBObject("$in",skuIds));
		log.debug("skuQuery ----->>>>>>>" + skuQuery.toString());
		DBCursor cursorS = mongoTemplate.getCollection("def_sku").find(skuQuery);
		Map<String, JSONArray> skuMap = new HashMap<>();
		DBObject dbObject = null;
		JSONObject sku = new JSONObject();
		while(cursorS.hasNext()){
			dbObject = cursorS.next();
			Map skuNextMap = dbObject.toMap();
			String sku_id = skuNextMap.get("_id").toString();
			skuNextMap.remove("_id");
			try {
				sku = JSONObject.parseObject(JSON.toJSONString(skuNextMap));
			}catch (Exception e){
				log.error("dbobject to jsonobject error:"+e.getLocalizedMessage(),e);
			}
			sku.put("id",sku_id);
            // Stock is computed separately for each SKU with an aggregation, and it needs
            // product_id to be present on the SKU document.
            sku.put("last_stock",getSkuLastStock(sku_id,skuNextMap.get("product_id").toString()));
			JSONArray specList = sku.getJSONArray("spec_array");
			JSONArray skuArray = new JSONArray();
			for(int i = 0;i<specList.size();i++){
				JSONObject specObj = specList.getJSONObject(i);
				String specId = specObj.getString("spec_id");
				String specItemId = specObj.getString("spec_item_id");
				// Spec and item names are looked up by _id with two queries per spec entry; a spec
				// or item that is not found just leaves its name field absent.
				Query querySpec = new Query(Criteria.where("_id").is(new ObjectId(specId)));
				Spec spec = mongoTemplate.findOne(querySpec,Spec.class);
				if(spec != null) specObj.put("name",spec.getName());

				querySpec = new Query(Criteria.where("_id").is(new ObjectId(specItemId)));
				SpecItem specItem = mongoTemplate.findOne(querySpec,SpecItem.class);
				if(specItem != null) specObj.put("spec_item_name",specItem.getName());
			}
			skuArray.add(sku);
			skuMap.put(sku_id, skuArray);
		}

		Map<String, JSONObject> returnMap = new HashMap<>();
		// An entry is dropped when its SKU or its product was not loaded, so callers see no key
		// for that sku_id.
		for(Map.Entry<String,String> m : skus.entrySet()){
			System.out.println("key:"+m.getKey()+" value:"+m.getValue());
			JSONObject returnSkuObject = new JSONObject();
			if(!skuMap.containsKey(m.getKey())) continue;
			if(!productMap.containsKey(m.getValue())) continue;
			returnSkuObject.put("productInfo",productMap.get(m.getValue()));
			returnSkuObject.put("sku_info",skuMap.get(m.getKey()));
			returnMap.put(m.getKey(),returnSkuObject);
		}
		return returnMap;
	}

    /**
     * Sums stock_num over active def_product_stock entries for the product, narrowed to one SKU
     * when sku_id is given. Only three kinds of entries count: paid online orders, unpaid online
     * orders created since the overdue cutoff, and manualSet entries. Example: matching entries of
     * 5 and 3 give "8". The result is "0" when nothing matches.
     */
    public String getSkuLastStock(String sku_id,String product_id){
        DBCollection collection = mongoTemplate.getCollection("def_product_stock");
        BasicDBObject matchs = new BasicDBObject();
        matchs.put("product_id",product_id);
        matchs.put("is_active","Y");

        if(StringUtils.isNotNull(sku_id))
            matchs.put("sku_id",sku_id);
        BasicDBObject basicDBObject_ = new BasicDBObject();
        basicDBObject_.put("_id",1);
        // The constant group _id of 1 puts every matched entry into one group, so the aggregation
        // yields at most one result.
        basicDBObject_.put("count",new BasicDBObject("$sum","$stock_num"));

        BasicDBObject group = new BasicDBObject("$group",basicDBObject_);

        DBCollection collection_order_param = mongoTemplate.getCollection("def_order_param");
        DBObject dbObject = collection_order_param.findOne();
        // The overdue window defaults to 12 and is replaced by order_overdue_time from the first
        // def_order_param document when that field exists.
        int over_time = 12;
        if(null!=dbObject && dbObject.containsField("order_overdue_time")) over_time = Integer.parseInt(dbObject.get("order_overdue_time").toString());

        BasicDBList basicDBList = new BasicDBList();
        BasicDBObject match = new BasicDBObject();
        match.put("pay_status","1");
        match.put("trade_type","online");
        match.put("type","order");
        basicDBList.add(match);
        BasicDBObject basicDBObject1 = new BasicDBObject();

        // Unpaid orders count only when created at or after the time TimeUtils.getBeforeTime gives
        // for the negated overdue setting, so older unpaid orders drop out of the sum.
        basicDBObject1.put( "created_date", new BasicDBObject( "$gte" ,  TimeUtils.getBeforeTime(-over_time) ));

        basicDBObject1.put("pay_status","0");
        basicDBObject1.put("trade_type","online");
        basicDBObject1.put("type","order");
        basicDBList.add(basicDBObject1);

        BasicDBObject match1 = new BasicDBObject();
        match1.put("type","manualSet");
        basicDBList.add(match1);

        // The three alternatives are combined with $or, while product_id, is_active and sku_id
        // apply to all of them.
        matchs.put("$or",basicDBList);

        log.info(matchs.toJson());
        AggregationOutput  aggregate = collection.aggregate(new BasicDBObject("$match",matchs),group);
        String lastStock = "0";
        if(null!=aggregate) {
            // With a single group there is at most one row; its count becomes the result as a
            // string.
            for (DBObject obj : aggregate.results()) {

                BasicDBObject dbObject1 = (BasicDBObject) obj;
                lastStock = dbObject1.get("count").toString();
            }
        }
        return lastStock;
    }
}
