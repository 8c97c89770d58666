package com.bramerel.collage.musically.grid.lightfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * The light filters, filter items 34 and up: light of a colour screened over the photo, in place.
 * 0 a warm leak from the top left, 1 a cool glow from the top, 2 a sun in the top right, 3 a
 * magenta leak from the bottom.
 */
public class LightFilterHelper {
    public static final int COUNT = 4;
    private final Context context;

    public LightFilterHelper(Context context) {
        this.context = context;
    }

    public void applyFilter(Bitmap bitmap, int index) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float r = Math.max(w, h);
        Shader light;
        switch (index) {
            case 0:
                light = new RadialGradient(0, 0, r * 0.9f, 0xCCFF8A00, 0x00FF8A00, Shader.TileMode.CLAMP);
                break;
            case 1:
                light = new LinearGradient(0, 0, 0, h, 0x9900B0FF, 0x000040FF, Shader.TileMode.CLAMP);
                break;
            case 2:
                light = new RadialGradient(w, 0, r * 0.7f, new int[]{0xFFFFFFE0, 0x99FFD54F, 0x00FFD54F},
                        new float[]{0, 0.3f, 1}, Shader.TileMode.CLAMP);
                break;
            case 3:
                light = new RadialGradient(w / 2f, h, r * 0.8f, 0xCCFF00AA, 0x00FF00AA, Shader.TileMode.CLAMP);
                break;
            default:
                return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(light);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        new Canvas(bitmap).drawRect(0, 0, w, h, paint);
    }
}
