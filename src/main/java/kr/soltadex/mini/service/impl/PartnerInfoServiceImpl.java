/*
 * Serves the partner home screen and the invite and recruit flows. queryPartnerHome gathers
 * commission sums from PartnerHandler, order counts, invite counts and the cash already withdrawn
 * from def_transfer_records, then reports an available balance equal to the withdrawable total
 * minus the withdrawn total. inviteCardQuery reuses PartnerOperationService's operation query and
 * adds is_partner and can_join_group flags. recruitPostQuery stores a Promotion invite record,
 * filled in from the inviting associate, and then returns PartnerOperationService's recruit query.
 * The code reads MongoDB both through typed MongoTemplate queries and through raw DBCollection
 * access.
 */
package kr.soltadex.mini.service.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.Order;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.business.entity.associate.Dept;
import kr.soltadex.business.entity.associate.Operation;
import kr.soltadex.business.entity.associate.Promotion;
import kr.soltadex.business.entity.associate.Recruit;
import kr.soltadex.business.entity.associate.RecruitSet;
import kr.soltadex.business.entity.associate.mini.PartnerInfo;
import kr.soltadex.business.entity.partner.PartnerGroup;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.handler.PartnerHandler;
import kr.soltadex.mini.service.PartnerInfoService;
import kr.soltadex.mini.service.PartnerOperationService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Slf4j
@Service
public class PartnerInfoServiceImpl implements PartnerInfoService {

	@Autowired
	MongoTemplate mongoTemplate;
	/**
	 * Supplies the operation and recruit data that inviteCardQuery and recruitPostQuery return.
	 */
	@Autowired
	PartnerOperationService partnerOperationService;
	/**
	 * Finds the partner group for a mini_openid and the corp code for a mini_appid.
	 */
	@Autowired
	MongodbUtils mongodbUtils;

	@Override
	public DataResponse queryPartnerHome(DataRequest request) {
		// The request data is mapped onto PartnerInfo, and only its open_id is used below.
		PartnerInfo partnerInfo = JSONObject.toJavaObject(request.getData(), PartnerInfo.class);
		// 合伙人已提现佣金总额
		double totalCashAmount = totalCashAmount(partnerInfo);

		// 合伙人订单累计总佣金
		double totalCommission = totalCommission(partnerInfo.getOpen_id());
		// 合伙人订单本月总佣金
		double commissionMonth = calculateCommissionWithCurrentMonth(partnerInfo.getOpen_id(), true);

		// 合伙人累计签单数
		int totalOrder = totalOrder(partnerInfo.getOpen_id());

		// 合伙人月度签单数
		int orderMonth = calculateOrderMonth(partnerInfo.getOpen_id());

		// 合伙人累计邀请数
		int totalInvite = totalInvite(partnerInfo.getOpen_id());
		// 合伙人月度邀请数
		int inviteMonth = calculateInviteMonth(partnerInfo.getOpen_id());

		// 合伙人待结算佣金
		double toBeSettledCash = toBeSettledCash(partnerInfo.getOpen_id());

		// Adds the first-level and second-level withdrawable commission amounts.
		double totalCanCash = totalCanCommission(partnerInfo.getOpen_id());
		// 合伙人可提现佣金(可用余额)= 全部可提现佣金（含待结算佣金）- 已提现佣金
		double withDrawableCash = totalCanCash - totalCashAmount;

		JSONObject jsonObject = new JSONObject();
		// Amounts pass through NumberUtil.keepPrecision before output, while counts go out as
		// plain ints.
		jsonObject.put("total_can_cash", NumberUtil.keepPrecision(totalCanCash));
		jsonObject.put("total_cash_amount", NumberUtil.keepPrecision(totalCashAmount));
		jsonObject.put("total_commissions_amount", NumberUtil.keepPrecision(totalCommission));
		jsonObject.put("month_commissions_amount", NumberUtil.keepPrecision(commissionMonth));
		jsonObject.put("total_order_count", totalOrder);
		jsonObject.put("month_order_count", orderMonth);
		jsonObject.put("total_invited_count", totalInvite);
		jsonObject.put("month_invited_count", inviteMonth);
		jsonObject.put("to_be_commissions_amount", NumberUtil.keepPrecision(toBeSettledCash));
		jsonObject.put("can_commissions_amount", NumberUtil.keepPrecision(withDrawableCash));

		return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("合伙人信息首页查询成功")
				.setData(jsonObject);
	}

