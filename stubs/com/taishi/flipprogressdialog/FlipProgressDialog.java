// Stands in for FlipProgressDialog (not served): working replacement. A platform DialogFragment that flips the images
// given, one after another, on a rounded panel with the colours, sizes and timing set.
package com.taishi.flipprogressdialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FlipProgressDialog extends DialogFragment {
    private List<Integer> imageList = new ArrayList<>();
    private boolean canceledOnTouchOutside;
    private float dimAmount, backgroundAlpha = 1, cornerRadius, startAngle, endAngle, minAlpha, maxAlpha = 1;
    private int backgroundColor = Color.WHITE, borderStroke, borderColor, imageSize = 200, imageMargin;
    private String orientation = "rotationY";
    private long duration = 1000;
    private ObjectAnimator animator;
    private int image;

    public void setImageList(List<Integer> imageList) {
        this.imageList = imageList;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public void setBorderStroke(int borderStroke) {
        this.borderStroke = borderStroke;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public void setImageMargin(int imageMargin) {
        this.imageMargin = imageMargin;
    }

    // The View property the flip turns, e.g. "rotationY" or "rotationX".
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setEndAngle(float endAngle) {
        this.endAngle = endAngle;
    }

    public void setMinAlpha(float minAlpha) {
        this.minAlpha = minAlpha;
    }

    public void setMaxAlpha(float maxAlpha) {
        this.maxAlpha = maxAlpha;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.argb(Math.round(backgroundAlpha * 255), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
        panel.setCornerRadius(cornerRadius);
        panel.setStroke(borderStroke, borderColor);
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setBackground(panel);
        ImageView imageView = new ImageView(getActivity());
        if (!imageList.isEmpty()) imageView.setImageResource(imageList.get(0));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
        params.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
        frame.addView(imageView, params);
        dialog.setContentView(frame);

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(dimAmount);

        animator = ObjectAnimator.ofPropertyValuesHolder(imageView,
                PropertyValuesHolder.ofFloat(orientation, startAngle, endAngle),
                PropertyValuesHolder.ofFloat("alpha", maxAlpha, minAlpha));
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                if (imageList.isEmpty()) return;
                image = (image + 1) % imageList.size();
                imageView.setImageResource(imageList.get(image));
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        animator.start();
    }

    @Override
    public void onStop() {
        animator.cancel();
        super.onStop();
    }
}
