// Replacement for the Blurry library's Blur (can't be had here: Maven Central serves only Blurry 4,
// where this class is package-private and has left the internal package): a small working box blur,
// three passes, which comes close to a Gaussian blur. It returns a new bitmap; the source is untouched.
package jp.wasabeef.blurry.internal;

import android.content.Context;
import android.graphics.Bitmap;

public final class Blur {
    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        Bitmap scaled = Bitmap.createScaledBitmap(source, factor.width, factor.height, true);
        Bitmap result = scaled.copy(Bitmap.Config.ARGB_8888, true);
        if (scaled != source && scaled != result) {
            scaled.recycle();
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int radius = Math.max(0, factor.radius);
        if (radius == 0) {
            return result;
        }
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, w, h, radius, 1, w);
            boxBlur(buffer, pixels, h, w, radius, w, 1);
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    // One blur along lines of length n (step apart), count lines (lineStep apart), edges clamped.
    private static void boxBlur(int[] in, int[] out, int n, int count, int radius, int step, int lineStep) {
        int span = radius * 2 + 1;
        for (int line = 0; line < count; line++) {
            int start = line * lineStep;
            long a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[start + Math.min(Math.max(i, 0), n - 1) * step];
                a += c >>> 24; r += (c >> 16) & 255; g += (c >> 8) & 255; b += c & 255;
            }
            for (int i = 0; i < n; i++) {
                out[start + i * step] = (int) (a / span) << 24 | (int) (r / span) << 16 | (int) (g / span) << 8 | (int) (b / span);
                int add = in[start + Math.min(i + radius + 1, n - 1) * step];
                int sub = in[start + Math.max(i - radius, 0) * step];
                a += (add >>> 24) - (sub >>> 24);
                r += ((add >> 16) & 255) - ((sub >> 16) & 255);
                g += ((add >> 8) & 255) - ((sub >> 8) & 255);
                b += (add & 255) - (sub & 255);
            }
        }
    }
}
