/*
 * Implements the ClientListener callbacks with empty bodies, so connection, message, push and
 * upgrade events are accepted and ignored wherever a listener is required.
 */
package com.ai.ipu.client.mqtt.mqtt.client;

import com.ai.ipu.client.mqtt.api.ClientListener;

public class DefautClientListener implements ClientListener {

    @Override
    public void onConnected() {

    }

    @Override
    public void onConnectFailure(Throwable tb) {

    }

    @Override
    public void onDisconnected(Throwable tb) {

    }

    @Override
    public void onMessageArrived(String topic, byte[] message) {

    }

    @Override
    public void onPushSuccessed(int messageId) {

    }

    @Override
    public void onPushFailure(String message, Throwable tb) {

    }

    @Override
    public void onUpgrade(String upgradeInfo) {

    }
}
