// Billing stand-in (outside code that can't be had here): it always answers unpaid.
package com.collage.frame.editor.common.helper;

import android.content.Context;

public final class AdHelper {
    public static boolean isPremium(Context context) {
        return false;
    }
}
