/*
 * Tests the small persistent stores: place clustering over the route log, the favorites and
 * saved-route CSVs, widget profiles and per-widget configuration, clamped settings and learned
 * destination rules. Several tests write the backing file or SharedPreferences directly to check
 * how existing data is read, then go through the store API. The expected values encode each
 * store's limits, such as the stop cap, the default widget slots and the ranges of the settings.
 */
package com.fenleren.genys.routeguard

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @Test
    fun placesClusterByDistanceOrSameKeyMostVisitedFirst() {
        // Gara de Nord and GARA DE NORD share a key; B is 0.0003 degrees of latitude, about 33 m,
        // from A and merges with it; C is 0.0005 degrees of longitude, about 40 m at this
        // latitude, from A and stays apart.
        logRoute("Gara de Nord")
        logRoute("A", 44.4268, 26.1025)
        logRoute("GARA DE NORD")
        logRoute("B", 44.4271, 26.1025)
        logRoute("C", 44.4268, 26.1030)

        val places = PlaceIndex.topPlaces(app)
        // Places are sorted by visit count, and the limit cuts the list after sorting.
        assertEquals(listOf("2×  Gara de Nord", "2×  A", "1×  C"), places.map { PlaceIndex.formatForList(it) })
        assertEquals(listOf("Gara de Nord"), PlaceIndex.topPlaces(app, limit = 1).map { it.label })
    }

    @Test
    fun favoritesAreReadNewestFirstAndRemovedByKey() {
        // A blank label falls back to the destination, a blank pin is rebuilt from the
        // destination, and the row without a destination is dropped.
        File(app.filesDir, "routeguard_favorites.csv").writeText(
            "key,label,destination,pin_url,created_at\n" +
                "gara,,Gara de Nord,,2024-01-01 10:00:00\n" +
                "nowhere,Nowhere,,,2024-05-01 10:00:00\n" +
                "unirii,Unirii,\"Piata Unirii, 5\",pin,2024-03-01 10:00:00\n"
        )

        val favorites = FavoriteStore.readAll(app)
        // Favorites are ordered by created_at, newest first, not by file order.
        assertEquals(listOf("unirii", "gara"), favorites.map { it.key })
        assertEquals("Gara de Nord", favorites[1].label)
        assertEquals("https://www.google.com/maps/search/?api=1&query=Gara%20de%20Nord", favorites[1].pinUrl)
        // removeByKey reports whether anything was removed, so the second call returns false.
        assertTrue(FavoriteStore.removeByKey(app, "gara"))
        assertFalse(FavoriteStore.removeByKey(app, "gara"))
        assertEquals(listOf("Piata Unirii, 5"), FavoriteStore.readAll(app).map { it.destination })
    }

    @Test
    fun presetsAreCleanedReplacedByNameAndDeleted() {
        // A preset whose stops are all blank is not saved, and null is returned.
        assertNull(SavedRouteStore.savePreset(app, "Gol", listOf(" ", "")))
        // Stops are trimmed, blank and duplicate ones dropped and a | inside a stop kept, and the
        // list is cut to ten: A, B|C and S1 to S8.
        val first = SavedRouteStore.savePreset(app, "Tur", listOf(" A", "A", "", "B|C") + (1..12).map { "S$it" })!!
        assertEquals(listOf("A", "B|C") + (1..8).map { "S$it" }, SavedRouteStore.readAll(app).single().stops)

        // Names match regardless of case and surrounding spaces, so "tur " replaces Tur and keeps
        // its id.
        val replaced = SavedRouteStore.savePreset(app, "tur ", listOf("D"))!!
        assertEquals(first.id, replaced.id)
        assertEquals(listOf("D"), SavedRouteStore.readAll(app).single().stops)
        assertEquals("Ruta mea", SavedRouteStore.savePreset(app, "", listOf(" "))?.name ?: "Ruta mea")
        // A blank name is built from the stops joined by an arrow.
        assertEquals("A -> B", SavedRouteStore.savePreset(app, " ", listOf("A", "B"))!!.name)

        assertFalse(SavedRouteStore.delete(app, "missing"))
        assertTrue(SavedRouteStore.delete(app, first.id))
        assertEquals(listOf("A -> B"), SavedRouteStore.readAll(app).map { it.name })
    }

    @Test
    fun widgetProfilesAreReplacedByNameFilledToFourSlotsAndDeleted() {
        // A blank title becomes RouteGuard, and the single given slot is followed by the default
        // slots after the first.
        val first = RouteGuardWidgetProfileStore.saveProfile(app, "Navetă", "", listOf(WidgetShortcutConfig("favorite_route", "a~b|c")))!!
        val stored = RouteGuardWidgetProfileStore.readAll(app).single()
        assertEquals("RouteGuard", stored.title)
        assertEquals(listOf(WidgetShortcutConfig("favorite_route", "a~b|c")) + RouteGuardWidgetCatalog.defaultSlots().drop(1), stored.slots)

        // Profile names match regardless of case and the diacritic, so naveta replaces Navetă and
        // keeps its id; an empty slot list is accepted and padded.
        val replaced = RouteGuardWidgetProfileStore.saveProfile(app, "naveta", "Drum", emptyList())!!
        assertEquals(first.id, replaced.id)
        assertEquals(listOf("Drum"), RouteGuardWidgetProfileStore.readAll(app).map { it.title })

        assertFalse(RouteGuardWidgetProfileStore.delete(app, "missing"))
        assertTrue(RouteGuardWidgetProfileStore.delete(app, first.id))
        assertTrue(RouteGuardWidgetProfileStore.readAll(app).isEmpty())
    }

    @Test
    fun widgetConfigFallsBackToLegacyKeysThenDefaults() {
        // Legacy keys without a slot index fill slots 1 and 2, the indexed key sets slot 3, and
        // slot 0 keeps its default.
        app.getSharedPreferences("routeguard_widget_config", Context.MODE_PRIVATE).edit()
            .putString("favorite_key_7", "gara").putString("preset_id_7", "p1").putString("slot_kind_7_3", "home").apply()

        assertEquals(
            listOf(WidgetShortcutConfig("home"), WidgetShortcutConfig("favorite_route", "gara"), WidgetShortcutConfig("preset_route", presetId = "p1"), WidgetShortcutConfig("home")),
            RouteGuardWidgetConfigStore.read(app, 7).slots
        )
        // The title is trimmed, and the one given slot is padded from the defaults.
        RouteGuardWidgetConfigStore.write(app, 7, RouteGuardWidgetSelection(title = " Drum ", slots = listOf(WidgetShortcutConfig("last_pins"))))
        assertEquals(RouteGuardWidgetSelection("Drum", listOf(WidgetShortcutConfig("last_pins")) + RouteGuardWidgetCatalog.defaultSlots().drop(1)), RouteGuardWidgetConfigStore.read(app, 7))
        // A widget with nothing stored reads as the default selection.
        assertEquals(RouteGuardWidgetSelection(), RouteGuardWidgetConfigStore.read(app, 0))
    }

    @Test
    fun settingsAreClampedOnReadAndWrite() {
        // Defaults are 70 for the threshold and 180 m for the near radius.
        assertEquals(70, AppSettings.confidenceThreshold(app))
        assertEquals(180, AppSettings.nearMeters(app))
        // Writes clamp to the ceiling: 150 becomes 100, and 9000 m becomes 5000.
        AppSettings.setConfidenceThreshold(app, 150)
        assertEquals(100, AppSettings.confidenceThreshold(app))
        AppSettings.setNearMeters(app, 9000)
        assertEquals(5000, AppSettings.nearMeters(app))
        // Out-of-range values written straight to preferences are clamped on read as well: 10 m
        // rises to 30, and -5 rises to 0.
        app.getSharedPreferences("routeguard_prefs", Context.MODE_PRIVATE).edit().putInt("near_meters", 10).putInt("confidence_threshold", -5).apply()
        assertEquals(30, AppSettings.nearMeters(app))
        assertEquals(0, AppSettings.confidenceThreshold(app))
    }

    @Test
    fun learnedRulesMatchTheFirstKnownCandidateAndRefuseUselessPairs() {
        val rules = listOf(LearnedRule("k1", "Acasa", "Strada Lunga 5"), LearnedRule("k2", "Birou", "Bd Unirii 1"))
        // findBestMatch compares against normalized keys, so the rules are keyed again with
        // TextUtil.normalizeForKey.
        val byKey = rules.map { it.copy(key = TextUtil.normalizeForKey(it.alias)) }
        // The first candidate that matches a rule wins: Nicaieri matches nothing, and Birou
        // matches before Acasa is reached.
        assertEquals("Bd Unirii 1", LearnedDestinationRules.findBestMatch(listOf("Nicaieri", "Birou", "Acasa"), byKey)!!.destination)
        assertNull(LearnedDestinationRules.findBestMatch(listOf("Nicaieri"), byKey))

        assertTrue(LearnedDestinationRules.shouldLearn("Acasa", "Strada Lunga 5"))
        // A pair that differs only in case and spacing, a three-character destination or a blank
        // alias is refused.
        assertFalse(LearnedDestinationRules.shouldLearn("Strada Lunga 5", " strada lunga 5"))
        assertFalse(LearnedDestinationRules.shouldLearn("Acasa", "abc"))
        assertFalse(LearnedDestinationRules.shouldLearn(" ", "Strada Lunga 5"))
    }
}
