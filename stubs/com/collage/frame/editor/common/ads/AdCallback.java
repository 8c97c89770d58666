// Stand-in for the ad network's callback (outside code that can't be had here).
package com.collage.frame.editor.common.ads;

public interface AdCallback {
    void onAdClosed();
}
