/*
 * Backs the admin team-management screens. It covers paged and full team lists, team detail with
 * payment accounts, and creating, editing and deleting payment accounts, with the team's default
 * account cached in Redis. It also handles certificate upload, a background Excel export, bankroll
 * flow listing, review of team-join applications, and joining or leaving teams in batches. Most
 * methods read the caller's scope (user_id, role, corp_code, teamList) from the HTTP session and
 * the request body through DataRequest, query MongoDB, and return a DataResponse with code "0" on
 * success. Membership changes are not written to local collections. They are forwarded to the team
 * service as TeamAgent REST calls, usually a membersApply followed by the leader accepting every
 * pending application.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.OrderAgent;
import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.entity.ApplyTeam;
import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.team.Team;
import kr.soltadex.business.entity.weixinpay.PaymentAccount;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.entity.LogOutput;
import kr.soltadex.mini.service.TeamManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.TeamUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 后台管理--团队管理Service实现类
 */
@Service
public class TeamManagementServiceImpl implements TeamManagementService {

	/**
	 * Used for the remote-call trace in the application flows and for the bankroll query error.
	 */
	private final static Logger log = LoggerFactory.getLogger(TeamManagementServiceImpl.class);

	@Autowired
	MongoTemplate mongoTemplate;

	/**
	 * Turns the front end's filter arrays into Mongo query objects, and also provides the paging
	 * and file-export helpers used below.
	 */
	@Autowired
	MongodbUtils mongodbUtils;

	@Autowired
	UserUtils userUtils;

	/**
	 * Resolves a corporation's teams and each team's child teams, for the R4000 role scope.
	 */
	@Autowired
	TeamUtils teamUtils;

	/**
	 * Holds one key per team, "team_payment_" plus the team id, whose value is the string form of
	 * that team's default PaymentAccount.
	 */
	@Autowired
	RedisClient redisClient;
	
	@Autowired
	OrderAgent orderAgent;
	
	@Autowired
	TeamAgent teamAgent;
	
	@Autowired
	UiAgent uiAgent;
	
	@Autowired
	UserAgent userAgent;

