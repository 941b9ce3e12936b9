/*
 * Lists the stored favorites and offers per-place actions through a dialog. refreshList reloads
 * the rows from FavoriteStore into the favorites field and a fresh adapter. The click and
 * long-click handlers both look up the tapped position in that field, so the field and the list
 * must be refreshed together. The dialog opens driving, maps, share and launcher-shortcut actions.
 * Its delete action writes through FavoriteStore and then calls back to refresh the list.
 */
package com.fenleren.genys.routeguard

import android.content.DialogInterface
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

class FavoritesActivity : AppCompatActivity() {
    companion object {
        /**
         * This long-press handler can be reached from a static context. It can use the private
         * favorites field and the dialog because it sits in the class's companion. It returns true
         * even when the position has no place, so the long press is consumed either way.
         */
        @JvmStatic
        fun onFavoriteItemLongClick(
            activity: FavoritesActivity,
            listView: ListView,
            parent: AdapterView<*>?,
            view: View?,
            pos: Int,
            id: Long,
        ): Boolean {
            val place = activity.favorites.getOrNull(pos) ?: return true
            activity.showFavoriteActions(place) { activity.refreshList(listView) }
            return true
        }
    }

    /**
     * Mirrors the rows last shown, so a list position indexes directly into it. It stays empty
     * while the placeholder row is shown, which makes taps on that row do nothing.
     */
    private var favorites = emptyList<FavoritePlace>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        val tvTitle = findViewById<TextView>(R.id.tvFavoritesTitle)
        val btnRefresh = findViewById<Button>(R.id.btnFavoritesRefresh)
        val btnBrowse = findViewById<Button>(R.id.btnFavoritesBrowse)
        val list = findViewById<ListView>(R.id.listFavorites)

        tvTitle.text = "Favorite places"

        btnRefresh.setOnClickListener { refreshList(list) }
        btnBrowse.setOnClickListener { onPlacesClick() }

        list.setOnItemClickListener { _: AdapterView<*>?, _: View?, pos: Int, _ ->
            val place = favorites.getOrNull(pos) ?: return@setOnItemClickListener
            showFavoriteActions(place) { refreshList(list) }
        }

        list.setOnItemLongClickListener(ListLongClickListener(this, list, 0))

        // Loads the list once on creation. Later loads happen only on the refresh button or after
        // a delete.
        refreshList(list)
    }

    private fun onPlacesClick() {
        startActivity(Intent(this@FavoritesActivity, PlacesActivity::class.java))
    }

    /**
     * Rereads the file on each call and replaces the adapter rather than updating it, so the shown
     * rows and the favorites field come from the same read.
     */
    private fun refreshList(list: ListView) {
        favorites = FavoriteStore.readAll(this@FavoritesActivity)

        val rows =
            if (favorites.isEmpty()) {
                listOf("N-ai favorite încă. Adaugă din Top locuri.")
            } else {
                favorites.map {
                    FavoriteStore.formatForList(it)
                }
            }

        list.adapter =
            ArrayAdapter(
                this@FavoritesActivity,
                android.R.layout.simple_list_item_1,
                rows,
            )
    }

    private fun showFavoriteActions(
        place: FavoritePlace,
        onChanged: () -> Unit,
    ) {
        AlertDialog.Builder(this@FavoritesActivity)
            .apply {
                setTitle(place.label)
                // The handler's which index follows this array's order, so reordering the labels
                // means renumbering the cases below.
                setItems(
                    arrayOf(
                        "Preview",
                        "Start",
                        "Pin",
                        "Share pin link",
                        "Pin shortcut",
                        "Șterge favorite",
                    ),
                    DialogInterface.OnClickListener { _, which ->
                        when (which) {
                            0 -> {
                                // Preview and Start differ only in the preview flag passed to
                                // Navigator.openDriving.
                                Navigator.openDriving(
                                    this@FavoritesActivity,
                                    com.fenleren.genys.routeguard
                                        .RouteRequest(place.destination),
                                    preview = true,
                                )
                            }

                            1 -> {
                                Navigator.openDriving(
                                    this@FavoritesActivity,
                                    com.fenleren.genys.routeguard
                                        .RouteRequest(place.destination),
                                    preview = false,
                                )
                            }

                            2 -> {
                                openPin(place.pinUrl)
                            }

                            3 -> {
                                // Shares the destination text when no pin link is stored.
                                shareText(
                                    place.pinUrl.ifBlank {
                                        place.destination
                                    },
                                )
                            }

                            4 -> {
                                // The toast reports whether the launcher accepted the pin request,
                                // as returned by the shortcut helper.
                                val pinned =
                                    RouteGuardLauncherShortcuts.requestPinnedFavoriteShortcut(
                                        this@FavoritesActivity,
                                        place,
                                    )

                                Toast
                                    .makeText(
                                        this@FavoritesActivity,
                                        if (pinned) {
                                            "Shortcut-ul a fost trimis spre launcher."
                                        } else {
                                            "Launcher-ul nu acceptă pin shortcut."
                                        },
                                        Toast.LENGTH_SHORT,
                                    ).show()
                            }

                            5 -> {
                                // Deletes by the stored key rather than deriving a key from the
                                // destination again, so rows whose key came from the file still
                                // match.
                                val ok = FavoriteStore.removeByKey(this@FavoritesActivity, place.key)

                                Toast
                                    .makeText(
                                        this@FavoritesActivity,
                                        if (ok) {
                                            "Scos din favorite."
                                        } else {
                                            "N-am reușit să-l scot din favorite."
                                        },
                                        Toast.LENGTH_SHORT,
                                    ).show()

                                // The list is refreshed even when removal failed, so it shows
                                // whatever the file now holds.
                                onChanged()
                            }
                        }
                    },
                )
                // Closing takes no action beyond dismissing the dialog.
                setNegativeButton("Închide", null)
            }.create()
            .show()
    }

    private fun openPin(url: String) {
        // A blank link stops here with a message rather than launching an empty view intent.
        if (url.isBlank()) {
            Toast
                .makeText(
                    this@FavoritesActivity,
                    "N-am pin link.",
                    Toast.LENGTH_SHORT,
                ).show()
            return
        }

        try {
            val intent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url),
                )

            // Binding the intent to the Maps package means startActivity throws when that app is
            // missing, and the catch turns this into a toast.
            intent.setPackage("com.google.android.apps.maps")
            startActivity(intent)
        } catch (_: Throwable) {
            Toast
                .makeText(
                    this@FavoritesActivity,
                    "Nu pot deschide Maps.",
                    Toast.LENGTH_SHORT,
                ).show()
        }
    }

    /**
     * Wraps the send intent in a chooser so the user picks the target app each time.
     */
    private fun shareText(text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)

        startActivity(
            Intent.createChooser(
                intent,
                "Trimite",
            ),
        )
    }
}
