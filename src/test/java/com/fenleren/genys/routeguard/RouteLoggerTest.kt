/*
 * Exercises the CSV route log: migrating two older header layouts to the current eleven-column
 * header, reading columns by header name rather than position, listing unique recent destinations,
 * and splitting lines with quotes. The migration tests write the file directly through
 * RouteLogger.logFile and then let logRoute append a row, and that append is when the old rows get
 * rewritten. readEntries reads the file back as entries whose fields map to the columns.
 */
package com.fenleren.genys.routeguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RouteLoggerTest {
    /**
     * The current column order; a migrated file must start with exactly this line.
     */
    private val header = "timestamp,incoming_uri,source,raw_destination,clean_destination,confidence,lat,lng,pin_url,launched_uri,status"

    @Test
    fun v1LogIsMigratedBeforeTheNextRow() {
        // In this v1 layout the single destination column fills both raw and clean destination,
        // its coordinates are split into lat and lng, and a search pin URL is built, while source
        // and confidence stay blank.
        RouteLogger.logFile(app).writeText("timestamp,incoming_uri,destination,launched_uri,status\n2024-01-02 03:04:05,geo:x,\"44.4268, 26.1025\",maps://a,OK\n")
        logRoute("Gara de Nord")

        val lines = RouteLogger.logFile(app).readLines()
        assertEquals(header, lines[0])
        assertEquals(
            "2024-01-02 03:04:05,geo:x,,\"44.4268, 26.1025\",\"44.4268, 26.1025\",,44.4268,26.1025,\"https://www.google.com/maps/search/?api=1&query=44.4268,26.1025\",maps://a,OK",
            lines[1]
        )
        assertEquals(listOf("44.4268, 26.1025", "Gara de Nord"), RouteLogger.readEntries(app).map { it.destination })
    }

    @Test
    fun v2LogIsMigratedAndABlankPinRebuilt() {
        // The v2 row has an empty pin_url, which is rebuilt from the destination with spaces
        // encoded as %20.
        RouteLogger.logFile(app).writeText("timestamp,incoming_uri,destination,lat,lng,pin_url,launched_uri,status\nt,u,Gara de Nord,44.4,26.1,,maps://b,FAILED\n")
        logRoute("Piata Unirii")

        val entry = RouteLogger.readEntries(app).first()
        assertEquals("Gara de Nord", entry.rawDestination)
        assertEquals(44.4, entry.lat!!, 0.0)
        assertEquals("https://www.google.com/maps/search/?api=1&query=Gara%20de%20Nord", entry.pinUrl)
        assertEquals("maps://b", entry.launchedUri)
        assertEquals("FAILED", entry.status)
        // Confidence was not a v2 column, so it reads back as null rather than zero.
        assertNull(entry.confidence)
    }

    @Test
    fun columnsAreReadByHeaderName() {
        // Columns come in any order, the blank line is skipped, a doubled quote inside quotes
        // becomes one quote, and an empty confidence reads as null.
        RouteLogger.logFile(app).writeText("status,clean_destination,timestamp,confidence\nOK,Gara de Nord,t1,55\n\nFAILED,\"Unirii, \"\"centru\"\"\",t2,\n")

        val entries = RouteLogger.readEntries(app)
        assertEquals(listOf("Gara de Nord", "Unirii, \"centru\""), entries.map { it.destination })
        assertEquals(listOf("OK", "FAILED"), entries.map { it.status })
        assertEquals(listOf(55, null), entries.map { it.confidence })
    }

    @Test
    fun lastDestinationsAreUniqueIgnoringCaseNewestSpellingWinning() {
        // The blank entry is ignored; Home and home collapse into the newer spelling, placed where
        // its latest visit was logged.
        listOf("Home", "Work", "home", " ", "Gym").forEach { logRoute(it) }

        assertEquals(listOf("Work", "home", "Gym"), RouteLogger.readLastDestinations(app))
        // A limit keeps the most recent destinations, in the same oldest-to-newest order.
        assertEquals(listOf("home", "Gym"), RouteLogger.readLastDestinations(app, 2))

        (1..200).forEach { logRoute("Loc $it") }
        assertEquals(listOf("Loc 200"), RouteLogger.readLastDestinations(app, 1))
    }

    @Test
    fun csvLinesSplitOutsideQuotesOnly() {
        // A comma inside quotes stays in the field, doubled quotes unescape, and a trailing comma
        // yields an empty last field; an empty line parses as one empty field.
        assertEquals(listOf("a", "b,\"c\"", ""), CsvUtil.parseLine("a,\"b,\"\"c\"\"\","))
        assertEquals(listOf(""), CsvUtil.parseLine(""))
    }
}
