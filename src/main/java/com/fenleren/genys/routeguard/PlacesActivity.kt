/*
 * Shows the most frequent destinations from PlaceIndex as a list and offers navigation, pinning,
 * sharing, favorites and multi-stop actions for them. fillList reloads the places field and the
 * adapter rows together, so a row position maps directly to an entry in places, and every handler
 * looks places up by that position. Tapping a row opens driving directions, and a long press opens
 * an action dialog. The refresh button rebuilds the list, while the other two buttons go through
 * PlacesClickListener. The companion functions take the activity as a parameter and reach its
 * private places, fillList, openPin and shareText.
 */
package com.fenleren.genys.routeguard

import android.content.Intent
import android.net.Uri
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

class PlacesActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun onPlaceLongClick(
            activity: PlacesActivity,
            listView: ListView,
            parent: AdapterView<*>?,
            view: View?,
            pos: Int,
            id: Long
        ): Boolean {
            // An out-of-range position still returns true, which consumes the long press without
            // showing a dialog.
            val p = activity.places.getOrNull(pos) ?: return true
            val dest = p.label
            // Stored coordinates are used when both are present; otherwise they are parsed from
            // the label, and the pin URL is built from whichever result is available.
            val latlng = if (p.lat != null && p.lng != null) Pair(p.lat!!, p.lng!!) else GeoUtil.extractLatLng(dest)
            val pinUrl = GeoUtil.buildPinUrl(dest, latlng)

            // Favorite status is read when the dialog opens, so the toggle label reflects the
            // state at that moment.
            val favLabel = if (FavoriteStore.isFavorite(activity, dest)) "Remove favorite" else "Add favorite"
            val title = "${p.count}×  ${p.label}"
            val options = arrayOf(
                "Preview",
                "Start",
                "Pin",
                "Optimize (doar cu ăsta)",
                "Share pin link",
                favLabel
            )
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(options) { _, which ->
                    when (which) {
                        // Preview passes true, and Start passes false for the same request.
                        0 -> Navigator.openDriving(activity, RouteRequest(dest), true)
                        1 -> Navigator.openDriving(activity, RouteRequest(dest), false)
                        2 -> activity.openPin(pinUrl)
                        // Launches the multi-stop screen with this single destination as its only
                        // candidate.
                        3 -> {
                            val intent = Intent(activity, MultiStopActivity::class.java)
                            intent.putStringArrayListExtra("candidates", ArrayList(listOf(dest)))
                            activity.startActivity(intent)
                        }
                        4 -> activity.shareText(pinUrl)
                        5 -> {
                            // A null result means the toggle failed; on success the list is
                            // rebuilt so the star marker updates.
                            val now = FavoriteStore.toggle(activity, p.label, dest)
                            if (now == null) {
                                Toast.makeText(activity, "N-am reușit să actualizez favoritele.", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(activity, if (now.added) "Adăugat la favorite." else "Scos din favorite.", Toast.LENGTH_SHORT).show()
                                activity.fillList(listView)
                            }
                        }
                    }
                }
                .setNegativeButton("Închide", null)
                .show()
            return true
        }

        @JvmStatic
        fun openFavorites(activity: PlacesActivity, v: View) {
            activity.startActivity(Intent(activity, FavoritesActivity::class.java))
        }

        @JvmStatic
        fun openMultiStop(activity: PlacesActivity, v: View) {
            // Follows the current ranking, so the 25 highest-ranked labels become candidates.
            val dests = PlaceIndex.toDestinationList(activity.places).take(25)
            if (dests.isEmpty()) {
                Toast.makeText(activity, "N-am destinații încă.", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(activity, MultiStopActivity::class.java)
            intent.putStringArrayListExtra("candidates", ArrayList(dests))
            activity.startActivity(intent)
        }
    }

    /**
     * Kept in the same order as the adapter rows built in fillList; the handlers index it by list
     * position.
     */
    private var places: List<PlaceIndex.PlaceStat> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_places)

        val tvTitle = findViewById<TextView>(R.id.tvPlacesTitle)
        val btnRefresh = findViewById<Button>(R.id.btnPlacesRefresh)
        val btnOptimize = findViewById<Button>(R.id.btnPlacesOptimize)
        val btnFavorites = findViewById<Button>(R.id.btnPlacesFavorites)
        val list = findViewById<ListView>(R.id.listPlaces)

        tvTitle.text = "Top locuri (dedup + smart)"

        btnRefresh.setOnClickListener { fillList(list) }
        btnFavorites.setOnClickListener(PlacesClickListener(this, 0))
        btnOptimize.setOnClickListener(PlacesClickListener(this, 1))

        list.setOnItemClickListener { _, _, pos, _ ->
            val p = places.getOrNull(pos) ?: return@setOnItemClickListener
            val destination = p.label
            // The user setting decides between preview and starting navigation, and a blank return
            // from openDriving is treated as failure.
            val previewOnly = AppSettings.isPreviewOnly(this)
            val opened = Navigator.openDriving(this, RouteRequest(destination), previewOnly)
            if (opened.isBlank()) Toast.makeText(this, "N-am putut deschide Maps.", Toast.LENGTH_SHORT).show()
        }

        list.setOnItemLongClickListener(ListLongClickListener(this, list, 1))

        fillList(list)
    }

    private fun fillList(list: ListView) {
        // Recomputes from the log on each call and keeps up to 40 places.
        places = PlaceIndex.topPlaces(this, limit = 40)
        val fav = FavoriteStore.favoriteKeys(this)
        val rows = places.map {
            val base = PlaceIndex.formatForList(it)
            // Rows whose trimmed, normalized label is among the favorite keys get a star prefix.
            val key = TextUtil.normalizeForKey(it.label).trim()
            if (fav.contains(key)) "★  $base" else base
        }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    private fun openPin(pinUrl: String) {
        // A blank URL is reported with a toast instead of being launched.
        if (pinUrl.isBlank()) {
            Toast.makeText(this, "N-am pin link.", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(pinUrl))
            // Restricting the intent to the Maps package makes startActivity throw when no
            // matching activity exists, and the catch turns that into a toast.
            i.setPackage("com.google.android.apps.maps")
            startActivity(i)
        } catch (_: Throwable) {
            Toast.makeText(this, "Nu pot deschide Maps.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun shareText(text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(Intent.createChooser(intent, "Trimite"))
    }
}
