/*
 * Builds icon bitmaps from drawable resources. getBitmap rasterizes a resource at its intrinsic
 * size, and its result can then go to getTintedBitmap for recoloring or to getScaledBitmap for
 * resizing. Each method returns a new bitmap and does not change its input.
 */
package com.quamefen.quamefen.Presentation.ui.utilities.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Bitmaps for icons: a drawable (vector or not) drawn into a bitmap, tinted, or scaled down.
 */
public class BitmapHelper {

    public Bitmap getBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Drawables with no intrinsic size, such as a ColorDrawable, report -1; clamping to 1
        // keeps createBitmap from rejecting a non-positive size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Every opaque pixel takes color; transparency is kept.
     */
    public Bitmap getTintedBitmap(Bitmap bitmap, int color) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN keeps the source alpha and takes the color from the filter; for example, a pixel
        // at half alpha becomes the given color at half of that color's own alpha.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /**
     * Scales so that the longer side is maxSize pixels, keeping the proportions.
     */
    public Bitmap getScaledBitmap(Bitmap bitmap, float maxSize) {
        // Example: a 200x100 bitmap with maxSize 48 gives scale 0.24, so 48x24. A bitmap smaller
        // than maxSize gets a scale above 1 and is enlarged.
        float scale = maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // The clamp keeps thin bitmaps valid: 1000x2 at maxSize 48 gives a height of 2 × 0.048,
        // which rounds to 0, so it becomes 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
