// Stands in for Material Dialogs 0.9's MaterialDialog and its Builder (served only on the old support library):
// working replacement built on AppCompat's AlertDialog (title, content, custom view, three buttons with their
// callbacks, colours, cancelable, auto-dismiss).
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    private final Builder builder;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setTitle(builder.title);
        setMessage(builder.content);
        if (builder.customView != null) setView(builder.customView);
        setCancelable(builder.cancelable);
        for (DialogAction action : DialogAction.values()) {
            CharSequence text = builder.texts[action.ordinal()];
            if (text != null) setButton(action.which, text, (DialogInterface.OnClickListener) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Drawable background = getWindow().getDecorView().getBackground();
        if (builder.backgroundColor != null && background != null) DrawableCompat.setTint(background.mutate(), builder.backgroundColor);
        TextView title = findViewById(androidx.appcompat.R.id.alertTitle);
        if (builder.titleColor != null && title != null) title.setTextColor(builder.titleColor);
        TextView message = findViewById(android.R.id.message);
        if (builder.contentColor != null && message != null) message.setTextColor(builder.contentColor);
        for (DialogAction action : DialogAction.values()) {
            Button button = getButton(action.which);
            if (button == null) continue;
            Integer color = builder.colors[action.ordinal()] != null ? builder.colors[action.ordinal()] : builder.widgetColor;
            if (color != null) button.setTextColor(color);
            // Replaces AlertDialog's own handler, which always dismisses: here autoDismiss decides.
            button.setOnClickListener(v -> {
                SingleButtonCallback callback = builder.callbacks[action.ordinal()];
                if (callback != null) callback.onClick(this, action);
                if (builder.autoDismiss) dismiss();
            });
        }
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private View customView;
        private boolean cancelable = true;
        private boolean autoDismiss = true;
        private Integer backgroundColor, titleColor, contentColor, widgetColor;
        private final CharSequence[] texts = new CharSequence[3];
        private final Integer[] colors = new Integer[3];
        private final SingleButtonCallback[] callbacks = new SingleButtonCallback[3];

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder customView(View view, boolean wrapInScrollView) {
            if (wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(view);
                view = scrollView;
            }
            customView = view;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            backgroundColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder titleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder contentColorRes(int colorRes) {
            contentColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder widgetColor(int color) {
            widgetColor = color;
            return this;
        }

        // AlertDialog already lays its buttons out at the end, and stacks them when they don't fit.
        public Builder buttonsGravity(GravityEnum gravity) {
            return this;
        }

        /**
         * The gravity argument is ignored in this stub, so stacked buttons keep AlertDialog's own
         * layout. In Material Dialogs, this call sets the gravity of the buttons when they are
         * stacked.
         */
        public Builder btnStackedGravity(GravityEnum gravity) {
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            texts[DialogAction.POSITIVE.ordinal()] = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            texts[DialogAction.NEGATIVE.ordinal()] = text;
            return this;
        }

        public Builder neutralText(int textRes) {
            texts[DialogAction.NEUTRAL.ordinal()] = context.getText(textRes);
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            colors[DialogAction.POSITIVE.ordinal()] = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            colors[DialogAction.NEGATIVE.ordinal()] = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder neutralColor(int color) {
            colors[DialogAction.NEUTRAL.ordinal()] = color;
            return this;
        }

        public Builder onPositive(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.POSITIVE.ordinal()] = callback;
            return this;
        }

        public Builder onNegative(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.NEGATIVE.ordinal()] = callback;
            return this;
        }

        public Builder onNeutral(@NonNull SingleButtonCallback callback) {
            callbacks[DialogAction.NEUTRAL.ordinal()] = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
