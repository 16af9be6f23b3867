/*
 * Stand-in for the ad SDK runtime's Unity Ads interceptor (part of an ad service, not served): the
 * call that UnityAdsTransformOpInjectBlock prepends to the web-view op method, printed and nothing more.
 */
package com.fyber.fairbid.adtransparency.interceptors.unityads;

import java.util.Arrays;

public final class UnityAdsInterceptor {
    public static final UnityAdsInterceptor INSTANCE = new UnityAdsInterceptor();

    private UnityAdsInterceptor() {
    }

    public void op(Enum<?> event, Enum<?> category, Object[] params) {
        System.out.println("UnityAdsInterceptor.op(" + event + ", " + category + ", " + Arrays.toString(params) + ")");
    }
}
