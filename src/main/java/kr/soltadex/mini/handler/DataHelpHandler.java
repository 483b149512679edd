/*
 * Stamps a BaseEntity subclass with the user id, corp code, open id and share open id from the
 * current request's HTTP session, and returns the same instance.
 */
package kr.soltadex.mini.handler;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.entity.associate.common.BaseEntity;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class DataHelpHandler<T extends BaseEntity> {
    public T assignmentObject(T t) {
        // RequestContextHolder has attributes only on a thread bound to a servlet request;
        // elsewhere getRequestAttributes returns null and this line throws.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        // getSession() creates a session if none exists, and any absent attribute becomes an empty
        // string, so the setters never receive null.
        String userId = request.getSession().getAttribute("user_id") == null ? "" : request.getSession().getAttribute("user_id").toString();
        t.setUser_id(userId);
        String corpCode = request.getSession().getAttribute("corp_code") == null ? "" : request.getSession().getAttribute("corp_code").toString();
        t.setCorp_code(corpCode);
        String share_open_id = request.getSession().getAttribute("share_open_id") == null ? "" : request.getSession().getAttribute("share_open_id").toString();
        t.setShare_open_id(share_open_id);
        String open_id = request.getSession().getAttribute("open_id") == null ? "" : request.getSession().getAttribute("open_id").toString();
        t.setOpen_id(open_id);
        return t;
    }
}
