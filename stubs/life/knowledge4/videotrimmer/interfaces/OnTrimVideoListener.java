// Stands in for K4L video trimmer's OnTrimVideoListener (codec work no served package does here): plain stand-in.
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void getResult(Uri uri);

    void cancelAction();
}
