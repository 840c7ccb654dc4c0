/*
 * Keeps one MQTT connection alive and forwards its events to the configured ClientListener. An
 * AtomicReference of State gates each attempt: connect() and reconnect() move it from Disconnected
 * to Connecting and hand this object, as a Runnable, to the shared scheduled executor. run()
 * fetches an address and connects the transport with this object as callback, then subscribes
 * topics, starts the shared MqttQueueManager and requests a firmware check. With autoReConnect on,
 * failed attempts are rescheduled with growing delays. close() ends in Disconnected, so the next
 * attempt can start.
 */
package com.ai.ipu.client.mqtt.mqtt.client;

import com.ai.ipu.client.mqtt.IpuException;
import com.ai.ipu.client.mqtt.api.AbstractClient;
import com.ai.ipu.client.mqtt.api.Client;
import com.ai.ipu.client.mqtt.api.ClinetCallback;
import com.ai.ipu.client.mqtt.api.PushConstant;
import com.ai.ipu.client.mqtt.api.ReconnectCondition;
import com.ai.ipu.client.mqtt.http.AddressProvider;
import com.ai.ipu.client.mqtt.mqtt.equeue.MqttQueueManager;
import com.ai.ipu.client.mqtt.mqtt.equeue.MqttTask;
import com.ai.ipu.client.mqtt.mqtt.equeue.Priority;
import com.ai.ipu.client.mqtt.util.DefaultIpuMobileLog;
import com.ai.ipu.client.mqtt.util.IpuExecutors;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.MqttException;

class IpuSdk implements Client, ClinetCallback, Runnable {
    /**
     * Messages on this exact topic go to onUpgrade as text; every other topic reaches
     * onMessageArrived with the raw bytes.
     */
    private static final String TOPIC_UPGRADE = "upgrade";
    private static final String TOPIC_UPLOADFUN = "uploadFun";
    private String wakeLockTag = "IpuMqttClient";
    private final AddressProvider addressProvider;
    private IpuExecutors ipuExecutors;
    /**
     * Advanced with every retry delay computed and never reset in this class, so once it passes
     * MAX_TOTAL_RESTART_COUNT doReconnect refuses every later attempt.
     */
    private AtomicInteger totalReconnectCount = new AtomicInteger();
    /**
     * Consecutive failed attempts; set back to 0 on a successful connect and whenever it climbs
     * past MAX_RESTART_COUNT.
     */
    private AtomicInteger reconnectCount = new AtomicInteger();
    private final boolean autoReConnect;
    /**
     * Set by stop() and cleared by connect(); volatile because run() reads it on an executor
     * thread, and only run() consults it, to skip scheduling a retry.
     */
    private volatile boolean stopManual;
    private ReconnectCondition reconnectCondition;
    private AbstractClient client;

    /**
     * 断开状态
     */
    @Override
    public void connectionLost(Throwable throwable) {
        if (throwable instanceof MqttException) {
            DefaultIpuMobileLog.LOG.w("连接丢失,connectionLost...%s,code=%d", throwable.getMessage(), ((MqttException) throwable).getReasonCode());
        } else {
            DefaultIpuMobileLog.LOG.w("连接丢失,connectionLost...%s", throwable.getMessage());
        }
        config.getClientListener().onDisconnected(throwable);
        // close() must run before reconnect(), because reconnect only starts a new attempt when
        // state is Disconnected; without autoReConnect the lost connection is not made again.
        close();
        if (autoReConnect) {
            reconnect();
        }
    }

    @Override
    public void messageArrived(String topic, byte[] payload) {
        String message = new String(payload);
        if (topic.equals(TOPIC_UPGRADE)) {
            DefaultIpuMobileLog.LOG.d("升级指令消息到达，主题:%s,内容:%s", topic, message);
            config.getClientListener().onUpgrade(message);
        } else {
            DefaultIpuMobileLog.LOG.d("服务端消息到达，主题:%s,内容:%s", topic, message);
            config.getClientListener().onMessageArrived(topic, payload);
        }
    }

    @Override
    public void publishSuccess(int messageId) {
        DefaultIpuMobileLog.LOG.d("消息投送成功Id=" + messageId);
        config.getClientListener().onPushSuccessed(messageId);
    }

