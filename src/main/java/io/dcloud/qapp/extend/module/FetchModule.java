/*
 * Performs an HTTP request described by a script map and replies with status code, headers and
 * body. fetch first runs the network permission check and keeps a pending runnable and callback
 * for onRequestPermissionsResult when the check does not settle at once. handleFetch validates the
 * map, builds an OkHttp request with a User-Agent from DeviceUtils, the caller's headers and a
 * body or query string, then enqueues it. The asynchronous response either becomes text in data,
 * or is written to the page's download directory and read back from there.
 */
package io.dcloud.qapp.extend.module;

import android.Manifest;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.Util;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.common.util.IOUtil;
import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.AppInterface;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.log.DeviceUtils;
import io.dcloud.qapp.log.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FetchModule extends BaseModule {

    /**
     * Keys read from the request map that the script passes in.
     */
    private static final String URL = "url";
    private static final String METHOD = "method";
    private static final String HEADER = "header";
    private static final String DATA = "data";

    /**
     * When true, onResponse returns before building anything, so the script callback never fires
     * for that response.
     */
    private boolean isRelease = false;

    private Runnable mRunnable = null;
    private JSCallback mJsCallback = null;

    /**
     * Stores the work as mRunnable so it can run after a grant under request code 420000. When
     * checkPermissions returns false, the pending fields are cleared and the request starts right
     * away.
     */
    @JSMethod
    public void fetch(final HashMap<String, Object> map, final JSCallback callback){
        mJsCallback = callback;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                handleFetch(map, callback);
            }
        };
        if (!checkPermissions("请允许使用网络", 420000, new PermissionRefusedListener() {
            @Override
            public void onPermissionRefused() {
                mJsCallback = null;
                mRunnable = null;
                errorPermissionsRefuseCallback(callback, false);
            }
        }, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE)){
            mJsCallback = null;
            mRunnable = null;
            handleFetch(map, callback);
        }
    }

    /**
     * Handles only request code 420000. On a full grant it runs the stored request; otherwise it
     * sends the refusal to the stored callback. Both fields are cleared in either case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (420000 == requestCode){
            if (hasAllPermissionsGranted(grantResults)){
                if (mRunnable != null){
                    mRunnable.run();
                    mRunnable = null;
                }
            }else {
                if (mJsCallback != null) {
                    errorPermissionsRefuseCallback(mJsCallback, false);
                }
            }
            mRunnable = null;
            mJsCallback = null;
        }
    }

    private void handleFetch(HashMap<String, Object> map, final JSCallback callback){
        try {
            // The locator is fetched up front because the response callback later needs it for the
            // download directory.
            final AppFileLocator locator = PageManager.getInstance().getPageResources(mWXSDKInstance.getInstanceId());
            // An absent or empty map gets code 201 before any request is built.
            if (map == null || map.isEmpty()){
                errorCallback(callback, 201, "param is empty", false);
                return;
            }
            if (map.containsKey(URL) && map.get(URL) instanceof String){
                String realUrl = (String) map.get(URL);
                // finalS keeps the URL exactly as given. realUrl may later gain a query string for
                // GET, but file names are derived from the original.
                final String finalS = realUrl;
                String realMethod = "GET";
                // Only exact upper-case names are accepted, so "post" or an unknown method
                // silently falls back to GET.
                if (map.containsKey(METHOD) && map.get(METHOD) instanceof String){
                    String method = (String) map.get(METHOD);
                    if ("GET".equals(method)
                            || "POST".equals(method)
                            || "PUT".equals(method)
                            || "DELETE".equals(method)
                            || "HEAD".equals(method)
                            || "PATCH".equals(method)){

                        realMethod = method;
                    }
                }
                HashMap<String, Object> headers = null;
                // Headers must arrive as a JSONObject. Any other type is ignored, and a failed
                // copy leaves headers null.
                if (map.containsKey(HEADER) && map.get(HEADER) instanceof JSONObject){
                    try {
                        HashMap<String, Object> h = new HashMap<String, Object>((JSONObject) map.get(HEADER));
                        headers = h;
                    }catch (Exception e){}
                }
                Object data = null;
                if (map.containsKey(DATA)){
                    data = map.get(DATA);
                }
                OkHttpClient okHttpClient = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                // OkHttp's default agent is replaced with one built from the page web view's
                // agent, or from null when the page has no web view.
                builder.removeHeader("User-Agent");
                AppInterface appInterface = PageManager.getInstance().getPageWebView(mWXSDKInstance.getInstanceId());
                String ua = null;
                if (appInterface != null){
                    ua = appInterface.getUserAgent();
                }
                builder.addHeader("User-Agent", DeviceUtils.buildUserAgent(mWXSDKInstance.getContext(), ua));
                if (headers != null && !headers.isEmpty()){
                    Set<String> keys = headers.keySet();
                    // A caller-supplied User-Agent in any letter case is skipped so the built one
                    // stays. Every other header value is sent as its toString form.
                    for (String key : keys){
                        if ("User-Agent".equalsIgnoreCase(key)){
                             continue;
                        }
                        String value = headers.get(key).toString();
                        builder.addHeader(key, value);
                    }
                }
                String dataS = null;
                MediaType mediaType = null;
                // A String body is sent as text/plain. A JSONObject becomes a form body: {a:1,
                // b:"x y"} gives "a=1&b=x+y" after URLEncoder and trimming the final "&". An empty
                // JSONObject adds no Content-Type and leaves dataS null. Data of any other type is
                // ignored.
                if (data instanceof String){
                    builder.addHeader("Content-Type", "text/plain");
                    mediaType = MediaType.parse("text/plain; charset=utf-8");
                    dataS = (String) data;
                }else if (data instanceof JSONObject){
                    JSONObject jsonObject = (JSONObject) data;
                    if (!jsonObject.isEmpty()){
                        builder.addHeader("Content-Type", "application/x-www-form-urlencoded");
                        StringBuilder dataBuilder = new StringBuilder();
                        Set<String> keys = jsonObject.keySet();
                        for (String k : keys){
                            dataBuilder.append(URLEncoder.encode(k));
                            dataBuilder.append("=");
                            dataBuilder.append(URLEncoder.encode(jsonObject.get(k).toString()));
                            dataBuilder.append("&");
                        }
                        String dataSS = dataBuilder.toString();
                        if (dataSS.endsWith("&")){
                            dataSS = dataSS.substring(0, dataSS.length() - 1);
                        }
                        dataS = dataSS;
                    }
                    mediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
                }
                // GET requests carry the data in the query string, other methods in the body
                if (!"GET".equalsIgnoreCase(realMethod)){
                     // HEAD gets no body. Other non-GET methods get an empty body when there is no
                     // data or no media type, since OkHttp rejects a null body for methods such as
                     // POST.
                     builder.method(realMethod, "HEAD".equalsIgnoreCase(realMethod) ? null : (TextUtils.isEmpty(dataS) || mediaType == null ? RequestBody.create(null, Util.EMPTY_BYTE_ARRAY) : RequestBody.create(mediaType, dataS)));
                }else if ("GET".equalsIgnoreCase(realMethod) && dataS != null){
                    if (realUrl.contains("?")) {
                        if (realUrl.endsWith("&")){
                            realUrl = realUrl + dataS;
                        }else {
                            realUrl = realUrl + "&" + dataS;
                        }
                    }else {
                        realUrl = realUrl + "?" + dataS;
                    }
                }
                builder.url(realUrl);
                Request request = builder.build();
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        errorCallback(callback, 201, e.getMessage(), false);
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (isRelease) return;
                        Map<String, Object> m = new HashMap<>();
                        Map<String, Object> h = new HashMap<>();
                        Headers headers1 = response.headers();
                        if (headers1 != null){
                            Set<String> names = headers1.names();
                            if (names != null){
                                for (String name : names){
                                    // Header names starting with OkHttp are left out of the reply.
                                    // For a repeated name, Headers.get keeps only the last value.
                                    if (!name.startsWith("OkHttp")){
                                        h.put(name, headers1.get(name));
                                    }
                                }
                            }
                        }
                        m.put("headers", h);
                        m.put("code", response.code());
                        String contentType = response.header("Content-Type");
                        if (!TextUtils.isEmpty(contentType) && (contentType.startsWith("text/")
                                || contentType.startsWith("application/json")
                                || contentType.startsWith("application/javascript")
                                || contentType.startsWith("application/xml"))){
                            m.put("data", response.body().string());
                        }else {
                            // Other content is saved to a file named from Content-Disposition or the URL
                            InputStream in = response.body().byteStream();
                            try {
                                if (in != null) {
                                    String name = "";
                                    if (!h.isEmpty()){
                                        Set<String> keys = h.keySet();
                                        for (String key : keys){
                                            // Only the first Content-Disposition key is examined.
                                            // For attachment; filename="a.pdf", splitting on ";"
                                            // and then "=" gives key filename and value a.pdf. A
                                            // part such as filename*=... is skipped because its
                                            // key is not exactly filename.
                                            if ("Content-Disposition".equalsIgnoreCase(key)){
                                                 Object o = h.get(key);
                                                 String v = o.toString();
                                                 if (!TextUtils.isEmpty(v)){
                                                     String[] split = v.trim().split(";");
                                                     for (int i = 0; i < split.length; i++){
                                                          if (split[i] != null && split[i].contains("filename")){
                                                              String s1 = split[i].trim();
                                                              String[] split1 = s1.split("=");
                                                              String k1 = split1[0].replace("\"", "");
                                                              String v1 = split1[1].replace("\"", "");
                                                              if (!TextUtils.isEmpty(split1[1]) && "filename".equalsIgnoreCase(k1) && !TextUtils.isEmpty(v1)) {
                                                                  name = v1;
                                                                  break;
                                                              }
                                                          }
                                                     }
                                                 }
                                                 break;
                                            }
                                        }
                                    }
                                    if (TextUtils.isEmpty(name) && finalS.contains(".") && finalS.contains("/") && !finalS.endsWith(".") && !finalS.endsWith("/")) {
                                        name = finalS.substring(finalS.lastIndexOf("/") + 1, finalS.length());
                                    }
                                    // Backslashes are turned into slashes and only the last path
                                    // element is kept, so a name such as ..\x\y.bin is reduced to
                                    // y.bin inside the download directory.
                                    name = new File(name.replace('\\', '/')).getName();
                                    if (".".equals(name) || "..".equals(name)) {
                                        name = "";
                                    }
                                    // If the name is still empty, the decimal hash of the URL plus
                                    // the current time becomes the name; that hash may be
                                    // negative.
                                    if (TextUtils.isEmpty(name)) {
                                        name += (finalS + System.currentTimeMillis()).hashCode();
                                    }
                                    File file = new File(locator.getDownloadDir(), name);
                                    // An existing file of that name is deleted so the new content
                                    // replaces it. FileUtils.saveStream then writes the body to
                                    // that path.
                                    if (!file.exists()) {
                                        try {
                                            file.createNewFile();
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        file.delete();
                                    }
                                    FileUtils.saveStream(in, file);
                                    // data is set only when the text FileUtils.readFile returns
                                    // for the saved file is non-empty. Any exception while saving
                                    // is swallowed, and the reply still succeeds with the code and
                                    // headers.
                                    String s = FileUtils.readFile(file.getPath(), null);
                                    if (!TextUtils.isEmpty(s)) {
                                        m.put("data", s);
                                    }
                                }
                            } catch (Exception e) {
                            } finally {
                                // The body stream is closed in every outcome of the file branch.
                                IOUtil.close(in);
                            }
                        }
                        successCallback(callback, m, false);
                    }
                });
            }else {
                errorCallback(callback, 201, "url not define", false);
            }
        }catch (Exception e){
            // Permission-related SecurityExceptions are reported as refused; any other exception is
            // reported as an error.
            if (e instanceof SecurityException){
                if (!TextUtils.isEmpty(e.getMessage())){
                    if (e.getMessage().contains("Permission")){
                        errorPermissionsRefuseCallback(callback, false);
                        return;
                    }
                }
            }
            errorCallback(callback, 201, String.valueOf(e.getMessage()), false);
        }
    }
}
