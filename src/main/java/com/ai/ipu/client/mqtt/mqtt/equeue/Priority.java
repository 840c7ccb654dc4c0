/*
 * Send priorities for queued MQTT tasks, from SOS at 2 down to LOW at -1; MqttTask takes larger
 * values first.
 */
package com.ai.ipu.client.mqtt.mqtt.equeue;

public enum  Priority {

    //主要为mqtt消息发送线程定义消息发送的优先级

    SOS("SOS", 2),

    HIGH("HIGH", 1),

    NORMAL("NORMAL", 0),

    LOW("LOW", -1);


    Priority(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    String name;

    int priority;

}
