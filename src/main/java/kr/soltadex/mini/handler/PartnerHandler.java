/*
 * Totals order and commission amounts for one open id from the def_order_commission collection,
 * with each summing method taking the MongoTemplate from its caller. Each summing method builds
 * one aggregation that matches paid records (pay_status "1") tied to the id through share_open_id,
 * share_first_open_id or share_second_open_id. It adds its own filter on receipt_time,
 * refund_good_status or pay_date, groups by that id field and sums one amount field. Because the
 * match pins the grouped field to a single value, at most one group comes back, and an unmatched
 * id yields 0.0.
 */
package kr.soltadex.mini.handler;

import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;

import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import kr.soltadex.common.util.TimeUtils;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Partner logic processing
 * */
public class PartnerHandler {
    /**
     * First day of the current month
     * */
    public static String getCurrentMonthDate() {
        //Get current month the first day
        String time = TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.MONTH_FORMAT_Date);
        // The text "-01 00:00:00" is appended to the formatted month. The result is the month's
        // first instant in yyyy-MM-dd HH:mm:ss form only if MONTH_FORMAT_Date yields year-month,
        // and the month-bounded overloads below compare it as text against pay_date.
        return time + "-01 00:00:00";
    }
    //Get partner order amount
    public static double getPartnersOrderAmount(String openId, MongoTemplate mongoTemplate) {
        double partnersOrderAmount = 0.0;
        Aggregation customerAgg =
                newAggregation(
                        match(new Criteria("share_open_id").is(openId).and("pay_status").is("1")),
                        group("share_open_id").sum("product_amount").as("product_amount")
                );
        // Results are read as raw DBObjects, so the summed value must be fetched by exactly the
        // alias given in as(...).
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            // $sum can come back as an integer or a double BSON type, so the value is parsed from
            // toString rather than cast.
            partnersOrderAmount += Double.parseDouble(dbObject.get("product_amount").toString());
        }
        return partnersOrderAmount;
    }

    /**
     * To be settled amount
     * */
    public static double toBeSettledCommissionsAmountFirst(String openId,  MongoTemplate mongoTemplate) {
        double partnersCommissionsAmount = 0.0;
        // receipt_time is later compared as text against this formatted cutoff from
        // TimeUtils.getLastDateByDay, which follows time order only if stored values use the same
        // yyyy-MM-dd HH:mm:ss layout.
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        Criteria criteriaOr = new Criteria();
        // criteriaA covers paid records whose receipt_time is null or absent, and criteriaB covers
        // paid records received after the cutoff; together they form the pending commission.
        Criteria criteriaA = Criteria.where("pay_status").is("1").and("receipt_time").is(null);
        Criteria criteriaB = Criteria.where("pay_status").is("1").and("receipt_time").gt(time);
        criteriaOr.orOperator(criteriaA, criteriaB);
        // Adding the id after orOperator places it beside the $or at the top level, so the id
        // filter applies to both branches.
        criteriaOr.and("share_first_open_id").is(openId);
        Aggregation customerAgg =
                newAggregation(
                        match(criteriaOr),
                        group("share_first_open_id").sum("first_commission").as("first_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            // Example: paid first-level records with first_commission 5 (no receipt), 3 (received
            // after the cutoff) and 2 (received before it, no refund status) give 8 here, 2 from
            // getPartnersFirstCanCommissionsAmount and 10 from getPartnersCommissionsAmount.
            partnersCommissionsAmount += Double.valueOf(dbObject.get("first_commission").toString());
        }
        return partnersCommissionsAmount;
    }

    /**
     * To be settled amount
     * */
    public static double toBeSettledCommissionsAmountSecond(String openId,  MongoTemplate mongoTemplate) {
        double myCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        Criteria criteriaOr = new Criteria();
        Criteria criteriaA = Criteria.where("pay_status").is("1").and("receipt_time").is(null);
        Criteria criteriaB = Criteria.where("pay_status").is("1").and("receipt_time").gt(time);
        criteriaOr.orOperator(criteriaA, criteriaB);
        // This mirrors the first-level pending sum for share_second_open_id and second_commission,
        // making it the pending counterpart of getPartnersSecondCanCommissionsAmount.
        criteriaOr.and("share_second_open_id").is(openId);
        Aggregation customerAgg =
                newAggregation(
                        match(criteriaOr),
                        group("share_second_open_id").sum("second_commission").as("second_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            myCommissionsAmount += Double.valueOf(dbObject.get("second_commission").toString());
        }
        return myCommissionsAmount;
    }

    /**
     * Acquisition partner commission
     */
    public static double getPartnersCommissionsAmount(String openId, MongoTemplate mongoTemplate) {
        double partnersCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        // With no receipt or refund filter, this counts every paid first-level commission for the
        // id, whatever its receipt_time or refund_good_status.
        Aggregation customerAgg =
                newAggregation(
                        match(Criteria.where("pay_status").is("1").and("share_first_open_id").is(openId)),
                        group("share_first_open_id").sum("first_commission").as("first_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            // The result key is the alias first_commission, the same name as the source field
            // because as(...) reuses it.
            partnersCommissionsAmount += Double.valueOf(dbObject.get("first_commission").toString());
        }
        return partnersCommissionsAmount;
    }

    /**
     * Acquisition partner's commission (has been arrived) the first level
     */
    public static double getPartnersFirstCanCommissionsAmount(String openId, MongoTemplate mongoTemplate) {
        double partnersCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        Criteria criteriaOr = new Criteria();
        // Settled means paid, received at or before the cutoff, and refund_good_status either
        // null/absent or "3". A null receipt_time never satisfies lte against a string, so
        // unreceived records fall only in the pending sum.
        Criteria a = Criteria.where("pay_status").is("1").and("share_first_open_id").is(openId).and("receipt_time").lte(time).and("refund_good_status").is(null);
        Criteria b = Criteria.where("pay_status").is("1").and("share_first_open_id").is(openId).and("receipt_time").lte(time).and("refund_good_status").is("3");
        // Records received before the cutoff with any other refund_good_status are counted neither
        // here nor in toBeSettledCommissionsAmountFirst, so settled plus pending can be less than
        // getPartnersCommissionsAmount.
        criteriaOr.orOperator(a, b);
        Aggregation customerAgg =
                newAggregation(
                        match(criteriaOr),
                        group("share_first_open_id").sum("first_commission").as("first_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            partnersCommissionsAmount += Double.valueOf(dbObject.get("first_commission").toString());
        }
        return partnersCommissionsAmount;
    }

    /**
     * Acquisition partner's commission (has been arrived) the second level
     */
    public static double getPartnersSecondCanCommissionsAmount(String openId, MongoTemplate mongoTemplate) {
        double partnersCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        Criteria criteriaOr = new Criteria();
        // The same settled rule as the first-level version applies here, to share_second_open_id
        // and second_commission.
        Criteria a = Criteria.where("pay_status").is("1").and("share_second_open_id").is(openId).and("receipt_time").lte(time).and("refund_good_status").is(null);
        Criteria b = Criteria.where("pay_status").is("1").and("share_second_open_id").is(openId).and("receipt_time").lte(time).and("refund_good_status").is("3");
        criteriaOr.orOperator(a, b);
        Aggregation customerAgg =
                newAggregation(
                        match(criteriaOr),
                        group("share_second_open_id").sum("second_commission").as("second_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            partnersCommissionsAmount += Double.valueOf(dbObject.get("second_commission").toString());
        }
        return partnersCommissionsAmount;
    }

    /**
     * Acquisition partner commission paid since the start of the current month
     */
    public static double getPartnersCommissionsAmount(String openId, MongoTemplate mongoTemplate, boolean flag) {
        double partnersCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        // Unlike the cutoff-based methods, this bounds by pay_date on or after the month's first
        // instant, again as a string comparison.
        String currentMonthDate = getCurrentMonthDate();
        Aggregation customerAgg =
                newAggregation(
                        match(new Criteria("share_first_open_id").is(openId).and("pay_date").gte(currentMonthDate).and("pay_status").is("1")),
                        group("share_first_open_id").sum("first_commission").as("first_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            partnersCommissionsAmount += Double.valueOf(dbObject.get("first_commission").toString());
        }
        return partnersCommissionsAmount;
    }

    /**
     * Acquisition my commission
     * */
    public static double getMyCommissionsAmount(String openId, MongoTemplate mongoTemplate) {
        double myCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        Aggregation customerAgg =
                newAggregation(
                        match(new Criteria("share_second_open_id").is(openId).and("pay_status").is("1")),
                        group("share_second_open_id").sum("second_commission").as("second_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            myCommissionsAmount += Double.valueOf(dbObject.get("second_commission").toString());
        }
        return myCommissionsAmount;
    }
    /**
     * Sums second_commission for paid records where openId is the second-level sharer and
     * subOpenId the first-level sharer, giving a subset of what getMyCommissionsAmount totals for
     * the same openId.
     */
    public static double getMyCommissionsAmountBySubOpenId(String openId, String subOpenId, MongoTemplate mongoTemplate) {
        double myCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        // Both share ids are pinned, so the group key still has one value and at most one row
        // returns.
        Aggregation customerAgg =
                newAggregation(
                        match(new Criteria("share_second_open_id").is(openId).and("pay_status").is("1").
                                and("share_first_open_id").is(subOpenId)),
                        group("share_second_open_id").sum("second_commission").as("second_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            myCommissionsAmount += Double.valueOf(dbObject.get("second_commission").toString());
        }
        return myCommissionsAmount;
    }
    /**
     * Acquisition my commission paid since the start of the current month
     * */
    public static double getMyCommissionsAmount(String openId, MongoTemplate mongoTemplate, boolean flag) {
        double myCommissionsAmount = 0.0;
        Date d= TimeUtils.getLastDateByDay(new Date(),-7);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        // This is the month-bounded second-level sum; because of gte, records paid exactly at the
        // month's first instant are included.
        String currentMonthDate = getCurrentMonthDate();
        Aggregation customerAgg =
                newAggregation(
                        match(new Criteria("share_second_open_id").is(openId).and("pay_date").gte(currentMonthDate).and("pay_status").is("1")),
                        group("share_second_open_id").sum("second_commission").as("second_commission")
                );
        AggregationResults<DBObject> aggregationResults = mongoTemplate.aggregate(customerAgg, "def_order_commission", DBObject.class);
        Iterator<DBObject> iterator = aggregationResults.iterator();
        while (iterator.hasNext()) {
            DBObject dbObject = iterator.next();
            myCommissionsAmount += Double.valueOf(dbObject.get("second_commission").toString());
        }
        return myCommissionsAmount;
    }
}
