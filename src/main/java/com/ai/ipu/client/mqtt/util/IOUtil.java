/*
 * Closes each non-null Closeable in order and swallows any exception, so callers in finally blocks
 * need no try.
 */
package com.ai.ipu.client.mqtt.util;

import java.io.Closeable;

public class IOUtil {

    public static void close(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (Exception e) {
        }
    }
}
