/*
 * Receives taps on a post card; the action and three flags tell which control was tapped.
 */
package com.quamefen.quamefen.Presentation.ui.home;

import android.view.View;

import com.quamefen.quamefen.Domain.New;

public interface NewItemClickListener {
    void onItemClick(View view, int position, New.Interaccion accion, boolean share, boolean user, boolean comment);
}
