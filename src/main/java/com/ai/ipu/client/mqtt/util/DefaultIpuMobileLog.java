/*
 * Routes formatted messages to one SLF4J logger through the shared LOG instance. Each method runs
 * String.format on its arguments and logs at its level only while enabled is true; enabled(false)
 * turns this off for every caller.
 */
package com.ai.ipu.client.mqtt.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIpuMobileLog {

    private static final String TAG = "ipu-push-client";

    private boolean enabled = true;

    private static final  Logger LOGGER = LoggerFactory.getLogger(DefaultIpuMobileLog.class);

    public static final DefaultIpuMobileLog LOG = new DefaultIpuMobileLog();

    private DefaultIpuMobileLog() {

    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void d(String s, Object... args) {
        if(enabled) {
            LOGGER.debug(String.format(s, args));
        }
    }

    public void i(String s, Object... args) {
        if(enabled) {
            LOGGER.info(String.format(s, args));
        }
    }

    public void w(String s, Object... args) {
        if(enabled) {
            LOGGER.warn(String.format(s, args));
        }
    }

    /**
     * The throwable comes first so it is passed to SLF4J as the exception; the other e overload
     * treats every argument as a format value.
     */
    public void e(Throwable e, String s, Object... args) {
        if(enabled) {
            LOGGER.error(String.format(s, args), e);
        }
    }

    public void e(String s, Object... args) {
        if(enabled) {
            LOGGER.error(String.format(s, args));
        }
    }

}
