package com.quamefen.quamefen.Presentation.ui.dashboard;

import android.view.View;

/**
 * Row tap callback; PuntosAdapter always passes false for isButton.
 */
public interface PuntoItemClickListener {
    public void onItemClick(View view, int position, boolean isButton);
}
