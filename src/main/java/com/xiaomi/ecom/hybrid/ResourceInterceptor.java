package com.xiaomi.ecom.hybrid;

import miui.ext.hybrid.HybridResourceResponse;

/**
 * Consulted for each resource request the hybrid view makes.
 */
public interface ResourceInterceptor {

    /**
     * 拦截
     * @param url
     * @return return non null HybridResourceResponse to intercept this resource, otherwise return null
     */
    HybridResourceResponse intercept(String url);
}
