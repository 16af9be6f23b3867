/*
 * Unit tests for the ad transparency plugin's class identifiers, method retrievers and bytecode
 * injectors. Each test uses Javassist to build small classes shaped like those an ad SDK ships. It
 * lists their names as jar entries ending in .class and runs the code under test against this
 * test's own ClassPool. Identifiers are checked by the classes and field names they store.
 * Injectors are checked by the classes transform returns, by isNetworkFullyTransformed, and by the
 * calls found in the changed method bodies, which also show whether a second run injects again.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.mediation.AppLovinDisplayMethodRetriever
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.PangleShowMethodRetriever
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.VungleOnPageFinishedMethodRetriever
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtConstructor
import javassist.CtField
import javassist.CtMethod
import javassist.CtNewMethod
import javassist.Modifier
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.annotation.Annotation
import javassist.expr.ExprEditor
import javassist.expr.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test makes the ad SDK classes it scans in a ClassPool of its own, in the shapes the
 * identifiers and injectors look for.
 */
class AdTransparencyTest {
    /**
     * Passing true appends the system class path, so types such as java.lang.String and
     * java.util.Map resolve when cls or compiled method source names them.
     */
    private val pool = ClassPool(true)
    private val logs = mutableListOf<String>()
    /**
     * Collects each message and drops the level, so tests can check the logs with contains.
     */
    private val logger: (String, LogLevel) -> Unit = { message, _ -> logs += message }

    /**
     * Returns the class already in the pool or makes an empty public one, so a name used before it
     * is defined (such as Helper) and its later definition are the same CtClass.
     */
    private fun cls(name: String): CtClass = pool.getOrNull(name) ?: pool.makeClass(name)

    /**
     * Compiles the source against this class, so every type it names must already be in the pool;
     * that is why callback and parameter types are made before the methods that use them.
     */
    private fun CtClass.method(source: String): CtMethod = CtNewMethod.make(source, this).also { addMethod(it) }

    private fun CtClass.field(type: String, name: String, modifiers: Int = Modifier.PUBLIC) =
        addField(CtField(cls(type), name, this).also { it.modifiers = modifiers })

    /**
     * Adds a constructor with the given parameter types and an empty body, so it contributes only
     * its parameter list.
     */
    private fun CtClass.constructor(vararg types: String) =
        addConstructor(CtConstructor(types.map { cls(it) }.toTypedArray(), this).also { it.setBody("{}") })

    /**
     * Adds count methods named prefix0, prefix1 and so on; methods(2, "String", "s") adds s0 and
     * s1. The default body suits reference returns, so void methods pass an empty body and
     * primitive ones an explicit return.
     */
    private fun CtClass.methods(count: Int, returns: String, prefix: String, body: String = "return null;") =
        repeat(count) { method("public $returns $prefix$it() { $body }") }

    /**
     * Visits each method call in the body in bytecode order without replacing it, and records the
     * simple class name and method name, such as Object.toString.
     */
    private fun calls(method: CtMethod): List<String> = mutableListOf<String>().also { found ->
        method.instrument(object : ExprEditor() {
            override fun edit(call: MethodCall) {
                found += call.className.substringAfterLast('.') + "." + call.methodName
            }
        })
    }

    @Test
    fun appLovinFindsTheAdEventNotifierOrSaysNotFound() {
        // Notifier gets two boolean fields and 50 void methods; Other has a single int field, and
        // the identifier must pass over it even though it comes first in the jar.
        val notifier = cls("com.applovin.impl.sdk.Notifier").apply {
            field("boolean", "a")
            field("boolean", "b")
            methods(50, "void", "m", "")
        }
        cls("com.applovin.impl.sdk.Other").field("int", "a")

        val jar = listOf("com.applovin.impl.sdk.Other.class", "com.applovin.impl.sdk.Notifier.class")
        assertEquals(notifier.name, AppLovinClassesIdentifier.identifyAdEventNotifierClassInJar(pool, jar, logger))
        // An entry absent from the pool is logged with its full entry name and skipped; since
        // Other does not match either, the answer is the string "Not Found", not null.
        val missing = listOf("com.applovin.impl.sdk.Missing.class", "com.applovin.impl.sdk.Other.class")
        assertEquals("Not Found", AppLovinClassesIdentifier.identifyAdEventNotifierClassInJar(pool, missing, logger))
        assertTrue(logs.contains("Class not found: com.applovin.impl.sdk.Missing.class"))
    }

