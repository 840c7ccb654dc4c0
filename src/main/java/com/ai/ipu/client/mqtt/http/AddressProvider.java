package com.ai.ipu.client.mqtt.http;

/**
 *
 * 地址提供，如http请求察言mqtt连接地址
 */
public interface AddressProvider {
    /**
     * MQTT建立链接地址
     *
     * @return MQTT建立链接地址
     * @throws Exception 获取失败抛出异常
     */
    String provideAddress() throws Exception;
}
