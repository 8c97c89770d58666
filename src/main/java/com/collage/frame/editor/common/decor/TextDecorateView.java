package com.collage.frame.editor.common.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.canvas.DecorateView;

/** A text over the photo, drawn as TextStickerHelper.drawText draws it into the saved image. */
public class TextDecorateView extends DecorateView {
    private final TextData data;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextDecorateView(Context context, TextData data) {
        super(context);
        this.data = data;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2);
    }

    @Override
    public DecorateData getData() {
        return data;
    }

    public TextData getTextData() {
        return data;
    }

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
        if (isViewSelected()) {
            canvas.drawRect(getContentRect(), framePaint);
        }
    }
}
