/*
 * A base view for a decoration whose placement is the matrix inside its DecorateData; subclasses
 * supply the data, the untransformed content rectangle and the drawing. Touches edit that matrix
 * in place. One pointer translates it; two pointers translate, scale and rotate it about their
 * midpoint, measured against the positions remember() kept from the previous event. The listener
 * receives the data once the view is attached and at the end of each gesture the view took.
 */
package com.bramerel.collage.musically.grid.canvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.collage.frame.editor.common.decor.DecorateData;
import com.collage.frame.editor.common.decor.TransformMatrix;

/**
 * A decoration over the photo, framed while selected: one finger drags it, two fingers scale and
 * turn it. A touch that
 * starts outside it deselects it and passes on. Once placed and after each touch it reports its
 * data to the touch-up listener.
 */
public abstract class DecorateView extends View {
    public interface DecorateViewListener {
        void onTouchUp(DecorateData data);
    }

    private DecorateViewListener touchUpListener;
    private boolean viewSelected;
    /**
     * The x and y of the first and second tracked pointers; last[2] is -1 while only one is
     * tracked.
     */
    private final float[] last = new float[4];
    private final RectF bounds = new RectF();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DecorateView(Context context) {
        super(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(3);
    }

    public abstract DecorateData getData();

    /** The content's rectangle before the matrix. */
    public abstract RectF getContentRect();

    public abstract void drawContent(Canvas canvas);

    public void setOnDecorateViewTouchUp(DecorateViewListener listener) {
        touchUpListener = listener;
    }

    public void setMatrix(TransformMatrix matrix) {
        getData().matrix.set(matrix);
        invalidate();
    }

    public boolean isViewSelected() {
        return viewSelected;
    }

    public void setViewSelected(boolean selected) {
        viewSelected = selected;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                reportTouchUp();
            }
        });
    }

    private void reportTouchUp() {
        if (touchUpListener != null) {
            touchUpListener.onTouchUp(getData());
        }
    }

    public boolean contains(float x, float y) {
        bounds.set(getContentRect());
        // mapRect gives the axis-aligned bounds of the transformed rectangle, so a rotated
        // decoration is hit-tested by a box around it, larger than its visible shape.
        getData().matrix.mapRect(bounds);
        return bounds.contains(x, y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // Content is drawn in its own coordinates. The frame is drawn inside the same transform,
        // so it turns and scales with the content, stroke width included.
        canvas.concat(getData().matrix);
        drawContent(canvas);
        if (viewSelected) {
            canvas.drawRect(getContentRect(), framePaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix matrix = getData().matrix;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!contains(event.getX(), event.getY())) {
                    if (viewSelected) {
                        setViewSelected(false);
                    }
                    // Returning false on the down event means this view gets nothing more of the
                    // gesture, and the touch goes on to other views.
                    return false;
                }
                setViewSelected(true);
                remember(event);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Re-reading the pointers whenever one joins or leaves keeps the next move from
                // being measured against a different finger.
                remember(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2 && last[2] >= 0) {
                    float oldMidX = (last[0] + last[2]) / 2, oldMidY = (last[1] + last[3]) / 2;
                    float midX = (event.getX(0) + event.getX(1)) / 2, midY = (event.getY(0) + event.getY(1)) / 2;
                    float oldLength = (float) Math.hypot(last[2] - last[0], last[3] - last[1]);
                    float length = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    double turn = Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0))
                            - Math.atan2(last[3] - last[1], last[2] - last[0]);
                    // Fingers moving from 0,0 and 100,0 to 0,0 and 0,200 shift the midpoint by
                    // -50,100, then scale by 2 and rotate by 90 degrees about the new midpoint
                    // 0,100.
                    matrix.postTranslate(midX - oldMidX, midY - oldMidY);
                    // Two pointers on the same spot give a zero length, which would divide by
                    // zero.
                    if (oldLength > 0) {
                        matrix.postScale(length / oldLength, length / oldLength, midX, midY);
                    }
                    matrix.postRotate((float) Math.toDegrees(turn), midX, midY);
                } else {
                    matrix.postTranslate(event.getX(0) - last[0], event.getY(0) - last[1]);
                }
                remember(event);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The listener gets the data holding the matrix the gesture left.
                reportTouchUp();
                return true;
        }
        return true;
    }

    // Keeps the first two pointers that stay down; last[2] is -1 with one pointer.
    private void remember(MotionEvent event) {
        // On a pointer-up the lifting pointer is still in the event, so its index is skipped; with
        // three fingers down and the middle one lifting, pointers 0 and 2 are kept.
        int up = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int n = 0;
        last[2] = -1;
        for (int i = 0; i < event.getPointerCount() && n < 2; i++) {
            if (i != up) {
                last[n * 2] = event.getX(i);
                last[n * 2 + 1] = event.getY(i);
                n++;
            }
        }
    }
}
