/*
 * Draws the app's home screen widgets, building each instance from a model looked up by widget id
 * and choosing a compact or full layout from the size the host reports. System callbacks and the
 * public refreshAll and refreshOne all route through updateWidgets, which builds RemoteViews and
 * pushes them to AppWidgetManager. The title opens the configuration screen for that widget, and
 * each tile launches its shortcut target through a PendingIntent with its own request code.
 * Deleting a widget instance clears its stored configuration.
 */
package com.fenleren.genys.routeguard

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

class RouteGuardWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Each call rebuilds every listed widget from scratch instead of patching its current
        // views.
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize can cross the compact threshold, so the widget is redrawn to pick its layout
        // again.
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Stored configuration is cleared per removed id so that no settings outlive the widget.
        appWidgetIds.forEach { RouteGuardWidgetConfigStore.clear(context, it) }
    }

    companion object {
        enum class WidgetLayoutMode {
            COMPACT,
            FULL
        }

        private fun layoutModeFor(manager: AppWidgetManager, appWidgetId: Int): WidgetLayoutMode {
            val options = manager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
            // Sizes are in dp. A 250 by 100 widget is compact because its height is under 110. A
            // missing option reads as 0, which is outside both ranges, so a widget with no
            // reported size gets the full layout.
            return if ((minWidth in 1..179) || (minHeight in 1..109)) {
                WidgetLayoutMode.COMPACT
            } else {
                WidgetLayoutMode.FULL
            }
        }

        private fun updateWidgets(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
            appWidgetIds.forEach { appWidgetId ->
                val model = RouteGuardWidgetModelBuilder.build(context, appWidgetId)
                val mode = layoutModeFor(manager, appWidgetId)
                val views = when (mode) {
                    WidgetLayoutMode.COMPACT -> buildCompactViews(context, appWidgetId, model)
                    WidgetLayoutMode.FULL -> buildFullViews(context, appWidgetId, model)
                }
                // updateAppWidget replaces the widget's whole view tree with these RemoteViews.
                manager.updateAppWidget(appWidgetId, views)
            }
        }

        private fun buildFullViews(context: Context, appWidgetId: Int, model: RouteGuardWidgetModel): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_routeguard).apply {
                applyAppearance(
                    this,
                    rootId = R.id.widgetRoot,
                    titleId = R.id.widgetTitle,
                    metaIds = intArrayOf(R.id.widgetMetaPrimary, R.id.widgetMetaSecondary),
                    tileIds = intArrayOf(R.id.widgetTileHome, R.id.widgetTileFavorite, R.id.widgetTilePreset, R.id.widgetTilePins),
                    appearance = model.appearance
                )
                bindTitle(this, context, appWidgetId, model.title)
                setTextViewText(R.id.widgetMetaPrimary, model.analytics.summaryLabel)
                setTextViewText(R.id.widgetMetaSecondary, model.analytics.statusLabel)
                // Each tile gets its own request code so its PendingIntent is not merged with another
                // tile's, of this widget or another. For widget 7 these are 7010 to 7040.
                bindTile(this, context, R.id.widgetTileHome, appWidgetId * 1000 + 10, model.tile(0))
                bindTile(this, context, R.id.widgetTileFavorite, appWidgetId * 1000 + 20, model.tile(1))
                bindTile(this, context, R.id.widgetTilePreset, appWidgetId * 1000 + 30, model.tile(2))
                bindTile(this, context, R.id.widgetTilePins, appWidgetId * 1000 + 40, model.tile(3))
            }
        }

        private fun buildCompactViews(context: Context, appWidgetId: Int, model: RouteGuardWidgetModel): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_routeguard_compact).apply {
                applyAppearance(
                    this,
                    rootId = R.id.widgetCompactRoot,
                    titleId = R.id.widgetTitle,
                    metaIds = intArrayOf(R.id.widgetMetaCompact),
                    tileIds = intArrayOf(R.id.widgetCompactTilePrimary, R.id.widgetCompactTileSecondary),
                    appearance = model.appearance
                )
                bindTitle(this, context, appWidgetId, model.title)
                setTextViewText(R.id.widgetMetaCompact, model.analytics.compactLabel)
                // Compact codes end in 110 and 120, apart from the full layout's 10 to 40.
                bindTile(this, context, R.id.widgetCompactTilePrimary, appWidgetId * 1000 + 110, model.tile(0))
                bindTile(this, context, R.id.widgetCompactTileSecondary, appWidgetId * 1000 + 120, model.tile(1))
            }
        }

        private fun bindTitle(views: RemoteViews, context: Context, appWidgetId: Int, title: String) {
            views.setTextViewText(R.id.widgetTitle, title)
            // Tapping the title opens the configuration screen for this widget instance.
            views.setOnClickPendingIntent(R.id.widgetTitle, configurePendingIntent(context, appWidgetId))
        }

        private fun applyAppearance(
            views: RemoteViews,
            rootId: Int,
            titleId: Int,
            metaIds: IntArray,
            tileIds: IntArray,
            appearance: RouteGuardWidgetAppearance
        ) {
            // The method is called on the view by name, so the root and tile views in both layouts
            // must support setBackgroundResource.
            views.setInt(rootId, "setBackgroundResource", appearance.rootBackgroundRes)
            views.setTextColor(titleId, appearance.titleColor)
            // Only the first meta view gets the primary color and the rest get the secondary, so
            // the compact layout's single meta line uses the primary color.
            metaIds.forEachIndexed { index, id ->
                views.setTextColor(id, if (index == 0) appearance.metaPrimaryColor else appearance.metaSecondaryColor)
            }
            // All tiles share one background and one text color from the appearance.
            tileIds.forEach { id ->
                views.setInt(id, "setBackgroundResource", appearance.tileBackgroundRes)
                views.setTextColor(id, appearance.tileTextColor)
            }
        }

        private fun bindTile(
            views: RemoteViews,
            context: Context,
            viewId: Int,
            requestCode: Int,
            target: WidgetLaunchTarget
        ) {
            views.setTextViewText(viewId, target.label)
            // The label and the click target both come from the same WidgetLaunchTarget, so they
            // always match.
            views.setOnClickPendingIntent(
                viewId,
                activityPendingIntent(context, requestCode, target.kind, target.favoriteKey, target.presetId)
            )
        }

        private fun activityPendingIntent(context: Context, requestCode: Int, kind: String, favoriteKey: String? = null, presetId: String? = null): PendingIntent {
            val intent = RouteShortcutContract.dispatchIntent(
                context = context,
                kind = kind,
                favoriteKey = favoriteKey,
                presetId = presetId
            )
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent on
            // each redraw, and FLAG_IMMUTABLE keeps the host from altering the intent.
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun configurePendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, RouteGuardWidgetConfigActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // NEW_TASK is needed because the launch comes from the widget host rather than an
                // activity, and CLEAR_TOP reuses an existing configuration screen in that task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // The request code is the widget id plus 1000, so widget 7 uses 1007.
            return PendingIntent.getActivity(
                context,
                appWidgetId + 1000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        fun refreshAll(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            // All placed instances of this provider are refreshed, whatever host they are on.
            val ids = manager.getAppWidgetIds(ComponentName(context, RouteGuardWidgetProvider::class.java))
            if (ids.isEmpty()) return
            updateWidgets(context, manager, ids)
        }

        fun refreshOne(context: Context, appWidgetId: Int) {
            // An invalid id is ignored so that no update is sent for a widget that does not exist.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
            val manager = AppWidgetManager.getInstance(context)
            updateWidgets(context, manager, intArrayOf(appWidgetId))
        }
    }
}
