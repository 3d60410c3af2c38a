package com.quamefen.quamefen.Presentation.ui.chats;

import android.view.View;

/**
 * Receives a tap on a chat list item, with its position and long-click flag.
 */
public interface ChatItemClickListener {

    void onItemClick(View v, int pos, boolean isLongClick);

}
