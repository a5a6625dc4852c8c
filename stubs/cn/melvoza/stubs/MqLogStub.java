/*
 * STAND-IN for the MQ broker behind MqProducer, which this machine does not have: it writes each message it
 * is given as one line to its log (topic, type, headers, body).
 */
package cn.melvoza.stubs;

import cn.melvoza.transfer.mq.Message;
import cn.melvoza.transfer.mq.MqProducer;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqLogStub implements MqProducer {
    private static Logger logger = LoggerFactory.getLogger(MqLogStub.class);

    @Override
    public void publish(Message message) {
        logger.info("topic={} app={} type={}/{} headers={} body={}", message.getTopic(), message.getSourceApp(),
                message.getMsgType(), message.getMsgDetailType(), message.getHeaders(),
                new String(message.getBody(), StandardCharsets.UTF_8));
    }
}
