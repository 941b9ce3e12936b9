/*
 * Builds a ranked list of frequently visited destinations from up to 800 route log entries.
 * topPlaces walks the entries in order and merges each one into an existing PlaceStat when
 * findClusterIndex finds a stat within 35 metres, or one with a similar or identical normalized
 * label; otherwise it appends a new stat. A merged stat gains count, the newest timestamp, its
 * first known coordinates and the longest label seen. The result is sorted and trimmed, and the
 * other helpers turn it into labels, a coordinate lookup map or display rows.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import java.util.Locale

object PlaceIndex {

    /**
     * Mutable aggregate for one clustered place. count, lastTimestamp, the coordinates and label
     * change while entries merge into it, but key stays the one from the first entry.
     */
    data class PlaceStat(
        val label: String,
        val key: String,
        var count: Int,
        var lastTimestamp: String,
        var lat: Double? = null,
        var lng: Double? = null
    )

    fun topPlaces(context: Context, limit: Int = 30): List<PlaceStat> {
        val entries = RouteLogger.readEntries(context, 800)
        if (entries.isEmpty()) return emptyList()

        val stats = mutableListOf<PlaceStat>()

        for (e in entries) {
            val label = e.destination.trim()
            if (label.isBlank()) continue

            val key = TextUtil.normalizeForKey(label)
            val latLng = bestLatLngFromEntry(e)
            val index = findClusterIndex(stats, label, key, latLng)

            // A negative index means no cluster matched, so the entry starts a new stat with count
            // 1.
            if (index < 0) {
                stats += PlaceStat(
                    label = label,
                    key = key,
                    count = 1,
                    lastTimestamp = e.timestamp,
                    lat = latLng?.first,
                    lng = latLng?.second
                )
                continue
            }

            // count is incremented on this object in place, so the copy made below for a longer
            // label keeps the incremented count.
            val current = stats[index]
            current.count++
            if (e.timestamp > current.lastTimestamp) current.lastTimestamp = e.timestamp
            // Coordinates are filled once, from the first merged entry that has them, and are
            // never overwritten later.
            if (current.lat == null && latLng != null) {
                current.lat = latLng.first
                current.lng = latLng.second
            }
            if (label.length > current.label.length) {
                // Prefer a more descriptive label once we merge duplicates.
                stats[index] = current.copy(label = label)
            }
        }

        /**
         * Most visited places come first; ties go to the lexicographically greater timestamp
         * string.
         */
        val sorted = stats.sortedWith(compareByDescending<PlaceStat> { it.count }
            .thenByDescending { it.lastTimestamp })
        return sorted.take(limit)
    }

    fun toDestinationList(stats: List<PlaceStat>): List<String> = stats.map { it.label }

    fun toLatLngMap(stats: List<PlaceStat>): Map<String, Pair<Double, Double>> {
        val map = HashMap<String, Pair<Double, Double>>()
        for (s in stats) {
            // Stats that normalize to the same lowercased key overwrite each other, so the last
            // one with coordinates wins; stats missing either coordinate are left out.
            val key = TextUtil.normalizeForKey(s.label).lowercase(Locale.US)
            if (key.isBlank()) continue
            val lat = s.lat
            val lng = s.lng
            if (lat != null && lng != null) map[key] = Pair(lat, lng)
        }
        return map
    }

    /**
     * For example, count 3 and label Home give "3×  Home".
     */
    fun formatForList(p: PlaceStat): String = "${p.count}×  ${p.label}"

    private fun bestLatLngFromEntry(e: RouteLogger.LogEntry): Pair<Double, Double>? {
        val lat = e.lat
        val lng = e.lng
        // Coordinates stored on the entry take priority; otherwise they are parsed from the
        // destination text, which may yield null.
        return if (lat != null && lng != null) Pair(lat, lng) else GeoUtil.extractLatLng(e.destination)
    }

    private fun findClusterIndex(
        stats: List<PlaceStat>,
        label: String,
        key: String,
        latLng: Pair<Double, Double>?
    ): Int {
        if (stats.isEmpty()) return -1

        // The geographic check runs first over every stat with coordinates and returns the
        // earliest one within 35 metres, not the nearest.
        if (latLng != null) {
            for (i in stats.indices) {
                val s = stats[i]
                val slat = s.lat
                val slng = s.lng
                if (slat == null || slng == null) continue
                if (GeoUtil.haversineMeters(latLng.first, latLng.second, slat, slng) <= 35.0) {
                    return i
                }
            }
        }

        // Text matching only scans the 80 most recently added stats; with 100 stats it checks
        // indices 20 to 99.
        val startFrom = (stats.size - 80).coerceAtLeast(0)
        for (i in startFrom until stats.size) {
            val s = stats[i]
            if (TextUtil.similarityTokens(label, s.label) >= 0.82) return i
            if (key.isNotBlank() && key == s.key) return i
        }
        return -1
    }
}
