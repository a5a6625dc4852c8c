/*
 * One-method contract: publish a Message and report any failure as a checked Exception.
 */
package cn.melvoza.transfer.mq;

/**
 * 消息发送者,由引用本库的服务以bean webLogSender提供
 */
public interface MqProducer {
    void publish(Message message) throws Exception;
}