    @Test
    fun chartboostFindsItsFourClassesAndTheFieldsBetweenThem() {
        val impl = "com.chartboost.sdk.impl"
        val adUnit = cls("$impl.AdUnit").apply {
            // 25 parameters: 14 Strings, 2 Maps, one Helper and 8 ints; Helper is created here on
            // first use and only gets its constructor later.
            constructor(*(List(14) { "java.lang.String" } + List(2) { "java.util.Map" } + "$impl.Helper" + List(8) { "int" }).toTypedArray())
        }
        val appRequest = cls("$impl.AppRequest").apply {
            constructor("int", "java.lang.String", "java.lang.String", "java.lang.Object", "java.lang.Object", "boolean", "boolean")
            field(adUnit.name, "adUnit")
        }
        val adManager = cls("$impl.AdManager").apply {
            // Nine parameters: seven Helpers, one Mediation and an int; next to the request field
            // come 11 int fields and 40 void methods.
            constructor(*(List(7) { "$impl.Helper" } + "com.chartboost.sdk.Mediation" + "int").toTypedArray())
            field(appRequest.name, "request")
            repeat(11) { field("int", "f$it") }
            methods(40, "void", "m", "")
        }
        val sessionManager = cls("$impl.AdSessionManager").apply {
            constructor("$impl.Helper", "$impl.Helper", "java.util.concurrent.atomic.AtomicReference",
                "java.util.concurrent.ScheduledExecutorService", "int", "int", "int")
            // Field names chain the four classes: the session manager's manager is an AdManager,
            // whose request is an AppRequest, whose adUnit is an AdUnit.
            field("com.chartboost.sdk.ads.Ad", "ad", Modifier.PRIVATE)
            field("com.chartboost.sdk.callbacks.AdCallback", "callback", Modifier.PRIVATE)
            field(adManager.name, "manager")
        }
        cls("$impl.Helper").constructor("int")

        val jar = listOf(sessionManager, adManager, appRequest, adUnit, cls("$impl.Helper")).map { it.name + ".class" }
        ChartboostClassesIdentifier.identifyClassesInJar(pool, jar, logger)
        // The identifier keeps its results as properties of the object itself, so they are read
        // after the call rather than returned.
        with(ChartboostClassesIdentifier) {
            assertEquals(appRequest, appRequestClassForCB)
            assertEquals(adUnit, adUnitClassForCB)
            assertEquals(adManager, adManagerClassForCB)
            assertEquals(sessionManager, adSessionManagerClassForCB)
            assertEquals("manager", fieldToAccessAdSessionManager)
            assertEquals("request", fieldToAccessAppRequest)
            assertEquals("adUnit", fieldToAccessAdUnit)
        }
    }

