package com.ai.ipu.client.mqtt.api;

/**
 *
 * 客户端回调接口
 */
public interface ClientListener {
    /**
     * 远程连接成功
     */
    void onConnected();

    /**
     * 连接失败提示
     *
     * @param throwable 异常信息
     */
    void onConnectFailure(Throwable throwable);

    /**
     * 连接断开
     *
     * @param t 异常信息
     */

    void onDisconnected(Throwable t);

    /**
     * 消息调用成功
     *
     * @param topic   主体信息
     * @param payload 消息主题详细
     */
    void onMessageArrived(String topic, byte[] payload);


    /**
     * 消息发送到所对应的内容
     *
     * @param msgId 唯一的编号
     */

    void onPushSuccessed(int msgId);


    /**
     * 消息发送失败提示
     *
     * @param topic     主体信息
     * @param throwable 异常信息
     */
    void onPushFailure(String topic, Throwable throwable);


    /**
     * 升级提示
     *
     * @param message 升级提示string 型消息
     */

    void onUpgrade(String message);


}
