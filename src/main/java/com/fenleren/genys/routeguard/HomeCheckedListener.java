package com.fenleren.genys.routeguard;

import android.view.KeyEvent;
import android.widget.CompoundButton;

/**
 * host is typed loosely, as any KeyEvent.Callback. Kinds 0 to 4 require a HomeActivity host; any
 * other kind does nothing, as a Chip forwards its changes to its own listener itself.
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
                // A Chip keeps its own listener private and calls it itself.
                return;
        }
    }
}
