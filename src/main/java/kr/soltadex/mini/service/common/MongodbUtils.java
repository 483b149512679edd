/*
 * Turns front-end filter lists (arrays of objects with screen_key and screen_value) into MongoDB
 * query documents, and also pages query results, exports JSON rows as CSV to object storage and
 * resolves corp and partner-group records. The condition builders share one value pipeline: trim
 * one separator from each end, turn commas into regex alternation bars, escape metacharacters with
 * El2Str1, then match against the field. Several keys are resolved by first querying a lookup
 * collection (def_vip, def_user, def_team, def_order) and turning the matched ids into an $in or
 * $nin clause on the target collection. MongoTemplate supplies both typed finds and raw
 * DBCollection access; OssClient and OSS_DOMAIN are used only by exportFile.
 */
package kr.soltadex.mini.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.partner.PartnerGroup;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.util.oss.OssClient;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class MongodbUtils {
	private static final Logger log = LoggerFactory.getLogger(MongodbUtils.class);
	@Autowired
	MongoTemplate mongoTemplate;
	@Autowired
	OssClient ossClient;
	/**
	 * Base URL prefix that exportFile joins with the exports path and the file name to form the
	 * returned download link.
	 */
	@Value("${oss.oss_domain}")
	String OSS_DOMAIN;

	/**
	 * @Description 根据各screen_key转换成查询条件
	 **/
	public BasicDBObject changeConditionO(JSONArray array) {
		// Three lookup collections are opened up front: vip name and phone filters resolve to
		// vip_id values from def_vip, team_name resolves to team _id values from def_team, and
		// user_name, user_phone and store_id are resolved together against def_user after the
		// loop.
		DBCollection collection_v = mongoTemplate.getCollection("def_vip");
		DBCollection collection_u = mongoTemplate.getCollection("def_user");
		DBCollection collection_t = mongoTemplate.getCollection("def_team");
		BasicDBObject queryCondition = new BasicDBObject();
		BasicDBList values = new BasicDBList();
		// The user filters are only collected here, so several store_id entries widen one $in
		// list, while a later user_name or user_phone entry replaces an earlier one.
		String user_name = "";
		String user_phone = "";
		BasicDBList store_ids = new BasicDBList();
		// Each element is parsed from its JSON text; a missing screen_key or screen_value makes
		// toString throw a NullPointerException.
		for (int i = 0; i < array.size(); i++) {
			String info = array.get(i).toString();
			JSONObject json = JSONObject.parseObject(info);
			String screen_key = json.get("screen_key").toString();
			String screen_value = json.get("screen_value").toString();
			System.out.println(screen_value + "---筛选条件----" + screen_key);
			// Empty values are skipped, the four date keys go to the range block below, and
			// search_way and is_contains_child match neither block, so they never affect the
			// query.
			if (!screen_value.equals("") && !screen_key.equals("created_date") && !screen_key.equals("logistics_time") && !screen_key.equals("pay_date") && !screen_key.equals("order_time") && !screen_key.equals("search_way") && !screen_key.equals("is_contains_child")) {
				// Only one separator is removed at each end; for example " a,b|" becomes "a,b",
				// and the comma then becomes a bar, so the escaped pattern matches either a or b.
				if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，") || screen_value.startsWith(" ")) {
					screen_value = screen_value.substring(1);
				}
				if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，") || screen_value.endsWith(" ")) {
					screen_value = screen_value.substring(0, screen_value.length() - 1);
				}
				screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|");
				// El2Str1 runs after the commas become bars because it leaves the bar unescaped,
				// which keeps it working as regex alternation.
				screen_value = El2Str1(screen_value);
				// A vip matches when its remark_name matches, or when its nick_name matches and
				// remark_name is the empty string; the order filter then keeps orders whose
				// order_vip.vip_id is among the found ids, and an empty id list makes $in match no
				// order.
				if (screen_key.equals("vip_name")) {
					BasicDBList dbList2 = new BasicDBList();
					dbList2.add(new BasicDBObject("remark_name", new BasicDBObject("$regex", screen_value)));
					BasicDBList dbList1 = new BasicDBList();
					dbList1.add(new BasicDBObject("nick_name", new BasicDBObject("$regex", screen_value)));
					dbList1.add(new BasicDBObject("remark_name", ""));
					dbList2.add(new BasicDBObject("$and", dbList1));
					DBCursor cursor = collection_v.find(new BasicDBObject("$or", dbList2));
					BasicDBList dbList = new BasicDBList();
					while (cursor.hasNext()) {
						dbList.add(cursor.next().get("vip_id").toString());
					}
					values.add(new BasicDBObject("order_vip.vip_id", new BasicDBObject("$in", dbList)));
				} else if (screen_key.equals("order_product_name")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					// The $regex string carries no options, so this match is case-sensitive.
					values.add(new BasicDBObject("productList.product_name", new BasicDBObject("$regex", screen_value)));
				} else if (screen_key.equals("order_sku_code")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					values.add(new BasicDBObject("productList.sku_code", pattern));
				} else if (screen_key.equals("vip_phone")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					DBCursor cursor = collection_v.find(new BasicDBObject("vip_phone", pattern));
					BasicDBList dbList = new BasicDBList();
					while (cursor.hasNext()) {
						dbList.add(cursor.next().get("vip_id").toString());
					}
					values.add(new BasicDBObject("order_vip.vip_id", new BasicDBObject("$in", dbList)));
				} else if (screen_key.equals("receiver_phone")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					values.add(new BasicDBObject("express_info.address.phone", pattern));
				} else if (screen_key.equals("logistics_code")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					values.add(new BasicDBObject("logisticsList.logistics_code", pattern));
				} else if (screen_key.equals("logistics_name")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					values.add(new BasicDBObject("logisticsList.logistics_name", pattern));
				} else if (screen_key.equals("user_name")) {
					user_name = screen_value;
				} else if (screen_key.equals("user_phone")) {
					user_phone = screen_value;
				} else if (screen_key.equals("store_id")) {
					store_ids.add(screen_value);
				} else if (screen_key.equals("team_id")) {
					//do nothing
				} else if (screen_key.equals("product_name")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					values.add(new BasicDBObject("productList.product_name", new BasicDBObject("$regex", screen_value)));
				} else if (screen_key.equals("pay_status") && "2".equals(screen_value)) {
					values.add(new BasicDBObject("pay_status", "0"));
				} else if (screen_key.equals("commission_status")) {
					//do nothing
				} else if (screen_key.equals("team_name")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					DBCursor cursor = collection_t.find(new BasicDBObject("name", pattern));
					BasicDBList dbList = new BasicDBList();
					while (cursor.hasNext()) {
						dbList.add(cursor.next().get("_id").toString());
					}
					// Team names map to def_team _id strings, which are then matched against
					// team_id inside productList.
					values.add(new BasicDBObject("productList.team_id", new BasicDBObject("$in", dbList)));
				} else {
					// Any other key becomes a case-insensitive regex that finds the value anywhere
					// in the field of the same name.
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					values.add(new BasicDBObject(screen_key, pattern));
				}
			}
			// Date values are JSON objects with start and end strings; start gives an inclusive
			// $gte bound and end an exclusive $lt bound, both passed as strings, and either may be
			// empty to leave that side open.
			if (!screen_value.equals("") && (screen_key.equals("created_date") || screen_key.equals("logistics_time") || screen_key.equals("pay_date") || screen_key.equals("order_time"))) {
				// A value that is not a JSON object, or one lacking start or end, throws here.
				JSONObject date = JSON.parseObject(screen_value);
				String start = date.get("start").toString();
				String end = date.get("end").toString();
				if (!start.equals("") && start != null) {
					values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
				}
				if (!end.equals("") && end != null) {
					values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
				}
			}
		}
		// All gathered user filters go into one def_user query, so they combine with AND, and the
		// matching user_id values become a single $in clause on the order.
		if (!"".equals(user_name) || !"".equals(user_phone) || store_ids.size() > 0) {
			BasicDBObject dbObject = new BasicDBObject();
			if (!"".equals(user_name)) {
				dbObject.put("user_name", new BasicDBObject("$regex", user_name));
			}
			if (!"".equals(user_phone)) {
				dbObject.put("phone", new BasicDBObject("$regex", user_phone));
			}
			if (store_ids.size() > 0) {
				dbObject.put("store_id", new BasicDBObject("$in", store_ids));
			}
			DBCursor cursor_s = collection_u.find(dbObject);
			BasicDBList dbList = new BasicDBList();
			while (cursor_s.hasNext()) {
				dbList.add(cursor_s.next().get("user_id").toString());
			}

			values.add(new BasicDBObject("user_id", new BasicDBObject("$in", dbList)));
		}
		// With no usable filters the returned object stays empty and matches every document.
		if (values.size() > 0) {
			queryCondition.put("$and", values);
		}
		return queryCondition;
	}

	/**
	 * Resolves the partner group of the associate bound to openId, requiring is_active "Y"; the
	 * associate's group_id selects the PartnerGroup, and null is returned when either lookup finds
	 * nothing.
	 */
	public PartnerGroup getAssociate(String openId) {
		PartnerGroup partnerGroup = null;
		Associate associate = mongoTemplate.findOne(Query.query(Criteria.where("open_id").is(openId).and("is_active").is("Y")), Associate.class);
		if (null != associate) {
			String group_id = associate.getGroup_id();
			partnerGroup = mongoTemplate.findOne(Query.query(Criteria.where("group_id").is(group_id)), PartnerGroup.class);
		}
		return partnerGroup;
	}
	/**
	 * Same two-step lookup as getAssociate but without the is_active filter, so an inactive
	 * associate also resolves; null is returned when nothing matches.
	 */
	public PartnerGroup getAssociateIsActive(String openId) {
		PartnerGroup partnerGroup = null;
		Associate associate = mongoTemplate.findOne(Query.query(Criteria.where("open_id").is(openId)), Associate.class);
		if (null != associate) {
			String group_id = associate.getGroup_id();
			partnerGroup = mongoTemplate.findOne(Query.query(Criteria.where("group_id").is(group_id)), PartnerGroup.class);
		}
		return partnerGroup;
	}

	/**
	 * Maps a mini-program app id to its corp code through the mini_appid field, returning the
	 * empty string rather than null when no corp matches.
	 */
	public String getCorpCode(String miniAppId) {
		String corp_code = "";
		Corp corp = mongoTemplate.findOne(Query.query(Criteria.where("mini_appid").is(miniAppId)), Corp.class);
		if (null != corp) {
			corp_code = corp.getCorp_code();
		}
		return corp_code;
	}

	/**
	 * Uses its own key mapping: user_name and team_name resolve to ids through def_user and
	 * def_team, team_id is an exact match, commission_status is matched exactly against the status
	 * field, order_time is queried as order_datetime, and activity_time splits into start_time and
	 * end_time bounds.
	 */
	public BasicDBObject changeConditionTMC(JSONArray array) {
		DBCollection collection_u = mongoTemplate.getCollection("def_user");
		DBCollection collection_t = mongoTemplate.getCollection("def_team");
		BasicDBObject queryCondition = new BasicDBObject();
		BasicDBList values = new BasicDBList();
		for (int i = 0; i < array.size(); i++) {
			String info = array.get(i).toString();
			JSONObject json = JSONObject.parseObject(info);
			String screen_key = json.get("screen_key").toString();
			String screen_value = json.get("screen_value").toString();
			// activity_time is excluded here so it reaches only its own block below; unlike
			// changeConditionO, a leading or trailing space is not trimmed.
			if (!screen_value.equals("") && !screen_key.equals("created_date") && !screen_key.equals("logistics_time") && !screen_key.equals("pay_date") && !screen_key.equals("order_time") && !screen_key.equals("search_way") && !screen_key.equals("is_contains_child") && !screen_key.equals("activity_time")) {

				System.out.println(screen_value + "---筛选条件----" + screen_key);
				if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
					screen_value = screen_value.substring(1);
				}
				if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
					screen_value = screen_value.substring(0, screen_value.length() - 1);
				}
				screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|");
				screen_value = El2Str1(screen_value);
				if (screen_key.equals("user_name")) {
					BasicDBObject dbObject = new BasicDBObject();
					dbObject.put("user_name", new BasicDBObject("$regex", screen_value));
					DBCursor cursor = collection_u.find(dbObject);
					BasicDBList dbList = new BasicDBList();
					while (cursor.hasNext()) {
						dbList.add(cursor.next().get("user_id").toString());
					}
					values.add(new BasicDBObject("user_id", new BasicDBObject("$in", dbList)));
				} else if (screen_key.equals("team_id")) {
					values.add(new BasicDBObject("team_id", screen_value));
				} else if (screen_key.equals("commission_status")) {
					values.add(new BasicDBObject("status", screen_value));
				} else if (screen_key.equals("team_name")) {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					DBCursor cursor = collection_t.find(new BasicDBObject("name", pattern));
					BasicDBList dbList = new BasicDBList();
					while (cursor.hasNext()) {
						dbList.add(cursor.next().get("_id").toString());
					}
					values.add(new BasicDBObject("team_id", new BasicDBObject("$in", dbList)));
				} else {
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					values.add(new BasicDBObject(screen_key, pattern));
				}
			}
			// The key is renamed before the bounds are built, so an order_time filter applies $gte
			// and $lt to order_datetime.
			if (!screen_value.equals("") && (screen_key.equals("created_date") || screen_key.equals("logistics_time") || screen_key.equals("pay_date") || screen_key.equals("order_time"))) {
				if (screen_key.equals("order_time")) {
					screen_key = "order_datetime";
				}
				JSONObject date = JSON.parseObject(screen_value);
				String start = date.get("start").toString();
				String end = date.get("end").toString();
				if (!start.equals("") && start != null) {
					values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
				}
				if (!end.equals("") && end != null) {
					values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
				}
			}
			// The start bound goes to start_time and the end bound to end_time, so a record passes
			// only if it begins on or after start and ends before end.
			if (!screen_value.equals("") && screen_key.equals("activity_time")) {
				JSONObject date = JSON.parseObject(screen_value);
				String start = date.get("start").toString();
				String end = date.get("end").toString();
				if (!start.equals("") && start != null) {
					values.add(new BasicDBObject("start_time", new BasicDBObject("$gte", start)));
				}
				if (!end.equals("") && end != null) {
					values.add(new BasicDBObject("end_time", new BasicDBObject("$lt", end)));
				}
			}
		}
		if (values.size() > 0) {
			queryCondition.put("$and", values);
		}
		return queryCondition;
	}

	/**
	 * @Description 根据各screen_key转换成查询条件
	 **/
	public BasicDBObject changeCondition(JSONArray array) {
		// Each filter becomes a regex on its own key, an exact integer match (on_sale), an open_id
		// presence test (is_bing), a regex on logistics_info.logistics_code, or a date range for
		// keys ending in date or time.
		BasicDBObject queryCondition = new BasicDBObject();
		BasicDBList values = new BasicDBList();
		for (int i = 0; i < array.size(); i++) {
			String info = array.get(i).toString();
			JSONObject json = JSONObject.parseObject(info);
			String screen_key = "";
			String screen_value = "";
			// A missing screen_key or screen_value is read as an empty string; values of keys
			// whose name contains neither date nor time pass through StringUtils.handleStr, while
			// date and time values stay raw JSON text.
			if (json.get("screen_key") != null) {
				screen_key = json.get("screen_key").toString();
			}
			if (json.get("screen_value") != null) {
				if (!json.get("screen_key").toString().contains("date") && !json.get("screen_key").toString().contains("time")) {
					screen_value = StringUtils.handleStr(json.get("screen_value").toString());
				} else {
					screen_value = json.getString("screen_value");
				}
			}
			log.info(screen_key + "--------" + screen_value);
			// Keys handled by the dedicated blocks below are excluded here, so each filter adds
			// clauses from at most one branch.
			if ((!screen_value.equals("")) && (!screen_key.endsWith("date")) && (!screen_key.endsWith("time")) && (!screen_key.endsWith("logistics_code")) && !"on_sale".equals(screen_key) && !"is_bing".equals(screen_key)) {
				System.out.println(screen_value + "---筛选条件----" + screen_key);
				if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
					screen_value = screen_value.substring(1);
				}
				if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
					screen_value = screen_value.substring(0, screen_value.length() - 1);
				}
				// Newlines and spaces also become bars here, so a pasted list such as "A1 A2"
				// matches either code.
				screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");
				screen_value = El2Str1(screen_value);
				Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
				values.add(new BasicDBObject(screen_key, pattern));
			}

			if ("on_sale".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
				// on_sale is compared as an integer; a non-numeric value throws
				// NumberFormatException.
				values.add(new BasicDBObject(screen_key, Integer.parseInt(screen_value)));
			}
			if ("is_bing".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
				// Y requires open_id to be present and non-null; any other value uses equality
				// with null, which MongoDB also satisfies when the field is absent.
				if ("Y".equals(screen_value)) {
					values.add(new BasicDBObject("open_id", new BasicDBObject("$ne", null)));
				} else {
					values.add(new BasicDBObject("open_id", null));
				}
			}
			if (screen_key.equals("logistics_code") && StringUtils.isNotNull(screen_value)) {
				// The value is escaped but its commas are not turned into bars, and the $regex
				// string has no options, so this is a case-sensitive match.
				values.add(new BasicDBObject("logistics_info.logistics_code", new BasicDBObject("$regex", El2Str1(screen_value))));
			}
			// start and end bound the same field, inclusive at start and exclusive at end.
			if (screen_key.endsWith("date") || screen_key.endsWith("time")) {
				log.info(screen_key + "--------" + screen_value);
				if (StringUtils.isNotNull(screen_value)) {
					log.info(screen_key + "---isnotnull-----" + screen_value);
					JSONObject date = JSON.parseObject(screen_value);
					String start = date.get("start").toString();
					String end = date.get("end").toString();
					if (!start.equals("") && start != null) {
						values.add(new BasicDBObject(screen_key, new BasicDBObject("$gte", start)));
					}
					if (!end.equals("") && end != null) {
						values.add(new BasicDBObject(screen_key, new BasicDBObject("$lt", end)));
					}
				}
			}
		}
		if (values.size() > 0) {
			queryCondition.put("$and", values);
		}
		return queryCondition;
	}


	/**
	 * 目标邀约列表查询条件
	 * @param array
	 * @return
	 */
	public BasicDBObject changeConditionTargetVip(JSONArray array, String corp_code) {
		// order_no, product_id and user_name are held back for cross-collection lookups, and every
		// other non-empty filter is passed on to changeCondition.
		String order_no = "";
		String product_id = "";
		String user_name = "";
		JSONArray new_array = new JSONArray();
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			String screen_key = json.get("screen_key").toString();
			String screen_value = json.get("screen_value").toString();
			if (!screen_value.equals("")) {
				if ("order_no".equals(screen_key)) {
					order_no = screen_value;
				} else if ("product_id".equals(screen_key)) {
					product_id = screen_value;
				} else if ("user_name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
					user_name = screen_value;
				} else {
					new_array.add(json);
				}
			}
		}
		// The extra conditions are put as top-level fields beside changeCondition's $and, so
		// MongoDB ANDs them all; is_active must be Y, and corp_code is set last to the caller's
		// value.
		BasicDBObject queryCondition = changeCondition(new_array);
		queryCondition.put("is_active","Y");

		//查询此商品/订单对应的 def_order 中 order_vip 的 vip_id，并把vip_id作为查询条件
		if (StringUtils.isNotNull(order_no) || StringUtils.isNotNull(product_id)) {
			BasicDBObject query_order = new BasicDBObject();
			if (StringUtils.isNotNull(order_no)) {
				query_order.put("order_no", order_no);
			}
			if (StringUtils.isNotNull(product_id)) {
				product_id = product_id.replaceAll(",", "|").replaceAll("，", "|");
				product_id = El2Str1(product_id);
				Pattern pattern = Pattern.compile("^.*" + product_id + ".*$", Pattern.CASE_INSENSITIVE);
				query_order.put("productList.product_id", pattern);
			}
			query_order.put("order_vip", new BasicDBObject("$ne", null));
			DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
			BasicDBList dbList = new BasicDBList();
			while (cursor.hasNext()) {
				DBObject object = cursor.next();
				// order_vip is read back as JSON text and parsed to pull out vip_id.
				String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
				dbList.add(vip_id);
			}
			queryCondition.put("vip_id", new BasicDBObject("$in", dbList));
		}
		//查询此用户名对应的 def_user 中的 user_id，并把user_id作为查询条件
		BasicDBList list_u = new BasicDBList();
		BasicDBObject dbObject = new BasicDBObject();
		// user_name is escaped but not split on commas, and the case-sensitive def_user match
		// restricts the result through a user_id $in clause.
		if (StringUtils.isNotNull(user_name)) {
			dbObject.put("user_name", new BasicDBObject("$regex", El2Str1(user_name)));
			DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
			while (cursor_u.hasNext()) {
				list_u.add(cursor_u.next().get("user_id").toString());
			}
			queryCondition.put("user_id", new BasicDBObject("$in", list_u));
		}

		queryCondition.put("corp_code", corp_code);
		return queryCondition;
	}


	/**
	 * @param el
	 * @return java.lang.String
	 * @Description 去掉$并转义正则特殊字符
	 */
	public static String El2Str1(String el) {
		// Removes every dollar sign, then escapes the regex metacharacters below; for example
		// "a.b(1)$" becomes a\.b\(1\). The bar is left alone so callers can use it as alternation.
		String str = "";
		str = el.replace("$", "");
		// Backslashes are doubled first; doing it after the other replacements would double the
		// backslashes those replacements insert.
		str = str.replace("\\", "\\\\");
		str = str.replace(".", "\\.");
		str = str.replace("^", "\\^");
		str = str.replace("{", "\\{");
		str = str.replace("}", "\\}");
		str = str.replace("*", "\\*");
		str = str.replace("(", "\\(");
		str = str.replace(")", "\\)");
		str = str.replace("[", "\\[");
		str = str.replace("]", "\\]");
		str = str.replace("+", "\\+");
		str = str.replace("?", "\\?");
		return str;
	}

	/**
	 * Drains the iterator into a new raw ArrayList in iteration order, leaving the iterator
	 * exhausted.
	 */
	public static ArrayList iteratorToArray(Iterator iterator) {
		ArrayList arrayList = new ArrayList();
		while (iterator.hasNext()) {
			arrayList.add(iterator.next());
		}
		return arrayList;
	}

	// 导出CSV文件并上传到OSS
	public String exportFile(JSONArray array, Map<String, String> map, String name) throws Exception {
		// Each key of map is a column title and its value is the JSON field read for that column,
		// so column order follows the map's key iteration order.
		StringBuilder sb = new StringBuilder();
		// 设置列头
		for (String key : map.keySet()) {
			// Every cell, header included, is quoted and followed by a comma, so each line ends
			// with a trailing comma; rows are separated by a newline written before each row.
			sb.append("\"").append(key).append("\"").append(",");
		}
		for (int i = 0; i < array.size(); i++) {
			JSONObject object = array.getJSONObject(i);
			sb.append("\n");
			for (String key : map.keySet()) {
				String map_value = map.get(key);
				// Missing fields become empty cells.
				String value = object.getString(map_value) != null ? object.getString(map_value) : "";
				// Coded trade_type, order_status and pay_status values are replaced with display
				// labels, and unknown codes are written unchanged; is_active maps Y to one label
				// and every other value, empty included, to the other.
				if (map_value.equals("trade_type")) {
					if (value.equals("online")) {
						value = "在线交易";
					} else if (value.equals("offline_1")) {
						value = "现货交易（邮寄）";
					} else if (value.equals("offline_2")) {
						value = "现货交易（自提）";
					} else if (value.equals("bankroll")) {
						value = "押金代发";
					}
				}
				if (map_value.equals("order_status")) {
					if (value.equals("0")) {
						value = "未发货";
					} else if (value.equals("1")) {
						value = "已发货";
					} else if (value.equals("2")) {
						value = "已收货";
					}
				}
				if (map_value.equals("pay_status")) {
					if (value.equals("0")) {
						value = "未支付";
					} else if (value.equals("0.5")) {
						value = "待付尾款";
					} else if (value.equals("1")) {
						value = "已支付";
					} else if (value.equals("2")) {
						value = "支付过期";
					} else if (value.equals("3")) {
						value = "已退款";
					}
				}
				if (map_value.equals("is_active")) {
					if (value.equals("Y")) {
						value = "否";
					} else {
						value = "是";
					}
				}
				// For these three fields a tab is appended inside the quotes after the value.
				if (map_value.equals("transaction_id") || map_value.equals("logistics_code") || map_value.equals("vip_name")) {
					sb.append("\"").append(value + "\t").append("\"").append(",");
				} else {
					sb.append("\"").append(value).append("\"").append(",");
				}
			}
		}
		long current_sys = System.currentTimeMillis();
		// The file name joins name, the current time in TimeUtils.DATETIME_FORMAT_DATE_NO and five
		// random uppercase letters or digits, as in name_<time>_K3T9Q.csv.
		String file_name = new StringBuffer(name).append("_")
				.append(TimeUtils.getTime(current_sys, TimeUtils.DATETIME_FORMAT_DATE_NO)).append("_")
				.append(RandomStringUtils.randomAlphanumeric(5).toUpperCase()).append(".csv")
				.toString();
		// The CSV text is encoded as GB18030 bytes before upload.
		ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("gb18030"));
		// The folder exports/name/ must match the path used to build the URL below.
		ossClient.passFileStrem(file_name, "exports/" + name + "/", is);
		// The returned link is OSS_DOMAIN/exports/name/file_name.
		String url = new StringBuilder().append(OSS_DOMAIN).append("/")
				.append("exports/").append(name).append("/")
				.append(file_name).toString();
		return url;
	}

	/**
	 * Each element of array is a group with is_exclude and a condition list. A group with
	 * is_exclude "N" becomes an $and of its clauses plus fix_query, and such groups are ORed; any
	 * other is_exclude, null included, negates every clause and fix_query and ORs them, which
	 * excludes documents matching the whole group, and such groups are ANDed. Both lists sit at
	 * the top level, so the result is any include group AND no exclude group.
	 */
	public BasicDBObject transCondition(JSONArray array, BasicDBObject fix_query, String collection_name) {
		BasicDBList list_and = new BasicDBList();
		BasicDBList list_or = new BasicDBList();
		for (int i = 0; i < array.size(); i++) {
			JSONObject condition = array.getJSONObject(i);
			String is_exclude = condition.getString("is_exclude");
			JSONArray condition_array = condition.getJSONArray("condition");
			BasicDBList values = new BasicDBList();
			for (int j = 0; j < condition_array.size(); j++) {
				String key = condition_array.getJSONObject(j).getString("screen_key");
				String screen_value = condition_array.getJSONObject(j).getString("screen_value");
				BasicDBObject con = new BasicDBObject();
				// Text values go through the same trim, bar and escape steps as changeCondition
				// and become one case-insensitive pattern used by the branches below.
				if (!screen_value.equals("") && !key.endsWith("date") && !key.endsWith("time")) {
					if (screen_value.startsWith("|") || screen_value.startsWith(",") || screen_value.startsWith("，")) {
						screen_value = screen_value.substring(1);
					}
					if (screen_value.endsWith("|") || screen_value.endsWith(",") || screen_value.endsWith("，")) {
						screen_value = screen_value.substring(0, screen_value.length() - 1);
					}
					screen_value = screen_value.replaceAll(",", "|").replaceAll("，", "|").replaceAll("\n", "|").replaceAll(" ", "|");
					screen_value = El2Str1(screen_value);
					Pattern pattern = Pattern.compile("^.*" + screen_value + ".*$", Pattern.CASE_INSENSITIVE);
					// user_name resolves to def_user ids, and order_no and product_name, only when
					// building for def_vip, resolve to the vip_id of orders that have an
					// order_vip; exclusion switches $in to $nin.
					if ("user_name".equals(key)) {
						BasicDBList list_u = new BasicDBList();
						BasicDBObject dbObject = new BasicDBObject();
						dbObject.put(key, pattern);
						DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
						while (cursor_u.hasNext()) {
							list_u.add(cursor_u.next().get("user_id").toString());
						}
						if ("N".equals(is_exclude)) {
							con = new BasicDBObject("user_id", new BasicDBObject("$in", list_u));
						} else {
							con = new BasicDBObject("user_id", new BasicDBObject("$nin", list_u));
						}
					} else if ("order_no".equals(key) && collection_name.equals("def_vip")) {
						BasicDBObject query_order = new BasicDBObject();
						// order_no uses the escaped value as a $regex string without options, so
						// it is case-sensitive, while product_name uses the case-insensitive
						// pattern.
						query_order.put("order_no", new BasicDBObject("$regex", screen_value));
						query_order.put("order_vip", new BasicDBObject("$ne", null));
						DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
						BasicDBList dbList = new BasicDBList();
						while (cursor.hasNext()) {
							DBObject object = cursor.next();
							String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
							dbList.add(vip_id);
						}
						if ("N".equals(is_exclude)) {
							con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
						} else {
							con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
						}
					} else if ("product_name".equals(key) && collection_name.equals("def_vip")) {
						BasicDBObject query_order = new BasicDBObject();
						query_order.put("productList.product_name", pattern);
						query_order.put("order_vip", new BasicDBObject("$ne", null));
						DBCursor cursor = mongoTemplate.getCollection("def_order").find(query_order);
						BasicDBList dbList = new BasicDBList();
						while (cursor.hasNext()) {
							DBObject object = cursor.next();
							String vip_id = JSONObject.parseObject(object.get("order_vip").toString()).getString("vip_id");
							dbList.add(vip_id);
						}
						if ("N".equals(is_exclude)) {
							con = new BasicDBObject("vip_id", new BasicDBObject("$in", dbList));
						} else {
							con = new BasicDBObject("vip_id", new BasicDBObject("$nin", dbList));
						}
					} else {
						if ("N".equals(is_exclude)) {
							con = new BasicDBObject(key, pattern);
						} else {
							// Excluding a plain field wraps its regex in $nor, which also keeps
							// documents that lack the field.
							BasicDBList dbList = new BasicDBList();
							dbList.add(new BasicDBObject(key, pattern));
							con = new BasicDBObject("$nor", dbList);
						}
					}
				} else if (!screen_value.equals("") && (key.endsWith("date") || key.endsWith("time"))) {
					// The start bound is added to values at once, while the end bound goes through
					// con; in an exclude group each bound is wrapped in $not.
					JSONObject date = JSONObject.parseObject(screen_value);
					String start = date.get("start").toString();
					String end = date.get("end").toString();
					if (!start.equals("") && start != null) {
						if ("N".equals(is_exclude)) {
							values.add(new BasicDBObject(key, new BasicDBObject("$gte", start)));
						} else {
							values.add(new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$gte", start))));
						}
					}
					if (!end.equals("") && end != null) {
						if ("N".equals(is_exclude)) {
							con = new BasicDBObject(key, new BasicDBObject("$lt", end));
						} else {
							con = new BasicDBObject(key, new BasicDBObject("$not", new BasicDBObject("$lt", end)));
						}
					}
				}
				// con stays empty for empty values and for date values without an end, so nothing
				// extra is added.
				if (!con.isEmpty()) {
					values.add(con);
				}
			}
			// A group whose conditions were all empty reduces to fix_query alone when included, or
			// to NOT fix_query when excluded.
			if ("N".equals(is_exclude)) {
				values.add(fix_query);
				list_or.add(new BasicDBObject("$and", values));
			} else {
				BasicDBList dbList = new BasicDBList();
				dbList.add(fix_query);
				values.add(new BasicDBObject("$nor", dbList));
				list_and.add(new BasicDBObject("$or", values));
			}
		}
		BasicDBObject query = new BasicDBObject();
		if (list_or.size() > 0) {
			query.put("$or", list_or);
		}
		if (list_and.size() > 0) {
			query.put("$and", list_and);
		}
		return query;
	}

	/**
	 * page_num is zero-based: with page_size 10 and page_num 2, skip is 20 and documents 21 to 30
	 * are returned. page_size must be non-zero, since it is used as a divisor.
	 */
	public JSONObject queryByPage(int page_size, int page_num, BasicDBObject query, BasicDBObject sort, String collection_name) {
		DBCursor cursor = mongoTemplate.getCollection(collection_name).find(query).sort(sort).skip(page_num * page_size).limit(page_size);
		// DBCursor.count ignores skip and limit, so count is the total number of matches, not the
		// size of this page.
		int count = cursor.count();
		int pages = 0;
		// pages is the ceiling of count over page_size; for example count 25 and page_size 10
		// gives 25 % 10 = 5, so 2 + 1 = 3 pages.
		if (count % page_size == 0) {
			pages = count / page_size;
		} else {
			pages = (count / page_size) + 1;
		}
		JSONArray array = new JSONArray();
		while (cursor.hasNext()) {
			DBObject object = cursor.next();
			// Each document's _id is replaced by an id field holding its string form.
			String id = object.get("_id").toString();
			object.removeField("_id");
			object.put("id", id);
			array.add(object);
		}
		JSONObject jsonObject = new JSONObject();
		// All numbers are returned as strings.
		jsonObject.put("page_num", page_num + "");
		jsonObject.put("page_size", page_size + "");
		jsonObject.put("pages", pages + "");
		jsonObject.put("count", count + "");
		jsonObject.put("list", array);
		return jsonObject;
	}

}
