// Stands in for Material Dialogs' DialogAction (library not served): working replacement, the three dialog buttons.
package com.afollestad.materialdialogs;

import android.content.DialogInterface;

public enum DialogAction {
    POSITIVE(DialogInterface.BUTTON_POSITIVE), NEUTRAL(DialogInterface.BUTTON_NEUTRAL), NEGATIVE(DialogInterface.BUTTON_NEGATIVE);

    final int which;

    DialogAction(int which) {
        this.which = which;
    }
}
