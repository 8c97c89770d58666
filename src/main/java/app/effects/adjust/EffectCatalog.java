package app.effects.adjust;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import camera3d.water.effect.R;

/**
 * The effect panel's items: a thumbnail per list item, and beside them the full-size images that
 * the render draws (index 0 is none). Filters list item 0 (none), the 33 built-in filters, then
 * LightFilterHelper's light filters.
 */
public final class EffectCatalog {
    public static final int BLEND_NONE = 0;
    public static final int BLEND_OVERLAY = 1;
    public static final int BLEND_SCREEN = 2;
    public static boolean premiumUnlocked = false;
    private static double memoryScore;
    private static int thumbSize;

    public static int[] filterThumbIds = {
            R.drawable.thumb_filter_0, R.drawable.thumb_filter_1, R.drawable.thumb_filter_2,
            R.drawable.thumb_filter_3, R.drawable.thumb_filter_4, R.drawable.thumb_filter_5,
            R.drawable.thumb_filter_6, R.drawable.thumb_filter_7, R.drawable.thumb_filter_8,
            R.drawable.thumb_filter_9, R.drawable.thumb_filter_10, R.drawable.thumb_filter_11,
            R.drawable.thumb_filter_12, R.drawable.thumb_filter_13, R.drawable.thumb_filter_14,
            R.drawable.thumb_filter_15, R.drawable.thumb_filter_16, R.drawable.thumb_filter_17,
            R.drawable.thumb_filter_18, R.drawable.thumb_filter_19, R.drawable.thumb_filter_20,
            R.drawable.thumb_filter_21, R.drawable.thumb_filter_22, R.drawable.thumb_filter_23,
            R.drawable.thumb_filter_24, R.drawable.thumb_filter_25, R.drawable.thumb_filter_26,
            R.drawable.thumb_filter_27, R.drawable.thumb_filter_28, R.drawable.thumb_filter_29,
            R.drawable.thumb_filter_30, R.drawable.thumb_filter_31, R.drawable.thumb_filter_32,
            R.drawable.thumb_filter_33, R.drawable.thumb_filter_34, R.drawable.thumb_filter_35,
            R.drawable.thumb_filter_36, R.drawable.thumb_filter_37};
    public static int[] effectThumbIds = {
            R.drawable.thumb_border_0, R.drawable.thumb_border_1, R.drawable.thumb_border_2,
            R.drawable.thumb_border_3, R.drawable.thumb_border_4, R.drawable.thumb_border_5};
    public static int[] textureResIds = {
            0, R.drawable.full_border_1, R.drawable.full_border_2, R.drawable.full_border_3,
            R.drawable.full_border_4, R.drawable.full_border_5};
    public static int[] thumbResIds = {
            R.drawable.thumb_texture_0, R.drawable.thumb_texture_1, R.drawable.thumb_texture_2,
            R.drawable.thumb_texture_3, R.drawable.thumb_texture_4, R.drawable.thumb_texture_5};
    public static int[] fullResIds = {
            0, R.drawable.full_texture_1, R.drawable.full_texture_2, R.drawable.full_texture_3,
            R.drawable.full_texture_4, R.drawable.full_texture_5};
    public static int[] overlayThumbIds = {
            R.drawable.thumb_light_0, R.drawable.thumb_light_1, R.drawable.thumb_light_2,
            R.drawable.thumb_light_3, R.drawable.thumb_light_4, R.drawable.thumb_light_5};
    public static int[] effectResIds = {
            0, R.drawable.full_light_1, R.drawable.full_light_2, R.drawable.full_light_3,
            R.drawable.full_light_4, R.drawable.full_light_5};
    /** How each texture is blended over the photo. */
    public static int[] blendModes = {BLEND_NONE, BLEND_OVERLAY, BLEND_SCREEN, BLEND_NONE, BLEND_OVERLAY, BLEND_SCREEN};

    public interface OnPremiumRequiredListener {
        void onPremiumRequired();
    }

    public interface OnResourcesReadyListener {
        void onResourcesReady();
    }

    public interface OnViewCreatedListener {
        void onViewCreated();
    }

    /** Works out the device figures once, ahead of their first use. */
    public static void initialize(Context context) {
        getMemoryScore();
        if (context instanceof Activity) {
            getThumbSize((Activity) context);
        }
    }

    /** How many ARGB_8888 pixels fit into an eighth of the heap this app may use. */
    public static double getMemoryScore() {
        if (memoryScore == 0) {
            memoryScore = Runtime.getRuntime().maxMemory() / 4.0 / 8.0;
        }
        return memoryScore;
    }

    /** The side of a list thumbnail in pixels: a sixth of the screen's shorter side, at least 48 dp. */
    public static int getThumbSize(Activity activity) {
        if (thumbSize == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            thumbSize = Math.max(Math.min(metrics.widthPixels, metrics.heightPixels) / 6, Math.round(48 * metrics.density));
        }
        return thumbSize;
    }
}
