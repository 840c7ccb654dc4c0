/*
 * A ClientListener that turns each callback into a string line in a CopyOnWriteArrayList, so
 * client threads can add lines while the test thread reads them. Tests wait for a line with await,
 * which polls count. Broker.peer also uses a Recorder as the sink for paho peers.
 */
package com.ai.ipu.client.mqtt;

import com.ai.ipu.client.mqtt.api.ClientListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

/**
 * Records every event of a client as a line such as "message:topic:payload" or
 * "pushFailure:topic:5", so that tests can wait for them.
 */
public class Recorder implements ClientListener {
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void await(String event) throws InterruptedException {
        await(event, 1);
    }

    public void await(String event, int times) throws InterruptedException {
        // Polls every 100 ms for at most 100 rounds, about 10 s. Counts cover the whole history,
        // so times is a total, not a number of new occurrences since the call.
        for (int i = 0; i < 100 && count(event) < times; i++) {
            Thread.sleep(100);
        }
        // On timeout the message lists every recorded line.
        assertTrue("waited for " + event + " x" + times + ", saw " + events, count(event) >= times);
    }

    public int count(String event) {
        return Collections.frequency(events, event);
    }

    private static String code(Throwable t) {
        // An IpuException gives its numeric code, as in pushFailure:topic:<code>. Any other
        // throwable gives its toString, and null gives "null".
        return t instanceof IpuException ? String.valueOf(((IpuException) t).getErrorCode()) : String.valueOf(t);
    }

    @Override
    public void onConnected() {
        events.add("connected");
    }

    @Override
    public void onConnectFailure(Throwable throwable) {
        events.add("connectFailure:" + code(throwable));
    }

    @Override
    public void onDisconnected(Throwable t) {
        events.add("disconnected");
    }

    @Override
    public void onMessageArrived(String topic, byte[] payload) {
        // The payload is decoded with the platform's default charset.
        events.add("message:" + topic + ":" + new String(payload));
    }

    @Override
    public void onPushSuccessed(int msgId) {
        events.add("pushed");
    }

    @Override
    public void onPushFailure(String topic, Throwable throwable) {
        events.add("pushFailure:" + topic + ":" + code(throwable));
    }

    @Override
    public void onUpgrade(String message) {
        events.add("upgrade:" + message);
    }
}
