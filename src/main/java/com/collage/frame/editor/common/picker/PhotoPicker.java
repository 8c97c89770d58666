package com.collage.frame.editor.common.picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Resolves a picked image (content:// or file://) to a readable file path. */
public class PhotoPicker {
    public interface PhotoPickerCallback {
        void onPhotoReady();
    }

    public String imagePath;
    private final Activity activity;
    private PhotoPickerCallback callback;

    public PhotoPicker(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(PhotoPickerCallback callback) {
        this.callback = callback;
    }

    /** Nothing happens when the answer holds no Uri or its content can't be read. */
    public void handleResult(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        if ("file".equals(uri.getScheme())) {
            imagePath = uri.getPath();
        } else {
            // Content is copied into the cache, since a content Uri need not have a file behind it.
            File file = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis());
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                return;
            }
            imagePath = file.getAbsolutePath();
        }
        if (callback != null) {
            callback.onPhotoReady();
        }
    }
}
