/*
 * Shows a checkable list of destination strings, taken from the launching intent or from the route
 * log. From the checked rows it either saves a preset of up to ten stops or starts an optimized
 * multi-stop route in Maps. For the route, each chosen label gets coordinates from its own text or
 * from the newest log entry with the same normalized key. RouteOptimizer then orders the stops
 * from the last known location, and Navigator opens the ordered labels. `items` and `list` share
 * row indices because the adapter is built straight from `items`, so every selection lookup relies
 * on that alignment.
 */
package com.fenleren.genys.routeguard

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import kotlin.math.min

class MultiStopActivity : ComponentActivity() {

    companion object {
        const val EXTRA_CANDIDATES = "candidates"
        const val EXTRA_PRESET_NAME = "preset_name"

        @JvmStatic
        fun onSelectAllClick(activity: MultiStopActivity, view: View) {
            // Row index i in `list` is the same index in `items`, so this checks every displayed
            // row.
            for (i in activity.items.indices) activity.list.setItemChecked(i, true)
        }

        @JvmStatic
        fun onSelectNoneClick(activity: MultiStopActivity, view: View) {
            for (i in activity.items.indices) activity.list.setItemChecked(i, false)
        }

        @JvmStatic
        fun onPreviewClick(activity: MultiStopActivity, view: View) {
            activity.runOptimize(preview = true)
        }

        @JvmStatic
        fun onNavigateClick(activity: MultiStopActivity, view: View) {
            activity.runOptimize(preview = false)
        }

        @JvmStatic
        fun onSavePresetClick(activity: MultiStopActivity, view: View) {
            activity.promptSavePreset()
        }
    }

    private lateinit var list: ListView
    /**
     * Set once in onCreate and never reordered, because checked positions in `list` are mapped
     * back to labels through it.
     */
    private var items: List<String> = emptyList()
    /**
     * Comes from the trimmed intent extra and is replaced with the stored name after each
     * successful save. When it is not blank, the title changes and every row is preselected.
     */
    private var presetNameHint: String? = null

    // Newest log entries win: the log is walked from the end and the first coordinates found per key are kept.
    private fun buildLatLngMapFromLog(): Map<String, Pair<Double, Double>> {
        // Reads at most 800 entries, so stops that appear only in older entries get no coordinates
        // from the log.
        val entries = RouteLogger.readEntries(this, 800)
        if (entries.isEmpty()) return emptyMap()
        val map = HashMap<String, Pair<Double, Double>>()
        for (e in entries.asReversed()) {
            val d = e.destination.trim()
            if (d.isBlank()) continue
            val key = TextUtil.normalizeForKey(d)
            if (key.isBlank()) continue
            // The entry's own lat/lng wins. Otherwise the pin URL is parsed, and only after that
            // the destination text itself.
            val ll =
                if (e.lat != null && e.lng != null) Pair(e.lat, e.lng)
                else GeoUtil.extractLatLng(e.pinUrl) ?: GeoUtil.extractLatLng(d)
            if (ll != null && !map.containsKey(key)) map[key] = ll
        }
        return map
    }

    /**
     * Labels come back in list order. With capAtTen and 12 checked rows, only the first ten
     * checked rows are kept.
     */
    private fun collectSelectedStops(capAtTen: Boolean): List<String> {
        val selected = ArrayList<String>()
        for (i in items.indices) {
            if (list.isItemChecked(i)) selected.add(items[i])
        }
        return if (capAtTen) selected.take(10) else selected
    }

