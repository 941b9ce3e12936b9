/*
 * Covers how UriParser pulls a RouteRequest out of Maps links and how DestinationAnalyzer cleans
 * and scores a destination. RouteRequest takes destination, origin and waypoints in that order, so
 * each expected value lists the destination first. The analyzer tests pin exact confidence scores,
 * cleaned text, flags, pin URLs and source labels, so any change to the scoring shows up here.
 */
package com.fenleren.genys.routeguard

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteParsingTest {
    /**
     * Parses the string with Uri.parse, so + and %-escapes are decoded the way Android decodes
     * them.
     */
    private fun route(uri: String) = UriParser.extractRoute(Uri.parse(uri))

    @Test
    fun uriParserReadsQueryKeys() {
        // Both the api=1 keys and the older saddr, daddr and via keys are read, and + decodes to a
        // space.
        assertEquals(RouteRequest("B", "A", "C"), route("https://www.google.com/maps/dir/?api=1&origin=A&destination=B&waypoints=C"))
        assertEquals(RouteRequest("Piata Unirii", "Gara", "X"), route("https://maps.google.com/maps?saddr=Gara&daddr=Piata+Unirii&via=X"))
        // A null URI gives null rather than an empty request.
        assertNull(UriParser.extractRoute(null))
    }

    @Test
    fun uriParserReadsPathsAndOpaqueUris() {
        // Path segments after dir/ are the origin and then the destination; an empty origin
        // segment leaves only the destination.
        assertEquals(RouteRequest("Piata Unirii", "Gara de Nord"), route("https://www.google.com/maps/dir/Gara+de+Nord/Piata+Unirii"))
        assertEquals(RouteRequest("Piata Unirii"), route("https://www.google.com/maps/dir//Piata+Unirii"))
        assertEquals(RouteRequest("Piata Unirii"), route("https://www.google.com/maps/place/Piata+Unirii"))
        // An opaque geo URI gives its coordinates unless a daddr query overrides them.
        assertEquals(RouteRequest("44.4268,26.1025"), route("geo:44.4268,26.1025"))
        assertEquals(RouteRequest("Strada Lunga 5"), route("geo:44.4268,26.1025?daddr=Strada+Lunga+5"))
    }

    @Test
    fun uriParserFollowsIntentLinksAndTheirFallbacks() {
        // An intent: link is read through its embedded Maps URL or, when it has none, through its
        // encoded browser_fallback_url.
        assertEquals("Piata Unirii", route("intent://maps.google.com/maps?daddr=Piata+Unirii#Intent;scheme=https;package=com.google.android.apps.maps;end")!!.destination)
        val fallback = Uri.encode("https://www.google.com/maps/dir/?api=1&destination=Gara")
        assertEquals("Gara", route("intent:#Intent;S.browser_fallback_url=$fallback;end")!!.destination)
    }

    @Test
    fun analyzerScoresCoordinatesHighAndGivesThemAPin() {
        // The spaces are trimmed, the text parses as a coordinate pair scoring 78 with a latlng
        // flag and a search pin, and the source argument passes through unchanged.
        val result = DestinationAnalyzer.analyze(null, " 44.4268,26.1025 ", "share:text")

        assertEquals("44.4268,26.1025", result.cleaned)
        assertEquals(78, result.confidence)
        assertEquals(Pair(44.4268, 26.1025), result.latLng)
        assertTrue("latlng" in result.flags)
        assertEquals("https://www.google.com/maps/search/?api=1&query=44.4268,26.1025", result.pinUrl)
        assertEquals("share:text", result.source)
    }

    @Test
    fun analyzerCleansUrlsAndMultilinePastes() {
        val url = Uri.parse("https://maps.google.com/?q=Acasa")
        // daddr wins over q in the text, and the source is the URI's scheme and host joined by a
        // colon.
        val short = DestinationAnalyzer.analyze(url, "https://maps.google.com/?daddr=Piata+Unirii+5&q=Acasa")
        assertEquals("Piata Unirii 5", short.cleaned)
        assertEquals("https:maps.google.com", short.source)
        assertEquals("Strada Lunga 5", DestinationAnalyzer.analyze(null, "google.navigation:q=Strada%20Lunga%205").cleaned)

        // Cleaning to under 6 characters falls back to the raw text.
        val fallback = DestinationAnalyzer.analyze(null, "https://maps.google.com/?q=Acasa")
        // Acasa is five characters, so the raw URL is kept and flagged.
        assertEquals("https://maps.google.com/?q=Acasa", fallback.cleaned)
        assertTrue("too_short_fallback_raw" in fallback.flags)

        // Only the first line of a multi-line paste is kept, and with no URI or source given, the
        // source is unknown.
        val pasted = DestinationAnalyzer.analyze(null, "Strada Lunga 5\nBrasov 500000")
        assertEquals("Strada Lunga 5", pasted.cleaned)
        assertTrue("newline_trim" in pasted.flags)
        assertEquals("unknown", pasted.source)
    }

    @Test
    fun analyzerScoresAddressesPlusCodesAndBlanks() {
        // A plain address scores 43, a plus code followed by a locality scores 63, and blank text
        // scores 0.
        assertEquals(43, DestinationAnalyzer.analyze(null, "Strada Exemplu 10, Orasul Nou").confidence)
        val plus = DestinationAnalyzer.analyze(null, "8GP8C3X2+2Q Bucuresti")
        assertTrue("plus_code" in plus.flags)
        assertEquals(63, plus.confidence)
        assertEquals(0, DestinationAnalyzer.analyze(null, "   ").confidence)
    }
}
