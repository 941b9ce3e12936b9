/*
 * Drives the list screens (top places, favorites, saved routes and multi-stop) under Robolectric.
 * Each test seeds state through logRoute, FavoriteStore or SavedRouteStore, then taps or
 * long-presses rows and picks dialog entries by index. Results are checked through the intent the
 * screen starts next, the store contents or the latest toast. The index passed to choose therefore
 * fixes the order of each dialog's entries, and rows() fixes the exact display strings, including
 * the count and star prefixes.
 */
package com.fenleren.genys.routeguard

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListScreensTest {
    /**
     * Reads every adapter item through toString, so an empty-state hint shows up as a single row
     * rather than an empty list.
     */
    private fun ListView.rows() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    /**
     * Calls the listener directly with a null view and returns its Boolean; true means the press
     * was consumed, and a screen without a long-click listener makes this throw.
     */
    private fun ListView.longPress(position: Int) = onItemLongClickListener.onItemLongClick(this, null, position, 0L)

    /**
     * performItemClick reaches the list's item click listener without needing a real row view.
     */
    private fun ListView.tap(position: Int) = performItemClick(null, position, 0L)

    @Test
    fun topPlacesClusterTheLogAndOfferTheirActions() {
        // The first and third rows are 0.00018 degrees of latitude apart, roughly 20 m, so they
        // merge into one place counted twice and listed under the second spelling, while the
        // uncoordinated row stays a place of its own.
        logRoute("Piata Unirii", 44.4268, 26.1025)
        logRoute("Gara de Nord")
        logRoute("Piata Unirii, Bucuresti", 44.42698, 26.1025)
        val screen = start(PlacesActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.listPlaces)
        assertEquals(listOf("2×  Piata Unirii, Bucuresti", "1×  Gara de Nord"), list.rows())

        // Tapping a place opens directions with its label as the destination query parameter.
        list.tap(1)
        assertEquals("Gara de Nord", screen.nextStarted()!!.data!!.getQueryParameter("destination"))

        // On a place, long-press entry 5 toggles the favorite and the row is redrawn with a star.
        assertTrue(list.longPress(0))
        latestDialog().choose(5)
        assertEquals(listOf("Piata Unirii, Bucuresti"), FavoriteStore.readAll(app).map { it.destination })
        assertEquals("Adăugat la favorite.", ShadowToast.getTextOfLatestToast())
        assertEquals("★  2×  Piata Unirii, Bucuresti", list.rows()[0])
        // Saving the same destination under a new label updates the existing favorite instead of
        // adding one, so the count stays at one.
        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        assertEquals(1, FavoriteStore.readAll(app).size)
        // The same dialog entry now removes the favorite, even though its label was changed to
        // Unirii.
        list.longPress(0)
        latestDialog().choose(5)
        assertEquals("Scos din favorite.", ShadowToast.getTextOfLatestToast())
        assertTrue(FavoriteStore.readAll(app).isEmpty())

        // Entry 3 starts a screen whose candidates list holds only the pressed place.
        list.longPress(1)
        latestDialog().choose(3)
        assertEquals(listOf("Gara de Nord"), screen.nextStarted()!!.getStringArrayListExtra("candidates"))

        // Optimize passes every listed place as a candidate, in list order.
        screen.findViewById<Button>(R.id.btnPlacesOptimize).performClick()
        assertEquals(listOf("Piata Unirii, Bucuresti", "Gara de Nord"), screen.nextStarted()!!.getStringArrayListExtra("candidates"))
        screen.findViewById<Button>(R.id.btnPlacesFavorites).performClick()
        assertEquals(FavoritesActivity::class.java.name, screen.nextStarted()!!.component!!.className)
    }

    @Test
    fun favoritesListNewestFirstAndTheirActionsWork() {
        val empty = start(FavoritesActivity::class.java).findViewById<ListView>(R.id.listFavorites)
        // With no favorites, the adapter holds one hint row.
        assertEquals(listOf("N-ai favorite încă. Adaugă din Top locuri."), empty.rows())

        FavoriteStore.addOrUpdate(app, "Gara", "Gara de Nord")
        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        val screen = start(FavoritesActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.listFavorites)
        // Unirii was added last and is listed first; rows show the label, not the destination.
        assertEquals(listOf("★  Unirii", "★  Gara"), list.rows())

        // A tap opens an action dialog rather than navigating at once; entry 0 opens directions
        // without dir_action, which means a preview.
        list.tap(1)
        latestDialog().choose(0)
        val maps = screen.nextStarted()!!.data!!
        assertEquals("Gara de Nord", maps.getQueryParameter("destination"))
        assertNull(maps.getQueryParameter("dir_action"))

        // Long-press entry 5 deletes the favorite and the list refreshes in place.
        list.longPress(0)
        latestDialog().choose(5)
        assertEquals(listOf("★  Gara"), list.rows())
        assertEquals(listOf("Gara de Nord"), FavoriteStore.readAll(app).map { it.destination })

        screen.findViewById<Button>(R.id.btnFavoritesBrowse).performClick()
        assertEquals(PlacesActivity::class.java.name, screen.nextStarted()!!.component!!.className)
    }

    @Test
    fun savedRoutesOfferTheirActions() {
        SavedRouteStore.savePreset(app, "Tur", listOf("Gara de Nord", "Piata Unirii"))
        val screen = start(SavedRoutesActivity::class.java)
        val list = screen.findViewById<ListView>(R.id.listSavedRoutes)
        // A row shows the preset name and its stop count.
        assertEquals(listOf("Tur  •  2 opriri"), list.rows())

        // Long-press entry 2 reopens the stops as candidates and sends the preset name as
        // preset_name.
        list.longPress(0)
        latestDialog().choose(2)
        val edit = screen.nextStarted()!!
        assertEquals(listOf("Gara de Nord", "Piata Unirii"), edit.getStringArrayListExtra("candidates"))
        assertEquals("Tur", edit.getStringExtra("preset_name"))

        // Tap entry 3 shares the preset: the started intent wraps the share intent in
        // EXTRA_INTENT, and its text numbers the stops from 1.
        list.tap(0)
        latestDialog().choose(3)
        val shared = screen.nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("RouteGuard preset: Tur\n\n1. Gara de Nord\n2. Piata Unirii\n"))

        // Deleting the only preset switches the list to its hint row.
        list.longPress(0)
        latestDialog().choose(5)
        assertTrue(SavedRouteStore.readAll(app).isEmpty())
        assertEquals(listOf("N-ai rute salvate încă. Creează una din Multi-stop."), list.rows())

        // Create seeds its candidates from the route log.
        logRoute("Gara de Nord")
        screen.findViewById<Button>(R.id.btnSavedRoutesCreate).performClick()
        assertEquals(listOf("Gara de Nord"), screen.nextStarted()!!.getStringArrayListExtra("candidates"))
    }

    @Test
    fun multiStopPicksOrdersFromHereAndSaves() {
        val stops = arrayListOf("44.50, 26.10", "44.40, 26.10", "44.45, 26.10", "Gara de Nord", "B", "C", "D")
        val screen = start(MultiStopActivity::class.java, Intent(app, MultiStopActivity::class.java).putStringArrayListExtra("candidates", stops))
        val list = screen.findViewById<ListView>(R.id.listMulti)
        // Six of the seven candidates start checked; None clears them all and All checks all
        // seven.
        assertEquals(6, list.checkedItemCount)
        screen.findViewById<Button>(R.id.btnMultiNone).performClick()
        assertEquals(0, list.checkedItemCount)
        screen.findViewById<Button>(R.id.btnMultiAll).performClick()
        assertEquals(7, list.checkedItemCount)
        (3 until 7).forEach { list.setItemChecked(it, false) }

        // Save asks for a name in a dialog; idling the main looper lets queued work finish before
        // the store is read.
        screen.findViewById<Button>(R.id.btnMultiSavePreset).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(stops.take(3), SavedRouteStore.readAll(app).single().stops)

        // The fix at 44.39 lies south of all three stops, so the order runs 44.40, then 44.45,
        // then 44.50: the farthest stop becomes the destination and the rest become waypoints
        // joined by |.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.39; longitude = 26.10 }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).apply {
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        }
        screen.findViewById<Button>(R.id.btnMultiOptStart).performClick()
        val maps = screen.nextStarted()!!.data!!
        assertEquals("44.40, 26.10|44.45, 26.10", maps.getQueryParameter("waypoints"))
        assertEquals("44.50, 26.10", maps.getQueryParameter("destination"))
        assertEquals("navigate", maps.getQueryParameter("dir_action"))
    }

    @Test
    fun multiStopPreviewsTheLogWhenNoCandidatesCome() {
        logRoute("Gara de Nord")
        logRoute("Piata Unirii")
        // Without a candidates extra, the screen lists logged destinations; the title states the
        // Maps cap of ten stops.
        val screen = start(MultiStopActivity::class.java)
        assertEquals("Selectează opriri (max 10 în Maps)", screen.findViewById<TextView>(R.id.tvMultiTitle).text.toString())

        // Preview with two logged stops sends Gara de Nord as the only waypoint, omits dir_action
        // and closes the screen.
        screen.findViewById<Button>(R.id.btnMultiOptPreview).performClick()
        val maps = screen.nextStarted()!!.data!!
        assertEquals("Gara de Nord", maps.getQueryParameter("waypoints"))
        assertNull(maps.getQueryParameter("dir_action"))
        assertTrue(screen.isFinishing)
    }
}
