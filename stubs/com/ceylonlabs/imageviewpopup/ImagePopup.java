// Stands in for ImageViewPopup's ImagePopup (not served): working replacement. Shows one image, loaded from a URL with
// Glide, in a dialog (full screen when asked) on the background colour given; a tap closes it.
package com.ceylonlabs.imageviewpopup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImagePopup {
    private final Context context;
    private final ImageView imageView;
    private int backgroundColor = Color.BLACK;
    private boolean fullScreen;

    public ImagePopup(Context context) {
        this.context = context;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void initiatePopupWithGlide(String imageUrl) {
        Glide.with(context).load(imageUrl).into(imageView);
    }

    public void viewPopup() {
        Dialog dialog = new Dialog(context, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Dialog);
        imageView.setBackgroundColor(backgroundColor);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.show();
    }
}
