/*
 * Holds a search reply: a description, a return code, the query text and a list of
 * StreamSearchBean results. fromJson reads these from "desc", "ret", "query" and a "data" array,
 * and toJson writes the same keys back. The Parcelable methods copy the four fields between
 * processes in a fixed order.
 */
package extend.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import extend.bean.StreamSearchBean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流应用搜索
 */
public class StreamSearchResponse extends BaseResponse implements Parcelable,
        Serializable {

    private String desc;//描述
    private int ret;//返回码
    private String query;//搜索文字
    private ArrayList<StreamSearchBean> results;


    /**
     * desc and ret have setters only; outside this class they can be seen only through toJson,
     * toString or the Parcel.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public ArrayList<StreamSearchBean> getResults() {
        return results;
    }

    public void setResults(ArrayList<StreamSearchBean> results) {
        this.results = results;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads desc, ret, query and results in this exact order;
        // changing one side alone misaligns every later field.
        dest.writeString(desc);
        dest.writeInt(ret);
        dest.writeString(query);
        dest.writeList(results);
    }

    public static final Creator<StreamSearchResponse> CREATOR = new Creator<StreamSearchResponse>() {
        @Override
        public StreamSearchResponse createFromParcel(Parcel source) {
            return new StreamSearchResponse(source);
        }

        @Override
        public StreamSearchResponse[] newArray(int size) {
            return new StreamSearchResponse[size];
        }
    };

    public StreamSearchResponse() {
    }

    private StreamSearchResponse(Parcel in) {
        desc = in.readString();
        ret = in.readInt();
        query = in.readString();
        // The StreamSearchBean class loader lets the parcel rebuild each element; a list written
        // as null is read back as null.
        results = in.readArrayList(StreamSearchBean.class.getClassLoader());
    }

    public static StreamSearchResponse fromJson(JSONObject js) {
        if (null == js) {
            return null;
        }

        StreamSearchResponse streamSearchResponse = new StreamSearchResponse();
        // Missing keys give an empty string for desc and query and 0 for ret, so a reply without
        // "ret" looks like ret 0.
        streamSearchResponse.setDesc(js.optString("desc"));
        streamSearchResponse.setRet(js.optInt("ret"));
        streamSearchResponse.setQuery(js.optString("query"));
        if (js.has("data")) {
            JSONArray jsonArray = js.optJSONArray("data");
            if (null != jsonArray) {
                // results stays null when "data" is missing, is not an array or is empty; null
                // beans from StreamSearchBean.fromJson are skipped.
                if (jsonArray.length() > 0) {
                    ArrayList<StreamSearchBean> temps = new ArrayList<StreamSearchBean>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        StreamSearchBean bean = StreamSearchBean
                                .fromJson(jsonArray.optJSONObject(i));
                        if (null != bean) {
                            temps.add(bean);
                        }
                    }
                    streamSearchResponse.setResults(temps);
                }

            }
        }
        return streamSearchResponse;
    }

    public JSONObject toJson() {
        JSONObject bean = null;
        try {
            bean = new JSONObject();

            bean.put("desc", desc);
            bean.put("ret", ret);
            bean.put("query", query);

            // A null results list leaves "data" out entirely rather than writing an empty array.
            if (null != results) {
                JSONArray list_JsonArray = new JSONArray();
                for (StreamSearchBean streamSearchBean : results) {
                    list_JsonArray.put(streamSearchBean.toJson());
                }
                bean.put("data", list_JsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure toJson returns null, and toString falls back to Object.toString.
            bean = null;
        }
        return bean;
    }

    @Override
    public String toString() {
        JSONObject temp = this.toJson();
        return null != temp ? temp.toString() : super.toString();
    }
}
