/*
 * Shows a screen where the user checks and edits a destination passed in through intent extras,
 * then previews or starts driving navigation, opens a pin, copies the destination, or cancels.
 * onCreate reads every extra once, fills the views and binds each button to a handler that reads
 * the edited text at click time. Preview and start both go through launchAndLog. That method may
 * store the edit as a learned correction, asks Navigator to open the route, writes a RouteLogger
 * entry and then finishes the activity.
 */
package com.fenleren.genys.routeguard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity

class ConfirmRouteActivity : ComponentActivity() {

    /**
     * Extra keys that callers use when building the intent for this activity; onCreate reads every
     * one of them.
     */
    companion object {
        const val EXTRA_INCOMING_URI = "incoming_uri"
        const val EXTRA_SOURCE = "source"
        const val EXTRA_RAW_DEST = "raw_dest"
        const val EXTRA_CLEAN_DEST = "clean_dest"
        const val EXTRA_CONFIDENCE = "confidence"
        const val EXTRA_PIN_URL = "pin_url"
        const val EXTRA_PREVIEW_ONLY = "preview_only"
        const val EXTRA_ORIGIN = "origin"
        const val EXTRA_WAYPOINTS = "waypoints"
        const val EXTRA_AUTO_PREVIEW_NEAR = "auto_preview_near"

        @JvmStatic
        private fun handlePreview(
            etDest: EditText,
            activity: ConfirmRouteActivity,
            incomingUri: String,
            source: String,
            rawDest: String,
            cleanDest: String,
            confidence: Int,
            origin: String?,
            waypoints: String?
        ) {
            // Reads the field at click time, so edits made after onCreate are what gets launched;
            // a blank result shows a toast and keeps the screen open.
            val dest = etDest.text?.toString()?.trim().orEmpty()
            if (dest.isBlank()) {
                Toast.makeText(activity, "Scrie o destina\u021bie, boss \ud83d\ude04", Toast.LENGTH_SHORT).show()
                return
            }
            activity.launchAndLog(
                incomingUri = incomingUri,
                source = source,
                rawDest = rawDest,
                cleanDest = cleanDest,
                dest = dest,
                confidence = confidence,
                origin = origin,
                waypoints = waypoints,
                previewMode = true,
                statusOk = "CONFIRM_PREVIEW"
            )
        }

        /**
         * Same as handlePreview, except it launches with previewMode false and logs CONFIRM_START
         * on success.
         */
        @JvmStatic
        private fun handleStart(
            etDest: EditText,
            activity: ConfirmRouteActivity,
            incomingUri: String,
            source: String,
            rawDest: String,
            cleanDest: String,
            confidence: Int,
            origin: String?,
            waypoints: String?
        ) {
            val dest = etDest.text?.toString()?.trim().orEmpty()
            if (dest.isBlank()) {
                Toast.makeText(activity, "Scrie o destina\u021bie, boss \ud83d\ude04", Toast.LENGTH_SHORT).show()
                return
            }
            activity.launchAndLog(
                incomingUri = incomingUri,
                source = source,
                rawDest = rawDest,
                cleanDest = cleanDest,
                dest = dest,
                confidence = confidence,
                origin = origin,
                waypoints = waypoints,
                previewMode = false,
                statusOk = "CONFIRM_START"
            )
        }

        @JvmStatic
        private fun handleCopy(etDest: EditText, activity: ConfirmRouteActivity) {
            val dest = etDest.text?.toString()?.trim().orEmpty()
            // Copies the pin link built from the text, or the text itself when that link is blank;
            // unlike preview and start, an empty field is not rejected here.
            val pin = GeoUtil.buildPinUrl(dest, GeoUtil.extractLatLng(dest))
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("RouteGuard pin", if (pin.isNotBlank()) pin else dest))
            Toast.makeText(activity, "Copiat \u2705", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        private fun handleCancel(activity: ConfirmRouteActivity) {
            Toast.makeText(activity, "Anulat.", Toast.LENGTH_SHORT).show()
            // Finishing without calling launchAndLog means no learning, navigation or log entry
            // happens on cancel.
            activity.finish()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm)

        // Missing string extras become empty strings, except origin and waypoints, which stay null
        // and are passed on as they are; confidence defaults to 0.
        val incomingUri = intent.getStringExtra(EXTRA_INCOMING_URI).orEmpty()
        val source = intent.getStringExtra(EXTRA_SOURCE).orEmpty()
        val rawDest = intent.getStringExtra(EXTRA_RAW_DEST).orEmpty()
        val cleanDest = intent.getStringExtra(EXTRA_CLEAN_DEST).orEmpty()
        val confidence = intent.getIntExtra(EXTRA_CONFIDENCE, 0)
        val pinUrl = intent.getStringExtra(EXTRA_PIN_URL).orEmpty()
        val origin = intent.getStringExtra(EXTRA_ORIGIN)
        val waypoints = intent.getStringExtra(EXTRA_WAYPOINTS)
        val previewOnly = intent.getBooleanExtra(EXTRA_PREVIEW_ONLY, false)
        val autoPreviewNear = intent.getBooleanExtra(EXTRA_AUTO_PREVIEW_NEAR, false)

        // Falls back to the raw destination when no cleaned one was passed. This value both
        // prefills the field and is passed on as cleanDest, so learning compares the user's final
        // text against what was shown.
        val defaultClean = cleanDest.ifBlank { rawDest }

        val tvTitle = findViewById<TextView>(R.id.tvConfirmTitle)
        val tvMeta = findViewById<TextView>(R.id.tvConfirmMeta)
        val tvRaw = findViewById<TextView>(R.id.tvConfirmRaw)
        val etDest = findViewById<EditText>(R.id.etConfirmDest)
        val btnPreview = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnConfirmPreview)
        val btnStart = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnConfirmStart)
        val btnPin = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnConfirmPin)
        val btnCopy = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnConfirmCopy)
        val btnCancel = findViewById<com.google.android.material.button.MaterialButton>(R.id.btnConfirmCancel)

        tvTitle.text = "Confirm\u0103 destina\u021bia"
        val meta =
            buildString {
                // Example: confidence 62 with a non-blank source and auto-preview on gives "Scor:
                // 62/100  •  <source>  •  Auto-Preview (aproape)"; the preview-only tag appears
                // only when auto-preview is off.
                append("Scor: ").append(confidence).append("/100")
                if (source.isNotBlank()) append("  \u2022  ").append(source)
                if (autoPreviewNear) append("  \u2022  Auto-Preview (aproape)")
                else if (previewOnly) append("  \u2022  Preview only")
            }
        tvMeta.text = meta
        tvRaw.text = if (rawDest.isNotBlank()) rawDest else "(raw gol)"

        etDest.setText(defaultClean)
        // Puts the cursor at the end of the prefilled text.
        etDest.setSelection(etDest.text?.length ?: 0)

        btnPreview.setOnClickListener {
            handlePreview(etDest, this, incomingUri, source, rawDest, defaultClean, confidence, origin, waypoints)
        }

        btnStart.setOnClickListener {
            handleStart(etDest, this, incomingUri, source, rawDest, defaultClean, confidence, origin, waypoints)
        }

        btnPin.setOnClickListener {
            val dest = etDest.text?.toString()?.trim().orEmpty()
            val pin = GeoUtil.extractLatLng(dest)
            // A pin URL passed in the intent takes precedence; otherwise one is built from the
            // current field text.
            val url = if (pinUrl.isNotBlank()) pinUrl else GeoUtil.buildPinUrl(dest, pin)
            if (url.isBlank()) {
                Toast.makeText(this, "N-am pin link pentru asta \ud83d\ude05", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            try {
                // Restricting the view intent to one package makes startActivity throw if that app
                // is not installed; the catch turns any such failure into a toast.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    setPackage("com.google.android.apps.maps")
                })
            } catch (_: Throwable) {
                Toast.makeText(this, "Nu pot deschide Maps acum.", Toast.LENGTH_SHORT).show()
            }
        }

        btnCopy.setOnClickListener { handleCopy(etDest, this) }

        btnCancel.setOnClickListener { handleCancel(this) }
    }

    private fun launchAndLog(
        incomingUri: String,
        source: String,
        rawDest: String,
        cleanDest: String,
        dest: String,
        confidence: Int,
        origin: String?,
        waypoints: String?,
        previewMode: Boolean,
        statusOk: String
    ) {
        // Learning runs before launching, so a correction is stored even when navigation does not
        // start.
        maybeLearnCorrection(rawDest = rawDest, cleanDest = cleanDest, finalDest = dest)

        val req = RouteRequest(dest, origin, waypoints)
        // The returned string is logged as the launched URI, and a blank result gives the log
        // entry the status FAILED.
        val started = Navigator.openDriving(this, req, previewMode)

        val pin = GeoUtil.extractLatLng(dest)
        val pinUrl = GeoUtil.buildPinUrl(dest, pin)

        // The log stores the final edited text as the clean destination, with coordinates only
        // when GeoUtil found some in it.
        RouteLogger.append(
            this,
            incomingUri = incomingUri,
            source = source,
            rawDestination = rawDest,
            cleanDestination = dest,
            confidencePct = confidence,
            lat = pin?.first,
            lng = pin?.second,
            pinUrl = pinUrl,
            launchedUri = started,
            status = if (started.isNotBlank()) statusOk else "FAILED"
        )

        // The activity finishes after every launch attempt, including failed ones.
        finish()
    }

    private fun maybeLearnCorrection(rawDest: String, cleanDest: String, finalDest: String) {
        // Nothing is learned when learning mode is off; AppSettings defaults that mode to on.
        if (!AppSettings.isLearningMode(this)) return

        var changed = false
        // The learn call comes first in each expression so it still runs when changed is already
        // true; with changed on the left, || would skip it.
        changed = LearnedDestinationStore.learn(this, cleanDest, finalDest) || changed
        // A raw value that looks like a URL is not stored as a key, so only text-like inputs are
        // mapped to the final destination.
        if (!TextUtil.looksLikeUrl(rawDest)) {
            changed = LearnedDestinationStore.learn(this, rawDest, finalDest) || changed
        }
        // One toast covers both mappings and is shown when either learn call reported a change.
        if (changed) {
            Toast.makeText(this, "Am memorat corec\u021bia pentru data viitoare.", Toast.LENGTH_SHORT).show()
        }
    }
}
