/*
 * Implements the client over the Eclipse Paho synchronous MqttClient and acts as its MqttCallback,
 * forwarding connection loss, arriving messages and delivery completion to the ClinetCallback
 * given to connect. connect must succeed before sending, subscribing or unsubscribing, which
 * otherwise fail with ERROR_NOT_CONNECTED. Paho MqttException reason codes are translated into
 * IpuException codes. disconnect and close clear the callback, after which Paho events are
 * dropped.
 */
package com.ai.ipu.client.mqtt.mqtt.client;

import com.ai.ipu.client.mqtt.IpuException;
import com.ai.ipu.client.mqtt.api.AbstractClient;
import com.ai.ipu.client.mqtt.api.ClinetCallback;
import com.ai.ipu.client.mqtt.mqtt.equeue.Priority;
import com.ai.ipu.client.mqtt.mqtt.security.SslFactory;
import com.ai.ipu.client.mqtt.util.DefaultIpuMobileLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * ipu的客户端mqtt协议实现默认方法
 *
 */

public class DefaultMqttClient extends AbstractClient implements MqttCallback {
    /**
     * Replaced by a new instance in connect and set to null by close after a successful
     * disconnect.
     */
    private MqttClient pahoMqttClient;

    private final ClientConfig clientConfig;

    private final MqttConnectOptions mqttConnectOptions;

    /**
     * Counter for outgoing message ids; holds the last id handed out, starting at 0.
     */
    private final AtomicInteger msgId = new AtomicInteger(0);

    /**
     * Target of forwarded Paho events; null before connect and after disconnect or close.
     */
    private ClinetCallback callback;
    public DefaultMqttClient(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        this.mqttConnectOptions = new MqttConnectOptions();
        // Clean session: the broker keeps no subscriptions or queued messages between connections.
        this.mqttConnectOptions.setCleanSession(true);
        this.mqttConnectOptions.setConnectionTimeout(clientConfig.getConnectTimeout());
        this.mqttConnectOptions.setKeepAliveInterval(clientConfig.getKeepAliveInterval());
    }

    public void connect(String url, ClinetCallback clinetCallback) throws IpuException {
        try {
            if (clientConfig.useSsl()) {
                try {
                    // Any failure building the SSL socket factory becomes ERROR_REQUIRE_CER; as an
                    // IpuException it is not caught by the MqttException handler below.
                    this.mqttConnectOptions.setSocketFactory(SslFactory.getSSLCertifcation(clientConfig.isTwoWay()));
                } catch (Exception e) {
                    throw new IpuException(IpuException.ERROR_REQUIRE_CER,e);
                }
            }
            this.mqttConnectOptions.setUserName(this.clientConfig.getProductKey());
            // The product key and device key serve as the MQTT user name and password, so the
            // device key must be non-null here.
            this.mqttConnectOptions.setPassword(this.clientConfig.getDeviceKey().toCharArray());
            this.pahoMqttClient = new MqttClient(url, this.clientConfig.getClientId(), new MemoryPersistence());
            // Set before connecting so that events raised during or right after connect already
            // reach the new callback.
            callback = clinetCallback;
            //mqttcallback ,包含三个方法，连接丢失，消息到达，投递消息成功
            this.pahoMqttClient.setCallback(this);
            this.pahoMqttClient.connect(this.mqttConnectOptions);
        } catch (MqttException e) {
            int errorType = IpuException.ERROR_CONNECT;
            // A broker refusal for bad credentials maps to ERROR_AUTHENTICATION; every other Paho
            // failure during connect maps to ERROR_CONNECT.
            if (e.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                DefaultIpuMobileLog.LOG.e(e,"认证失败，三元组信息错误");
                errorType = IpuException.ERROR_AUTHENTICATION;
            }
            throw new IpuException(errorType,e);
        }
    }

    public void connect() {

    }

    public boolean isConnected() {
        return this.pahoMqttClient != null && this.pahoMqttClient.isConnected();
    }

    public void disconnect() throws IpuException {
        try {
            this.pahoMqttClient.disconnect();
            // Cleared only after a successful disconnect; on failure the old callback stays
            // attached.
            callback = null;
        } catch (MqttException e) {
            throw new IpuException(IpuException.ERROR_DISCONNECT,e);
        }
    }

    public void reconnect() {

    }

