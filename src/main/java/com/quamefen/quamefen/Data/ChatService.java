/*
 * Keeps chat notification counters and the last message seen in each chat in the default
 * SharedPreferences for the given Context, so the values survive restarts. Every setter writes
 * with commit(), which blocks until the value is stored; its success flag is ignored.
 */
package com.quamefen.quamefen.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ChatService {

    public static int getPendingNots(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("pendingNots", 0);
    }

    public static void setPendingNots(Context context, int pendings) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pendingNots", pendings);
        editor.commit();
    }

    /**
     * Per-target counter stored under pendingNots_ plus the target, e.g. target "7" uses
     * pendingNots_7, separate from the global counter. A null target becomes pendingNots_null, and
     * unset keys read as 0.
     */
    public static int getPendingNots(Context context, String target) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getInt("pendingNots_" + target, 0);
    }

    public static void setPendingNots(Context context, int pendings, String target) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("pendingNots_" + target, pendings);
        editor.commit();
    }

    public static void setLastMessageViewed(Context context, String chatId, String messageId) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("lastMessageViewed_" + chatId, messageId);
        editor.commit();
    }

    /**
     * True when the chat's last message is not the one last viewed, i.e. a message is pending.
     */
    public static boolean getLastMessageViewed(Context context, String chatId, String lastMessageId) {
        // A chat never marked reads back as "", so any non-empty last message id counts as
        // pending, and a null lastMessageId always does.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return !sharedPref.getString("lastMessageViewed_" + chatId, "").equals(lastMessageId);
    }
}
