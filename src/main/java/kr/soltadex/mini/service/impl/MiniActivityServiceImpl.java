/*
 * Backs the mini-program's activity pages and the appointment booking flow, working on raw
 * documents in def_activity and def_activity_join_record. Activity listing and detail combine
 * activity documents with product, team, team-leader and share-link data from the injected
 * services. An appointment is a join record with activity_type "appointment" and a single buyer
 * who is also the sponsor. Its status starts at "0"; a member can change or cancel it, and the
 * back office can edit or verify it. Once status has left "0", no method here modifies the record
 * again. getAppointmentRecord is the common lookup, and it yields null for absent or malformed
 * ids.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.ActivityService;
import kr.soltadex.mini.service.MiniActivityService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.TeamUtils;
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
public class MiniActivityServiceImpl implements MiniActivityService {

	private static final Logger log = LoggerFactory.getLogger(MiniActivityServiceImpl.class);
	@Autowired
    MongoTemplate mongoTemplate;
	@Autowired
	MongodbUtils mongodbUtils;
	@Autowired
	TeamUtils teamUtils;
	@Autowired
	ActivityService activityService;
	@Autowired
	MiniVipService miniVipService;
	@Autowired
	ProductManagementService productManagementService;

	@Override
	public DataResponse activityList(DataRequest dataRequest) {
		return this.killActivityList(dataRequest);
	}

	/**
	 * 商城活动列表
	 */
	private DataResponse killActivityList(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		// getInteger returns an Integer, so a missing page_num or page_size fails on unboxing
		// here, outside the try, and is not turned into a FAILED response.
		int page_num = data.getInteger("page_num"); 
		int page_size = data.getInteger("page_size"); 
		String type = data.getString("type");
		String mini_appid = data.getString("mini_appid");
		DataResponse dataResponse = new DataResponse();
		DBCollection collection_a = mongoTemplate.getCollection("def_activity");
		try {
			String corp_code = miniVipService.getMiniCorp(mini_appid);
			// The corp's first team, if any, is stamped onto every listed product as team_id. With
			// no teams, team_id stays "".
			List<String> dbList = teamUtils.getCorpTeams(corp_code,"Y");
			String team_id = "";
			if(dbList.size()>0) {
				team_id = dbList.get(0);
			}
			BasicDBObject query = new BasicDBObject();
			query.put("is_active", "Y");
			query.put("can_mini_show", "Y");
			query.put("activity_status", "1");
			String search_value = data.getString("search_value");
			if (StringUtils.isNotNull(search_value)) {
				// Pattern.quote makes the search a literal substring match, so characters like "."
				// or "*" in search_value match themselves.
				query.put("activity_theme", new BasicDBObject("$regex", Pattern.quote(search_value)));
			}
			if(StringUtils.isNotNull(type)) {
				query.put("activity_type", type);
			}
			if(StringUtils.isNotNull(corp_code)) {
				query.put("corp_code", corp_code);
			}
			
			// 获取团队的商品
			BasicDBList list_p = productManagementService.getTeamProduct(dbList);
			// Only activities containing at least one product that getTeamProduct returns for the
			// corp's teams are kept.
			query.put("products.product_id", new BasicDBObject("$in", list_p));
			List<BasicDBObject> list = new ArrayList<>();
	        list.add(new BasicDBObject("$match", query));
	        // $unwind emits one document per product, so an activity with three products appears
	        // three times and counts as three.
	        list.add(new BasicDBObject("$unwind", "$products"));
			// count is taken from the same pipeline before sort, skip and limit are appended, so
			// it is the total across all pages.
			int count = mongodbUtils.iteratorToArray(collection_a.aggregate(list).results().iterator()).size();
			list.add(new BasicDBObject("$sort",new BasicDBObject("created_date", -1)));
			// page_num is zero-based: page_num 2 with page_size 10 skips 20 results.
			list.add(new BasicDBObject("$skip",page_num*page_size));//跳过n个
			list.add(new BasicDBObject("$limit",page_size));//限制多少
	        AggregationOutput output = collection_a.aggregate(list);
	        int pages = 0;
        	// Ceiling division: count 25 with page_size 10 gives 2 remainder 5, so 3 pages. A
        	// page_size of 0 raises an exception that the catch turns into a FAILED response.
        	if(count%page_size==0) {
        		pages = count/page_size;
        	}else {
        		pages = count/page_size+1;
        	}
        	JSONArray array = new JSONArray();
        	for (DBObject object : output.results()) {
				String activity_id = object.get("_id").toString();
				object.put("id", activity_id);
				object.removeField("_id");
				JSONArray products = new JSONArray();
				if(StringUtils.isNotNull(object.get("products"))) {
					// After $unwind, products is a single product object, so it is wrapped in a
					// one-element array for the product services.
					products.add(JSONObject.parseObject(object.get("products").toString()));
					products = productManagementService.getProductsInfo(products,true);
					if ("seckill".equals(type)) {
						products = activityService.getSeckillSales(products,activity_id);
					}
				}
				// Entries whose product getProductsInfo drops are skipped. They were already
				// included in count, so a page can hold fewer than page_size items.
				if(products.size()==0) {
					continue;
				}
				JSONObject product = products.getJSONObject(0);
				product.put("team_id", team_id);
				object.put("products",product);
				object.put("activity_id", activity_id);
				array.add(object);
			}
        	JSONObject jsonObject = new JSONObject();
        	jsonObject.put("list",array);
        	jsonObject.put("page_num",page_num+"");
        	jsonObject.put("page_size",page_size+"");
        	jsonObject.put("pages",pages+"");
        	jsonObject.put("count",count+"");
        	return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
		}catch(Exception e) {
			e.printStackTrace();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("info", e.getLocalizedMessage());
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
		}
	}

	@Override
	public DataResponse activityDetail(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();//参数
        String vip_id = data.getString("vip_id");
        String activity_id = data.getString("activity_id");
        String record_id = data.getString("record_id");
        log.info("activityInfoByVip====data" + data.toString());
        DataResponse dataResponse = new DataResponse();
		DBCollection collection_ajr = mongoTemplate.getCollection("def_activity_join_record");
		DBCollection collection_v = mongoTemplate.getCollection("def_vip");
        try{
        	JSONObject object = new JSONObject();

			// The member block is optional. Without vip_id, no member fields are added and is_join
			// can only be false.
			if (StringUtils.isNotNull(vip_id)) {
				// 判断用户信息
				BasicDBObject query_vip = new BasicDBObject("vip_id", vip_id);
				Query query_vip1 = new Query();
				query_vip1.addCriteria(Criteria.where("vip_id").is(vip_id));
				DBObject object_v = collection_v.findOne(query_vip);//参团者信息
				if (object_v == null) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("message", "用户信息有误");
					return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("用户信息有误").setData(jsonObject);
				}
				String vip_name = "";
				if (StringUtils.isNotNull(object_v.get("nick_name"))) {
					vip_name = object_v.get("nick_name").toString();
				} else if (StringUtils.isNotNull(object_v.get("vip_name"))) {
					vip_name = object_v.get("vip_name").toString();
				}
				object.put("vip_name", vip_name);
				object.put("vip_id", vip_id);
				object.put("vip_phone", object_v.get("vip_phone"));
				object.put("address_list", object_v.get("address_list"));
			}
			
        	String team_id = "";
        	JSONObject obj_url = new JSONObject();
        	if(StringUtils.isNotNull(record_id)) {
        		// An invalid record_id makes the ObjectId constructor throw, which the catch
        		// reports as FAILED.
        		DBObject object_ajr = collection_ajr.findOne(new BasicDBObject("_id",new ObjectId(record_id)));

            	if(object_ajr!=null) {
            		obj_url.put("record_id", record_id);
            		JSONArray buyers = JSONArray.parseArray(object_ajr.get("buyers").toString());
            		String status = object_ajr.get("status").toString();
            		String created_date = object_ajr.get("created_date").toString();
            		// A found join record overrides the request's activity_id and supplies the
            		// team, so the detail follows the record rather than the payload.
            		activity_id = object_ajr.get("activity_id").toString();
            		team_id = object_ajr.get("team_id").toString();
            		boolean is_join = false;
					String pay_date = "";
            		// is_join turns true if any buyer matches vip_id. pay_date comes from the
            		// buyer flagged as sponsor, and if several are flagged, the last one wins.
            		for(int i=0;i<buyers.size();i++) {
            			if(buyers.getJSONObject(i).getString("vip_id").equals(vip_id)) {
            				is_join = true;
            			}
						if(buyers.getJSONObject(i).getString("is_sponsor").equals("Y")) {
							pay_date = buyers.getJSONObject(i).getString("pay_date");
						}
            		}
					object.put("first_pay_date",pay_date);
            		object.put("is_join", is_join);
            		object.put("buyers", buyers);
            		object.put("record_status", status);
            		object.put("record_created_date", created_date);
            	}
        	}
			object.put("activity_id",activity_id);
        	// 获取活动信息
        	DBObject object_a = activityService.getActivityById(activity_id);
        	if(object_a==null) {
        		JSONObject jsonObject = new JSONObject();
    			jsonObject.put("info", "活动不存在");
    			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动不存在").setData(jsonObject);
        	}
    		// 获取活动信息
    		String activity_type = object_a.get("activity_type").toString();
    		String corp_code = object_a.get("corp_code").toString();
    		String activity_status = object_a.get("activity_status").toString();
    		// Any activity_status other than "1" is reported as ended.
    		if(!activity_status.equals("1")) {
    			JSONObject jsonObject = new JSONObject();
    			jsonObject.put("info", "活动已结束");
    			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动已结束").setData(jsonObject);
    		}
    		// Every activity field is copied, including the raw _id. activity_id is then reset to
    		// the string form of _id, replacing the value set above.
    		for(String key : object_a.keySet()) {
    			object.put(key, object_a.get(key));
				if(key.equals("_id")){
					object.put("activity_id", object_a.get(key).toString());
				}
    		}
    		// 获取团队信息
    		if(StringUtils.isNull(team_id)) {
    			List<String> teams = teamUtils.getCorpTeams(corp_code, "Y");
    			if(teams.size()>0) {
    				team_id = teams.get(0);
    			}
    		}
    		// 获取团长
    		String user_id = miniVipService.getCorpTeamLeader(null, team_id);
    		// 获取成功的记录个数
    		object.put("success_record", activityService.getSuccessPeople(activity_id, object_a));
    		
    		// 团购、秒杀、预售活动携带商品信息
    		if("group".equals(activity_type)||
	    			"seckill".equals(activity_type)||
	    			"presell".equals(activity_type)) {
    			JSONArray products = JSONArray.parseArray(object_a.get("products").toString());
    			JSONArray products1 = productManagementService.getTeamProductsInfo(products, team_id,user_id,true,"1");
    			// For group, seckill and presell activities, an empty product list from
    			// getTeamProductsInfo fails the whole request instead of returning the activity
    			// without products.
    			if(StringUtils.isNull(products1)||products1.size()<=0) {
    				JSONObject jsonObject = new JSONObject();
        			jsonObject.put("info", "商品已失效");
        			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("商品已失效").setData(jsonObject);
    			}
    			if("seckill".equals(activity_type)) {
    				products1 = activityService.getSeckillSales(products1,activity_id);
    			}
    			object.put("products", products1);
    		}
    		
    		obj_url.put("tid", team_id);
    		obj_url.put("aid", activity_id);
    		obj_url.put("vid", vip_id);
    		obj_url.put("source", "mini");
			// obj_url carries record_id only when the join record was found, so the share link
			// points at the record in that case and at the activity otherwise.
			String share_url = activityService.getShareUrl("/m/share/share.html?", obj_url, false);
    		object.put("share_url",share_url);
	    	
	    	JSONObject jsonObject = new JSONObject();
			jsonObject.put("info", object);
			return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);			
        }catch(Exception e){
        	e.printStackTrace();
        	JSONObject jsonObject = new JSONObject();
			jsonObject.put("info", e.getLocalizedMessage());
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage()).setData(jsonObject);
        }
    }

	/**
	 * 预约记录可修改的字段
	 */
	private static final String[] APPOINTMENT_FIELDS = {"vip_name", "vip_phone", "appointment_time", "store_id", "product_id", "remark"};

	/**
	 * 新增预约活动记录：记录存于def_activity_join_record，activity_type为appointment，status 0已预约 1已核销 -1已取消
	 */
	@Override
	public DataResponse createAppointmentRecord(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String vip_id = data.getString("vip_id");
		String activity_id = data.getString("activity_id");
		DataResponse dataResponse = new DataResponse();
		DBCollection collection_ajr = mongoTemplate.getCollection("def_activity_join_record");
		String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
		try {
			// A missing vip_id is treated like an unknown member instead of running a query with a
			// null value.
			DBObject object_v = StringUtils.isNull(vip_id) ? null : mongoTemplate.getCollection("def_vip").findOne(new BasicDBObject("vip_id", vip_id));
			if (object_v == null) {
				return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("用户信息有误");
			}
			// ObjectId.isValid is checked first so a malformed id produces "not found" rather than
			// an exception. Activities of any other type are also rejected.
			DBObject object_a = StringUtils.isNotNull(activity_id) && ObjectId.isValid(activity_id) ? activityService.getActivityById(activity_id) : null;
			if (object_a == null || !"appointment".equals(object_a.get("activity_type"))) {
				return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动不存在");
			}
			if (!"1".equals(object_a.get("activity_status"))) {
				return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("活动已结束");
			}
			BasicDBObject query = new BasicDBObject();
			query.put("activity_id", activity_id);
			query.put("buyers.vip_id", vip_id);
			query.put("status", "0");
			// Only an active booking (status "0") blocks a new one. After a verify or a cancel,
			// the same member can book the same activity again.
			if (collection_ajr.findOne(query) != null) {
				return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("您已预约过该活动");
			}
			String team_id = "";
			List<String> teams = teamUtils.getCorpTeams(object_a.get("corp_code").toString(), "Y");
			if (teams.size() > 0) {
				team_id = teams.get(0);
			}
			JSONObject buyer = new JSONObject();
			buyer.put("vip_id", vip_id);
			buyer.put("order_id", "");
			buyer.put("pay_date", "");
			buyer.put("is_sponsor", "Y");
			BasicDBList buyers = new BasicDBList();
			// The booking member is the only buyer and is marked as sponsor, with empty order and
			// pay fields, matching the buyers shape read by activityDetail.
			buyers.add(new BasicDBObject(buyer));

			ObjectId record_id = new ObjectId();
			BasicDBObject record = new BasicDBObject("_id", record_id);
			record.put("activity_id", activity_id);
			record.put("activity_type", "appointment");
			record.put("share_user_id", StringUtils.isNotNull(data.getString("share_user_id")) ? data.getString("share_user_id") : "");
			record.put("team_id", team_id);
			record.put("status", "0");
			record.put("people_limit", 1);
			record.put("buyers", buyers);
			// Here vip_name prefers the profile's vip_name over nick_name, the reverse of the
			// order activityDetail uses.
			record.put("vip_name", StringUtils.isNotNull(object_v.get("vip_name")) ? object_v.get("vip_name") : object_v.get("nick_name"));
			record.put("vip_phone", object_v.get("vip_phone"));
			// This loop runs after the profile values are set, so a non-empty vip_name or
			// vip_phone in the request replaces them. Null or empty request values are skipped.
			for (String key : APPOINTMENT_FIELDS) {
				if (StringUtils.isNotNull(data.get(key))) {
					record.put(key, data.get(key));
				}
			}
			record.put("created_date", now);
			record.put("modified_date", now);
			record.put("creator_id", vip_id);
			record.put("modifier_id", vip_id);
			collection_ajr.insert(record);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("record_id", record_id.toString());
			jsonObject.put("message", "预约成功");
			return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
		}
	}

	/**
	 * 查询会员相关预约记录列表
	 */
	@Override
	public DataResponse recordsByVip(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String vip_id = data.getString("vip_id");
		String status = data.getString("status");
		DataResponse dataResponse = new DataResponse();
		try {
			BasicDBObject query = new BasicDBObject();
			query.put("activity_type", "appointment");
			query.put("buyers.vip_id", vip_id);
			if (StringUtils.isNotNull(status)) {
				query.put("status", status);
			}
			// Newest first by created_date. Each record gets its activity attached and its _id
			// moved to record_id.
			DBCursor cursor = mongoTemplate.getCollection("def_activity_join_record").find(query).sort(new BasicDBObject("created_date", -1));
			JSONArray array = new JSONArray();
			while (cursor.hasNext()) {
				array.add(recordWithActivity(cursor.next()));
			}
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("records", array);
			return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getLocalizedMessage());
		}
	}

	/**
	 * 查询预约活动记录详情
	 */
	@Override
	public DataResponse recordsInfo(DataRequest dataRequest) {
		DataResponse dataResponse = new DataResponse();
		// No vip_id is passed, so any appointment record can be read by id regardless of owner.
		DBObject object_ajr = getAppointmentRecord(dataRequest.getData().getString("record_id"), null);
		if (object_ajr == null) {
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("预约记录不存在");
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("info", recordWithActivity(object_ajr));
		return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
	}

	/**
	 * 会员修改（或取消，status传-1）自己的预约记录
	 */
	@Override
	public DataResponse changeRecord(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String vip_id = data.getString("vip_id");
		// Passing vip_id restricts the lookup to records where this member is a buyer, so members
		// can only change their own bookings.
		DBObject object_ajr = StringUtils.isNull(vip_id) ? null : getAppointmentRecord(data.getString("record_id"), vip_id);
		if (object_ajr == null) {
			return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("预约记录不存在");
		}
		return updateRecord(object_ajr, data, vip_id);
	}

	/**
	 * 修改预约记录的公共代码，已核销或已取消的记录不可修改
	 */
	private DataResponse updateRecord(DBObject object_ajr, JSONObject data, String user_id) {
		DataResponse dataResponse = new DataResponse();
		// Records with status "1" (verified) or "-1" (cancelled) are refused, so edits and
		// cancellation apply only while status is "0".
		if (!"0".equals(object_ajr.get("status"))) {
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("预约已核销或已取消，不可修改");
		}
		BasicDBObject update = new BasicDBObject();
		for (String key : APPOINTMENT_FIELDS) {
			// containsKey is used here, unlike isNotNull at creation, so a listed field sent as
			// null or "" is written as such.
			if (data.containsKey(key)) {
				update.put(key, data.get(key));
			}
		}
		// The only status change accepted is to "-1". Any other status value in data is ignored.
		if ("-1".equals(data.getString("status"))) {
			update.put("status", "-1");
		}
		update.put("modified_date", TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
		update.put("modifier_id", user_id);
		// $set touches only the collected fields, leaving buyers, activity_id and the creation
		// audit fields as they were.
		mongoTemplate.getCollection("def_activity_join_record").update(new BasicDBObject("_id", object_ajr.get("_id")), new BasicDBObject("$set", update));
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("message", "修改成功");
		return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
	}

	/**
	 * 根据id（及会员）获取预约记录，不存在时返回null
	 */
	private DBObject getAppointmentRecord(String record_id, String vip_id) {
		// Returning null for an empty or malformed id lets every caller map it to the same "not
		// found" reply instead of catching an exception.
		if (StringUtils.isNull(record_id) || !ObjectId.isValid(record_id)) {
			return null;
		}
		BasicDBObject query = new BasicDBObject("_id", new ObjectId(record_id));
		query.put("activity_type", "appointment");
		if (StringUtils.isNotNull(vip_id)) {
			query.put("buyers.vip_id", vip_id);
		}
		return mongoTemplate.getCollection("def_activity_join_record").findOne(query);
	}

	/**
	 * 预约记录带上活动信息
	 */
	private DBObject recordWithActivity(DBObject object_ajr) {
		// The passed document is changed in place: _id is replaced by a string record_id, and the
		// activity, when found, is nested under "activity" with its own _id converted the same
		// way.
		object_ajr.put("record_id", object_ajr.get("_id").toString());
		object_ajr.removeField("_id");
		DBObject object_a = activityService.getActivityById(object_ajr.get("activity_id").toString());
		if (object_a != null) {
			object_a.put("activity_id", object_a.get("_id").toString());
			object_a.removeField("_id");
			object_ajr.put("activity", object_a);
		}
		return object_ajr;
	}

	@Override
	public String getAppointmentByProduct(String mini_appid, String product_id) {
		// Returns the _id of one active appointment activity of the corp that contains the
		// product, or null when none does.
		BasicDBObject query = new BasicDBObject("corp_code", mongodbUtils.getCorpCode(mini_appid));
		query.put("activity_type", "appointment");
		query.put("activity_status", "1");
		query.put("is_active", "Y");
		query.put("products.product_id", product_id);
		DBObject object_a = mongoTemplate.getCollection("def_activity").findOne(query);
		return object_a == null ? null : object_a.get("_id").toString();
	}

	/**
	 * 后台修改预约记录
	 */
	@Override
	public DataResponse updateReservation(HttpServletRequest request) {
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		JSONObject data = dataRequest.getData();
		String user_id = request.getSession().getAttribute("user_id").toString();
		// The back-office path looks up the record without a member filter and records the session
		// user as modifier. The same status-"0" rule applies through updateRecord.
		DBObject object_ajr = getAppointmentRecord(data.getString("record_id"), null);
		if (object_ajr == null) {
			return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("预约记录不存在");
		}
		return updateRecord(object_ajr, data, user_id);
	}

	/**
	 * 核销预约活动：预约记录status改为1
	 */
	@Override
	public DataResponse verfityActivity(HttpServletRequest request) {
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		JSONObject data = dataRequest.getData();
		String user_id = request.getSession().getAttribute("user_id").toString();
		DataResponse dataResponse = new DataResponse();
		DBObject object_ajr = getAppointmentRecord(data.getString("record_id"), null);
		if (object_ajr == null) {
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("预约记录不存在");
		}
		String status = object_ajr.get("status").toString();
		// Verified and cancelled records are refused with distinct messages. Any other status
		// proceeds to verification.
		if (status.equals("1")) {
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("该预约已核销");
		} else if (status.equals("-1")) {
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("该预约已取消");
		}
		String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
		BasicDBObject update = new BasicDBObject();
		// Verification sets status "1" with the verifier and time. After this, updateRecord and a
		// second verify both refuse the record.
		update.put("status", "1");
		update.put("verify_date", now);
		update.put("verifier_id", user_id);
		update.put("modified_date", now);
		update.put("modifier_id", user_id);
		mongoTemplate.getCollection("def_activity_join_record").update(new BasicDBObject("_id", object_ajr.get("_id")), new BasicDBObject("$set", update));
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("message", "核销成功");
		return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
	}
}
