/*
 * Stand-in for the ad SDK runtime's ironSource interceptor (part of an ad service, not served): the
 * call that IronSourceWebControllerInjection prepends to each JS-interface method, printed and nothing more.
 */
package com.fyber.fairbid.adtransparency.interceptors.ironsource;

import android.webkit.WebView;

public final class IronSourceInterceptor {
    public static final IronSourceInterceptor INSTANCE = new IronSourceInterceptor();

    private IronSourceInterceptor() {
    }

    public void javascriptInterface(String className, String methodName, String argument, WebView webView) {
        System.out.println("IronSourceInterceptor.javascriptInterface(" + className + ", " + methodName + ", " + argument + ", " + webView + ")");
    }
}
