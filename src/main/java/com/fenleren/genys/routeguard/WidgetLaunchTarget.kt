package com.fenleren.genys.routeguard

/**
 * A pickable target for a pinned shortcut: a display label, the dispatch
 * kind handled by [ShortcutDispatchActivity], and the optional favorite key
 * or preset id it points to.
 */
data class WidgetLaunchTarget(
    val label: String,
    val kind: String,
    val favoriteKey: String? = null,
    val presetId: String? = null
)
