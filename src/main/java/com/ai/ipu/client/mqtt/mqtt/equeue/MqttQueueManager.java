package com.ai.ipu.client.mqtt.mqtt.equeue;

import com.ai.ipu.client.mqtt.util.DefaultIpuMobileLog;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Process-wide holder of the outgoing MQTT task queue, drained by one worker thread.
 */
public class MqttQueueManager {

    private static final int DEFAULT_QUEUE_MAX_SIZE = 10000;
    /**
     * 10000 is only the initial capacity. The queue grows without bound, and take() returns
     * whichever task compareTo ranks first.
     */
    private final PriorityBlockingQueue<MqttTask> queue = new PriorityBlockingQueue<>(DEFAULT_QUEUE_MAX_SIZE);

    private static MqttQueueManager INSTANCE;

    private volatile boolean isRuning;

    private volatile Thread worker;

    public static MqttQueueManager getInstance() {
        if (INSTANCE == null) {
            synchronized (MqttQueueManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MqttQueueManager();
                }
            }
        }
        return INSTANCE;
    }

    private final class Worker extends Thread {

        private final PriorityBlockingQueue<MqttTask> queue;

        public Worker(PriorityBlockingQueue<MqttTask> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            DefaultIpuMobileLog.LOG.i("+++工作线程(消息)开始运行+++");
            // The loop ends once isRuning is false or stop() has let this worker go, so a worker
            // stopped just before start() does not drain the queue beside the new one. An interrupt
            // during take() is logged and both are checked again.
            while (isRuning && worker == this) {
                try {
                    MqttTask task = queue.take();
                    task.run();
                } catch (InterruptedException e) {
                    DefaultIpuMobileLog.LOG.e("+++工作线程(消息)中止运行+++", e);
                }
            }
            DefaultIpuMobileLog.LOG.i("+++工作线程(消息)停止运行+++");
        }
    }

    public void start() {
        if (!isRuning) {
            isRuning = true;
        }

        // Calling start() again while a worker is alive does not create a second thread; one that a
        // failing task has ended is replaced.
        if (worker == null || !worker.isAlive()) {
            worker = new Worker(queue);
            worker.start();
        }
    }

    public void stop() {
        isRuning = false;
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
            worker = null;
        }
    }

    public void addTask(MqttTask mqttTask) {
        // Tasks equal under MqttTask.equals are dropped, so a retried task is queued at most once.
        // contains() is a linear scan.
        if (!queue.contains(mqttTask)) {
            queue.put(mqttTask);
        }
    }

    public void clear() {
        queue.clear();
    }

    public PriorityBlockingQueue<MqttTask> getQueue() {
        return queue;
    }

}
