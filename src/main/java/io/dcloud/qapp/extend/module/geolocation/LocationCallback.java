/*
 * Single-method callback through which location results reach a module.
 */
package io.dcloud.qapp.extend.module.geolocation;

public interface LocationCallback {
    void onResult(Object result);
}
