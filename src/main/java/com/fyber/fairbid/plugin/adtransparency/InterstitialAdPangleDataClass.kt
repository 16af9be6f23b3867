package com.fyber.fairbid.plugin.adtransparency

import javassist.CtClass

/**
 * Holds the Javassist class matched as Pangle's interstitial ad.
 */
data class InterstitialAdPangleDataClass(
    val ctClassInterstitialAd: CtClass,
    val interstitialAdClassName: String = ctClassInterstitialAd.name
)
