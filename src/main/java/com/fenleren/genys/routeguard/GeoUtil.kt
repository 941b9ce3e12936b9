package com.fenleren.genys.routeguard

import android.net.Uri
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Finds the coordinates written in a destination, a pin link or a Maps URL, builds the pin link
 * for a destination, and measures great-circle distances.
 */
object GeoUtil {

    data class LatLngResult(val lat: Double, val lng: Double, val swapped: Boolean)

    private const val EARTH_RADIUS_METERS = 6_371_000.0

    // Two decimal numbers joined by a comma, as in "44.4268, 26.1025", "geo:44.4,26.1",
    // ".../@44.4,26.1,17z" or "q=44.4%2C26.1" once decoded. Whole numbers are left out, so the
    // "10, 12" of a street address is not taken for coordinates.
    private val pairRegex = Regex("(?<![\\d.])(-?\\d{1,3}\\.\\d+)\\s*,\\s*(-?\\d{1,3}\\.\\d+)")

    // Romania, where the app's destinations lie: a pair that falls outside it as written but
    // inside it reversed was written longitude first.
    private fun inRomania(lat: Double, lng: Double): Boolean = lat in 43.5..48.5 && lng in 20.0..30.0

    private fun isLat(v: Double): Boolean = abs(v) <= 90.0
    private fun isLng(v: Double): Boolean = abs(v) <= 180.0

    private fun pairs(text: String?): Sequence<Pair<Double, Double>> {
        if (text.isNullOrBlank()) return emptySequence()
        return pairRegex.findAll(Uri.decode(text)).map {
            Pair(it.groupValues[1].toDouble(), it.groupValues[2].toDouble())
        }
    }

    /** The first pair written as latitude, longitude; null when there is none in range. */
    fun extractLatLng(text: String?): Pair<Double, Double>? =
        pairs(text).firstOrNull { (lat, lng) -> isLat(lat) && isLng(lng) }

    /**
     * Like [extractLatLng], but a pair that can only be read, or only lands in Romania, as
     * longitude, latitude is returned reversed with swapped = true.
     */
    fun extractBestLatLng(text: String?): LatLngResult? {
        for ((a, b) in pairs(text)) {
            val asWritten = isLat(a) && isLng(b)
            val reversed = isLat(b) && isLng(a)
            if (reversed && (!asWritten || (!inRomania(a, b) && inRomania(b, a)))) return LatLngResult(b, a, true)
            if (asWritten) return LatLngResult(a, b, false)
        }
        return null
    }

    /**
     * The Maps pin link: the coordinates when there are some, else the text as the search query;
     * "" for blank text without coordinates.
     */
    fun buildPinUrl(text: String, latLng: Pair<Double, Double>? = extractLatLng(text)): String {
        val query = if (latLng != null) "${latLng.first},${latLng.second}" else Uri.encode(text.trim())
        if (query.isBlank()) return ""
        return "https://www.google.com/maps/search/?api=1&query=$query"
    }

    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }
}
