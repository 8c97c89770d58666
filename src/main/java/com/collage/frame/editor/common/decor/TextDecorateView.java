/*
 * Wraps a TextData in a DecorateView by supplying the data, its untransformed bounds and its
 * drawing through TextStickerHelper. Both the bounds and the drawing use the current screen width,
 * so the text scale follows textSize as a share of that width.
 */
package com.collage.frame.editor.common.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

/** A text over the photo, drawn as TextStickerHelper.drawText draws it into the saved image. */
public class TextDecorateView extends DecorateView {
    private final TextData data;

    public TextDecorateView(Context context, TextData data) {
        super(context);
        this.data = data;
    }

    @Override
    public DecorateData getData() {
        return data;
    }

    public TextData getTextData() {
        return data;
    }

    /**
     * Read on each call rather than cached.
     */
    private int screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public RectF getContentRect() {
        return TextStickerHelper.textBounds(data, screenWidth());
    }

    @Override
    public void drawContent(Canvas canvas) {
        TextStickerHelper.drawText(canvas, data, screenWidth());
    }
}
