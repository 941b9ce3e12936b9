/*
 * Holds one saved widget profile with its shortcut slots.
 */
package com.fenleren.genys.routeguard

data class SavedWidgetProfile(
    val id: String,
    val name: String,
    val title: String,
    val slots: List<WidgetShortcutConfig>,
    val createdAt: String
)
