/*
 * Reads, shapes and publishes material documents from the MongoDB collection def_material, along
 * with the group collections that point at them. Listing and detail handlers build queries from a
 * filter array and from the session's user, corp, role or team list, page the results, and pass
 * each material through diposeV2. diposeV2 turns _id into id, signs relative image keys with
 * aliCDNUrlAuth and merges product data. Publishing handlers send articles to WeChat official
 * accounts and store the returned media ids in the material's media array, which mass sends and
 * detail views read later. Moments posting runs per user on a background thread and writes every
 * outcome to log_wechat_moments, which the list and delete handlers read.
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
import com.mongodb.WriteResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.common.feignclient.UserService;
import kr.soltadex.business.common.feignclient.WechatService;
import kr.soltadex.business.entity.LogWechatMoments;
import kr.soltadex.business.entity.QrcodeScanLog;
import kr.soltadex.business.entity.data.Material;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.common.util.qrcode.QRCodeUtil;
import kr.soltadex.mini.service.MaterialManagementService;
import kr.soltadex.mini.service.ProductManagementService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.oss.OssClient;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

/**
 * Spring service bean for the material screens. Nearly every handler reads its payload with
 * DataRequest.getRequestPayload, and most also read session attributes with toString(). A request
 * whose session lacks user_id, corp_code or role therefore fails with a NullPointerException
 * before any query runs.
 */
@Service
public class MaterialManagementServiceImpl implements MaterialManagementService{

    /**
     * Shared logger. Publishing paths log query JSON and remote responses through it.
     */
    private static final Logger log = LoggerFactory.getLogger(MaterialManagementServiceImpl.class);

