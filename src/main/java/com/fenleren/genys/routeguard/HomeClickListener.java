/*
 * Routes a click to one of twelve HomeActivity handlers picked by kind, passing the activity and
 * the clicked view. Kinds 0 to 10 each map to one named handler, and any other value, including
 * negatives and 11 or higher, falls through to onOptimizeStopsClick. Each button gets its own
 * instance built with the kind it needs.
 */
package com.fenleren.genys.routeguard;

import android.view.View;

public final class HomeClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;

    public HomeClickListener(HomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The default branch makes onOptimizeStopsClick the catch-all, so an unexpected kind still
        // triggers an action.
        switch (kind) {
            case 0:
                HomeActivity.onClearLearnedClick(activity, view);
                return;
            case 1:
                HomeActivity.onClearLogClick(activity, view);
                return;
            case 2:
                HomeActivity.onAppSettingsClick(activity, view);
                return;
            case 3:
                HomeActivity.onDefaultRouteClick(activity, view);
                return;
            case 4:
                HomeActivity.onRefreshClick(activity, view);
                return;
            case 5:
                HomeActivity.onExportClick(activity, view);
                return;
            case 6:
                HomeActivity.onTopPlacesClick(activity, view);
                return;
            case 7:
                HomeActivity.onSharePinsClick(activity, view);
                return;
            case 8:
                HomeActivity.onPlacesClick(activity, view);
                return;
            case 9:
                HomeActivity.onFavoritesClick(activity, view);
                return;
            case 10:
                HomeActivity.onSavedRoutesClick(activity, view);
                return;
            default:
                HomeActivity.onOptimizeStopsClick(activity, view);
                return;
        }
    }
}
