/*
 * Decodes image files in two passes. A bounds-only pass reads the size, then a power-of-two sample
 * size shrinks the real decode cheaply. An exact rescale finally brings the longer side down to
 * maxSize. decodeRotated turns that result with a matrix, recycling each intermediate bitmap it
 * replaces.
 */
package com.collage.frame.editor.common.picker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/** Decodes photo files scaled so that their longer side is at most maxSize. */
public final class BitmapLoader {
    /** Returns a mutable ARGB_8888 bitmap, or null when the file can't be decoded. */
    public static Bitmap decodeScaled(String path, int maxSize) {
        // A null path or a non-positive maxSize returns null without opening the file.
        if (path == null || maxSize <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The bounds pass leaves the sizes unset for a file that isn't a readable image, which
        // ends the load here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles only while halving again still leaves the longer side at or above
        // maxSize, so the decode never drops below the target. For a 4000 px side and maxSize
        // 1000: 2000 ≥ 1000 gives 2, 1000 ≥ 1000 gives 4, then 500 stops, so the decode is 1000
        // px.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The scale falls below 1 only when the decode is still too large, so small images are
        // never enlarged. For example, 3000 px at sample 2 decodes to 1500, the scale is 0.667,
        // and the result is 1000.
        float scale = maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1.0f) {
            // Math.max(1, …) keeps a very thin image from rounding a side to zero, a size that
            // createScaledBitmap rejects.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /** As decodeScaled, then turned clockwise by orientation degrees. */
    public static Bitmap decodeRotated(String path, int maxSize, int orientation) {
        Bitmap bitmap = decodeScaled(path, maxSize);
        // Any multiple of 360, including 0 and -360, skips the turn. A negative value such as -90
        // gives -90 % 360 = -90, which turns counter-clockwise.
        if (bitmap == null || orientation % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
