/*
 * STAND-IN for the monitoring agent, which this machine does not have: it takes POST /v1/push and logs each
 * metric it got (endpoint, metric, value, tags).
 */
package cn.melvoza.stubs;

import cn.melvoza.util.JsonUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorAgentStub {
    private static Logger logger = LoggerFactory.getLogger(MonitorAgentStub.class);

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/push", exchange -> {
            int status = 200;
            try {
                List<Map> metrics = JsonUtil.fromJson(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), List.class);
                for (Map metric : metrics) {
                    logger.info("metric endpoint={} metric={} value={} tags={}", metric.get("endpoint"),
                            metric.get("metric"), metric.get("value"), metric.get("tags"));
                }
            } catch (Exception ex) {
                logger.warn("bad push", ex);
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
