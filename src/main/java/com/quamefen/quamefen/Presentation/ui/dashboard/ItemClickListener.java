/*
 * Callback receiving the tapped row view and its adapter position.
 */
package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.view.View;

public interface ItemClickListener {
    public void onItemClick(View view, int position);
}
