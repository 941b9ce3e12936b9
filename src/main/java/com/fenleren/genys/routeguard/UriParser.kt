/*
 * Pulls a destination, with optional origin and waypoints, out of a link URI. extractRoute first
 * unwraps an intent: scheme URI into its data or browser fallback URI and recurses on that. It
 * then sends hierarchical URIs to extractFromNonOpaque and opaque ones to extractFromOpaque. The
 * hierarchical path tries named query parameters, then path segments after a dir segment, then the
 * last segment, and finally the whole URI text, so it never returns null. The opaque path returns
 * null only when the scheme-specific part is missing or blank.
 */
package com.fenleren.genys.routeguard

import android.content.Intent
import android.net.Uri

object UriParser {

    fun extractRoute(uri: Uri?): RouteRequest? {
        if (uri == null) return null

        if (uri.scheme.equals("intent", ignoreCase = true)) {
            // If unwrapping throws or yields no URI, the intent: URI itself falls through to the
            // opaque and hierarchical handling below.
            parseIntentScheme(uri)?.let { return extractRoute(it) }
        }

        if (!uri.isOpaque) {
            return extractFromNonOpaque(uri)
        }

        return extractFromOpaque(uri)
    }

    private fun extractFromNonOpaque(uri: Uri): RouteRequest {
        val destination = firstNonBlank(
            uri.getQueryParameter("destination"),
            uri.getQueryParameter("daddr"),
            uri.getQueryParameter(""),
            uri.getQueryParameter("query")
        )
        val origin = firstNonBlank(
            uri.getQueryParameter("origin"),
            uri.getQueryParameter("saddr")
        )
        val waypoints = firstNonBlank(
            uri.getQueryParameter("waypoints"),
            uri.getQueryParameter("via")
        )

        // Query origin and waypoints are kept with a query destination; the dir branch below swaps
        // in the path origin but still keeps query waypoints.
        if (!destination.isNullOrBlank()) {
            return RouteRequest(destination, origin, waypoints)
        }

        val segments = uri.pathSegments ?: emptyList()
        val dirIndex = segments.indexOfFirst { it.equals("dir", ignoreCase = true) }
        if (dirIndex >= 0) {
            // For /maps/dir/Home/Mid/Work the tail is [Home, Mid, Work]: Work becomes the
            // destination, Home the origin, and Mid is dropped; a single segment gives no origin.
            val tail = segments.drop(dirIndex + 1).filter { it.isNotBlank() }
            if (tail.isNotEmpty()) {
                val destSegment = tail.last()
                val originSegment = tail.dropLast(1).firstOrNull()
                val dest = sanitizePathToken(destSegment)
                val orig = originSegment?.let { sanitizePathToken(it) }
                if (dest.isNotBlank()) {
                    return RouteRequest(dest, orig, waypoints)
                }
            }
        }

        // Reached when there is no dir segment or its tail is empty or sanitizes to blank; for a
        // path ending in dir, the text dir itself becomes the destination.
        val fallback = segments.lastOrNull()?.let { sanitizePathToken(it) }
        if (!fallback.isNullOrBlank()) {
            return RouteRequest(fallback, origin, waypoints)
        }

        // Last resort: the full URI text becomes the destination.
        return RouteRequest(uri.toString(), origin, waypoints)
    }

    private fun extractFromOpaque(uri: Uri): RouteRequest? {
        val ssp = uri.schemeSpecificPart ?: return null
        // With no question mark, substringAfter returns its default, so the whole scheme-specific
        // part is parsed as a query.
        val query = ssp.substringAfter('?', ssp)
        val parsed = parseQuery(query)
        val destination = firstNonBlank(
            parsed[""],
            parsed["destination"],
            parsed["daddr"]
        )
        if (!destination.isNullOrBlank()) return RouteRequest(destination)
        if (ssp.isNotBlank()) return RouteRequest(ssp)
        return null
    }

    private fun parseQuery(query: String): Map<String, String> {
        if (query.isBlank()) return emptyMap()
        return query.split(*charArrayOf())
            .mapNotNull { part ->
                val idx = part.indexOf('=')
                // Parts with no equals sign or an empty key are dropped; the value keeps any
                // further equals signs, and for duplicate keys toMap keeps the last one.
                if (idx <= 0) return@mapNotNull null
                val k = part.substring(0, idx)
                val v = part.substring(idx + 1)
                // Plus signs become spaces before percent-decoding, matching form encoding.
                k to Uri.decode(v.replace('+', ' '))
            }
            .toMap()
    }

    private fun sanitizePathToken(token: String): String {
        return Uri.decode(
            token
                .substringBefore("@")
                .substringBefore("data=")
                .replace('+', ' ')
                .trim()
        )
    }

    private fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    private fun parseIntentScheme(uri: Uri): Uri? {
        return runCatching {
            val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
            // The intent's data is preferred; otherwise the fallback URL extra is tried under both
            // names, and any parse exception becomes null through runCatching.
            intent.data ?: intent.getStringExtra("browser_fallback_url")
                ?.let(Uri::parse)
                ?: intent.getStringExtra("S.browser_fallback_url")
                    ?.let(Uri::parse)
        }.getOrNull()
    }
}
