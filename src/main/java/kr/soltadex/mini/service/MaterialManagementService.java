/*
 * Declares material and group-send operations that return a DataResponse, with materialList alone
 * taking a DataRequest and the rest taking the servlet request. Separately, dipose and diposeV2
 * work on a MongoDB DBObject and hand back a DBObject, not a response.
 */
package kr.soltadex.mini.service;

import com.mongodb.DBObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * 素材接口
 */
public interface MaterialManagementService {

    /**
     * Differs from every other response method in this interface by taking a DataRequest rather
     * than the servlet request.
     */
    DataResponse materialList(DataRequest dataRequest);

    DataResponse materialDetail(HttpServletRequest request);

    DataResponse teamMaterialList(HttpServletRequest request);

    /**
     * 半年内群发列表（个人）
     */
    DataResponse corpGroups(HttpServletRequest request);

    /**
     * 群发消息列表（公司）
     */
    DataResponse corpGroupList(HttpServletRequest request);

    /**
     * 半年内群发列表（小组）
     */
    DataResponse teamGroups(HttpServletRequest request);

    /**
     * 推送文章
     */
    DataResponse pushArticles(HttpServletRequest request);


    /**
     * 群发文章
     */
    DataResponse massSendArticles(HttpServletRequest request);

    /**
     * 设置文章是否显示
     */
    DataResponse setAppShow(HttpServletRequest request);

    /**
     * 发表朋友圈
     */
    DataResponse publishMoments(HttpServletRequest request);

    /**
     * 朋友圈列表 如果corpId 或者teamId 为空就是查询公司全部
     */
    DataResponse wechatMomentsList(HttpServletRequest request);

    /**
     * 删除朋友圈
     */
    DataResponse wechatMomentsDel(HttpServletRequest request);

    /**
     * Works on a MongoDB DBObject already in hand rather than on a request, and returns a
     * DBObject.
     */
    DBObject dipose(DBObject dbObject);

    /**
     * Same shape as dipose, with an isTransProductImg flag added.
     */
    DBObject diposeV2(DBObject dbObject, boolean isTransProductImg);
}
