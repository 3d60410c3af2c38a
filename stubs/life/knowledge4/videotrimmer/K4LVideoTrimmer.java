// Stands in for K4L video trimmer's K4LVideoTrimmer (codec work no served package does here): plain stand-in, a view
// usable in XML with a cancel and a save button. Nothing is trimmed: save hands the listener the source Uri as it is.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class K4LVideoTrimmer extends LinearLayout {
    private OnTrimVideoListener listener;
    private Uri source;
    private int maxDuration;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        addButton(android.R.string.cancel).setOnClickListener(v -> {
            if (listener != null) listener.cancelAction();
        });
        addButton(android.R.string.ok).setOnClickListener(v -> {
            if (listener != null && source != null) listener.getResult(source);
        });
    }

    private Button addButton(int textRes) {
        Button button = new Button(getContext());
        button.setText(textRes);
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setMaxDuration(int maxDurationSeconds) {
        maxDuration = maxDurationSeconds;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    public void setVideoURI(Uri videoUri) {
        source = videoUri;
    }

    public void destroy() {
        source = null;
    }
}
