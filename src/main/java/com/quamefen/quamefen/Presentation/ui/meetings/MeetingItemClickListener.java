/*
 * Reports a tapped meeting row and whether edit or route was pressed.
 */
package com.quamefen.quamefen.Presentation.ui.meetings;

import android.view.View;

public interface MeetingItemClickListener {
    void onItemClick(View view, int position, boolean edit, boolean startRoute);

}
