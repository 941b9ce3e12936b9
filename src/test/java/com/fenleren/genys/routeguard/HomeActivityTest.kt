/*
 * Tests the home screen under Robolectric. Switches and sliders write AppSettings on each change
 * and a reopened screen reads them back; buttons start the router, Maps, share sheets, system
 * settings and the list screens, and the tests check each started intent. Data is seeded in the
 * stores before home() so the screen shows it when it opens, while rows logged later appear after
 * Refresh.
 */
package com.fenleren.genys.routeguard

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.google.android.material.slider.Slider
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private fun home() = start(HomeActivity::class.java)

    private fun HomeActivity.press(id: Int) = findViewById<Button>(id).performClick()

    private fun HomeActivity.switch(id: Int) = findViewById<SwitchMaterial>(id)

    @Test
    fun switchesWriteTheirSettingsAtOnceAndReopenWithThem() {
        val screen = home()
        // Each click flips a switch from its starting state: the preview and avoid switches end
        // on, learning mode ends off, and the last click's toast confirms learning stopped.
        for (id in listOf(R.id.swPreviewOnly, R.id.swAvoidTolls, R.id.swAvoidHighways, R.id.swAvoidFerries, R.id.swLearningMode)) {
            screen.switch(id).performClick()
        }
        assertEquals("OK: opresc învățarea automată.", ShadowToast.getTextOfLatestToast())

        assertTrue(AppSettings.isPreviewOnly(app))
        assertTrue(AppSettings.isAvoidTolls(app))
        assertTrue(AppSettings.isAvoidHighways(app))
        assertTrue(AppSettings.isAvoidFerries(app))
        assertFalse(AppSettings.isLearningMode(app))
        // A fresh screen sets its switches from the stored settings.
        val reopened = home()
        assertTrue(reopened.switch(R.id.swAvoidHighways).isChecked)
        assertFalse(reopened.switch(R.id.swLearningMode).isChecked)
    }

    @Test
    fun slidersWriteTheirValuesAndFollowTheirSwitches() {
        val screen = home()
        val confidence = screen.findViewById<Slider>(R.id.sliderConfidence)

        // Setting a slider value writes the setting at once and updates its label, 55 giving
        // 55/100.
        confidence.value = 55f
        assertEquals(55, AppSettings.confidenceThreshold(app))
        assertEquals("Prag confirmare: 55/100", screen.findViewById<TextView>(R.id.tvConfidenceValue).text.toString())
        screen.findViewById<Slider>(R.id.sliderNear).value = 400f
        assertEquals(400, AppSettings.nearMeters(app))

        // Turning off low-confidence confirmation disables the confidence slider but keeps 55
        // stored, as the reopened screen shows.
        screen.switch(R.id.swConfirmLow).performClick()
        assertFalse(AppSettings.isConfirmLowConfidence(app))
        assertFalse(confidence.isEnabled)
        assertEquals(55f, home().findViewById<Slider>(R.id.sliderConfidence).value)
    }

    @Test
    fun autoPreviewNearAsksForLocationFirst() {
        val screen = home()
        val near = screen.findViewById<Slider>(R.id.sliderNear)

        // Without location permission, switching on only requests it and stores nothing; the grant
        // result then stores the setting and enables the near slider that follows it.
        screen.switch(R.id.swAutoPreviewNear).performClick()
        assertFalse(AppSettings.isAutoPreviewNear(app))
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        // One grant per requested permission, in matching order.
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        assertTrue(AppSettings.isAutoPreviewNear(app))
        assertTrue(near.isEnabled)
    }

    @Test
    fun countersAndLogTailShowWhatIsStored() {
        logRoute("Piata Unirii, Bucuresti")
        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        SavedRouteStore.savePreset(app, "Tur", listOf("A", "B"))
        LearnedDestinationStore.learn(app, "Acasa", "Strada Lunga 5, Brasov")

        val screen = home()
        // Each seeded store holds one entry, so every counter reads 1.
        assertEquals("Corecții memorate: 1", screen.findViewById<TextView>(R.id.tvLearnedSummary).text.toString())
        assertEquals("Favorite: 1  •  Rute salvate: 1", screen.findViewById<TextView>(R.id.tvCollectionsSummary).text.toString())
        assertTrue(screen.findViewById<TextView>(R.id.tvLog).text.contains("Piata Unirii, Bucuresti"))
    }

    @Test
    fun testButtonSendsTheSampleRouteThroughTheRouter() {
        val screen = home()
        screen.press(R.id.btnTest)

        val route = screen.nextStarted()!!
        assertEquals(RouterActivity::class.java.name, route.component!!.className)
        assertEquals(Intent.ACTION_VIEW, route.action)
        // The sample destination travels in the geo URI's q parameter, with spaces as +.
        assertEquals("geo:0,0?q=Strada+Exemplu+10,+Orasul+Nou", route.dataString)
    }

    @Test
    fun refreshShowsRowsLoggedSinceTheScreenOpened() {
        val screen = home()
        logRoute("Gara de Nord")

        screen.press(R.id.btnRefresh)
        assertTrue(screen.findViewById<TextView>(R.id.tvLog).text.contains("Gara de Nord"))
    }

    @Test
    fun exportSharesTheLogThroughTheFileProvider() {
        val screen = home()
        screen.press(R.id.btnExport)
        // With nothing logged, Export starts nothing.
        assertNull(screen.nextStarted())

        logRoute("Gara de Nord")
        screen.press(R.id.btnExport)
        // The started intent wraps the share in EXTRA_INTENT; its stream is a FileProvider URI
        // whose content holds the logged destination.
        val share = screen.nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.fenleren.genys.routeguard.fileprovider", uri.authority)
        assertTrue(app.contentResolver.openInputStream(uri)!!.bufferedReader().readText().contains("Gara de Nord"))
    }

    @Test
    fun pinsOpenTheLastNineDestinationsAsAPreview() {
        (1..11).forEach { logRoute("Oprire $it") }
        // Of 11 rows Pins uses the newest nine: row 11 as destination and rows 3 to 10 as
        // waypoints joined by |, oldest first, with no dir_action so Maps only previews.
        val screen = home()
        screen.press(R.id.btnPins)

        val url = screen.nextStarted()!!.data!!
        assertEquals("Oprire 11", url.getQueryParameter("destination"))
        assertEquals((3..10).joinToString("|") { "Oprire $it" }, url.getQueryParameter("waypoints"))
        assertNull(url.getQueryParameter("dir_action"))
    }

    @Test
    fun sharePinsSharesThePinLinksNewestFirst() {
        logRoute("Gara de Nord")
        logRoute("44.4268, 26.1025")
        val screen = home()
        screen.press(R.id.btnSharePins)

        // The coordinate row is newest so it comes first, as a pair query; the text row becomes an
        // encoded search query, and the links are joined by newlines.
        val text = screen.nextStarted()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals(
            "https://www.google.com/maps/search/?api=1&query=44.4268,26.1025\n" +
                "https://www.google.com/maps/search/?api=1&query=Gara%20de%20Nord",
            text
        )
    }

    @Test
    fun clearLogDeletesTheLog() {
        logRoute("Gara de Nord")
        val screen = home()
        screen.press(R.id.btnClear)

        // Clearing deletes the log file itself.
        assertFalse(RouteLogger.logFile(app).exists())
        assertEquals("Log șters.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearLearnedAsksThenClears() {
        LearnedDestinationStore.learn(app, "Acasa", "Strada Lunga 5, Brasov")
        val screen = home()
        // The press only opens a confirmation dialog; nothing is cleared until its positive button
        // is clicked.
        screen.press(R.id.btnClearLearned)
        assertEquals(1, LearnedDestinationStore.count(app))

        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work queued by the click before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, LearnedDestinationStore.count(app))
        assertEquals("Corecții memorate: 0", screen.findViewById<TextView>(R.id.tvLearnedSummary).text.toString())
    }

    @Test
    fun appSettingsOpensThisAppsDetails() {
        val screen = home()
        // Opens this app's system details page, addressed by a package: URI.
        screen.press(R.id.btnDefault)

        val settings = screen.nextStarted()!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.fenleren.genys.routeguard", settings.dataString)
    }

    @Test
    fun listButtonsOpenTheirScreens() {
        val screen = home()
        for ((id, type) in listOf(R.id.btnTopPlaces to PlacesActivity::class.java, R.id.btnFavorites to FavoritesActivity::class.java, R.id.btnSavedRoutes to SavedRoutesActivity::class.java)) {
            screen.press(id)
            assertEquals(type.name, screen.nextStarted()!!.component!!.className)
        }
    }

    @Test
    fun optimizeStopsOpensMultiStopWithTheLastTwentyDestinations() {
        (1..22).forEach { logRoute("Oprire $it") }
        // Of 22 rows the multi-stop screen gets the newest twenty, rows 3 to 22, oldest first, as
        // its candidates list.
        val screen = home()
        screen.press(R.id.btnOptimizeStops)

        val multi = screen.nextStarted()!!
        assertEquals(MultiStopActivity::class.java.name, multi.component!!.className)
        assertEquals((3..22).map { "Oprire $it" }, multi.getStringArrayListExtra("candidates"))
    }
}
