/*
 * Stores product reviews written by vips and lists the visible ones for a product. addRemark saves
 * each remark hidden (is_show N) and tags it with a corp_code found through the vip's mini_appid,
 * so remarkList shows it only once its is_show becomes Y. remarkList pages def_remark through
 * MongodbUtils. For each remark it then signs the image URLs with AliCDNUrlAuth and attaches the
 * matching def_vip document and, when found, the def_product document with its image URLs signed
 * too.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.Remark;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniRemarkService;
import kr.soltadex.mini.service.common.MongodbUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

/**
 * 对外接口 - 小程序 - 添加评论
 */
@Service
public class MiniRemarkServiceImpl implements MiniRemarkService {

    private static final Logger log = LoggerFactory.getLogger(MiniRemarkServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Override
    public DataResponse addRemark(HttpServletRequest request) {

        DataResponse dataResponse = new DataResponse();

        // The payload fields are not checked, so any that are absent are stored as null.
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String product_id = data.getString("product_id");
        String remark = data.getString("remark");
        JSONArray array = data.getJSONArray("remark_image_url");

        Remark remark1 = new Remark();
        remark1.setVip_id(vip_id);
        remark1.setProduct_id(product_id);
        // Remarks start hidden and without a merchant reply; only is_show "Y" remarks are returned
        // by remarkList.
        remark1.setIs_show("N");
        remark1.setIs_reply("N"); //是否商家回复
        remark1.setIs_active("Y");
        remark1.setRemark(remark);
        remark1.setRemark_image_url(array);
        remark1.setCreator_id(vip_id);
        remark1.setCreated_date(TimeUtils.getCurrentTimeInString());
        remark1.setModifier_id(vip_id);
        remark1.setModified_date(TimeUtils.getCurrentTimeInString());
        // corp_code is empty when either the vip or the corp lookup finds nothing.
        remark1.setCorp_code(getCorpCode(vip_id));
        // save stores the remark and fills in _id, which is returned to the caller as id.
        mongoTemplate.save(remark1);
        JSONObject data1 = new JSONObject();
        data1.put("id",remark1.get_id().toString());
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);
    }

    @Override
    public DataResponse remarkList(HttpServletRequest request) {

        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();

        Integer page_num = data.getInteger("page_num");
        Integer page_size = data.getInteger("page_size");
        String product_id = data.getString("product_id");

        DBCollection collectionP = mongoTemplate.getCollection("def_product");
        DBCollection collectionV = mongoTemplate.getCollection("def_vip");
        BasicDBObject query = new BasicDBObject();
        query.put("is_show", "Y");
        query.put("product_id", product_id);
        // Newest remarks come first; the returned object holds the page's documents under "list"
        // together with its paging fields.
        JSONObject jsonObject = mongodbUtils.queryByPage(page_size, page_num, query, new BasicDBObject("created_date", -1), "def_remark");
        JSONArray array = jsonObject.getJSONArray("list");
        JSONArray array1 = new JSONArray();
        // Both query objects are reused across the loop, and each put replaces their single key,
        // so every iteration looks up only the current vip_id and product_id.
        BasicDBObject query1 = new BasicDBObject();
        BasicDBObject query2 = new BasicDBObject();
        for(int i=0;i<array.size();i++){
            // The remark is placed at the same index i, so array1.getJSONObject(i) below refers to
            // this remark when vip and product are attached.
            array1.add(i, array.getJSONObject(i));
            JSONArray array3 = array.getJSONObject(i).getJSONArray("remark_image_url");
            // Each image entry is an object whose image_url is rewritten in place with a signed
            // URL; entries with no image_url are left as they are.
            for(int z=0;array3 != null && z<array3.size();z++){
                JSONObject object = array3.getJSONObject(z);
                String image_url = object.getString("image_url");
                if(StringUtils.isNotNull(image_url)){
                    String authUrl = aliCDNUrlAuth.getAuthUrl(image_url);
                    object.put("image_url", authUrl);
                }
            }
            String vip_id = array.getJSONObject(i).getString("vip_id");
            String product_id1 = array.getJSONObject(i).getString("product_id");

            if(StringUtils.isNotNull(vip_id)){
                query1.put("vip_id", vip_id);
                DBObject vip = collectionV.findOne(query1);
                if(vip != null){
                    array1.getJSONObject(i).put("vip", vip);
                }
            }
            if(StringUtils.isNotNull(product_id1)){
                query2.put("product_id", product_id1);
                DBObject product = collectionP.findOne(query2);
                if(product == null){
                    // With no matching product, only product enrichment is skipped; the vip
                    // already attached above stays on the remark.
                    continue;
                }
                String first_image_url = StringUtils.valueOf(product.get("first_image_url"));
                if(StringUtils.isNotNull(first_image_url)){
                    String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                    product.put("first_image_url", authUrl);
                }

                if(StringUtils.isNotNull(product.get("product_image_url"))) {
                    String product_image_url = product.get("product_image_url").toString();
                    // product_image_url is turned into text and parsed back as a JSON array of
                    // objects with image_url, which are signed and then stored back as the array.
                    JSONArray array2 = JSONObject.parseArray(product_image_url);
                    if (StringUtils.isNotNull(array2) && array2.size()>0){
                        for (int j = 0;j<array2.size();j++){
                            JSONObject object = array2.getJSONObject(j);
                            String image_url = object.getString("image_url");
                            if(StringUtils.isNotNull(image_url)){
                                String authUrl = aliCDNUrlAuth.getAuthUrl(image_url);
                                object.put("image_url", authUrl);
                            }
                        }
                        product.put("product_image_url", array2);
                    }
                }

                array1.getJSONObject(i).put("product", product);
            }

        }
        // The enriched list replaces the page's list, while the paging fields from queryByPage are
        // kept.
        jsonObject.put("list", array1);

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(jsonObject);

    }

    /**
     * Resolves the corp in two lookups, from vip_id to the vip's mini_appid and from that to the
     * def_corp document's corp_code, and returns the initial empty value when either document is
     * missing.
     */
    private String getCorpCode(String vipId) {
        String corpCode = "";

        DBObject vipObj = mongoTemplate.getCollection("def_vip").findOne(new BasicDBObject("vip_id", vipId));
        if(vipObj != null) {
            String miniAppid = StringUtils.valueOf(vipObj.get("mini_appid"));

            DBObject dbObject = mongoTemplate.getCollection("def_corp").findOne(new BasicDBObject("mini_appid", miniAppid));
            if(dbObject != null) {
                corpCode = StringUtils.valueOf(dbObject.get("corp_code"));
            }
        }

        return corpCode;
    }
}