    /**
     * Spring MongoTemplate. It gives the raw DBCollection handles used for queries, aggregations
     * and updates, and the entity-mapped findOne and insert calls for Material, QrcodeScanLog and
     * LogWechatMoments.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Turns a filter array of screen_key/screen_value entries into a BasicDBObject query. Each
     * listing handler first removes the keys it handles itself, then hands the rest to this
     * helper.
     */
    @Autowired
    MongodbUtils mongodbUtils;
    /**
     * Looks up a user profile by user_id. materialDetail uses it to attach the sharer, and
     * wechatMomentsList uses it to fill user names.
     */
    @Autowired
    UserUtils userUtils;
    /**
     * Remote agent for WeChat calls that return a plain JSONObject (getData) or a DataResponse
     * (callRest). Used for mass send, online users, Moments upload, publish and remove.
     */
    @Autowired
    WechatAgent wechatAgent;
    /**
     * Feign client for the official-account material endpoints (addImage, addNewsImage, addNews,
     * modNews). Every one of these calls is checked for Status.SUCCESS before its data is read.
     */
    @Autowired
    WechatService wechatService;
    @Autowired
    UserService userService;
    /**
     * Agent used only by publishMoments, to fetch a per-user mini-program code URL for poster
     * images.
     */
    @Autowired
    UserAgent userAgent;
    /**
     * Agent used by teamMaterialList to resolve team ids to team names through
     * /team/queryTeamsById.
     */
    @Autowired
    TeamAgent teamAgent;
    /**
     * Supplies product details that diposeV2 and dipose merge into the image entries of type "2"
     * materials, with a team-scoped variant when a team_id is present.
     */
    @Autowired
    ProductManagementService productManagementService;
    /**
     * Object storage client. publishMoments uses it to store the composed poster JPEGs it builds
     * for each user.
     */
    @Autowired
    OssClient ossClient;
    /**
     * Active Spring profile. It becomes the first path segment of the storage keys for composed
     * posters, so images from different profiles land in separate folders.
     */
    @Value("${spring.profiles.active}")
    private String active;
    /**
     * Base web domain. It is used to build the fallback share link for type "5" materials that
     * have no article_url.
     */
    @Value("${web.domain}")
    private String domain;
    /**
     * Signs relative storage keys into fetchable URLs. addNews and the poster path in
     * publishMoments call getAuthURLA; modNews, dipose and diposeV2 call getAuthUrl.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Returns one page of materials owned by a corp, or by a user when no corp_code is given,
     * newest first, each one shaped by diposeV2. page_num is zero-based. For example, page_num 2
     * with page_size 10 skips 20 documents. The total is returned both as count and as pages, all
     * as strings.
     */
    @Override
    public DataResponse materialList(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_m = mongoTemplate.getCollection("def_material");
        // This handle is not read anywhere below; only collection_m is queried.
        DBCollection collection_mg = mongoTemplate.getCollection("def_team_material_group");

        JSONObject data = dataRequest.getData();
        // getInteger returns an Integer, so a missing page_num or page_size fails when it is
        // unboxed into the int.
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        // The filter is optional here. Without one, the loop below does nothing and
        // changeCondition receives an empty array.
        JSONArray filter = new JSONArray();
        if(StringUtils.isNotNull(data.get("filter"))){
            filter = data.getJSONArray("filter");
        }
        String corp_code = data.getString("corp_code");
        String user_id = data.getString("user_id");

        String material_group_id = "";
        JSONArray new_filter = new JSONArray();
        // material_group_id is taken out of the generic filter because materials store their
        // groups as an array of objects, which needs the dotted path set below. If the key appears
        // more than once, the last non-empty value wins.
        for(int i=0;i<filter.size();i++){
            JSONObject json = filter.getJSONObject(i);
            String screen_key = json.getString("screen_key");
            String screen_value = json.getString("screen_value");
            if("material_group_id".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                material_group_id = screen_value;
            }else{
                new_filter.add(filter.get(i));
            }
        }

        // All remaining filter entries become the base query; the ownership and group conditions
        // are added on top of it.
        BasicDBObject query = mongodbUtils.changeCondition(new_filter);

        JSONArray array = new JSONArray();
        int count = 0;

        // A corp_code makes the query corp-wide and ignores user_id. If both are empty, the query
        // becomes user_id null, which MongoDB matches against documents whose user_id is null or
        // missing.
        if(StringUtils.isNotNull(corp_code)){
            query.put("corp_code",corp_code);
        }else{
            query.put("user_id",user_id);
        }

        // The dotted path matches any material whose material_group_id array holds an element with
        // this group id.
        if(StringUtils.isNotNull(material_group_id)){
            query.put("material_group_id.material_group_id", material_group_id);
        }
        // With the legacy driver, DBCursor.count() ignores skip and limit. So count is the total
        // number of matching documents, not the size of this page.
        DBCursor cursor = collection_m.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        count = cursor.count();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            // The second argument false is the is_trans_product_img flag of diposeV2, so product
            // images are left as the product service returns them.
            array.add(diposeV2(object,false));
        }
        int pages = 0;
        // Ceiling division. count 25 with page_size 10 gives 3 pages, and count 20 gives 2. A
        // page_size of 0 makes this division throw ArithmeticException.
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Lists materials reachable through the team material groups the session may see. It
     * aggregates the groups into a set of material ids, pages that set in memory, then loads each
     * material and attaches the groups (with team names) that contain it. Paging follows the
     * position of an id in the aggregated set, not a database skip.
     */
    @Override
    public DataResponse teamMaterialList(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        // teamList holds the team ids this session may read. Every group query below is limited to
        // them with $in, and it also serves as the default id list for the team-name lookup.
        BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_m = mongoTemplate.getCollection("def_material");
        DBCollection collection_tmg = mongoTemplate.getCollection("def_team_material_group");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        // Unlike materialList, filter is required here; a null filter fails on size().
        JSONArray filter = data.getJSONArray("filter");

        String material_group_id = "";
        String query_team_id = "";
        JSONArray new_filter = new JSONArray();
        for(int i=0;i<filter.size();i++){
            JSONObject json = filter.getJSONObject(i);
            String screen_key = json.getString("screen_key");
            String screen_value = json.getString("screen_value");
            if("material_group_id".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                material_group_id = screen_value;
            }else if("team_id".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                query_team_id = screen_value;
                new_filter.add(filter.get(i));
            }else{
                new_filter.add(filter.get(i));
            }
        }
        BasicDBObject query = mongodbUtils.changeCondition(new_filter);
        // Here material_group_id selects one group document by its own _id in
        // def_team_material_group. new ObjectId throws IllegalArgumentException if the value is
        // not a valid hex id.
        if(StringUtils.isNotNull(material_group_id)){
            query.put("_id", new ObjectId(material_group_id));
        }
        // put replaces any team_id key already in the query, so the team condition in force is
        // always membership in the session's team list.
        query.put("team_id",new BasicDBObject("$in",dbList));

        JSONObject param = new JSONObject();
        if(StringUtils.isNotNull(query_team_id)){
            List<String> list = new ArrayList<>();
            list.add(query_team_id);
            param.put("ids",list);
        }else{
            param.put("ids",dbList);
        }
        // The team names fetched here fill team_name on each group further down. The lookup uses
        // the single filtered team when one is given, otherwise every team in the session.
        JSONObject teams_result = teamAgent.getData(param,"/team/queryTeamsById");
        JSONArray team_array = teams_result.getJSONArray("list");

        // The constant _id "1" folds every matched group into a single output document. $addToSet
        // deduplicates material ids across groups, so a material that sits in three groups is
        // counted once. $addToSet does not guarantee element order, so page contents follow
        // whatever order the set comes back in.
        BasicDBObject group_obj = new BasicDBObject();
        group_obj.put("_id","1");
        group_obj.put("material_ids",new BasicDBObject("$addToSet","$materials.def_material_id"));

        BasicDBObject match = new BasicDBObject("$match",query);
        // $unwind emits one document per element of materials. Without it, $addToSet would collect
        // whole arrays instead of single ids.
        BasicDBObject unwind = new BasicDBObject("$unwind","$materials");
        BasicDBObject group = new BasicDBObject("$group",group_obj);

        AggregationOutput output = collection_tmg.aggregate(match,unwind,group);
        JSONArray array = new JSONArray();
        int count = 0;
        // Because of the constant group key there is at most one result, holding every distinct
        // material id that matched.
        for(DBObject dbObject:output.results()){
            JSONArray material_ids = JSONArray.parseArray(dbObject.get("material_ids").toString());
            for(int i=0;i<material_ids.size();i++){
                count++;
                // count is 1-based after the increment, so a page keeps positions
                // page_num*page_size+1 through (page_num+1)*page_size. For example, page_num 1
                // with page_size 10 keeps positions 11 to 20. Ids outside the window are only
                // counted, so count ends as the total number of distinct ids.
                if(count>page_num*page_size&&count<=(page_num+1)*page_size){
                    String material_id = material_ids.getString(i);
                    BasicDBObject basicDB = new BasicDBObject("material_id",material_id);
                    // Materials are looked up by their material_id field, not _id. An id with no
                    // material document leaves an empty slot, so a page can hold fewer than
                    // page_size entries while count still includes it.
                    DBObject object = collection_m.findOne(basicDB);
                    if(object!=null){
                        object = diposeV2(object,false);
                        // The match query is reused to find the groups containing this material.
                        // The previous iteration's material id is removed first so that only the
                        // current id applies, and the team and filter conditions still restrict
                        // which groups are returned.
                        query.remove("materials.def_material_id");
                        query.put("materials.def_material_id",material_id);
                        JSONArray groups = new JSONArray();
                        DBCursor cursor = collection_tmg.find(query);
                        while (cursor.hasNext()){
                            DBObject object1 = cursor.next();
                            object1.put("id",object1.get("_id").toString());
                            object1.removeField("_id");
                            for(int j=0;j<team_array.size();j++){
                                // team_id is compared with each team's id using equals, so the two
                                // must be of the same type. A group whose team is not in
                                // team_array gets no team_name.
                                if(object1.get("team_id").equals(team_array.getJSONObject(j).get("id"))){
                                    object1.put("team_name",team_array.getJSONObject(j).getString("name"));
                                }
                            }
                            groups.add(object1);
                        }
                        object.put("groups",groups);
                        array.add(object);
                    }
                }
            }
        }
        int pages = 0;
        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list",array);
        jsonObject.put("page_num",page_num+"");
        jsonObject.put("page_size",page_size+"");
        jsonObject.put("pages",pages+"");
        jsonObject.put("count",count+"");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Returns one active material by its ObjectId, shaped by diposeV2 and enriched by type with
     * reader counts, upload and mass-send flags, the official-account name, the sharer's profile
     * and the corp logo. When the caller passes an openId, it also writes a QrcodeScanLog for this
     * view. A missing or inactive material still returns code "0", with message null.
     */
    @Override
    public DataResponse materialDetail(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        // id must be a hex ObjectId string; new ObjectId below throws on anything else.
        String _id = data.getString("id");
        String share_user_id = data.getString("share_user_id");
        String article_id = data.getString("article_id");
        String team_id = data.getString("team_id");
        DBCollection collection = mongoTemplate.getCollection("def_material");

        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("is_active", "Y"));
        // Both conditions must hold, so a material whose is_active is not "Y" is treated as
        // absent.
        basicDBList1.add(new BasicDBObject("_id",new ObjectId(_id)));
        basicDB.put("$and",basicDBList1);
        log.info(basicDB.toJson());
        DBObject object = collection.findOne(basicDB);
        if (object != null) {
            // team_id is stored on the document before diposeV2 runs, because diposeV2 reads
            // team_id from the object to choose team-scoped product info for type "2" images.
            object.put("team_id",team_id);
            object = diposeV2(object,false);
            String material_type = object.get("material_type").toString();
            String app_id = "";
            //计算阅读总数
            if ("5".equals(material_type)) {
                // Counts distinct scanners of this material. Scan logs are grouped by
                // param.material_id, and $addToSet collects unique open_id values. For example,
                // three scans from two open ids give reader_count 2. This request's own scan log
                // is inserted further down, so it is not included in the count it returns.
                BasicDBObject query = new BasicDBObject();
                query.put("param.material_id", _id);

                BasicDBObject match = new BasicDBObject();
                match.put("$match", query);

                BasicDBObject group_obj = new BasicDBObject();
                group_obj.put("_id", "$param.material_id");
                group_obj.put("open_ids", new BasicDBObject("$addToSet", "$open_id"));

                BasicDBObject group = new BasicDBObject();
                group.put("$group", group_obj);

                int reader_count = 0;
                AggregationOutput output = mongoTemplate.getCollection("log_qrcode_scan").aggregate(match, group);
                // Grouping by a single material id yields at most one document, so this loop sets
                // reader_count at most once.
                for (DBObject object_o : output.results()) {
                    JSONArray open_ids = JSONArray.parseArray(object_o.get("open_ids").toString());
                    reader_count = open_ids.size();
                }
                object.put("reader_count", reader_count);
            }

            // Both flags start true and are then narrowed. An existing media array hides only
            // upload. No corp_code hides both. A corp record that is missing or has no app_id also
            // hides both.
            if ("6".equals(material_type)) {
                object.put("is_show_upload", true);
                object.put("is_show_mass", true);
                if (StringUtils.isNotNull(object.get("media"))) {
                    object.put("is_show_upload", false);
                }else if(StringUtils.isNull(object.get("corp_code"))){
                    object.put("is_show_upload", false);
                    object.put("is_show_mass", false);
                }else if(StringUtils.isNotNull(object.get("corp_code"))){
                    String corp_code = object.get("corp_code").toString();
                    BasicDBObject dbObject = new BasicDBObject("corp_code",corp_code);
                    DBObject corp = mongoTemplate.getCollection("def_corp").findOne(dbObject);
                    if(corp==null||StringUtils.isNull(corp.get("app_id"))){
                        object.put("is_show_upload", false);
                        object.put("is_show_mass", false);
                    }
                }
            }
            // app_id is resolved to the official account's nick_name through def_wechat_public,
            // where the key is spelled appid.
            if(StringUtils.isNotNull(object.get("app_id"))){
                app_id = object.get("app_id").toString();
                BasicDBObject query = new BasicDBObject("appid",app_id);
                DBObject wechat_public = mongoTemplate.getCollection("def_wechat_public").findOne(query);
                if(wechat_public!=null){
                    object.put("app_name",wechat_public.get("nick_name").toString());
                }
            }


            if (StringUtils.isNotNull(share_user_id)) {

                boolean flag = false;

                // The sharer's profile is attached only when userUtils returns a user with a
                // non-empty user_name.
                JSONObject user = userUtils.getUser(share_user_id);
                if(user!=null&&StringUtils.isNotNull(user.getString("user_name"))){
                        object.put("user", user);
                }

            }

            // The logo is taken only from an active corp record with a non-empty logo field.
            if(StringUtils.isNotNull(object.get("corp_code"))){
                BasicDBObject query = new BasicDBObject();
                query.put("corp_code",object.get("corp_code").toString());
                query.put("is_active","Y");
                DBObject corp = mongoTemplate.getCollection("def_corp").findOne(query);
                if(corp!=null&&StringUtils.isNotNull(corp.get("logo"))){
                    object.put("corp_logo",corp.get("logo").toString());
                }
            }
        }
        // The scan log is written only for a material that was found, and only when the payload
        // carries openId. This block reads the camelCase keys openId, appId, teamId and empId,
        // which are separate from the team_id used above for product info.
        if(object!=null&&StringUtils.isNotNull(data.getString("openId"))){
            QrcodeScanLog scanLog = new QrcodeScanLog();
            scanLog.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
            scanLog.setOpen_id(data.getString("openId"));
            scanLog.setApp_id(data.getString("appId"));
            scanLog.setTeam_id(data.getString("teamId"));
            scanLog.setUser_id(data.getString("empId"));
            scanLog.setType("material");
            JSONObject m_param = new JSONObject();
            m_param.put("material_id",_id);
            // material_name is required here; toString on a missing name throws.
            m_param.put("material_name",object.get("material_name").toString());
            m_param.put("material_type",object.get("material_type").toString());
            if(StringUtils.isNotNull(object.get("corp_code"))){
                m_param.put("corp_code",object.get("corp_code").toString());
            }
            if(StringUtils.isNotNull(article_id)){
                m_param.put("article_id",article_id);
            }
            // For type "2", brand_name is the first non-empty brand_name among the image entries,
            // which diposeV2 has already merged with product info. It stays an empty string when
            // no entry has one.
            if("2".equals(object.get("material_type").toString())){
                String brand_name = "";
                JSONArray image_url = JSONArray.parseArray(object.get("image_url").toString());
                for(int i=0;i<image_url.size();i++){
                    if(StringUtils.isNotNull(image_url.getJSONObject(i).getString("brand_name"))){
                        brand_name = image_url.getJSONObject(i).getString("brand_name");
                        break;
                    }
                }
                m_param.put("brand_name",brand_name);
            }
            scanLog.setParam(m_param);
            mongoTemplate.insert(scanLog);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", object);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Lists the session corp's active records whose app_id is set and not yet in the material's
     * media array, newest first, optionally narrowed by name. The result shows which accounts the
     * material has not been uploaded to.
     */
    public DataResponse getPublicAccount(HttpServletRequest request){
        DataResponse dataResponse = new DataResponse();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String search_value = data.getString("search_value");
        String material_id = data.getString("material_id");

        List<String> app_ids = new ArrayList<>();
        DBCollection collection = mongoTemplate.getCollection("def_material");
        BasicDBObject query_m = new BasicDBObject();
        // The material is found by its material_id field here, while pushArticles finds it by _id.
        query_m.put("material_id",material_id);
        DBObject material = collection.findOne(query_m);
        // Each media entry holds the app_id of an account the material was already uploaded to.
        // Those ids are excluded from the list below.
        if(material!=null&&material.containsField("media")&&StringUtils.isNotNull(material.get("media"))){
            JSONArray medias = JSONArray.parseArray(material.get("media").toString());
            for(int i=0;i<medias.size();i++){
                app_ids.add(medias.getJSONObject(i).getString("app_id"));
            }
        }
        BasicDBObject query = new BasicDBObject();
        if(StringUtils.isNotNull(search_value)){
            // Pattern.quote makes the search text match literally as a case-sensitive substring,
            // so characters such as "." or "*" are not treated as regex syntax.
            query.put("name",new BasicDBObject("$regex",Pattern.quote(search_value)));
        }
        query.put("corp_code",corp_code);
        query.put("is_active","Y");
        DBCursor cursor = mongoTemplate.getCollection("def_corp").find(query).sort(new BasicDBObject("created_date",-1));
        JSONArray array = new JSONArray();
        while (cursor.hasNext()){
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id",id);
            // A record without an app_id is skipped, as is one whose app_id is already in media.
            if(StringUtils.isNotNull(object.get("app_id"))&&!app_ids.contains(object.get("app_id").toString())){
                array.add(object);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list",array);
        return dataResponse.setData(jsonObject).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Uploads a material's articles to each target official account. For every app_id, an existing
     * entry in media leads to modNews (update the news in place) and a missing one leads to
     * addNews (create it and record the media id). It stops at the first failing account, and
     * accounts handled before it keep their result.
     */
    @Override
    public DataResponse pushArticles(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String _id = data.getString("material_id");
        JSONArray app_ids = data.getJSONArray("app_ids");
        DBObject object = null;
        try {
            // With no app_ids in the payload, it falls back to the session corp's own app_id. If
            // the corp has none, the loop below runs zero times and the untouched DataResponse is
            // returned.
            if(StringUtils.isNull(app_ids)){
                app_ids = new JSONArray();
                String corp_code = request.getSession().getAttribute("corp_code").toString();
                BasicDBObject dbObject = new BasicDBObject("corp_code",corp_code);
                // $ne null excludes corp records where app_id is null or missing.
                dbObject.put("app_id",new BasicDBObject("$ne",null));
                DBObject corp = mongoTemplate.getCollection("def_corp").findOne(dbObject);
                if(corp!=null&&StringUtils.isNotNull(corp.get("app_id"))){
                    app_ids.add(corp.get("app_id").toString());
                }
            }
            DBCollection collection = mongoTemplate.getCollection("def_material");
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(_id));
            log.info(query.toJson());
            object = collection.findOne(query);
            if (object != null) {
                // articles must be present; toString on a missing field throws, and the catch
                // below turns that into a FAILED response.
                JSONArray articles = JSONArray.parseArray(object.get("articles").toString());
                for(int i=0;i<app_ids.size();i++){
                    String app_id = app_ids.getString(i);
                    boolean published = false;
                    //已发布
                    if(object.containsField("media")&&StringUtils.isNotNull(object.get("media"))){
                        JSONArray medias = JSONArray.parseArray(object.get("media").toString());
                        for(int j=0;j<medias.size();j++){
                            JSONObject media = medias.getJSONObject(j);
                            // There is no break after a match, so two media entries for the same
                            // app_id each trigger a modNews call.
                            if(media.getString("app_id").equals(app_id)){
                                published = true;
                                String old_media_id = media.getString("media_id");
                                // For example, with app_ids [A, B] and media holding only A, A
                                // goes through modNews and B goes through addNews.
                                dataResponse = modNews(app_id, _id, articles,old_media_id);
                                if(!dataResponse.getStatus().equals(Status.SUCCESS)){
                                    return dataResponse;
                                }
                            }
                        }
                    }
                    if(!published){
                        //未发布
                        dataResponse = addNews(app_id, _id, articles);
                        if(!dataResponse.getStatus().equals(Status.SUCCESS)){
                            return dataResponse;
                        }
                    }
                }
                // On success this is the response of the last account processed.
                return dataResponse;
            } else {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("素材不存在");
            }
        }catch (Exception e){
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getMessage());
        }

    }
    /**
     * Creates a new news item on one official account. Each cover is uploaded as a permanent image
     * to get thumb_media_id, each inline src is rehosted through addNewsImage and rewritten in the
     * HTML, then the news is created and {app_id, media_id, media_articles} is appended to the
     * material's media. Any failed remote call returns that call's response before MongoDB is
     * touched.
     */
    private DataResponse addNews(String app_id, String material_id, JSONArray articles){
        JSONArray new_articles = new JSONArray();
        // param_img and content_obj are built once and reused for every upload. Keys from earlier
        // calls (content, url) stay in them for later ones.
        JSONObject param_img = new JSONObject();
        param_img.put("public_appid",app_id);
        JSONObject content_obj = new JSONObject();
        for(int i=0;i<articles.size();i++){
            JSONObject article = articles.getJSONObject(i);
            String cover_pic = article.getString("cover_pic");
            String title = article.getString("title");
            String content = article.getString("content");

            // A cover already on the platform's image host is not uploaded again, so the article
            // keeps whatever thumb_media_id it already carries.
            if(!cover_pic.startsWith("http://mmbiz.qpic.cn/")){
                // A relative key is stripped of its leading slash, URL-encoded and signed. For
                // example, "/img/a b.jpg" becomes "img%2Fa+b.jpg" before signing, because
                // URLEncoder also encodes "/".
                if(!cover_pic.startsWith("http")){
                    if(cover_pic.startsWith("/")){
                        cover_pic = cover_pic.substring(1,cover_pic.length());
                    }
                    cover_pic = URLEncoder.encode(cover_pic);
                    cover_pic = aliCDNUrlAuth.getAuthURLA(cover_pic);
                }
                content_obj.put("url",cover_pic);
                content_obj.put("title",title);
                param_img.put("content",content_obj);
                DataRequest dataRequest1 = new DataRequest();
                dataRequest1.setSign("");
                dataRequest1.setData(param_img);
                DataResponse response = wechatService.getData("/wechat/material/addImage",dataRequest1);
                // A failed upload returns immediately. Images uploaded earlier in this call remain
                // on the remote side, and nothing is written to def_material.
                if(!response.getStatus().equals(Status.SUCCESS)){
                    return response;
                }else{
                    log.info("/wechat/material/addImage       "+response.getData().toString());
                    String media_id = response.getData().getString("media_id");
                    article.put("thumb_media_id",media_id);
                }
            }

            // Captures the value after each src= attribute, up to the next quote character, with
            // or without surrounding quotes.
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(content);
            List<String> imgSrc = new ArrayList<String>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }

            for(int k=0;k<imgSrc.size();k++){
                String image_url = imgSrc.get(k);
                // Images already on the platform's image host keep their src and are not uploaded.
                if (!image_url.startsWith("http://mmbiz.qpic.cn/")) {
                    if (!image_url.startsWith("http")) {
                        if (image_url.startsWith("/")) {
                            image_url = image_url.substring(1, image_url.length());
                        }
                        image_url = URLEncoder.encode(image_url);
                        image_url = aliCDNUrlAuth.getAuthURLA(image_url);
                    }
                    param_img.put("url", image_url);
                    DataRequest dataRequest1 = new DataRequest();
                    dataRequest1.setSign("");
                    dataRequest1.setData(param_img);
                    DataResponse response = wechatService.getData("/wechat/material/addNewsImage", dataRequest1);
                    if (!response.getStatus().equals(Status.SUCCESS)) {
                        return response;
                    } else {
                        // String.replace rewrites every occurrence of the old src. A src that
                        // appears twice is uploaded twice, and the second replace finds nothing
                        // left to change.
                        content = content.replace(imgSrc.get(k), response.getData().getString("url"));
                    }
                }
            }
            article.put("content",content);
            // These are the caller's article objects, modified in place. A following account in
            // pushArticles therefore receives the rewritten content and the thumb_media_id set
            // here.
            new_articles.add(article);
        }
        JSONObject param = new JSONObject();
        param.put("public_appid",app_id);
        param.put("content",new_articles);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setSign("");
        dataRequest1.setData(param);
        // Creates the news item from the rewritten articles; the returned media_id identifies it
        // on that account.
        DataResponse response = wechatService.getData("/wechat/material/addNews",dataRequest1);
        if(!response.getStatus().equals(Status.SUCCESS)){
            return response;
        }
        log.info("/wechat/material/addImage      "+response.getData().toString());
        String media_id = response.getData().getString("media_id");

        JSONArray array = new JSONArray();
        JSONObject update_obj = new JSONObject();
        update_obj.put("app_id",app_id);
        update_obj.put("media_id",media_id);
        update_obj.put("media_articles",new_articles);
        array.add(update_obj);

        DBCollection collection = mongoTemplate.getCollection("def_material");
        BasicDBObject query = new BasicDBObject();
        query.put("_id",new ObjectId(material_id));
        BasicDBObject update = new BasicDBObject();
        // $push with $each appends one entry per call and does not check for an existing entry
        // with the same app_id.
        update.put("$push",new BasicDBObject("media",new BasicDBObject("$each",array)));
        collection.update(query,update);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message","发布成功");
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS)
                .setData(jsonObject);
    }
    /**
     * Updates an existing news item, identified by media_id, on one official account. It goes
     * through the same cover and inline-image rehosting as addNews, but signs keys with getAuthUrl
     * and calls modNews. Afterwards it replaces media_articles on the media entry for this app,
     * leaving that entry's media_id unchanged.
     */
    private DataResponse modNews(String app_id, String material_id, JSONArray articles,String media_id){
        JSONArray new_articles = new JSONArray();
        JSONObject param_img = new JSONObject();
        param_img.put("public_appid",app_id);
        JSONObject content_obj = new JSONObject();
        for(int i=0;i<articles.size();i++){
            JSONObject article = articles.getJSONObject(i);
            String cover_pic = article.getString("cover_pic");
            String title = article.getString("title");
            String content = article.getString("content");

            // Each call re-uploads every cover not already on the platform's image host, so
            // thumb_media_id is refreshed on every edit.
            if(!cover_pic.startsWith("http://mmbiz.qpic.cn/")) {
                if(!cover_pic.startsWith("http")){
                    if(cover_pic.startsWith("/")){
                        cover_pic = cover_pic.substring(1,cover_pic.length());
                    }
                    cover_pic = URLEncoder.encode(cover_pic);
                    cover_pic = aliCDNUrlAuth.getAuthUrl(cover_pic);
                }
                content_obj.put("url",cover_pic);
                content_obj.put("title",title);
                param_img.put("content",content_obj);
                DataRequest dataRequest1 = new DataRequest();
                dataRequest1.setSign("");
                dataRequest1.setData(param_img);
                DataResponse response = wechatService.getData("/wechat/material/addImage", dataRequest1);
                if (!response.getStatus().equals(Status.SUCCESS)) {
                    return response;
                } else {
                    log.info("/wechat/material/addImage       " + response.getData().toString());
                    String thumb_media_id = response.getData().getString("media_id");
                    article.put("thumb_media_id", thumb_media_id);
                }
            }

            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(content);
            List<String> imgSrc = new ArrayList<String>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }

            // Same rehosting as addNews. The uploaded URL replaces every occurrence of the
            // original src in the article HTML.
            for(int k=0;k<imgSrc.size();k++){
                String image_url = imgSrc.get(k);
                if (!image_url.startsWith("http://mmbiz.qpic.cn/")) {
                    if (!image_url.startsWith("http")) {
                        if (image_url.startsWith("/")) {
                            image_url = image_url.substring(1, image_url.length());
                        }
                        image_url = URLEncoder.encode(image_url);
                        image_url = aliCDNUrlAuth.getAuthUrl(image_url);
                    }
                    param_img.put("url", image_url);
                    DataRequest dataRequest1 = new DataRequest();
                    dataRequest1.setSign("");
                    dataRequest1.setData(param_img);
                    DataResponse response = wechatService.getData("/wechat/material/addNewsImage", dataRequest1);
                    if (!response.getStatus().equals(Status.SUCCESS)) {
                        return response;
                    } else {
                        content = content.replace(imgSrc.get(k), response.getData().getString("url"));
                    }
                }
            }
            article.put("content",content);
            new_articles.add(article);
        }
        JSONObject param = new JSONObject();
        param.put("public_appid",app_id);
        param.put("media_id",media_id);
        param.put("content",new_articles);
        DataRequest dataRequest1 = new DataRequest();
        dataRequest1.setSign("");
        dataRequest1.setData(param);
        // The remote edit runs first. The stored articles are updated only after it succeeds.
        DataResponse response = wechatService.getData("/wechat/material/modNews",dataRequest1);
        if(!response.getStatus().equals(Status.SUCCESS)){
            return response;
        }
        log.info("/wechat/material/modNews     "+response.getData().toString());
        DBCollection collection = mongoTemplate.getCollection("def_material");
        BasicDBObject query = new BasicDBObject();
        query.put("_id",new ObjectId(material_id));
        // Matching on media.app_id enables the positional $ below, which updates the first media
        // element whose app_id equals this app.
        query.put("media.app_id",app_id);
        BasicDBObject update = new BasicDBObject();
        update.put("$set",new BasicDBObject("media.$.media_articles",new_articles));
        collection.update(query,update);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message","发布成功");
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS)
                .setData(jsonObject);
    }

    /**
     * Mass-sends an already uploaded news item from each target official account and writes one
     * log_wx_mass record per account. It stops at the first account that has no media entry or
     * whose call throws. Accounts processed before that point have already been sent and logged.
     */
    @Override
    public DataResponse massSendArticles(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String material_id = data.getString("material_id");
        JSONArray app_ids = data.getJSONArray("app_ids");
        DBObject object = null;
        try {
            // Same fallback as pushArticles: with no app_ids, the session corp's own app_id is the
            // only target, and none at all means nothing is sent but success is still returned.
            if(StringUtils.isNull(app_ids)){
                app_ids = new JSONArray();
                BasicDBObject dbObject = new BasicDBObject("corp_code",corp_code);
                dbObject.put("app_id",new BasicDBObject("$ne",null));
                DBObject corp = mongoTemplate.getCollection("def_corp").findOne(dbObject);
                if(corp!=null&&StringUtils.isNotNull(corp.get("app_id"))){
                    app_ids.add(corp.get("app_id").toString());
                }
            }
            DBCollection collection = mongoTemplate.getCollection("def_material");
            BasicDBObject query = new BasicDBObject();
            query.put("_id", new ObjectId(material_id));
            log.info(query.toJson());
            object = collection.findOne(query);
            if (object != null) {
                // _id is dropped so that the material snapshot embedded in each log record carries
                // no _id.
                object.removeField("_id");
                // A material without any media entry has never been uploaded, so it fails at once.
                if(object.containsField("media")&&StringUtils.isNotNull(object.get("media"))){
                    for(int k=0;k<app_ids.size();k++){
                        String app_id =app_ids.getString(k);
                        JSONArray media = JSONArray.parseArray(object.get("media").toString());
                        String media_id = "";
                        for(int i=0;i<media.size();i++){
                            // The first media entry for this app supplies the media_id to send.
                            if(app_id.equals(media.getJSONObject(i).getString("app_id"))){
                                media_id = media.getJSONObject(i).getString("media_id");
                                break;
                            }
                        }
                        // An app with no media entry ends the whole request with a failure, even
                        // if earlier apps were already sent.
                        if(StringUtils.isNull(media_id)){
                            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("请先上传素材");
                        }
                        JSONObject param_del = new JSONObject();
                        param_del.put("public_appid", app_id);
                        param_del.put("media_id", media_id);
                        param_del.put("msg_type","news");
                        // is_to_all is passed as true and msg_type as news.
                        param_del.put("is_to_all",true);
                        // The returned msg_id and msg_data_id are logged as they are. Their
                        // presence is not checked before the log record is written.
                        JSONObject result = wechatAgent.getData(param_del, "/wechat/message/mass");
                        String msg_id = result.getString("msg_id");
                        String msg_data_id = result.getString("msg_data_id");
                        BasicDBObject log_wx_mass = new BasicDBObject();
                        log_wx_mass.put("msg_id",msg_id);
                        log_wx_mass.put("msg_data_id",msg_data_id);
                        log_wx_mass.put("app_id",app_id);
                        log_wx_mass.put("material_id",material_id);
                        log_wx_mass.put("material",object);
                        log_wx_mass.put("media_id",media_id);
                        log_wx_mass.put("created_date",TimeUtils.getTime(System.currentTimeMillis()));
                        log_wx_mass.put("creator",user_id);
                        log_wx_mass.put("corp_code",corp_code);
                        mongoTemplate.insert(log_wx_mass,"log_wx_mass");
                    }
                }else{
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("请先上传素材");
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message","群发成功");
                return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                        .setData(jsonObject);
            } else {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("素材不存在");
            }
        }catch (Exception e){
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getMessage());
        }

    }

    /**
     * Sets can_app_show and/or can_mini_show on many materials in one multi-update. It targets
     * either an explicit comma-separated list of material_id values or the same filter, group and
     * ownership scope as materialList. The message reports how many documents were updated.
     */
    @Override
    public DataResponse setAppShow(HttpServletRequest request) {
        DataResponse dataResponse = new DataResponse();
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        // role drives the scope choice below. Only R4000 with a non-empty corp_code updates
        // corp-wide.
        String role_type = request.getSession().getAttribute("role").toString();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String material_id = data.getString("material_id");
        JSONArray filter = data.getJSONArray("filter");
        String can_app_show = data.getString("can_app_show");
        String can_mini_show = data.getString("can_mini_show");

        DBCollection collection = mongoTemplate.getCollection("def_material");
        BasicDBObject query = new BasicDBObject();
        BasicDBObject update_obj = new BasicDBObject();
        // Whenever can_app_show is given, the update is restricted to type "6" materials,
        // including in the explicit id branch. can_mini_show has no type restriction of its own.
        if(StringUtils.isNotNull(can_app_show)){
            query.put("material_type","6");
            update_obj.put("can_app_show",can_app_show);
        }
        if(StringUtils.isNotNull(can_mini_show)){
            update_obj.put("can_mini_show",can_mini_show);
        }
        // modified_date and modifier are always set, so a request without either flag still
        // updates the matched documents.
        update_obj.put("modified_date", TimeUtils.getCurrentTimeInString());
        update_obj.put("modifier",user_id);
        BasicDBObject update = new BasicDBObject("$set",update_obj);
        try {
            if (StringUtils.isNotNull(material_id)) {
                BasicDBList dbList = new BasicDBList();
                // For example, "a,b" becomes $in [a, b] on material_id. This branch adds no owner
                // condition.
                String[] material_ids = material_id.split(",");
                for(int i=0;i<material_ids.length;i++){
                    dbList.add(material_ids[i]);
                }
                query.put("material_id", new BasicDBObject("$in",dbList));
            }else{
                String material_group_id = "";
                JSONArray new_filter = new JSONArray();
                for(int i=0;i<filter.size();i++){
                    JSONObject json = filter.getJSONObject(i);
                    String screen_key = json.getString("screen_key");
                    String screen_value = json.getString("screen_value");
                    if("material_group_id".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                        material_group_id = screen_value;
                    }else{
                        new_filter.add(filter.get(i));
                    }
                }
                // putAll copies the filter conditions in and replaces any key with the same name,
                // including the material_type set above.
                query.putAll((DBObject) mongodbUtils.changeCondition(new_filter));
                if(StringUtils.isNotNull(material_group_id)){
                    query.put("material_group_id.material_group_id", material_group_id);
                }
                if(role_type.equals("R4000")&&StringUtils.isNotNull(corp_code)){
                    query.put("corp_code",corp_code);
                }else{
                    query.put("user_id",user_id);
                }
            }
            // upsert false and multi true, so every matching document is updated and none is
            // created. getN is the number of documents affected.
            WriteResult rs = collection.update(query,update,false,true);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message","成功设置"+rs.getN()+"条");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                    .setData(jsonObject);

        }catch (Exception e){
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getMessage());
        }
    }

    /**
     * Returns every material group owned by the corp (for role R4000 with a corp_code) or by the
     * user, newest first, with _id turned into id and no paging.
     */
    @Override
    public DataResponse corpGroups(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_mg = mongoTemplate.getCollection("def_material_group");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();

        BasicDBObject query = new BasicDBObject();
        DBCursor cursor = null;
        if(role_type.equals("R4000")&&StringUtils.isNotNull(corp_code)){
            query.put("corp_code",corp_code);
        }else{
            query.put("user_id",user_id);
        }
        cursor = collection_mg.find(query).sort(new BasicDBObject("created_date", -1));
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
        return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                .setData(jsonObject);
    }

    /**
     * Pages the corp's or user's material groups, newest first. Each group gets material_count,
     * the number of materials whose material_group_id array references that group's id string.
     * This costs one count query per group on the page.
     */
    @Override
    public DataResponse corpGroupList(HttpServletRequest request) {

        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_mg = mongoTemplate.getCollection("def_material_group");
        DBCollection collection_m = mongoTemplate.getCollection("def_material");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");
        int pages = 0;
        JSONArray array = new JSONArray();
        BasicDBObject query = mongodbUtils.changeCondition(filter);
        if(role_type.equals("R4000")&&StringUtils.isNotNull(corp_code)){
            query.put("corp_code",corp_code);
        }else{
            query.put("user_id",user_id);
        }
        DBCursor cursor = collection_mg.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
        // count ignores skip and limit, so it is the total number of groups matched, used for
        // pages below.
        int count = cursor.count();
        while (cursor.hasNext()) {
            DBObject object = cursor.next();
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
            // The group id is compared as a string, matching how materials store it in
            // material_group_id.material_group_id.
            int m_count = collection_m.find(new BasicDBObject("material_group_id.material_group_id",id)).count();
            object.put("material_count",m_count);
            array.add(object);
        }

        if (count % page_size == 0) {
            pages = count / page_size;
        } else {
            pages = count / page_size + 1;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                .setData(jsonObject);
    }

    /**
     * Lists the team material groups for the session's teams, newest first, optionally narrowed to
     * one team. The list is not paged.
     */
    @Override
    public DataResponse teamGroups(HttpServletRequest request) {
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_mg = mongoTemplate.getCollection("def_material_group");
        DBCollection collection_tmg = mongoTemplate.getCollection("def_team_material_group");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();

        BasicDBObject query = new BasicDBObject();
        BasicDBList dbList = (BasicDBList) request.getSession().getAttribute("teamList");
        query.put("team_id",new BasicDBObject("$in",dbList));
        if(data.containsKey("team_id")){
            // $in and $eq sit in the same operator document, so the team must be in the session
            // list and equal to the requested id. A team outside teamList matches nothing.
            // containsKey is true even for a null value, which turns the condition into $eq null.
            query.put("team_id",new BasicDBObject("$in",dbList).append("$eq",data.getString("team_id")));
        }

        DBCursor cursor = collection_tmg.find(query).sort(new BasicDBObject("created_date", -1));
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
        return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                .setData(jsonObject);
    }


    /**
     * Posts one material to the Moments of a set of users. Recipients come from user_ids, or, when
     * that is empty, from the filter applied to the corp's users and narrowed to those currently
     * online. The posting runs on a new thread, and the method returns code "0" before any post is
     * made. Each user's outcome is written to log_wechat_moments.
     */
    @Override
    public DataResponse publishMoments(HttpServletRequest request) {

        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_u = mongoTemplate.getCollection("def_user");

        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String material_id = data.getString("material_id");
        JSONArray user_ids = data.getJSONArray("user_ids");
        JSONArray filter = data.getJSONArray("filter");

        // The material is loaded as the mapped Material entity by its material_id field. This
        // entity, not the raw document, feeds the background thread.
        Query query_m = new Query();
        query_m.addCriteria(Criteria.where("material_id").is(material_id));
        Material material = mongoTemplate.findOne(query_m,Material.class);
        if(material==null){
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("素材不存在");
        }

        String material_type = material.getMaterial_type();

        log.info("===publishMoments=====data:"+data.toString());
        // Both user_ids and filter must be present in the payload, because size() is called on
        // each. The filter is used only when no explicit user ids were given.
        if(user_ids.size()<=0&&filter.size()>0){
            user_ids = new JSONArray();
            String is_online = "";
            JSONArray new_filter = new JSONArray();
            for(int i=0;i<filter.size();i++){
                JSONObject json = filter.getJSONObject(i);
                String screen_key = json.getString("screen_key");
                String screen_value = json.getString("screen_value");
                if("status".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                    is_online = screen_value;
                }else if("address".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                    JSONArray address = JSONArray.parseArray(screen_value);
                    if(address.size()>0){
                        JSONObject screen_province = new JSONObject();
                        screen_province.put("screen_key","province");
                        screen_province.put("screen_value",address.getString(0));
                        new_filter.add(screen_province);
                        if(address.size()>1){
                            JSONObject screen_city = new JSONObject();
                            screen_city.put("screen_key","city");
                            screen_city.put("screen_value",address.getString(1));
                            new_filter.add(screen_city);
                        }
                    }
                }else{
                    new_filter.add(filter.get(i));
                }
            }
            BasicDBObject query1 = mongodbUtils.changeCondition(new_filter);
            // Selecting users by filter needs role R4000 with a corp_code; any other session fails
            // here.
            if(role_type.equals("R4000")&&StringUtils.isNotNull(corp_code)){
                query1.put("corp_code",corp_code);
                DBCursor cursor = collection_u.find(query1).sort(new BasicDBObject("created_date", -1));
                // Only users in the online list from /wxAuth/getOnlineUsers are kept. The message
                // field is cast to List<String> without a check, and each user_id is compared as a
                // string.
                JSONObject result = wechatAgent.getData(new JSONObject(),"/wxAuth/getOnlineUsers");
                List<String> online_user_ids = (List<String>)result.get("message");
                while (cursor.hasNext()) {
                    DBObject object = cursor.next();
                    String user_id = object.get("user_id").toString();
                    if(online_user_ids.contains(user_id)){
                        user_ids.add(user_id);
                    }
                }
            }else{
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
            }
        }
        log.info("===publishMoments=====user_ids:"+user_ids.size());
        // Java requires a local captured by an anonymous class to be effectively final. user_ids
        // is reassigned above, so this final copy is what the thread captures.
        JSONArray user_ids1 = user_ids;
        // Processes recipients in order. Each user gets a payload matching the material type, is
        // posted through /wxAuth/snsPublish, and gets one log entry whatever the outcome, so one
        // user's failure does not stop the others.
        Runnable snsPublishPicture = new Runnable(){
            public void run() {
                DataRequest request = new DataRequest();
                // One param object is reused for every user. Each iteration overwrites user_id and
                // the type-specific keys it sets.
                JSONObject param = new JSONObject();
                param.put("material_id",material_id);
                for(int k=0;k<user_ids1.size();k++) {
                    String user_id = user_ids1.getString(k);
                    param.put("user_id",user_id);
                    try {
                        // Type "1" is posted as plain text from material_content.
                        if ("1".equals(material_type)){
                            param.put("content", material.getMaterial_content());
                            param.put("type","text");
                        } else if ("2".equals(material_type)) {
                            param.put("type","picture");
                            param.put("content", material.getMaterial_content());
                            JSONArray pictures = new JSONArray();
                            JSONArray image_url = material.getImage_url();
                            for (int i = 0; i < image_url.size(); i++) {
                                JSONObject img_obj = image_url.getJSONObject(i);
                                String image = img_obj.getString("image_url");
                                //海报图片
                                String redirectUri = img_obj.getString("redirect_uri");
                                // An entry without redirect_uri is posted as a plain image. A
                                // stored wechat_url is reused when present. Otherwise the image
                                // key is uploaded for this user, and the returned url is saved
                                // into the matching image_url element through the positional $.
                                // The in-memory material is not reloaded, so later users in this
                                // run still upload.
                                if(StringUtils.isNull(redirectUri)){
                                    if(StringUtils.isNotNull(img_obj.getString("wechat_url"))){
                                        pictures.add(img_obj.getString("wechat_url"));
                                    }else{
                                        DataRequest dataRequest = new DataRequest();
                                        JSONObject data = new JSONObject();
                                        data.put("user_id", user_id);
                                        data.put("img_key", image);
                                        dataRequest.setData(data);
                                        DataResponse dataResponse = wechatAgent.callRest(dataRequest, "/wxAuth/snsUploadImg");
                                        if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                                            pictures.add(dataResponse.getData().getString("url"));
                                            BasicDBObject update_query = new BasicDBObject();
                                            update_query.put("material_id", material_id);
                                            update_query.put("image_url.image_url",image);
                                            BasicDBObject update_item = new BasicDBObject("image_url.$.wechat_url", dataResponse.getData().getString("url"));
                                            BasicDBObject update_data = new BasicDBObject("$set", update_item);
                                            mongoTemplate.getCollection("def_material").update(update_query, update_data);

                                        }
                                    }
                                }else{
                                    // An entry with redirect_uri is composed per user. The poster
                                    // is fetched through a signed URL, the user's mini-program
                                    // code from /share/getMpCode is drawn onto it, and the result
                                    // is encoded as JPEG and stored. The storage key, not a URL,
                                    // is what goes into pictures.
                                    String product_id = img_obj.getString("product_id");
                                    String activity_id = img_obj.getString("activity_id");
                                    image = aliCDNUrlAuth.getAuthURLA(image);
                                    InputStream bigImgIs = new URL(image).openStream();
                                    String mpCode = "";
                                    try {
                                        JSONObject mpCodeParam = new JSONObject();
                                        mpCodeParam.put("product_id",product_id);
                                        mpCodeParam.put("activity_id",activity_id);
                                        mpCodeParam.put("user_id",user_id);
                                        JSONObject mpCodeResult = userAgent.getData(mpCodeParam, "/share/getMpCode");
                                        if(mpCodeResult.containsKey("url")){
                                            mpCode = mpCodeResult.getString("url");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    InputStream smallIs = new URL(mpCode).openStream();
                                    BufferedImage smallImg = ImageIO.read(smallIs);
                                    // overlay the mini-program code onto the poster image
                                    BufferedImage buffImg = QRCodeUtil.bigImgAddSmallImgAndText(bigImgIs, smallImg, 0.0,0.0, 0.0,0.0,9);
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    ImageIO.write(buffImg, "jpg", os);
                                    InputStream is = new ByteArrayInputStream(os.toByteArray());
                                    // For example, image index 2 of material m1 under profile prod
                                    // is stored as prod/material_imgs/m1/ followed by the current
                                    // millis and _2.jpg.
                                    String name = System.currentTimeMillis() + "_" + i + ".jpg";
                                    String dirPath = active + "/material_imgs/" + material_id + "/";
                                    ossClient.passFileStrem(name, dirPath, is);
                                    String image_key = dirPath + name;
                                    pictures.add(image_key);
                                }

                            }
                            // pictures is written only when at least one image resolved.
                            if (pictures.size() > 0) {
                                param.put("pictures", pictures);
                            }
                        } else if ("5".equals(material_type)) {
                            JSONArray pictures = new JSONArray();
                            String image_url = "";
                            // Type "5" is posted as a link card. Its picture is the first stored
                            // media value, or, when media is empty, the first src in
                            // material_content. That src is uploaded for this user, its big_url is
                            // used, and media is set to a one-element array so later runs reuse
                            // it.
                            if(material.getMedia()==null||material.getMedia().size()==0){
                                String material_content = material.getMaterial_content();
                                Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(material_content);
                                if (m.find()) {
                                    image_url = m.group(1);
                                }
                                if(StringUtils.isNotNull(image_url)){
                                    DataRequest dataRequest = new DataRequest();
                                    JSONObject data = new JSONObject();
                                    data.put("user_id", user_id);
                                    data.put("img_key", image_url);
                                    dataRequest.setData(data);
                                    DataResponse dataResponse = wechatAgent.callRest(dataRequest, "/wxAuth/snsUploadImg");
                                    // If this upload fails, image_url stays the raw src and is
                                    // still sent as the picture below.
                                    if (dataResponse.getStatus().equals(Status.SUCCESS)) {
                                        image_url = dataResponse.getData().getString("big_url");
                                        BasicDBObject update_query = new BasicDBObject();
                                        update_query.put("material_id", material_id);
                                        JSONArray media = new JSONArray();
                                        media.add(image_url);
                                        BasicDBObject update_item = new BasicDBObject("media", media);
                                        BasicDBObject update_data = new BasicDBObject("$set", update_item);
                                        mongoTemplate.getCollection("def_material").update(update_query, update_data);

                                    }
                                }
                            }else{
                                image_url = material.getMedia().getString(0);
                            }
                            // The link is the stored article_url, or the share page under domain
                            // with the material id, for example the domain followed by
                            // /m/share/article.html?id=m1.
                            String material_url = material.getArticle_url()==null?domain+"/m/share/article.html?id="+material_id:material.getArticle_url();
                            String material_des = material.getMaterial_des()==null?"":material.getMaterial_des();
                            param.put("type","link");
                            param.put("content_desc",material_des);
                            param.put("url",material_url);
                            param.put("title",material.getMaterial_name());
                            if(StringUtils.isNotNull(image_url)){
                                pictures.add(image_url);
                                param.put("pictures",pictures);
                            }
                        }

                        request.setData(param);
                        request.setSign("");
                        // Failure entries store the material snapshot and the remote message.
                        // Success entries store the response data as content, which
                        // wechatMomentsDel later reads to find data.id for removal.
                        DataResponse response = wechatAgent.callRest(request, "/wxAuth/snsPublish");
                        if(!response.getStatus().equals(Status.SUCCESS)){
                            LogWechatMoments logWechatMoments = new LogWechatMoments();
                            logWechatMoments.setCreator(user_id);
                            logWechatMoments.setUser_id(user_id);
                            logWechatMoments.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                            logWechatMoments.setMaterial_id(material_id);
                            logWechatMoments.setMaterial(material);
                            logWechatMoments.setMaterial_type(material_type);
                            logWechatMoments.setStatus("FAILED");
                            logWechatMoments.setFail_reason(response.getMsg());
                            mongoTemplate.insert(logWechatMoments);
                        }else{
                            LogWechatMoments logWechatMoments = new LogWechatMoments();
                            logWechatMoments.setCreator(user_id);
                            logWechatMoments.setUser_id(user_id);
                            logWechatMoments.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                            logWechatMoments.setMaterial_id(material_id);
                            logWechatMoments.setMaterial_type(material_type);
                            logWechatMoments.setStatus("SUCCESS");
                            logWechatMoments.setContent(response.getData());
                            mongoTemplate.insert(logWechatMoments);
                        }
                    } catch (Exception e) {
                        LogWechatMoments logWechatMoments = new LogWechatMoments();
                        logWechatMoments.setCreator(user_id);
                        logWechatMoments.setUser_id(user_id);
                        logWechatMoments.setCreated_time(TimeUtils.getTime(System.currentTimeMillis()));
                        logWechatMoments.setMaterial_id(material_id);
                        logWechatMoments.setMaterial(material);
                        logWechatMoments.setMaterial_type(material_type);
                        logWechatMoments.setStatus("FAILED");
                        logWechatMoments.setFail_reason(e.getMessage());
                        mongoTemplate.insert(logWechatMoments);
                    }
                }
            }
        };
        // The thread is not joined, so the response below reports only that the work was started.
        // Results appear in log_wechat_moments.
        try {
            Thread thread = new Thread(snsPublishPicture);
            thread.start();
        } catch (Exception e1) {
            log.error("set message error:" + e1.getLocalizedMessage(), e1);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message","操作成功");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Pages Moments log entries for the corp's users, newest first. It filters by user name and
     * material text, and attaches the current user name and the current diposeV2-shaped material
     * to each entry. Only role R4000 with a corp_code may list; other sessions fail.
     */
    @Override
    public DataResponse wechatMomentsList(HttpServletRequest request) {
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_l = mongoTemplate.getCollection("log_wechat_moments");
        DBCollection collection_u = mongoTemplate.getCollection("def_user");
        DBCollection collection_m = mongoTemplate.getCollection("def_material");
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        JSONArray filter = data.getJSONArray("filter");

        String user_name = "";
        String material_content = "";
        JSONArray new_filter = new JSONArray();
        for(int i=0;i<filter.size();i++){
            JSONObject json = filter.getJSONObject(i);
            String screen_key = json.getString("screen_key");
            String screen_value = json.getString("screen_value");
            // user_name and material_content are handled here rather than by changeCondition,
            // because they need a user lookup and a regex on the embedded snapshot.
            if("user_name".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                user_name = screen_value;
            }else if("material_content".equals(screen_key)&&StringUtils.isNotNull(screen_value)){
                material_content = screen_value;
            }else {
                new_filter.add(filter.get(i));
            }
        }
        BasicDBObject query = mongodbUtils.changeCondition(new_filter);
        if(role_type.equals("R4000")&&StringUtils.isNotNull(corp_code)){
            BasicDBList list_u = new BasicDBList();
            BasicDBObject dbObject = new BasicDBObject("corp_code",corp_code);
            if(StringUtils.isNotNull(user_name)){
                // The user name is matched as a literal substring, and only corp users whose name
                // matches contribute their ids to the $in list.
                dbObject.put("user_name",new BasicDBObject("$regex",Pattern.quote(user_name)));
            }
            DBCursor cursor_u = collection_u.find(dbObject);
            while (cursor_u.hasNext()){
                list_u.add(cursor_u.next().get("user_id").toString());
            }
            query.put("user_id",new BasicDBObject("$in",list_u));
            if(StringUtils.isNotNull(material_content)){
                // This matches the material snapshot stored in the log entry. In publishMoments
                // only failure entries are given a snapshot, so entries without one never match a
                // content filter.
                query.put("material.material_content",new BasicDBObject("$regex",Pattern.quote(material_content)));
            }
            // Sorted by created_time, the field publishMoments writes, with the same zero-based
            // skip as the other lists. count ignores skip and limit.
            DBCursor cursor = collection_l.find(query).sort(new BasicDBObject("created_time", -1)).skip(page_num * page_size).limit(page_size);

            int count = cursor.count();
            int pages = 0;
            if (count % page_size == 0) {
                pages = count / page_size;
            } else {
                pages = count / page_size + 1;
            }
            JSONArray array = new JSONArray();
            while (cursor.hasNext()) {
                DBObject object = cursor.next();
                String id = object.get("_id").toString();
                object.removeField("_id");
                object.put("id", id);
                // user_name defaults to an empty string and is overwritten, together with
                // creator_name, only when the profile has a non-empty name.
                object.put("user_name","");
                String user_id = object.get("user_id").toString();
                JSONObject user = userUtils.getUser(user_id);
                if(user!=null&&StringUtils.isNotNull(user.getString("user_name"))){
                    object.put("creator_name",user.getString("user_name"));
                    object.put("user_name",user.getString("user_name"));
                }
                String material_id = object.get("material_id").toString();
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("material_id",material_id);
                // When the material still exists, its current shaped document replaces the stored
                // snapshot. Otherwise the entry keeps its snapshot, or has none.
                DBObject material = collection_m.findOne(basicDBObject);
                if(material!=null){
                    material = diposeV2(material,false);
                    object.put("material",material);
                }
                array.add(object);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("list", array);
            jsonObject.put("page_num", page_num + "");
            jsonObject.put("page_size", page_size + "");
            jsonObject.put("pages", pages + "");
            jsonObject.put("count", count + "");
            return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                    .setData(jsonObject);
        }else{
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
        }
    }

    /**
     * Deletes Moments log entries by id, limited to the corp's users for role R4000 with a
     * corp_code, or otherwise to the caller. For SUCCESS entries the Moments post is first removed
     * remotely. The message reports how many entries were removed, and the request fails only if
     * none were.
     */
    @Override
    public DataResponse wechatMomentsDel(HttpServletRequest request) {
        String login_user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        String role_type = request.getSession().getAttribute("role").toString();
        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);

        JSONObject data = dataRequest.getData();
        JSONArray ids = data.getJSONArray("ids");
        log.info(data.toString());
        try {
            DBCollection collection = mongoTemplate.getCollection("log_wechat_moments");
            BasicDBObject query = new BasicDBObject();
            BasicDBList list_u = new BasicDBList();
            // list_u bounds which entries may be deleted. Every findOne and remove below carries
            // this user_id $in condition.
            if(role_type.equals("R4000")&&StringUtils.isNotNull(corp_code)){
                DBCursor cursor_u = mongoTemplate.getCollection("def_user").find(new BasicDBObject("corp_code",corp_code));
                while (cursor_u.hasNext()){
                    list_u.add(cursor_u.next().get("user_id").toString());
                }
            }else{
                list_u.add(login_user_id);
            }
            query.put("user_id",new BasicDBObject("$in",list_u));
            String errmsg = "";
            int success_count = 0;
            for(int i=0;i<ids.size();i++){
                JSONObject id_obj = ids.getJSONObject(i);
                String id = id_obj.getString("id");
                String user_id = id_obj.getString("user_id");
                // The same query object is reused, with only _id replaced per entry, so the scope
                // condition stays in force for every id.
                query.put("_id", new ObjectId(id));
                DBObject object = collection.findOne(query);
                // An id that is not found within scope is skipped without counting or setting an
                // error message.
                if(object!=null){
                    if(object.get("status").equals("SUCCESS")){
                        // content is the response data saved by publishMoments on success, and
                        // data.id inside it identifies the remote post. The user_id sent here is
                        // taken from the request item, not from the log entry.
                        String content_id = JSONObject.parseObject(object.get("content").toString()).getJSONObject("data").getString("id");
                        DataRequest dataRequest1 = new DataRequest();
                        JSONObject param = new JSONObject();
                        param.put("content_id",content_id);
                        param.put("user_id",user_id);
                        dataRequest1.setData(param);
                        dataRequest1.setSign("");
                        DataResponse response = wechatAgent.callRest(dataRequest1,"/wxAuth/snsRemove");
                        log.info(response.toString());
                        // A failed remote removal ends the request at once, and entries deleted
                        // earlier in the loop stay deleted.
                        if(!response.getStatus().equals(Status.SUCCESS)){
                            return response;
                        }
                    }
                    WriteResult writeResult = collection.remove(query);
                    if (writeResult.getN() > 0) {//存在删除成功情况
                        success_count++;
                    } else {
                        errmsg = "删除失败";
                    }
                }

            }
            // If no entry was found at all, success_count is 0 and errmsg is still empty, so the
            // failure carries an empty message.
            if (success_count > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message","已成功删除" + success_count + "条");
                return dataResponse.setCode("0").setStatus(Status.SUCCESS)
                        .setData(jsonObject);
            } else {
                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(errmsg);
            }
        }catch (Exception e){
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg(e.getMessage());
        }
    }

    /**
     * Shapes a material document in place and returns the same object. _id becomes id, and
     * relative image keys are signed by type: type "2" image_url entries, the type "4"
     * material_all_url, src values in type "5" material_content, and type "6" covers and inline
     * images. Unlike diposeV2, type "2" images are enriched by one call over the whole array.
     * material_type must be present, because toString on a missing value throws.
     */
    @Override
    public DBObject dipose(DBObject object) {
        if(object.containsField("_id")){
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
        }

        String team_id = "";
        String share_user_id = "";
        if (StringUtils.isNotNull(object.get("team_id"))) {
            team_id = object.get("team_id").toString();
        }
        if (StringUtils.isNotNull(object.get("share_user_id"))) {
            share_user_id = object.get("share_user_id").toString();
        }

        String material_type = object.get("material_type").toString();
        if ("2".equals(material_type)&&StringUtils.isNotNull(object.get("image_url"))) {
            JSONArray image_array = JSONArray.parseArray(object.get("image_url").toString());
            for (int i = 0; i < image_array.size(); i++) {
                JSONObject image_obj = image_array.getJSONObject(i);
                String image_url = image_obj.getString("image_url");
                // Absolute http or https URLs are left alone. Relative keys lose their leading
                // slash and are URL-encoded before signing, so "/a/b.jpg" is signed as
                // "a%2Fb.jpg".
                if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                    if(image_url.startsWith("/")){
                        image_url = image_url.substring(1,image_url.length());
                    }
                    image_url = URLEncoder.encode(image_url);
                    image_url = aliCDNUrlAuth.getAuthUrl(image_url);
                }
                image_obj.put("image_url",image_url);
            }

            // team_id and share_user_id, read from the object above, choose the team-scoped
            // product lookup. The false argument and the empty string are passed through as they
            // are.
            if (StringUtils.isNotNull(team_id)) {
                image_array = productManagementService.getTeamProductsInfo(image_array, team_id, share_user_id,false,"");
            } else {
                image_array = productManagementService.getProductsInfo(image_array,false);
            }
            object.put("image_url", image_array);


        } else if ("4".equals(material_type)&&StringUtils.isNotNull(object.get("material_all_url"))) {
            String image_url = object.get("material_all_url").toString();
            if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                if(image_url.startsWith("/")){
                    image_url = image_url.substring(1,image_url.length());
                }
                image_url = URLEncoder.encode(image_url);
                image_url = aliCDNUrlAuth.getAuthUrl(image_url);
            }
            object.put("material_all_url", image_url);
        }else if("5".equals(material_type)){
            // Type "5" requires material_content; a missing value throws on toString.
            String material_content = object.get("material_content").toString();
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(material_content);
            List<String> imgSrc = new ArrayList<String>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            for(int i=0;i<imgSrc.size();i++){
                String image_url = imgSrc.get(i);
                if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                    if(image_url.startsWith("/")){
                        image_url = image_url.substring(1,image_url.length());
                    }
                    image_url = URLEncoder.encode(image_url);
                    image_url = aliCDNUrlAuth.getAuthUrl(image_url);
                }
                // replace swaps every occurrence of the original src for the signed URL.
                material_content = material_content.replace(imgSrc.get(i),image_url);
            }
            object.put("material_content",material_content);
        }else if("6".equals(material_type)){
            // Type "6" requires an articles field. Each article's cover and each inline src are
            // signed the same way as above.
            JSONArray articles = JSONArray.parseArray(object.get("articles").toString());
            for(int i=0;i<articles.size();i++){
                JSONObject article = articles.getJSONObject(i);
                String cover_pic = article.getString("cover_pic");
                if(StringUtils.isNotNull(cover_pic)&&!cover_pic.startsWith("http")){
                    if(cover_pic.startsWith("/")){
                        cover_pic = cover_pic.substring(1,cover_pic.length());
                    }
                    cover_pic = URLEncoder.encode(cover_pic);
                    cover_pic = aliCDNUrlAuth.getAuthUrl(cover_pic);
                }
                article.put("cover_pic",cover_pic);
                String content = article.getString("content");
                Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(content);
                List<String> imgSrc = new ArrayList<String>();
                while (m.find()) {
                    imgSrc.add(m.group(1));
                }
                for(int k=0;k<imgSrc.size();k++){
                    String image_url = imgSrc.get(k);
                    if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                        if(image_url.startsWith("/")){
                            image_url = image_url.substring(1,image_url.length());
                        }
                        image_url = URLEncoder.encode(image_url);
                        image_url = aliCDNUrlAuth.getAuthUrl(image_url);
                    }
                    content = content.replace(imgSrc.get(k),image_url);
                }
                article.put("content",content);
            }
            object.put("articles",articles);
        }
        return object;

    }

    /*
    * is_trans_product_img:是否转换商品图片 true:是
    * */
    @Override
    public DBObject diposeV2(DBObject object,boolean is_trans_product_img) {
        // Same shaping as dipose, but type "2" products are resolved per image entry. With a
        // team_id on the object, each entry gets team product info for that team and sharer.
        // Without one, the entry's own team_id is removed and plain product info is used. Keys
        // from the product info overwrite same-named keys on the entry. When no info comes back,
        // product_id, product_name and sku_no are removed, so the entry shows as a plain image.
        if(object.containsField("_id")){
            String id = object.get("_id").toString();
            object.removeField("_id");
            object.put("id", id);
        }

        String team_id = "";
        String share_user_id = "";
        if (StringUtils.isNotNull(object.get("team_id"))) {
            team_id = object.get("team_id").toString();
        }
        if (StringUtils.isNotNull(object.get("share_user_id"))) {
            share_user_id = object.get("share_user_id").toString();
        }

        String material_type = object.get("material_type").toString();
        if ("2".equals(material_type)&&StringUtils.isNotNull(object.get("image_url"))) {
            JSONArray image_array = JSONArray.parseArray(object.get("image_url").toString());
            for (int i = 0; i < image_array.size(); i++) {
                JSONObject image_obj = image_array.getJSONObject(i);
                String image_url = image_obj.getString("image_url");
                // Only relative keys are signed. For example, "/p/x.png" is signed as "p%2Fx.png",
                // and an "https" URL passes through unchanged.
                if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                    if(image_url.startsWith("/")){
                        image_url = image_url.substring(1,image_url.length());
                    }
                    image_url = URLEncoder.encode(image_url);
                    image_url = aliCDNUrlAuth.getAuthUrl(image_url);
                }
                image_obj.put("image_url",image_url);
                // Entries without a product_id skip the product lookup and keep only their signed
                // image_url.
                if(StringUtils.isNotNull(image_obj.getString("product_id"))){
                    String product_id = image_obj.getString("product_id");
                    JSONObject product_info  = null;
                    if (StringUtils.isNotNull(team_id)) {
                        product_info = productManagementService.getTeamProductInfo(product_id, team_id, share_user_id,is_trans_product_img,"");
                    } else {
                        image_obj.remove("team_id");
                        product_info = productManagementService.getProductInfo(product_id,is_trans_product_img);
                    }
                    // putAll lets product info fields overwrite fields of the image entry, such as
                    // product_name.
                    if(product_info!=null){
                        image_obj.putAll(product_info);
                    }else{
                        image_obj.remove("product_id");
                        image_obj.remove("product_name");
                        image_obj.remove("sku_no");
                    }

                }
            }
            object.put("image_url", image_array);


        } else if ("4".equals(material_type)&&StringUtils.isNotNull(object.get("material_all_url"))) {
            String image_url = object.get("material_all_url").toString();
            if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                if(image_url.startsWith("/")){
                    image_url = image_url.substring(1,image_url.length());
                }
                image_url = URLEncoder.encode(image_url);
                image_url = aliCDNUrlAuth.getAuthUrl(image_url);
            }
            object.put("material_all_url", image_url);
        }else if("5".equals(material_type)){
            String material_content = object.get("material_content").toString();
            // Every src in the type "5" HTML is collected first and then replaced, so a src that
            // appears twice is signed twice but already rewritten by the first replace.
            Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(material_content);
            List<String> imgSrc = new ArrayList<String>();
            while (m.find()) {
                imgSrc.add(m.group(1));
            }
            for(int i=0;i<imgSrc.size();i++){
                String image_url = imgSrc.get(i);
                if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                    if(image_url.startsWith("/")){
                        image_url = image_url.substring(1,image_url.length());
                    }
                    image_url = URLEncoder.encode(image_url);
                    image_url = aliCDNUrlAuth.getAuthUrl(image_url);
                }
                material_content = material_content.replace(imgSrc.get(i),image_url);
            }
            object.put("material_content",material_content);
        }else if("6".equals(material_type)){
            // Type "6" requires articles. Covers and inline images are signed with the same rule,
            // and the modified article objects are written back as the articles field.
            JSONArray articles = JSONArray.parseArray(object.get("articles").toString());
            for(int i=0;i<articles.size();i++){
                JSONObject article = articles.getJSONObject(i);
                String cover_pic = article.getString("cover_pic");
                if(StringUtils.isNotNull(cover_pic)&&!cover_pic.startsWith("http")){
                    if(cover_pic.startsWith("/")){
                        cover_pic = cover_pic.substring(1,cover_pic.length());
                    }
                    cover_pic = URLEncoder.encode(cover_pic);
                    cover_pic = aliCDNUrlAuth.getAuthUrl(cover_pic);
                }
                article.put("cover_pic",cover_pic);
                String content = article.getString("content");
                Matcher m = Pattern.compile("\\bsrc\\b\\s*=\\s*[\\'\\\"]?([^\\'\\\"]*)[\\'\\\"]?").matcher(content);
                List<String> imgSrc = new ArrayList<String>();
                while (m.find()) {
                    imgSrc.add(m.group(1));
                }
                for(int k=0;k<imgSrc.size();k++){
                    String image_url = imgSrc.get(k);
                    if(StringUtils.isNotNull(image_url)&&!image_url.startsWith("http")){
                        if(image_url.startsWith("/")){
                            image_url = image_url.substring(1,image_url.length());
                        }
                        image_url = URLEncoder.encode(image_url);
                        image_url = aliCDNUrlAuth.getAuthUrl(image_url);
                    }
                    content = content.replace(imgSrc.get(k),image_url);
                }
                article.put("content",content);
            }
            object.put("articles",articles);
        }
        return object;
    }

}
