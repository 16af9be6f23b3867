package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.Modifier
import javassist.NotFoundException

/**
 * ChartboostClassesIdentifier is a utility class that identifies and manages Chartboost-related classes
 * within a JAR file for ad transparency purposes. It analyzes class patterns to identify
 * specific Chartboost components such as App Request, Ad Unit, Ad Manager, and Ad Session Manager classes.
 * Additionally, it tracks fields necessary for accessing these classes during instrumentation.
 */
object ChartboostClassesIdentifier {
    /**
     * Represents the class for handling app requests in ChartboostClassesIdentifier.
     * Holds the class identified as matching the App Request pattern.
     */
    var appRequestClassForCB: CtClass? = null

    /**
     * Represents an instance of a Ad Unit Class for Chartboost.
     */
    var adUnitClassForCB: CtClass? = null

    /**
     * Represents an instance of `CtClass` specifically for Chartboost Ad Manager class.
     * Used to identify and process Ad Manager implementations in the bytecode.
     */
    var adManagerClassForCB: CtClass? = null

    /**
     * Represents a `CtClass` instance for the Chartboost Ad Session Manager.
     * This variable is used to hold a reference to the class identified as the Chartboost Ad Session Manager.
     */
    var adSessionManagerClassForCB: CtClass? = null

    /**
     * Stores the name of the field in the Ad Manager class to access an App Request class.
     * `fieldToAccessAppRequest` is a nullable String that identifies the field used for accessing
     * the App Request class in an object.
     */
    var fieldToAccessAppRequest: String? = null

    /**
     * Stores the field name used to access the Ad Unit in Chartboost classes.
     * This is dynamically identified during class processing and used for instrumentation or bytecode modification.
     */
    var fieldToAccessAdUnit: String? = null

    /**
     * Stores the name of the field in the Ad Session Manager class that holds the Ad Manager.
     * It is determined in [identifyClassesInJar].
     */
    var fieldToAccessAdSessionManager: String? = null

