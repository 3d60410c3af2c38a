// Stands in for RxPaparazzo (not served): working replacement. Takes an image from the camera
// (MediaStore.ACTION_IMAGE_CAPTURE) or the gallery (ACTION_GET_CONTENT) through an activity result, copies it to a
// file in the cache dir when it is not a file already, and hands back that file's path.
package com.fuck_boilerplate.rx_paparazzo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fuck_boilerplate.rx_paparazzo.entities.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;
import rx_activity_result.RxActivityResult;

public final class RxPaparazzo {

    private RxPaparazzo() {
    }

    // Results go through RxActivityResult: there is nothing to set up per application.
    public static void register(Application application) {
    }

    public static <T extends FragmentActivity> SingleSelectionBuilder<T> takeImage(T activity) {
        return new SingleSelectionBuilder<>(activity, RxActivityResult.on(activity));
    }

    public static <T extends Fragment> SingleSelectionBuilder<T> takeImage(T fragment) {
        return new SingleSelectionBuilder<>(fragment.requireContext(), RxActivityResult.on(fragment));
    }

    public static final class SingleSelectionBuilder<T> {
        private final Context context;
        private final RxActivityResult.Builder<T> results;

        private SingleSelectionBuilder(Context context, RxActivityResult.Builder<T> results) {
            this.context = context;
            this.results = results;
        }

        // Without an output Uri the camera hands back the picture in the result (a Uri, or a bitmap under "data").
        public Observable<Response<T, String>> usingCamera() {
            // No MediaStore.EXTRA_OUTPUT is passed, so the camera returns only its small result
            // image; RxPaparazzo has the camera write a full-size file instead.
            return pick(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        }

        public Observable<Response<T, String>> usingGallery() {
            return pick(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        }

        /**
         * No camera or storage permission is requested before the pick starts, unlike RxPaparazzo,
         * which handles those permissions itself.
         */
        private Observable<Response<T, String>> pick(Intent intent) {
            return results.startIntent(intent).map(result -> {
                String path = result.resultCode() == Activity.RESULT_OK && result.data() != null ? fileOf(result.data()) : null;
                return new Response<>(result.targetUI(), path, path != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            });
        }

        private String fileOf(Intent data) {
            Uri uri = data.getData();
            if (uri != null && "file".equals(uri.getScheme())) return uri.getPath();
            String extension = uri == null ? "" : MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + "." + (extension.isEmpty() ? "jpg" : extension));
            try (OutputStream out = new FileOutputStream(file)) {
                if (uri == null) {
                    Bitmap bitmap = data.getParcelableExtra("data");
                    if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) return null;
                } else {
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        if (in == null) return null;
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    }
                }
                return file.getAbsolutePath();
            } catch (IOException | SecurityException e) {
                return null;
            }
        }
    }
}
