/*
 * Thin wrapper that sends a GET through the runtime's NetTool and returns the raw body.
 */
package io.dcloud.qapp.log;

import io.dcloud.common.util.NetTool;

/**
 * 快应用服务接口请求
 */
public class HttpClient {

    /**
     * GET 请求，返回应答内容，失败返回 null
     */
    public static byte[] get(String url) {
        return NetTool.httpGet(url);
    }
}