    /**
     * Identifies and processes Chartboost-related classes within a given JAR file.
     * This method iterates over all class names, matches them against known patterns,
     * and identifies specific Chartboost SDK classes such as App Request, Ad Unit,
     * Ad Manager, and Ad Session Manager.
     * Additionally, it extracts relevant fields needed for further processing.
     *
     * @param pool The ClassPool instance used to manage class definitions and operations.
     * @param allClassesInJar The list of class names present in the JAR file.
     * @param logger A function used for logging messages during the processing with a log level.
     */
    fun identifyClassesInJar(pool: ClassPool, allClassesInJar: List<String>, logger: (String, LogLevel) -> Unit) {
        // Entries are dotted class names ending in ".class". A failure on one entry is logged and
        // skipped, so the scan always finishes and the field lookups below always run.
        allClassesInJar.forEach { className ->
            try {
                // Process only Chartboost implementation classes
                if (className.contains("com.chartboost.sdk.impl")) {
                    // ClassPool.get expects a plain dotted name, so the ".class" suffix is removed
                    // first. The package check above is a substring match, so sub-packages of the
                    // impl package are scanned too.
                    val clazz = pool.get(className.removeSuffix(".class"))
                    val classPattern = matchClassPattern(clazz, logger)

                    // If several classes match the same pattern, the last one in list order is
                    // kept. These properties are not reset here, so a class found by an earlier
                    // call stays set when nothing matches on a later call.
                    when (classPattern) {
                        ClassPatterns.APP_REQUEST -> appRequestClassForCB = clazz
                        ClassPatterns.AD_UNIT -> adUnitClassForCB = clazz
                        ClassPatterns.AD_MANAGER -> adManagerClassForCB = clazz
                        ClassPatterns.AD_SESSION_MANAGER -> adSessionManagerClassForCB = clazz
                        else -> {}
                    }
                }
            } catch (e: NotFoundException) {
                // This handler must come before the generic Exception handler, since
                // NotFoundException is an Exception and would otherwise land there.
                logger("Class not found: $className", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$className': ${e.message}", LogLevel.ERROR)
            }
        }

        // The lookups run only after every class has been scanned, because each one needs two
        // classes that may appear anywhere in the list. They follow the chain session manager ->
        // ad manager -> app request -> ad unit. Each result is null when either class of its pair
        // was not identified.
        fieldToAccessAdSessionManager = getFieldFromClassForInjector(adSessionManagerClassForCB, adManagerClassForCB, logger)
        fieldToAccessAppRequest = getFieldFromClassForInjector(adManagerClassForCB, appRequestClassForCB, logger)
        fieldToAccessAdUnit = getFieldFromClassForInjector(appRequestClassForCB, adUnitClassForCB, logger)
    }

    /**
     * Matches a given class definition against predefined patterns to identify
     * the specific type of Chartboost SDK class.
     *
     * This method inspects the constructors, fields, and methods of the provided class
     * and attempts to match the class structure against known patterns such as App Request,
     * Ad Unit, Ad Manager, and Ad Session Manager.
     *
     * @param clazz The class to be analyzed and matched against predefined patterns.
     * @param logger A logging function that accepts a message and a log level to be used for outputting debug information.
     * @return The matched ClassPatterns enum if a match is found, or ClassPatterns.NONE if no patterns match.
     */
    private fun matchClassPattern(clazz: CtClass, logger: (String, LogLevel) -> Unit): ClassPatterns {
        // Declared members only: inherited fields and methods do not count toward the pattern
        // checks.
        val constructors = clazz.declaredConstructors
        val fields = clazz.declaredFields
        val methods = clazz.declaredMethods

        // Each constructor is tested in turn, and the first constructor that matches any pattern
        // decides the result. A class with no declared constructors always ends up as NONE.
        constructors.forEach { constructor ->
            val constructorParameters = constructor.parameterTypes
            logger("Processing class ${clazz.name} with ${constructorParameters.size} constructor parameters and ${clazz.fields.size} fields", LogLevel.INFO)

            when {
                // Branch order sets priority when a constructor fits more than one pattern:
                // session manager, then app request, then ad unit, then ad manager.
                patternMatchForAdSessionManagerClass(constructorParameters, fields) -> {
                    logger("ChartboostClassesIdentifier - Class ${clazz.name} matches AD_SESSION_MANAGER pattern", LogLevel.INFO)
                    return ClassPatterns.AD_SESSION_MANAGER
                }

                patternMatchForAppRequestClass(constructorParameters) -> {
                    logger("ChartboostClassesIdentifier - Class ${clazz.name} matches APP_REQUEST pattern", LogLevel.INFO)
                    return ClassPatterns.APP_REQUEST
                }

                patternMatchForAdUnitClass(constructorParameters) -> {
                    logger("ChartboostClassesIdentifier - Class ${clazz.name} matches AD_UNIT pattern", LogLevel.INFO)
                    return ClassPatterns.AD_UNIT
                }

                patternMatchForAdManagerClass(methods, fields, constructorParameters) -> {
                    logger("ChartboostClassesIdentifier - Class ${clazz.name} matches AD_MANAGER pattern", LogLevel.INFO)
                    return ClassPatterns.AD_MANAGER
                }
            }
        }
        // Reached when no constructor matched any pattern.
        return ClassPatterns.NONE
    }

    /**
     * Determines if the given parameter types and fields match the pattern for an Ad Session Manager Class in Chartboost SDK.
     *
     * This method evaluates whether the provided array of constructor parameter types and fields match
     * the structure and characteristics typically associated with the Chartboost Ad Session Manager class.
     *
     * @param constructorParameters Array of CtClass objects representing the parameter types of the class constructor.
     * @param fields Array of CtField objects representing the class fields.
     * @return `true` if the constructor parameters and fields match the pattern for an Ad Session Manager Class,
     *         otherwise `false`.
     */
    private fun patternMatchForAdSessionManagerClass(constructorParameters: Array<CtClass>, fields: Array<CtField>): Boolean {
        // The size check comes first so the indexed reads of parameters 0 to 3 are short-circuited
        // and cannot go out of bounds. Only the first four parameters are inspected; any beyond
        // them are unchecked.
        return constructorParameters.size >= 7 && !constructorParameters[0].isPrimitive && constructorParameters[0].packageName.startsWith("com.chartboost.sdk")
                && !constructorParameters[1].isPrimitive && constructorParameters[1].packageName.startsWith("com.chartboost.sdk")
                && !constructorParameters[2].isPrimitive && constructorParameters[2].simpleName.contains("AtomicReference")
                && !constructorParameters[3].isPrimitive && constructorParameters[3].simpleName.contains("ScheduledExecutorService")
                && fields.any { it.type.name == "com.chartboost.sdk.ads.Ad" }
                && fields.any { it.type.name == "com.chartboost.sdk.callbacks.AdCallback" }
    }

    /**
     * Determines whether a given set of constructor parameters, methods, and fields match the expected pattern
     * for the Chartboost Ad Manager Class. This method analyzes constructor parameters, fields, and method
     * counts to identify a match with the specific structure of the AdManager class in the Chartboost SDK.
     *
     * @param methods An array of CtMethod representing the methods of the class being analyzed.
     * @param fields An array of CtField representing the fields of the class being analyzed.
     * @param constructorParameters An array of CtClass representing the parameter types of the class constructor.
     * @return True if the constructor, fields, and methods match the expected pattern for the AdManager class, otherwise false.
     */
    private fun patternMatchForAdManagerClass(methods: Array<CtMethod>, fields: Array<CtField>, constructorParameters: Array<CtClass>) =
        constructorParameters.size >= 9 &&
                constructorParameters.count { !it.isPrimitive && it.packageName.startsWith("com.chartboost.sdk") } >= 8 &&
                !constructorParameters[7].isPrimitive &&
                constructorParameters[7].simpleName == "Mediation" &&
                methods.size in 40..50 &&
                fields.size in 10..20

    /**
     * Determines if the provided set of constructor parameter types match a known pattern for an Ad Unit Class in Chartboost SDK.
     *
     * This function evaluates whether the number of parameters and their types match
     * specific criteria related to the Ad Unit Class. It checks the occurrence counts of
     * String and Map parameters, and the presence of a parameter type from a Chartboost package.
     *
     * @param constructorParameters Array of CtClass objects representing the parameter types of the class constructor.
     * @return `true` if the constructor parameters match the Ad Unit Class patterns, otherwise `false`.
     */
    private fun patternMatchForAdUnitClass(constructorParameters: Array<CtClass>) =
        constructorParameters.size >= 25 && // Ad Unit class constructor has parameters count at least 25
                        constructorParameters.count { it.simpleName == "String" } >= 14 && // Ad Unit class constructor has Strings count of at least 14
                        constructorParameters.count { it.simpleName == "Map" } >= 2 && // Ad Unit class constructor has Map count of at least 2
                        constructorParameters.any { !it.isPrimitive && it.packageName.contains("chartboost") } // Ad Unit class constructor has a parameter type with "chartboost" in package name

    /**
     * Evaluates if the provided constructor parameters match the pattern for an App Request Class in the Chartboost SDK.
     *
     * The method checks the following:
     * - There are exactly 7 parameters in the constructor.
     * - The first parameter is a primitive type and has the type "int".
     * - The second and third parameters have the type "String".
     * - The fourth and fifth parameters are non-primitive types.
     * - The sixth parameter is a primitive type and has the type "boolean".
     * - The seventh parameter is a primitive type and has the type "boolean".
     *
     * @param constructorParameters An array of CtClass representing the parameter types of the constructor being analyzed.
     * @return True if the constructor parameters match the specific pattern for an App Request Class, false otherwise.
     */
    private fun patternMatchForAppRequestClass(constructorParameters: Array<CtClass>) =
        constructorParameters.size == 7 &&
                constructorParameters[0].isPrimitive &&
                constructorParameters[0].simpleName == "int" &&
                constructorParameters[1].simpleName == "String" &&
                constructorParameters[2].simpleName == "String" &&
                !constructorParameters[3].isPrimitive &&
                !constructorParameters[4].isPrimitive &&
                constructorParameters[5].isPrimitive &&
                constructorParameters[5].simpleName == "boolean" &&
                constructorParameters[6].isPrimitive &&
                constructorParameters[6].simpleName == "boolean"

    /**
     * Retrieves the name of a public field of a specified target class type from a given class.
     *
     * @param classForInjector The class containing the potential fields to be inspected.
     * @param requestClass The target class type used to match fields within `classForInjector`.
     * @return The name of the matching field if found, or null if no such field exists or an error occurs.
     */
    private fun getFieldFromClassForInjector(
        classForInjector: CtClass?,
        requestClass: CtClass?,
        logger: (String, LogLevel) -> Unit
    ): String? =
        try {
            if (classForInjector != null && requestClass != null) {
                // Picks the first public field, in declaration order, whose type is the requested
                // class. Only the public modifier is tested. Reading a field's type can throw
                // NotFoundException when that type is not in the pool; the catch below turns this
                // into null.
                val requestField = classForInjector.declaredFields.find {
                    Modifier.isPublic(it.modifiers) && it.type == requestClass
                }
                // Returns the field name after logging it. If no field matched, falls through to
                // the warning and null.
                requestField?.name?.also { fieldName ->
                    logger("Field '$fieldName' of type ${requestClass.name} found in ${classForInjector.name}", LogLevel.INFO)
                } ?: run {
                    logger("No public final field of type ${requestClass.name} found in ${classForInjector.name}", LogLevel.WARN)
                    null
                }
            } else null
        } catch (e: Exception) {
            // Any lookup failure yields null rather than aborting identification, so the other two
            // field lookups still run.
            logger("Error finding public final field of type ${requestClass?.name} in ${classForInjector?.name}: ${e.message}", LogLevel.ERROR)
            null
        }

}
