/*
 * Posts JSON with Apache HttpClient and returns the reply text. send serialises a TrafficParam
 * with JsonUtil, posts it, and parses the reply back into a TrafficParam.
 */
package cn.melvoza.util;

import cn.melvoza.model.TrafficParam;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 以http方式调用服务,请求与应答均为json
 */
public class HttpClient {

    public static TrafficParam send(String url, TrafficParam param) throws Exception {
        return JsonUtil.fromJson(post(url, JsonUtil.toJson(param)), TrafficParam.class);
    }

    /**
     * POST一个UTF-8的json串,返回应答内容;非2xx的状态抛出异常
     */
    public static String post(String url, String json) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // Each call creates a client and closes it again; try-with-resources closes the response,
        // then the client, even when an exception is thrown.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check, so the entity is consumed in either case;
            // it is null when the response has no entity, as with a bare 204.
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status < 200 || status >= 300) {
                // A 302 or a 500 ends here; the body read above is dropped, and only the url and
                // status go into the message.
                throw new Exception("http request failed. url:" + url + ",status:" + status);
            }
            return body;
        }
    }
}
