/*
 * Lists saved route presets and lets the user act on one through a dialog: preview or start it in
 * Maps, reopen it in MultiStopActivity, share it as text, pin a launcher shortcut or delete it.
 * onCreate wires the buttons and list, then calls refresh, which reloads presets from
 * SavedRouteStore and rebuilds the adapter. Taps and long presses both lead to showPresetActions,
 * whose delete action calls back into refresh. The presets field must stay in step with the
 * adapter rows so that a list position indexes the right preset.
 */
package com.fenleren.genys.routeguard

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class SavedRoutesActivity : AppCompatActivity() {
    companion object {
        /**
         * Static entry for long presses that reaches the activity's private presets and helpers;
         * it returns true in every case, so the long click is always consumed, even when the
         * position has no preset.
         */
        @JvmStatic
        fun onItemLongClicked(
            activity: SavedRoutesActivity,
            listView: ListView,
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ): Boolean {
            // With no presets, the single hint row has no matching preset, so getOrNull returns
            // null and no dialog opens.
            val preset = activity.presets.getOrNull(position) ?: return true
            activity.showPresetActions(preset) { activity.refresh(listView) }
            return true
        }
    }

    /**
     * Index-aligned with the adapter rows whenever it is non-empty; replaced on every refresh.
     */
    private var presets: List<SavedRoutePreset> = emptyList()

    private fun refresh(list: ListView) {
        presets = SavedRouteStore.readAll(this)
        // An empty store shows one hint row instead of an empty list.
        val rows = if (presets.isEmpty()) {
            listOf("N-ai rute salvate încă. Creează una din Multi-stop.")
        } else {
            presets.map { SavedRouteStore.formatForList(it) }
        }
        // A new adapter is set on each call rather than updating the old one.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    private fun sharePreset(preset: SavedRoutePreset) {
        val preview = Navigator.buildMultiStopUrl(this, preset.stops, true)
        val text = buildString {
            append("RouteGuard preset: ").append(preset.name).append("\n\n")
            // Stops are numbered from 1, so ["A", "B"] gives "1. A" and "2. B" on separate lines.
            preset.stops.forEachIndexed { index, stop ->
                append(index + 1).append(". ").append(stop).append('\n')
            }
            // The Maps link is appended only when a non-blank one was built.
            if (preview.isNotBlank()) {
                append("\nPreview Maps:\n").append(preview)
            }
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "RouteGuard — ${preset.name}")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(intent, "Trimite"))
    }

    private fun showPresetActions(preset: SavedRoutePreset, onRefresh: () -> Unit) {
        // The when below matches on the index into this array, so reordering these labels means
        // reordering its branches too.
        val options = arrayOf<CharSequence>("Preview", "Start", "Optimize/Edit", "Share route", "Pin shortcut", "Șterge")
        val builder = AlertDialog.Builder(this)
        builder.setTitle(preset.name)
        builder.setItems(options, DialogInterface.OnClickListener { _, which ->
            when (which) {
                0 -> {
                    val msg = Navigator.openMultiStopPreview(this, preset.stops)
                    // A blank result from Navigator is treated as failure to open Maps.
                    if (msg.isBlank()) Toast.makeText(this, "N-am putut deschide Maps.", Toast.LENGTH_SHORT).show()
                }

                1 -> {
                    val msg = Navigator.openMultiStopNavigate(this, preset.stops)
                    if (msg.isBlank()) Toast.makeText(this, "N-am putut deschide Maps.", Toast.LENGTH_SHORT).show()
                }

                2 -> {
                    startActivity(Intent(this, MultiStopActivity::class.java).apply {
                        // Editing sends the stops as candidates plus the preset name, while the
                        // create button below sends candidates only.
                        putStringArrayListExtra("candidates", ArrayList(preset.stops))
                        putExtra("preset_name", preset.name)
                    })
                }

                3 -> sharePreset(preset)

                4 -> {
                    val msg = if (RouteGuardLauncherShortcuts.requestPinnedPresetShortcut(this, preset)) {
                        "Shortcut-ul a fost trimis spre launcher."
                    } else {
                        "Launcher-ul nu acceptă pin shortcut."
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }

                5 -> {
                    val msg = if (SavedRouteStore.delete(this, preset.id)) {
                        "Ruta salvată a fost ștearsă."
                    } else {
                        "N-am reușit să șterg ruta."
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    // The list is reloaded whether or not the delete succeeded.
                    onRefresh()
                }
            }
        })
        // A null listener means the button only dismisses the dialog.
        builder.setNegativeButton("Închide", null)
        builder.create().show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_saved_routes)

        val title = findViewById<TextView>(R.id.tvSavedRoutesTitle)
        val refresh = findViewById<Button>(R.id.btnSavedRoutesRefresh)
        val create = findViewById<Button>(R.id.btnSavedRoutesCreate)
        val list = findViewById<ListView>(R.id.listSavedRoutes)

        title.text = "Saved routes"
        // Manual reload of the file; the list does not update on its own apart from after a
        // delete.
        refresh.setOnClickListener { refresh(list) }
        create.setOnClickListener {
            // Seeds a new route with up to 20 destinations from RouteLogger; with none, nothing is
            // opened.
            val destinations = RouteLogger.readLastDestinations(this, 20)
            if (destinations.isEmpty()) {
                Toast.makeText(this, "N-am destinații în log încă.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(this, MultiStopActivity::class.java).apply {
                putStringArrayListExtra("candidates", ArrayList(destinations))
            })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            val preset = presets.getOrNull(position) ?: return@setOnItemClickListener
            showPresetActions(preset) { refresh(list) }
        }
        list.setOnItemLongClickListener(ListLongClickListener(this, list, 2))
        // Fills presets and the list once at startup, after the listeners are attached.
        refresh(list)
    }
}