    @Override
    public void run() {
        // doReconnect returns true both on success and when reconnecting should stop, so a retry
        // is scheduled only after a failed attempt that may go on, and only with autoReConnect.
        if (!doReconnect()) {
            if (!stopManual && autoReConnect) {
                // Both counters are advanced before the compareAndSet, so the failure is counted
                // even if no retry gets scheduled.
                long delay = calculateTime();
                // close() already reset state to Disconnected after the failed attempt; if
                // connect() or reconnect() has since moved it to Connecting, that attempt is
                // already queued and this one is not scheduled again.
                if (state.compareAndSet(State.Disconnected, State.Connecting)) {
                    ipuExecutors.getScheduledExecutorService().schedule(this, delay, TimeUnit.SECONDS);
                }
            }
        }
        DefaultIpuMobileLog.LOG.d("连接结束,当前连接状态:" + isConnected());
    }

    /**
     * The first branch wins, so any count above MAX_RESTART_COUNT waits 5 minutes (300 s) and
     * counts from 0 again; otherwise count 3 waits 3 * 2 = 6 s and count 7 waits 7 * 5 = 35 s,
     * seconds being the unit run() schedules with.
     */
    private long calculateTime() {
        reconnectCount.incrementAndGet();
        totalReconnectCount.incrementAndGet();
        DefaultIpuMobileLog.LOG.d("尝试重连, count=%d, total=%d, autoReConnect=%b, state=%s", reconnectCount.get(), totalReconnectCount.get(), autoReConnect, state.get());
        long delay;
        if (reconnectCount.get() > PushConstant.MAX_RESTART_COUNT) {
            reconnectCount.set(0);
            delay = TimeUnit.MINUTES.toSeconds(5);
        } else if (reconnectCount.get() > 5) {
            delay = reconnectCount.get() * 5;
        } else {
            delay = reconnectCount.get() * 2;
        }
        return delay;
    }

    enum State {
        Disconnected, Disconnecting, Connecting, Connected
    }

    /**
     * Shared by caller threads, the executor and transport callbacks; each new attempt needs a
     * compareAndSet from Disconnected to Connecting, so at most one attempt is pending at a time.
     */
    AtomicReference<State> state = new AtomicReference<>(State.Disconnected);
    private final ClientConfig config;

    /**
     * autoReConnect, the reconnect condition, the address provider and the transport client are
     * read once here; listener, topics, QoS and firmware are fetched from config at each use.
     */
    IpuSdk(ClientConfig config, IpuExecutors ipuExecutors) {
        this.ipuExecutors = ipuExecutors;
        this.config = config;
        this.client = config.getMqttClient();
        this.autoReConnect = this.config.isAutoReConnect();
        this.reconnectCondition = config.getReconnectCondition();
        this.addressProvider = config.getAddressProvider();
    }

    /**
     * 客户端第一次尝试连接
     */
    @Override
    public void connect() {
        // Clearing the flag lets a client stopped by stop(), including after an authentication
        // failure, be started again.
        stopManual = false;
        if (state.get() == State.Disconnected) {
            reconnect();
        } else {
            DefaultIpuMobileLog.LOG.w("服务已经启动或者正在发起连接");
        }
    }

    @Override
    public void reconnect() {
        DefaultIpuMobileLog.LOG.d("reconnect=================================");
        // Any other state makes this a no-op; the attempt runs on the executor right away, with no
        // delay.
        if (state.compareAndSet(State.Disconnected, State.Connecting)) {
            ipuExecutors.getScheduledExecutorService().execute(this);
        }
    }

    /**
     * Gives up once the total passes 1000, the condition refuses, the thread is interrupted, or
     * state is no longer Connecting; each case closes and reports true so run() does not retry.
     * Auto reconnect is not checked here: when it is off, the attempt that connect() starts is
     * still made, and only the retries (run(), connectionLost) are left out.
     */
    private boolean doReconnect() {
        if (totalReconnectCount.get() <= PushConstant.MAX_TOTAL_RESTART_COUNT) {
            if (reconnectCondition.reconnectable()) {
                if (!Thread.currentThread().isInterrupted()) {
                    if (state.get() == State.Connecting) {
                        DefaultIpuMobileLog.LOG.d("发起连接, count=%d, total=%d, autoConnect=%b, state=%s", reconnectCount.get(), totalReconnectCount.get(), autoReConnect, state.get());
                        return doConnect();
                    }
                }
            }
        }
        DefaultIpuMobileLog.LOG.w("停止发起连接, count=%d, total=%d, autoConnect=%b, state=%s,reconnectable=%b", reconnectCount.get(), totalReconnectCount.get(), autoReConnect, state.get(), reconnectCondition);
        DefaultIpuMobileLog.LOG.d("重连发生异常，重连结束");
        close();
        return true;
    }

