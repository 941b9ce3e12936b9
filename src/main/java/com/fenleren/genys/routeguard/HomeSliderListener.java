/*
 * Forwards a slider value change to HomeActivity with the stored label. Kind 0 goes to
 * onConfidenceThresholdChanged; any other kind goes to onNearMetersChanged.
 */
package com.fenleren.genys.routeguard;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

/**
 * Not a framework interface, so callers invoke onValueChange directly.
 */
public final class HomeSliderListener {
    public final int kind;
    public final HomeActivity activity;
    public final TextView label;

    public HomeSliderListener(HomeActivity activity, TextView label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.label = label;
    }

    /**
     * host, value and fromUser are passed through untouched, so any filtering on fromUser happens
     * in the handler.
     */
    public final void onValueChange(Slider host, float value, boolean fromUser) {
        switch (kind) {
            case 0: {
                HomeActivity.onConfidenceThresholdChanged(activity, label, host, value, fromUser);
                return;
            }
            default: {
                HomeActivity.onNearMetersChanged(activity, label, host, value, fromUser);
                return;
            }
        }
    }
}
