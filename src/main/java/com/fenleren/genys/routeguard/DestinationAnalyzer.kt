/*
 * Normalizes a shared or typed destination into a cleaned query, optional coordinates, a pin URL
 * and a 0..100 confidence score. analyze runs its steps in a fixed order: it keeps the first line,
 * pulls a query out of URLs, trims whitespace and quotes, and extracts parameters from geo: or
 * google.navigation: strings. It then detects plus codes and coordinates, and falls back to the
 * raw text if cleaning left too little. Each step adds a string flag to one set, which
 * computeConfidence later reads. Apart from the compiled regex, no state is kept between calls.
 */
package com.fenleren.genys.routeguard

import android.net.Uri

object DestinationAnalyzer {

    /**
     * flags names the processing steps that fired, such as "plus_code" or
     * "too_short_fallback_raw", so callers can see how cleaned was reached.
     */
    data class Result(
        val source: String,
        val raw: String,
        val cleaned: String,
        val confidence: Int,
        val latLng: Pair<Double, Double>?,
        val pinUrl: String,
        val flags: Set<String>
    )

    /**
     * Only whether a match exists is used; the matched code is not kept or returned.
     */
    private val plusCodeRegex =
        Regex("[23456789CFGHJMPQRVWX]{4,8}\\+[23456789CFGHJMPQRVWX]{2,3}", RegexOption.IGNORE_CASE)

    fun analyze(uri: Uri?, rawInput: String?, sourceHint: String? = null): Result {
        val source = buildSource(uri, sourceHint)
        val raw = rawInput?.trim().orEmpty()
        val flags = mutableSetOf<String>()

        var text = raw
            .replace("\u00A0", " ")
            .trim()

        if (text.contains('\n')) {
            text = text.substringBefore('\n').trim()
            flags += "newline_trim"
        }

        if (TextUtil.looksLikeUrl(text)) {
            flags += "looks_like_url"
            // text is replaced only when a destination-like parameter is non-blank; otherwise the
            // whole URL stays and the URL penalty still applies.
            tryExtractQueryFromUrl(text)?.let { q -> text = q }
        }

        /**
         * Only spaces, double quotes, single quotes and tabs are stripped from the ends.
         */
        text = text.replace(Regex("\\s+"), " ").trim(' ', '"', '\'', '\t')

        if (text.startsWith("geo:", ignoreCase = true) || text.startsWith("google.navigation:", ignoreCase = true)) {
            val extracted = tryExtractFromOpaqueString(text)
            if (!extracted.isNullOrBlank()) {
                flags += "opaque_extracted"
                text = extracted
            }
        }

        val plus = plusCodeRegex.find(text)?.value
        if (!plus.isNullOrBlank()) {
            flags += "plus_code"
        }

        val parsed = GeoUtil.extractBestLatLng(text)
        if (parsed?.swapped == true) flags += "latlng_swapped"
        val latLng = parsed?.let { Pair(it.lat, it.lng) }
        if (latLng != null) flags += "latlng"

        /**
         * Example: cleaned "a b" (3 chars) with a 20-char raw gives 20 > 13, so raw is restored;
         * latLng and plus code found earlier are still kept.
         */
        if (text.length < 6 && raw.length > text.length + 10) {
            flags += "too_short_fallback_raw"
            text = raw
        }

        val confidence = computeConfidence(
            raw = raw,
            cleaned = text,
            hasLatLng = latLng != null,
            hasPlusCode = plus != null,
            flags = flags
        )

        val pinUrl = GeoUtil.buildPinUrl(text, latLng)
        return Result(
            source = source,
            raw = raw,
            cleaned = text,
            confidence = confidence,
            latLng = latLng,
            pinUrl = pinUrl,
            flags = flags
        )
    }

    private fun buildSource(uri: Uri?, hint: String?): String {
        val h = hint?.trim().orEmpty()
        if (h.isNotBlank()) return h
        if (uri == null) return "unknown"
        // For an opaque URI such as geo:0,0?q=x the host is null, so the source is just "geo".
        val host = (uri.host ?: "").lowercase(java.util.Locale.US)
        val scheme = uri.scheme?.lowercase(java.util.Locale.US)
        val parts = listOf(scheme.orEmpty(), host).filter { it.isNotBlank() }
        return parts.joinToString(":").ifBlank { "unknown" }
    }

    // Heuristic score in 0..100 for how usable the cleaned destination is
    private fun computeConfidence(
        raw: String,
        cleaned: String,
        hasLatLng: Boolean,
        hasPlusCode: Boolean,
        flags: Set<String>
    ): Int {
        if (cleaned.isBlank()) return 0

        // Example: coordinates plus a 30-char address with comma and digit give 50+35+18+10 = 113,
        // clamped to 100.
        var score = 50
        if (hasLatLng) score += 35
        if (hasPlusCode) score += 20
        if (looksLikeAddress(cleaned)) score += 18
        if (cleaned.length in 10..120) score += 10

        if (flags.contains("looks_like_url")) score -= 35
        if (cleaned.count { it == '=' || it == '&' || it == '?' } >= 3) score -= 25
        if (cleaned.length < 6) score -= 25
        // Penalizes cleaning that changed the length by 35 or more characters, in either
        // direction.
        if (kotlin.math.abs(cleaned.length - raw.length) >= 35) score -= 8

        return score.coerceIn(0, 100)
    }

    private fun looksLikeAddress(text: String): Boolean {
        val lower = text.lowercase(java.util.Locale.US)
        val hasDigit = lower.any { it.isDigit() }
        val hasComma = lower.contains(',')
        val hasKeyword = listOf("str", "strada", "bd", "bulevard", "aleea", "alee", "nr").any { k ->
            lower.contains("$k ") || lower.contains("$k.")
        }
        // Keywords count only when followed by a space or dot, so "nr." or "str " also match
        // inside longer words.
        return hasKeyword || (hasComma && hasDigit) || (hasDigit && lower.length > 12)
    }

    private fun tryExtractFromOpaqueString(text: String): String? {
        val parts = text.split('&')
        for (p in parts) {
            val eq = p.indexOf('=')
            // Skips pieces with no '=' or an empty key. The first key loses the scheme and the part
            // before '?'; key matching is exact and case-sensitive.
            if (eq <= 0) continue
            val k = p.substring(0, eq).substringAfterLast('?').substringAfterLast(':')
            val v = p.substring(eq + 1)
            val decoded = Uri.decode(v)
            // The first matching key in '&' order wins; a blank decoded value moves on to the next
            // piece.
            if (k == "destination" || k == "q" || k == "daddr") {
                if (decoded.isNotBlank()) return decoded
            }
        }
        return null
    }

    private fun tryExtractQueryFromUrl(text: String): String? {
        return try {
            val uri = Uri.parse(text)
            val q = uri.getQueryParameter("q") ?: uri.getQueryParameter("query")
            val dest = uri.getQueryParameter("destination") ?: uri.getQueryParameter("daddr")
            val place = uri.getQueryParameter("place")
            // Preference order is destination, then daddr, then q, then query, then place.
            val out = listOf(dest, q, place).firstOrNull { !it.isNullOrBlank() }
            out?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            // Any parse failure yields null, so the caller keeps the text unchanged.
            null
        }
    }
}
