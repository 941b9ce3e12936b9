/*
 * One long-click listener class serving three activities. kind selects the cast of owner: 0 needs
 * a FavoritesActivity, 1 a PlacesActivity, and any other value a SavedRoutesActivity.
 */
package com.fenleren.genys.routeguard;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

public final class ListLongClickListener implements AdapterView.OnItemLongClickListener {
    public final int kind;
    public final AppCompatActivity owner;
    public final ListView listView;

    public ListLongClickListener(AppCompatActivity owner, ListView listView, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.listView = listView;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // The handler's boolean is returned as the consumed flag. A kind paired with the wrong
        // owner type throws ClassCastException here.
        switch (kind) {
            case 0: {
                return FavoritesActivity.onFavoriteItemLongClick((FavoritesActivity) owner, listView, parent, view, position, id);
            }
            case 1: {
                return PlacesActivity.onPlaceLongClick((PlacesActivity) owner, listView, parent, view, position, id);
            }
            default: {
                return SavedRoutesActivity.onItemLongClicked((SavedRoutesActivity) owner, listView, parent, view, position, id);
            }
        }
    }
}
