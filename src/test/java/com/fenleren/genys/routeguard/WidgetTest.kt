/*
 * Drives the widget end to end in Robolectric: widgets are hosted through the shadow
 * AppWidgetManager, the stores are written, and the drawn views are read back by view id. Writes
 * to the favorite, preset and route stores redraw existing widgets without any update call in the
 * test, and tile or title taps are checked through the intents recorded on the shadow application.
 * The configuration activity is started with or without a widget id, then its save, profile and
 * cancel buttons are clicked and checked through its result, the config store and the redrawn
 * widget.
 */
package com.fenleren.genys.routeguard

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * A getter, so each use looks the manager up for the current test application.
     */
    private val manager get() = AppWidgetManager.getInstance(app)

    private fun newWidget(): Int = shadowOf(manager).createWidget(RouteGuardWidgetProvider::class.java, R.layout.widget_routeguard)

    /**
     * Reads from the view Robolectric last inflated for the widget, so it reflects the most recent
     * redraw.
     */
    private fun text(widget: Int, id: Int) = shadowOf(manager).getViewFor(widget).findViewById<TextView>(id).text.toString()

    /**
     * Starts the configuration screen fully set up; a null widget leaves the id extra out
     * entirely, which the cancel test relies on.
     */
    private fun configure(widget: Int?) = start(
        RouteGuardWidgetConfigActivity::class.java,
        Intent(app, RouteGuardWidgetConfigActivity::class.java).apply { widget?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }
    )

    @Test
    fun newWidgetDrawsItsDefaultTilesAndFollowsTheStores() {
        val widget = newWidget()
        // Widget 11's tiles must not take over widget 1's.
        repeat(10) { newWidget() }
        // Full layout, four tiles, each showing its default target with "empty" before anything is
        // stored.
        assertEquals(listOf("Home", "Favorites\nempty", "Saved\nempty", "Last pins\nempty"),
            listOf(R.id.widgetTileHome, R.id.widgetTileFavorite, R.id.widgetTilePreset, R.id.widgetTilePins).map { text(widget, it) })
        // EMPTY theme: nothing saved yet.
        assertEquals(0xfff8fafc.toInt(), shadowOf(manager).getViewFor(widget).findViewById<TextView>(R.id.widgetTitle).currentTextColor)

        // Each store write below is enough to redraw the widget; no update call comes before the
        // text is read.
        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        SavedRouteStore.savePreset(app, "Tur", listOf("Gara de Nord", "Piata Unirii"))
        logRoute("Gara de Nord")
        assertEquals("Favorite\nUnirii", text(widget, R.id.widgetTileFavorite))
        assertEquals("Route\nTur", text(widget, R.id.widgetTilePreset))
        assertEquals("Last pins\n1 recent", text(widget, R.id.widgetTilePins))
        // The meta line counts one favorite, one saved route and one pin from the single logged
        // route.
        assertEquals("Fav 1  •  Routes 1  •  Pins 1", text(widget, R.id.widgetMetaPrimary))

        // Clicking the tile fires its pending intent, which shows up as the application's next
        // started activity.
        shadowOf(manager).getViewFor(widget).findViewById<View>(R.id.widgetTilePreset).performClick()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(ShortcutDispatchActivity::class.java.name, tap.component!!.className)
        assertEquals("preset_route", tap.getStringExtra("kind"))
        // The preset id is generated by the store, so it is read back from there rather than
        // written out.
        assertEquals(SavedRouteStore.readAll(app).single().id, tap.getStringExtra("preset_id"))

        // The title tap opens configuration for this particular widget.
        shadowOf(manager).getViewFor(widget).findViewById<View>(R.id.widgetTitle).performClick()
        val configure = shadowOf(app).nextStartedActivity
        assertEquals(RouteGuardWidgetConfigActivity::class.java.name, configure.component!!.className)
        // -1 is only the default for a missing extra, so the check fails if the id is not passed
        // along.
        assertEquals(widget, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun smallWidgetGetsTheCompactLayoutAndDeletingClearsItsConfig() {
        val widget = newWidget()
        // A custom title written before resizing shows that the compact layout still reads this
        // widget's own config.
        RouteGuardWidgetConfigStore.write(app, widget, RouteGuardWidgetSelection(title = "Drum"))
        // 150 is under the 180 width limit, so the compact layout applies whatever the height.
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 150)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120)
        }
        manager.updateAppWidgetOptions(widget, options)
        RouteGuardWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))

        val view = shadowOf(manager).getViewFor(widget)
        assertNotNull(view.findViewById(R.id.widgetCompactRoot))
        assertEquals("Drum", text(widget, R.id.widgetTitle))
        // The compact primary tile shows the first slot's default target.
        assertEquals("Home", text(widget, R.id.widgetCompactTilePrimary))

        // Deleting the widget drops its stored selection, so a later read returns the default
        // title instead of "Drum".
        RouteGuardWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget))
        assertEquals("RouteGuard", RouteGuardWidgetConfigStore.read(app, widget).title)
    }

    @Test
    fun configureSavesTheTitleAndSlotsAndRedrawsTheWidget() {
        FavoriteStore.addOrUpdate(app, "Unirii", "Piata Unirii, Bucuresti")
        val widget = newWidget()
        val screen = configure(widget)
        screen.findViewById<EditText>(R.id.etWidgetTitle).setText("Drum")
        // Options: six fixed entries, then the favorite.
        screen.findViewById<Spinner>(R.id.spinnerWidgetSlotTwo).setSelection(6)
        // Save writes the config, redraws the widget and finishes with RESULT_OK and the widget
        // id.
        screen.findViewById<Button>(R.id.btnWidgetConfigSave).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(widget, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // slot(1) is the second slot, the one whose spinner changed, and it stores the favorite's
        // key rather than its name.
        val slot = RouteGuardWidgetConfigStore.read(app, widget).slot(1)
        assertEquals("favorite_route", slot.kind)
        assertEquals(FavoriteStore.readAll(app).single().key, slot.favoriteKey)
        assertEquals("Drum", text(widget, R.id.widgetTitle))
        // The favorite tile now names the chosen favorite instead of showing the default.
        assertEquals("Favorite\nUnirii", text(widget, R.id.widgetTileFavorite))
    }

    @Test
    fun profilesAreSavedAppliedAndDeleted() {
        val screen = configure(newWidget())
        val title = screen.findViewById<EditText>(R.id.etWidgetTitle)
        val slotOne = screen.findViewById<Spinner>(R.id.spinnerWidgetSlotOne)
        val profiles = screen.findViewById<Spinner>(R.id.spinnerWidgetProfile)
        title.setText("Navetă")
        slotOne.setSelection(3)
        // Saving stores the current title and slots as a profile named after the title, then
        // selects it at position 1, above the entry at 0.
        screen.findViewById<Button>(R.id.btnWidgetSaveProfile).performClick()
        assertEquals("Navetă", RouteGuardWidgetProfileStore.readAll(app).single().name)
        assertEquals(1, profiles.selectedItemPosition)

        title.setText("Altceva")
        slotOne.setSelection(0)
        // Applying the selected profile overwrites the edited title and slot with the saved
        // values.
        screen.findViewById<Button>(R.id.btnWidgetApplyProfile).performClick()
        assertEquals("Navetă", title.text.toString())
        // Entry 3 of the slot spinner is "Last pins", the one chosen before saving.
        assertEquals("Last pins", slotOne.selectedItem.toString())

        // Deleting the selected profile empties the store and moves the spinner back to position
        // 0.
        screen.findViewById<Button>(R.id.btnWidgetDeleteProfile).performClick()
        assertTrue(RouteGuardWidgetProfileStore.readAll(app).isEmpty())
        assertEquals(0, profiles.selectedItemPosition)
    }

    @Test
    fun cancelOrAMissingWidgetIdLeaveTheResultCanceled() {
        // Without a widget id, the screen finishes at once and leaves the result canceled.
        val missing = configure(null)
        assertTrue(missing.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(missing).resultCode)

        val screen = configure(newWidget())
        // Cancel finishes the screen without setting RESULT_OK.
        screen.findViewById<Button>(R.id.btnWidgetConfigCancel).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
