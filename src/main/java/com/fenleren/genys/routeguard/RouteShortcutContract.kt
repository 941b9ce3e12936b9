/*
 * Defines the action, extra keys and kind values for shortcut intents, and builds the intent that
 * opens ShortcutDispatchActivity with them.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import android.content.Intent

object RouteShortcutContract {
    const val ACTION_DISPATCH = "com.fenleren.genys.routeguard.action.DISPATCH_SHORTCUT"

    const val EXTRA_KIND = "kind"
    const val EXTRA_FAVORITE_KEY = "favorite_key"
    const val EXTRA_PRESET_ID = "preset_id"

    const val KIND_FAVORITE_ROUTE = "favorite_route"
    const val KIND_LAST_PINS = "last_pins"
    const val KIND_HOME = "home"
    const val KIND_FAVORITES_SCREEN = "favorites_screen"
    const val KIND_PRESETS_SCREEN = "presets_screen"
    const val KIND_PRESET_ROUTE = "preset_route"

    fun dispatchIntent(
        context: Context,
        kind: String,
        favoriteKey: String? = null,
        presetId: String? = null
    ): Intent {
        // Both optional extras are put even when null. NEW_TASK allows starting from a
        // non-activity context, and CLEAR_TOP reuses an existing instance of the target, closing
        // activities above it.
        return Intent(context, ShortcutDispatchActivity::class.java).apply {
            action = ACTION_DISPATCH
            putExtra(EXTRA_KIND, kind)
            putExtra(EXTRA_FAVORITE_KEY, favoriteKey)
            putExtra(EXTRA_PRESET_ID, presetId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
    }
}
