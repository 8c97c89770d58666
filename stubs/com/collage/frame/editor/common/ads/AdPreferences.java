// Stand-in for the ad network's unit ids (outside code that can't be had here): there are none.
package com.collage.frame.editor.common.ads;

import android.content.Context;

public final class AdPreferences {
    public static String getBannerId(Context context) {
        return "";
    }

    public static String getInterstitialId(Context context) {
        return "";
    }
}
