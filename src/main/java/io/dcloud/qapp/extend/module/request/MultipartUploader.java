/*
 * Builds and sends a multipart form upload of local files with OkHttp and reports the result
 * through the owning BaseModule's JS callbacks. upload checks the URL and each file entry
 * synchronously. It stops at the first bad entry with a single error and sends no request.
 * Otherwise it sets the headers and enqueues the call. The asynchronous response becomes a map of
 * headers, status code and data, where data is either the body text or the URI of a file saved in
 * the download directory. destroy clears the module and file locator and sets a flag so that later
 * responses and errors are dropped.
 */
package io.dcloud.qapp.extend.module.request;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.common.util.IOUtil;
import io.dcloud.qapp.AppFileLocator;
import io.dcloud.qapp.AppInterface;
import io.dcloud.qapp.cache.PageManager;
import io.dcloud.qapp.extend.module.BaseModule;
import io.dcloud.qapp.log.DeviceUtils;
import io.dcloud.qapp.log.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public class MultipartUploader {

    /**
     * Owning module, used for callbacks and for the Weex instance id and context; destroy sets it
     * to null.
     */
    private BaseModule module;
    /**
     * Resolves upload URIs to files, supplies the download directory and maps saved response files
     * back to URIs.
     */
    private AppFileLocator fileHelper;
    /**
     * Set by destroy; reportError and onResponse check it so nothing reaches JS after teardown.
     */
    private boolean destroyed = false;

    public MultipartUploader(BaseModule module,AppFileLocator fileHelper) {
        this.module = module;
        this.fileHelper = fileHelper;
    }

    /**
     * url must be non-empty and filesArray non-empty, and either failure reports code 201 with
     * "type not define". Each entry needs a uri and may carry filename, name (the form field,
     * default "file") and type (the MIME type).
     */
    public void upload(final String url, String method, HashMap<String, Object> header,  JSONArray filesArray ,final  JSCallback jsCallback)  {
        if(TextUtils.isEmpty(url) ){
            if(module!=null){
                reportError(201,"type not define",jsCallback);
            }
            return ;
        }

        if(filesArray == null || filesArray.size() == 0){
            if(module!=null){
                reportError(201,"type not define",jsCallback);
            }
            return ;
        }
        //未指定或不支持的方法统一使用POST
        if(TextUtils.isEmpty(method) || ( !"POST".equalsIgnoreCase(method) && !"PUT".equalsIgnoreCase(method) )){
            // Example: "get" or "DELETE" becomes POST here, while "put" in any letter case is kept
            // and later selects builder.put.
            method = "POST";
        }

        // A new client is created for each upload, so no client is shared between calls.
        final OkHttpClient client = new OkHttpClient();

        // FORM type gives a multipart/form-data body with one part per entry.
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);

        RequestBody body = null;
        // file, filename and type are declared outside the loop and reset for each entry, so an
        // entry without its own filename or type does not reuse the previous entry's value.
        File file = null;
        String filename = null;
        String type = null;
        String realType = null;
        String ext = null;

        for(int i = 0; i < filesArray.size(); i++) {
            JSONObject fileObj = filesArray.getJSONObject(i);
            file = null;
            filename = null;
            type = null;
            ext = null;
            // A missing or empty uri aborts the whole upload, so earlier valid entries are not
            // sent either.
            if(!fileObj.containsKey("uri")){
                reportError(201,"uri is null",jsCallback);
                return;
            }
            String uri = fileObj.getString("uri");
            if(TextUtils.isEmpty(uri)){
                reportError(201,"uri is null",jsCallback);
                return;
            }

            //是否存在
            try {
                // Any exception from resolveFile is swallowed and handled by the null check below.
                file = fileHelper.resolveFile(uri);
            } catch (Exception e){
            }

            // A failed resolve leaves file null, so the check catches it as well as a missing
            // file.
            if(file == null || !file.exists()){
                reportError(201,"uri does not exist",jsCallback);
                return;
            }

            //读取指定名称
            if(fileObj.containsKey("filename")){
                filename = fileObj.getString("filename");
            }
            //指定上传字段
            String name = "file";
            if(fileObj.containsKey("name")){
                name = fileObj.getString("name");
            }
            //指定类型
            if(fileObj.containsKey("type")){
                type = fileObj.getString("type");
            }
            //没有指定就猜
            if(TextUtils.isEmpty(type)){
                //先根据文件名
                if(!TextUtils.isEmpty(filename) && filename.contains(".") && !filename.endsWith(".")){
                    // The extension is the text after the last dot, so "photo.jpg" gives "jpg"; a
                    // name with no dot or ending in a dot gives none.
                    ext = filename.substring(filename.lastIndexOf(".")+1,filename.length());
                }
                //再根据实际路径
                if(TextUtils.isEmpty(ext)){
                    // Falls back to the resolved file's absolute path; a dot in a directory name
                    // also counts, so "/data/app.v2/raw" gives "v2/raw".
                    String path = file.getAbsolutePath();
                    if(!TextUtils.isEmpty(path) && path.contains(".") && !path.endsWith(".")){
                        ext = path.substring(path.lastIndexOf(".")+1,path.length());
                    }
                }

                realType = null;
                try {
                    // ext is URL-encoded and looked up in the JDK file name map; if ext is still
                    // null, encode throws, the exception is caught and realType stays null.
                    realType = URLConnection.getFileNameMap().getContentTypeFor(URLEncoder.encode(ext, "UTF-8"));
                } catch (Exception e) {
                }

                if(!TextUtils.isEmpty(realType)){
                    type = realType;
                }
            }
            //最后还没有，只好放弃
            if(TextUtils.isEmpty(type)){
                // An entry whose type is neither given nor found aborts the upload with this
                // error.
                reportError(201,"type not define",jsCallback);
                return;
            }

            // filename stays null when the entry gave none, and the part body streams the file
            // with the chosen MIME type.
            multipartBuilder.addFormDataPart(name,filename,RequestBody.create(MediaType.parse(type), file));
        }

        body = multipartBuilder.build();

        Request.Builder builder = new Request.Builder().url(url);
        //User-Agent問題
        builder.removeHeader("User-Agent");

        // If the page has a web view, its user agent becomes the default that DeviceUtils builds
        // the header from.
        AppInterface appInterface = PageManager.getInstance().getPageWebView(module.mWXSDKInstance.getInstanceId());
        String defaultUserAgent = null;
        if(appInterface != null){
            defaultUserAgent = appInterface.getUserAgent();
        }

        builder.addHeader("User-Agent",DeviceUtils.buildUserAgent(module.mWXSDKInstance.getContext(),defaultUserAgent));

        if(header!=null && !header.isEmpty()){
            for(String key:header.keySet()){
                // A caller-supplied User-Agent in any letter case is skipped so the built one is
                // the only one; other keys are added using their values' toString.
                if("User-Agent".equalsIgnoreCase(key)){
                    continue;
                }
                builder.addHeader(key,header.get(key).toString());
            }
        }

        if("PUT".equalsIgnoreCase(method)){
            builder.put(body);
        }else{
            builder.post(body);
        }

        Request request = builder.build();

        // enqueue returns at once, and the callbacks below run on an OkHttp worker thread after
        // upload has returned.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if(module!=null){
                    // A network failure reports code 201 with the exception's message.
                    reportError(201,e.getMessage(),jsCallback);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A response that arrives after destroy is dropped without its body being read.
                if(module==null || destroyed){
                    return;
                }
                HashMap<String,Object> data = new HashMap<>();
                HashMap<String,Object> headers = new HashMap<>();
                Headers rHeaders = response.headers();
                if(rHeaders!=null){
                    Set<String> keys = rHeaders.names();
                    if(keys!=null){
                        for(String key:keys){
                            // Header names starting with "OkHttp" are left out of the map passed
                            // to JS.
                            if(key.startsWith("OkHttp")){
                                continue;
                            }
                            headers.put(key,rHeaders.get(key));
                        }
                    }
                }
                data.put("headers",headers);
                data.put("code",response.code());

                String contentType = response.header("Content-Type");
                // Only these text-like types are returned inline as a string; any other type, or a
                // missing Content-Type, is saved to a file.
                if(!TextUtils.isEmpty(contentType) &&
                        (contentType.startsWith("text/") || contentType.startsWith("application/json")
                                || contentType.startsWith("application/javascript") || contentType.startsWith("application/xml")) ){
                    /// 文本类型，直接返回文本
                    String content = response.body().string();
                    data.put("data",content);
                }else{
                    /// 文件类型，需要根据放回结果来进行保存为文件
                    InputStream is = response.body().byteStream();
                    if(is != null){
                        try {
                            String filename = "";
                            if(!headers.isEmpty()){
                                for(String key:headers.keySet()){
                                    if("Content-Disposition".equalsIgnoreCase(key)){
                                        String value = headers.get(key).toString();
                                        if(!TextUtils.isEmpty(value)){
                                            // Example: "attachment; filename=\"a.txt\"" splits
                                            // into "attachment" and " filename=\"a.txt\"". The
                                            // second piece is trimmed, split on '=' and stripped
                                            // of quotes, which gives key "filename" and value
                                            // "a.txt".
                                            String[] mDescription = value.trim().split(";");
                                            for(int i = 0; i < mDescription.length; i++) {
                                                if(mDescription[i] != null && mDescription[i].contains("filename")) {
                                                    String[] dfs = mDescription[i].trim().split("=");
                                                    //多个空格将无法排除
                                                    String fk = dfs[0].replace("\"", "");
                                                    String fv = dfs[1].replace("\"", "");
                                                    if(!TextUtils.isEmpty(dfs[1]) && "filename".equalsIgnoreCase(fk) && !TextUtils.isEmpty(fv)) {
                                                        filename = fv;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // Only the first Content-Disposition key is examined.
                                        break;
                                    }
                                }
                            }
                            if(TextUtils.isEmpty(filename) && url.contains(".") && url.contains("/") && !url.endsWith(".") && !url.endsWith("/")){
                                filename = url.substring(url.lastIndexOf("/")+1,url.length());
                            }
                            if(TextUtils.isEmpty(filename)){
                                filename = url + System.currentTimeMillis();
                                // Last fallback is the decimal hash of the URL plus the current
                                // time, an int string that may start with a minus sign.
                                filename = "" + filename.hashCode();
                            }

                            File dir = new File(fileHelper.getDownloadDir(),"");
                            File f = new File(dir,filename);
                            // A name such as "../x" taken from the response resolves outside the
                            // download directory and is replaced by a hashed name.
                            if(!isInsideDir(dir,f)){
                                filename = url + System.currentTimeMillis();
                                filename = "" + filename.hashCode();
                                f = new File(dir,filename);
                            }
                            if(!f.exists()){
                                try {
                                    f.createNewFile();
                                } catch (Exception e) {
                                }
                            }else{
                                // An existing file of that name is deleted before saveStream
                                // writes the body to it.
                                f.delete();
                            }
                            FileUtils.saveStream(is,f);

                            // data is set only if the locator maps the file to a non-empty URI. If
                            // saving throws, the exception is swallowed and the success callback
                            // still carries headers and code but no data.
                            String realFile = fileHelper.getUri(f);
                            if(!TextUtils.isEmpty(realFile)){
                                data.put("data",realFile);
                            }

                        }catch (Exception e){

                        } finally {
                            // The stream is closed whether or not saving succeeded.
                            IOUtil.close(is);
                        }
                    }
                }
                // Success is reported for any HTTP status, 4xx and 5xx included, with the status
                // in code.
                module.successCallback(jsCallback,data,false);
            }
        });
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The base gets a trailing
     * separator so that "/dl" does not accept "/dl2/x".
     */
    private static boolean isInsideDir(File dir, File f) throws IOException {
        String base = dir.getCanonicalPath();
        if(!base.endsWith(File.separator)){
            base = base + File.separator;
        }
        return f.getCanonicalPath().startsWith(base);
    }

    /**
     * Dropped without a report once destroyed or when there is no module.
     */
    private void reportError(int code,String msg,JSCallback jsCallback){
        if(module==null || destroyed){
            return;
        }
        module.errorCallback(jsCallback,code,msg,false);
    }

    /**
     * After this, pending responses and errors are no longer delivered to JS.
     */
    public void destroy() {
        module = null;
        fileHelper = null;
        destroyed = true;
    }
}