    private fun promptSavePreset() {
        val stops = collectSelectedStops(capAtTen = true)
        if (stops.isEmpty()) {
            Toast.makeText(
                this,
                "Selectează măcar o oprire ca să salvezi ruta.",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val nameInput = EditText(this).apply {
            isSingleLine = true
            // A known preset name is offered again, so saving an edited route can reuse it.
            // Otherwise a name is suggested from the stops.
            setText(presetNameHint ?: RouteCollectionsCodec.suggestedPresetName(stops))
            // Puts the cursor at the end of the prefilled name.
            setSelection(text?.length ?: 0)
        }

        AlertDialog.Builder(this)
            .setTitle("Salvează ruta")
            .setView(nameInput)
            .setMessage(
                "RouteGuard salvează până la 10 opriri per preset, ca să se potrivească direct cu Google Maps."
            )
            .setPositiveButton("Salvează") { _, _ ->
                val saved = SavedRouteStore.savePreset(
                    this,
                    nameInput.text?.toString().orEmpty(),
                    stops
                )
                // A null result from savePreset is the only failure signal handled here.
                if (saved == null) {
                    Toast.makeText(
                        this,
                        "N-am reușit să salvez ruta.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Remembered so a second save in the same session starts with the stored name.
                    presetNameHint = saved.name
                    Toast.makeText(
                        this,
                        "Ruta \"${saved.name}\" a fost salvată.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton("Renunță", null)
            .show()
    }

/**
 * Truncates the selection, attaches coordinates, optimizes the order, opens Maps, reports how well
 * coordinates were covered and then closes the activity whatever the outcome.
 */
private fun runOptimize(preview: Boolean) {
        val selected = collectSelectedStops(capAtTen = false)

        if (selected.isEmpty()) {
            Toast.makeText(this, "Selectează măcar una 😄"
                , Toast.LENGTH_SHORT)
                .show()
            return
        }

        // Maps accepts at most 10 stops
        val chosen = if (selected.size > 10) selected.take(10) else selected

        // Rebuilt from the log on every call, so it reflects entries written since the activity
        // opened.
        val latMap = buildLatLngMapFromLog()
        val pts = ArrayList<RouteOptimizer.Point>(chosen.size)
        for (label in chosen) {
            val key = TextUtil.normalizeForKey(label)
            val fromText = GeoUtil.extractLatLng(label)
            // Coordinates embedded in the label beat the log lookup. The key must be normalized
            // the same way as in buildLatLngMapFromLog, or lookups miss.
            val ll = fromText ?: latMap[key]
            // Stops without coordinates are still passed on, with null lat/lng, so none of the
            // chosen labels is dropped.
            pts.add(RouteOptimizer.Point(label = label, lat = ll?.first, lng = ll?.second))
        }

        val start = LocationUtil.getLastKnownLatLng(this)
        val optimizedPts = RouteOptimizer.optimize(pts, start)
        val optimized = ArrayList<String>(optimizedPts.size)
        for (p in optimizedPts) optimized.add(p.label)

        // Navigator returns the launched URL, or a blank string when nothing could be opened.
        val maps = if (preview) Navigator.openMultiStopPreview(this, optimized)
        else Navigator.openMultiStopNavigate(this, optimized)

        if (maps.isBlank()) {
            Toast.makeText(this, "N-am putut deschide Maps.", Toast.LENGTH_SHORT).show()
        } else {
            // Counts the stops that had coordinates before optimizing. For example, 5 stops with 2
            // resolved gives the long hint instead of the OK toast.
            val geoCount = pts.count { it.lat != null && it.lng != null }
            if (geoCount < 3) Toast.makeText(
                this,
                "Am optimizat puțin (coord puține). Pentru super-optimizare, trimite coordonate/pinuri.",
                Toast.LENGTH_LONG
            ).show()
            else Toast.makeText(this, "OK: optimizat ✅", Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multistop)

        val title = findViewById<TextView>(R.id.tvMultiTitle)
        val all = findViewById<Button>(R.id.btnMultiAll)
        val none = findViewById<Button>(R.id.btnMultiNone)
        val previewBtn = findViewById<Button>(R.id.btnMultiOptPreview)
        val startBtn = findViewById<Button>(R.id.btnMultiOptStart)
        val saveBtn = findViewById<Button>(R.id.btnMultiSavePreset)
        list = findViewById(R.id.listMulti)

        // A blank extra is treated like no preset by the isNullOrBlank checks below.
        presetNameHint = intent.getStringExtra(EXTRA_PRESET_NAME)?.trim()

        title.text = if (!presetNameHint.isNullOrBlank()) {
            "Editează ruta: " + presetNameHint
        } else {
            "Selectează opriri (max 10 în Maps)"
        }

        val candidates = intent.getStringArrayListExtra(EXTRA_CANDIDATES)
        items = if (candidates != null) {
            // Entries are trimmed, blanks are dropped and duplicates are removed, keeping the
            // first occurrence. For example, [" A", "A", ""] becomes ["A"].
            candidates.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        } else {
            // Fallback: latest 20 destinations from log
            RouteLogger.readLastDestinations(this, 20)
        }

        // With nothing to list, the screen closes immediately.
        if (items.isEmpty()) {
            Toast.makeText(this, "N-am destinații încă.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, items)

        // preselect first few
        val preselectCount = if (!presetNameHint.isNullOrBlank()) items.size else min(items.size, 6)
        // An edited preset starts fully checked. Otherwise at most 6 rows are checked, so 4 items
        // gives 4 and 15 items gives 6.
        for (i in 0 until preselectCount) list.setItemChecked(i, true)

        all.setOnClickListener(MultiStopClickListener(this, 0))

        none.setOnClickListener(MultiStopClickListener(this, 1))

        previewBtn.setOnClickListener(MultiStopClickListener(this, 2))

        startBtn.setOnClickListener(MultiStopClickListener(this, 3))

        saveBtn.setOnClickListener(MultiStopClickListener(this, 4))
    }
}
