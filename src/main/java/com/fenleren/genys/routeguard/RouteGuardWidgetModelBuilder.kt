/*
 * Builds a RouteGuardWidgetModel from stored favorites, saved route presets, the widget's slot
 * selection and analytics. The Context overload loads these sources and passes 240 to
 * RouteLogger.readEntries. It then hands everything to the data overload, which turns each
 * normalized slot into a launch target. Favorite and preset slots either point to one specific
 * item or take the first available one. When that data is missing, the slot becomes a screen
 * shortcut whose label shows a count from analytics.
 */
package com.fenleren.genys.routeguard

import android.content.Context

internal object RouteGuardWidgetModelBuilder {
    fun build(context: Context, appWidgetId: Int): RouteGuardWidgetModel {
        val favorites = FavoriteStore.readAll(context)
        val presets = SavedRouteStore.readAll(context)
        val selection = RouteGuardWidgetConfigStore.read(context, appWidgetId)
        val analytics = RouteGuardWidgetAnalytics.from(favorites, presets, RouteLogger.readEntries(context, 240))
        return build(favorites, presets, selection, analytics)
    }

    /**
     * Takes plain data so it can run without a Context. If analytics is omitted, it is derived
     * from the favorites and presets with an empty log list.
     */
    internal fun build(
        favorites: List<FavoritePlace>,
        presets: List<SavedRoutePreset>,
        selection: RouteGuardWidgetSelection,
        analytics: RouteGuardWidgetAnalytics = RouteGuardWidgetAnalytics.from(favorites, presets, emptyList()),
    ): RouteGuardWidgetModel {
        // Produces one tile per normalized slot, in slot order.
        val tiles = selection.normalizedSlots().map { slot ->
            resolveTarget(slot, favorites, presets, analytics)
        }
        return RouteGuardWidgetModel(
            title = selection.title.trim().ifBlank { "RouteGuard" },
            analytics = analytics,
            appearance = RouteGuardWidgetAppearanceFactory.from(analytics),
            tiles = tiles,
        )
    }

    private fun resolveTarget(
        slot: WidgetShortcutConfig,
        favorites: List<FavoritePlace>,
        presets: List<SavedRoutePreset>,
        analytics: RouteGuardWidgetAnalytics,
    ): WidgetLaunchTarget {
        // The "favorite_route" and "preset_route" kinds are strict about their id, while the
        // "auto_" kinds take the first item. Any unrecognized kind, including a misspelled one,
        // opens home.
        return when (slot.kind) {
            "favorite_route" -> buildFavoriteTarget(favorites, slot.favoriteKey, strictKey = true, analytics)
            "auto_favorite" -> buildFavoriteTarget(favorites, preferredKey = null, strictKey = false, analytics)
            "preset_route" -> buildPresetTarget(presets, slot.presetId, strictKey = true, analytics)
            "auto_preset" -> buildPresetTarget(presets, preferredId = null, strictKey = false, analytics)
            "favorites_screen" ->
                WidgetLaunchTarget(favoritesScreenLabel(analytics), "favorites_screen")
            "presets_screen" ->
                WidgetLaunchTarget(presetsScreenLabel(analytics), "presets_screen")
            "last_pins" ->
                WidgetLaunchTarget(lastPinsLabel(analytics), "last_pins")
            else -> WidgetLaunchTarget("Home", "home")
        }
    }

    private fun buildFavoriteTarget(
        favorites: List<FavoritePlace>,
        preferredKey: String?,
        strictKey: Boolean,
        analytics: RouteGuardWidgetAnalytics,
    ): WidgetLaunchTarget {
        // Strict with key "x" and no match returns a "Favorite\nmissing" tile that opens the
        // favorites screen. Strict with a null or blank key falls back to the first favorite, the
        // same as auto.
        val favorite = favorites.firstOrNull { it.key == preferredKey }
            ?: if (strictKey && !preferredKey.isNullOrBlank()) {
                return WidgetLaunchTarget("Favorite\nmissing", "favorites_screen")
            } else {
                favorites.firstOrNull()
            }
        // An empty favorites list leaves favorite null, so the tile opens the favorites screen
        // instead. The label passes 18 to shortLabel.
        return if (favorite != null) {
            WidgetLaunchTarget(
                label = "Favorite\n${RouteCollectionsCodec.shortLabel(favorite.label, 18)}",
                kind = "favorite_route",
                favoriteKey = favorite.key,
            )
        } else {
            WidgetLaunchTarget(favoritesScreenLabel(analytics), "favorites_screen")
        }
    }

    private fun buildPresetTarget(
        presets: List<SavedRoutePreset>,
        preferredId: String?,
        strictKey: Boolean,
        analytics: RouteGuardWidgetAnalytics,
    ): WidgetLaunchTarget {
        // Same lookup rules as buildFavoriteTarget, applied to preset ids and the saved routes
        // screen.
        val preset = presets.firstOrNull { it.id == preferredId }
            ?: if (strictKey && !preferredId.isNullOrBlank()) {
                return WidgetLaunchTarget("Route\nmissing", "presets_screen")
            } else {
                presets.firstOrNull()
            }
        return if (preset != null) {
            WidgetLaunchTarget(
                label = "Route\n${RouteCollectionsCodec.shortLabel(preset.name, 18)}",
                kind = "preset_route",
                presetId = preset.id,
            )
        } else {
            WidgetLaunchTarget(presetsScreenLabel(analytics), "presets_screen")
        }
    }

    /**
     * A count of zero or less shows "empty"; three favorites give "Favorites\n3 saved".
     */
    private fun favoritesScreenLabel(analytics: RouteGuardWidgetAnalytics): String =
        if (analytics.favoriteCount <= 0) "Favorites\nempty" else "Favorites\n${analytics.favoriteCount} saved"

    private fun presetsScreenLabel(analytics: RouteGuardWidgetAnalytics): String =
        if (analytics.presetCount <= 0) "Saved\nempty" else "Saved\n${analytics.presetCount} routes"

    private fun lastPinsLabel(analytics: RouteGuardWidgetAnalytics): String =
        if (analytics.recentPinCount <= 0) "Last pins\nempty" else "Last pins\n${analytics.recentPinCount} recent"
}
