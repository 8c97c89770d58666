// Plain stand-in for the ad network (outside code that can't be had here): no ad ever loads, so
// showInterstitial hands straight on to the callback, as the real one does when no ad is ready.
package com.collage.frame.editor.common.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {
    public void loadBanner(Activity activity, LinearLayout container, int position, String unitId) {
    }

    public void loadInterstitial(Context context, String unitId) {
    }

    public void showInterstitial(Activity activity, AdCallback callback) {
        if (callback != null) {
            callback.onAdClosed();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
