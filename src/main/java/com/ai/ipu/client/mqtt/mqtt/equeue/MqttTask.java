/*
 * Wraps one MQTT publish as a queued job for MqttQueueManager's priority queue. The worker takes
 * the task that compareTo ranks first and calls run, which sends it through the Client. On an
 * IpuException the task puts itself back through addTask, whose equals-based contains check skips
 * it if an equal task is already queued. Priority is fixed at construction, when an SOS task older
 * than ten seconds drops to HIGH.
 */
package com.ai.ipu.client.mqtt.mqtt.equeue;

import com.ai.ipu.client.mqtt.IpuException;
import com.ai.ipu.client.mqtt.api.Client;
import com.ai.ipu.client.mqtt.util.DefaultIpuMobileLog;

import java.util.Arrays;

public class MqttTask implements Runnable, Comparable<MqttTask> {

    private final String topic;

    private final byte[] message;

    private final long timestamp;

    private final int qos;

    private final Priority priority;

    private final Client client;

    private String tag;

    public MqttTask(Client client, String topic, byte[] message) {
        // The shorter constructors default to the current time, QoS 0, NORMAL priority and tag
        // "-1".
        this(client, topic, message, System.currentTimeMillis(), 0, Priority.NORMAL, "-1");
    }

    public MqttTask(Client client, String topic, byte[] message, long timestamp) {
        this(client, topic, message, timestamp, 0, Priority.NORMAL, "-1");
    }

    public MqttTask(Client client, String topic, byte[] message, long timestamp, int qos) {
        this(client, topic, message, timestamp, qos, Priority.NORMAL, "-1");
    }

    public MqttTask(Client client, String topic, byte[] message, long timestamp, int qos, Priority priority) {
        this(client, topic, message, timestamp, qos, priority, "-1");
    }

    public MqttTask(Client client, String topic, byte[] message, long timestamp, int qos, Priority priority, String tag) {
        this.topic = topic;
        this.message = message;
        this.timestamp = timestamp;
        this.qos = qos;
        this.client = client;
        this.tag = tag;

        // 消息优先级发生过期降级的处理链路，其他优先级不发生改变
        if (priority == Priority.SOS) {
            // 超过10s的紧急消息，优先级降级到高级
            if (System.currentTimeMillis() - timestamp > 10 * 1000) {
                // Age is checked only here. An SOS task made 12000 ms after its timestamp becomes
                // HIGH, while one made fresh stays SOS however long it then waits in the queue.
                this.priority = Priority.HIGH;
            } else {
                this.priority = Priority.SOS;
            }
        } else {
            this.priority = priority;
        }

    }

    @Override
    public void run() {
        try {
            client.sendMessage(qos, topic, message);
        } catch (IpuException e) {
            DefaultIpuMobileLog.LOG.e("MqttTask:run():%s", "消息发送失败，消息重新添加到队列 " + e.getLocalizedMessage());
            MqttQueueManager.getInstance().addTask(this);

            // A lost or missing connection also stops the worker. The requeued task stays queued
            // until start() is called again on the next connect.
            if (e.getErrorCode() == IpuException.ERROR_CONNECTION_LOST || e.getErrorCode() == IpuException.ERROR_NOT_CONNECTED) {
                DefaultIpuMobileLog.LOG.e("MqttTask:run():%s", "连接丢失，停止工作线程 " + e.getLocalizedMessage());
                MqttQueueManager.getInstance().stop();
            }
        }
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getQos() {
        return qos;
    }

    public Priority getPriority() {
        return priority;
    }

    public Client getController() {
        return client;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MqttTask mqttTask = (MqttTask) o;
        // Priority, tag and client are left out, so two tasks with the same topic, payload,
        // timestamp and QoS count as duplicates for addTask even at different priorities.
        return timestamp == mqttTask.timestamp &&
                qos == mqttTask.qos &&
                topic.equals(mqttTask.topic) &&
                Arrays.equals(message, mqttTask.message);
    }

    @Override
    public int hashCode() {
        // Sums the same fields that equals compares and truncates the total to int, so equal tasks
        // share a hash.
        return (int) (topic.hashCode() + Arrays.hashCode(message) + timestamp + qos);
    }

    @Override
    public int compareTo(MqttTask mqttTask) {
        if (mqttTask.priority.priority != this.priority.priority) {
            // The queue hands out the smallest element first, so subtracting this value from the
            // other's puts larger values ahead. SOS (2) against NORMAL (0) gives -2, so SOS goes
            // first; ties fall back to the older timestamp.
            return mqttTask.priority.priority - this.priority.priority;
        } else {
            return Long.compare(this.timestamp, mqttTask.timestamp);
        }
    }
}
