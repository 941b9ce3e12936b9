/*
 * Routes a click by kind: 0 opens favorites, and any other value opens the multi-stop screen, both
 * through static PlacesActivity helpers.
 */
package com.fenleren.genys.routeguard;

import android.view.View;

public final class PlacesClickListener implements View.OnClickListener {
    public final int kind;
    public final PlacesActivity activity;

    public PlacesClickListener(PlacesActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                PlacesActivity.openFavorites(activity, view);
                return;
            default:
                PlacesActivity.openMultiStop(activity, view);
                return;
        }
    }
}