	@Override
	public DataResponse inviteCardQuery(DataRequest request) {
		JSONObject data = request.getData();
		// The operation query runs first. Its data object is then given the partner flags in place
		// and returned inside a new response, so the original response's code and message are
		// dropped.
		DataResponse dataResponse = partnerOperationService.operationQuery(request);
		JSONObject dataResp = dataResponse.getData();
		// 判断openid是否是合伙人
		globalParamsResp(data, dataResp);
		return new DataResponse().setCode("0").setStatus(Status.SUCCESS)
				.setMsg("邀请卡信息查询成功").setData(dataResp);
	}

	@Override
	public DataResponse recruitPostQuery(DataRequest request) {
		Recruit recruit = JSONObject.toJavaObject(request.getData(), Recruit.class);

		Promotion promotion = new Promotion();
		promotion.setOpen_id(recruit.getOpen_id());
		// With no share_open_id, the requester is recorded as their own inviter.
		if (StrUtil.isNotBlank(recruit.getShare_open_id())) {
			promotion.setShare_open_id(recruit.getShare_open_id());
		} else {
			promotion.setShare_open_id(recruit.getOpen_id());
		}
		// 查询合伙人信息
		Query queryAssociate = new Query();
		queryAssociate.addCriteria(new Criteria("open_id").is(promotion.getShare_open_id()));
		// Only an active associate counts. If none matches, the promotion is still stored, without
		// name, group, department or phone.
		queryAssociate.addCriteria(new Criteria("is_active").is("Y"));
		Associate one = mongoTemplate.findOne(queryAssociate, Associate.class);
		if (null != one) {
			promotion.setAssociate_name(one.getName());
			promotion.setGroup_id(one.getGroup_id());
			// The group and department are looked up by id; if either is missing, its name is
			// simply left unset.
			PartnerGroup group = mongoTemplate.findById(one.getGroup_id(), PartnerGroup.class);
			if (null != group) {
				promotion.setGroup_name(group.getGroup_name());
			}
			promotion.setDept_id(one.getDept_id());
			Dept dept = mongoTemplate.findById(one.getDept_id(), Dept.class);
			if (null != dept) {
				promotion.setDept_name(dept.getDept_name());
			}
			promotion.setPhone(one.getPhone());
		}
		// 增加邀请记录
		promotion.setJoin_date(TimeUtils.getCurrentTimeInString());
		promotion.setCreated_date(TimeUtils.getCurrentTimeInString());
		promotion.setCreator_id("sys");
		promotion.setIs_active("Y");
		// A new record is inserted on every call, so repeated requests create repeated invite
		// records.
		mongoTemplate.insert(promotion);

		// The result comes from the recruit query run on the original request, not from the
		// inserted promotion.
		return partnerOperationService.recruitQuery(request);
	}

	/**
	 * 统计邀请人数
	 * 
	 * @param request
	 * @return
	 */
	@Override
	public DataResponse statisticsInvite(DataRequest request) {
		String open_id = request.getData().getString("open_id");
		// Uses the same count as the total_invited_count figure on the home screen.
		int count = totalInvite(open_id);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("count", count);
		return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("查询邀请人数陈功")
				.setData(jsonObject);
	}

