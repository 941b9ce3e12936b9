/*
 * Checks the launcher shortcut layer. ShortcutDispatchActivity routes each shortcut kind to a
 * screen or a Maps route, store writes republish the dynamic shortcuts, pin requests produce
 * pinned shortcuts, and the main screen pads itself by the system-bar insets. Shortcut ids join a
 * kind prefix to the first 24 characters of the favorite key or preset id, so the expected ids are
 * built with the same take(24).
 */
package com.fenleren.genys.routeguard

import android.content.pm.ShortcutManager
import android.widget.ListView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShortcutsTest {
    /**
     * Builds the intent through RouteShortcutContract, starts the dispatcher with it and returns
     * what it launched; the !! fails the test if nothing was started.
     */
    private fun dispatch(kind: String, favoriteKey: String? = null, presetId: String? = null) =
        start(ShortcutDispatchActivity::class.java, RouteShortcutContract.dispatchIntent(app, kind, favoriteKey, presetId)).nextStarted()!!

    /**
     * A getter, so each read asks the platform ShortcutManager again and sees its current
     * shortcuts.
     */
    private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)

    @Test
    fun dispatchOpensEachKindsTarget() {
        assertEquals(HomeActivity::class.java.name, dispatch("home").component!!.className)
        assertEquals(FavoritesActivity::class.java.name, dispatch("favorites_screen").component!!.className)
        assertEquals(SavedRoutesActivity::class.java.name, dispatch("presets_screen").component!!.className)

        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        val favorite = FavoriteStore.readAll(app).single()
        val preset = SavedRouteStore.savePreset(app, "Tur", listOf("Gara de Nord", "Piata Unirii"))!!
        logRoute("Gara de Nord")
        // A favorite key resolves to that favorite's destination, and a preset id navigates with
        // the preset's last stop as the destination.
        assertEquals("Piata Unirii, Bucuresti", dispatch("favorite_route", favoriteKey = favorite.key).data!!.getQueryParameter("destination"))
        val route = dispatch("preset_route", presetId = preset.id).data!!
        assertEquals("Piata Unirii", route.getQueryParameter("destination"))
        assertEquals("navigate", route.getQueryParameter("dir_action"))
        // last_pins previews the newest logged destination without dir_action.
        val pins = dispatch("last_pins").data!!
        assertEquals("Gara de Nord", pins.getQueryParameter("destination"))
        assertNull(pins.getQueryParameter("dir_action"))
    }

    @Test
    fun missingFavoriteOrPresetOpensItsList() {
        // A key or id that matches nothing falls back to the matching list screen and shows a
        // toast.
        assertEquals(FavoritesActivity::class.java.name, dispatch("favorite_route", favoriteKey = "gone").component!!.className)
        assertEquals("Favorite-ul nu mai există.", ShadowToast.getTextOfLatestToast())
        assertEquals(SavedRoutesActivity::class.java.name, dispatch("preset_route", presetId = "gone").component!!.className)
        assertEquals("Ruta salvată nu mai există.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storeChangesPublishTheDynamicShortcuts() {
        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        val favorite = FavoriteStore.readAll(app).single()
        val preset = SavedRouteStore.savePreset(app, "Tur", listOf("Gara de Nord"))!!

        // Two fixed screen shortcuts plus one per favorite and per preset; the intent extras carry
        // the full key or id, even though the shortcut id is cut to 24 characters.
        val published = shortcuts.dynamicShortcuts.associateBy { it.id }
        assertEquals(setOf("screen_favorites", "screen_saved_routes", "favorite_${favorite.key.take(24)}", "preset_${preset.id.take(24)}"), published.keys)
        assertEquals(favorite.key, published["favorite_${favorite.key.take(24)}"]!!.intent!!.getStringExtra("favorite_key"))
        assertEquals(preset.id, published["preset_${preset.id.take(24)}"]!!.intent!!.getStringExtra("preset_id"))
    }

    @Test
    fun pinShortcutActionsRequestPinnedShortcuts() {
        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        val favorite = FavoriteStore.readAll(app).single()
        val list = start(FavoritesActivity::class.java).findViewById<ListView>(R.id.listFavorites)
        // Tapping a favorite and choosing entry 4 requests a pinned shortcut, which is confirmed
        // by a toast.
        list.performItemClick(null, 0, 0L)
        latestDialog().choose(4)
        assertEquals("Shortcut-ul a fost trimis spre launcher.", ShadowToast.getTextOfLatestToast())

        val preset = SavedRouteStore.savePreset(app, "Tur", listOf("Gara de Nord"))!!
        RouteGuardLauncherShortcuts.requestPinnedPresetShortcut(app, preset)
        // Pinned ids carry a pinned_ prefix, which keeps them apart from the dynamic ones.
        assertEquals(setOf("pinned_favorite_${favorite.key.take(24)}", "pinned_preset_${preset.id.take(24)}"), shortcuts.pinnedShortcuts.map { it.id }.toSet())
    }

    @Test
    fun mainScreenIsPaddedByTheSystemBars() {
        val screen = start(MainActivity::class.java)
        val main = screen.findViewById<View>(R.id.main)
        // Each side gets a different inset, so a swapped side would show in the padding.
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build()

        ViewCompat.dispatchApplyWindowInsets(screen.window.decorView, insets)
        // The screen has no action bar, and the view R.id.main takes the system-bar insets as its
        // padding.
        assertNull(screen.supportActionBar)
        assertEquals(listOf(1, 24, 3, 48), listOf(main.paddingLeft, main.paddingTop, main.paddingRight, main.paddingBottom))
    }
}
