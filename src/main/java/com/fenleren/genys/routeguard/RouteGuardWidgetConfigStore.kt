/*
 * Stores each widget's title and four shortcut slots in a private SharedPreferences file, with
 * keys built from the widget id and slot index. read builds a selection from the per-slot keys
 * first. A slot without them falls back to two single per-widget keys, then to catalog defaults.
 * write stores the normalized slots and deletes those single keys, so later reads rely on the
 * per-slot entries. clear removes every key for one widget, and all three do nothing for the
 * invalid widget id.
 */
package com.fenleren.genys.routeguard

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences

internal object RouteGuardWidgetConfigStore {
    private const val PREFS_NAME = "routeguard_widget_config"
    /**
     * Keys combine widget id and slot index, so widget 7 slot 2 reads "slot_kind_7_2" and each
     * widget and slot pair gets its own entry.
     */
    private fun slotKindKey(appWidgetId: Int, slot: Int) = "slot_kind_${appWidgetId}_$slot"
    private fun slotFavoriteKey(appWidgetId: Int, slot: Int) = "slot_favorite_${appWidgetId}_$slot"
    private fun slotPresetKey(appWidgetId: Int, slot: Int) = "slot_preset_${appWidgetId}_$slot"
    private fun legacyFavoriteKey(appWidgetId: Int) = "favorite_key_$appWidgetId"
    private fun legacyPresetKey(appWidgetId: Int) = "preset_id_$appWidgetId"
    private fun titleKey(appWidgetId: Int) = "title_$appWidgetId"

    fun read(context: Context, appWidgetId: Int): RouteGuardWidgetSelection {
        // An invalid id returns a default selection without opening the preferences.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return RouteGuardWidgetSelection()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // readLegacySlot always returns a config, so each of the four indices yields an entry and
        // the list has exactly four slots.
        val slots = (0 until 4).map { slot ->
            readSlot(prefs, appWidgetId, slot) ?: readLegacySlot(prefs, appWidgetId, slot)
        }
        return RouteGuardWidgetSelection(
            title = prefs.getString(titleKey(appWidgetId), null)?.trim().orEmpty()
                .ifBlank { "RouteGuard" },
            slots = slots,
        )
    }

    fun write(context: Context, appWidgetId: Int, selection: RouteGuardWidgetSelection) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // Blank values are removed instead of stored as empty strings, which lets readSlot treat a
        // missing kind as no per-slot config.
        fun putOrRemove(key: String, value: String?) {
            if (value.isNullOrBlank()) editor.remove(key) else editor.putString(key, value.trim())
        }

        putOrRemove(titleKey(appWidgetId), selection.title)
        selection.normalizedSlots().forEachIndexed { index, slot ->
            putOrRemove(slotKindKey(appWidgetId, index), slot.kind)
            putOrRemove(slotFavoriteKey(appWidgetId, index), slot.favoriteKey)
            putOrRemove(slotPresetKey(appWidgetId, index), slot.presetId)
        }
        // Dropping the single keys means a slot saved with a blank kind later falls through to the
        // catalog default, not the old favorite or preset. The one apply() queues all these edits
        // together.
        editor.remove(legacyFavoriteKey(appWidgetId))
            .remove(legacyPresetKey(appWidgetId))
            .apply()
    }

    fun clear(context: Context, appWidgetId: Int) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.remove(titleKey(appWidgetId))
        // Covers the same four indices that read uses.
        for (slot in 0 until 4) {
            editor.remove(slotKindKey(appWidgetId, slot))
                .remove(slotFavoriteKey(appWidgetId, slot))
                .remove(slotPresetKey(appWidgetId, slot))
        }
        editor.remove(legacyFavoriteKey(appWidgetId))
            .remove(legacyPresetKey(appWidgetId))
            .apply()
    }

    private fun readSlot(prefs: SharedPreferences, appWidgetId: Int, slot: Int): WidgetShortcutConfig? {
        val kind = prefs.getString(slotKindKey(appWidgetId, slot), null)?.trim().orEmpty()
        // A blank kind returns null so read moves on to the fallback keys.
        if (kind.isBlank()) return null
        return WidgetShortcutConfig(
            kind = kind,
            favoriteKey = prefs.getString(slotFavoriteKey(appWidgetId, slot), null)?.trim()?.ifBlank { null },
            presetId = prefs.getString(slotPresetKey(appWidgetId, slot), null)?.trim()?.ifBlank { null },
        )
    }

    // Slots 1 and 2 fall back to the single per-widget favorite and preset keys.
    private fun readLegacySlot(prefs: SharedPreferences, appWidgetId: Int, slot: Int): WidgetShortcutConfig {
        // Example: if slot 1 has no per-slot kind but "favorite_key_7" holds "home_a", it becomes
        // a favorite_route to "home_a". Slots 0 and 3 always take the catalog default.
        return when (slot) {
            1 -> {
                val key = prefs.getString(legacyFavoriteKey(appWidgetId), null)?.trim()?.ifBlank { null }
                if (key != null) WidgetShortcutConfig("favorite_route", key)
                else RouteGuardWidgetCatalog.defaultSlot(slot)
            }
            2 -> {
                val id = prefs.getString(legacyPresetKey(appWidgetId), null)?.trim()?.ifBlank { null }
                if (id != null) WidgetShortcutConfig("preset_route", presetId = id)
                else RouteGuardWidgetCatalog.defaultSlot(slot)
            }
            else -> RouteGuardWidgetCatalog.defaultSlot(slot)
        }
    }
}
