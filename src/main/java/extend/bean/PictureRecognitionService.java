/*
 * Groups a named list of app entries. fromJson takes the name from caption and builds each entry
 * with PictureRecognitionBean.fromJson. toJson writes the name under name and puts each entry's
 * own toJson into an apps array. The Parcel path writes the name and then the list, and reads them
 * back in that order.
 */
package extend.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 识图服务实体类
 *
 */
public class PictureRecognitionService implements Parcelable, Serializable {

    private String name;

    public ArrayList<PictureRecognitionBean> getApps() {
        return apps;
    }

    public void setApps(ArrayList<PictureRecognitionBean> apps) {
        this.apps = apps;
    }

    /**
     * Null until fromJson sees an apps array or setApps is called.
     */
    private ArrayList<PictureRecognitionBean> apps;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PictureRecognitionService() {
        super();
    }

    private PictureRecognitionService(Parcel in) {
        name = in.readString();
        // The bean class loader lets the list's parcelable elements be rebuilt; the result is an
        // unchecked ArrayList.
        apps = in.readArrayList(PictureRecognitionBean.class.getClassLoader());
    }

    public static final Creator<PictureRecognitionService> CREATOR = new Creator<PictureRecognitionService>() {
        @Override
        public PictureRecognitionService createFromParcel(Parcel in) {
            return new PictureRecognitionService(in);
        }

        @Override
        public PictureRecognitionService[] newArray(int size) {
            return new PictureRecognitionService[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeList(apps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null only for null input. An array element that is not an object gives optJSONObject
     * null, which the bean parser turns into null, so it is skipped: [{...}, 5] yields a
     * one-element list. A missing or non-array apps value leaves the list null.
     */
    public static PictureRecognitionService fromJson(JSONObject json) {
        PictureRecognitionService bean = null;
        if (json != null) {
            bean = new PictureRecognitionService();
            bean.setName(json.optString("caption"));
            if (json.has("apps")) {
                JSONArray jsonArray = json.optJSONArray("apps");
                if (jsonArray != null) {
                    ArrayList<PictureRecognitionBean> arrayList = new ArrayList<>(jsonArray.length());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        PictureRecognitionBean ab = PictureRecognitionBean.fromJson(jsonArray.optJSONObject(i));
                        if (ab != null) {
                            arrayList.add(ab);
                        }
                    }
                    bean.setApps(arrayList);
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

    public JSONObject toJson() {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("name", name);
            if (apps != null) {
                JSONArray jsonArray = new JSONArray();
                for (PictureRecognitionBean bean : apps) {
                    jsonArray.put(bean.toJson());
                }
                object.put("apps", jsonArray);
            } else {
                // On Android's org.json, put with a null value removes the key, so a null list
                // leaves apps out of the output.
                object.put("apps", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            object = null;
        }
        return object;
    }
}
