/*
 * Checks the Google Maps directions URLs that Navigator builds: avoid options taken from
 * AppSettings, waypoint cleanup, dropping of current-location phrases, and the ten-stop cap on
 * multi-stop routes. Each builder returns the URL it built, which the tests compare with the
 * intent actually started.
 */
package com.fenleren.genys.routeguard

import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigatorTest {
    /**
     * A plain ComponentActivity is enough as the launching context, and nextStarted reads back
     * what it launched.
     */
    private val activity = start(ComponentActivity::class.java)

    @Test
    fun drivingUrlCarriesTheAvoidOptionsAndDropsMyLocation() {
        AppSettings.setAvoidTolls(app, true)
        AppSettings.setAvoidFerries(app, true)
        // The origin " My Location " is dropped rather than sent, and "A; B|" splits on ; and |
        // into A|B, with blanks removed.
        val launched = Navigator.openDriving(activity, RouteRequest("Piata Unirii", " My Location ", "A; B|"), preview = false)

        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=Piata%20Unirii&waypoints=A|B&travelmode=driving&dir_action=navigate&avoid=tolls|ferries",
            launched
        )
        assertEquals(launched, activity.nextStarted()!!.dataString)
        // A destination that is only a current-location phrase yields an empty string, and no URL
        // is built.
        assertEquals("", Navigator.openDriving(activity, RouteRequest("current location"), preview = true))
    }

    @Test
    fun multiStopUrlKeepsTheLastTenStopsAndPreviewsWithoutNavigation() {
        // Twelve stops plus "your location": the phrase is dropped, the last ten (Stop 3 to 12)
        // remain, Stop 12 becomes the destination and the other nine become waypoints; preview
        // omits dir_action.
        val url = Navigator.buildMultiStopUrl(activity, (1..12).map { "Stop $it" } + "your location", preview = true)

        assertEquals(
            "https://www.google.com/maps/dir/?api=1&destination=Stop%2012&waypoints=" +
                (3..11).joinToString("|") { "Stop%20$it" } + "&travelmode=driving",
            url
        )
        // A list of blank stops yields an empty string.
        assertEquals("", Navigator.buildMultiStopUrl(activity, listOf(" "), preview = false))
    }
}
