/*
 * Each launch ends one of three ways. The target is looked up in its store and, if not found, the
 * user is sent to that target's list screen or to home. If found, Navigator is asked to open the
 * route. If Navigator returns null or blank, a short toast is shown. For saved routes, the
 * preview-only setting from AppSettings chooses which Navigator call is made.
 */
package com.fenleren.genys.routeguard

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity

/**
 * Headless dispatcher for widget / pinned-shortcut taps.
 *
 * This activity never renders UI: it reads the `kind` extra of the launch
 * intent, opens the matching screen or calls the relevant [Navigator] API,
 * and finishes immediately. Unknown kinds open the home screen; a missing
 * favorite or preset opens its list screen instead.
 */
class ShortcutDispatchActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatch(intent)
        // finish() runs right after dispatch returns, so any activity started or toast shown must
        // outlive this one; nothing in dispatch may wait on this activity staying alive.
        finish()
    }

    private fun dispatch(intent: Intent?) {
        // A null intent or a missing kind becomes the empty string, which falls into the else
        // branch and opens home; a missing favorite_key or preset_id is passed on as null.
        when (intent?.getStringExtra("kind").orEmpty()) {
            "favorite_route" -> launchFavorite(
                intent?.getStringExtra("favorite_key")
            )
            "preset_route" -> launchPreset(
                intent?.getStringExtra("preset_id")
            )
            "last_pins" -> launchLastPins()
            "home" -> startActivity(Intent(this, HomeActivity::class.java))
            "favorites_screen" -> startActivity(Intent(this, FavoritesActivity::class.java))
            "presets_screen" -> startActivity(Intent(this, SavedRoutesActivity::class.java))
            else -> startActivity(Intent(this, HomeActivity::class.java))
        }
    }

    private fun launchFavorite(key: String?) {
        // Only the first stored favorite whose key equals the extra is used; later entries with
        // the same key are ignored.
        val match = FavoriteStore.readAll(this).firstOrNull { it.key == key }
        if (match == null) {
            Toast.makeText(this, "Favorite-ul nu mai există.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, FavoritesActivity::class.java))
            return
        }
        val intent = Navigator.openDriving(
            this,
            RouteRequest(match.destination),
            AppSettings.isPreviewOnly(this)
        )
        // The Navigator result is only checked for null or blank; any non-blank value counts as a
        // successful open and nothing else happens here.
        if (intent.isNullOrBlank()) {
            Toast.makeText(this, "N-am putut deschide Maps.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchPreset(id: String?) {
        val match = SavedRouteStore.readAll(this).firstOrNull { it.id == id }
        if (match == null) {
            Toast.makeText(this, "Ruta salvată nu mai există.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, SavedRoutesActivity::class.java))
            return
        }
        // Favorites pass the preview flag into openDriving, but saved routes choose between two
        // separate Navigator calls instead.
        val intent = if (AppSettings.isPreviewOnly(this)) {
            Navigator.openMultiStopPreview(this, match.stops)
        } else {
            Navigator.openMultiStopNavigate(this, match.stops)
        }
        if (intent.isNullOrBlank()) {
            Toast.makeText(this, "N-am putut deschide Maps.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchLastPins() {
        // Recent destinations are requested with a limit argument of 9; an empty result sends the
        // user home, since there is no list screen for pins.
        val stops = RouteLogger.readLastDestinations(this, 9)
        if (stops.isEmpty()) {
            Toast.makeText(this, "N-ai pinuri recente încă.", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, HomeActivity::class.java))
            return
        }
        // Recent pins always open as a preview, whatever the preview-only setting says.
        val intent = Navigator.openMultiStopPreview(this, stops)
        if (intent.isNullOrBlank()) {
            Toast.makeText(this, "N-am putut deschide Maps.", Toast.LENGTH_SHORT).show()
        }
    }
}
