/*
 * Tests the confirmation screen opened with the extras for a doubtful destination. Start and
 * Preview launch Maps and log one row each; Start also learns the edited text for the raw one and
 * closes the screen. Pin and Copy use the pin link built from the field, and a blank field stops
 * Start with a toast.
 */
package com.fenleren.genys.routeguard

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfirmRouteActivityTest {
    // The extras RouterActivity puts for a doubtful destination.
    private fun confirm(): ConfirmRouteActivity = start(
        ConfirmRouteActivity::class.java,
        Intent(app, ConfirmRouteActivity::class.java)
            .putExtra("incoming_uri", "")
            .putExtra("source", "share:text")
            .putExtra("raw_dest", "Str Lunga 5")
            .putExtra("clean_dest", "Str Lunga 5")
            .putExtra("confidence", 43)
            .putExtra("pin_url", "")
    )

    @Test
    fun startLaunchesLogsAndLearnsTheEditedDestination() {
        val screen = confirm()
        // The meta line joins the confidence extra, out of 100, with the source extra.
        assertEquals("Scor: 43/100  •  share:text", screen.findViewById<TextView>(R.id.tvConfirmMeta).text.toString())
        assertEquals("Str Lunga 5", screen.findViewById<TextView>(R.id.tvConfirmRaw).text.toString())

        // The edited text differs from the raw extra, so the log row and the learned store can
        // show which one was used.
        screen.findViewById<EditText>(R.id.etConfirmDest).setText("Strada Lunga 5, Brasov")
        screen.findViewById<TextView>(R.id.btnConfirmStart).performClick()

        // The Maps intent is the next activity started; dir_action=navigate asks Maps to start
        // navigation.
        val maps = screen.nextStarted()!!
        assertEquals("Strada Lunga 5, Brasov", maps.data!!.getQueryParameter("destination"))
        assertEquals("navigate", maps.data!!.getQueryParameter("dir_action"))
        // single() fails unless Start wrote exactly one log row.
        val row = RouteLogger.readEntries(app).single()
        assertEquals("CONFIRM_START", row.status)
        assertEquals("Str Lunga 5", row.rawDestination)
        assertEquals("Strada Lunga 5, Brasov", row.destination)
        assertEquals(43, row.confidence)
        assertEquals(maps.dataString, row.launchedUri)
        // Learning maps the raw text to the edited destination for later lookups.
        assertEquals("Strada Lunga 5, Brasov", LearnedDestinationStore.resolve(app, "Str Lunga 5")!!.destination)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun previewLaunchesWithoutNavigation() {
        val screen = confirm()
        screen.findViewById<TextView>(R.id.btnConfirmPreview).performClick()

        // Preview leaves dir_action out, so Maps shows the route without starting navigation.
        assertNull(screen.nextStarted()!!.data!!.getQueryParameter("dir_action"))
        assertEquals("CONFIRM_PREVIEW", RouteLogger.readEntries(app).single().status)
    }

    @Test
    fun pinOpensAndCopyCopiesThePinLink() {
        val screen = confirm()
        // Coordinates in the field make the pin link query the pair itself instead of the encoded
        // text.
        screen.findViewById<EditText>(R.id.etConfirmDest).setText("44.4268, 26.1025")

        screen.findViewById<TextView>(R.id.btnConfirmPin).performClick()
        screen.findViewById<TextView>(R.id.btnConfirmCopy).performClick()

        val pin = "https://www.google.com/maps/search/?api=1&query=44.4268,26.1025"
        assertEquals(pin, screen.nextStarted()!!.dataString)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(pin, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun emptyDestinationOnlyShowsAToastAndCancelCloses() {
        val screen = confirm()
        // Text of whitespace only counts as no destination.
        screen.findViewById<EditText>(R.id.etConfirmDest).setText("  ")

        screen.findViewById<TextView>(R.id.btnConfirmStart).performClick()
        // Nothing launches, nothing is logged and the screen stays open.
        assertNull(screen.nextStarted())
        assertTrue(RouteLogger.readEntries(app).isEmpty())
        assertFalse(screen.isFinishing)
        assertEquals("Scrie o destinație, boss 😄", ShadowToast.getTextOfLatestToast())

        screen.findViewById<TextView>(R.id.btnConfirmCancel).performClick()
        assertTrue(screen.isFinishing)
    }
}
