/*
 * Keeps one process-wide PictureRecognitionResponse and looks it up in a fixed order: the
 * in-memory cache, then the object saved on disk as DCloudPictureRecognition.data, then the
 * bundled pictureRecognition.json asset. Each loader stores what it finds in cachedResponse, so
 * later lookups return it without touching disk. fetchRemote starts from that local value and
 * sends its version to the check/update/rules service. When the reply has an image entry with at
 * least one service, that entry replaces the cache and is written to disk, so later disk loads see
 * it. release clears the context, the singleton and the cache together.
 */
package extend.assist;

import android.content.Context;
import android.text.TextUtils;

import extend.net.bean.PictureRecognitionResponse;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.NetTool;

import java.io.InputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PictureRecognitionManager {
    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile PictureRecognitionManager instance;
    private PictureRecognitionResponse cachedResponse;
    private Context context;

    /**
     * Only the first caller's context is used; later callers get the same instance whatever
     * context they pass, until release resets it.
     */
    public static PictureRecognitionManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PictureRecognitionManager.class) {
                if (instance == null) {
                    instance = new PictureRecognitionManager(context);
                }
            }
        }
        return instance;
    }

    private PictureRecognitionManager(Context context) {
        // Keeps the application context, not the caller's, so an Activity passed in is not
        // retained by the singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * Has no effect once a response is cached, because getResponse returns the cache first; it
     * reloads only after setResponse(null) or a cleared cache.
     */
    public void refresh() {
        getResponse();
    }

    public PictureRecognitionResponse getResponse() {
        if (this.cachedResponse != null) {
            return this.cachedResponse;
        }
        this.cachedResponse = loadFromDisk();
        if (this.cachedResponse != null) {
            return this.cachedResponse;
        }
        this.cachedResponse = loadFromAssets();
        if (this.cachedResponse != null) {
            return this.cachedResponse;
        }
        // Null only when there is no context or neither the disk file nor the asset yields a
        // response.
        return null;
    }

    private PictureRecognitionResponse loadFromDisk() {
        if (this.context != null) {
            Object pictureRecognitionResponse = FileUtil.readData4Disk(this.context, "DCloudPictureRecognition.data");
            // A missing file or an object of another class counts as no data, and getResponse
            // falls through to the asset.
            if (pictureRecognitionResponse != null && pictureRecognitionResponse instanceof PictureRecognitionResponse) {
                this.cachedResponse = (PictureRecognitionResponse) pictureRecognitionResponse;
                return this.cachedResponse;
            }
        }
        return null;
    }

    public void saveToDisk(PictureRecognitionResponse pictureRecognitionResponse) {
        if (!(this.context == null || pictureRecognitionResponse == null)) {
            FileUtil.saveData2Disk(this.context, pictureRecognitionResponse, "DCloudPictureRecognition.data");
        }
        return;
    }

    private PictureRecognitionResponse loadFromAssets() {
        PictureRecognitionResponse response = null;
        if (this.context != null) {
            InputStream stream = null;
            try {
                stream = this.context.getAssets().open("pictureRecognition.json");
                String json = IOUtil.toString(stream);
                // An empty asset gives a null result rather than an exception.
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject != null) {
                        PictureRecognitionResponse fromJson = PictureRecognitionResponse.fromJson(jsonObject);
                        if (fromJson != null) {
                            this.cachedResponse = fromJson;
                            response = this.cachedResponse;
                        }
                    }
                }
            } catch (Exception e) {
                // A missing asset or malformed JSON is printed and ends as a null result; finally
                // still runs, with stream still null if open failed.
                e.printStackTrace();
            } finally {
                IOUtil.close(stream);
            }
        }
        return response;
    }

    public PictureRecognitionResponse fetchRemote() {
        // Without a local response there is no version to send, so no request is made and null is
        // returned.
        PictureRecognitionResponse response = getResponse();
        if (response != null) {
            this.cachedResponse = response;
            try {
                JSONObject jsonObject = new JSONObject();
                // The query carries {"image": version}, URL-encoded into the versions parameter.
                jsonObject.put("image", this.cachedResponse.getVersion());
                String encode = URLEncoder.encode(jsonObject.toString(), "utf-8");
                if (!TextUtils.isEmpty(encode)) {
                    byte[] reply = NetTool.httpGet(new StringBuilder(String.valueOf(StringConst.STREAMAPP_KEY_BASESERVICEURL())).append("check/update/rules?versions=").append(encode).toString());
                    if (reply != null && reply.length > 0) {
                        String json = new String(reply);
                        if (!TextUtils.isEmpty(json)) {
                            JSONObject result = new JSONObject(json);
                            if (result != null && result.has("image")) {
                                PictureRecognitionResponse fromJson = PictureRecognitionResponse.fromJson(result.optJSONObject("image"));
                                // An image entry with no services is ignored, which leaves the
                                // cache and the disk file as they were and returns null.
                                if (!(fromJson == null || fromJson.getServices() == null || fromJson.getServices().size() <= 0)) {
                                    response = fromJson;
                                    this.cachedResponse = response;
                                    saveToDisk(this.cachedResponse);
                                    return this.cachedResponse;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null does not tell apart a missing local response, a failed request or a reply with no
        // usable update; callers wanting the current value should use getResponse.
        return null;
    }

    public void setResponse(PictureRecognitionResponse pictureRecognitionResponse) {
        this.cachedResponse = pictureRecognitionResponse;
    }

    public void release() {
        this.context = null;
        // The next getInstance builds a new manager; a caller still holding this one finds a null
        // context, so its loaders return null and saveToDisk does nothing.
        instance = null;
        this.cachedResponse = null;
    }
}
