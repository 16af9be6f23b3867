package com.fyber.fairbid.plugin.adtransparency

/**
 * The Pangle classes that PangleClassesIdentifier tells apart by their shape.
 */
enum class PangleClassPattern {
    AD_CAMPAIGN_PANGLE_CLASS,
    AD_INFO_PANGLE_CLASS,
    AD_SLOT_CLASS,
    INTERSTITIAL_AD,
    REWARDED_AD,
    PAG_INTERSTITIAL_AD,
    PAG_REWARDED_AD,
    NONE
}
