/*
 * Handles an incoming route intent. It extracts the request and logs and exits when no destination
 * is found. Otherwise it cleans the destination and may replace it with a learned rule. It then
 * either hands the result to ConfirmRouteActivity or opens driving navigation. AppSettings decides
 * learning, confirmation threshold and preview behavior. Every path ends in finish(), and each
 * path that does not go to confirmation writes one RouteLogger entry.
 */
package com.fenleren.genys.routeguard

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity

class RouterActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val extracted = IntentRouteExtractor.extract(intent)
        val data = extracted.incomingUri
        val routeRequest = extracted.route

        // A blank destination counts as missing; the log row gets empty texts, confidence 0 and no
        // coordinates.
        if (routeRequest == null || routeRequest.destination.isBlank()) {
            val source = extracted.sourceHint
            RouteLogger.append(
                this,
                extracted.incomingSnapshot,
                source ?: "unknown",
                "",
                "",
                0,
                null,
                null,
                "",
                "",
                "NO_DESTINATION"
            )
            finish()
            return
        }

        Toast.makeText(this, "RouteGuard: interceptat ✅", Toast.LENGTH_SHORT).show()

        // Build final destination string.
        var analysis = DestinationAnalyzer.analyze(data, routeRequest.destination, extracted.sourceHint)

        // Outside learning mode no lookup is made, so learned stays null and confirmation remains
        // possible.
        val learned = if (AppSettings.isLearningMode(this)) {
            LearnedDestinationStore.resolve(this, analysis.cleaned, analysis.raw)
        } else {
            null
        }
        val learnedDest = learned?.destination?.trim().orEmpty()
        // A learned destination overrides the cleaned text with confidence 100, re-derived
        // coordinates and pin URL, and a learned_rule flag.
        if (learnedDest.isNotBlank()) {
            val learnedLatLng = GeoUtil.extractLatLng(learnedDest)
            analysis = analysis.copy(
                cleaned = learnedDest,
                confidence = 100,
                latLng = learnedLatLng,
                pinUrl = GeoUtil.buildPinUrl(learnedDest, learnedLatLng),
                flags = analysis.flags + "learned_rule"
            )
        }

        val confidenceThreshold = AppSettings.confidenceThreshold(this)

        val confirmLowConfidence = AppSettings.isConfirmLowConfidence(this)
        // Any non-null lookup result skips confirmation, even one whose destination is blank.
        // Otherwise confirmation is asked when confidence is below the threshold, coordinates were
        // flagged as swapped, or raw and cleaned texts share too little: a similarity of 0.5
        // triggers it, 0.6 does not.
        val needsConfirmation = learned == null && confirmLowConfidence && (
            analysis.confidence < confidenceThreshold ||
            analysis.flags.any { it == "latlng_swapped" } ||
            (analysis.raw.isNotBlank() && analysis.cleaned.isNotBlank() &&
                TextUtil.similarityTokens(analysis.raw, analysis.cleaned) < 0.55)
        )

        val previewOnly = AppSettings.isPreviewOnly(this)
        // Near-preview needs the setting, analysed coordinates and a last known location within
        // nearMeters of the target; any missing piece yields false.
        val autoPreviewNear = AppSettings.isAutoPreviewNear(this) && (analysis.latLng?.let { target ->
            val current = LocationUtil.getLastKnownLatLng(this)
            if (current == null) false else {
                val meters = GeoUtil.haversineMeters(current.first, current.second, target.first, target.second)
                meters <= AppSettings.nearMeters(this)
            }
        } ?: false)
        val openInPreview = previewOnly || autoPreviewNear

        val effectiveRoute = routeRequest.copy(destination = analysis.cleaned)
        if (needsConfirmation) {
            val intent = android.content.Intent(this, ConfirmRouteActivity::class.java)
            intent.putExtra("incoming_uri", data?.toString() ?: "")
            intent.putExtra("source", analysis.source)
            intent.putExtra("raw_dest", analysis.raw)
            intent.putExtra("clean_dest", analysis.cleaned)
            intent.putExtra("confidence", analysis.confidence)
            intent.putExtra("pin_url", analysis.pinUrl)
            intent.putExtra("origin", effectiveRoute.origin)
            intent.putExtra("waypoints", effectiveRoute.waypoints)
            intent.putExtra("preview_only", openInPreview)
            intent.putExtra("auto_preview_near", autoPreviewNear)
            startActivity(intent)
            finish()
            return
        }

        // openDriving returns a string that is logged as is; a blank one marks the entry FAILED.
        val success = Navigator.openDriving(this, effectiveRoute, openInPreview)
        RouteLogger.append(
            this,
            extracted.incomingSnapshot,
            analysis.source,
            analysis.raw,
            analysis.cleaned,
            analysis.confidence,
            analysis.latLng?.first,
            analysis.latLng?.second,
            analysis.pinUrl,
            success,
            if (success.isBlank()) "FAILED" else if (learned != null) "OK_LEARNED" else "OK"
        )
        finish()
    }
}
