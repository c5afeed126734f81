/*
 * Callback pair that receives a BaseResponse when a request succeeds or fails.
 */
package extend.net;

import extend.net.bean.BaseResponse;

public interface ResultListener {
	public abstract void onSuccess(BaseResponse res);

	public abstract void onFail(BaseResponse res);
}
