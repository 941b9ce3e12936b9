/*
 * Refreshes dynamic launcher shortcuts, then the home-screen widgets, in one call.
 */
package com.fenleren.genys.routeguard

import android.content.Context

object HomeSurfaceSync {
    fun refresh(context: Context) {
        RouteGuardLauncherShortcuts.refreshDynamicShortcuts(context)
        RouteGuardWidgetProvider.refreshAll(context)
    }
}
