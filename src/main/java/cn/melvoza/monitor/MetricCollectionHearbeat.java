/*
 * Reports JVM memory figures in whole megabytes plus a constant heartbeat value of 1.0 named hbs,
 * so each collection round shows the process is alive.
 */
package cn.melvoza.monitor;

import java.util.ArrayList;
import java.util.List;

public class MetricCollectionHearbeat implements MetricCollection {
    @Override
    public List<MetricData> collectMetrics() {
        long free = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        // Used percent of the maximum heap, in integer math on already-truncated megabytes: total
        // 512, free 128 and max 1024 give 384*100/1024 = 37.
        long totalPercent = (total - free) * 100 / max;

        MetricData metricFree = new MetricData("java.memory.free", free, null);
        MetricData metricTotal = new MetricData("java.memory.total", total, null);
        MetricData metricTotalPercent = new MetricData("java.memory.usedpercent", totalPercent, null);
        MetricData metricHearbeat = new MetricData("hbs", 1.0, null);

        List<MetricData> list = new ArrayList<MetricData>();
        list.add(metricFree);
        list.add(metricTotal);
        list.add(metricTotalPercent);
        list.add(metricHearbeat);
        return list;
    }
}
