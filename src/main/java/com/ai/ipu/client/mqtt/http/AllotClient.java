package com.ai.ipu.client.mqtt.http;

import com.ai.ipu.client.mqtt.api.PushConstant;
import com.ai.ipu.client.mqtt.mqtt.client.ClientConfig;
import com.ai.ipu.client.mqtt.util.DefaultIpuMobileLog;
import com.ai.ipu.client.mqtt.util.NetUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 负责分配地址的代码，目前通过http短连接实现，后期实现方式如有改进，改变此方式就可以
 */
public class AllotClient implements AddressProvider {
    private ClientConfig config;

    public AllotClient(ClientConfig config) {
        this.config = config;
    }

    @Override
    public String provideAddress() throws Exception {
        String pushMgmtUrl = config.getPushMgmtUrl();
        if (pushMgmtUrl == null) {
            if (config.useSsl()) {
                return PushConstant.PREFIX_PROTOCOL_SSL + config.getMqttIp() + ":" + config.getMqttPort();
            } else {
                return PushConstant.PREFIX_PROTOCOL_TCP + config.getMqttIp() + ":" + config.getMqttPort();
            }
        }
        DefaultIpuMobileLog.LOG.d("开始获取mqtt地址:%s", pushMgmtUrl);
        Map<String, String> param = new HashMap<>(2);
        JsonObject dataMap = new JsonObject();
        dataMap.addProperty(PushConstant.CLIENT_ID, config.getClientId());
        param.put(PushConstant.Server.ACTION, config.getTakePushServerAction());
        // The data parameter is a JSON object string with a single client_id member holding the
        // configured client id.
        param.put(PushConstant.Server.DATA, dataMap.toString());
        String result = NetUtil.requestByPost(pushMgmtUrl, param);
        DefaultIpuMobileLog.LOG.d("获取mqtt地址结果:%s", result);
        // A null HTTP result is passed on as a null address rather than as an exception.
        if (result == null) {
            return null;
        }
        JsonElement jsonElement = JsonParser.parseString(result);
        // Gson throws if the reply is not a JSON object or lacks X_RESULTCODE, and that exception
        // leaves provideAddress to its caller.
        int code = jsonElement.getAsJsonObject().get(PushConstant.Server.X_RESULT_CODE).getAsInt();
        String address = null;
        if (PushConstant.Server.RESULT_SUCCESS == code) {
            String host = jsonElement.getAsJsonObject().get(PushConstant.HOST).getAsString();
            String port = jsonElement.getAsJsonObject().get(PushConstant.PORT).getAsString();
            if (config.useSsl()) {
                address = PushConstant.PREFIX_PROTOCOL_SSL + host + ":" + port;
            } else {
                address = PushConstant.PREFIX_PROTOCOL_TCP + host + ":" + port;
            }
            DefaultIpuMobileLog.LOG.d("解析mqtt地址HOST=%s,PORT=%s", host, port);
        } else {
            DefaultIpuMobileLog.LOG.d("获取mqtt地址失败:%s", result);
        }
        return address;
    }
}
