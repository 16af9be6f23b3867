/*
 * Adds a public getCampaignEx accessor to the Mintegral rewarded-video activity class so its
 * CampaignEx field can be read from outside it. transform first checks the jar's class list, then
 * loads the class from the pool, finds the first declared field typed CampaignEx and injects a
 * method that returns it. Only a class that received the method is returned; every other outcome,
 * including exceptions from the pool or the compiler, is logged as a warning and yields an empty
 * list.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel

import javassist.ClassPool
import javassist.CtClass

class MintegralInjector(
    logger: (message: String, logLevel: LogLevel) -> Unit
) : Injector(logger) {

    override val network: MediationNetwork
        get() = MediationNetwork.MINTEGRAL

    override val classesToTransform: Set<String>
        get() = setOf(
            mbRewardedVideoActivity
        )

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {

        val transformedCtClasses = mutableListOf<CtClass>()

        // This is a substring test, so an entry with a .class suffix or an inner class of the
        // activity also counts as present.
        val requiredClassFound = allClassesInJar.any {
            it.contains(mbRewardedVideoActivity)
        }

        if (requiredClassFound) {
            try {
                pool.get(mbRewardedVideoActivity).also { videoActivity ->
                    val campaignExField = videoActivity.declaredFields.firstOrNull {
                        it.type.name == "com.mbridge.msdk.foundation.entity.CampaignEx"
                    }
                    if (campaignExField != null) {
                        // The getter body names the discovered field directly, so it works
                        // whatever that field is called.
                        injectNewMethod(videoActivity,
                            "public com.mbridge.msdk.foundation.entity.CampaignEx getCampaignEx()" +
                                    " { return this.${campaignExField.name}; }"
                        )
                        transformedCtClasses += videoActivity
                        logger("$TAG - com.mbridge.msdk.foundation.entity.CampaignEx found in " +
                                "$mbRewardedVideoActivity, class injected!", LogLevel.WARN)
                    } else {
                        logger("$TAG - No field of type com.mbridge.msdk.foundation.entity.CampaignEx found " +
                                "in $mbRewardedVideoActivity", LogLevel.WARN)
                    }
                } ?: logger("$TAG - Cannot inject - '$mbRewardedVideoActivity' class is not in the" +
                        " processed jar", LogLevel.WARN)
            } catch (e: Exception) {
                logger("$TAG - Failed to transform $mbRewardedVideoActivity: ${e.message}", LogLevel.WARN)
            }
        } else {
            logger("$TAG - Cannot inject - '$mbRewardedVideoActivity' class is not in the" +
                    " processed jar", LogLevel.WARN)
        }

        return transformedCtClasses
    }

    companion object {
        private const val mbRewardedVideoActivity = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
    }
}
