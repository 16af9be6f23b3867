/*
 * Scans a class's declared methods for the first one named a that takes an
 * AppLovinAdDisplayListener and then an AppLovinAd, returning "a" paired with it, or paired with
 * null when none matches.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import javassist.CtClass
import javassist.CtMethod

internal object AppLovinDisplayMethodRetriever : (CtClass) -> Pair<String, CtMethod?> {
    override fun invoke(ctClass: CtClass): Pair<String, CtMethod?> {
        ctClass.declaredMethods.forEach {
            if (it.name == "a"
                && it.parameterTypes.size == 2
                && it.parameterTypes[0].name == "com.applovin.sdk.AppLovinAdDisplayListener"
                && it.parameterTypes[1].name == "com.applovin.sdk.AppLovinAd") {
                return "a" to it
            }
        }
        return "a" to null
    }
}
