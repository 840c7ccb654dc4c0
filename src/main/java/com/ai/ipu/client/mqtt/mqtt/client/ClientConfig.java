/*
 * Holds the immutable settings of one push client, filled in through the nested Builder and read
 * by the connection, address and SDK classes. The private constructor copies every builder value
 * and fills missing collaborators with defaults: DefautClientListener, AllotClient as address
 * provider, DefaultReconnectCondition, and DefaultMqttClient as MQTT client. Both AllotClient and
 * DefaultMqttClient receive this config itself, so the MQTT client created here reads its timeouts
 * from this object. create builds an IpuSdk from the finished config.
 */
package com.ai.ipu.client.mqtt.mqtt.client;

import com.ai.ipu.client.mqtt.api.AbstractClient;
import com.ai.ipu.client.mqtt.api.ClientListener;
import com.ai.ipu.client.mqtt.api.PushConstant;
import com.ai.ipu.client.mqtt.api.ReconnectCondition;
import com.ai.ipu.client.mqtt.http.AddressProvider;
import com.ai.ipu.client.mqtt.http.AllotClient;
import com.ai.ipu.client.mqtt.util.IpuExecutors;

import java.util.Arrays;

/**
 *
 * 配置文件，有些参数不需要调取者关注，使用默认配置。
 * 这个配置文件，需要搜集IpuSdk在使用的各种参数，然后，自动作为参数传递到mqtt协议客户端。
 */
public class ClientConfig {

    private final String productKey;//订阅主题分配的产品类型标识
    private final String[] topics;//订阅主题
    private final int[] qos;//qos指定连接方式： 0, 1, 2
    private final int reconnectDelay;//重连间隔时间
    private final ClientListener clientListener;
    private final String pushMgmtUrl;
    private final String takePushServerAction;
    private final String authUrl;//认证地址
    private final String authAction;
    private final int authDelay;//认证重连间隔时间
    private final String clientId;
    private final String deviceKey;
    private final String fireware;//android平台，x86,x32,x64等。
    private final String mqttIp;//mqtt地址
    private final int mqttPort;//mqtt端口
    private final int connectTimeout;
    private final int keepAliveInterval;
    private final boolean autoReConnect;
    private final boolean useSsl;
    /**
     * 是否是双向SSL
     */
    private final boolean isTwoWayAuth;

    /**
     * MQTT transport used by the SDK; a DefaultMqttClient bound to this config unless the builder
     * supplied one.
     */
    private final AbstractClient client;
    /**
     * 地址提供者
     */
    private final AddressProvider addressProvider;
    /**
     * 重连条件接口
     */
    private final ReconnectCondition reconnectCondition;


    /**
     *  真正使用的时候，传递builder模型
     *
     * @param builder
     */
    private ClientConfig(Builder builder) {
        this.productKey = builder.productKey;
        this.topics = builder.topics;
        this.qos = builder.qos;
        this.reconnectDelay = builder.reconnectDelay;
        // A null listener is replaced by a DefautClientListener, so getClientListener never
        // returns null.
        this.clientListener = builder.clientListener == null ? new DefautClientListener() : builder.clientListener;
        this.pushMgmtUrl = builder.pushMgmtUrl;
        this.takePushServerAction = builder.takePushServerAction;
        this.authUrl = builder.authUrl;
        this.authAction = builder.authAction;
        this.authDelay = builder.authDelay;
        this.clientId = builder.clientId;
        this.deviceKey = builder.deviceKey;
        this.fireware = builder.fireware;
        this.mqttIp = builder.mqttIp;
        this.mqttPort = builder.mqttPort;
        this.connectTimeout = builder.connectTimeout;
        this.keepAliveInterval = builder.keepAliveInterval;
        this.autoReConnect = builder.autoReConnect;
        this.useSsl = builder.useSsl;
        this.isTwoWayAuth = builder.isTwoWayAuth;
        // Passing this before construction ends works here because AllotClient only stores the
        // reference and reads the fields later, inside provideAddress.
        this.addressProvider = builder.addressProvider == null ? new AllotClient(this) : builder.addressProvider;
        this.reconnectCondition = builder.reconnectCondition == null ? new DefaultReconnectCondition() : builder.reconnectCondition;
        // Kept last: DefaultMqttClient's constructor reads getConnectTimeout and
        // getKeepAliveInterval from this partly built object, so those fields must already be
        // assigned above or it would see zeros.
        this.client = builder.client == null ? new DefaultMqttClient(this) : builder.client;
    }

    public String getMqttIp() {
        return mqttIp;
    }

