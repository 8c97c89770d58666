// Billing stand-in (outside code that can't be had here): it always answers unpaid. Only a test's
// own call to setPremiumForTest may change that; nothing in the app does.
package com.collage.frame.editor.common.helper;

import android.content.Context;

public final class AdHelper {
    private static boolean premiumForTest;

    public static boolean isPremium(Context context) {
        return premiumForTest;
    }

    static void setPremiumForTest(boolean premium) {
        premiumForTest = premium;
    }
}
