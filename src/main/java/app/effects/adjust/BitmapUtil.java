package app.effects.adjust;

import android.content.Context;
import android.graphics.Bitmap;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

/** Blurring and scaling for the effect panel. */
public class BitmapUtil {
    /** A blurred copy of the bitmap, at its size. */
    public Bitmap blur(Context context, Bitmap bitmap, int radius) {
        BlurFactor options = new BlurFactor();
        options.width = bitmap.getWidth();
        options.height = bitmap.getHeight();
        options.radius = radius;
        return Blur.of(context, bitmap, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
