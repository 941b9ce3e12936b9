/*
 * Checks the widget's rules without a home screen: how stored favorites, presets and log rows
 * become counts, a theme, tiles and a layout size. Analytics built from the stores feed the
 * appearance factory, a selection of slots feeds the model builder, and the provider picks its
 * layout from the size options delivered in a broadcast.
 */
package com.fenleren.genys.routeguard

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest {
    private fun entry(destination: String, status: String = "OK") =
        RouteLogger.LogEntry("", "", "", destination, destination, null, null, null, "", "", status)

    private val favorite = FavoritePlace("k", "Unirii", "Piata Unirii", "", "")
    /**
     * A fixed instant; the assertions read updatedAtLabel back instead of spelling it out, so they
     * hold in any time zone.
     */
    private val noon = Date(0L)

    @Test
    fun analyticsCountRecentPinsAndIssues() {
        // Only the last 30 rows count for issues: the FAILED one is the 32nd from the end.
        val entries = listOf(entry("x", "FAILED")) + (1..28).map { entry("Stop $it") } + listOf(entry("stop 28"), entry("", "NO_DESTINATION"), entry(" "))
        // No presets are passed, which is why the R count in the compact label below is 0.
        val analytics = RouteGuardWidgetAnalytics.from(listOf(favorite), emptyList(), entries, noon)

        // The test expects twelve even though more than twenty distinct non-blank destinations are
        // logged, so the recent-pin count stops at twelve.
        assertEquals(12, analytics.recentPinCount)
        // With 32 rows, the 30-row window starts at "Stop 2", so FAILED is skipped and the one
        // issue comes from the tail rows.
        assertEquals(1, analytics.issueCount)
        // Worked example: one favorite, zero presets, twelve pins and one issue give F1, R0, P12
        // and !1, followed by the time label.
        assertEquals("F1 • R0 • P12 • !1 • ${analytics.updatedAtLabel}", analytics.compactLabel)
        assertEquals("Updated ${analytics.updatedAtLabel}  •  Issues 1", analytics.statusLabel)
    }

    @Test
    fun themeIsAlertThenEmptyThenBusyElseReady() {
        // Only favorites, pins and issues vary; the second count stays 0 and the time label stays
        // blank.
        fun theme(favorites: Int, pins: Int, issues: Int) =
            RouteGuardWidgetAppearanceFactory.from(RouteGuardWidgetAnalytics(favorites, 0, pins, issues, "")).theme

        // An issue wins even when nothing is saved, so ALERT is checked before EMPTY.
        assertEquals(RouteGuardWidgetTheme.ALERT, theme(0, 0, 1))
        assertEquals(RouteGuardWidgetTheme.EMPTY, theme(0, 0, 0))
        assertEquals(RouteGuardWidgetTheme.BUSY, theme(0, 6, 0))
        // One favorite with five pins stays READY, while six pins with none are BUSY.
        assertEquals(RouteGuardWidgetTheme.READY, theme(1, 5, 0))
        // The tile background follows the theme: BUSY analytics get the busy tile drawable.
        assertEquals(R.drawable.bg_route_widget_tile_busy, RouteGuardWidgetAppearanceFactory.from(RouteGuardWidgetAnalytics(0, 0, 6, 0, "")).tileBackgroundRes)
    }

    @Test
    fun tilesResolveConfiguredTargetsAndMissingOnesFallBackToTheirLists() {
        val preset = SavedRoutePreset("p1", "Tur", listOf("A"), "")
        val slots = listOf(WidgetShortcutConfig("presets_screen"), WidgetShortcutConfig("favorite_route", "gone"), WidgetShortcutConfig("preset_route", presetId = "p1"), WidgetShortcutConfig("unknown"))
        // The blank title " " is expected to fall back to the default title asserted below.
        val model = RouteGuardWidgetModelBuilder.build(listOf(favorite), listOf(preset), RouteGuardWidgetSelection(" ", slots))

        assertEquals("RouteGuard", model.title)
        // Slot by slot: the list screen stays, the favorite keyed "gone" matches nothing and drops
        // to favorites_screen, preset p1 resolves to its route, and the unknown kind becomes home.
        assertEquals(listOf("presets_screen", "favorites_screen", "preset_route", "home"), model.tiles.map { it.kind })
        // "1 routes" counts the single preset passed in; the missing favorite shows as "missing"
        // instead of a name.
        assertEquals(listOf("Saved\n1 routes", "Favorite\nmissing", "Route\nTur", "Home"), model.tiles.map { it.label })
        assertEquals("p1", model.tile(2).presetId)
    }

    @Test
    fun layoutIsCompactBelow180By110Only() {
        val manager = AppWidgetManager.getInstance(app)
        // The shadow manager hosts a widget from the provider with its full layout and returns the
        // new widget id.
        val widget = shadowOf(manager).createWidget(RouteGuardWidgetProvider::class.java, R.layout.widget_routeguard)
        // Stores the new minimum size, then delivers the options-changed broadcast straight to a
        // provider instance, as a launcher would.
        fun resize(width: Int, height: Int) {
            val options = Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            }
            manager.updateAppWidgetOptions(widget, options)
            RouteGuardWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
        }

        // 250 is wide enough, but a height of 100 is under 110, so one short side alone gives the
        // compact root.
        resize(250, 100)
        assertNotNull(shadowOf(manager).getViewFor(widget).findViewById(R.id.widgetCompactRoot))
        // At exactly 180 by 110 the full layout comes back, so compact applies only strictly below
        // either limit.
        resize(180, 110)
        assertNotNull(shadowOf(manager).getViewFor(widget).findViewById(R.id.widgetRoot))
    }
}
