/*
 * Lets the user set up one home-screen widget instance: a title plus four shortcut slots, each
 * picked from six fixed entries followed by one entry per favorite and per saved route. onCreate
 * reads the widget id from the launching intent, loads that widget's stored selection from
 * RouteGuardWidgetConfigStore and binds it to the title field and four slot spinners. Named
 * profiles can be loaded into, saved from or deleted through the form via
 * RouteGuardWidgetProfileStore. Saving writes the selection, redraws the widget through
 * RouteGuardWidgetProvider and returns RESULT_OK; the activity shares the appWidgetId field and a
 * single options list across the slot spinners and profile loading.
 */
package com.fenleren.genys.routeguard

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class RouteGuardWidgetConfigActivity : AppCompatActivity() {
    companion object {
        /**
         * Handles an apply-profile tap from the companion, so it can be called without an instance
         * reference held by the caller; it still needs the activity to reach the private
         * applyProfile.
         */
        @JvmStatic
        fun onApplyProfileClick(
            spinnerProfile: Spinner,
            activity: RouteGuardWidgetConfigActivity,
            etTitle: EditText,
            spinnerOne: Spinner,
            options: List<WidgetOption>,
            spinnerTwo: Spinner,
            spinnerThree: Spinner,
            spinnerFour: Spinner,
            view: View
        ) {
            // The safe cast yields null both for the placeholder row, whose profile is null, and
            // for any item that is not a ProfileOption, so either case shows the "choose a saved
            // profile first" message and stops.
            val selectedProfile = (spinnerProfile.selectedItem as? ProfileOption)?.profile
            if (selectedProfile == null) {
                Toast.makeText(activity, "Alege mai întâi un profil salvat.", Toast.LENGTH_SHORT).show()
                return
            }
            activity.applyProfile(
                etTitle = etTitle,
                spinnerOne = spinnerOne,
                spinnerTwo = spinnerTwo,
                spinnerThree = spinnerThree,
                spinnerFour = spinnerFour,
                options = options,
                profile = selectedProfile
            )
            Toast.makeText(activity, "Profilul a fost încărcat în configurator.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent; every store, refresh and result
     * call uses this value.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * ArrayAdapter shows each item's toString, so the override makes the spinner display the
     * label, while config is what gets saved.
     */
    data class WidgetOption(
        val config: WidgetShortcutConfig,
        val label: String
    ) {
        override fun toString(): String {
            return label
        }
    }

    /**
     * A null profile marks the placeholder row that buildProfileOptions always puts at index 0.
     */
    data class ProfileOption(
        val profile: SavedWidgetProfile?,
        val label: String
    ) {
        override fun toString(): String {
            return label
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_widget_config)
        // Set before any early return, so leaving by back, Cancel or a missing id reports
        // RESULT_CANCELED to the widget host.
        setResult(Activity.RESULT_CANCELED)

        appWidgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // Without a valid id there is no widget to configure or refresh, so the activity closes
        // with the cancelled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val tvSubtitle = findViewById<TextView>(R.id.tvWidgetConfigSubtitle)
        val tvHint = findViewById<TextView>(R.id.tvWidgetModeHint)
        val etTitle = findViewById<EditText>(R.id.etWidgetTitle)
        val spinnerProfile = findViewById<Spinner>(R.id.spinnerWidgetProfile)
        val spinnerOne = findViewById<Spinner>(R.id.spinnerWidgetSlotOne)
        val spinnerTwo = findViewById<Spinner>(R.id.spinnerWidgetSlotTwo)
        val spinnerThree = findViewById<Spinner>(R.id.spinnerWidgetSlotThree)
        val spinnerFour = findViewById<Spinner>(R.id.spinnerWidgetSlotFour)
        val btnApplyProfile = findViewById<Button>(R.id.btnWidgetApplyProfile)
        val btnSaveProfile = findViewById<Button>(R.id.btnWidgetSaveProfile)
        val btnDeleteProfile = findViewById<Button>(R.id.btnWidgetDeleteProfile)
        val btnCancel = findViewById<Button>(R.id.btnWidgetConfigCancel)
        val btnSave = findViewById<Button>(R.id.btnWidgetConfigSave)

        val favorites = FavoriteStore.readAll(this)
        val presets = SavedRouteStore.readAll(this)

        // Built once and passed to all four slot spinners and to applyProfile; since selection is
        // matched by config, every spinner sees the same entries in the same order.
        val options = buildOptions(favorites, presets)
        val current = RouteGuardWidgetConfigStore.read(this, appWidgetId)

        tvSubtitle.text = "Configurezi 4 slot-uri. Varianta compactă a widget-ului arată sloturile 1 și 2."
        tvHint.text = buildModeHint(
            favoriteCount = favorites.size,
            presetCount = presets.size
        )

        etTitle.setText(current.title)

        // If the stored config matches no option, for example a favorite that no longer exists,
        // bindSlotSpinner falls back to index 0, the Home entry.
        bindSlotSpinner(spinnerOne, options, current.slot(0))
        bindSlotSpinner(spinnerTwo, options, current.slot(1))
        bindSlotSpinner(spinnerThree, options, current.slot(2))
        bindSlotSpinner(spinnerFour, options, current.slot(3))

        // No id is given here, so the placeholder row starts selected.
        refreshProfiles(spinnerProfile = spinnerProfile)

        btnApplyProfile.setOnClickListener(
            WidgetConfigClickListener(spinnerProfile, this, etTitle, spinnerOne, options, spinnerTwo, spinnerThree, spinnerFour)
        )

        btnSaveProfile.setOnClickListener {
            // Trimmed, and a blank result becomes "RouteGuard"; "  " saves as "RouteGuard". The
            // same text is used as both profile name and title.
            val title = etTitle.text?.toString()?.trim().orEmpty().ifBlank { "RouteGuard" }
            val slots = selectedSlots(spinnerOne, spinnerTwo, spinnerThree, spinnerFour)
            val profile = RouteGuardWidgetProfileStore.saveProfile(
                context = this,
                name = title,
                title = title,
                slots = slots
            )
            // A null profile is treated as a failed save; on success the list is rebuilt and the
            // new profile is reselected by its id.
            if (profile != null) {
                refreshProfiles(spinnerProfile = spinnerProfile, selectedProfileId = profile.id)
                Toast.makeText(this, "Profilul \"$title\" a fost salvat.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "N-am reușit să salvez profilul.", Toast.LENGTH_SHORT).show()
            }
        }

        btnDeleteProfile.setOnClickListener {
            val selectedProfile = (spinnerProfile.selectedItem as? ProfileOption)?.profile
            if (selectedProfile == null) {
                Toast.makeText(this, "N-ai selectat niciun profil de șters.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // After a successful delete the rebuilt list has no selected id, so the spinner
            // returns to the placeholder.
            if (RouteGuardWidgetProfileStore.delete(this, selectedProfile.id)) {
                refreshProfiles(spinnerProfile = spinnerProfile)
                Toast.makeText(this, "Profilul a fost șters.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "N-am reușit să șterg profilul.", Toast.LENGTH_SHORT).show()
            }
        }

        btnCancel.setOnClickListener {
            finish()
        }

        btnSave.setOnClickListener {
            val title = etTitle.text?.toString()?.trim().orEmpty().ifBlank { "RouteGuard" }
            val selectedSlots = selectedSlots(spinnerOne, spinnerTwo, spinnerThree, spinnerFour)
            // The selection is stored before refreshOne is called, so the new title and slots are
            // in place when this widget is redrawn.
            RouteGuardWidgetConfigStore.write(
                context = this,
                appWidgetId = appWidgetId,
                selection = RouteGuardWidgetSelection(
                    title = title,
                    slots = selectedSlots
                )
            )
            RouteGuardWidgetProvider.refreshOne(this, appWidgetId)
            // The host expects the widget id back in the result intent alongside RESULT_OK to
            // accept the configuration.
            val resultIntent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * Gives the spinner a fresh adapter over options and selects the entry whose config equals
     * selected by ==.
     */
    private fun bindSlotSpinner(
        spinner: Spinner,
        options: List<WidgetOption>,
        selected: WidgetShortcutConfig
    ) {
        val adapter = ArrayAdapter(this, R.layout.item_widget_option, options)
        adapter.setDropDownViewResource(R.layout.item_widget_option_dropdown)
        spinner.adapter = adapter
        // indexOfFirst returns -1 when nothing matches; takeIf turns that into null so the
        // selection becomes 0.
        val selectedIndex = options.indexOfFirst { it.config == selected }.takeIf { it >= 0 } ?: 0
        spinner.setSelection(selectedIndex)
    }

    /**
     * Branch order matters: both-empty is tested first, so the later single-empty branches only
     * run when the other count is nonzero. With 3 favorites and 0 presets the third branch is
     * chosen.
     */
    private fun buildModeHint(
        favoriteCount: Int,
        presetCount: Int
    ): String {
        return when {
            favoriteCount == 0 && presetCount == 0 ->
                "Momentan n-ai favorite și nici rute salvate, deci sloturile auto vor trimite spre ecranele lor."
            favoriteCount == 0 ->
                "N-ai favorite încă, deci orice slot Auto favorite cade elegant pe lista Favorites."
            presetCount == 0 ->
                "N-ai rute salvate încă, deci orice slot Auto route cade elegant pe Saved routes."
            else ->
                "Poți combina ecrane, auto-shortcuts și item-uri fixe. Dacă micșorezi widget-ul, launcher-ul va arăta primele două slot-uri."
        }
    }

    /**
     * Indices 0 to 5 are always the fixed entries, then favorites, then presets; 2 favorites and 1
     * preset give 9 options. The auto labels change with emptiness, but their configs do not, so
     * stored auto slots still match.
     */
    private fun buildOptions(
        favorites: List<FavoritePlace>,
        presets: List<SavedRoutePreset>
    ): List<WidgetOption> {
        val items = mutableListOf<WidgetOption>()
        items += WidgetOption(WidgetShortcutConfig("home"), "Home")
        items += WidgetOption(WidgetShortcutConfig("favorites_screen"), "Favorites screen")
        items += WidgetOption(WidgetShortcutConfig("presets_screen"), "Saved routes screen")
        items += WidgetOption(WidgetShortcutConfig("last_pins"), "Last pins")
        items += WidgetOption(
            WidgetShortcutConfig("auto_favorite"),
            if (favorites.isEmpty()) "Auto favorite (fallback la Favorites)" else "Auto favorite (primul favorite)"
        )
        items += WidgetOption(
            WidgetShortcutConfig("auto_preset"),
            if (presets.isEmpty()) "Auto route (fallback la Saved routes)" else "Auto route (prima rută salvată)"
        )

        // Each favorite becomes a fixed route entry identified by its key, shown with a star
        // prefix.
        favorites.forEach { favorite ->
            items += WidgetOption(
                WidgetShortcutConfig(
                    kind = "favorite_route",
                    favoriteKey = favorite.key
                ),
                "★ ${favorite.label}"
            )
        }

        // Each saved route becomes a fixed entry identified by its id, shown with an arrow prefix.
        presets.forEach { preset ->
            items += WidgetOption(
                WidgetShortcutConfig(
                    kind = "preset_route",
                    presetId = preset.id
                ),
                "↳ ${preset.name}"
            )
        }

        return items
    }

    /**
     * The placeholder comes first, and its label tells whether any profiles exist at all.
     */
    private fun buildProfileOptions(
        profiles: List<SavedWidgetProfile>
    ): List<ProfileOption> {
        val items = mutableListOf<ProfileOption>()
        items += ProfileOption(
            profile = null,
            label = if (profiles.isEmpty()) "N-ai profile salvate încă" else "Alege un profil salvat"
        )
        profiles.forEach { profile ->
            items += ProfileOption(profile, "${profile.name}  •  ${profile.title}")
        }
        return items
    }

    private fun refreshProfiles(
        spinnerProfile: Spinner,
        selectedProfileId: String? = null
    ) {
        // Reloads every profile from the store on each call, so the spinner reflects saves and
        // deletes at once.
        val options = buildProfileOptions(RouteGuardWidgetProfileStore.readAll(this))
        val adapter = ArrayAdapter(this, R.layout.item_widget_option, options)
        adapter.setDropDownViewResource(R.layout.item_widget_option_dropdown)
        spinnerProfile.adapter = adapter
        // With selectedProfileId null, the placeholder's null profile id equals null, so index 0
        // matches directly; an unknown id also ends at 0.
        val selectedIndex = options.indexOfFirst { it.profile?.id == selectedProfileId }.takeIf { it >= 0 } ?: 0
        spinnerProfile.setSelection(selectedIndex)
    }

    /**
     * Profiles holding fewer than four slots fill the missing positions from
     * RouteGuardWidgetCatalog.defaultSlot; a profile with two slots gets defaults for slots 3 and
     * 4.
     */
    private fun applyProfile(
        etTitle: EditText,
        spinnerOne: Spinner,
        spinnerTwo: Spinner,
        spinnerThree: Spinner,
        spinnerFour: Spinner,
        options: List<WidgetOption>,
        profile: SavedWidgetProfile
    ) {
        etTitle.setText(profile.title)
        bindSlotSpinner(spinnerOne, options, profile.slots.getOrElse(0) { RouteGuardWidgetCatalog.defaultSlot(0) })
        bindSlotSpinner(spinnerTwo, options, profile.slots.getOrElse(1) { RouteGuardWidgetCatalog.defaultSlot(1) })
        bindSlotSpinner(spinnerThree, options, profile.slots.getOrElse(2) { RouteGuardWidgetCatalog.defaultSlot(2) })
        bindSlotSpinner(spinnerFour, options, profile.slots.getOrElse(3) { RouteGuardWidgetCatalog.defaultSlot(3) })
    }

    /**
     * Always returns exactly four configs in slot order, using the catalog default for any spinner
     * whose selected item is null or not a WidgetOption.
     */
    private fun selectedSlots(
        spinnerOne: Spinner,
        spinnerTwo: Spinner,
        spinnerThree: Spinner,
        spinnerFour: Spinner
    ): List<WidgetShortcutConfig> {
        val one = (spinnerOne.selectedItem as? WidgetOption)?.config
            ?: RouteGuardWidgetCatalog.defaultSlot(0)
        val two = (spinnerTwo.selectedItem as? WidgetOption)?.config
            ?: RouteGuardWidgetCatalog.defaultSlot(1)
        val three = (spinnerThree.selectedItem as? WidgetOption)?.config
            ?: RouteGuardWidgetCatalog.defaultSlot(2)
        val four = (spinnerFour.selectedItem as? WidgetOption)?.config
            ?: RouteGuardWidgetCatalog.defaultSlot(3)
        return listOf(one, two, three, four)
    }
}
