/*
 * Packs a list of route stops into one pipe-separated string and unpacks it again, builds short
 * display names for places and routes, and escapes CSV fields. Each stop is URL-encoded before
 * joining, so a '|' inside a stop cannot split the list.
 */
package com.fenleren.genys.routeguard

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object RouteCollectionsCodec {
    fun encodeStops(stops: List<String>): String =
        stops.map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString("|") { URLEncoder.encode(it, StandardCharsets.UTF_8.name()) }

    fun decodeStops(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        return raw.split('|')
            .mapNotNull { token ->
                val decoded = runCatching {
                    URLDecoder.decode(token, StandardCharsets.UTF_8.name())
                }.getOrNull()
                // Tokens that fail to decode, or that are blank once trimmed, are dropped rather
                // than failing the whole list.
                decoded?.trim()?.ifBlank { null }
            }
    }

    fun shortLabel(raw: String, maxLength: Int = 26): String {
        val cleaned = raw.trim()
        if (cleaned.isBlank()) return "Ruta mea"
        // Keeps only the text before the first comma; if that part is blank, as with ", Center",
        // the whole trimmed text is used.
        val compact = cleaned.substringBefore(',').trim().ifBlank { cleaned }
        // With maxLength 18, a 25-character name keeps its first 15 characters, minus trailing
        // spaces, plus "...", so the result is at most 18 long.
        return if (compact.length <= maxLength) compact else compact.take(maxLength - 3).trimEnd() + "..."
    }

    fun suggestedPresetName(stops: List<String>): String {
        val cleaned = stops.map { it.trim() }.filter { it.isNotBlank() }
        if (cleaned.isEmpty()) return "Ruta mea"
        if (cleaned.size == 1) return shortLabel(cleaned.first())
        return "${shortLabel(cleaned.first(), 18)} -> ${shortLabel(cleaned.last(), 18)}"
    }

    fun writeCsvRow(fields: List<String>): String =
        fields.joinToString(",") { csvEscape(it) }

    fun csvEscape(s: String): String {
        val needsQuotes = s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")
        // Inner quotes are doubled even when the field is left unquoted.
        val escaped = s.replace("\"", "\"\"")
        return if (needsQuotes) "\"$escaped\"" else escaped
    }
}
