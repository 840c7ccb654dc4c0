package com.ai.ipu.client.mqtt.api;

/**
 * 重连的前提条件
 * 如果长时间无网络，应该停止重连。
 * 这时候就需要将应用跟网络进行绑定
 *
 */
public interface ReconnectCondition {
    /**
     *  根据reconnectCondition状态来判断能否重连
     *
     * @return true 可以重连， false 不能重连
     */
    boolean reconnectable();
}
