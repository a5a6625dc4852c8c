/*
 * Source of metric data points; MetricMan.collect polls every registered one.
 */
package cn.melvoza.monitor;

import java.util.List;

public interface MetricCollection {
    public List<MetricData> collectMetrics();
}