	// 合伙人已提现佣金金额
	@Override
	public double totalCashAmount(PartnerInfo partnerInfo) {
		DBCollection collection = mongoTemplate.getCollection("def_transfer_records");
		String mini_openid = partnerInfo.getOpen_id();
		BasicDBObject query = new BasicDBObject();
		query.put("open_id", mini_openid);
		// The sort order does not change the sum. Each pay_amount is parsed from its string form,
		// so both numeric and string values are accepted.
		DBCursor dbCursor = collection.find(query).sort(new BasicDBObject("payment_time", -1));
		double total_amount = 0;
		for (int i = 0; i < dbCursor.toArray().size(); i++) {
			DBObject jsonObject = dbCursor.toArray().get(i);
			Double pay_amount = Double.parseDouble(jsonObject.get("pay_amount").toString());
			total_amount += pay_amount;
		}
		return total_amount;
	}

	// 合伙人可用佣金金额
	@Override
	public double totalCanCommission(String open_id) {
		// Adds the first-level and second-level withdrawable amounts for this open_id.
		double partnersCommissionsAmount = PartnerHandler.getPartnersFirstCanCommissionsAmount(open_id, mongoTemplate);
		double myCommissionsAmount = PartnerHandler.getPartnersSecondCanCommissionsAmount(open_id, mongoTemplate);
		return partnersCommissionsAmount + myCommissionsAmount;
	}

	// 合伙人订单累计总佣金
	private double totalCommission(String open_id) {
		double partnersCommissionsAmount = PartnerHandler.getPartnersCommissionsAmount(open_id, mongoTemplate);
		double myCommissionsAmount = PartnerHandler.getMyCommissionsAmount(open_id, mongoTemplate);
		return partnersCommissionsAmount + myCommissionsAmount;
	}

	// 合伙人月佣金
	private double calculateCommissionWithCurrentMonth(String open_id, boolean flag) {
		// The flag is passed to the PartnerHandler overloads; queryPartnerHome always passes true.
		double partnersCommissionsAmount = PartnerHandler.getPartnersCommissionsAmount(open_id, mongoTemplate, flag);
		double myCommissionsAmount = PartnerHandler.getMyCommissionsAmount(open_id, mongoTemplate, flag);
		return partnersCommissionsAmount + myCommissionsAmount;
	}

	// 合伙人累计签单
	private int totalOrder(String open_id) {
		Query query = new Query();
		// Counts only pay_status "1" orders, while partnerOrderList also includes "3".
		query.addCriteria(new Criteria("pay_status").is("1"));
		query.addCriteria(new Criteria("share_open_id").is(open_id));
		long count = mongoTemplate.count(query, Order.class);
		// The long count is narrowed to an int.
		return (int) count;
	}

	// 合伙人月度订单
	private int calculateOrderMonth(String open_id) {
		Query query = new Query();
		query.addCriteria(new Criteria("share_open_id").is(open_id));
		query.addCriteria(new Criteria("pay_status").is("1"));
		String init_date = PartnerHandler.getCurrentMonthDate();
		// created_date is compared as a string against the month start from PartnerHandler, which
		// gives the right order only when both use the same sortable format.
		query.addCriteria(new Criteria("created_date").gte(init_date));
		return (int) mongoTemplate.count(query, Order.class);
	}

	// 合伙人累计邀请
	private int totalInvite(String open_id) {
		Query query = new Query();
		query.addCriteria(new Criteria("share_open_id").is(open_id));
		return (int) mongoTemplate.count(query, Associate.class);
	}