    private boolean doConnect() {
        String url;
        try {
            // A null address or a throwing provider fails the attempt; close() returns state to
            // Disconnected, and the false result lets run() schedule a retry.
            url = addressProvider.provideAddress();
            if (url == null) {
                DefaultIpuMobileLog.LOG.e("没有取到接入服务器地址，重新获取");
                close();
                return false;
            }
        } catch (Exception e) {
            DefaultIpuMobileLog.LOG.e(e, "获取接入服务地址异常");
            close();
            return false;
        }
        DefaultIpuMobileLog.LOG.d("取到接入服务器地址%s，发起连接", url);
        return doConnect(url);
    }

    private boolean doConnect(String address) {
        // An address of another scheme fails the attempt like a null one, so state falls back to
        // Disconnected and later attempts are not shut out.
        if (!address.startsWith(PushConstant.PREFIX_PROTOCOL_TCP) && !address.startsWith(PushConstant.PREFIX_PROTOCOL_SSL)) {
            DefaultIpuMobileLog.LOG.e("地址必须以tcp://或这ssl://开头:%s", address);
            close();
            return false;
        }
        try {
            // This object is handed over as the callback for connectionLost, messageArrived and
            // publishSuccess; onConnected runs on this executor thread before true is returned.
            client.connect(address, this);
            onConnected();
            return true;
        } catch (IpuException e) {
            // ERROR_AUTHENTICATION is logged as such; stop() then sets stopManual so run() schedules
            // no further retries.
            if (e.getErrorCode() == IpuException.ERROR_AUTHENTICATION) {
                DefaultIpuMobileLog.LOG.e(e, "认证失败，三元组信息错误");
                config.getClientListener().onConnectFailure(e);
                stop();
            }
            // Any IpuException, authentication or not, ends here with close(), so state is
            // Disconnected when false is returned.
            DefaultIpuMobileLog.LOG.e(e, "连接mqtt服务异常");
            close();
        }
        return false;
    }

    private void onConnected() {
        reconnectCount.set(0);
        // Set before subscribing, so a loss during the steps below still finds Connected and
        // close() shuts the transport.
        state.set(State.Connected);
        try {
            // 发起订阅
            if (config.getTopics() != null) {
                // Per-topic QoS is used only when both arrays have the same length; otherwise the
                // single-argument subscribe is used.
                if (config.getQos() != null && config.getTopics().length == config.getQos().length) {
                    subscribe(config.getTopics(), config.getQos());
                } else {
                    subscribe(config.getTopics());
                }
            }
            // initMqttQueue only logs what is queued; the shared queue manager is then started on
            // every successful connect.
            initMqttQueue();
            MqttQueueManager.getInstance().start();
            if (config.getFireware() != null) {
                checkUpdate(config.getFireware());
            }
        } catch (Exception e) {
            DefaultIpuMobileLog.LOG.e(e, "订阅主题失败");
        }

        config.getClientListener().onConnected();
        DefaultIpuMobileLog.LOG.d("连接建立了");
    }

    private void checkUpdate(String fireware) {
        // Publishes {"data":{"fireware":...},"type":"update"} at QoS 0 straight through the
        // transport, not via the queue; a send failure also reaches the listener's onPushFailure
        // before being logged here.
        JsonObject uploadFun = new JsonObject();
        JsonObject data = new JsonObject();
        try {
            data.addProperty("fireware", fireware);
            uploadFun.add("data", data);
            uploadFun.addProperty("type", "update");
            sendMessage(TOPIC_UPLOADFUN, uploadFun.toString());
        } catch (Exception e) {
            DefaultIpuMobileLog.LOG.e(e, "json生成失败");
        }
    }

    /**
     * Synchronized so concurrent closes run one at a time. Only a Connected state closes the
     * transport; from any other state it just resets to Disconnected, which lets the next
     * reconnect() compareAndSet succeed.
     */
    private synchronized void close() {
        DefaultIpuMobileLog.LOG.w("关闭，State=%s", state.get());
        if (state.compareAndSet(State.Connected, State.Disconnecting)) {
            doClose();
        }
        state.set(State.Disconnected);
    }

