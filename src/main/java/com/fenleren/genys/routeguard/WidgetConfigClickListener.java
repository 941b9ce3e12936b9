package com.fenleren.genys.routeguard;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Keeps the form controls themselves rather than values read from them. The apply handler
 * therefore gets the controls as they stand when the button is pressed.
 */
public final class WidgetConfigClickListener implements View.OnClickListener {
    public final Spinner routeSpinner;
    public final RouteGuardWidgetConfigActivity owner;
    public final EditText nameField;
    public final Spinner typeSpinner;
    public final List stops;
    public final Spinner startSpinner;
    public final Spinner endSpinner;
    public final Spinner modeSpinner;

    public WidgetConfigClickListener(Spinner routeSpinner, RouteGuardWidgetConfigActivity owner, EditText nameField, Spinner typeSpinner, List stops, Spinner startSpinner, Spinner endSpinner, Spinner modeSpinner) {
        this.routeSpinner = routeSpinner;
        this.owner = owner;
        this.nameField = nameField;
        this.typeSpinner = typeSpinner;
        this.stops = stops;
        this.startSpinner = startSpinner;
        this.endSpinner = endSpinner;
        this.modeSpinner = modeSpinner;
    }

    @Override
    public final void onClick(View view) {
        // The argument order differs from the field order: routeSpinner and owner lead, and the
        // clicked view goes last.
        RouteGuardWidgetConfigActivity.onApplyProfileClick(routeSpinner, owner, nameField, typeSpinner, stops, startSpinner, endSpinner, modeSpinner, view);
    }
}
