package com.fyber.fairbid.plugin.adtransparency.mediation

import javassist.CtClass
import javassist.CtMethod

internal object PangleShowMethodRetriever : (CtClass) -> Pair<String, CtMethod?> {
    override fun invoke(ctClass: CtClass): Pair<String, CtMethod?> {
        ctClass.declaredMethods.forEach {
            if (it.name == "show"
                && it.parameterTypes.size == 1
                && it.parameterTypes[0].name == "android.app.Activity"
            ) return "show" to it
        }
        return "show" to null
    }
}
