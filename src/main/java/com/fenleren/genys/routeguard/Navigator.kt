/*
 * Builds Google Maps directions URLs and opens them with VIEW intents aimed at the Google Maps
 * package. Each public method returns the URL or URI it launched, or an empty string when nothing
 * was opened, and callers test for blank. Avoid options come from AppSettings and are added to
 * every directions URL. The multi-stop path cleans the labels and keeps the last ten, with the
 * final one as the destination. The single-route path falls back to a google.navigation URI when
 * the directions intent fails.
 */
package com.fenleren.genys.routeguard

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity

object Navigator {

    /**
     * For example, tolls and ferries enabled gives "tolls|ferries", and none enabled gives an
     * empty string, which drops the parameter.
     */
    private fun buildAvoidParam(context: ComponentActivity): String {
        val avoid = ArrayList<String>(3)
        if (AppSettings.isAvoidTolls(context)) avoid += "tolls"
        if (AppSettings.isAvoidHighways(context)) avoid += "highways"
        if (AppSettings.isAvoidFerries(context)) avoid += "ferries"
        return avoid.joinToString("|")
    }

    private fun buildDirUrl(destination: String, origin: String?, waypoints: String?, preview: Boolean, avoid: String): String {
        val destEnc = Uri.encode(destination)
        val originPart = if (origin != null) "&origin=" + Uri.encode(origin) else ""
        val wpPart = if (waypoints != null) "&waypoints=" + encodeWaypoints(waypoints) else ""
        // Without dir_action=navigate, Maps shows the route overview instead of starting
        // turn-by-turn guidance.
        val previewPart = if (preview) "" else "&dir_action=navigate"
        // The avoid value is appended unencoded, so its "|" separators stay literal.
        val avoidPart = if (avoid.isNotBlank()) "&avoid=" + avoid else ""
        return "https://www.google.com/maps/dir/?api=1&destination=" + destEnc + originPart + wpPart + "&travelmode=driving" + previewPart + avoidPart
    }

    private fun cleanLocation(raw: String?): String? {
        // Surrounding quotes and spaces are stripped. Phrases meaning the current position return
        // null, which leaves the origin out of the URL or makes openDriving give up when they are
        // the destination.
        val s = raw?.trim()?.trim('"', '\'', ' ') ?: return null
        if (s.isBlank()) return null
        if (s.equals("my location", ignoreCase = true)) return null
        if (s.equals("current location", ignoreCase = true)) return null
        if (s.equals("your location", ignoreCase = true)) return null
        return s
    }

    /**
     * Unlike cleanLocation, this does not filter current-location phrases.
     */
    private fun cleanWaypoints(raw: String?): String? {
        val s = raw?.trim()?.trim('"', '\'', ' ') ?: return null
        return s.takeIf { it.isNotBlank() }
    }

    private fun encodeWaypoints(raw: String): String {
        // Split on "|" or ";", drop blank chunks and encode each remaining one, joined with "|".
        return raw.split('|', ';')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(separator = "|") { Uri.encode(it) }
    }

    /**
     * Returns "" when no label survives cleaning.
     */
    fun buildMultiStopUrl(context: ComponentActivity, destinations: List<String>, preview: Boolean): String {
        val cleaned = destinations
            .mapNotNull { cleanLocation(it) }
            .filter { it.isNotBlank() }
        if (cleaned.isEmpty()) return ""
        // With more than ten stops, the last ten are kept. For example, 12 stops keep stops 3
        // through 12.
        val stops = if (cleaned.size <= 10) cleaned else cleaned.takeLast(10)
        val avoid = buildAvoidParam(context)
        // The last stop is the destination, all the others become waypoints.
        val dest = stops.last()
        val wps = stops.dropLast(1)
        // Waypoints are joined with "|" and then re-split by encodeWaypoints, so a "|" or ";"
        // inside a label also splits it into separate waypoints.
        return buildDirUrl(dest, null, if (wps.isEmpty()) null else wps.joinToString(separator = "|"), preview, avoid)
    }

    /**
     * Returns the directions URL when Maps starts, the google.navigation URI when only the
     * fallback starts, or "" when both fail or the destination cleans to null.
     */
    fun openDriving(context: ComponentActivity, route: RouteRequest, preview: Boolean): String {
        val avoid = buildAvoidParam(context)

        val dest = cleanLocation(route.destination) ?: return ""
        val origin = cleanLocation(route.origin)
        val wps = cleanWaypoints(route.waypoints)

        val finalUrl = buildDirUrl(destination = dest, origin = origin, waypoints = wps, preview = preview, avoid = avoid)
        val intent = Intent("android.intent.action.VIEW", Uri.parse(finalUrl)).apply {
            setPackage("com.google.android.apps.maps")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Catching Throwable also covers the case where the Google Maps package cannot handle the
        // intent, which sends control to the fallback.
        return try {
            context.startActivity(intent)
            finalUrl
        } catch (t: Throwable) {
            // Last resort: Google Navigation intent (no origin/waypoints support)
            val nav = Uri.parse("google.navigation:q=" + Uri.encode(dest) + "&mode=d")
            val navIntent = Intent("android.intent.action.VIEW", nav).apply {
                setPackage("com.google.android.apps.maps")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(navIntent)
                nav.toString()
            } catch (_: Throwable) {
                ""
            }
        }
    }

/**
 * There is no fallback here, unlike openDriving: any launch failure returns "".
 */
fun openMultiStopNavigate(context: ComponentActivity, destinations: List<String>): String {
        val url = buildMultiStopUrl(context, destinations, preview = false)
        if (url.isBlank()) return ""
        val intent = Intent("android.intent.action.VIEW", Uri.parse(url)).apply {
            setPackage("com.google.android.apps.maps")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            url
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * The same as openMultiStopNavigate, except that the URL omits dir_action, so Maps opens the
     * route overview.
     */
    fun openMultiStopPreview(context: ComponentActivity, destinations: List<String>): String {
        val url = buildMultiStopUrl(context, destinations, preview = true)
        if (url.isBlank()) return ""
        val intent = Intent("android.intent.action.VIEW", Uri.parse(url)).apply {
            setPackage("com.google.android.apps.maps")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            url
        } catch (_: Throwable) {
            ""
        }
    }

}
