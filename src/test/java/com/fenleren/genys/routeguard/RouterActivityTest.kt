/*
 * Runs RouterActivity on shared text and on browsable links and checks where each route goes:
 * straight to Google Maps, to the confirmation screen, or to the log before the activity closes.
 * The decision draws on AppSettings, on rules learned through LearnedDestinationStore and on the
 * last known location. Each run that reaches Maps also appends a route log row whose launched URI
 * equals the started intent's data. The link tests query the package manager, so they depend on
 * the intent filters the manifest declares.
 */
package com.fenleren.genys.routeguard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouterActivityTest {
    /**
     * Starts the router as the target of an ACTION_SEND text share.
     */
    private fun share(text: String) = start(RouterActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text))

    @Test
    fun sharedCoordinatesOpenMapsAndLogTheRoute() {
        val router = share("44.4268,26.1025")

        val maps = router.nextStarted()!!
        // Maps is targeted by package, and a coordinate pair navigates straight away with
        // dir_action=navigate.
        assertEquals("com.google.android.apps.maps", maps.`package`)
        assertEquals("44.4268,26.1025", maps.data!!.getQueryParameter("destination"))
        assertEquals("navigate", maps.data!!.getQueryParameter("dir_action"))
        val row = RouteLogger.readEntries(app).single()
        assertEquals("OK", row.status)
        assertEquals(44.4268, row.lat!!, 0.0)
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.4268,26.1025", row.pinUrl)
        // The logged launched URI is exactly what was started, and the router finishes after
        // handing off.
        assertEquals(maps.dataString, row.launchedUri)
        assertTrue(router.isFinishing)
    }

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * Lists the activities that would receive the link as a browsable VIEW, as the manifest's
     * filters resolve it.
     */
    private fun catchers(url: String) = app.packageManager.queryIntentActivities(link(url), 0).map { it.activityInfo.name }

    @Test
    fun mapsLinkIsCaughtFromAView() {
        val url = "https://maps.google.com/?daddr=44.4268,26.1025"
        assertEquals(listOf(RouterActivity::class.java.name), catchers(url))
        val router = start(RouterActivity::class.java, link(url))

        assertEquals("44.4268,26.1025", router.nextStarted()!!.data!!.getQueryParameter("destination"))
        // A link records its scheme and host as the source instead of share:text.
        assertEquals("https:maps.google.com", RouteLogger.readEntries(app).single().source)
    }

    @Test
    fun onlyMapLinksReachTheRouter() {
        assertEquals(listOf(RouterActivity::class.java.name), catchers("https://www.google.com/maps/dir/?api=1&destination=Sibiu"))
        // A plain Google search link resolves to no activity in the app.
        assertTrue(catchers("https://www.google.com/search?q=vreme").isEmpty())
    }

    @Test
    fun lowConfidenceAsksForConfirmationUnlessBelowTheThresholdOrTurnedOff() {
        // A plain address scores 43: below the default threshold of 70.
        val confirm = share("Strada Exemplu 10, Orasul Nou").nextStarted()!!
        // Confirmation receives the cleaned destination, its score and its source as extras, and
        // nothing is logged before the user decides.
        assertEquals(ConfirmRouteActivity::class.java.name, confirm.component!!.className)
        assertEquals("Strada Exemplu 10, Orasul Nou", confirm.getStringExtra("clean_dest"))
        assertEquals(43, confirm.getIntExtra("confidence", -1))
        assertEquals("share:text", confirm.getStringExtra("source"))
        assertTrue(RouteLogger.readEntries(app).isEmpty())

        // At threshold 40, the same score of 43 goes straight to Maps.
        AppSettings.setConfidenceThreshold(app, 40)
        assertEquals("com.google.android.apps.maps", share("Strada Exemplu 10, Orasul Nou").nextStarted()!!.`package`)

        AppSettings.setConfidenceThreshold(app, 70)
        // With confirmation turned off, a score below the threshold also goes straight to Maps.
        AppSettings.setConfirmLowConfidence(app, false)
        assertEquals("com.google.android.apps.maps", share("Strada Exemplu 10, Orasul Nou").nextStarted()!!.`package`)
    }

    @Test
    fun swappedCoordinatesAskForConfirmation() {
        // For the reversed pair, the pin URL handed to confirmation puts the coordinates back in
        // latitude,longitude order.
        val confirm = share("26.1025,44.4268").nextStarted()!!

        assertEquals(ConfirmRouteActivity::class.java.name, confirm.component!!.className)
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.4268,26.1025", confirm.getStringExtra("pin_url"))
    }

    @Test
    fun learnedRuleAppliesOnlyInLearningMode() {
        // A learned alias replaces the shared text, and the log status marks it OK_LEARNED.
        LearnedDestinationStore.learn(app, "Acasa", "Strada Lunga 5, Brasov")

        val maps = share("Acasa").nextStarted()!!
        assertEquals("Strada Lunga 5, Brasov", maps.data!!.getQueryParameter("destination"))
        assertEquals("OK_LEARNED", RouteLogger.readEntries(app).single().status)

        // With learning mode off, Acasa goes to confirmation instead.
        AppSettings.setLearningMode(app, false)
        assertEquals(ConfirmRouteActivity::class.java.name, share("Acasa").nextStarted()!!.component!!.className)
    }

    @Test
    fun nearDestinationOpensAsPreviewWhenAutoPreviewNearIsOn() {
        AppSettings.setAutoPreviewNear(app, true)
        // Permission, an enabled GPS provider and a last fix are set so that the router can read a
        // position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is 0.0002 degrees of latitude, about 22 m, from the destination, inside the
        // default near radius of 180 m, so Maps opens as a preview without dir_action.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 44.4270; longitude = 26.1025; accuracy = 5f }
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)

        assertNull(share("44.4268,26.1025").nextStarted()!!.data!!.getQueryParameter("dir_action"))
    }

    @Test
    fun nothingToRouteLogsNoDestinationAndCloses() {
        // Blank text starts nothing, logs NO_DESTINATION and finishes.
        val router = share("   ")

        assertNull(router.nextStarted())
        assertEquals("NO_DESTINATION", RouteLogger.readEntries(app).single().status)
        assertTrue(router.isFinishing)
    }
}
