/*
 * Pairs a widget title with shortcut slots and fills missing slots from the catalog defaults by
 * index.
 */
package com.fenleren.genys.routeguard

data class RouteGuardWidgetSelection(
    val title: String = "RouteGuard",
    val slots: List<WidgetShortcutConfig> = RouteGuardWidgetCatalog.defaultSlots()
) {
    fun slot(index: Int): WidgetShortcutConfig = slots.getOrElse(index) { RouteGuardWidgetCatalog.defaultSlot(index) }
    /**
     * Always returns exactly four slots: extra slots are dropped and missing ones take
     * defaultSlot.
     */
    fun normalizedSlots(): List<WidgetShortcutConfig> = List(4) { slot(it) }
}
