/*
 * Packs one web access record into a byte body and publishes it as a MELVOZA.UMP.WEB.ACCESSLOG
 * message. The fields are laid end to end with no separators. An "offsets" header lists each
 * field's byte length in order: id, time, ip, method, url and params, joined by ";".
 */
package cn.melvoza.web;

import cn.melvoza.transfer.mq.Message;
import cn.melvoza.transfer.mq.MqProducer;
import cn.melvoza.util.IConfig;
import cn.melvoza.util.JsonUtil;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.apache.tomcat.util.http.fileupload.ByteArrayOutputStream;

/**
 * 上送web访问的日志<br>
 * id;accesstime;ip;method;url;param等信息,各段长度记录在offsets头中<br>
 *
 */
public class WebLogSender {
    private MqProducer sender;

    public WebLogSender(MqProducer sender) {
        this.sender = sender;
    }

    public void send(String topic,String token,long currTime,String ip,String method,String url,String queryParam,Map postParam) throws Exception {
        String offsets = "";
        byte[] b = null;
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        String id = null;
        // The id is taken from the token part before the first ".", decoded from Base64 as JSON,
        // and read from its "id" key. A token with no dot, or with a dot at position 0, gives no
        // id. Malformed Base64 or JSON throws out of send.
        if (token != null) {
            int n = token.indexOf(".");
            if (n > 0) {
                token = token.substring(0, n);
                token = new String(Base64.getDecoder().decode(token.getBytes()));
                Map info = JsonUtil.fromJson(token,Map.class);
                id = (String)info.get("id");
            }
        }

        if (id != null) {
            b = id.getBytes();
            bao.write(b);
            offsets = offsets + b.length + ";";
        } else {
            offsets = offsets + "0;";
        }

        // getBytes uses the platform default charset, so the offsets count bytes in that charset,
        // not characters.
        b = Long.toString(currTime).getBytes();
        bao.write(b);
        offsets = offsets + b.length + ";";

        b = ip.getBytes();
        bao.write(b);
        offsets = offsets + b.length + ";";

        b = method.getBytes();
        bao.write(b);
        offsets = offsets + b.length + ";";

        b = url.getBytes();
        bao.write(b);
        offsets = offsets + b.length + ";";

        // The last length has no trailing ";". An empty or null param map writes no bytes and
        // records 0.
        if (postParam != null && postParam.size() > 0) {
            String json = JsonUtil.toJson(postParam);
            b = json.getBytes();
            bao.write(b);
            offsets = offsets + b.length;
        } else {
            offsets = offsets + "0";
        }

        Message message = new Message();
        message.setTopic(topic);
        message.setSourceApp(IConfig.APPLICATION_NAME);
        // Each record gets a fresh random trace id, so every message has its own id.
        message.setTraceID(UUID.randomUUID().toString());
        message.setMsgType("bytes");
        message.setMsgDetailType("MELVOZA.UMP.WEB.ACCESSLOG");
        message.addHeader("offsets", offsets);
        message.setBody(bao.toByteArray());

        sender.publish(message);
    }
}
