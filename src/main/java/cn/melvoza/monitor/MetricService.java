/*
 * Starts a background Timer when the bean is constructed; the timer runs ReportTask after 2
 * seconds and then every 60 seconds at a fixed rate, and is cancelled when the bean is destroyed.
 */
package cn.melvoza.monitor;

import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricService {

    private static Logger logger = LoggerFactory.getLogger(MetricService.class);

    private Timer monitorTimer;

    @PostConstruct()
    public void initial() {
        monitorTimer = new Timer();
        monitorTimer.scheduleAtFixedRate(new ReportTask(), 2000, 60000);
        logger.info("MetricService has initialed. ");
    }

    @PreDestroy()
    public void destroy() {
        monitorTimer.cancel();
        logger.info("MetricService has stoped. ");
    }
}
