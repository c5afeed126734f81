/*
 * Holds one environment entry, a default string and an integer convert value. The bean parsers
 * read it from an ENV object and toJson writes it back under the same keys. Both fields travel
 * through Parcel in the order defaultValue, then convert.
 */
package extend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Environment implements Parcelable, Serializable {

    private String defaultValue;
    private int convert;

    public Environment() {

    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setConvert(int convert) {
        this.convert = convert;
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    protected Environment(Parcel in) {
        defaultValue = in.readString();
        convert = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(defaultValue);
        dest.writeInt(convert);
    }

    public static final Creator<Environment> CREATOR = new Creator<Environment>() {
        @Override
        public Environment createFromParcel(Parcel in) {
            return new Environment(in);
        }

        @Override
        public Environment[] newArray(int size) {
            return new Environment[size];
        }
    };

    /**
     * The value is written under the "default" key that the parsers read.
     */
    public JSONObject toJson() {
        // Returns null only when a put throws JSONException. On Android's org.json a null
        // defaultValue makes put drop the default key instead of writing it.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("default", defaultValue);
            jsonObject.put("convert", convert);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
