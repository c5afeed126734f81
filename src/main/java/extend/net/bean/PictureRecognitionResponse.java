/*
 * Carries a version string and a list of PictureRecognitionService entries that fromJson reads
 * from the "data" array of a JSON object and toJson writes back under the same key. The same two
 * fields also cross processes as a Parcelable: writeToParcel writes them and the private Parcel
 * constructor reads them back in the same order. revision travels in neither form.
 */
package extend.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import extend.bean.PictureRecognitionService;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureRecognitionResponse extends BaseResponse implements Parcelable, Serializable {
    private String version;

    private ArrayList<PictureRecognitionService> services;


    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ArrayList<PictureRecognitionService> getServices() {
        return services;
    }

    public void setServices(ArrayList<PictureRecognitionService> services) {
        this.services = services;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(version);
        // The Parcel constructor reads these fields back by position, so any added field must be
        // written and read at the same position in both places.
        dest.writeList(services);
    }

    public static final Creator<PictureRecognitionResponse> CREATOR = new Creator<PictureRecognitionResponse>() {
        @Override
        public PictureRecognitionResponse createFromParcel(Parcel source) {
            return new PictureRecognitionResponse(source);
        }

        @Override
        public PictureRecognitionResponse[] newArray(int size) {
            return new PictureRecognitionResponse[size];
        }
    };

    public PictureRecognitionResponse() {
    }

    private PictureRecognitionResponse(Parcel in) {
        version = in.readString();
        // The service class loader lets the parcel rebuild each element; a list written as null
        // comes back as null.
        services = in.readArrayList(PictureRecognitionService.class.getClassLoader());
    }

    public long revision = 1L;

    public static PictureRecognitionResponse fromJson(JSONObject js) {
        if (null == js) {
            return null;
        }
        PictureRecognitionResponse pictureRecognitionResponse = new PictureRecognitionResponse();
        pictureRecognitionResponse.setVersion(js.optString("version"));
        // services stays null when "data" is missing or is not an array.
        if (js.has("data")){
        JSONArray jsonArray = js.optJSONArray("data");
            if (null != jsonArray) {
            ArrayList<PictureRecognitionService> serveiceses = new ArrayList<PictureRecognitionService>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                PictureRecognitionService bean = PictureRecognitionService.fromJson(jsonArray.optJSONObject(i));
                // Entries that PictureRecognitionService.fromJson turns into null are dropped, so
                // a three-element array can yield a two-element list.
                if (null != bean) {
                    serveiceses.add(bean);
                }
            }
            pictureRecognitionResponse.setServices(serveiceses);

        }}
        return pictureRecognitionResponse;
    }

    public JSONObject toJson() {
        JSONObject bean = null;
        try {
            bean = new JSONObject();
            bean.put("version", version);
            if (null != services) {
                JSONArray services_JsonArray = new JSONArray();
                for (PictureRecognitionService pictureRecognitionService: services) {
                    services_JsonArray.put(pictureRecognitionService.toJson());
                }
                bean.put("data", services_JsonArray);
            }else{
                // org.json removes a key that is put with a null value, so a null list leaves
                // "data" out of the output.
                bean.put("data", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Returning null here makes toString fall back to Object.toString.
            bean = null;
        }
        return bean;
    }

    @Override
    public String toString() {
        JSONObject temp = toJson();
        return null != temp ? temp.toString() : super.toString();
    }
}
