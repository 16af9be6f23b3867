/*
 * Uses Javassist to find the names of two private fields, one linking an ad campaign class to its
 * ad slot and one linking an interstitial or rewarded ad class to its ad info, and bundles them
 * with the campaign class. createInstance runs two type-matching searches and returns an instance
 * only when every piece is found, and null otherwise. The ad slot field name is kept in a
 * companion-level cache that all calls share, so once it is found, later calls reuse it without
 * searching again.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.CtClass
import javassist.Modifier

data class AdCampaignPangleDataClass(
    val ctClassAdCampaign: CtClass,
    val adCampaignClassName: String,
    val fieldToAccessAdSlot: String?,
    val fieldToAccessAdInfoClass: String
) {
    companion object {
        /**
         * Set by the first call that finds the ad slot field and never cleared in this code, so
         * later calls skip the search even when they pass different classes; while it is null,
         * every call searches again.
         */
        private var cachedFieldToAccessAdSlot: String? = null

        fun createInstance(
            ctClassAdCampaign: CtClass?,
            ctClassAdSlot: CtClass?,
            ctClassAdInfo: CtClass?,
            ctClassInterstitialAd: CtClass?,
            ctClassRewardedAd: CtClass?,
            logger: (String, LogLevel) -> Unit
        ): AdCampaignPangleDataClass? {
            cachedFieldToAccessAdSlot = cachedFieldToAccessAdSlot
                ?: findFieldFromClassToAccessAdSlot(ctClassAdCampaign, ctClassAdSlot, logger)

            // The interstitial class is tried first; the rewarded class is searched only when that
            // gave null, whether because no matching private field existed, an input was null or
            // the search threw.
            var fieldToAccessAdInfoClass =
                findFieldFromClassToAccessAdInfo(ctClassInterstitialAd, ctClassAdInfo, logger)

            if (fieldToAccessAdInfoClass == null) {
                fieldToAccessAdInfoClass =
                    findFieldFromClassToAccessAdInfo(ctClassRewardedAd, ctClassAdInfo, logger)
            }

            var newInstance: AdCampaignPangleDataClass? = null
            // All four are required, so a missing campaign class, ad slot class, cached field name
            // or ad info field name yields null rather than a partial instance; a cached name does
            // not help when the ad slot class is null.
            if (ctClassAdCampaign != null && ctClassAdSlot != null && cachedFieldToAccessAdSlot != null && fieldToAccessAdInfoClass != null) {
                newInstance = AdCampaignPangleDataClass(
                    ctClassAdCampaign = ctClassAdCampaign,
                    adCampaignClassName = ctClassAdCampaign.name,
                    fieldToAccessAdSlot = cachedFieldToAccessAdSlot,
                    fieldToAccessAdInfoClass = fieldToAccessAdInfoClass
                )
            }

            return newInstance
        }


        private fun findFieldFromClassToAccessAdInfo(
            clazz: CtClass?,
            targetType: CtClass?,
            logger: (String, LogLevel) -> Unit
        ): String? {
            // Null inputs return null without logging anything.
            if (clazz == null || targetType == null) return null

            try {
                // Only fields declared on the class itself are examined, not inherited ones; the
                // first private field whose resolved type equals the target wins, so with several
                // such fields the result depends on declaration order.
                val fields = clazz.declaredFields
                // Search only for private fields matching the type
                val field = fields.firstOrNull { field ->
                    Modifier.isPrivate(field.modifiers) &&
                            field.type == targetType
                }

                if (field != null) {
                    logger(
                        "PangleClassesIdentifier - findFieldFromClassToAccessAdInfo - Field '${field.name}' of type ${targetType.name} found in ${clazz.name}",
                        LogLevel.INFO
                    )
                    return field.name
                } else {
                    logger(
                        "PangleClassesIdentifier - findFieldFromClassToAccessAdInfo - No private field of type ${targetType.name} found in ${clazz.name}",
                        LogLevel.WARN
                    )
                }
            } catch (e: Exception) {
                // Any exception, such as a NotFoundException when a field's type cannot be
                // resolved, is logged and becomes a null result instead of propagating.
                logger(
                    "Error finding private field of type ${targetType.name} in ${clazz.name}: ${e.message}",
                    LogLevel.ERROR
                )
            }

            return null
        }

        /**
         * Performs the same search as findFieldFromClassToAccessAdInfo and differs only in its log
         * text; createInstance caches its result for the campaign-to-slot link.
         */
        private fun findFieldFromClassToAccessAdSlot(
            clazz: CtClass?,
            targetType: CtClass?,
            logger: (String, LogLevel) -> Unit
        ): String? {
            if (clazz == null || targetType == null) return null

            try {
                val fields = clazz.declaredFields
                val field = fields.firstOrNull { field ->
                    Modifier.isPrivate(field.modifiers) &&
                            field.type == targetType
                }

                if (field != null) {
                    logger(
                        "PangleClassesIdentifier - findFieldFromClassToAccessAdSlot - Field '${field.name}' of type ${targetType.name} found in ${clazz.name}",
                        LogLevel.INFO
                    )
                    return field.name
                } else {
                    logger(
                        "PangleClassesIdentifier - findFieldFromClassToAccessAdSlot - No private field of type ${targetType.name} found in ${clazz.name}",
                        LogLevel.WARN
                    )
                }
            } catch (e: Exception) {
                logger(
                    "Error finding private field of type ${targetType.name} in ${clazz.name}: ${e.message}",
                    LogLevel.ERROR
                )
            }

            return null
        }
    }
}