    private void doClose() {
        try {
            client.close();
            DefaultIpuMobileLog.LOG.d("连接关闭了");
        } catch (IpuException e) {
            DefaultIpuMobileLog.LOG.d("连接关闭失败，强制关闭");

        } finally {
            state.set(State.Disconnected);
        }
    }

    @Override
    public boolean isConnected() {
        // Reports the transport's own status, which can differ from the state field, for example
        // while an attempt is Connecting.
        return client.isConnected();
    }

    @Override
    public void disconnect() {
        DefaultIpuMobileLog.LOG.w("disconnect=================================");
        // Unlike stop(), this leaves stopManual alone; the reset to Disconnected still makes a
        // queued attempt that has not yet checked state give up in doReconnect.
        close();
    }

    @Override
    public void sendMessage(int qos, String topic, String content, Priority priority) throws IpuException {
        sendMessage(qos, topic, content.getBytes(), priority);
    }

    @Override
    public void sendMessage(String topic, String content) throws IpuException {
        sendMessage(0, topic, content.getBytes());
    }

    @Override
    public void sendMessage(int qos, String topic, byte[] content, Priority priority) {
        // Every message handed in with a priority is queued, whatever its QoS.
        MqttTask task = new MqttTask(this, topic, content,
                System.currentTimeMillis(), qos,
                priority == null ? Priority.NORMAL : priority);
        // The task keeps this client, the content, its creation time and QoS; sending is left to
        // the shared MqttQueueManager.
        MqttQueueManager.getInstance().addTask(task);
    }

    @Override
    public void sendMessage(int qos, String topic, byte[] content) throws IpuException {
        try {
            client.sendMessage(qos, topic, content);
        } catch (IpuException e) {
            // The transport's own error code reaches the caller.
            config.getClientListener().onPushFailure(topic, e);
            throw e;
        }
    }

    @Override
    public void sendMessage(String topic, byte[] content) throws IpuException {
        sendMessage(0, topic, content);
    }


    @Override
    public void subscribe(String[] topics, int[] qos) {
        try {
            // Failures are logged, naming only the first topic, and not rethrown, so onConnected
            // carries on after a failed subscribe.
            client.subscribe(topics, qos);
        } catch (IpuException e) {
            e.printStackTrace();
            DefaultIpuMobileLog.LOG.e(e, "订阅主题{%s}失败", topics[0]);
        }
    }

    @Override
    public void subscribe(String[] topics) {
        try {
            client.subscribe(topics);
        } catch (IpuException e) {
            e.printStackTrace();
            DefaultIpuMobileLog.LOG.e(e, "订阅主题{%s}失败", topics[0]);
        }
    }

    @Override
    public void unsubscribe(String[] topics) {
        try {
            client.unsubscribe(topics);
        } catch (IpuException e) {
            e.printStackTrace();
            DefaultIpuMobileLog.LOG.e(e, "取消订阅主题{%s}失败", topics[0]);
        }
    }

    private void onNetStateChange(boolean isConnected) {
        DefaultIpuMobileLog.LOG.i("网络状态发生变化, isConnected=%b", isConnected);
        if (isConnected) {
            reconnect();
        } else {
            DefaultIpuMobileLog.LOG.w("onNetStateChange=================================");
            close();
        }
    }


    @Override
    public void stop() {
        // The flag is set before closing, so a run() finishing concurrently sees it and schedules
        // no retry.
        stopManual = true;
        close();
    }

    private void initMqttQueue() {
        DefaultIpuMobileLog.LOG.d("MQTT服务--initMqttQueue()");
        // PriorityBlockingQueue's iterator is weakly consistent and does not follow priority
        // order, so the logged order need not match the order tasks are taken.
        PriorityBlockingQueue<MqttTask> queue = MqttQueueManager.getInstance().getQueue();
        DefaultIpuMobileLog.LOG.d("MQTT服务--initMqttQueue--队列中的数据：长度：" + queue.size());
        Iterator<MqttTask> it = queue.iterator();
        try {
            while (it.hasNext()) {
                MqttTask task = it.next();
                DefaultIpuMobileLog.LOG.d("MQTT服务--initMqttQueue--队列中的数据：" + task.toString());
            }
        } catch (Exception e) {
            DefaultIpuMobileLog.LOG.e(e, "MQTT服务--initMqttQueue--获取队列信息异常：" + e.getMessage());
        }
    }

}
