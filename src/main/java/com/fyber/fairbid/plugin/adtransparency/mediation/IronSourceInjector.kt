/*
 * Finds ironSource's web controller (the com.ironsource.sdk.controller class that holds a WebView),
 * its inner classes that hold the controller, and on them the @JavascriptInterface methods that take
 * a String first; each gets IronSourceWebControllerInjection.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel

import javassist.ClassPool
import javassist.CtClass

class IronSourceInjector(
    logger: (message: String, logLevel: LogLevel) -> Unit
) : Injector(logger) {

    override val network: MediationNetwork
        get() = MediationNetwork.IRONSOURCE

    override val classesToTransform: Set<String>
        get() = emptySet()

    override fun isNetworkFullyTransformed(): Boolean = transformedClasses.isNotEmpty()

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val controllerClasses = allClassesInJar
            .filter { it.startsWith("com.ironsource.sdk.controller") }
            .mapNotNull { pool.getOrNull(it.removeSuffix(".class")) }
        val webController = controllerClasses.firstOrNull { controller ->
            controller.declaredFields.any { it.type.name == WEB_VIEW }
        }
        if (webController == null) {
            logger("$TAG - No web controller found", LogLevel.WARN)
            return emptyList()
        }
        val webViewField = webController.declaredFields.first { it.type.name == WEB_VIEW }

        val transformedCtClasses = mutableListOf<CtClass>()
        controllerClasses.filter { inner ->
            inner.name.startsWith(webController.name + "$") && inner.declaredFields.any { it.type == webController }
        }.forEach { inner ->
            inner.declaredMethods.filter { method ->
                method.hasAnnotation("android.webkit.JavascriptInterface")
                        && method.parameterTypes.firstOrNull()?.name == "java.lang.String"
            }.forEach { method ->
                val changed = IronSourceWebControllerInjection(method, inner, webViewField, this, webController)()
                if (changed !in transformedCtClasses) transformedCtClasses += changed
            }
        }
        transformedClasses += transformedCtClasses.map { it.name }
        return transformedCtClasses
    }

    companion object {
        private const val WEB_VIEW = "android.webkit.WebView"
    }
}
