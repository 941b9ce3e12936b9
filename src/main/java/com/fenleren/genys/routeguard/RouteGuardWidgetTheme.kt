package com.fenleren.genys.routeguard

/**
 * The widget's look, chosen by RouteGuardWidgetAppearanceFactory from the analytics.
 */
enum class RouteGuardWidgetTheme {
    READY,
    BUSY,
    ALERT,
    EMPTY
}
