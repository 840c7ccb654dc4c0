package com.ai.ipu.client.mqtt.api;

import com.ai.ipu.client.mqtt.IpuException;

/**
 *
 * 基本类
 */
public abstract class AbstractClient implements Client {
    /**
     * Default is a no-op so subclasses only override it when they have a reconnect in progress to
     * cancel.
     */
    @Override
    public void stop() throws IpuException {
        // do nothing
    }

    /**
     * 1.开启autoreconnect 之后，是否能再使用connect
     * 2.设置断开连接
     * 3.设置成功，失败回调
     *
     * @param url      请求地址
     * @param callback 连接回调
     * @throws IpuException
     */
    abstract public void connect(String url, ClinetCallback callback) throws IpuException;

    /**
     * 关闭连接的方法，和， disconnect底层api的接口方法
     *
     * @throws IpuException
     */
    abstract public void close() throws IpuException;
}
