/*
 * Describes one app entry: an app id, a name, a launch type with either a link or an argument
 * string, and an action. fromJson reads it from a JSON object whose type, link and action sit
 * inside parameters, and toJson writes a flat object. The Parcel constructor and writeToParcel
 * move all seven fields, reserved included, in one shared order.
 */
package extend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureRecognitionBean implements Parcelable, Serializable {

    private String appId;
    private String type;
    private String richUrl;
    private String arguments;
    private String action;
    private String reserved;
    private String name;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRichUrl() {
        return richUrl;
    }

    public void setRichUrl(String richUrl) {
        this.richUrl = richUrl;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PictureRecognitionBean() {
        super();
    }

    /**
     * Read order must match writeToParcel: appId, reserved, type, richUrl, arguments, action,
     * name.
     */
    private PictureRecognitionBean(Parcel in) {
        appId = in.readString();
        reserved = in.readString();
        type = in.readString();
        richUrl = in.readString();
        arguments = in.readString();
        action = in.readString();
        name = in.readString();
    }

    public static final Creator<PictureRecognitionBean> CREATOR = new Creator<PictureRecognitionBean>() {
        @Override
        public PictureRecognitionBean createFromParcel(Parcel in) {
            return new PictureRecognitionBean(in);
        }

        @Override
        public PictureRecognitionBean[] newArray(int size) {
            return new PictureRecognitionBean[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(reserved);
        dest.writeString(type);
        dest.writeString(richUrl);
        dest.writeString(arguments);
        dest.writeString(action);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null only for null input. Without a parameters object, type, richUrl, arguments and
     * action stay null, while appid and name become empty strings when absent. With
     * {"type":"arguments","arguments":"-x"} arguments becomes "-x", richUrl stays null, and action
     * is read from that same parameters object.
     */
    public static PictureRecognitionBean fromJson(JSONObject json) {
        PictureRecognitionBean bean = null;
        if (json != null) {
            bean = new PictureRecognitionBean();
            bean.setAppId(json.optString("appid"));
            bean.setName(json.optString("name"));
            if (json.has("parameters")) {
                JSONObject jsonParam = json.optJSONObject("parameters");
                if (jsonParam != null) {
                    String type = jsonParam.optString("type");
                    bean.setType(type);
                    if ("richurl".equals(type)) {
                        bean.setRichUrl(jsonParam.optString("richurl"));
                    } else if ("arguments".equals(type)) {
                        bean.setArguments(jsonParam.optString("arguments"));
                    }
                    bean.setAction(jsonParam.optString("action"));
                }
            }
        }
        return bean;
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        if (json != null) {
            return json.toString();
        }
        return super.toString();
    }

    /**
     * The output is flat: type, the link under richUrl, arguments and action all sit at the top
     * level, and name is not written, so the layout differs from what fromJson reads. Null fields
     * drop their keys. Returns null if a put throws.
     */
    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("appid", appId);
            object.put("type", type);
            object.put("richUrl", richUrl);
            object.put("arguments", arguments);
            object.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }
}
