/*
 * Widget display state; tile(slot) returns a Home target when the index falls outside tiles.
 */
package com.fenleren.genys.routeguard

internal data class RouteGuardWidgetModel(
    val title: String,
    val analytics: RouteGuardWidgetAnalytics,
    val appearance: RouteGuardWidgetAppearance,
    val tiles: List<WidgetLaunchTarget>,
) {
    fun tile(slot: Int): WidgetLaunchTarget = tiles.getOrNull(slot) ?: WidgetLaunchTarget("Home", "home")
}
