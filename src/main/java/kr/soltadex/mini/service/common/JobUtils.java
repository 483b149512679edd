/*
 * Builds JSON request bodies for a remote job service and posts them through UserAgent to create,
 * remove or modify a one-time scheduled task. Each method derives trigger_id and queue_item_id by
 * putting pre in front of the task id. Removal and edits therefore reach a task only when called
 * with the same pre and id used at creation. The cron argument is a date-time string, parsed with
 * TimeUtils.DATETIME_FORMAT_DATE and turned into a cron expression by TimeUtils.getCron. Responses
 * are only logged and are never returned or checked.
 */
package kr.soltadex.mini.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.util.TimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * @ClassName: JobUtils
 * 
 * @Description 连接Job的公共代码
 */

@Component
public class JobUtils {

    private final static Logger log = LoggerFactory.getLogger(JobUtils.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    TeamUtils teamUtils;

    @Autowired
    UserAgent userAgent;


    /**
     * @Description 创建任务接口 pre为trigger_id和queue_item_id的前缀
     */
    public void createSchedule(JSONObject json) throws Exception{
        // Creation and modification timestamps share this one value, so both fields are identical
        // on a new task.
        String now = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        String id = json.getString("id");

        String user_id = json.getString("user_id");
        String pre = json.getString("pre");
        String cron = json.getString("cron");
        String class_name = json.getString("class_name");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("is_active", "Y");
        // The package prefix is fixed here, so the caller passes only the simple class name.
        jsonObject.put("class_name", "kr.soltadex.weitaokr.task.ui." + class_name);
        jsonObject.put("user_id", user_id);
        jsonObject.put("creator_id", user_id);
        jsonObject.put("modifier_id",user_id);
        jsonObject.put("created_date", now);
        jsonObject.put("modified_date", now);
        jsonObject.put("_id", id);
        // With pre "act_" and id "42" both ids become "act_42". A null pre yields "null42",
        // because Java string concatenation renders null that way.
        jsonObject.put("trigger_id", pre + id);
        jsonObject.put("queue_item_id", pre + id);
        jsonObject.put("total_count", "1");
        jsonObject.put("status",  "-1");

        JSONObject recurrence = new JSONObject();
        // parse throws ParseException when cron does not match the format, and that exception
        // leaves through the throws clause before anything is sent.
        recurrence.put("cron",TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse(cron)));
        recurrence.put("type", "Fixed");
        jsonObject.put("recurrence",recurrence);

        // The creation request carries the id as "_id", while remove and modify send it as "id".
        JSONObject object = userAgent.getData(jsonObject, "/job/create");
        log.info(id + "#######创建定时任务#####" + object);
    }

    /**
     * @Description 删除任务接口
     */
    public void removeSchedule(String id, String pre) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("trigger_id", pre + id);
        jsonObject.put("queue_item_id", pre + id);
        JSONObject object = userAgent.getData(jsonObject, "/job/remove");
        log.info(pre + id + "#######删除定时任务#####" + object);
    }

    /**
     * @Description 修改任务接口 cron修改后的执行时间
     */
    public void editSchedule(String id, String pre, String cron) throws Exception{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("trigger_id", pre + id);
        jsonObject.put("queue_item_id", pre + id);

        JSONObject recurrence = new JSONObject();
        recurrence.put("cron",TimeUtils.getCron(TimeUtils.DATETIME_FORMAT_DATE.parse(cron)));
        recurrence.put("type", "Fixed");
        jsonObject.put("recurrence",recurrence);

        JSONObject object = userAgent.getData(jsonObject, "/job/modify");
        log.info(pre + id +  "#######编辑定时任务#####" + object);
    }
}
