/*
 * Holds a list of text strings that can be passed as a Parcelable and written to JSON under
 * "texts". There is no JSON parser here, and revision is neither parcelled nor written out.
 */
package extend.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceHelpResponse extends BaseResponse implements
		Parcelable, Serializable {
	public long revision = 1;
	private List<String> texts;

	public List<String> getTexts() {
		return texts;
	}

	public void setTexts(List<String> texts) {
		this.texts = texts;
	}

	public VoiceHelpResponse() {
	}

	private VoiceHelpResponse(Parcel in) {
		// readArrayList with the String class loader pairs with writeList; a null list comes back
		// as null.
		texts = in.readArrayList(String.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(texts);
	}

	public static final Creator<VoiceHelpResponse> CREATOR = new Creator<VoiceHelpResponse>() {
		@Override
		public VoiceHelpResponse createFromParcel(Parcel source) {
			return new VoiceHelpResponse(source);
		}

		@Override
		public VoiceHelpResponse[] newArray(int size) {
			return new VoiceHelpResponse[size];
		}
	};
	
	public JSONObject toJson() {
		JSONObject bean = null;
		try {
			bean = new JSONObject();

			// A null list leaves "texts" out of the JSON; toString falls back to Object.toString
			// only if toJson returns null.
			if (null != texts) {
				JSONArray list_JsonArray = new JSONArray();
				for (String  obj : texts) {
					list_JsonArray.put(obj);
				}
				bean.put("texts", list_JsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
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
