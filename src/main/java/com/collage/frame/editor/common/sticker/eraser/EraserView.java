/*
 * Edits a copy of a sticker's bitmap. A drag becomes a Path in bitmap coordinates, and strokes
 * drawn with a DST_OUT paint clear alpha from the copy. Finished strokes sit in a list with a
 * count of those in effect; undo and redo only move the count. redraw rebuilds the copy from the
 * untouched original by replaying the counted strokes, then reports undo and redo availability.
 * During a drag, each move rebuilds and draws the growing path on top, so the preview matches the
 * stroke that will be stored.
 */
package com.collage.frame.editor.common.sticker.eraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import com.collage.frame.editor.common.sticker.StickerData;
import com.collage.frame.editor.common.sticker.StickerView;

import java.util.ArrayList;

/**
 * Shows a copy of the sticker where it stands and clears its pixels along each drag, with the
 * stroke width and a soft edge of the blur radius. Undo and redo step through the strokes.
 */
public class EraserView extends View {
    public interface EraserListener {
        void onUndoEnabled();

        void onUndoDisabled();

        void onRedoEnabled();

        void onRedoDisabled();
    }

    /**
     * Captures the width and blur when recorded, so later setting changes don't alter strokes
     * replayed by undo or redo.
     */
    private static final class Stroke {
        final Path path;
        final float width;
        final float blur;

        Stroke(Path path, float width, float blur) {
            this.path = path;
            this.width = width;
            this.blur = blur;
        }
    }

    /**
     * Never drawn on; every redraw starts again from these pixels.
     */
    private final Bitmap original;
    private final Bitmap erased;
    /**
     * Captured once at construction, so later opacity changes on the sticker don't reach this
     * view.
     */
    private final int bitmapAlpha;
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private final Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ArrayList<Stroke> strokes = new ArrayList<>();
    /**
     * Number of strokes in effect, from 0 to strokes.size(); strokes past it are the ones redo can
     * bring back.
     */
    private int done;
    private Path path;
    private float strokeWidth = 40;
    private float blurRadius = 0;
    private EraserListener listener;

    public EraserView(Context context, StickerView stickerView) {
        super(context);
        StickerData data = stickerView.getStickerData();
        original = stickerView.bitmap;
        // A mutable ARGB copy, because DST_OUT must draw onto it.
        erased = original.copy(Bitmap.Config.ARGB_8888, true);
        bitmapAlpha = stickerView.getBitmapAlpha();
        drawPaint.setAlpha(bitmapAlpha);
        // Set first, then pre-translate, so a bitmap pixel is first shifted by the position and
        // then mapped by the sticker matrix, matching where the sticker appears. With position
        // (390, 860) and an identity matrix, pixel (0, 0) shows at (390, 860).
        matrix.set(data.matrix);
        matrix.preTranslate(data.posX, data.posY);
        // The inverse maps each touch point back into bitmap pixels, where the paths are built.
        matrix.invert(inverse);
    }

    public void setUndoRedoStageChangeListener(EraserListener listener) {
        this.listener = listener;
    }

    public Bitmap getSourceBitmap() {
        // Returns the live working copy, not a snapshot, so further strokes keep changing it.
        return erased;
    }

    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(int blurRadius) {
        // Stored as a float and read at the next move or release, so it also affects a stroke
        // already in progress.
        this.blurRadius = blurRadius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void undo() {
        // At zero nothing happens, and the listener gets no call.
        if (done > 0) {
            done--;
            redraw();
        }
    }

    public void redo() {
        // Redo works only while stored strokes lie beyond the count.
        if (done < strokes.size()) {
            done++;
            redraw();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(erased, matrix, drawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] point = {event.getX(), event.getY()};
        inverse.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press only starts the path; nothing is erased until the finger moves.
                path = new Path();
                path.moveTo(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                // Null when a move arrives without a preceding press, for example after a release.
                if (path != null) {
                    path.lineTo(point[0], point[1]);
                    // The rebuild first removes the previous preview of this path, then the longer
                    // path is erased on top. Without it, previews would pile up. Each move replays
                    // every counted stroke.
                    redraw();
                    erase(new Stroke(path, strokeWidth, blurRadius));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (path != null) {
                    path.lineTo(point[0], point[1]);
                    // A new stroke drops any undone strokes. With 5 strokes and a count of 3, two
                    // are removed, the new one is added, both size and count become 4, and redo is
                    // disabled.
                    while (strokes.size() > done) {
                        strokes.remove(strokes.size() - 1);
                    }
                    strokes.add(new Stroke(path, strokeWidth, blurRadius));
                    done = strokes.size();
                    path = null;
                    redraw();
                }
                break;
        }
        // Every event is claimed so that the moves and the release of the gesture keep arriving.
        return true;
    }

    // Starts again from the sticker's pixels and clears the strokes that are done.
    private void redraw() {
        // Clearing to transparent before copying the original back restores pixels that earlier
        // strokes erased.
        erased.eraseColor(0);
        new Canvas(erased).drawBitmap(original, 0, 0, null);
        for (int i = 0; i < done; i++) {
            erase(strokes.get(i));
        }
        if (listener != null) {
            // Both states are reported on every redraw, even when they are unchanged.
            if (done > 0) listener.onUndoEnabled(); else listener.onUndoDisabled();
            if (done < strokes.size()) listener.onRedoEnabled(); else listener.onRedoDisabled();
        }
    }

    private void erase(Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT removes destination alpha by the paint's alpha, so the default opaque paint
        // clears fully and the colour plays no part.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.width);
        if (stroke.blur > 0) {
            // A positive blur gives the stroke a soft edge of that radius in pixels; 0 leaves a
            // hard edge.
            paint.setMaskFilter(new BlurMaskFilter(stroke.blur, BlurMaskFilter.Blur.NORMAL));
        }
        // The path is in bitmap coordinates because it was built from inverse-mapped points.
        new Canvas(erased).drawPath(stroke.path, paint);
        invalidate();
    }
}
