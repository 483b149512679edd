/*
 * Manages a vip's wardrobe entries, stored as VipWardrobe documents, each either a picture or a
 * product reference with type "product". addPic creates an entry from the request payload, and
 * delPic removes an entry only when both its id and its vip_id match. picList returns all of a
 * vip's entries with CDN-signed image URLs; product entries show the product's first image and
 * appear once per product.
 */
package kr.soltadex.mini.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.VipWardrobe;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.mini.service.MiniVipWardrobeService;
import kr.soltadex.mini.service.common.MongodbUtils;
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

/**
 * 对外接口 - 小程序 - 添加衣柜
 */
@Service
public class MiniVipWardrobeServiceImpl implements MiniVipWardrobeService {

    private static final Logger log = LoggerFactory.getLogger(MiniVipWardrobeServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    MongodbUtils mongodbUtils;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    @Override
    public DataResponse addPic(HttpServletRequest request) {

        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");
        String image_url = data.getString("image_url");
        // The whole payload is mapped onto the entry; clearing id makes save insert a new document
        // rather than replace the one whose id the client sent.
        VipWardrobe vipWardrobe = JSONObject.parseObject(data.toString(), VipWardrobe.class);
        vipWardrobe.setId(null);
        vipWardrobe.setImage_url(image_url);
        vipWardrobe.setIs_active("Y");
        vipWardrobe.setVip_id(vip_id);
        vipWardrobe.setCreator_id(vip_id);
        vipWardrobe.setCreated_date(TimeUtils.getCurrentTimeInString());
        vipWardrobe.setModifier_id(vip_id);
        vipWardrobe.setModified_date(TimeUtils.getCurrentTimeInString());
        mongoTemplate.save(vipWardrobe);
        JSONObject data1 = new JSONObject();
        // The id read here is the one save generated.
        data1.put("id", vipWardrobe.getId());
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);

    }

    @Override
    public DataResponse delPic(HttpServletRequest request) {

        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");

        // Only an entry that has both this id and this vip_id is removed, and the success response
        // is returned even when nothing matched.
        mongoTemplate.remove(Query.query(Criteria.where("id").is(id).and("vip_id").is(data.getString("vip_id"))), VipWardrobe.class);

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("删除成功");

    }

    @Override
    public DataResponse picList(HttpServletRequest request) {

        DataResponse dataResponse = new DataResponse();
        DataRequest dataRequest = DataRequest.getRequestPayload(request);
        JSONObject data = dataRequest.getData();
        String vip_id = data.getString("vip_id");

        Query query = new Query(Criteria.where("vip_id").is(vip_id));
        List<VipWardrobe> vipWardrobes = mongoTemplate.find(query, VipWardrobe.class);
        JSONArray newList = new JSONArray();
        JSONArray array = new JSONArray();
        for(int i=0;i<vipWardrobes.size();i++){
            VipWardrobe vipWardrobe = vipWardrobes.get(i);
            String product_id1 = vipWardrobe.getProduct_id();
            if("product".equals(vipWardrobe.getType())){
                String product_id = vipWardrobe.getProduct_id();
                // array collects the product ids already seen, so only the first entry per product
                // is kept; for example, entries for A, A and a photo list A once, then the photo.
                if(!array.contains(product_id)){
                    //查询是否有商品
                    Product product = mongoTemplate.findOne(Query.query(Criteria.where("product_id").is(product_id)), Product.class);
                    // If no product matches, the entry is still listed, carrying its stored
                    // image_url unsigned.
                    if(StringUtils.isNotNull(product)){
                        String first_image_url = product.getFirst_image_url();
                        if(StringUtils.isNotNull(first_image_url)){
                            String authUrl = aliCDNUrlAuth.getAuthUrl(first_image_url);
                            vipWardrobe.setImage_url(authUrl);
                        }
                    }
                    newList.add(vipWardrobe);
                }
                array.add(product_id1);
            } else {
                // Non-product entries with no image_url are left out of the list entirely.
                String image_url = vipWardrobe.getImage_url();
                if(StringUtils.isNotNull(image_url)){
                    String authUrl = aliCDNUrlAuth.getAuthUrl(image_url);
                    vipWardrobe.setImage_url(authUrl);
                    newList.add(vipWardrobe);
                }
            }

        }

        JSONObject data1 = new JSONObject();
        data1.put("list", newList);

        // The response lists entries in the order find returned them, since the query sets no
        // sort.
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setData(data1);

    }
}