    @Test
    fun pangleFindsItsClassesAndBuildsTheFourDataClasses() {
        val core = "com.bytedance.sdk.openadsdk.core"
        val adConfig = cls("$core.AdConfig")
        val adSlot = cls("$core.AdSlot").apply {
            method("public String getCodeId() { return null; }")
            method("public void setCodeId(String id) {}")
            method("public org.json.JSONObject toJsonObj() { return null; }")
        }
        val adInfo = cls("$core.AdInfo").apply {
            methods(2, "String", "s")
            methods(12, "void", "v", "")
            methods(2, "boolean", "b", "return false;")
            methods(2, "org.json.JSONObject", "json")
            methods(1, "int", "i", "return 0;")
            // The erased return type is List, but the generic signature, written in internal form
            // with slashes, says List of AdConfig.
            method("public java.util.List getConfigs() { return null; }").genericSignature =
                "()Ljava/util/List<L${adConfig.name.replace('.', '/')};>;"
        }
        val campaign = cls("$core.AdCampaign").apply {
            superclass = adConfig
            field(adSlot.name, "slot", Modifier.PRIVATE)
            // Method counts per return type: 30 String, 5 JSONObject, 30 Object, 100 void, 2
            // double, 40 boolean and 30 int, 237 in all.
            methods(30, "String", "s")
            methods(5, "org.json.JSONObject", "json")
            methods(30, "Object", "o")
            methods(100, "void", "v", "")
            methods(2, "double", "d", "return 0;")
            methods(40, "boolean", "b", "return false;")
            methods(30, "int", "i", "return 0;")
        }
        // Builds one ad class: a private AdInfo field, plus show, win, loss and a setter whose
        // parameter is the named callback type.
        fun ad(name: String, callback: String) = cls("$core.$name").apply {
            field(adInfo.name, "info", Modifier.PRIVATE)
            method("public void show(Object activity) {}")
            method("public void win(Double price) {}")
            method("public void loss(Double price, String reason, String bidder) {}")
            method("public void setAdInteractionCallback(com.bytedance.sdk.openadsdk.api.$callback callback) {}")
        }
        cls("com.bytedance.sdk.openadsdk.api.PAGInterstitialAdInteractionCallback")
        cls("com.bytedance.sdk.openadsdk.api.PAGRewardedAdInteractionCallback")
        val interstitial = ad("InterstitialAd", "PAGInterstitialAdInteractionCallback")
        val rewarded = ad("RewardedAd", "PAGRewardedAdInteractionCallback")

        val jar = listOf(adSlot, adInfo, campaign, interstitial, rewarded).map { it.name + ".class" }
        PangleClassesIdentifier.identifyClassesInJar(pool, jar, logger)
        with(PangleClassesIdentifier) {
            assertEquals(AdCampaignPangleDataClass(campaign, campaign.name, "slot", "info"), adCampaignPangleDataClass)
            // json0 is the first of AdInfo's two JSONObject methods; getConfigs is the one whose
            // signature names AdConfig.
            assertEquals(AdInfoPangleDataClass(adInfo, adInfo.name, "getConfigs", "json0"), adInfoPangleDataClass)
            assertEquals(interstitial.name, interstitialAdPangleDataClass?.interstitialAdClassName)
            assertEquals(rewarded.name, rewardedAdPangleDataClass?.rewardedAdClassName)
        }
    }

    @Test
    fun mintegralGetsACampaignExGetterOnceAndOnlyWhenTheActivityIsInTheJar() {
        val activity = cls("com.mbridge.msdk.reward.player.MBRewardVideoActivity").apply {
            field("com.mbridge.msdk.foundation.entity.CampaignEx", "campaign", Modifier.PRIVATE)
        }
        val jar = listOf(activity.name + ".class")

        // A fresh injector given an empty jar returns no classes; with the activity listed, it
        // returns the activity and adds getCampaignEx, typed like the private field.
        assertEquals(emptyList<CtClass>(), MintegralInjector(logger).transform(pool, emptyList()))
        val injector = MintegralInjector(logger)
        assertEquals(listOf(activity), injector.transform(pool, jar))
        assertEquals("com.mbridge.msdk.foundation.entity.CampaignEx", activity.getDeclaredMethod("getCampaignEx").returnType.name)
        assertTrue(injector.isNetworkFullyTransformed())
        // A third injector on the same pool returns nothing, because the getter already exists.
        assertEquals(emptyList<CtClass>(), MintegralInjector(logger).transform(pool, jar))
    }