	/**
	 * @description  分页查询团队
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse getTeamsByPage(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();

		// Each session attribute is dereferenced with toString, so a session missing user_id, role
		// or corp_code fails here with a NullPointerException before any query runs.
		String user_id = request.getSession().getAttribute("user_id").toString();
		String role_type = request.getSession().getAttribute("role").toString();
		String corp_code = request.getSession().getAttribute("corp_code").toString();
		BasicDBList teamList = (BasicDBList) request.getSession().getAttribute("teamList");

		DBCollection collection_t = mongoTemplate.getCollection("def_team");
		DBCollection collection_tc = mongoTemplate.getCollection("def_team_child");

		JSONObject data = DataRequest.getRequestPayload(request).getData();
		int page_num = data.getInteger("page_num");
		int page_size = data.getInteger("page_size");

		JSONArray filter = data.getJSONArray("filter");
		BasicDBObject query = mongodbUtils.changeCondition(filter);
		BasicDBList dbList = new BasicDBList();
		// An R4000 caller with a corp_code sees every child team of every team of its corporation;
		// any other caller sees only the ids in the session's teamList. The contains check stops a
		// child team reached through two corporate teams from being added twice.
		if(role_type.equals("R4000") && StringUtils.isNotNull(corp_code)){
			List<String> teams = teamUtils.getCorpTeams(corp_code, "Y");
			for (int i = 0; i < teams.size(); i++) {
				String team_id = teams.get(i);
				List<String> child_teams = teamUtils.getChildTeams(team_id, "Y", "Y");
				for (int j = 0; j < child_teams.size(); j++) {
					ObjectId _id = new ObjectId(child_teams.get(j));
					if (!dbList.contains(_id)) {
						dbList.add(_id);
					}
				}
			}
		} else {
			for (int i = 0; i < teamList.size(); i++) {
				dbList.add(new ObjectId(teamList.get(i).toString()));
			}
		}

		// The scope list replaces any _id condition the filter may have produced, so the filter
		// cannot widen the result beyond the caller's teams.
		query.put("_id", new BasicDBObject("$in", dbList));
		query.put("is_active", "Y");

		// Page numbers start at 0: page_num 2 with page_size 10 skips 20 documents.
		DBCursor cursor = collection_t.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num*page_size).limit(page_size);

		// DBCursor.count ignores skip and limit, so this is the total number of matches and not
		// the size of the current page.
		int count = cursor.count();
		JSONArray array = new JSONArray();

		int pages = 0;
		// Ceiling division: 23 matches with page_size 10 gives 23/10 + 1 = 3 pages, and 20 matches
		// gives exactly 2. A page_size of 0 throws ArithmeticException here.
		if(count%page_size == 0){
			pages = count/page_size;
		}else{
			pages = count/page_size + 1;
		}
		
		// A single query object is reused for every team; to_team_id is overwritten on each pass,
		// so only is_active and the current team id are ever matched.
		BasicDBObject query_team_child = new BasicDBObject("is_active", "Y");

		while (cursor.hasNext()) {
			DBObject object = cursor.next();
			String id = object.get("_id").toString();
			object.removeField("_id");
			object.put("id", id);
			String leader = object.get("leader").toString();

			JSONObject user = userUtils.getUser(leader);
			if(user != null && StringUtils.isNotNull(user.getString("user_name"))){
				object.put("leader_name", user.getString("user_name"));
			}
			
			//已添加子团队数量
			query_team_child.put("to_team_id", id);
			object.put("child_team_count", collection_tc.count(query_team_child));
			
			//流通量
			try{
				JSONObject getSummaryData = new JSONObject();
				getSummaryData.put("user_id", user_id);
				getSummaryData.put("team_id", id);
				getSummaryData.put("type", "team");
				JSONObject summaryData = orderAgent.getData(getSummaryData,"/bankroll/getSummaryData");
				object.put("all_amount", summaryData.get("amount"));
			}catch(Exception e){
				object.put("all_amount", 0.0);
			}

			//计算团队里的人员数（即累计用户）
			int user_count = 0;
			//计算团队成员数
			if(StringUtils.isNotNull(object.get("members"))){
				JSONArray array1 = JSONObject.parseArray(object.get("members").toString());
				if(StringUtils.isNotNull(array1) && array1.size() >0){
					for(int i=0 ; i<array1.size();i++){
						String userId = array1.get(i).toString();
						Query query1 = new Query(Criteria.where("user_id").is(userId)).addCriteria(Criteria.where("is_active").is("Y"));
						User user1 = mongoTemplate.findOne(query1, User.class);
						if(user1 !=null){
							user_count++;
						}
					}
				}
			}

			object.put("user_count", user_count);

			array.add(object);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("list", array);
		jsonObject.put("page_num", page_num + "");
		jsonObject.put("page_size", page_size + "");
		jsonObject.put("pages", pages + "");
		jsonObject.put("count", count + "");
		return dataResponse.setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
	}

	/**
	 * @description  获取团队信息
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse getTeamInfo(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		String user_id = request.getSession().getAttribute("user_id").toString();

		DBCollection collection_p = mongoTemplate.getCollection("def_payment_account");
		DBCollection collection_t = mongoTemplate.getCollection("def_team");

		JSONObject data = DataRequest.getRequestPayload(request).getData();

		String id = data.getString("id");

		// The id must be a valid ObjectId hex string and must match a team; otherwise the
		// constructor throws or team is null and the next line fails.
		DBObject team = collection_t.findOne(new BasicDBObject("_id", new ObjectId(id)));
		String leader = team.get("leader").toString();
		JSONObject user = userUtils.getUser(leader);
		if(user != null && StringUtils.isNotNull(user.getString("user_name"))){
			team.put("leader_name", user.getString("user_name"));
		}

		JSONArray array = new JSONArray();
		// Payment accounts store team_id as the plain string id, not as an ObjectId, so the raw
		// request id is matched directly.
		DBCursor cursor = collection_p.find(new BasicDBObject("team_id",id));
		while(cursor.hasNext()){
			DBObject object = cursor.next();
			object.put("id", object.get("_id").toString());
			object.removeField("_id");
			array.add(object);
		}
		team.put("payments",array);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("message", team);
		return dataResponse.setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
	}

	/**
	 * @description  修改收款渠道
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse editPaymentAccount(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		String user_id = request.getSession().getAttribute("user_id").toString();
		
		JSONObject data = DataRequest.getRequestPayload(request).getData();
		String id = data.getString("id");
		String team_id = data.getString("team_id");
		
		// With no id the payload is a new account; with an id it is an edit of the existing
		// account with that id.
		if(StringUtils.isNull(id)){
			PaymentAccount paymentAccount = JSON.parseObject(data.toJSONString(),PaymentAccount.class);
			Query query = new Query().addCriteria(Criteria.where("team_id").is(team_id))
					.addCriteria(Criteria.where("is_default").is("Y"));
			PaymentAccount paymentAccount1 = mongoTemplate.findOne(query,PaymentAccount.class);
			// The first account of a team becomes the default whatever the request says. A later
			// account marked Y first demotes every current default of the team through
			// updateMulti.
			if(paymentAccount1 == null){
				paymentAccount.setIs_default("Y");
			}else if("Y".equals(paymentAccount.getIs_default())){
				//该类型为“默认”的数据
				Update update1 = new Update();
				update1.set("is_default","N");
				mongoTemplate.updateMulti(query, update1, PaymentAccount.class);
			}
			paymentAccount.setCreator_id(user_id);
			paymentAccount.setModifier_id(user_id);
			paymentAccount.setCreated_date(TimeUtils.getCurrentTimeInString());
			paymentAccount.setModified_date(TimeUtils.getCurrentTimeInString());
			paymentAccount.setType("team");
			mongoTemplate.insert(paymentAccount);
			
			// The cache is written only when the new account ended up as the default, so adding a
			// non-default account leaves the cached default unchanged.
			if("Y".equals(paymentAccount.getIs_default())){
				//保存到redis
				redisClient.getValueOps().setValueString("team_payment_"+team_id, paymentAccount.toString());
			}
		}else{
			Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));
			Update update = new Update();
			// Every payload key, id and team_id included, is copied onto the stored document as
			// sent. Fields absent from the payload keep their stored values.
			for(String key:data.keySet()){
				// When the edit marks this account as default, the team's current default is
				// demoted first. Because the edit is written afterwards, the edited account is the
				// one left with Y.
				if("is_default".equals(key) && "Y".equals(data.getString(key))){
					Query query1 = new Query().addCriteria(Criteria.where("team_id").is(team_id))
							.addCriteria(Criteria.where("is_default").is("Y"));
					PaymentAccount paymentAccount1 = mongoTemplate.findOne(query1,PaymentAccount.class);
					//该类型为“默认”的数据
					if(paymentAccount1!=null){
						Update update1 = new Update();
						update1.set("is_default","N");
						mongoTemplate.upsert(query1, update1, PaymentAccount.class);
					}
				}
				update.set(key, data.get(key));
			}
			update.set("modifier_id", user_id);
			update.set("modified_date", TimeUtils.getCurrentTimeInString());
			// Upsert on the _id query, so an id that matches no account creates a new document
			// with that _id and the payload fields.
			mongoTemplate.upsert(query, update, PaymentAccount.class);

			// Re-reading after the write lets the cache hold the stored document, with fields the
			// payload did not send, rather than the request body.
			PaymentAccount paymentAccount = mongoTemplate.findOne(query, PaymentAccount.class);
			if(paymentAccount != null && "Y".equals(paymentAccount.getIs_default())){
				//保存到redis
				redisClient.getValueOps().setValueString("team_payment_"+team_id, paymentAccount.toString());
			}
		}
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("message", "操作成功");
		return dataResponse.setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
	}

	/**
	 * @description  删除收款渠道
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse delPaymentAccount(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		String user_id = request.getSession().getAttribute("user_id").toString();
		
		JSONObject data = DataRequest.getRequestPayload(request).getData();
		String id = data.getString("id");
		Query query = new Query().addCriteria(Criteria.where("_id").is(new ObjectId(id)));

		// The account is read before removal because its team_id and default flag decide what
		// happens next; an unknown id leaves paymentAccount null and fails on the next line.
		PaymentAccount paymentAccount = mongoTemplate.findOne(query, PaymentAccount.class);
		String team_id = paymentAccount.getTeam_id();
		// Deleting the default promotes one other account of the same team, the first updateFirst
		// matches, before the removal, so a team with other accounts keeps a default.
		if("Y".equals(paymentAccount.getIs_default())){
			Query query1 = new Query().addCriteria(Criteria.where("team_id").is(team_id).and("_id").ne(new ObjectId(id)));
			Update update = new Update();
			update.set("is_default","Y");
			update.set("modifier_id", user_id);
			update.set("modified_date", TimeUtils.getCurrentTimeInString());
			mongoTemplate.updateFirst(query1, update, PaymentAccount.class);
		}
		mongoTemplate.remove(query, PaymentAccount.class);

		//保存到redis
		Query query1 = new Query().addCriteria(Criteria.where("team_id").is(team_id))
				.addCriteria(Criteria.where("is_default").is("Y"));
		PaymentAccount paymentAccount1 = mongoTemplate.findOne(query1,PaymentAccount.class);
		if(paymentAccount1!=null){
			redisClient.getValueOps().setValueString("team_payment_"+team_id, paymentAccount1.toString());
		} else {
			redisClient.getValueOps().remove("team_payment_" + team_id);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("message", "操作成功");
		return dataResponse.setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
	}

	/**
	 * @description  上传证书
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse luploadCertificate(HttpServletRequest request, MultipartFile file) {
		String file_url = request.getParameter("file_url");
		String basePath = request.getSession().getServletContext().getRealPath("/service-weixinpay/static");
		String path = "";
		String fileName = "";
		// Without file_url a new folder named by the current milliseconds is made under basePath.
		// File.getName strips any directory part of the client's file name, so "dir/cert.p12" is
		// saved as "cert.p12".
		if(StringUtils.isNull(file_url)){
			path = basePath;
			path += "/"+System.currentTimeMillis();
			fileName = new File(file.getOriginalFilename()).getName();
		}else{
			// With file_url the old file is overwritten: "/x/static/123/cert.p12" gives fileName
			// "cert.p12" and path "/x/static/123". replace removes every occurrence of "/" plus
			// the file name, not only the last one.
			String[] paths = file_url.split("/");
			fileName = paths[paths.length-1];
			path = file_url.replace("/"+fileName, "");
		}
		System.out.println(path);
		File targetFile = new File(path, fileName);
		// Rejects any target whose resolved location falls outside basePath, such as a file_url
		// that climbs out with ".." segments.
		if (!isInsideFolder(new File(String.valueOf(basePath)), targetFile)) {
			return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("上传失败");
		}
		if (!targetFile.exists()) {
			//创建所在目录
			targetFile.getParentFile().mkdirs();
		}
		
		//保存
		try {
			// A failed transfer is only printed; the method still reports success and returns the
			// file_url.
			file.transferTo(targetFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONObject data = new JSONObject();
		// The returned value is a server file-system path. A later call can send it back as
		// file_url to replace the same file.
		data.put("file_url", path+"/"+fileName);
		return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(data);
	}

	/**
	 * getCanonicalFile resolves "..", "." and symbolic links before the compare. Path.startsWith
	 * matches whole name elements, so "/a/static2/f" is not treated as inside "/a/static". Any
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideFolder(File base, File target) {
		try {
			return target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * @description  团队导出excel
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse outputTeams(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		String user_id = request.getSession().getAttribute("user_id").toString();
		String role_type = request.getSession().getAttribute("role").toString();
		String corp_code = request.getSession().getAttribute("corp_code").toString();
		BasicDBList teamList = (BasicDBList) request.getSession().getAttribute("teamList");

		DBCollection collection_t = mongoTemplate.getCollection("def_team");
		DBCollection collection_tc = mongoTemplate.getCollection("def_team_child");

		JSONObject data = DataRequest.getRequestPayload(request).getData();

		JSONArray filter = data.getJSONArray("filter");

		// Insertion order of this map is the column order of the sheet: each key is a column
		// header and each value is the field read from a team object.
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

		map.put("团队名称", "name");
		map.put("团长", "leader_name");
		map.put("近7天添加人数", "count_7");
		map.put("近30天添加人数", "count_30");

		try {
			BasicDBObject query = mongodbUtils.changeCondition(filter);
			BasicDBList dbList = new BasicDBList();
			// Same team scope as in getTeamsByPage: all child teams of the corporation for R4000
			// with a corp_code, otherwise the session's teamList.
			if(role_type.equals("R4000") && StringUtils.isNotNull(corp_code)){
				List<String> teams = teamUtils.getCorpTeams(corp_code, "Y");
				for (int i = 0; i < teams.size(); i++) {
					String team_id = teams.get(i);
					List<String> child_teams = teamUtils.getChildTeams(team_id, "Y", "Y");
					for (int j = 0; j < child_teams.size(); j++) {
						ObjectId _id = new ObjectId(child_teams.get(j));
						if (!dbList.contains(_id)) {
							dbList.add(_id);
						}
					}
				}
			} else {
				for (int i = 0; i < teamList.size(); i++) {
					dbList.add(new ObjectId(teamList.get(i).toString()));
				}
			}

			query.put("_id", new BasicDBObject("$in", dbList));
			query.put("is_active", "Y");
			// The cursor is built here with no paging but is read only inside the background
			// thread, so the export covers every matching team.
			DBCursor cursor = collection_t.find(query).sort(new BasicDBObject("created_date", -1));

			// The export runs on a new thread and the method returns at once, so the success
			// message means only that the job started. Progress is tracked in the LogOutput
			// record, whose status is "1" with a url when done or "-1" with fail_reason on error.
			Runnable outputExcel = new Runnable() {
				@Override
				public void run() {
					LogOutput logOutput = new LogOutput();
					logOutput.setUser_id(user_id);
					logOutput.setCreated_date(TimeUtils.getCurrentTimeInString());
					logOutput.setSource("团队");
					ObjectId _id = logOutput.get_id();

					// One query on the log record's _id serves both the success update and the
					// failure update.
					Query query = new Query();
					query.addCriteria(Criteria.where("_id").is(_id));
					try{
						mongoTemplate.insert(logOutput);
						BasicDBObject query_team_child = new BasicDBObject("is_active", "Y");
						
						JSONArray array = new JSONArray();
						while (cursor.hasNext()) {
							DBObject object = cursor.next();
							String id = object.get("_id").toString();
							object.removeField("_id");
							object.put("id", id);
							String leader = object.get("leader").toString();

							JSONObject user = userUtils.getUser(leader);
							if(user != null && StringUtils.isNotNull(user.getString("user_name"))){
								object.put("leader_name", user.getString("user_name"));
							}
							
							//已添加子团队数量
							query_team_child.put("to_team_id", id);
							object.put("child_team_count", collection_tc.count(query_team_child));

							array.add(object);
						}
						
						String url = mongodbUtils.exportFile(array,map,"team");
						
						Update update = new Update();
						update.set("url", url);
						update.set("status", "1");
						update.set("modified_date", TimeUtils.getCurrentTimeInString());
						mongoTemplate.upsert(query,update,LogOutput.class);
					}catch (Exception e){
						e.printStackTrace();
						Update update = new Update();
						update.set("fail_reason", e.getLocalizedMessage());
						update.set("status", "-1");
						update.set("modified_date", TimeUtils.getCurrentTimeInString());
						mongoTemplate.upsert(query,update,LogOutput.class);
					}
				}
			};
			Thread thread = new Thread(outputExcel);
			thread.start();

			JSONObject result_data = new JSONObject();
			result_data.put("message", "导出成功");
			return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(result_data);
		}catch (Exception e){
			e.printStackTrace();
			return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("导出失败" + e.getLocalizedMessage());
		}
	}

	/**
	 * @description  查询代理团队（会员详情）
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse getTeamsAll(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		String user_id = request.getSession().getAttribute("user_id").toString();

		DBCollection collection_t = mongoTemplate.getCollection("def_team");

		JSONObject data = DataRequest.getRequestPayload(request).getData();

		JSONArray filter = new JSONArray();
		if(StringUtils.isNotNull(data.get("filter"))){
			filter = data.getJSONArray("filter");
		}

		BasicDBObject query = mongodbUtils.changeCondition(filter);
		// Matches teams whose members array contains the session user, so the list is the teams
		// the caller belongs to. filter is optional here and defaults to an empty array.
		query.put("members", user_id);
		query.put("is_active", "Y");

		DBCursor cursor = collection_t.find(query).sort(new BasicDBObject("created_date", -1));

		int count = cursor.count();
		JSONArray array = new JSONArray();
		while (cursor.hasNext()) {
			DBObject object = cursor.next();
			String id = object.get("_id").toString();
			object.removeField("_id");
			object.put("id", id);
			array.add(object);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("list", array);
		jsonObject.put("count", count + "");
		return dataResponse.setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
	}

	/**
	 * @description  查询流水数据
	 *
	 * @param request
	 * @return  DataResponse
	 */
	@Override
	public DataResponse getBankrollFlowList(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		String user_id = request.getSession().getAttribute("user_id").toString();
		// teamList limits both the team-name lookup and the team_id condition. It is read without
		// a null check, so a session without it fails in the loop below.
		BasicDBList teamList = (BasicDBList) request.getSession().getAttribute("teamList");//获取超级管理员下级的公司---供应商的公司

		JSONObject data = DataRequest.getRequestPayload(request).getData();
		int page_num = data.getInteger("page_num");//请求的页编号
		int page_size = data.getInteger("page_size");//请求的页大小
		JSONArray filter = data.getJSONArray("filter");//筛选条件
		String user_name = "";
		String team_name = "";
		JSONArray new_filter = new JSONArray();
		// user_name and team_name are taken out of the filter and handled as lookups in other
		// collections; every other entry goes to changeCondition unchanged. filter must be present
		// or this loop throws.
		for (int i = 0; i < filter.size(); i++) {
			JSONObject json = filter.getJSONObject(i);
			String screen_key = json.getString("screen_key");
			String screen_value = json.getString("screen_value");
			if ("user_name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
				user_name = screen_value;
			} else if ("team_name".equals(screen_key) && StringUtils.isNotNull(screen_value)) {
				team_name = screen_value;
			} else {
				new_filter.add(filter.get(i));
			}
		}

		BasicDBObject query = new BasicDBObject();

		//筛选条件
		if(StringUtils.isNotNull(new_filter)){
			query = mongodbUtils.changeCondition(new_filter);
		}

		if (StringUtils.isNotNull(user_name)) {
			BasicDBList list_u = new BasicDBList();
			BasicDBObject dbObject = new BasicDBObject();
			// Pattern.quote makes the name a literal substring match, so characters such as "." or
			// "*" in it are not treated as regex operators.
			dbObject.put("user_name", new BasicDBObject("$regex", Pattern.quote(user_name)));
			DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(dbObject);
			while (cursor_u.hasNext()) {
				list_u.add(cursor_u.next().get("user_id").toString());
			}
			// Flows are then limited to the user_id values found by that name search; no match
			// gives an empty $in, which returns no flows.
			query.put("user_id", new BasicDBObject("$in", list_u));
		}
		Map<String, String> team_map = new HashMap<>();
		BasicDBList dbList = new BasicDBList();//参数为通过Id转ObjectId过可以查询主键的集合
		for (int i = 0; i < teamList.size(); i++) {
			dbList.add(new ObjectId(teamList.get(i).toString()));
		}
		// With a team name, team_id is limited to matching teams within the caller's scope.
		// Without one it is limited to the whole teamList. In both cases team_map ends up holding
		// an id-to-name entry for each team that can appear.
		if (StringUtils.isNotNull(team_name)) {
			BasicDBList list_t = new BasicDBList();
			BasicDBObject query_t = new BasicDBObject();
			query_t.put("name", new BasicDBObject("$regex", Pattern.quote(team_name)));
			query_t.put("_id", new BasicDBObject("$in", dbList));
			DBCursor cursor_t = mongoTemplate.getCollection("def_team").find(query_t);
			while (cursor_t.hasNext()) {
				DBObject team_obj = cursor_t.next();
				list_t.add(team_obj.get("_id").toString());
				team_map.put(team_obj.get("_id").toString(), team_obj.get("name").toString());
			}
			// list_t holds string ids because bankroll flows store team_id as a string, while
			// def_team is matched on ObjectId.
			query.put("team_id", new BasicDBObject("$in", list_t));
		} else {
			BasicDBObject query_t = new BasicDBObject();
			query_t.put("_id", new BasicDBObject("$in", dbList));
			DBCursor cursor_t = mongoTemplate.getCollection("def_team").find(query_t);
			while (cursor_t.hasNext()) {
				DBObject team_obj = cursor_t.next();
				team_map.put(team_obj.get("_id").toString(), team_obj.get("name").toString());
			}
			query.put("team_id", new BasicDBObject("$in", teamList));//前端请求参数字段
		}
		//没有被逻辑删除
		query.put("is_active", "Y");

		//需要返回的字段（可以多返回字段，但不能少返回字段）
		BasicDBObject showKey = new BasicDBObject();
		// Projection: only these fields and _id are returned for each flow.
		showKey.put("type", "1");
		showKey.put("creator_id", "1");
		showKey.put("created_date", "1");
		showKey.put("amount", "1");
		showKey.put("user_id", "1");
		showKey.put("team_id", "1");
		showKey.put("remark", "1");

		DBCursor dbCursor = null;
		try {
			// The driver applies sort, skip and limit together when the query runs, so sorting
			// after skip still yields the newest flows of the requested page.
			dbCursor = mongoTemplate.getCollection("def_bankroll_flow")
					.find(query, showKey)
					.skip(page_num * page_size)
					.limit(page_size)
					.sort(new BasicDBObject("created_date", -1));
		} catch (Exception e) {
			log.error("get brankroll flow by:" + query + " error:" + e.getLocalizedMessage(), e);
			return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("查询失败");
		}

		// As in getTeamsByPage, count ignores skip and limit, so pages is computed from the full
		// match count; 23 flows with page_size 10 give 3 pages.
		int count = dbCursor.count();

		int pages = 0;
		if (count % page_size == 0) {
			pages = count / page_size;
		} else {
			pages = count / page_size + 1;
		}

		DBObject dbObject = null;
		JSONArray bankrollArray = new JSONArray();

		JSONObject userInfo = null;
		String team_id = null;
		while (dbCursor.hasNext()) {
			dbObject = dbCursor.next();
			team_id = StringUtils.valueOf(dbObject.get("team_id"));
			String tempUserId = StringUtils.valueOf(dbObject.get("user_id"));
			// Two user lookups are made for each flow: one for the user the flow belongs to and
			// one for the operator who created it. A missing or empty user leaves that name field
			// unset.
			userInfo = userUtils.getUser(tempUserId);
			if(userInfo != null && !userInfo.isEmpty()){
				dbObject.put("bankroll_user_name", userInfo.getString("user_name"));
			}
			//操作者
			String creator_id = StringUtils.valueOf(dbObject.get("creator_id"));
			userInfo = userUtils.getUser(creator_id);
			if(userInfo != null && !userInfo.isEmpty()){
				dbObject.put("create_user_name", userInfo.getString("user_name"));
			}
			dbObject.put("id", dbObject.get("_id").toString());
			// team_name is null for a flow whose team_id has no entry in team_map.
			dbObject.put("team_name", team_map.get(team_id));
			bankrollArray.add(dbObject);
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("list", bankrollArray);
		jsonObject.put("page_num", page_num + "");
		jsonObject.put("page_size", page_size + "");
		jsonObject.put("pages", pages + "");
		jsonObject.put("count", count + "");
		return dataResponse.setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
	}


	@Override
	public DataResponse applyTeamList(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		JSONObject data = dataRequest.getData();
		Integer page_num = data.getInteger("page_num");//请求的页编号
		Integer page_size = data.getInteger("page_size");//请求的页大小
		JSONArray filter = data.getJSONArray("filter");  //筛选条件
		BasicDBObject query = new BasicDBObject();
		if(StringUtils.isNotNull(filter)){
			//筛选条件
			query = mongodbUtils.changeCondition(filter);
		}
		//没有被逻辑删除
		query.put("is_active", "Y");

		// Paging, sorting by newest first and total counts are left to mongodbUtils.queryByPage
		// over def_apply_team.
		JSONObject object = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_apply_team");
		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(object);
	}


	@Override
	public DataResponse passApplyTeam(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		//解析参数
		JSONObject data = dataRequest.getData();
		JSONArray ids = data.getJSONArray("ids");

		// Applications are processed in order and each is committed on its own. If the team
		// service rejects one, the method returns a failure right away, and the applications
		// before it stay accepted.
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i).toString();
			Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
			ApplyTeam applyTeam = mongoTemplate.findOne(query, ApplyTeam.class);
			String leader_user_id = applyTeam.getLeader_user_id();
			String apply_user_id = applyTeam.getApply_user_id();

			String log_team_member_id = applyTeam.getLog_team_member_id();

			//调用会员通过接口
			JSONObject object = new JSONObject();
			object.put("id", log_team_member_id);
			object.put("user_id", leader_user_id);

			// The team service accepts the pending member record named by log_team_member_id,
			// acting as the team leader.
			DataResponse response = teamAgent.callRest(new DataRequest().setData(object), "/team/acceptMemberApply");

			log.info(response.toString());
			if (!response.getStatus().equals(Status.SUCCESS)) {
				return dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("修改失败");
			}
			//修改审核状态
			Update update = new Update();
			// Status 1 marks the application as accepted. The applicant's User document, matched
			// by its _id, is then set active.
			update.set("status", 1);
			update.set("created_date", TimeUtils.getCurrentTimeInString());
			update.set("modified_date", TimeUtils.getCurrentTimeInString());
			mongoTemplate.upsert(query, update, ApplyTeam.class);
			mongoTemplate.updateFirst(Query.query(Criteria.where("_id").is(new ObjectId(apply_user_id))),
					Update.update("is_active", "Y"), User.class);
		}
		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
	}

	@Override
	public DataResponse rejectApplyTeam(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		//解析参数
		JSONObject data = dataRequest.getData();
		String id = data.getString("id");
		String reason = data.getString("reason");

		Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
		ApplyTeam applyTeam = mongoTemplate.findOne(query, ApplyTeam.class);
		String phone = applyTeam.getPhone();

		//发送短信
		JSONObject object = new JSONObject();
		object.put("text", "您的申请被驳回,请联系管理员");
		object.put("phone",phone);
		JSONObject data1 = userAgent.getData(object, "/sendSms");

		Update update = new Update();
		// Status 2 marks the application as rejected, and the reason from the request is stored
		// with it.
		update.set("status", 2);
		update.set("reason", reason);
		update.set("created_date", TimeUtils.getCurrentTimeInString());
		update.set("modified_date", TimeUtils.getCurrentTimeInString());
		mongoTemplate.upsert(query, update, ApplyTeam.class);

		log.info(data1.toJSONString());

		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("修改成功");
	}

	@Override
	public DataResponse removeApplyTeam(HttpServletRequest request) {
		DataResponse dataResponse = new DataResponse();
		DataRequest dataRequest = DataRequest.getRequestPayload(request);
		//解析参数
		JSONObject data = dataRequest.getData();
		String id = data.getString("id");
		Query query = new Query(Criteria.where("_id").is(new ObjectId(id)));
		// Removes the application document outright rather than marking it inactive.
		mongoTemplate.remove(query,ApplyTeam.class);
		return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功");
	}

	/**
	 * 工会中心：人员入团接口
	 * @param dataRequest
	 * @return
	 */
	@Override
	public DataResponse batchAddMembersIntoTeam(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String userIds = data.getString("user_ids");
		if (StringUtils.isNull(userIds)) {
			throw new ServiceException("申请入团用户不存在!");
		}
		String teamId = data.getString("team_id");
		if (StringUtils.isNull(teamId)) {
			throw new ServiceException("团队不存在!");
		}
		// user_ids is a comma-separated list; ids with no matching User are skipped without error.
		String[] userIdArray = userIds.split(",");
		for (String user_id : userIdArray) {
			User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
			if (user != null) {
				DataRequest dataRequest1 = new DataRequest();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("user_id", user_id);
				jsonObject.put("team_id", teamId);
				jsonObject.put("type", "join_team");
				jsonObject.put("is_notice", "N");
				jsonObject.put("explain", user.getUser_name() + "申请入团");
				dataRequest1.setData(jsonObject);
				// Each user first files a join application, non-notifying, and if that succeeds
				// the leader accepts all pending applications of the team (is_all Y with an empty
				// ids list). That accept can also take in applications other than this one.
				DataResponse dataResponse = teamAgent.callRest(dataRequest1, "/team/membersApply");
				log.info("--membersApply--" + dataResponse);
				if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
					Team team = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(teamId))), Team.class);
					if (team != null) {
						// 批量通过申请
						jsonObject = new JSONObject();
						jsonObject.put("user_id", team.getLeader());
						jsonObject.put("is_all", "Y");
						jsonObject.put("apply", "Y");
						jsonObject.put("ids", new JSONArray());
						dataRequest1.setData(jsonObject);
						dataResponse = teamAgent.callRest(dataRequest1, "/team/acceptMemberAllApply");
						log.info("---acceptMemberAllApply--" + dataResponse);
					}
				}
			}
		}
		// Reports success whatever the remote calls returned; individual results appear only in
		// the log.
		return new DataResponse().setCode("0").setStatus(Status.SUCCESS);
	}

	@Override
	public DataResponse batchAddMembersLeaveTeam(DataRequest dataRequest) {
		DataResponse dataResponse = null;
		JSONObject data = dataRequest.getData();
		String userIds = data.getString("user_ids");
		if (StringUtils.isNull(userIds)) {
			throw new ServiceException("退出团队用户不存在!");
		}
		String teamId = data.getString("team_id");
		if (StringUtils.isNull(teamId)) {
			throw new ServiceException("团队不存在!");
		}
		// Removal is sent to the team service as the team leader, with the whole comma-separated
		// list split into a members array. The team service's response is returned as is.
		Team team = mongoTemplate.findOne(Query.query(Criteria.where("_id").is(new ObjectId(teamId))), Team.class);
		if (team != null) {
			DataRequest request = new DataRequest();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("team_id", teamId);
			jsonObject.put("user_id", team.getLeader());
			jsonObject.put("members", Arrays.asList(userIds.split(",")));
			request.setData(jsonObject);
			dataResponse = teamAgent.callRest(request, "/team/deleteTeamMember");
		} else {
			throw new ServiceException("团队不存在!");
		}
		return dataResponse;
	}

	/**
	 * APP会员人团接口
	 * @param userId
	 * @return
	 */
	@Override
	public DataResponse userAddTeam(String userId) {
		// A user who exists and whose store has a team never causes null to be returned: the
		// result is the membersApply response, or the acceptMemberAllApply response when the apply
		// succeeded.
		DataResponse dataResponse = null;
		User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(userId)), User.class);
		if (user != null) {
			String store_id = user.getStore_id();
			// The team is found through the user's store_id, so only users attached to a store
			// that owns a team can join this way.
			Team team = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(store_id)), Team.class);
			if (null != team) {
				DataRequest dataRequest1 = new DataRequest();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("user_id", userId);
				jsonObject.put("team_id", team.get_id().toString());
				jsonObject.put("type", "join_team");
				jsonObject.put("is_notice", "N");
				jsonObject.put("explain", user.getUser_name() + "申请入团");
				dataRequest1.setData(jsonObject);
				dataResponse = teamAgent.callRest(dataRequest1, "/team/membersApply");
				log.info("--membersApply--" + dataResponse);
				if ("SUCCESS".equals(dataResponse.getStatus().toString())) {
					// 批量通过申请
					JSONObject jsonObject1 = new JSONObject();
					jsonObject1.put("user_id", team.getLeader());
					jsonObject1.put("is_all", "Y");
					jsonObject1.put("apply", "Y");
					jsonObject1.put("ids", new JSONArray());
					dataRequest1.setData(jsonObject1);
					dataResponse = teamAgent.callRest(dataRequest1, "/team/acceptMemberAllApply");
					log.info("---acceptMemberAllApply--" + dataResponse);
				}
				// An R2000 user is also made an admin and material admin of the team. The result
				// of that call is not checked and does not affect the returned response.
				if ("R2000".equals(user.getRole_type())) {
					//团队成员id集合
					JSONArray members = new JSONArray();
					members.add(userId);
					//修改人员为协同人
					DataRequest dataRequest = new DataRequest();
					JSONObject data = new JSONObject();
					data.put("user_id", team.getLeader());
					data.put("team_id", team.get_id().toString());
					data.put("members", members);
					data.put("is_admin", "Y");
					data.put("is_material_admin", "Y");
					dataRequest.setData(data);
					teamAgent.callRest(dataRequest,"/team/batchSetMemberAuthority");
				}
			} else {
				throw new ServiceException("店铺关联团队不存在！");
			}
		} else {
			throw new ServiceException("员工不存在！");
		}
		return dataResponse;
	}

	/**
	 * 店铺自动创建团队
	 * @param corpCode 公司code
	 * @param storeId 店铺id
	 * @return
	 */
	@Override
	public DataResponse storeAddTeam(String corpCode,String storeId) {
		DataResponse dataResponse = null;
		Store store = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(storeId)), Store.class);
		// Only an active team counts as existing, so a store whose team was deactivated gets a new
		// one.
		Team team = mongoTemplate.findOne(Query.query(Criteria.where("store_id").is(storeId).and("is_active").is("Y")), Team.class);
		if (null == team) {
			// def_team_param must hold a record for the corporation; it supplies the user id and
			// the team type for the new license and team.
			DBObject dbObject = mongoTemplate.getCollection("def_team_param")
					.findOne(new BasicDBObject("corp_code", corpCode));
			String user_id = dbObject.get("user_id").toString();
			String team_type_id = dbObject.get("team_type_id").toString();

			//添加到license
			String sys_team_license = "\n" +
					"{\n" +
					"   \n" +
					"    \"is_active\" : \"Y\",\n" +
					"    \"creator_id\" : \"" + user_id + "\",\n" +
					"    \"created_date\" : \"2019-04-27 11:44:29\",\n" +
					"    \"modifier_id\" : \"" + user_id + "\",\n" +
					"    \"modified_date\" : \"2019-04-27 11:44:29\",\n" +
					"    \"user_id\" : \"" + user_id + "\",\n" +
					"    \"team_type_id\" : \"" + team_type_id + "\",\n" +
					"    \"length\" : 1,\n" +
					"    \"add_type\" : \"MONTHS\",\n" +
					"    \"expiry_date\" : \"\"\n" +
					"}";
			JSONObject objectLicense = JSONObject.parseObject(sys_team_license);
			mongoTemplate.save(objectLicense, "sys_team_license");

			//创建团队
			JSONObject object = new JSONObject();
			object.put("user_id", user_id);
			object.put("team_type_id", team_type_id);
			object.put("store_id", storeId);
			object.put("name", store.getStore_name());
			// license_id is sent empty; how the team service links the team to the saved license
			// is decided on its side.
			object.put("license_id", "");

			DataRequest dataRequest = new DataRequest();
			dataRequest.setData(object);
			dataResponse = teamAgent.callRest(dataRequest, "/team/create");
		} else {
			throw new ServiceException("店铺关联的团队已存在！");
		}
		return dataResponse;
	}
}
