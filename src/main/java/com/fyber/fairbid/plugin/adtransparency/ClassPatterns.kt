package com.fyber.fairbid.plugin.adtransparency

/**
 * The Chartboost classes that ChartboostClassesIdentifier tells apart by their shape.
 */
enum class ClassPatterns {
    APP_REQUEST,
    AD_UNIT,
    AD_MANAGER,
    AD_SESSION_MANAGER,
    NONE
}
