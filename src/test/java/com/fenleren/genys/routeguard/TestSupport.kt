/*
 * Shared Robolectric helpers that start activities, read back what they launched or showed, and
 * write route-log rows the way a launched route leaves them.
 */
package com.fenleren.genys.routeguard

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * setup() takes the activity through create, start and resume before it is returned, so its views
 * are ready to use.
 */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

// A log row as a launched route leaves it.
fun logRoute(destination: String, lat: Double? = null, lng: Double? = null, status: String = "OK") =
    RouteLogger.append(app, "", "test", destination, destination, 80, lat, lng, GeoUtil.buildPinUrl(destination), "", status)

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Clicks row which of the dialog's list as a tap would, with the row index reused as the item id.
 */
fun AlertDialog.choose(which: Int) {
    listView.performItemClick(null, which, which.toLong())
}
