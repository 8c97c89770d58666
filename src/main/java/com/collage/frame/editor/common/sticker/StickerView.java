/*
 * Draws one sticker bitmap at the position in its data, while the DecorateView base handles
 * selection and the data's matrix. The same StickerData object is returned as both the generic
 * decoration data and the typed sticker data. Positions written by StickerManager are therefore
 * exactly what drawing and getContentRect read. Selection reaches the listener only when the state
 * actually flips.
 */
package com.collage.frame.editor.common.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.collage.frame.editor.common.decor.DecorateData;

/** A sticker bitmap over the photo; selecting it or not tells its listener. */
public class StickerView extends DecorateView {
    public interface StickerListener {
        void onStickerSelected(StickerView stickerView);

        void onStickerDeselected(StickerView stickerView);
    }

    public Bitmap bitmap;
    /**
     * The paint's alpha is the sticker's opacity, which setBitmapAlpha changes and EraserView
     * copies.
     */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final StickerData data = new StickerData();
    private final StickerListener listener;

    public StickerView(Context context, Bitmap bitmap, StickerListener listener) {
        super(context);
        this.bitmap = bitmap;
        this.listener = listener;
    }

    @Override
    public DecorateData getData() {
        return data;
    }

    public StickerData getStickerData() {
        return data;
    }

    /**
     * Alpha ranges over 0–255; invalidate redraws the sticker with the new opacity.
     */
    public void setBitmapAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidate();
    }

    public int getBitmapAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setViewSelected(boolean selected) {
        // The flip is computed before super changes the state, so calling setViewSelected(true)
        // twice notifies only once.
        boolean changed = selected != isViewSelected();
        super.setViewSelected(selected);
        if (changed && listener != null) {
            if (selected) {
                listener.onStickerSelected(this);
            } else {
                listener.onStickerDeselected(this);
            }
        }
    }

    @Override
    public RectF getContentRect() {
        // The bitmap's bounds at its position in unmapped coordinates, before the data's matrix is
        // applied.
        return new RectF(data.posX, data.posY, data.posX + bitmap.getWidth(), data.posY + bitmap.getHeight());
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Drawing a recycled bitmap throws, so a missing or recycled bitmap is simply skipped.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, data.posX, data.posY, paint);
        }
    }
}
