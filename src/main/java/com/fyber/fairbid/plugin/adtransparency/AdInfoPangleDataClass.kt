/*
 * Scans an ad info class's declared methods with Javassist for two method names: one returning a
 * List typed with the ad config manager class, and one public method returning a JSONObject.
 * createInstance passes the same method array to both searches and returns an instance only when
 * the class and both names are present. A NotFoundException from an unresolvable return type is
 * not caught and propagates to the caller.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.CtClass
import javassist.CtMethod
import javassist.Modifier
import javassist.NotFoundException

data class AdInfoPangleDataClass(
    val ctClassAdInfo: CtClass,
    val adInfoClassName: String,
    val fieldToAccessAdList: String,
    val fieldToAccessAdInfoJsonObject: String
) {
    companion object {
        @Throws(NotFoundException::class)
        fun createInstance(
            ctClassAdInfo: CtClass?,
            ctClassAdConfigManager: CtClass?,
            logger: (String, LogLevel) -> Unit
        ): AdInfoPangleDataClass? {
            var newInstance: AdInfoPangleDataClass? = null
            // Null when no ad info class is given; both searches then return null, and so does
            // createInstance.
            val declaredMethods = ctClassAdInfo?.declaredMethods

            // Both stored values are method names despite the field naming, and only the config
            // manager's simple name, not its full name, is passed for matching.
            val fieldToAccessAdList = findMethodReturningListOfType(
                declaredMethods,
                ctClassAdConfigManager?.simpleName,
                logger
            )
            val fieldToAccessAdInfoJsonObject =
                findJSONObjectFromAdInfo(declaredMethods, logger)

            if (ctClassAdInfo?.name != null && fieldToAccessAdList != null && fieldToAccessAdInfoJsonObject != null) {
                newInstance = AdInfoPangleDataClass(
                    ctClassAdInfo = ctClassAdInfo,
                    adInfoClassName = ctClassAdInfo.name,
                    fieldToAccessAdList = fieldToAccessAdList,
                    fieldToAccessAdInfoJsonObject = fieldToAccessAdInfoJsonObject
                )
            }
            return newInstance


        }

        @Throws(NotFoundException::class)
        private fun findJSONObjectFromAdInfo(
            methods: Array<CtMethod>?,
            logger: (String, LogLevel) -> Unit
        ): String? {
            if (methods == null) return null

            for (method in methods) {
                // Check if the method has public modifier
                if (Modifier.isPublic(method.modifiers)) {
                    // The simple name is matched by substring, so any type whose simple name
                    // contains JSONObject qualifies, and the first public match in declared order
                    // is returned; resolving the return type can throw NotFoundException.
                    val returnType = method.returnType.simpleName
                    // Check if the return type is a JSONObject
                    if (returnType.contains("JSONObject")) {
                        logger(
                            "PangleClassesIdentifier - findJSONObjectFromAdInfo - Method '${method.name}' of type JSONObject found in class",
                            LogLevel.INFO
                        )
                        return method.name // Return method name if condition is met
                    }
                }
            }
            return null // Method not found or no suitable return type found
        }

        @Throws(NotFoundException::class)
        private fun findMethodReturningListOfType(
            methods: Array<CtMethod>?,
            targetClassName: String?,
            logger: (String, LogLevel) -> Unit
        ): String? {
            if (methods == null || targetClassName == null) return null

            // Unlike the JSONObject search, this loop does not check method visibility.
            for (method in methods) {
                val returnType = method.returnType
                // Only a declared return type of exactly java.util.List or java.util.ArrayList is
                // considered; other collection types and subclasses do not match.
                if (returnType.name == List::class.java.name || returnType.name == ArrayList::class.java.name) { // Check if the return type is a List
                    // Methods without generic type information have a null signature and are
                    // skipped; the test is a plain substring check, so the name can also match
                    // inside a longer class name in the signature.
                    val genericSignature = method.genericSignature
                    // Check the generic signature for the specific class
                    if (genericSignature != null && genericSignature.contains(targetClassName)) {
                        logger("findMethodReturningListOfType - ${method.name}", LogLevel.INFO)
                        return method.name // Return method name if condition is met
                    }
                }
            }
            return null // Method not found or no suitable return type found
        }
    }
}
