package com.fyber.fairbid.plugin

/**
 * The ad networks whose SDK classes an injector transforms.
 */
enum class MediationNetwork {
    MINTEGRAL,
    UNITYADS,
    IRONSOURCE
}
