/*
 * Serves the mini program's material pages: it records and removes a user's like ("praise") and
 * favorite marks, and builds the paged favorites list, the paged home list and a single material's
 * detail. Marks live in def_material_collection and materials in def_material. Each of the three
 * read methods enriches a material with its uploader's name and signed avatar URL, its company
 * name from def_corp, a live like count from getPraiseCount, and the caller's own is_favorite and
 * is_praise flags. List paging is zero-based, and the reported totals come from the unpaged match
 * count.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.data.MaterialCollection;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MaterialManagementService;
import kr.soltadex.mini.service.MiniMaterialService;
import kr.soltadex.mini.service.MiniVipService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.mini.service.common.TeamUtils;
import kr.soltadex.mini.service.common.UserUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class MiniMaterialServiceImpl implements MiniMaterialService{

    private static final Logger log = LoggerFactory.getLogger(MiniMaterialServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;
    @Autowired
    MaterialManagementService materialManagementService;
    @Autowired
    UserUtils userUtils;
    @Autowired
    TeamUtils teamUtils;
    @Autowired
    MiniVipService miniVipService;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Maps every field of the request data onto a MaterialCollection by name through fastjson,
     * stamps created_date on the server side and inserts it. No existing mark is looked up first,
     * so calling this twice stores two records; for type praise that raises getPraiseCount by two.
     * Only a praise reply carries the count.
     */
    public DataResponse collectMaterial(DataRequest dataRequest){
        JSONObject data = dataRequest.getData();
        String mini_openid = data.getString("mini_openid");
        String type = data.getString("type");
        String material_id = data.getString("material_id");
        String source = data.getString("source");
        String share_user_id = data.getString("share_user_id");

        MaterialCollection collection = JSON.parseObject(data.toString(),MaterialCollection.class);
        collection.setCreated_date(TimeUtils.getCurrentTimeInString());
        mongoTemplate.insert(collection);

        DataResponse dataResponse = new DataResponse();
        JSONObject data1 = new JSONObject();

        if("praise".equals(type)){
            data1.put("message","已点赞");
            // Counted after the insert, so the reply already includes the new mark.
            data1.put("praise_count",getPraiseCount(material_id));
        }else{
            data1.put("message","已收藏");
        }
        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Deletes every active mark of the given type that this openid holds on the material, so
     * duplicates from repeated collectMaterial calls all go at once. Matching nothing is not an
     * error. The reply carries the praise count whichever type was removed.
     */
    public DataResponse cancelCollectMaterial(DataRequest dataRequest){
        JSONObject data = dataRequest.getData();
        String mini_openid = data.getString("mini_openid");
        String type = data.getString("type");
        String material_id = data.getString("material_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("mini_openid").is(mini_openid).and("material_id").is(material_id).and("is_active").is("Y").and("type").is(type));
        mongoTemplate.remove(query,MaterialCollection.class);
        DataResponse dataResponse = new DataResponse();
        JSONObject data1 = new JSONObject();
        data1.put("message","已成功取消");
        data1.put("praise_count",getPraiseCount(material_id));
        return dataResponse.setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 我的收藏
     * @param dataRequest
     * @return
     */
    public DataResponse favorites(DataRequest dataRequest){
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_m = mongoTemplate.getCollection("def_material");
        DBCollection collection_mc = mongoTemplate.getCollection("def_material_collection");
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String mini_openid = data.getString("mini_openid");
        String type = data.getString("type");

        BasicDBObject query = new BasicDBObject("mini_openid",mini_openid);
        query.put("is_active","Y");
        query.put("type",type);

        JSONArray array = new JSONArray();
        // Pages over the caller's own active marks of one type, newest first. page_num is
        // zero-based: page_num 2 with page_size 10 skips 20 records and returns up to 10.
        DBCursor cursor = collection_mc.find(query)
                .sort(new BasicDBObject("created_date", -1))
                .skip(page_num*page_size).limit(page_size);
        // The legacy DBCursor.count() ignores skip and limit, so count is the total number of
        // matching marks, not the size of this page.
        int count = cursor.count();
        BasicDBObject query_m = null;
        while (cursor.hasNext()){
            DBObject object_mc = cursor.next();

            String material_id = object_mc.get("material_id").toString();

            //取得材料信息
            query_m = new BasicDBObject("material_id",material_id);
            // A mark whose material no longer exists is still listed, but without material_info,
            // user_name, head_img or corp_name. It still gets the like count and the flags below.
            DBObject object_m = collection_m.findOne(query_m);
            if(object_m != null){
                object_m = materialManagementService.diposeV2(object_m,false);

                String user_name = "";
                String head_img = "";
                if(StringUtils.isNotNull(object_m.get("user_id"))){
                    String user_id = object_m.get("user_id").toString();
                    JSONObject user = userUtils.getUser(user_id);
                    if(user != null){
                        user_name = user.getString("user_name");
                        head_img = user.getString("head_img");
                        // A stored path that is not an absolute URL loses one leading slash and is
                        // URL-encoded before signing, so "/img/a.png" becomes "img%2Fa.png".
                        // Values starting with http are signed as they are.
                        if(!head_img.startsWith("http")){
                            if(head_img.startsWith("/")){
                                head_img = URLEncoder.encode(head_img.substring(1,head_img.length()));
                                head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                            }else{
                                head_img = URLEncoder.encode(head_img);
                                head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                            }
                        }else{
                            head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                        }
                    }
                }
                // Both keys are set even when no user is found, so the client always sees them,
                // empty by default.
                object_mc.put("user_name",user_name);
                object_mc.put("head_img",head_img);
                String corp_name = "";
                if(StringUtils.isNotNull(object_m.get("corp_code"))){
                    String corp_code = object_m.get("corp_code").toString();
                    DBObject object1 = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("corp_code",corp_code));
                    if(object1 != null && StringUtils.isNotNull(object1.get("corp_name"))){
                        corp_name = object1.get("corp_name").toString();
                    }
                }
                object_mc.put("corp_name",corp_name);
                object_mc.put("material_info",object_m);
            }

            // Counts praise records from all users, independent of the caller.
            object_mc.put("praise_count",getPraiseCount(material_id));

            boolean is_favorite = false;
            boolean is_praise = false;
            // Looks at every mark this openid has on the material, with no is_active or type
            // filter. A favorites item therefore also shows whether it is praised, and vice versa.
            query_m = new BasicDBObject("material_id",material_id);
            query_m.put("mini_openid",mini_openid);
            DBCursor cursor_m = collection_mc.find(query_m);
            while (cursor_m.hasNext()){
                String type1 = cursor_m.next().get("type").toString();
                if("favorite".equals(type1)){
                    is_favorite = true;
                }
                if("praise".equals(type1)){
                    is_praise = true;
                }
            }
            object_mc.put("is_favorite",is_favorite);
            object_mc.put("is_praise",is_praise);
            array.add(object_mc);
        }

        // Ceiling division: count 23 with page_size 10 gives 23 / 10 = 2 plus 1 for the remainder,
        // so 3 pages; count 20 gives exactly 2.
        int pages = 0;
        if(count % page_size == 0){
            pages = count / page_size;
        }else{
            pages = count / page_size + 1;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("list",array);
        // Paging values are returned as strings.
        jsonObject.put("page_num",page_num+"");
        jsonObject.put("page_size",page_size+"");
        jsonObject.put("pages",pages+"");
        jsonObject.put("count",count+"");

        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * 首页列表
     * @param dataRequest
     * @return
     */
    public DataResponse homePage(DataRequest dataRequest){
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_m = mongoTemplate.getCollection("def_material");
        DBCollection collection_mc = mongoTemplate.getCollection("def_material_collection");
        JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String search_value = data.getString("search_value");
        String mini_appid = data.getString("mini_appid");
        String mini_openid = data.getString("mini_openid");

        // Only active materials flagged for mini program display are listed.
        BasicDBObject query = new BasicDBObject();
        query.put("is_active","Y");
        query.put("can_mini_show","Y");
        // When the mini app is tied to a company, the list is limited to that company and its name
        // is looked up once for all rows. Otherwise no corp_code filter is added and names are
        // resolved per row below.
        String corp_code = miniVipService.getMiniCorp(mini_appid);
        String corp_name = "";
        if(StringUtils.isNotNull(corp_code)){
            query.put("corp_code",corp_code);
            DBObject object1 = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("corp_code",corp_code));
            if(object1 != null && StringUtils.isNotNull(object1.get("corp_name"))){
                corp_name = object1.get("corp_name").toString();
            }
        }
        // The regex has no options, so it is a case-sensitive match anywhere in material_name; a
        // search value of a.b matches only the literal text a.b.
        if(StringUtils.isNotNull(search_value)){
            // 按字面匹配搜索词
            query.put("material_name",new BasicDBObject("$regex",Pattern.quote(search_value)));
        }

        JSONArray array = new JSONArray();
        // Same zero-based paging and total count as favorites, here over def_material itself.
        DBCursor cursor = collection_m.find(query)
                .sort(new BasicDBObject("created_date", -1))
                .skip(page_num*page_size).limit(page_size);
        int count = cursor.count();
        BasicDBObject query_m = null;
        while (cursor.hasNext()){
            DBObject object = cursor.next();

            String material_id = object.get("material_id").toString();

            object = materialManagementService.diposeV2(object,false);

            String user_name = "";
            String head_img = "";
            if(StringUtils.isNotNull(object.get("user_id"))){
                String user_id = object.get("user_id").toString();
                JSONObject user = userUtils.getUser(user_id);
                if(user != null){
                    user_name = user.getString("user_name");
                    head_img = user.getString("head_img");
                    // Same avatar handling as in favorites: a relative path loses one leading
                    // slash and is URL-encoded before signing.
                    if(!head_img.startsWith("http")){
                        if(head_img.startsWith("/")){
                            head_img = URLEncoder.encode(head_img.substring(1,head_img.length()));
                            head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                        }else{
                            head_img = URLEncoder.encode(head_img);
                            head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                        }
                    }else{
                        head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                    }
                }
            }
            object.put("user_name",user_name);
            object.put("head_img",head_img);

            // 小程序未绑定企业时，按每条素材的企业取名称
            if(!query.containsField("corp_code")){
                // Reset for each row so a row without corp_code does not inherit the previous
                // row's name. Reassigning corp_code here does not change the filter, because query
                // was already built with its own value.
                corp_name = "";
                if(StringUtils.isNotNull(object.get("corp_code"))){
                    corp_code = object.get("corp_code").toString();
                    DBObject object1 = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("corp_code",corp_code));
                    if(object1 != null && StringUtils.isNotNull(object1.get("corp_name"))){
                        corp_name = object1.get("corp_name").toString();
                    }
                }
            }
            object.put("corp_name",corp_name);

            object.put("praise_count",getPraiseCount(material_id));

            boolean is_favorite = false;
            boolean is_praise = false;
            // Flags reflect any mark by this openid on the material, active or not.
            query_m = new BasicDBObject("material_id",material_id);
            query_m.put("mini_openid",mini_openid);
            DBCursor cursor_m = collection_mc.find(query_m);
            while (cursor_m.hasNext()){
                String type = cursor_m.next().get("type").toString();
                if("favorite".equals(type)){
                    is_favorite = true;
                }
                if("praise".equals(type)){
                    is_praise = true;
                }
            }
            object.put("is_favorite",is_favorite);
            object.put("is_praise",is_praise);
            array.add(object);
        }

        int pages = 0;
        if(count % page_size == 0){
            pages = count / page_size;
        }else{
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
     * 材料详情
     * @param dataRequest
     * @return
     */
    public DataResponse materialDetail(DataRequest dataRequest){
        DataResponse dataResponse = new DataResponse();
        DBCollection collection_m = mongoTemplate.getCollection("def_material");
        DBCollection collection_mc = mongoTemplate.getCollection("def_material_collection");
        JSONObject data = dataRequest.getData();
        // The request's id is matched against material_id, not the document _id.
        String id = data.getString("id");
        String mini_openid = data.getString("mini_openid");

        BasicDBObject query = new BasicDBObject();
        query.put("material_id",id);

        DBObject object = collection_m.findOne(query);
        BasicDBObject query_m = null;
        // When no material matches, message is null in a reply that still reports success with
        // code 0.
        if(object != null){
            String material_id = object.get("material_id").toString();
            String corp_name = "";
            String team_id = "";
            if(StringUtils.isNotNull(object.get("corp_code"))){
                String corp_code = object.get("corp_code").toString();
                DBObject object1 = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("corp_code",corp_code));
                if(object1 != null && StringUtils.isNotNull(object1.get("corp_name"))){
                    corp_name = object1.get("corp_name").toString();
                }
                // team_id is the first entry getCorpTeams returns for the company with "Y", or
                // blank when it returns none.
                List<String> teams = teamUtils.getCorpTeams(corp_code,"Y");
                if(teams.size() > 0){
                    team_id = teams.get(0);
                }
            }
            // corp_name and team_id are added before diposeV2, which here is called with true,
            // while the list methods pass false.
            object.put("corp_name",corp_name);
            object.put("team_id",team_id);
            System.out.println(team_id);
            object = materialManagementService.diposeV2(object,true);

            String user_name = "";
            String head_img = "";
            if(StringUtils.isNotNull(object.get("user_id"))){
                String user_id = object.get("user_id").toString();
                JSONObject user = userUtils.getUser(user_id);
                if(user != null){
                    user_name = user.getString("user_name");
                    head_img = user.getString("head_img");
                    // Same avatar handling as the list methods.
                    if(!head_img.startsWith("http")){
                        if(head_img.startsWith("/")){
                            head_img = URLEncoder.encode(head_img.substring(1,head_img.length()));
                            head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                        }else{
                            head_img = URLEncoder.encode(head_img);
                            head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                        }
                    }else{
                        head_img = aliCDNUrlAuth.getAuthURLA(head_img);
                    }
                }
            }
            object.put("user_name",user_name);
            object.put("head_img",head_img);

            object.put("praise_count",getPraiseCount(material_id));

            boolean is_favorite = false;
            boolean is_praise = false;
            query_m = new BasicDBObject("material_id",material_id);
            query_m.put("mini_openid",mini_openid);
            DBCursor cursor_m = collection_mc.find(query_m);
            while (cursor_m.hasNext()){
                String type = cursor_m.next().get("type").toString();
                if("favorite".equals(type)){
                    is_favorite = true;
                }
                if("praise".equals(type)){
                    is_praise = true;
                }
            }
            object.put("is_favorite",is_favorite);
            object.put("is_praise",is_praise);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message",object);
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    /**
     * Counts praise records for the material in def_material_collection across all users, without
     * an is_active filter. Each collectMaterial call of type praise adds one, and
     * cancelCollectMaterial removes them.
     */
    private long getPraiseCount(String material_id){
        BasicDBObject query_m = new BasicDBObject("material_id",material_id);
        query_m.put("type","praise");
        return mongoTemplate.getCollection("def_material_collection").count(query_m);
    }

}
