/*
 * Wraps an existing Resources object, sharing its assets, metrics and configuration. getColor(id)
 * forwards to the themed variant with a null theme.
 */
package com.quamefen.quamefen.Presentation.ui.utilities;

import android.content.res.Resources;
import android.os.Build;

public class Res extends android.content.res.Resources {

    public Res(Resources res) {
        super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        return getColor(id, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        // getResourceEntryName throws NotFoundException for an unknown id before any color lookup;
        // the themed platform call is used on M and later.
        switch (getResourceEntryName(id)) {
            default:
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        super.getColor(id, theme) : super.getColor(id);
        }
    }
}
