package app.effects.adjust;

import android.content.Context;
import android.graphics.Bitmap;

/** Blurring and scaling for the effect panel. */
public class BitmapUtil {
    /** A blurred copy of the bitmap, at its size. */
    public Bitmap blur(Context context, Bitmap bitmap, int radius) {
        d.b.a.a.b_2 options = new d.b.a.a.b_2();
        options.a = bitmap.getWidth();
        options.b = bitmap.getHeight();
        options.c = radius;
        return d.b.a.a.a_2.a(context, bitmap, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }
}
