/*
 * Scans every jar class under com.unity3d.services.core.webview and injects
 * UnityAdsTransformOpInjectBlock into the first concrete method whose parameters are two Enums and
 * an Object array. transform collects each class for which injectMethod returns non-null. Because
 * classesToTransform is empty, completeness is not judged against a fixed class list; the network
 * reports fully transformed when the inherited transformedClasses is non-empty.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel

import javassist.ClassPool
import javassist.CtClass
import javassist.Modifier

class UnityAdsInjector(
    logger: (message: String, logLevel: LogLevel) -> Unit
) : Injector(logger) {

    override val network: MediationNetwork
        get() = MediationNetwork.UNITYADS

    override val classesToTransform: Set<String>
        get() = emptySet()

    override fun isNetworkFullyTransformed(): Boolean = transformedClasses.isNotEmpty()

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val transformedCtClasses = mutableListOf<CtClass>()
        val potentialClasses = allClassesInJar.filter {
            it.startsWith("com.unity3d.services.core.webview")
        }.map {
            // Strips the .class suffix so entries become names pool.getOrNull can resolve; classes
            // it cannot load are skipped.
            it.substringBefore(".class")
        }
        potentialClasses.forEach {
            pool.getOrNull(it)?.let { ctClass ->
                transformOp(ctClass)?.let {
                    transformedCtClasses += ctClass
                }
            }
        }
        if (isNetworkFullyTransformed().not()) logger("UnityAdsInjector - There are no transformed classes", LogLevel.WARN)
        return transformedCtClasses
    }

    private fun transformOp(webViewAppClass: CtClass): CtClass? = injectMethod(
        webViewAppClass,
        { ctClass ->
            val methodOp =
                ctClass.declaredMethods.firstOrNull {
                    // Abstract methods are excluded because they have no body to inject into.
                    it.parameterTypes.size == 3
                            && it.parameterTypes[0].name == "java.lang.Enum"
                            && it.parameterTypes[1].name == "java.lang.Enum"
                            && it.parameterTypes[2].name == "java.lang.Object[]"
                            && !Modifier.isAbstract(it.modifiers)
                }
            methodOp?.let {
                // When no method matches, the name dontlog is passed along with a null method.
                it.name to it
            } ?: "dontlog" to null
        },
        UnityAdsTransformOpInjectBlock
    )
}
