/*
 * Serves advert records for a corp from the def_advert collection. create always inserts a new
 * active Advert, and mod finds the advert for the session corp and a position: it inserts one when
 * none exists, or applies a field-by-field $set to the match. queryOne and query read raw
 * documents. Their corp comes from miniVipService.getMiniCorp when mini_appid is given, or from
 * the session otherwise, and any resource_url is passed through getAuthUrl before it is returned.
 * mod passes incoming resource_url values through cleanAuthUrl before writing them.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.miniProgram.Advert;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.AdvertService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class AdvertServiceImpl implements AdvertService {
    private static final Logger log = LoggerFactory.getLogger(AdvertServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    MiniVipService miniVipService;
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Override
    public DataResponse create(HttpServletRequest request) {
        // A session missing corp_code or user_id makes toString throw here, before anything is
        // saved.
        String corpCode = request.getSession().getAttribute("corp_code").toString();
        String userId = request.getSession().getAttribute("user_id").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // The whole payload is mapped onto Advert first. The setters below then overwrite corp,
        // audit fields and is_active, so the client cannot choose them.
        Advert advert = JSONObject.parseObject(data.toJSONString(), Advert.class);
        advert.setCorp_code(corpCode);
        advert.setModified_date(TimeUtils.getCurrentTimeInString());
        advert.setCreated_date(TimeUtils.getCurrentTimeInString());
        advert.setModifier_id(userId);
        advert.setCreator_id(userId);
        advert.setIs_active("Y");
        mongoTemplate.save(advert);
        // mongoTemplate.save fills in _id on the saved object, so the new id can be read back only
        // after the save.
        String id = advert.get_id().toString();
        DataResponse dataResponse = new DataResponse();
        JSONObject da = new JSONObject();
        da.put("id", id);
        dataResponse.setStatus(Status.SUCCESS).setCode("0").setId(dataRequest.getId()).setData(da);
        return dataResponse;
    }

    @Override
    public DataResponse queryOne(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String miniAppid = data.getString("mini_appid");
        String template_id = data.getString("template_id");
        String corpCode;
        // mini_appid takes priority. A mini-program call supplies it, while a back-office call
        // falls back to the session corp.
        if (StringUtils.isNotNull(miniAppid)) {
            corpCode = miniVipService.getMiniCorp(miniAppid);
        } else {
            corpCode = request.getSession().getAttribute("corp_code").toString();
        }
        String type = data.getString("position");
        // position is required because the lookup below returns a single advert per position.
        if (StringUtils.isNull(type)) {
            return dataResponse.setStatus(Status.FAILED).setMsg("请选择查询类型").setCode("-1");
        }
        DBCollection collection = mongoTemplate.getCollection("def_advert");
        BasicDBObject basicDB = new BasicDBObject("position", type);
        basicDB.append("corp_code", corpCode);
        basicDB.put("is_active", "Y");
        if (StringUtils.isNotNull(template_id)) {
            basicDB.put("template_id", template_id);
        }
        // findOne returns at most one document even if several match. When nothing matches,
        // "message" is set to null and the status is still SUCCESS.
        DBObject object1 = collection.findOne(basicDB);
        if (object1 != null && object1.containsField("resource_url")) {
            String resourceUrl = object1.get("resource_url").toString();
            // Only the returned copy is rewritten. The stored resource_url is left as saved.
            resourceUrl = aliCDNUrlAuth.getAuthUrl(resourceUrl);
            object1.put("resource_url", resourceUrl);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", object1);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    @Override
    public DataResponse query(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String miniAppid = data.getString("mini_appid");
        String template_id = data.getString("template_id");
        String corpCode;
        if (StringUtils.isNotNull(miniAppid)) {
            corpCode = miniVipService.getMiniCorp(miniAppid);
        } else {
            corpCode = request.getSession().getAttribute("corp_code").toString();
        }
        DBCollection collection = mongoTemplate.getCollection("def_advert");
        // Unlike queryOne, this filter has no position or is_active condition, so inactive adverts
        // are returned too.
        BasicDBObject basicDB = new BasicDBObject("corp_code", corpCode);
        if (StringUtils.isNotNull(template_id)) {
            basicDB.put("template_id", template_id);
        }
        DBCursor dbCursor = collection.find(basicDB);
        JSONObject jsonObject = new JSONObject();
        while (dbCursor.hasNext()) {
            DBObject object1 = dbCursor.next();
            String id = object1.get("_id").toString();
            String positionType = object1.get("position").toString();
            if (object1.containsField("resource_url")) {
                String resourceUrl = object1.get("resource_url").toString();
                resourceUrl = aliCDNUrlAuth.getAuthUrl(resourceUrl);
                object1.put("resource_url", resourceUrl);
            }
            object1.put("id", id);
            // Position "1" maps to startPage and any other value to popup. Each key holds one
            // object, so with two popup records the one the cursor returns last is kept.
            if ("1".equals(positionType)) {
                jsonObject.put("startPage", object1);
            } else {
                jsonObject.put("popup", object1);
            }
        }
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    @Override
    public DataResponse mod(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        String userId = request.getSession().getAttribute("user_id").toString();
        String corpCode = request.getSession().getAttribute("corp_code").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        JSONObject da = new JSONObject();
        String position = data.getString("position");
        if (StringUtils.isNull(position)) {
            return dataResponse.setStatus(Status.FAILED).setMsg("请选择修改类型").setCode("-1");
        }
        Query query = new Query().addCriteria(Criteria.where("corp_code").is(corpCode));
        query.addCriteria(Criteria.where("position").is(position));
        // The existing advert is located by corp_code plus position, not by the id in the payload.
        Advert advert = mongoTemplate.findOne(query, Advert.class);
        if (advert == null) {
            // The URL is stored in the form cleanAuthUrl returns, while the reads above pass it
            // through getAuthUrl.
            if (data.containsKey("resource_url")) {
                data.put("resource_url", aliCDNUrlAuth.cleanAuthUrl(data.get("resource_url").toString()));
            }
            advert = JSONObject.parseObject(data.toJSONString(), Advert.class);
            advert.setCorp_code(corpCode);
            advert.setModified_date(TimeUtils.getCurrentTimeInString());
            advert.setCreated_date(TimeUtils.getCurrentTimeInString());
            advert.setModifier_id(userId);
            advert.setCreator_id(userId);
            advert.setIs_active("Y");
            mongoTemplate.save(advert);
            String id = advert.get_id().toString();
            da.put("id", id);
        } else {
            // update
            String id = data.getString("id");
            data.remove("id");
            da.put("id", id);
            Update update = new Update();
            if (data.containsKey("resource_url")) {
                data.put("resource_url", aliCDNUrlAuth.cleanAuthUrl(data.get("resource_url").toString()));
            }
            for (String key : data.keySet()) {
                if (isManagedField(key)) {
                    continue;
                }
                update.set(key, data.get(key));
            }
            update.set("modifier_id", userId);
            update.set("modified_date", TimeUtils.getCurrentTimeInString());
            // The same corp_code/position query is reused, so the $set lands on a document
            // matching that pair.
            mongoTemplate.upsert(query, update, Advert.class);
        }

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(da).setId(dataRequest.getId());
    }

    /**
     * Filters out keys that the server owns or that start with "$", which Mongo would treat as
     * operators. For a payload {"title":"a","_id":"x","$inc":1,"is_active":"N"}, only title and
     * is_active are set.
     */
    private static boolean isManagedField(String key) {
        return key == null
                || key.startsWith("$")
                || "_id".equals(key)
                || "corp_code".equals(key)
                || "creator_id".equals(key)
                || "created_date".equals(key)
                || "modifier_id".equals(key)
                || "modified_date".equals(key);
    }


}
