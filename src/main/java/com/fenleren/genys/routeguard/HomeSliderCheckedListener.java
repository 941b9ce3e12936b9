/*
 * Forwards a switch change to HomeActivity along with the slider and label given at construction.
 * Kind 0 goes to onConfirmLowConfidenceChanged; any other kind goes to onAutoPreviewNearChanged.
 */
package com.fenleren.genys.routeguard;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

public final class HomeSliderCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final HomeActivity activity;
    public final Slider slider;
    public final TextView label;

    public HomeSliderCheckedListener(HomeActivity activity, Slider slider, TextView label, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.slider = slider;
        this.label = label;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The button and its new checked state are passed through unchanged.
        switch (kind) {
            case 0: {
                HomeActivity.onConfirmLowConfidenceChanged(activity, slider, label, button, isChecked);
                return;
            }
            default: {
                HomeActivity.onAutoPreviewNearChanged(activity, slider, label, button, isChecked);
                return;
            }
        }
    }
}
