/*
 * Callbacks that CallbackHandler invokes with a task's BaseResult, chosen by the message code.
 */
package io.dcloud.qapp.callback;

import io.dcloud.qapp.model.BaseResult;

public interface TaskListener {
    void onSuccess(BaseResult result);

    void onFailure(BaseResult result);
}
