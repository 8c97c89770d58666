package com.collage.frame.editor.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

/** Image sizes that fit the device's screen and memory. */
public final class ImageUtil {
    /** The requested output side, lowered to 1280 on devices with less than 128 MB per app. */
    public static int getMaxOutputSize(Context context, int requested) {
        return memoryClass(context) < 128 ? Math.min(requested, 1280) : requested;
    }

    /** The longer side to decode imageCount photos at: the screen's longer side, at least minSize. */
    public static int getMaxDecodeSize(Context context, int imageCount, float minSize) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.max(metrics.widthPixels, metrics.heightPixels) / Math.max(1, imageCount);
        return getMaxOutputSize(context, Math.max(side, (int) minSize));
    }

    /** Counts frame choices in the app's preferences. */
    public static void trackFrameSelection(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("frames", Context.MODE_PRIVATE);
        prefs.edit().putInt("selections", prefs.getInt("selections", 0) + 1).apply();
    }

    private static int memoryClass(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager == null ? 64 : manager.getMemoryClass();
    }
}
