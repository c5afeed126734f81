/*
 * Single-method callback that hands one result object back to its caller.
 */
package io.dcloud.qapp.log;

public interface ResultCallback {
    void onResult(Object token);
}
