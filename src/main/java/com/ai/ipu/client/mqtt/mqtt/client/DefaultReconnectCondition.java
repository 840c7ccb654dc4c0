/*
 * Reconnect condition that always allows reconnecting, returning true regardless of any state.
 */
package com.ai.ipu.client.mqtt.mqtt.client;

import com.ai.ipu.client.mqtt.api.ReconnectCondition;

/**
 *
 * 满足连接即可重连
 */
public class DefaultReconnectCondition implements ReconnectCondition {
    @Override
    public boolean reconnectable() {
        return true;
    }
}
