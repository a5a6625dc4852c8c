/*
 * Gathers every metric for one report. Each registered collection is polled in order, the named
 * counters are drained and appended, and each result is stamped with this process's host name plus
 * instance and project tags. Identity values are resolved once at class load from configuration
 * with fallbacks, and the heartbeat collection is always registered first.
 */
package cn.melvoza.monitor;

import cn.melvoza.util.IConfig;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricMan {
    private static List<MetricCollection> collections = new CopyOnWriteArrayList<MetricCollection>();
    private static MetricMan metricMan;
    public static String appName;
    public static String instance;
    public static String hostName;
    public static String reportHost = "localhost";

    static {
        synchronized (collections) {
            metricMan = new MetricMan();
            hostName = IConfig.getInstance().get("HOST_NAME");
            if (hostName == null) {
                try {
                    hostName = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    hostName = "UNKNOWNHOST";
                }
            }
            appName = IConfig.getInstance().get("jsapplication.name");
            if (appName == null) {
                appName = "UNKNOWNAPP";
            }
            // The instance id takes INSTANCE_ID, else CONTAINER_UUID, else "default". The report
            // address below follows the same priority with REPORT_IP then HOST_IP, and keeps
            // localhost when neither is set.
            instance = IConfig.getInstance().get("INSTANCE_ID");
            if (instance == null) {
                instance = IConfig.getInstance().get("CONTAINER_UUID");
            }
            if (instance == null) {
                instance = "default";
            }
            String ip = IConfig.getInstance().get("REPORT_IP");
            if (ip == null) {
                ip = IConfig.getInstance().get("HOST_IP");
            }
            if (ip != null) {
                reportHost = ip;
            }
            collections.add(new MetricCollectionHearbeat());
        }
    }

    /**
     * 登记一个新的MetricCollection
     */
    public static void registerMetricCollection(MetricCollection collection) {
        collections.add(collection);
    }

    /**
     * 执行收集Metric动作
     */
    public static List<MetricData> collect() {
        List<MetricData> metrics = new ArrayList<MetricData>();
        // CopyOnWriteArrayList lets registration run alongside this loop. An exception from any
        // collection ends collect before the counters are drained, so their counts carry over.
        for (MetricCollection collection : collections) {
            metrics.addAll(collection.collectMetrics());
        }

        // Draining resets the counters, so a second collect right after a first reports them as
        // zero.
        Map<String, Long> counters = CounterMan.getCounterInfo();
        if (counters.size() > 0) {
            counters.forEach((key, value) -> {
                MetricData data = new MetricData(key, value, null);
                metrics.add(data);
            });
        }

        for (MetricData metric : metrics) {
            metric.setEndpoint(hostName);
            metric.addTag("instance", instance);
            metric.addTag("project", appName);
        }

        return metrics;
    }
}
