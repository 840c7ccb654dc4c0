package com.ai.ipu.client.mqtt.api;

import com.ai.ipu.client.mqtt.IpuException;
import com.ai.ipu.client.mqtt.mqtt.equeue.Priority;

/**
 * 统一的客户端接口执行标准
 *
 */
public interface Client {
    /**
     * 自动初始化连接
     */
    void connect();

    /**
     * 是否已经连接
     *
     * @return true 是， false 没有
     */
    boolean isConnected();

    /**
     * 主动断开连接
     *
     * @throws IpuException
     */
    void disconnect() throws IpuException;

    /**
     * 重连的方法
     */
    void reconnect();

    /**
     * 字符类型数据发送
     *
     * @param qos           0, 1, 2
     * @param topic         主题
     * @param content       发送内容
     * @param priority      消息保存在队列
     * @throws IpuException
     */
    void sendMessage(int qos, String topic, String content, Priority priority) throws IpuException;

    /**
     * stirng 类型发送数据到对应主题
     *
     * @param topic   主题
     * @param content 消息内容
     * @throws IpuException
     */
    void sendMessage(String topic, String content) throws IpuException;

    /**
     * 字节类型数据发送
     *
     * @param qos           0, 1, 2
     * @param topic         主题
     * @param content       发送消息
     * @param priority      发送数据保存在等待队列
     * @throws IpuException
     */
    void sendMessage(int qos, String topic, byte[] content, Priority priority) throws IpuException;

    /**
     * 字节类型发送数据到对应的主题
     *
     * @param qos     0, 1, 2
     * @param topic   主题
     * @param content 发送的字节数据
     * @throws IpuException
     */
    void sendMessage(int qos, String topic, byte[] content) throws IpuException;

    /**
     * 字节类型发送数据到对应主题
     *
     * @param topic   主题
     * @param content 发送消息
     * @throws IpuException
     */
    void sendMessage(String topic, byte[] content) throws IpuException;

    /**
     * 对主题的订阅方法
     *
     * @param topics 主题信息
     * @param qos    0,1,2
     * @throws IpuException
     */
    void subscribe(String[] topics, int[] qos) throws IpuException;

    /**
     * 订阅主题的方法
     *
     * @param topics 主题名称
     * @throws IpuException
     */
    void subscribe(String[] topics) throws IpuException;

    /**
     * 取消订阅某个主题
     *
     * @param topics 主题信息
     * @throws IpuException
     */

    void unsubscribe(String[] topics) throws IpuException;


    /**
     * 停止正在连接为作用，避免重连
     *
     * @throws IpuException
     */
    void stop() throws IpuException;
}
