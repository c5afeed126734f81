/*
 * Holds one app entry parsed from JSON (id, name, summary, launch type, a link or argument string,
 * and a map of named environment defaults) and exposes it through the TreeNode accessors. fromJson
 * fills a new instance from the JSON keys. The copy constructor, copy and clone produce a
 * field-for-field duplicate, and the Parcel constructor with writeToParcel carry the bean across
 * Android parcels in one fixed field order. Several TreeNode getters map onto differently named
 * fields: getSummary returns name, getWebUrl returns richUrl and getPackageUrl returns arguments,
 * while getSummary2 gives the summary field.
 */
package extend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class AIStreamAppBean implements Parcelable, TreeNode, Serializable {

    private String appId;
    private String name;
    private String summary;
    private String type;
    private String richUrl;
    private String arguments;
    /**
     * Keyed by the environment name from the JSON ENV object; it stays null unless fromJson found
     * an ENV object or setEnv was called.
     */
    private HashMap<String, Environment> env;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so no CloneNotSupportedException is thrown here, and the clone's env
        // map is the same instance as this bean's.
        return copy();
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getSummary() {
        return name;
    }

    public String getSummary2() {
        return summary;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getWebUrl() {
        return richUrl;
    }

    @Override
    public void setWebUrl(String richUrl) {
        this.richUrl = richUrl;
    }

    @Override
    public String getPackageUrl() {
        return arguments;
    }

    @Override
    public void setPackageUrl(String arguments) {
        this.arguments = arguments;
    }

    @Override
    public TreeNode copy() {
        return new AIStreamAppBean(this);
    }

    @Override
    public HashMap<String, Environment> getEnvironments() {
        return env;
    }

    public void setEnv(HashMap<String, Environment> env) {
        this.env = env;
    }

    public AIStreamAppBean() {
        super();
    }

    /**
     * A null source leaves every field null, as the no-argument constructor does. The env map is
     * not duplicated: both beans hold the same HashMap, so entries added or removed through one
     * are seen by the other.
     */
    public AIStreamAppBean(AIStreamAppBean bean) {
        super();
        if (bean != null) {
            this.appId = bean.getAppId();
            this.name = bean.getSummary();
            this.summary = bean.getSummary2();
            this.type = bean.getType();
            this.richUrl = bean.getWebUrl();
            this.arguments = bean.getPackageUrl();
            this.env = bean.getEnvironments();
        }
    }

    /**
     * Returns null only for a null argument. optString yields an empty string for absent keys, so
     * appid, name and summary are never null on a parsed bean. Only one link field is filled,
     * chosen by parameters.type: {"type":"richurl","richurl":"u"} sets richUrl to "u" and leaves
     * arguments null, while any other type string leaves both null but is still stored in type.
     */
    public static AIStreamAppBean fromJson(JSONObject json) {
        AIStreamAppBean bean = null;
        if (json != null) {
            bean = new AIStreamAppBean();
            bean.setAppId(json.optString("appid"));
            bean.setName(json.optString("name"));
            bean.setSummary(json.optString("summary"));
            if (json.has("parameters")) {
                JSONObject jsonParam = json.optJSONObject("parameters");
                if (jsonParam != null) {
                    String type = jsonParam.optString("type");
                    bean.setType(type);
                    if ("richurl".equals(type)) {
                        bean.setWebUrl(jsonParam.optString("richurl"));
                    } else if ("arguments".equals(type)) {
                        bean.setPackageUrl(jsonParam.optString("arguments"));
                    }
                    // ENV entries whose value is not an object are skipped; an ENV object with no
                    // usable entries still sets an empty map rather than null.
                    if (jsonParam.has("ENV")) {
                        JSONObject jsonEnv = jsonParam.optJSONObject("ENV");
                        if (jsonEnv != null) {
                            HashMap<String, Environment> hashMap = new HashMap<String, Environment>();
                            Iterator<String> jsonIt = jsonEnv.keys();
                            while (jsonIt.hasNext()) {
                                String key = jsonIt.next();
                                JSONObject object = jsonEnv.optJSONObject(key);
                                if (object != null) {
                                    Environment env = new Environment();
                                    env.setDefaultValue(object.optString("default"));
                                    // optInt gives 0 when convert is missing or not numeric.
                                    env.setConvert(object.optInt("convert"));
                                    hashMap.put(key, env);
                                }
                            }
                            bean.setEnv(hashMap);
                        }
                    }
                }
            }
        }
        return bean;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go at the same
     * position in both methods.
     */
    private AIStreamAppBean(Parcel in) {
        appId = in.readString();
        name = in.readString();
        summary = in.readString();
        type = in.readString();
        richUrl = in.readString();
        arguments = in.readString();
        // The Environment class loader is passed so the map's Environment values, written as
        // parcelables, can be rebuilt.
        env = in.readHashMap(Environment.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(name);
        dest.writeString(summary);
        dest.writeString(type);
        dest.writeString(richUrl);
        dest.writeString(arguments);
        dest.writeMap(env);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AIStreamAppBean> CREATOR = new Creator<AIStreamAppBean>() {
        @Override
        public AIStreamAppBean createFromParcel(Parcel in) {
            return new AIStreamAppBean(in);
        }

        @Override
        public AIStreamAppBean[] newArray(int size) {
            return new AIStreamAppBean[size];
        }
    };
}
