/*
 * Turns an incoming Intent into an IncomingRoute. Shared text (ACTION_SEND) is trimmed and kept as
 * a URI only when its scheme is in a fixed set. Any other action takes the Intent's data URI and
 * passes it to UriParser. A null Intent gives an all-empty result.
 */
package com.fenleren.genys.routeguard

import android.content.Intent
import android.net.Uri

object IntentRouteExtractor {
    private fun parsePossibleRouteUri(text: String): Uri? {
        val value = text.trim()
        if (value.isBlank()) return null
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase()
        // The scheme is lowercased, so "HTTPS" matches. A value with no scheme, such as plain
        // "home", has a null scheme and is rejected.
        val accepted = scheme in listOf("http", "https", "geo", "google.navigation", "intent")
        return if (accepted) uri else null
    }

    fun extract(intent: Intent?): IncomingRoute {
        if (intent == null) {
            return IncomingRoute(
                incomingUri = null,
                incomingSnapshot = "",
                sourceHint = null,
                route = null,
            )
        }
        return if (intent.action == Intent.ACTION_SEND) {
            val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
            val textUri = parsePossibleRouteUri(text)
            // If UriParser yields no route, or the text is not an accepted URI, the whole text
            // still becomes the RouteRequest's destination. Only blank text leaves the route null.
            IncomingRoute(
                incomingUri = textUri,
                incomingSnapshot = text,
                sourceHint = "share:text",
                route = textUri?.let { UriParser.extractRoute(it) } ?: text.takeIf { it.isNotBlank() }?.let { RouteRequest(destination = it) },
            )
        } else {
            val uri = intent.data
            IncomingRoute(
                incomingUri = uri,
                incomingSnapshot = uri?.toString() ?: "",
                sourceHint = null,
                route = UriParser.extractRoute(uri),
            )
        }
    }
}
