/*
 * Prepends to Unity Ads' web-view op method a call that hands its three arguments to the
 * UnityAdsInterceptor.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist

import javassist.CtMethod

internal object UnityAdsTransformOpInjectBlock : (CtMethod) -> Unit {
    override fun invoke(method: CtMethod) {
        method.insertBefore(
            """
            {
                com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor.INSTANCE.op(@1, @2, @3);
            }
            """.trimIndent().toJavassist()
        )
    }
}