    public int getMqttPort() {
        return mqttPort;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public String getPushMgmtUrl() {
        return pushMgmtUrl;
    }


    /**
     * True when an allocation URL was given through Builder.cluster; AllotClient then fetches the
     * broker address over HTTP instead of using mqttIp and mqttPort.
     */
    public boolean isCluster() {
        return pushMgmtUrl != null;
    }

    public String getTakePushServerAction() {
        return takePushServerAction;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the caller's array itself, as the builder stored it, so later changes to that array
     * are seen here.
     */
    public String[] getTopics() {
        return topics;
    }

    public int[] getQos() {
        return qos;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    /**
     * Same value as useSsl(); AllotClient and DefaultMqttClient call useSsl().
     */
    public boolean isUseSsl() {
        return useSsl;
    }

    /**
     * 基于topic去获取qos值
     *
     * @param topic 订阅主题名称
     * @return 默认值为0
     */
    public int getQos(String topic) {
        // 没有订阅主题或者topic
        if (topic == null || this.topics == null) {
            // No topic, or no configured topics, gives the default qos 0.
            return 0;
        }
        // topic 所在的位置
        int index = Arrays.asList(topics).indexOf(topic);
        // Pairs topics and qos by position: with topics {a, b} and qos {1}, a gives 1, b gives 0
        // because index 1 is past the qos array, and an unknown topic gives 0 because indexOf
        // returns -1. A duplicated topic uses the qos of its first occurrence.
        return index > -1 && qos != null && index < qos.length ? qos[index] : 0;
    }

    public String getFireware() {
        return fireware;
    }

    public ClientListener getClientListener() {
        return clientListener;
    }

    public String getProductKey() {
        return productKey;
    }

    public boolean isAutoReConnect() {
        return autoReConnect;
    }

    public boolean isTwoWayAuth() {
        return isTwoWayAuth;
    }

    public boolean useSsl() {
        return useSsl;
    }

    /**
     * Same value as isTwoWayAuth(); DefaultMqttClient passes it to SslFactory when SSL is on.
     */
    public boolean isTwoWay() {
        return isTwoWayAuth;
    }

    public AddressProvider getAddressProvider() {
        return addressProvider;
    }

    public ReconnectCondition getReconnectCondition() {
        return reconnectCondition;
    }

    public AbstractClient getMqttClient() {
        return client;
    }

    /**
     * Each call builds a new IpuSdk with a new IpuExecutors around this same config.
     */
    public IpuSdk create() {
        return new IpuSdk(this, new IpuExecutors());
    }

    /**
     * Collects settings through chained setters, each returning this. build may be called more
     * than once, and each call produces a separate ClientConfig with its own default
     * collaborators.
     */
    public static class Builder {
        private String productKey;
        private String[] topics;
        private int[] qos;
        private int reconnectDelay = 3;
        private ClientListener clientListener;
        private String pushMgmtUrl;
        private String takePushServerAction;
        private String authUrl;
        private String authAction;
        private int authDelay = PushConstant.DEFAULT_AUTH_DELAY;
        private String clientId;
        private String deviceKey;
        private String fireware;
        private String mqttIp;
        /**
         * Left at 0 unless set; it is only used when no cluster URL is given.
         */
        private int mqttPort;
        /**
         * DefaultMqttClient passes this and the keep-alive value to Paho's MqttConnectOptions as
         * the connection timeout and keep-alive interval, both in seconds.
         */
        private int connectTimeout = 5;
        private int keepAliveInterval = 30;
        private boolean autoReConnect = true;
        private boolean useSsl;
        private boolean isTwoWayAuth;
        /**
         * These three stay null unless set, and the ClientConfig constructor then supplies its
         * default implementations.
         */
        private AddressProvider addressProvider;
        private ReconnectCondition reconnectCondition;
        private AbstractClient client;

        public Builder setProductKey(String productKey) {
            this.productKey = productKey;
            return this;
        }

        public Builder setTopics(String[] topics) {
            this.topics = topics;
            return this;
        }

        public Builder setQos(int[] qos) {
            this.qos = qos;
            return this;
        }

        public Builder setReconnectDelay(int reconnectDelay) {
            this.reconnectDelay = reconnectDelay;
            return this;
        }

        public Builder setClientListener(ClientListener clientListener) {
            this.clientListener = clientListener;
            return this;
        }

        /**
         * Setting a non-null URL switches the config to cluster mode; see isCluster.
         */
        public Builder cluster(String pushMgmtUrl) {
            this.pushMgmtUrl = pushMgmtUrl;
            return this;
        }

        public Builder setTakePushServerAction(String takePushServerAction) {
            this.takePushServerAction = takePushServerAction;
            return this;
        }

        public Builder setAuthUrl(String authUrl) {
            this.authUrl = authUrl;
            return this;
        }

        public Builder setAuthAction(String authAction) {
            this.authAction = authAction;
            return this;
        }

        public Builder setAuthDelay(int authDelay) {
            this.authDelay = authDelay;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setDeviceKey(String deviceKey) {
            this.deviceKey = deviceKey;
            return this;
        }

        public Builder setFireware(String fireware) {
            this.fireware = fireware;
            return this;
        }

        public Builder setMqttIp(String mqttIp) {
            this.mqttIp = mqttIp;
            return this;
        }

        public Builder setMqttPort(int mqttPort) {
            this.mqttPort = mqttPort;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setKeepAliveInterval(int keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        public Builder setAutoReConnect(boolean autoReConnect) {
            this.autoReConnect = autoReConnect;
            return this;
        }

        public Builder setUseSsl(boolean useSsl) {
            this.useSsl = useSsl;
            return this;
        }

        public Builder setTwoWayAuth(boolean twoWayAuth) {
            isTwoWayAuth = twoWayAuth;
            return this;
        }

        public Builder setAddressProvider(AddressProvider addressProvider) {
            this.addressProvider = addressProvider;
            return this;
        }

        public Builder setReconnectCondition(ReconnectCondition reconnectCondition) {
            this.reconnectCondition = reconnectCondition;
            return this;
        }

        /**
         * A client given here is used as is; DefaultMqttClient is only created when this stays
         * null.
         */
        public Builder setMqttClient(AbstractClient client) {
            this.client = client;
            return this;
        }

        /**
         * Does not validate the settings; e.g. a missing device key only fails when
         * DefaultMqttClient connects and calls toCharArray on it.
         */
        public ClientConfig build() {
            return new ClientConfig(this);
        }


    }
}
