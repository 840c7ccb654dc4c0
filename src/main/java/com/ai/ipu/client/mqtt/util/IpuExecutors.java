/*
 * Holds a ScheduledExecutorService for callers to fetch: either one passed in, or, from the
 * no-argument constructor, a new single-thread scheduler created for each instance.
 */
package com.ai.ipu.client.mqtt.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class IpuExecutors {

    private ScheduledExecutorService scheduledExecutorService;

    public IpuExecutors(ScheduledExecutorService scheduledExecutorService) {
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public IpuExecutors() {
        this(Executors.newSingleThreadScheduledExecutor());
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }
}
