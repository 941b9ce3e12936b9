package com.fenleren.genys.routeguard

/**
 * The slots a widget starts with: the full widget's four tiles Home, Favorite, Preset and Pins.
 * Slot 1 and 2 resolve to the first favorite and the first saved route.
 */
object RouteGuardWidgetCatalog {
    private val defaultKinds = listOf("home", "auto_favorite", "auto_preset", "last_pins")

    fun defaultSlots(): List<WidgetShortcutConfig> = defaultKinds.map { WidgetShortcutConfig(it) }

    // Any index outside the four tiles gets the home screen.
    fun defaultSlot(index: Int): WidgetShortcutConfig = WidgetShortcutConfig(defaultKinds.getOrElse(index) { "home" })
}
