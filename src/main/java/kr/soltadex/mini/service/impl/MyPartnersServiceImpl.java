/*
 * Builds partner summaries for a user given by open_id, where the user's partners are the
 * Associate documents whose share_open_id equals that open_id. myPartners adds up order and
 * commission amounts across all partners plus the user's own commission. myPartnersList pages
 * through the partners, newest first, with figures for each partner. partnerOrderList pages
 * through commission records shared by the user or any partner, and labels each record by who made
 * the deal and whether it can be withdrawn. Amount sums come from static PartnerHandler helpers
 * that are given this class's MongoTemplate.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.soltadex.business.entity.OrderCommission;
import kr.soltadex.business.entity.associate.Associate;
import kr.soltadex.common.exception.ServiceException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.handler.PartnerHandler;
import kr.soltadex.mini.service.MyPartnersService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class MyPartnersServiceImpl implements MyPartnersService {

	/**
	 * The one template used for every query here; it is also handed to each PartnerHandler call.
	 */
	private final MongoTemplate mongoTemplate;

	@Override
	public DataResponse myPartners(DataRequest dataRequest) {
		JSONObject requestData = dataRequest.getData();
		String openId = requestData.getString("open_id");
		double partnersOrderAmount = 0.0;
		double partnersCommissionsAmount = 0.0;
		double myCommissionsAmount = 0.0;
		// If the user has no partners, the loop never runs and both partner totals stay 0, but the
		// user's own commission is still looked up.
		Query query = new Query().addCriteria(new Criteria("share_open_id").is(openId));
		List<Associate> associateList = mongoTemplate.find(query, Associate.class);
		int len = associateList.size();
		for (int i = 0; i < len; i++) {
			Associate associate = associateList.get(i);
			// Each partner costs two helper lookups, so the time taken grows with the number of
			// partners.
			partnersOrderAmount += PartnerHandler.getPartnersOrderAmount(associate.getOpen_id(), mongoTemplate);
			partnersCommissionsAmount += PartnerHandler.getPartnersCommissionsAmount(associate.getOpen_id(),
					mongoTemplate);
		}
		myCommissionsAmount = PartnerHandler.getMyCommissionsAmount(openId, mongoTemplate);
		// "#.##" keeps at most two decimals and drops trailing zeros, so 12.5 gives "12.5", 3.0
		// gives "3" and 1.236 gives "1.24"; amounts therefore reach the client as strings.
		DecimalFormat decimalFormat = new DecimalFormat("#.##");

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("partnersOrderAmount", decimalFormat.format(partnersOrderAmount));
		jsonObject.put("partnersCommissionsAmount", decimalFormat.format(partnersCommissionsAmount));
		jsonObject.put("myCommissionsAmount", decimalFormat.format(myCommissionsAmount));

		JSONObject data = new JSONObject();
		data.put("myPartnerInfo", jsonObject);

		return new DataResponse().setData(data).setStatus(Status.SUCCESS).setCode("0");
	}

	@Override
	public DataResponse myPartnersList(DataRequest dataRequest) {
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		JSONObject requestData = dataRequest.getData();
		String openId = requestData.getString("open_id");
		Integer pageNum = requestData.getInteger("page_num");
		Integer pageSize = requestData.getInteger("page_size");

		Query query = new Query().addCriteria(new Criteria("share_open_id").is(openId));
		// Newest partners come first, which keeps skip and limit paging in a fixed order.
		query.with(new Sort(new Sort.Order(Sort.Direction.DESC,
				"created_date")));

		// Paging applies only when both values are present; otherwise every partner is returned.
		// page_num starts at zero: page_num 2 with page_size 10 skips 20 records.
		if((StringUtils.isNotNull(pageNum)) && (StringUtils.isNotNull(pageSize))){
			query.skip(pageNum * pageSize).limit(pageSize);
		}

		List<Associate> associateList = mongoTemplate.find(query, Associate.class);

		int len = associateList.size();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < len; i++) {
			JSONObject jsonObject = new JSONObject();
			Associate associate = associateList.get(i);
			//订单佣金（合作人的订单累计佣金）
			double partnersCommissionsAmount = PartnerHandler.getPartnersCommissionsAmount(associate.getOpen_id(),
					mongoTemplate);
			// 我的佣金（从属于合作人的订单中我获得的累计佣金）
			double myCommissionsAmount = PartnerHandler.getMyCommissionsAmountBySubOpenId(openId, associate.getOpen_id(), mongoTemplate);

			jsonObject.put("partnerCommissionsAmount", decimalFormat.format(partnersCommissionsAmount));
			jsonObject.put("myCommissionsAmount", decimalFormat.format(myCommissionsAmount));
			jsonObject.put("partnerName", associate.getNick_name());
			jsonArray.add(jsonObject);
		}

		JSONObject data = new JSONObject();
		data.put("list", jsonArray);
		return new DataResponse().setData(data).setStatus(Status.SUCCESS).setCode("0");
	}

	@Override
	public DataResponse partnerOrderList(DataRequest dataRequest) {
		JSONObject requestData = dataRequest.getData();
		String openId = requestData.getString("open_id");
		Integer pageNum = requestData.getInteger("page_num");
		Integer pageSize = requestData.getInteger("page_size");

		// Here both paging values are required, because the response carries one page plus a total
		// count.
		if(StringUtils.isNull(pageNum) || StringUtils.isNull(pageSize)){
			throw new ServiceException("起始页与每页数不能为空！");
		}

		Query queryS = new Query().addCriteria(new Criteria("share_open_id").is(openId));
		// Only open_id is projected, since partner ids are all this step needs.
		queryS.fields().include("open_id");
		List<Associate> associateList = mongoTemplate.find(queryS, Associate.class);

		List<String> stringList = new ArrayList<>();

		for (int i = 0; i < associateList.size(); i++) {
			stringList.add(associateList.get(i).getOpen_id());
		}

		// The caller's own id is added so that orders the caller shared directly appear next to
		// the partners' orders.
		stringList.add(openId);

		String[] openids = new String[stringList.size()];   //创建成员个数与集合个数相同的数组
		for (int i = 0; i < stringList.size(); i++) {
			openids[i] = stringList.get(i);                     //给数组成员进行赋值
		}

		Query query = new Query();
		query.addCriteria(new Criteria("share_open_id").in(openids));
		// Only records with pay_status "1" or "3" are listed and counted.
		query.addCriteria(new Criteria("pay_status").in(new Object[]{"1", "3"}));
		// The count is taken before sorting, skip and limit are added, so it gives the number of
		// matching records across all pages.
		long count = mongoTemplate.count(query, OrderCommission.class);
		query.with(new Sort(new Sort.Order(Sort.Direction.DESC,
				"created_date")));
		query.skip(pageNum * pageSize).limit(pageSize);
		List<OrderCommission> list = mongoTemplate.find(query, OrderCommission.class);

		// The entities go through a JSON round-trip so each entry becomes an editable JSONObject
		// that can take extra keys.
		JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(list));
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String commissionType = "";
			String selfPurchase = jsonObject.getString("share_open_id");
			// A record whose share_open_id is the caller gets the self-deal label; any other
			// record came from a partner.
			if (openId.equals(selfPurchase)) {
				commissionType = "本人成交";
			} else {
				commissionType = "合伙人成交";
				// For partner records, the second_commission value is shown under
				// first_commission; getDoubleValue returns 0 when that field is absent.
				jsonObject.put("first_commission", jsonObject.getDoubleValue("second_commission"));
			}
			jsonObject.put("commissionType", commissionType);
			String settlementType = "";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The cutoff is seven days back, formatted in the same pattern as receipt_time, so a
			// plain string comparison follows time order when receipt_time uses that form.
			Date date = TimeUtils.getLastDateByDay(new Date(), -7);
			String time = simpleDateFormat.format(date);
			String receiptTime = jsonObject.getString("receipt_time");
			// A missing receipt_time, or one later than the cutoff, gets the not-yet-withdrawable
			// label; one at or before the cutoff gets the withdrawable label.
			if (StringUtils.isNull(receiptTime)) {
				settlementType = "未到提现周期";
			} else if (receiptTime.compareTo(time) <= 0) {
				settlementType = "可提现";
			} else {
				settlementType = "未到提现周期";
			}
			jsonObject.put("settlementType", settlementType);
		}

		JSONObject data = new JSONObject();
		data.put("count", count);
		data.put("list", jsonArray);
		return new DataResponse().setData(data).setStatus(Status.SUCCESS).setCode("0");
	}
}
