/*
 * Finds the class in a jar whose shape fits a fixed structural pattern. Each listed name under
 * com.applovin.impl is loaded through the given Javassist ClassPool and tested by field types and
 * method count. The scan stops at the first match. Lookup or processing failures are logged and
 * skipped, so one bad entry does not end the scan.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

object AppLovinClassesIdentifier {

    fun identifyAdEventNotifierClassInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ): String {
        // Returned unchanged when nothing matches, including for an empty list.
        var adEventNotifierClass = "Not Found"
        allClassesInJar.forEach { className ->
            try {
                if (className.contains("com.applovin.impl") || className.contains("com.applovin.impl.sdk.utils")) {
                    // Names may carry a ".class" suffix, which is dropped so the pool can resolve
                    // them.
                    val clazz = pool.get(className.removeSuffix(".class"))
                    if (patternMatchForAdEventNotifierClass(clazz, logger)) {
                        adEventNotifierClass = clazz.name
                        // This return leaves the whole function, not just the forEach lambda, so
                        // the first matching class wins.
                        return adEventNotifierClass
                    }
                }
            } catch (e: NotFoundException) {
                logger("Class not found: $className", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$className': ${e.message}", LogLevel.ERROR)
            }
        }
        return adEventNotifierClass
    }

    private fun patternMatchForAdEventNotifierClass(
        clazz: CtClass,
        logger: (String, LogLevel) -> Unit
    ): Boolean {
        // Check if field 0 and 1 are boolean and there are more than 49 methods in the class
        return clazz.declaredFields.size > 1 &&
                clazz.declaredFields[0].type.simpleName.contains("boolean") &&
                clazz.declaredFields[1].type.simpleName.contains("boolean") &&
                clazz.declaredMethods.size > 49
    }

}
