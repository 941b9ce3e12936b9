/*
 * Routes a click to a MultiStopActivity handler by kind, passing the activity and the view. Kinds
 * 0 to 3 select all, select none, preview and navigate.
 */
package com.fenleren.genys.routeguard;

import android.view.View;

public final class MultiStopClickListener implements View.OnClickListener {
    public final int kind;
    public final MultiStopActivity activity;

    public MultiStopClickListener(MultiStopActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MultiStopActivity.onSelectAllClick(activity, view);
                return;
            case 1:
                MultiStopActivity.onSelectNoneClick(activity, view);
                return;
            case 2:
                MultiStopActivity.onPreviewClick(activity, view);
                return;
            case 3:
                MultiStopActivity.onNavigateClick(activity, view);
                return;
            // Every other kind saves a preset.
            default:
                MultiStopActivity.onSavePresetClick(activity, view);
                return;
        }
    }
}
