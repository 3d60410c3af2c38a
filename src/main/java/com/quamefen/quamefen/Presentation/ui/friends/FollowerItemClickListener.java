/*
 * Callback for a follower row, telling whether the delete label was tapped.
 */
package com.quamefen.quamefen.Presentation.ui.friends;

import android.view.View;

public interface FollowerItemClickListener {
    void onItemClick ( View view, int position, boolean isDeleteView );
}
