/*
 * Looks up the first declared onPageFinished method whose parameters are an android.webkit.WebView
 * and a type with simple name String, returning it paired with its name, or the name paired with
 * null when none matches.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import javassist.CtClass
import javassist.CtMethod

internal object VungleOnPageFinishedMethodRetriever : (CtClass) -> Pair<String, CtMethod?> {
    override fun invoke(ctClass: CtClass): Pair<String, CtMethod?> {
        ctClass.declaredMethods.forEach {
            if (it.name == "onPageFinished"
                && it.parameterTypes.size == 2
                && it.parameterTypes[0].name == "android.webkit.WebView"
                && it.parameterTypes[1].simpleName == "String"
            ) return "onPageFinished" to it
        }

        return "onPageFinished" to null
    }
}