	// 合伙人月度邀请
	private int calculateInviteMonth(String open_id) {
		Query query = new Query();
		query.addCriteria(new Criteria("share_open_id").is(open_id));
		query.addCriteria(
				new Criteria("join_date").regex(TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.MONTH_FORMAT_Date)));
		return (int) mongoTemplate.count(query, Associate.class);
	}

	// 合伙人待结算总佣金
	private double toBeSettledCash(String open_id) {
		double partnersCommissionsAmount = PartnerHandler.toBeSettledCommissionsAmountFirst(open_id, mongoTemplate);
		double myCommissionsAmount = PartnerHandler.toBeSettledCommissionsAmountSecond(open_id, mongoTemplate);
		return partnersCommissionsAmount + myCommissionsAmount;
	}

	// 合伙人邀请卡增加全局公参
	private void globalParamsResp(JSONObject data, JSONObject dataResp) {
		// 判断openid是否是合伙人
		String mini_openid = data.getString("mini_openid");
		// Both ids come from the original request data, not from the operation response.
		String mini_appid = data.getString("mini_appid");
		getMiniCorp(mini_appid);
		PartnerGroup partnerGroup = mongodbUtils.getAssociate(mini_openid);
		// No partner group means the user is not a partner, and in that case can_join_group is
		// left out.
		if (null == partnerGroup) {
			dataResp.put("is_partner", "N");
		} else {
			dataResp.put("is_partner", "Y");
			Query querySet = new Query();
			querySet.addCriteria(Criteria.where("corp_code").is(mongodbUtils.getCorpCode(mini_appid)));
			RecruitSet recruitSet = mongoTemplate.findOne(querySet, RecruitSet.class);
			// Joining is allowed unless the corp's RecruitSet has associate_recruit_status "N" or
			// the group's default_join_group is "N"; a missing RecruitSet counts as allowed.
			Boolean flag = true;
			if (null != recruitSet) {
				String associate_recruit_status = recruitSet.getAssociate_recruit_status();
				if ("N".equals(associate_recruit_status)) {
					flag = false;
				}
			}
			if ("N".equals(partnerGroup.getDefault_join_group())) {
				flag = false;
			}
			if (flag) {
				dataResp.put("can_join_group", "Y");
			} else {
				dataResp.put("can_join_group", "N");
			}
		}
	}

	private String getMiniCorp(String mini_appid) {
		BasicDBObject query = new BasicDBObject();
		query.put("mini_appid", mini_appid);
		// Finds the def_corp document for the app id and returns its corp_code as a string.
		DBObject object = mongoTemplate.getCollection("def_corp").findOne(query);
		return object.get("corp_code").toString();
	}

	/**
	 * 权限拦截
	 * 
	 * @param operation
	 */
	private void authorityParams(Operation operation) {
		// Reads the session of the current HTTP request through RequestContextHolder, so it works
		// only on a thread that is handling a request.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
				.getRequest();
		// user_id, corp_code and role each fall back to a fixed literal when the session lacks
		// them.
		String userId = request.getSession().getAttribute("user_id") == null ? "5d5519cd5c82620c10a02c75"
				: request.getSession().getAttribute("user_id").toString();
		operation.setUser_id(userId);
		String corpCode = request.getSession().getAttribute("corp_code") == null ? "C10021"
				: request.getSession().getAttribute("corp_code").toString();
		operation.setCorp_code(corpCode);
		String role_type = request.getSession().getAttribute("role") == null ? "R4000"
				: request.getSession().getAttribute("role").toString();
		operation.setRole_type(role_type);
	}

	/**
	 * 权限拦截
	 * 
	 * @param partnerInfo
	 */
	private void authorityParams(PartnerInfo partnerInfo) {
		// Works the same way as the Operation overload, but fills in a PartnerInfo.
		HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
				.getRequest();
		String userId = request.getSession().getAttribute("user_id") == null ? "5d5519cd5c82620c10a02c75"
				: request.getSession().getAttribute("user_id").toString();
		partnerInfo.setUser_id(userId);
		String corpCode = request.getSession().getAttribute("corp_code") == null ? "C10021"
				: request.getSession().getAttribute("corp_code").toString();
		partnerInfo.setCorp_code(corpCode);
		String role_type = request.getSession().getAttribute("role") == null ? "R4000"
				: request.getSession().getAttribute("role").toString();
		partnerInfo.setRole_type(role_type);

	}

	/**
	 * Prints the value of PartnerHandler.getCurrentMonthDate() to standard output.
	 */
	public static void main(String[] args) {

		System.out.println(PartnerHandler.getCurrentMonthDate());
	}
}
