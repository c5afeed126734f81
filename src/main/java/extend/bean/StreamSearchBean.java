/*
 * Holds one search result: action, app id, name, title, summary, uri, icon, an integer semantic
 * value, a type, and an optional nested Parameter with a launch type, link and argument string.
 * fromJson and toJson convert to and from JSON, handing the nested object to Parameter's own pair
 * of methods. Both classes pair a private Parcel constructor with a writeToParcel that must list
 * fields in the same order. toJson writes a subset of what fromJson reads: uri and icon are read
 * but not written.
 */
package extend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamSearchBean implements Parcelable, Serializable {

    private String action;
    private String appId;
    private String name;
    private String title;
    private String summary;
    private Parameter parameter;
    private String uri;
    private String icon;
    /**
     * Read from JSON as an int that defaults to 0. No getter is shown, so it leaves the bean only
     * through toJson and parcels.
     */
    private int semantic;
    private String type;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public void setParameter(Parameter parameter) {
        this.parameter = parameter;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setSemantic(int semantic) {
        this.semantic = semantic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public StreamSearchBean() {
        super();
    }

    private StreamSearchBean(Parcel in) {
        action = in.readString();
        appId = in.readString();
        name = in.readString();
        title = in.readString();
        summary = in.readString();
        // readParcelable gives null when writeToParcel wrote a null parameter, so a bean without a
        // parameter still survives parcelling.
        parameter = in.readParcelable(Parameter.class.getClassLoader());
        uri = in.readString();
        icon = in.readString();
        semantic = in.readInt();
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(appId);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeParcelable(parameter, 0);
        dest.writeString(uri);
        dest.writeString(icon);
        dest.writeInt(semantic);
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StreamSearchBean> CREATOR = new Creator<StreamSearchBean>() {
        @Override
        public StreamSearchBean createFromParcel(Parcel in) {
            return new StreamSearchBean(in);
        }

        @Override
        public StreamSearchBean[] newArray(int size) {
            return new StreamSearchBean[size];
        }
    };

    /**
     * Returns null only for null input. Every string field is set via optString, so missing keys
     * give empty strings and semantic gives 0. If parameter exists but is not an object,
     * optJSONObject returns null, Parameter.fromJson returns null and the field stays null, just
     * as when the key is absent.
     */
    public static StreamSearchBean fromJson(JSONObject json) {
        StreamSearchBean bean = null;
        if (json != null) {
            bean = new StreamSearchBean();
            bean.setAction(json.optString("action"));
            bean.setAppId(json.optString("appid"));
            bean.setName(json.optString("name"));
            bean.setTitle(json.optString("title"));
            bean.setSummary(json.optString("summary"));
            bean.setUri(json.optString("uri"));
            bean.setIcon(json.optString("icon"));
            bean.setSemantic(json.optInt("semantic"));
            bean.setType(json.optString("type"));
            if (json.has("parameter")) {
                JSONObject jsonParam = json.optJSONObject("parameter");
                bean.setParameter(Parameter.fromJson(jsonParam));
            }
        }
        return bean;
    }

    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("action", action);
            object.put("appid", appId);
            object.put("name", name);
            object.put("title", title);
            object.put("summary", summary);
            object.put("semantic", semantic);
            object.put("type", type);
            // A null parameter writes no key. A parameter whose own toJson returns null is put as
            // null, which also drops the key.
            if (parameter != null) {
                object.put("parameter", parameter.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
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
     * Nested launch details for a result: the type string with its link or argument string. Unlike
     * the app beans, fromJson fills both richurl and arguments whatever the type is.
     */
    public static class Parameter implements Parcelable, Serializable {

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        private String type;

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

        private String richUrl;
        private String arguments;

        public Parameter() {
            super();
        }

        /**
         * Reads type, richUrl and arguments in the order writeToParcel writes them.
         */
        private Parameter(Parcel in) {
            type = in.readString();
            richUrl = in.readString();
            arguments = in.readString();
        }

        public static final Creator<Parameter> CREATOR = new Creator<Parameter>() {
            @Override
            public Parameter createFromParcel(Parcel in) {
                return new Parameter(in);
            }

            @Override
            public Parameter[] newArray(int size) {
                return new Parameter[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(type);
            dest.writeString(richUrl);
            dest.writeString(arguments);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Returns null for null input. Otherwise all three fields become strings, empty when the
         * key is missing, so {"type":"richurl","richurl":"u"} gives arguments "" rather than null.
         */
        public static Parameter fromJson(JSONObject json) {
            Parameter parameter = null;
            if (json != null) {
                parameter = new Parameter();
                parameter.setType(json.optString("type"));
                parameter.setRichUrl(json.optString("richurl"));
                parameter.setArguments(json.optString("arguments"));
            }
            return parameter;
        }

        /**
         * Uses the same lowercase richurl key that fromJson reads, so a parsed Parameter written
         * back keeps its keys. Returns null only if a put throws.
         */
        public JSONObject toJson() {
            JSONObject object = null;
            try {
                object = new JSONObject();
                object.put("type", type);
                object.put("richurl", richUrl);
                object.put("arguments", arguments);
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            }
            return object;
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            if (json != null) {
                return json.toString();
            }
            return super.toString();
        }
    }
}
