package app.effects.tiltshift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/** Draws the blurred image over the canvas outside the focus area, with a soft edge. */
public final class TiltShiftRenderer {
    /** The soft edge, as a share of the focus size. */
    private static final float SOFT = 0.6f;

    public static void render(Canvas canvas, Bitmap blurred, int w, int h, TiltShiftParams params) {
        if (params == null || params.focusMode == TiltShiftParams.FocusMode.NONE || blurred == null) {
            return;
        }
        float cx = params.centerX * w;
        float cy = params.centerY * h;
        float size = Math.max(1.0f, params.size * Math.min(w, h));
        int clear = 0x00000000;
        int solid = 0xFF000000;
        Shader focus;
        if (params.focusMode == TiltShiftParams.FocusMode.RADIAL) {
            focus = new RadialGradient(cx, cy, size * (1 + SOFT), new int[]{solid, solid, clear},
                    new float[]{0, 1 / (1 + SOFT), 1}, Shader.TileMode.CLAMP);
        } else {
            float edge = size * SOFT;
            focus = new LinearGradient(0, cy - size - edge, 0, cy + size + edge, new int[]{clear, solid, solid, clear},
                    new float[]{0, edge / (2 * (size + edge)), 1 - edge / (2 * (size + edge)), 1}, Shader.TileMode.CLAMP);
        }
        RectF all = new RectF(0, 0, w, h);
        int layer = canvas.saveLayer(all, null);
        canvas.drawBitmap(blurred, new Rect(0, 0, blurred.getWidth(), blurred.getHeight()), all, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The focus area cuts the blurred layer away, fading out over the soft edge.
        Paint cut = new Paint();
        cut.setShader(focus);
        cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawRect(all, cut);
        canvas.restoreToCount(layer);
    }
}
