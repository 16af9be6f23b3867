package com.fyber.fairbid.plugin.adtransparency

import javassist.CtClass

/**
 * Holds the Javassist class matched as Pangle's rewarded ad.
 */
data class RewardedAdPangleDataClass(
    val ctClassRewardedAd: CtClass,
    val rewardedAdClassName: String = ctClassRewardedAd.name
)
