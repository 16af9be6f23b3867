/*
 * Does the build plugin's part for the ad-network scanning: puts a jar on a ClassPool, runs the
 * identifiers and the injectors over its classes, prints what they found and writes each class an
 * injector changed. Run: ScanJar <jar> <output folder> [jars the classes refer to...]
 */
package com.fyber.fairbid.plugin.example

import com.fyber.fairbid.plugin.adtransparency.AppLovinClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.ChartboostClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.PangleClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import java.util.jar.JarFile

fun main(args: Array<String>) {
    val pool = ClassPool(true)
    args.drop(2).forEach { pool.appendClassPath(it) }
    pool.insertClassPath(args[0])
    val allClassesInJar = JarFile(args[0]).use { jar ->
        jar.entries().toList().map { it.name }.filter { it.endsWith(".class") }
            .map { it.removeSuffix(".class").replace('/', '.') + ".class" }
    }
    val logger: (String, LogLevel) -> Unit = { message, level -> if (level != LogLevel.INFO) println("[$level] $message") }

    println("AppLovin ad event notifier: " +
            AppLovinClassesIdentifier.identifyAdEventNotifierClassInJar(pool, allClassesInJar, logger))

    ChartboostClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger)
    with(ChartboostClassesIdentifier) {
        println("Chartboost app request: ${appRequestClassForCB?.name ?: "Not Found"}, ad unit: ${adUnitClassForCB?.name ?: "Not Found"}, " +
                "ad manager: ${adManagerClassForCB?.name ?: "Not Found"}, ad session manager: ${adSessionManagerClassForCB?.name ?: "Not Found"}")
        println("Chartboost fields: session manager -> ad manager ${fieldToAccessAdSessionManager ?: "Not Found"}, " +
                "ad manager -> app request ${fieldToAccessAppRequest ?: "Not Found"}, app request -> ad unit ${fieldToAccessAdUnit ?: "Not Found"}")
    }

    PangleClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger)
    with(PangleClassesIdentifier) {
        println("Pangle ad campaign: ${adCampaignPangleDataClass?.run {
            "$adCampaignClassName (ad slot field $fieldToAccessAdSlot, ad info field $fieldToAccessAdInfoClass)" } ?: "Not Found"}")
        println("Pangle ad info: ${adInfoPangleDataClass?.run {
            "$adInfoClassName (ad list method $fieldToAccessAdList, JSON object method $fieldToAccessAdInfoJsonObject)" } ?: "Not Found"}")
        println("Pangle rewarded ad: ${rewardedAdPangleDataClass?.rewardedAdClassName ?: "Not Found"}, " +
                "interstitial ad: ${interstitialAdPangleDataClass?.interstitialAdClassName ?: "Not Found"}")
    }

    listOf(MintegralInjector(logger), UnityAdsInjector(logger), IronSourceInjector(logger)).forEach { injector ->
        val changed = injector.transform(pool, allClassesInJar)
        changed.forEach { it.writeFile(args[1]) }
        println("${injector.network}: ${changed.map { it.name }.ifEmpty { listOf("nothing") }.joinToString()} written, " +
                "fully transformed: ${injector.isNetworkFullyTransformed()}")
    }
}
