/*
 * Builds, from a JSON object, a bean holding text, a map of named Environment settings and a list
 * of AIStreamAppBean entries, and can pass them between processes as a Parcelable. fromJson fills
 * text, environments and streamApps from the "text", "ENV" and "streamapp" keys. The ready flag
 * and revision are not read from JSON, so ready starts false.
 */
package extend.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

import extend.bean.AIStreamAppBean;
import extend.bean.Environment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SemanticsRequestResponse extends BaseResponse implements
		Parcelable, Serializable {
	/**
	 * Not written to the Parcel, so a copy rebuilt from one always holds 1.
	 */
	public long revision = 1;

	private HashMap<String, Environment> environments;

	private String text;
	private ArrayList<AIStreamAppBean> streamApps;
	private boolean ready;

	public SemanticsRequestResponse() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: map, text, typed list, then
	 * ready as one byte, where 0 means false.
	 */
	protected SemanticsRequestResponse(Parcel in) {
		environments = in.readHashMap(Environment.class.getClassLoader());
		text = in.readString();
		// createTypedArrayList with the bean's CREATOR pairs with writeTypedList; changing one
		// side to writeList would break the read.
		streamApps = in.createTypedArrayList(AIStreamAppBean.CREATOR);
		ready = in.readByte() != 0;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ArrayList<AIStreamAppBean> getStreamApps() {
		return streamApps;
	}

	public void setStreamApps(ArrayList<AIStreamAppBean> streamApps) {
		this.streamApps = streamApps;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public HashMap<String, Environment> getEnvironments() {
		return environments;
	}

	public void setEnvironments(HashMap<String, Environment> environments) {
		this.environments = environments;
	}

	public static SemanticsRequestResponse fromJson(JSONObject js) {
		if (null == js) {
			return null;
		}

		SemanticsRequestResponse semanticsRequestResponse = new SemanticsRequestResponse();

		semanticsRequestResponse.setText(js.optString("text"));
		if (js.has("ENV")) {
			JSONObject jsonObject = js.optJSONObject("ENV");
			if (null != jsonObject) {
				HashMap<String, Environment> environments = new HashMap<String, Environment>();
				Iterator<String> keyIterators = jsonObject.keys();
				while (keyIterators.hasNext()) {
					String key = keyIterators.next();
					// Keys whose value is not a JSON object are skipped; for the rest, a missing
					// "default" becomes an empty string and a missing "convert" becomes 0.
					JSONObject optJSONObject = jsonObject.optJSONObject(key);
					if (null != optJSONObject) {
						Environment environment = new Environment();
						environment.setDefaultValue(optJSONObject
								.optString("default"));
						environment.setConvert(optJSONObject.optInt("convert"));
						environments.put(key, environment);
					}
				}
				// environments is set even when ENV is an empty object, giving an empty map rather
				// than null.
				semanticsRequestResponse.setEnvironments(environments);
			}
		}

		if (js.has("streamapp")) {
			JSONArray jsonArray = js.optJSONArray("streamapp");
			if (null != jsonArray) {
				// streamApps stays null when "streamapp" is missing, is not an array or is empty,
				// and entries that AIStreamAppBean.fromJson maps to null are dropped.
				if (jsonArray.length() > 0) {
					ArrayList<AIStreamAppBean> temps = new ArrayList<AIStreamAppBean>(
							jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++) {
						AIStreamAppBean bean = AIStreamAppBean
								.fromJson(jsonArray.optJSONObject(i));
						if (null != bean) {
							temps.add(bean);
						}
					}
					semanticsRequestResponse.setStreamApps(temps);
				}

			}
		}

		return semanticsRequestResponse;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(environments);
		dest.writeString(text);
		dest.writeTypedList(streamApps);
		dest.writeByte((byte) (ready ? 1 : 0));
	}

	public static final Creator<SemanticsRequestResponse> CREATOR = new Creator<SemanticsRequestResponse>() {
		@Override
		public SemanticsRequestResponse createFromParcel(Parcel source) {
			return new SemanticsRequestResponse(source);
		}

		@Override
		public SemanticsRequestResponse[] newArray(int size) {
			return new SemanticsRequestResponse[size];
		}
	};
}
