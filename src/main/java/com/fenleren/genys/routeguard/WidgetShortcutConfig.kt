package com.fenleren.genys.routeguard

/**
 * Per-shortcut binding configuration: the dispatch kind handled by
 * [ShortcutDispatchActivity] plus the optional favorite key or preset id.
 */
data class WidgetShortcutConfig(
    val kind: String,
    val favoriteKey: String? = null,
    val presetId: String? = null
)
