/*
 * Shares its simple name with the library class it extends, so imports must pick the right one;
 * this one draws the divider from a drawable resource.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.recyclerview_adapter.decorators;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * RecyclerView's divider decoration, drawn with the given drawable.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation, int drawableRes) {
        super(context, orientation);
        setDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}
