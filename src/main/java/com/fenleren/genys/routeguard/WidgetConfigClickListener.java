/*
 * Captures the views and options of the widget setup screen at construction and, on click,
 * forwards them with the clicked view to onApplyProfileClick.
 */
package com.fenleren.genys.routeguard;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

public final class WidgetConfigClickListener implements View.OnClickListener {
    public final Spinner profileSpinner;
    public final RouteGuardWidgetConfigActivity owner;
    public final EditText titleField;
    public final Spinner slotOneSpinner;
    public final List options;
    public final Spinner slotTwoSpinner;
    public final Spinner slotThreeSpinner;
    public final Spinner slotFourSpinner;

    /**
     * The arguments are kept as view references, not their contents, so the handler sees the
     * spinner selections and title text as they stand at click time.
     */
    public WidgetConfigClickListener(Spinner profileSpinner, RouteGuardWidgetConfigActivity owner, EditText titleField, Spinner slotOneSpinner, List options, Spinner slotTwoSpinner, Spinner slotThreeSpinner, Spinner slotFourSpinner) {
        this.profileSpinner = profileSpinner;
        this.owner = owner;
        this.titleField = titleField;
        this.slotOneSpinner = slotOneSpinner;
        this.options = options;
        this.slotTwoSpinner = slotTwoSpinner;
        this.slotThreeSpinner = slotThreeSpinner;
        this.slotFourSpinner = slotFourSpinner;
    }

    @Override
    public final void onClick(View view) {
        // The argument order differs from the field order and must match onApplyProfileClick's
        // parameters.
        RouteGuardWidgetConfigActivity.onApplyProfileClick(profileSpinner, owner, titleField, slotOneSpinner, options, slotTwoSpinner, slotThreeSpinner, slotFourSpinner, view);
    }
}
