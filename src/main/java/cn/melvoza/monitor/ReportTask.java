/*
 * Timer task that, on each run, posts the JSON of MetricMan.collect() to a fixed push URL on
 * MetricMan.reportHost.
 */
package cn.melvoza.monitor;

import cn.melvoza.util.HttpClient;
import cn.melvoza.util.JsonUtil;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 收集指标并推送到本机监控代理,推送失败只记录日志,不影响下一次执行
 */
public class ReportTask extends TimerTask {
    private static Logger logger = LoggerFactory.getLogger(ReportTask.class);

    @Override
    public void run() {
        try {
            HttpClient.post("http://" + MetricMan.reportHost + ":1988/v1/push", JsonUtil.toJson(MetricMan.collect()));
        } catch (Throwable t) {
            logger.warn("report metrics failed.", t);
        }
    }
}