    public void sendMessage(int qos, String topic, String content, Priority priority) throws IpuException {
        // Encodes the text as UTF-8 and delegates to the byte overload with the given qos.
        this.sendMessage(qos, topic, content.getBytes(StandardCharsets.UTF_8));
    }

    public void sendMessage(String topic, String content) throws IpuException {
        this.sendMessage(0, topic, content.getBytes(StandardCharsets.UTF_8));
    }


    public void sendMessage(int qos, String topic, byte[] content, Priority priority) throws IpuException {
        this.sendMessage(qos, topic, content);
    }

    public void sendMessage(int qos, String topic, byte[] content) throws IpuException {
        if (!this.isConnected()) {
            throw new IpuException(IpuException.ERROR_NOT_CONNECTED);
        }
        MqttMessage message = new MqttMessage(content);
        message.setQos(qos);
        // Wraps the id: once the counter has reached Integer.MAX_VALUE it is reset to 0, so the
        // next message gets id 1 and ids stay within 1..MAX_VALUE instead of overflowing to
        // negative values.
        if (this.msgId.get() >= Integer.MAX_VALUE) {
            this.msgId.set(0);
        }
        message.setId(this.msgId.incrementAndGet());
        try {
            this.pahoMqttClient.publish(topic, message);
        } catch (MqttException e) {
            int errorType = IpuException.ERROR_SEND_MESSAGE;
            // Losing the connection during publish is reported as ERROR_CONNECTION_LOST, and other
            // publish failures as ERROR_SEND_MESSAGE.
            if (e.getReasonCode() == MqttException.REASON_CODE_CONNECTION_LOST) {
                errorType = IpuException.ERROR_CONNECTION_LOST;
            }
            throw new IpuException(errorType,e);
        }
    }


    public void sendMessage(String topic, byte[] content) throws IpuException {
        // Goes through the priority overload with qos 0 and a null priority.
        this.sendMessage(0, topic, content, null);
    }


    public void subscribe(String[] topics, int[] qos) throws IpuException {
        if (!this.isConnected()) {
            throw new IpuException(IpuException.ERROR_NOT_CONNECTED);
        }
        try {
            this.pahoMqttClient.subscribe(topics,qos);
        } catch (MqttException e) {
            throw new IpuException(IpuException.ERROR_SUBCRIBE,e);
        }
    }


    public void subscribe(String[] topics) throws IpuException {
        if (!this.isConnected()) {
            throw new IpuException(IpuException.ERROR_NOT_CONNECTED);
        }
        try {
            this.pahoMqttClient.subscribe(topics);
        } catch (MqttException e) {
            throw new IpuException(IpuException.ERROR_SUBCRIBE,e);
        }
    }


    public void unsubscribe(String[] topics) throws IpuException {
        if (!this.isConnected()) {
            throw new IpuException(IpuException.ERROR_NOT_CONNECTED);
        }
        try {
            this.pahoMqttClient.unsubscribe(topics);
        } catch (MqttException e) {
            // Unsubscribe failures reuse the ERROR_SUBCRIBE code.
            throw new IpuException(IpuException.ERROR_SUBCRIBE,e);
        }
    }

    public void close() throws IpuException {
        try {
            // Only a connected client is disconnected, closed and dropped; otherwise the Paho
            // instance is left in place and just the callback is cleared.
            if (this.pahoMqttClient != null && this.pahoMqttClient.isConnected()) {
                this.pahoMqttClient.disconnect();
                this.pahoMqttClient.close();
                this.pahoMqttClient = null;
            }
            callback = null;
            DefaultIpuMobileLog.LOG.d("连接关闭了");
        } catch (MqttException e) {
            DefaultIpuMobileLog.LOG.e("连接关闭失败，强制关闭");
            throw new IpuException(IpuException.ERROR_DISCONNECT,e);
        }
    }


    public void connectionLost(Throwable throwable) {
        if (callback != null) {
            callback.connectionLost(throwable);
        }
    }


    public void messageArrived(String topic, MqttMessage mqttMessage) {
        if (callback != null) {
            callback.messageArrived(topic,mqttMessage.getPayload());
        }
    }


    /**
     * Reports the message id carried by Paho's delivery token.
     */
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        if (callback != null) {
            callback.publishSuccess(iMqttDeliveryToken.getMessageId());
        }
    }
}
