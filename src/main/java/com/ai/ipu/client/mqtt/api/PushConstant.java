package com.ai.ipu.client.mqtt.api;

/**
 *
 * 推送客户端的常量定义
 */
public class PushConstant {
    /**
     * 终端到服务端业务请求、不需要直接响应数据
     */
    public static final int CLIENT_TO_SERVER = 1;
    /**
     * 终端到服务端业务请求、需要直接响应得响应
     */
    public static final int CLIENT_TO_SERVER_WITH_REPLY = 2;
    /**
     * 服务端到终端业务推送消息
     */
    public static final int REPLY_TO_CLIENT = 3;
    /**
     * 停止推送服务
     */
    public static final int STOP_PUSH_SERVICE = 4;
    /**
     * 终端发送空消息、用于触发服务端停止发送
     */
    public static final int CLIENT_EMPTY_MSG = 5;
    /**
     * 服务端到终端响应错误
     */
    public static final int SERVICE_TO_CLIENT_ERROR = 6;
    /**
     * 断开连接
     */
    public static final int DISCONNECT = 7;
    /**
     * 文本消息
     */
    public static final String MSG_TEXT = "msg";
    /**
     * 可靠连接模式
     */
    public static final String REPLY_KEY = "reply";

    /**
     * 客户端ID
     */
    public static final String CLIENT_ID = "client_id";
    /**
     * MQTT地址
     */
    public static final String HOST = "host";
    /**
     * MQTT端口
     */
    public static final String PORT = "port";
    /**
     * 用户名
     */
    public static final String USERNAME = "username";
    /**
     * 密码
     */
    public static final String PASSWORD = "password";
    /**
     * 主题
     */
    public static final String TOPIC = "topic";
    /**
     * 地址分配服务核心参数
     */
    public static final String PUSH_MGMT_URL = "push_mgmt_url";
    /**
     * 请求mqtt分配的action
     */
    public static final String TAKE_PUSH_SERVER_ACTION = "take_push_server_action";

    /**
     * 默认重连接时间
     */
    public static final int DEFAULT_RECONNECT_DELAY = 10;

    /**
     * 认证失败重连时间
     */
    public static final int DEFAULT_AUTH_DELAY = 3;

    /**
     * 最大重连次数
     */
    public static final int MAX_RESTART_COUNT = 10;

    /**
     * 总大最大重连次数
     */
    public static final int MAX_TOTAL_RESTART_COUNT = 1000;

    /*
     * tcp请求前缀
     */
    public static final String PREFIX_PROTOCOL_TCP = "tcp://";

    /**
     * ssl请求前缀
     */
    public static final String PREFIX_PROTOCOL_SSL = "ssl://";

    public static final String PING_WAKELOCK = "PushConstant.pingwakelock";

    public static final String PING_SENDER = "PushConstant.pingsender";


    /**
     * 服务端约定常量
     */
    public static class Server {
        /**
         * Name of the JSON field in the address-allocation reply that AllotClient reads as an int
         * and compares with RESULT_SUCCESS to decide whether host and port are present.
         */
        public static final String X_RESULT_CODE = "X_RESULTCODE";

        public static final String X_RESULT_INFO = "X_RESULTINFO";

        /* 服务器消息处理成功 */
        public static final int RESULT_SUCCESS = 0;
        /* 服务器消息处理失败 */
        public static final int RESULT_FAIL = -1;
        /**
         * 登录凭证失效
         */
        public static final int SESSION_INVALID = -100;
        /**
         * 客户端ID
         */
        public static final String CLIENT_ID = "client_id";

        /**
         * Form parameter name under which AllotClient sends the configured take-push-server
         * action.
         */
        public static final String ACTION = "action";

        /**
         * Form parameter name under which AllotClient sends the JSON object string holding the
         * client id.
         */
        public static final String DATA = "data";
    }

    /**
     * 回调类型
     */
    public enum CallbackType {
        /**
         * 事件
         */
        event("com.ai.ipu.push.client.ACTION_EVENT"),
        /**
         * 自定义
         */
        define("com.ai.ipu.push.client.ACTION_DEFINE");


        /**
         * Action string attached to each callback type, returned unchanged by getAction.
         */
        private String action;

        CallbackType(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    /**
     * SDK错误码
     */
    public enum ErrorCode {
        /**
         * 服务启动失败
         */
        SERVICE_START_FAILED(-100),
        /**
         * 服务连接到远端服务器失败
         */
        SERVER_CONNECTION_FAILED(-110),
        /**
         * 消息推送HttpSDK内部执行失败
         */
        PUBLISH_MESSAGE_FAILED(-120),
        /**
         * 与远程服务器断开连接失败(仅出现在主动调用关闭产生的异常)
         */
        SERVICE_DISCONNECTION_FAILED(-130),
        /**
         * 服务断开连接(非主动断开连接产生的异常)
         */
        SERVICE_CONNECTION_LOST(-140);

        /**
         * Negative SDK error code, spaced by ten from -100 to -140, returned by getCode.
         */
        private int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
