/*
 * Sends a system message by handing the JSON payload to MessageService on a newly started thread.
 * The caller returns without waiting for the remote call and never sees its result.
 */
package kr.soltadex.mini.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.feignclient.MessageService;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.starter.model.DataRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @ClassName: SendMessage
 * 
 * @Description 发送系统消息
 */
@Component
public class SendMessage {

    private final static Logger log = LoggerFactory.getLogger(SendMessage.class);

    @Autowired
    MessageService messageService;

    /**
     * @Description 后台任务方式发送消息
     */
    public void sendBackground(JSONObject param) {
        if (param != null && !param.isEmpty()) {
            log.debug("message content:" + param);
            // The runnable holds a reference to param itself, so changes the caller makes after
            // this call can be seen by the sending thread.
            Runnable sendMessage = new Runnable() {
                @Override
                public void run() {
                    DataRequest data_request = new DataRequest();
                    data_request.setData(param);
                    messageService.getData("/sysMessage/sendMessage", data_request);
                }
            };

            try {
                // A new thread is created for each message. The catch covers only thread creation
                // and start, not errors raised inside run().
                Thread t = new Thread(sendMessage);
                t.start();
            } catch (Exception e) {
                log.error("set message error:" + e.getLocalizedMessage(), e);
            }

        } else {
            // Null or empty payloads are rejected synchronously with a CommonException.
            log.error("param can not be null");
            throw new CommonException("发送内容不能为空");
        }
    }
}
