/*
 * Unit tests that need no broker. They cover the order and equality of MqttTask in a
 * PriorityBlockingQueue, the message IpuException gives for each code, and the address AllotClient
 * builds when no management URL is set.
 */
package com.ai.ipu.client.mqtt;

import com.ai.ipu.client.mqtt.http.AllotClient;
import com.ai.ipu.client.mqtt.mqtt.client.ClientConfig;
import com.ai.ipu.client.mqtt.mqtt.equeue.MqttTask;
import com.ai.ipu.client.mqtt.mqtt.equeue.Priority;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The rules the jobs rest on: the order of queued tasks, error texts, and the direct address.
 */
public class RulesTest {

    private static MqttTask task(String name, long timestamp, Priority priority) {
        // Fixed topic t and QoS 1. The payload doubles as the name shown when an assertion fails.
        return new MqttTask(null, "t", name.getBytes(), timestamp, 1, priority);
    }

    @Test
    public void tasksGoByPriorityThenTimeAndOldSosCountsAsHigh() {
        long now = System.currentTimeMillis();
        // This SOS task is 11 s old. getPriority must report it as HIGH, and it must sort ahead of
        // the HIGH task that is only 5 s old, because it is older.
        MqttTask oldSos = task("oldSos", now - 11000, Priority.SOS);
        List<MqttTask> expected = Arrays.asList(task("sos", now, Priority.SOS), oldSos,
                task("high", now - 5000, Priority.HIGH), task("early", now - 1000, Priority.NORMAL),
                task("late", now, Priority.NORMAL), task("low", now - 9000, Priority.LOW));
        assertEquals(Priority.HIGH, oldSos.getPriority());
        PriorityBlockingQueue<MqttTask> queue = new PriorityBlockingQueue<>();
        // Added in reverse so that the order comes from the comparator, not from insertion.
        for (int i = expected.size() - 1; i >= 0; i--) {
            queue.add(expected.get(i));
        }
        for (MqttTask task : expected) {
            assertEquals(new String(task.getMessage()), task, queue.poll());
        }
    }

    @Test
    public void tasksAreEqualByTimeQosTopicAndPayloadNotPriority() {
        MqttTask task = task("a", 1000, Priority.LOW);
        // Priority is ignored by equals and hashCode alike.
        assertEquals(task, task("a", 1000, Priority.SOS));
        assertEquals(task.hashCode(), task("a", 1000, Priority.SOS).hashCode());
        assertNotEquals(task, task("b", 1000, Priority.LOW));
        assertNotEquals(task, task("a", 1001, Priority.LOW));
        // Only the QoS differs, 2 instead of 1.
        assertNotEquals(task, new MqttTask(null, "t", "a".getBytes(), 1000, 2, Priority.LOW));
    }

    @Test
    public void errorMessagesByCode() {
        assertEquals("连接失败", new IpuException(IpuException.ERROR_CONNECT).getMessage());
        assertEquals("认证失败，三元组信息错误", new IpuException(IpuException.ERROR_AUTHENTICATION).getMessage());
        // The not-connected code gives the generic unknown-error text.
        assertEquals("未知错误", new IpuException(IpuException.ERROR_NOT_CONNECTED).getMessage());
    }

    @Test
    public void addressWithoutManagementUrlIsTheConfiguredBroker() throws Exception {
        ClientConfig.Builder builder = new ClientConfig.Builder().setMqttIp("127.0.0.1").setMqttPort(1883);
        // The scheme is tcp, or ssl when setUseSsl(true); the host and port come from the config.
        assertEquals("tcp://127.0.0.1:1883", new AllotClient(builder.build()).provideAddress());
        assertEquals("ssl://127.0.0.1:1883", new AllotClient(builder.setUseSsl(true).build()).provideAddress());
    }
}
