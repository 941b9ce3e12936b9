/*
 * Turns widget analytics counts into a complete widget appearance. The single method first picks a
 * theme from the counts and then maps that theme to a fixed set of background drawables and text
 * colors. Nothing is stored between calls, so equal counts always yield equal appearances.
 */
package com.fenleren.genys.routeguard

object RouteGuardWidgetAppearanceFactory {
    /**
     * Pure function of the four counts it reads; other analytics fields do not affect the result.
     */
    fun from(analytics: RouteGuardWidgetAnalytics): RouteGuardWidgetAppearance {
        // Branches are tested top to bottom, so an earlier match wins even if later conditions
        // also hold.
        val theme = when {
            // Issues take priority over everything. With issueCount 1 and every other count 0, the
            // result is ALERT, not EMPTY.
            analytics.issueCount > 0 -> RouteGuardWidgetTheme.ALERT
            // Uses the sum, so any single positive count avoids EMPTY. A zero or negative total,
            // such as 2 favorites and -2 pins, also lands here.
            analytics.favoriteCount + analytics.presetCount + analytics.recentPinCount <= 0 -> RouteGuardWidgetTheme.EMPTY
            // Six is the inclusive cutoff. With favoriteCount 1 and recentPinCount 6 the theme is
            // BUSY; with 5 pins it is READY.
            analytics.recentPinCount >= 6 -> RouteGuardWidgetTheme.BUSY
            else -> RouteGuardWidgetTheme.READY
        }
        // This when has no else branch, so every theme value needs its own branch here.
        return when (theme) {
            // The hex literals exceed Int.MAX_VALUE and so are Longs; toInt keeps their bit
            // pattern as the Int that ColorInt expects.
            RouteGuardWidgetTheme.READY -> RouteGuardWidgetAppearance(
                theme = theme,
                rootBackgroundRes = R.drawable.bg_route_widget,
                tileBackgroundRes = R.drawable.bg_route_widget_tile,
                titleColor = 0xffffffff.toInt(),
                metaPrimaryColor = 0xffd1d5db.toInt(),
                metaSecondaryColor = 0xff9ca3af.toInt(),
                tileTextColor = 0xfff9fafb.toInt(),
            )

            // Chosen for at least six recent pins when there are no issues.
            RouteGuardWidgetTheme.BUSY -> RouteGuardWidgetAppearance(
                theme = theme,
                rootBackgroundRes = R.drawable.bg_route_widget_busy,
                tileBackgroundRes = R.drawable.bg_route_widget_tile_busy,
                titleColor = 0xfffff7ed.toInt(),
                metaPrimaryColor = 0xffffedd5.toInt(),
                metaSecondaryColor = 0xfffed7aa.toInt(),
                tileTextColor = 0xfffff7ed.toInt(),
            )

            // Chosen whenever issueCount is positive, whatever the other counts are.
            RouteGuardWidgetTheme.ALERT -> RouteGuardWidgetAppearance(
                theme = theme,
                rootBackgroundRes = R.drawable.bg_route_widget_alert,
                tileBackgroundRes = R.drawable.bg_route_widget_tile_alert,
                titleColor = 0xfffef2f2.toInt(),
                metaPrimaryColor = 0xfffecaca.toInt(),
                metaSecondaryColor = 0xfffdba74.toInt(),
                tileTextColor = 0xfffef2f2.toInt(),
            )

            // Reached only when there are no issues and the three counts add up to zero or less.
            RouteGuardWidgetTheme.EMPTY -> RouteGuardWidgetAppearance(
                theme = theme,
                rootBackgroundRes = R.drawable.bg_route_widget_empty,
                tileBackgroundRes = R.drawable.bg_route_widget_tile_empty,
                titleColor = 0xfff8fafc.toInt(),
                metaPrimaryColor = 0xffcbd5e1.toInt(),
                metaSecondaryColor = 0xff94a3b8.toInt(),
                tileTextColor = 0xffe2e8f0.toInt(),
            )
        }
    }
}
