/*
 * Factory that returns a new BitmapHelper_ on every getInstance_ call; the private constructor
 * makes that the only way to create one.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.helpers;

import android.content.Context;

/**
 * AndroidAnnotations bean subclass of BitmapHelper. BitmapHelper injects nothing and keeps no
 * context, so each instance is a plain BitmapHelper.
 */
public final class BitmapHelper_ extends BitmapHelper {

    private BitmapHelper_() {
    }

    public static BitmapHelper_ getInstance_(Context context) {
        return new BitmapHelper_();
    }
}