    @Test
    fun unityAdsPrependsTheInterceptorToTheOpMethodOnce() {
        val webViewApp = cls("com.unity3d.services.core.webview.WebViewApp").apply {
            method("public void op(Enum event, Enum category, Object[] params) { params.toString(); }")
        }
        val jar = listOf(webViewApp.name + ".class", "com.unity3d.services.core.webview.Missing.class")

        val injector = UnityAdsInjector(logger)
        assertEquals(listOf(webViewApp), injector.transform(pool, jar))
        assertTrue(injector.isNetworkFullyTransformed())
        // A second injector on the already changed class returns nothing and reports false.
        val again = UnityAdsInjector(logger)
        assertEquals(emptyList<CtClass>(), again.transform(pool, jar))
        assertEquals(false, again.isNetworkFullyTransformed())
        // One interceptor call comes first, then the original body's call: the code is prepended,
        // and only once despite two injectors.
        assertEquals(listOf("UnityAdsInterceptor.op", "Object.toString"), calls(webViewApp.getDeclaredMethod("op")))
    }

    @Test
    fun ironSourcePrependsTheInterceptorToTheJavascriptInterfaceOnce() {
        val controller = cls("com.ironsource.sdk.controller.WebController").apply {
            field("android.webkit.WebView", "mWebView", 0)
        }
        // Makes an inner class Controller$name whose this$0 field refers to the controller with
        // the given modifiers; one method carries the runtime-visible JavascriptInterface
        // annotation and one is left plain.
        fun bridge(name: String, controllerModifiers: Int) = cls("${controller.name}\$$name").apply {
            field(controller.name, "this\$0", controllerModifiers)
            val adClicked = method("public void adClicked(String value) {}")
            method("public void notAnInterface(String value) {}")
            val annotations = AnnotationsAttribute(classFile.constPool, AnnotationsAttribute.visibleTag)
            annotations.addAnnotation(Annotation("android.webkit.JavascriptInterface", classFile.constPool))
            adClicked.methodInfo.addAttribute(annotations)
        }
        val bridge = bridge("JSInterface", Modifier.FINAL)
        // A private controller field is not among the fields the injection reads: the WebView passed is null.
        val hidden = bridge("Hidden", Modifier.PRIVATE)
        val jar = listOf(controller, bridge, hidden).map { it.name + ".class" }

        // Both bridges change and the controller does not; a second run adds nothing new and logs
        // that adClicked was already injected.
        assertEquals(listOf(bridge, hidden), IronSourceInjector(logger).transform(pool, jar))
        IronSourceInjector(logger).transform(pool, jar)
        assertEquals(listOf("IronSourceInterceptor.javascriptInterface"), calls(bridge.getDeclaredMethod("adClicked")))
        assertEquals(listOf("IronSourceInterceptor.javascriptInterface"), calls(hidden.getDeclaredMethod("adClicked")))
        assertEquals(emptyList<String>(), calls(bridge.getDeclaredMethod("notAnInterface")))
        assertTrue(logs.contains("IronSourceInjector - the adClicked was already injected"))
    }

    @Test
    fun retrieversFindTheirMethodByShapeOrAnswerNull() {
        listOf("com.applovin.sdk.AppLovinAdDisplayListener", "com.applovin.sdk.AppLovinAd", "android.app.Activity",
            "android.webkit.WebView").forEach { cls(it) }
        val ad = cls("com.example.ads.Ad").apply {
            method("public void a(com.applovin.sdk.AppLovinAdDisplayListener l, com.applovin.sdk.AppLovinAd ad) {}")
            method("public void show(android.app.Activity activity) {}")
            method("public void onPageFinished(android.webkit.WebView view, String url) {}")
        }
        val other = cls("com.example.ads.Other").apply { method("public void show() {}") }

        assertEquals("a" to ad.getDeclaredMethod("a"), AppLovinDisplayMethodRetriever(ad))
        assertEquals("show" to ad.getDeclaredMethod("show"), PangleShowMethodRetriever(ad))
        assertEquals("onPageFinished" to ad.getDeclaredMethod("onPageFinished"), VungleOnPageFinishedMethodRetriever(ad))
        assertNull(AppLovinDisplayMethodRetriever(other).second)
        assertNull(PangleShowMethodRetriever(other).second)
        // The page-finished retriever still returns a name when no method matches; only the method
        // half is null.
        assertNotNull(VungleOnPageFinishedMethodRetriever(other).first)
        assertNull(VungleOnPageFinishedMethodRetriever(other).second)
    }
}
