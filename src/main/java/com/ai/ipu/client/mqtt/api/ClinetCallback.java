package com.ai.ipu.client.mqtt.api;

/**
 *
 * 自定义的回调接口
 */
public interface ClinetCallback {
    /**
     * 提示连接断开
     *
     * @param throwable 异常信息提示
     */
    void connectionLost(Throwable throwable);

    /**
     * 消息到达时候
     *
     * @param topic   主体信息
     * @param content 消息信息
     */
    void messageArrived(String topic, byte[] content);

    /**
     * 消息发送成功
     *
     * @param msgId
     */
    void publishSuccess(int msgId);
}
