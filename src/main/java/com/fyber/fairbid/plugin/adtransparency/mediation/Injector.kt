/*
 * The base of the network injectors: each names its network and the classes it must transform,
 * and transforms them in a jar's ClassPool. The two inject functions record each class they change
 * in transformedClasses.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited

import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.CtNewMethod

abstract class Injector(
    val logger: (message: String, logLevel: LogLevel) -> Unit
) {
    val TAG: String = javaClass.simpleName

    abstract val network: MediationNetwork

    abstract val classesToTransform: Set<String>

    val transformedClasses = mutableSetOf<String>()

    abstract fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass>

    open fun isNetworkFullyTransformed(): Boolean = transformedClasses.containsAll(classesToTransform)

    fun injectNewMethod(ctClass: CtClass, source: String) {
        ctClass.addMethod(CtNewMethod.make(source, ctClass))
        transformedClasses += ctClass.name
    }

    /**
     * Applies block to the method that retriever finds in ctClass, once: a method marked by an
     * earlier run is left alone. Returns ctClass when it was changed, else null.
     */
    fun injectMethod(
        ctClass: CtClass,
        retriever: (CtClass) -> Pair<String, CtMethod?>,
        block: (CtMethod) -> Unit
    ): CtClass? {
        val (name, method) = retriever(ctClass)
        if (name != "dontlog") {
            logger("$TAG - ${ctClass.name}.$name ${if (method == null) "not found" else "found"}", LogLevel.INFO)
        }
        if (method == null) return null
        if (method.wasAlreadyVisited()) {
            logger("$TAG - ${ctClass.name}.${method.name} was already injected", LogLevel.INFO)
            return null
        }
        block(method)
        method.markSnooped()
        transformedClasses += ctClass.name
        return ctClass
    }
}
