package com.fenleren.genys.routeguard;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

/**
 * host is typed loosely because the default case casts it to Chip rather than HomeActivity. Kinds
 * 0 to 4 require a HomeActivity host.
 */
public final class HomeCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final KeyEvent.Callback host;

    public HomeCheckedListener(KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (kind) {
            case 0:
                HomeActivity.onAvoidTollsChanged((HomeActivity) host, button, isChecked);
                return;
            case 1:
                HomeActivity.onAvoidHighwaysChanged((HomeActivity) host, button, isChecked);
                return;
            case 2:
                HomeActivity.onAvoidFerriesChanged((HomeActivity) host, button, isChecked);
                return;
            case 3:
                HomeActivity.onLearningModeChanged((HomeActivity) host, button, isChecked);
                return;
            case 4:
                HomeActivity.onPreviewOnlyChanged((HomeActivity) host, button, isChecked);
                return;
            default:
                // When the chip holds no listener, the change is dropped here without error.
                CompoundButton.OnCheckedChangeListener listener = ((Chip) host).n;
                if (listener != null) {
                    listener.onCheckedChanged(button, isChecked);
                }
                return;
        }
    }
}
