// Stand-in for the ad SDK's AdSize (outside code that can't be had here): only the banner size
// that FrameActivity reads. No ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /** The standard 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The banner height in pixels on this device. */
    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
