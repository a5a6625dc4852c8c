package cn.melvoza;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.monitor.CounterMan;
import cn.melvoza.monitor.MetricData;
import cn.melvoza.monitor.MetricMan;
import cn.melvoza.monitor.ReportTask;
import cn.melvoza.util.JsonUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class MetricTest {

    /**
     * Returns the first entry whose "metric" field equals name, or null; on null the chained get
     * throws NullPointerException and the test fails.
     */
    static Map find(List<Map> metrics, String name) {
        return metrics.stream().filter(m -> name.equals(m.get("metric"))).findFirst().orElse(null);
    }

    @Test
    void reportTaskPushesToTheAgent() throws Exception {
        // Copy-on-write list, because the handler adds from the server's threads while the test
        // thread reads.
        List<String> pushes = new CopyOnWriteArrayList<>();
        HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 1988), 0);
        agent.createContext("/v1/push", exchange -> {
            pushes.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        agent.start();
        for (int i = 0; i < 3; i++) {
            CounterMan.increment("orders");
        }
        MetricMan.registerMetricCollection(() -> Collections.singletonList(new MetricData("queue.size", 5L, null)));
        new ReportTask().run();
        new ReportTask().run();
        agent.stop(0);

        List<Map> first = JsonUtil.fromJson(pushes.get(0), List.class);
        assertEquals(1.0, find(first, "hbs").get("value"));
        Map orders = find(first, "orders");
        // The expected values are boxed, so the parsed value must be the Integer 3 here, while hbs
        // must be the Double 1.0.
        assertEquals(3, orders.get("value"));
        assertEquals("instance=default,project=demo", orders.get("tags"));
        assertEquals("GAUGE", orders.get("counterType"));
        assertEquals(60, orders.get("step"));
        assertEquals(5, find(first, "queue.size").get("value"));
        // The second run must report orders as 0, so a report resets the counter it has sent.
        assertEquals(0, find(JsonUtil.fromJson(pushes.get(1), List.class), "orders").get("value"));

        // A third run after the agent has stopped: the test passes only if run() returns without
        // throwing when the push cannot connect.
        new ReportTask().run();
    }
}
