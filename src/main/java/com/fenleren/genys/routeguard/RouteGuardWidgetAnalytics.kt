/*
 * Sums up favorites, saved routes and the route log into counts and text labels for a widget.
 * from() works out the counts once, and the three label properties only format those stored values
 * on each read.
 */
package com.fenleren.genys.routeguard

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class RouteGuardWidgetAnalytics(
    val favoriteCount: Int,
    val presetCount: Int,
    val recentPinCount: Int,
    val issueCount: Int,
    val updatedAtLabel: String
) {
    /**
     * For 3 favorites, 2 routes, 7 pins and no issues at 14:05, this gives "F3 • R2 • P7 • 14:05";
     * the "!" part appears only when issueCount is above zero.
     */
    val compactLabel: String
        get() = buildString {
            append("F")
            append(favoriteCount)
            append(" • R")
            append(presetCount)
            append(" • P")
            append(recentPinCount)
            if (issueCount > 0) {
                append(" • !")
                append(issueCount)
            }
            append(" • ")
            append(updatedAtLabel)
        }

    val statusLabel: String
        get() = if (issueCount > 0) {
            "Updated $updatedAtLabel  •  Issues $issueCount"
        } else {
            "Updated $updatedAtLabel"
        }

    val summaryLabel: String
        get() = "Fav $favoriteCount  •  Routes $presetCount  •  Pins $recentPinCount"

    companion object {
        /**
         * 24-hour time with no date, such as 09:05, in the device's default time zone.
         */
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.US)

        fun from(
            favorites: List<FavoritePlace>,
            presets: List<SavedRoutePreset>,
            logEntries: List<RouteLogger.LogEntry>,
            now: Date = Date()
        ): RouteGuardWidgetAnalytics {
            // Reads the log from its end, trimming and lowercasing destinations so "Gara " and
            // "gara" count once, and keeps at most 12 distinct ones, so recentPinCount ranges from
            // 0 to 12.
            val recentPins = logEntries.asReversed()
                .mapNotNull { entry ->
                    entry.destination.trim().takeIf { it.isNotBlank() }?.lowercase(Locale.US)
                }
                .distinct()
                .take(12)
            // Only the last 30 entries are checked, and a FAILED or NO_DESTINATION status in any
            // letter case counts. For example, 5 such entries among the last 30 give issueCount 5.
            val issues = logEntries.takeLast(30).count { entry ->
                entry.status.equals("FAILED", ignoreCase = true) ||
                    entry.status.equals("NO_DESTINATION", ignoreCase = true)
            }
            return RouteGuardWidgetAnalytics(
                favoriteCount = favorites.size,
                presetCount = presets.size,
                recentPinCount = recentPins.size,
                issueCount = issues,
                updatedAtLabel = timeFormat.format(now)
            )
        }
    }
}
