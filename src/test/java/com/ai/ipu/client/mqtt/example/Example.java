package com.ai.ipu.client.mqtt.example;

import com.ai.ipu.client.mqtt.IpuException;
import com.ai.ipu.client.mqtt.api.Client;
import com.ai.ipu.client.mqtt.api.ClientListener;
import com.ai.ipu.client.mqtt.mqtt.client.ClientConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Connects, prints every event, publishes each line typed on standard input to the topic, and
 * disconnects at the end of input. Arguments:
 * <pre>
 * broker:  &lt;broker ip&gt; &lt;port&gt; &lt;client id&gt; &lt;product key&gt; &lt;device key&gt; &lt;topic&gt;
 * cluster: &lt;management url&gt; &lt;action&gt; &lt;client id&gt; &lt;product key&gt; &lt;device key&gt; &lt;topic&gt;
 * </pre>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exactly six arguments are expected. Fewer throw ArrayIndexOutOfBoundsException.
        String topic = args[5];
        ClientConfig.Builder builder = new ClientConfig.Builder().setClientId(args[2]).setProductKey(args[3])
                .setDeviceKey(args[4]).setTopics(new String[]{topic}).setClientListener(new ClientListener() {
                    public void onConnected() {
                        System.out.println("connected");
                    }

                    public void onConnectFailure(Throwable throwable) {
                        System.out.println("connect failure: " + throwable.getMessage());
                    }

                    public void onDisconnected(Throwable t) {
                        System.out.println("disconnected: " + t.getMessage());
                    }

                    public void onMessageArrived(String topic, byte[] payload) {
                        System.out.println("message on " + topic + ": " + new String(payload, StandardCharsets.UTF_8));
                    }

                    public void onPushSuccessed(int msgId) {
                        System.out.println("sent " + msgId);
                    }

                    public void onPushFailure(String topic, Throwable throwable) {
                        System.out.println("send to " + topic + " failed: " + throwable.getMessage());
                    }

                    public void onUpgrade(String message) {
                        System.out.println("upgrade: " + message);
                    }
                });
        // A first argument starting with "http" selects cluster mode. The second argument is then
        // the action rather than a port.
        if (args[0].startsWith("http")) {
            builder.cluster(args[0]).setTakePushServerAction(args[1]);
        } else {
            builder.setMqttIp(args[0]).setMqttPort(Integer.parseInt(args[1]));
        }
        Client client = builder.build().create();
        client.connect();
        // Wait up to 10 s, but go on even if not connected. Sends then fail through onPushFailure.
        for (int i = 0; i < 100 && !client.isConnected(); i++) {
            Thread.sleep(100);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Ends at end of input, for example Ctrl-D or a closed pipe.
        for (String line; (line = in.readLine()) != null; ) {
            try {
                client.sendMessage(topic, line);
            } catch (IpuException e) {
                // already printed by onPushFailure
            }
        }
        // Disconnect first, then stop the client's threads.
        client.disconnect();
        client.stop();
        // the connect scheduler and the queue worker are not daemon threads
        System.exit(0);
    }
}
