/*
 * Carries an int error code, and optionally an underlying Throwable, for failures in the MQTT
 * client. getMessage turns the code into a fixed Chinese text through the nested IpuErrorMessage
 * enum, which maps only codes 1 and 2 and gives the unknown-error text for any other code.
 */
package com.ai.ipu.client.mqtt;

/**
 * ipu基础平台mqtt客户端异常
 */
public class IpuException extends Exception {
    /**
     * One of the ERROR_* constants below; DefaultMqttClient picks it from the step that failed,
     * e.g. ERROR_AUTHENTICATION when the broker rejects the credentials.
     */
    private final int errorCode;

    /**
     * 构造函数
     *
     * @param errorCode 类型
     */
    public IpuException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The underlying failure is kept in this field rather than passed to the superclass, so
     * getCause returns null and callers read it through getThrowable; it is null when the
     * exception is built from the code alone.
     */
    private Throwable throwable;

    public IpuException(Throwable throwable) {
        // Only a cause is known, so the code falls back to ERROR_UNKOWN (0), whose message is the
        // unknown-error text.
        this.errorCode = ERROR_UNKOWN;
        this.throwable = throwable;
    }

    /**
     * 带有自定义异常实例的构造
     *
     * @param errorCode 错误类型
     * @param t         实例
     */
    public IpuException(int errorCode, Throwable t) {
        this.errorCode = errorCode;
        this.throwable = t;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    // 错误类型
    /**
     * 未知异常
     */
    public final static int ERROR_UNKOWN = 0;
    /**
     * 连接失败
     */
    public final static int ERROR_CONNECT = 1;
    /**
     * 认证失败
     */
    public final static int ERROR_AUTHENTICATION = 2;
    /**
     * 证书异常
     */
    public final static int ERROR_REQUIRE_CER = 3;
    /**
     *  断开异常
     */
    public final static int ERROR_DISCONNECT = 4;
    /**
     * 发送失败，还未连接
     */
    public final static int ERROR_NOT_CONNECTED = 5;
    /**
     * 订阅失败
     */
    public final static int ERROR_SUBCRIBE = 6;
    /**
     * 发送消息时候失败
     */
    public final static int ERROR_SEND_MESSAGE = 7;
    /**
     * 连接断开
     */
    public final static int ERROR_CONNECTION_LOST = 8;

    /**
     *  异常提示信息
     *
     * @return
     */
    @Override
    public String getMessage() {
        return IpuErrorMessage.valueOf(this.errorCode).message;
    }

    public enum IpuErrorMessage {
        ERROR_CONNECT(1, "连接失败"),
        ERROR_AUTHENTICATION(2, "认证失败，三元组信息错误"),
        ERROR_UNKOWN(-1, "未知错误");

        private String message;
        private int code;

        IpuErrorMessage(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Maps an int code to its entry; e.g. 2 gives ERROR_AUTHENTICATION, while 0, 3 to 8 or any
         * other value gives ERROR_UNKOWN.
         */
        public static IpuErrorMessage valueOf(int errorCode) {
            switch (errorCode) {
                case 1:
                    return ERROR_CONNECT;
                case 2:
                    return ERROR_AUTHENTICATION;
                default:
                    return ERROR_UNKOWN;
            }
        }

        public String obtainMessage() {
            return this.message;
        }
    }
}
