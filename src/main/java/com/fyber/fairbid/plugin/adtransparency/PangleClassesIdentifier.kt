/*
 * Scans a jar's classes in the com.bytedance.sdk.openadsdk package with Javassist. It sorts each
 * class into one Pangle role by the shape of its declared methods and fields, not by its name.
 * identifyClassesInJar loads each candidate from the pool, asks matchClassPattern for a
 * PangleClassPattern, and stores the class in the matching private slot. After every candidate it
 * rebuilds the public data-class fields from the slots filled so far, so their values are complete
 * only once the scan ends. All slots live on the singleton object and keep their values across
 * calls, because nothing here clears them.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.AD_CAMPAIGN_PANGLE_CLASS
import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.AD_INFO_PANGLE_CLASS
import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.AD_SLOT_CLASS
import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.INTERSTITIAL_AD
import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.NONE
import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.PAG_INTERSTITIAL_AD
import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.PAG_REWARDED_AD
import com.fyber.fairbid.plugin.adtransparency.PangleClassPattern.REWARDED_AD
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel.ERROR
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel.INFO
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.Modifier
import javassist.NotFoundException

object PangleClassesIdentifier {

    /**
     * Each slot holds the last class that matched its pattern, so a later match in the same scan
     * or a later one replaces an earlier one.
     */
    private var rewardedAd: CtClass? = null
    private var interstitialAd: CtClass? = null

    private var pagRewardedAd: CtClass? = null
    private var pagInterstitialAd: CtClass? = null

    /**
     * Never matched directly; it is reassigned to the superclass of the ad campaign class after
     * each candidate, and stays null while no campaign class is known.
     */
    private var adConfigManagerPangleClass: CtClass? = null
    private var adCampaignPangleClass: CtClass? = null
    private var adSlotPangleClass: CtClass? = null
    private var adInfoPangleClass: CtClass? = null

    /**
     * Public results built from the private slots. The interstitial and rewarded ones stay null
     * until their class has matched, because they are built only through let.
     */
    var adInfoPangleDataClass: AdInfoPangleDataClass? = null
    var adCampaignPangleDataClass: AdCampaignPangleDataClass? = null
    var rewardedAdPangleDataClass: RewardedAdPangleDataClass? = null
    var interstitialAdPangleDataClass: InterstitialAdPangleDataClass? = null

    /**
     * Entries must be dotted class names, with or without a trailing .class. The package filter
     * looks for dots, and the suffix is stripped before pool.get, so slash-separated paths never
     * pass the filter.
     */
    fun identifyClassesInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ) {
        allClassesInJar.forEach { className ->
            try {
                if (className.contains(other = "com.bytedance.sdk.openadsdk")) {
                    val classBeingChecked: CtClass =
                        pool.get(className.removeSuffix(".class"))

                    // A class gets at most one role, because matchClassPattern returns the first
                    // pattern that fits in its fixed order.
                    when (matchClassPattern(classBeingChecked, logger)) {
                        AD_CAMPAIGN_PANGLE_CLASS -> {
                            adCampaignPangleClass = classBeingChecked
                        }
                        AD_INFO_PANGLE_CLASS -> {
                            adInfoPangleClass = classBeingChecked
                        }
                        AD_SLOT_CLASS -> {
                            adSlotPangleClass = classBeingChecked
                        }
                        PAG_REWARDED_AD -> {
                            pagRewardedAd = classBeingChecked
                        }
                        PAG_INTERSTITIAL_AD -> {
                            pagInterstitialAd = classBeingChecked
                        }
                        REWARDED_AD -> {
                            rewardedAd = classBeingChecked
                        }
                        INTERSTITIAL_AD -> {
                            interstitialAd = classBeingChecked
                        }
                        NONE -> {
                            // Not a class of interest.
                        }
                    }
                    // Reading the superclass can throw NotFoundException when it is not in the
                    // pool. That skips the rebuild below for this candidate and is logged by the
                    // first catch under the candidate's name, not the superclass's.
                    adConfigManagerPangleClass = adCampaignPangleClass?.superclass

                    // Rebuilt after every package candidate rather than once at the end. Classes
                    // matched on earlier candidates still feed in because the slots persist, so
                    // the last rebuild sees every slot filled during the scan.
                    adCampaignPangleDataClass = AdCampaignPangleDataClass
                        .createInstance(
                            ctClassAdCampaign = adCampaignPangleClass,
                            ctClassAdSlot = adSlotPangleClass,
                            ctClassAdInfo = adInfoPangleClass,
                            ctClassInterstitialAd = interstitialAd,
                            ctClassRewardedAd = rewardedAd,
                            logger
                        )

                    adInfoPangleDataClass = AdInfoPangleDataClass
                        .createInstance(
                            ctClassAdInfo = adInfoPangleClass,
                            ctClassAdConfigManager = adConfigManagerPangleClass,
                            logger = logger
                        )

                    // Replaced on each candidate, but stays null until an interstitial class has
                    // matched.
                    interstitialAdPangleDataClass = interstitialAd?.let {
                        InterstitialAdPangleDataClass(it)
                    }

                    rewardedAdPangleDataClass = rewardedAd?.let {
                        RewardedAdPangleDataClass(it)
                    }
                }
            } catch (e: NotFoundException) {
                // Also reached when resolving a method's return or parameter type fails inside the
                // matchers, so one unresolved type skips the whole candidate.
                logger("Class not found: $className\n", ERROR)
            } catch (exception: Exception) {
                // Any other failure skips only this class.
                logger(
                    "Error processing class '$className': ${exception.message}\n",
                    ERROR
                )
            }
        }
    }

    /**
     * Fields, methods and modifiers are read once and shared by most matchers; the two PAG
     * matchers read declaredMethods themselves.
     */
    private fun matchClassPattern(clazz: CtClass, logger: (String, LogLevel) -> Unit): PangleClassPattern {
        val clazzFields: MutableList<CtField> = clazz.declaredFields.toMutableList()
        val clazzMethods: MutableList<CtMethod> = clazz.declaredMethods.toMutableList()
        val clazzModifier: Int = clazz.modifiers

        // Order matters because the first true branch wins. Interstitial and rewarded differ only
        // in their callback type, and the count-based ad info and campaign checks run before the
        // looser ad slot check, so a class that fits several patterns takes the earliest.
        return when {
            patternMatchForInterstitialAdClass(clazzMethods) -> {
                logger(
                    "PangleClassesIdentifier - matchClassPattern - patternMatchForInterstitialAdClass: ${clazz.name}",
                    INFO
                )
                INTERSTITIAL_AD
            }

            patternMatchForRewardedAdClass(clazzMethods) -> {
                logger(
                    "PangleClassesIdentifier - matchClassPattern - patternMatchForRewardedAdClass: ${clazz.name}",
                    INFO
                )
                REWARDED_AD
            }
            patternMatchForPagInterstitialAdClass(clazz) -> {
                logger(
                    "PangleClassesIdentifier - matchClassPattern - patternMatchForPagInterstitialAdClass: ${clazz.name}",
                    INFO
                )
                PAG_INTERSTITIAL_AD
            }
            patternMatchForPagRewardedAdClass(clazz) -> {
                logger(
                    "PangleClassesIdentifier - matchClassPattern - patternMatchForPagRewardedAdClass: ${clazz.name}",
                    INFO
                )
                PAG_REWARDED_AD
            }
            patternMatchForAdInfoClass(clazzFields, clazzMethods) -> {
                logger(
                    "PangleClassesIdentifier - matchClassPattern - patternMatchForAdInfoClass: ${clazz.name}",
                    INFO
                )
                AD_INFO_PANGLE_CLASS
            }

            patternMatchForAdCampaignClass(clazzModifier, clazzMethods) -> {
                logger(
                    "PangleClassesIdentifier - matchClassPattern - patternMatchForAdCampaignClass: ${clazz.name}",
                    INFO
                )
                AD_CAMPAIGN_PANGLE_CLASS
            }

            patternMatchForAdSlotClass(clazzMethods) -> {
                logger(
                    "PangleClassesIdentifier - matchClassPattern - patternMatchForAdSlotClass: ${clazz.name}",
                    INFO
                )
                AD_SLOT_CLASS
            }

            else -> NONE
        }
    }

    private fun patternMatchForAdSlotClass(methods: MutableList<CtMethod>): Boolean {
        // Needs at least one method named get... or is... that takes no parameters and returns
        // something other than void.
        val hasGetterOrIs = methods.any { method ->
            method.returnType != CtClass.voidType &&
                    (method.name.startsWith("get") || method.name.startsWith("is")) &&
                    method.parameterTypes.isEmpty()
        }

        // Only the name prefix and a single parameter are checked, so any one-argument set...
        // method counts.
        val hasSetter = methods.any {
            it.name.startsWith("set") && it.parameterTypes.size == 1
        }

        // Only methods named toJsonObj or fromJson count. One passes if its return type's simple
        // name contains JSONObject, or if it takes one parameter whose fully qualified name does.
        val hasJsonMethod = methods.any { method ->
            if (method.name == "toJsonObj" || method.name == "fromJson") {
                method.returnType.simpleName.contains("JSONObject") ||
                        (method.parameterTypes.size == 1 && method.parameterTypes[0].name.contains("JSONObject"))
            } else {
                false
            }
        }

        // All three traits must appear, though possibly on different methods.
        return hasGetterOrIs && hasSetter && hasJsonMethod
    }

    private fun patternMatchForPagRewardedAdClass(clazz: CtClass): Boolean {
        val clazzMethods = clazz.declaredMethods

        // loadAd must take exactly three parameters, and only the second is checked, by simple
        // name. For example, loadAd(String, PAGRewardedRequest, listener) passes.
        val hasLoadAd = clazzMethods.any {
            it.name == "loadAd" &&
            it.parameterTypes.size == 3 &&
            it.parameterTypes[1].simpleName.contains("PAGRewardedRequest")
        }

        // The listener setter must take exactly one parameter, and its simple name must contain
        // the rewarded listener type.
        val hasListener = clazzMethods.any {
            it.name == "setAdInteractionListener" &&
            it.parameterTypes.size == 1 &&
            it.parameterTypes[0].simpleName.contains("PAGRewardedAdInteractionListener")
        }

        return hasLoadAd && hasListener
    }

    private fun patternMatchForPagInterstitialAdClass(clazz: CtClass): Boolean {
        val clazzMethods = clazz.declaredMethods

        // Same shape as the rewarded check, but the second loadAd parameter must be the
        // interstitial request type.
        val hasLoadAd = clazzMethods.any {
            it.name == "loadAd" &&
            it.parameterTypes.size == 3 &&
            it.parameterTypes[1].simpleName.contains("PAGInterstitialRequest")
        }

        val hasListener = clazzMethods.any {
            it.name == "setAdInteractionListener" &&
            it.parameterTypes.size == 1 &&
            it.parameterTypes[0].simpleName.contains("PAGInterstitialAdInteractionListener")
        }

        return hasLoadAd && hasListener
    }

    private fun patternMatchForRewardedAdClass(methods: MutableList<CtMethod>): Boolean {

        // show and win need exactly one parameter and loss needs three; their parameter types are
        // not checked.
        val hasShow = methods.any { it.name == "show" && it.parameterTypes.size == 1 }
        val hasWin = methods.any { it.name == "win" && it.parameterTypes.size == 1 }
        val hasLoss = methods.any { it.name == "loss" && it.parameterTypes.size == 3 }
        // Unlike the PAG matchers, this one checks the parameter's fully qualified name, which is
        // what separates a rewarded class from an interstitial one.
        val hasCallback = methods.any {
            it.name == "setAdInteractionCallback" &&
                    it.parameterTypes.size == 1 &&
                    it.parameterTypes[0].name.contains("PAGRewardedAdInteractionCallback")
        }

        return hasShow && hasWin && hasLoss && hasCallback
    }

    private fun patternMatchForInterstitialAdClass(methods: MutableList<CtMethod>): Boolean {
        val hasShow = methods.any { it.name == "show" && it.parameterTypes.size == 1 }
        val hasWin = methods.any { it.name == "win" && it.parameterTypes.size == 1 }
        val hasLoss = methods.any { it.name == "loss" && it.parameterTypes.size == 3 }
        // The only difference from the rewarded check; since interstitial is tested first, this
        // callback name decides between them.
        val hasCallback = methods.any {
            it.name == "setAdInteractionCallback" &&
                    it.parameterTypes.size == 1 &&
                    it.parameterTypes[0].name.contains("PAGInterstitialAdInteractionCallback")
        }

        return hasShow && hasWin && hasLoss && hasCallback
    }

    /**
     * Passes by either route: 10 to 13 declared fields plus the positional return types, or the
     * count profile alone whatever the field count.
     */
    private fun patternMatchForAdInfoClass(fields: MutableList<CtField>, methods: MutableList<CtMethod>): Boolean =
        (
            adInfoClassFieldsCheck(fields) &&
            adInfoClassMethodsCheck(methods)
        ) || adInfoClassMethodsCountCheck(methods)

    private fun patternMatchForAdCampaignClass(modifier: Int, methods: MutableList<CtMethod>): Boolean =
        adCampaignClassMethodsCheck(methods, modifier)

    // Checks the return types of the declared methods at fixed positions.
    private fun adInfoClassMethodsCheck(methods: MutableList<CtMethod>): Boolean {
        // Positions follow declaration order in the class file, and index 0 is not checked. A
        // class with fewer than six methods does not pass.
        return (
            methods.size > 5 &&
            methods[1].returnType.simpleName.contains("void") &&
            methods[2].returnType.simpleName.contains("void") &&
            methods[3].returnType.simpleName.contains("void") &&
            methods[4].returnType.simpleName.contains("List") &&
            methods[5].returnType.simpleName.contains("String")
        )
    }

    /**
     * Example: 30 methods with 3 String, 15 void, 4 boolean and 2 JSONObject returns passes. With
     * only 1 String return it fails, since String and JSONObject need at least two each. Matching
     * is by substring on simple names, so boolean ignores the Boolean wrapper, and StringBuilder
     * returns count as String.
     */
    private fun adInfoClassMethodsCountCheck(methods: MutableList<CtMethod>): Boolean {
        // The range is inclusive, so 20 and 42 methods both pass.
        val hasCorrectMethodCount: Boolean = methods.size in 20..42
        // Evaluated lazily so return types are only resolved once the previous checks passed.
        val isGreaterThanStringThreshold: Boolean by lazy {
            methods.filter {
                it.returnType.simpleName.contains("String")
            }.size > 1
        }
        val isInVoidThreshold: Boolean by lazy {
            methods.filter {
                it.returnType.simpleName.contains("void")
            }.size in 12..22
        }
        val isInBoolThreshold: Boolean by lazy {
            methods.filter {
                it.returnType.simpleName.contains("boolean")
            }.size in 2..6
        }
        val isInJSONObjectThreshold: Boolean by lazy {
            methods.filter {
                it.returnType.simpleName.contains("JSONObject")
            }.size > 1
        }
        return hasCorrectMethodCount &&
                isGreaterThanStringThreshold &&
                isInVoidThreshold &&
                isInBoolThreshold &&
                isInJSONObjectThreshold
    }

    /**
     * Each filter resolves every method's return type again, and the && chain stops at the first
     * failed test.
     */
    private fun adCampaignClassMethodsCheck(methods: MutableList<CtMethod>, modifier: Int): Boolean {
        // Needs more than 230 declared methods, and every range below is inclusive. Example: 240
        // methods with 30 String, 6 JSONObject, 100 void, 3 double, 40 boolean and 70
        // non-primitive returns, on a class whose modifiers are exactly PUBLIC, passes.
        val isValidAdCampaignClazz: Boolean =
            methods.size > 230 &&
            methods.filter {
                it.returnType.simpleName.contains("String")
            }.size in 25..33 &&
            methods.filter {
                it.returnType.simpleName.contains("JSONObject")
            }.size in 4..8 &&
            methods.filter {
                it.returnType.simpleName.contains("void")
            }.size in 90..140 &&
            methods.filter {
                it.returnType.simpleName.contains("double")
            }.size > 1 &&
            methods.filter {
                it.returnType.simpleName.contains("boolean")
            }.size in 30..55 &&
            methods.filter {
                // The final test compares the whole modifier value with PUBLIC alone, so a public
                // final class (PUBLIC|FINAL) or a public abstract one does not pass.
                !it.returnType.isPrimitive
            }.size in 60..80 &&
            modifier == Modifier.PUBLIC

        return isValidAdCampaignClazz
    }

    /**
     * Counts only fields declared on this class, not inherited ones.
     */
    private fun adInfoClassFieldsCheck(fields: MutableList<CtField>): Boolean =
        fields.size in 10..13
}
