/*
 * Publishes launcher shortcuts that open app screens or start a stored favorite or saved route.
 * refreshDynamicShortcuts rebuilds the whole dynamic list on each call: two fixed screen entries,
 * then the first favorite and the first saved preset when the stores have any. The two pin methods
 * ask the launcher to pin one favorite or preset and return false when there is no ShortcutManager
 * or pinning is unsupported. Every shortcut is built by buildScreenShortcut, and item ids embed at
 * most 24 characters of the item's key.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

object RouteGuardLauncherShortcuts {
    fun refreshDynamicShortcuts(context: Context) {
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return
        val shortcuts = mutableListOf<ShortcutInfo>()

        shortcuts += buildScreenShortcut(
            context = context,
            id = "screen_favorites",
            shortLabel = "Favorites",
            longLabel = "Open favorite places",
            intent = RouteShortcutContract.dispatchIntent(context, "favorites_screen")
        )
        shortcuts += buildScreenShortcut(
            context = context,
            id = "screen_saved_routes",
            shortLabel = "Routes",
            longLabel = "Open saved routes",
            intent = RouteShortcutContract.dispatchIntent(context, "presets_screen")
        )

        // Only the first entry from FavoriteStore gets a shortcut, and its id is built from the
        // key, so the same favorite keeps the same id across refreshes.
        FavoriteStore.readAll(context).firstOrNull()?.let { favorite ->
            shortcuts += buildScreenShortcut(
                context = context,
                id = "favorite_${favorite.key.take(24)}",
                shortLabel = RouteCollectionsCodec.shortLabel(favorite.label, 18),
                longLabel = "Launch favorite: ${favorite.label}",
                intent = RouteShortcutContract.dispatchIntent(
                    context,
                    "favorite_route",
                    favorite.key
                )
            )
        }

        // The preset id goes in the fourth argument, with null in the favorite-key slot used by
        // the favorite shortcut.
        SavedRouteStore.readAll(context).firstOrNull()?.let { preset ->
            shortcuts += buildScreenShortcut(
                context = context,
                id = "preset_${preset.id.take(24)}",
                shortLabel = RouteCollectionsCodec.shortLabel(preset.name, 18),
                longLabel = "Launch saved route: ${preset.name}",
                intent = RouteShortcutContract.dispatchIntent(
                    context,
                    "preset_route",
                    null,
                    preset.id
                )
            )
        }

        // Assigning dynamicShortcuts replaces the previous set, so items no longer first in their
        // store drop out. The list is cut to the launcher's per-activity limit, keeping at least
        // one; with a limit of 3 and both a favorite and a preset present, the preset entry is the
        // one dropped.
        manager.dynamicShortcuts = shortcuts.take(manager.maxShortcutCountPerActivity.coerceAtLeast(1))
    }

    fun requestPinnedFavoriteShortcut(context: Context, favorite: FavoritePlace): Boolean {
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return false
        if (!manager.isRequestPinShortcutSupported) return false
        val shortcut = buildScreenShortcut(
            context = context,
            id = "pinned_favorite_${favorite.key.take(24)}",
            shortLabel = RouteCollectionsCodec.shortLabel(favorite.label, 18),
            longLabel = "RouteGuard favorite: ${favorite.label}",
            intent = RouteShortcutContract.dispatchIntent(
                context,
                "favorite_route",
                favorite.key
            )
        )
        // The "pinned_favorite_" prefix keeps this id apart from the dynamic "favorite_" one. No
        // callback intent is passed, so the app is not told whether the user finally accepts the
        // pin.
        return manager.requestPinShortcut(shortcut, null)
    }

    fun requestPinnedPresetShortcut(context: Context, preset: SavedRoutePreset): Boolean {
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return false
        // Same flow as the favorite pin, with a "pinned_preset_" id kept apart from the dynamic
        // "preset_" shortcut.
        if (!manager.isRequestPinShortcutSupported) return false
        val shortcut = buildScreenShortcut(
            context = context,
            id = "pinned_preset_${preset.id.take(24)}",
            shortLabel = RouteCollectionsCodec.shortLabel(preset.name, 18),
            longLabel = "RouteGuard route: ${preset.name}",
            intent = RouteShortcutContract.dispatchIntent(
                context,
                "preset_route",
                null,
                preset.id
            )
        )
        return manager.requestPinShortcut(shortcut, null)
    }

    /**
     * All shortcuts share the app's launcher icon; only the id, labels and intent differ.
     */
    private fun buildScreenShortcut(
        context: Context,
        id: String,
        shortLabel: String,
        longLabel: String,
        intent: Intent
    ): ShortcutInfo =
        ShortcutInfo.Builder(context, id)
            .setShortLabel(shortLabel)
            .setLongLabel(longLabel)
            .setIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
            .setIntent(intent)
            .build()
}
