/*
 * Tests GeoUtil's coordinate finding in text, geo links and Maps URLs, the longitude-first swap,
 * pin link building and the haversine distance.
 */
package com.fenleren.genys.routeguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeoUtilTest {
    @Test
    fun findsCoordinatesInTextPinLinksAndMapsUrls() {
        val here = Pair(44.4268, 26.1025)
        // Uri.decode turns %2C into a comma, so all five forms yield the same pair.
        for (text in listOf(
            "44.4268, 26.1025",
            "geo:44.4268,26.1025?z=17",
            "https://www.google.com/maps/place/Unirii/@44.4268,26.1025,17z",
            "https://maps.google.com/?q=44.4268%2C26.1025",
            "https://www.google.com/maps/search/?api=1&query=44.4268,26.1025",
        )) {
            assertEquals(text, here, GeoUtil.extractLatLng(text))
        }
        assertEquals(Pair(-33.8688, 151.2093), GeoUtil.extractLatLng("-33.8688,151.2093"))
    }

    @Test
    fun leavesAddressNumbersAndOutOfRangePairsAlone() {
        // The regex requires a decimal point, so the whole numbers 10, 12 make no pair.
        assertNull(GeoUtil.extractLatLng("Strada Exemplu 10, 12 Orasul Nou"))
        // 95.1 fails the latitude range, and 190.5 below fails the longitude one.
        assertNull(GeoUtil.extractLatLng("95.1, 26.1025"))
        assertNull(GeoUtil.extractLatLng("44.4268, 190.5"))
        assertNull(GeoUtil.extractBestLatLng(""))
    }

    @Test
    fun pairsWrittenLongitudeFirstComeBackSwapped() {
        // 120.5 can only be a longitude, so the pair flips.
        assertEquals(GeoUtil.LatLngResult(44.4, 120.5, true), GeoUtil.extractBestLatLng("120.5, 44.4"))
        // Both orders are in range, so Romania decides: as written the pair falls outside it,
        // reversed inside.
        assertEquals(GeoUtil.LatLngResult(44.4268, 26.1025, true), GeoUtil.extractBestLatLng("26.1025,44.4268"))
        assertEquals(GeoUtil.LatLngResult(44.4268, 26.1025, false), GeoUtil.extractBestLatLng("44.4268,26.1025"))
        // Both orders are in range and neither lands in Romania, so the pair stays as written.
        assertEquals(GeoUtil.LatLngResult(40.7128, -74.006, false), GeoUtil.extractBestLatLng("40.7128, -74.006"))
    }

    @Test
    fun pinLinkUsesCoordinatesElseTheTextAndIsEmptyForBlankText() {
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.4268,26.1025", GeoUtil.buildPinUrl("Unirii 44.4268, 26.1025"))
        assertEquals("https://www.google.com/maps/search/?api=1&query=Gara%20de%20Nord", GeoUtil.buildPinUrl(" Gara de Nord ", null))
        assertEquals("", GeoUtil.buildPinUrl("  "))
    }

    /**
     * 6,371,000 m times π/180 gives the expected 111,195 m for one degree; identical points give h
     * = 0 and exactly 0.
     */
    @Test
    fun measuresGreatCircleDistance() {
        // One degree of latitude on a 6371 km sphere.
        assertEquals(111_195.0, GeoUtil.haversineMeters(44.0, 26.0, 45.0, 26.0), 1.0)
        assertEquals(0.0, GeoUtil.haversineMeters(44.4268, 26.1025, 44.4268, 26.1025), 0.0)
    }
}
