/*
 * Carries a return code, a URL and a version parsed from a JSON reply, and passes them between
 * processes as a Parcelable or back out as JSON. fromJsonString parses raw text and hands it to
 * fromJson; both return null rather than throw on bad input.
 */
package extend.net.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewEngineUpdateResponse extends BaseResponse implements
		Parcelable, Serializable {

	private int ret;//返回码
	private String url;//url地址
	private String version;//版本号


	public int getRet() {
		return ret;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The private Parcel constructor reads ret, url and version in this same order.
		dest.writeInt(ret);
		dest.writeString(url);
		dest.writeString(version);
	}

	public static final Creator<WebViewEngineUpdateResponse> CREATOR = new Creator<WebViewEngineUpdateResponse>() {
		@Override
		public WebViewEngineUpdateResponse createFromParcel(Parcel source) {
			return new WebViewEngineUpdateResponse(source);
		}

		@Override
		public WebViewEngineUpdateResponse[] newArray(int size) {
			return new WebViewEngineUpdateResponse[size];
		}
	};

	public WebViewEngineUpdateResponse() {
	}

	private WebViewEngineUpdateResponse(Parcel in) {
		ret = in.readInt();
		url = in.readString();
		version = in.readString();
	}

	/**
	 * Not parcelled or written to JSON, so copies always hold 1.
	 */
	public long revision = 1;

	/**
	 * Returns null for a null or empty string, or for text that is not valid JSON after printing
	 * the parse error.
	 */
	public static WebViewEngineUpdateResponse fromJsonString(String resultObject) {
		WebViewEngineUpdateResponse bean = null;
		if (!TextUtils.isEmpty(resultObject)) {
			try {
				JSONObject jo = new JSONObject(resultObject);
				return  fromJson(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return bean;
	}
	public static WebViewEngineUpdateResponse fromJson(JSONObject js) {
		WebViewEngineUpdateResponse bean = null;
		if (null != js) {
			bean = new WebViewEngineUpdateResponse();

			// Missing keys yield ret 0 and empty strings for url and version, so a reply without
			// "ret" reads as ret 0.
			bean.setRet(js.optInt("ret"));
			bean.setUrl(js.optString("url"));
			bean.setVersion(js.optString("version"));

		}
		return bean;
	}

	public JSONObject toJson() {
		JSONObject bean = null;
		try {
			bean = new JSONObject();

			bean.put("ret", ret);
			bean.put("url", url);
			bean.put("version", version);

		} catch (JSONException e) {
			e.printStackTrace();
			// A null result makes toString fall back to Object.toString.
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
