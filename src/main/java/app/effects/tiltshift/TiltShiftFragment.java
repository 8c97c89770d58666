/*
 * Lets the user place a tilt-shift focus over a preview. FocusView fits sourceBitmap into itself,
 * then has TiltShiftRenderer draw blurredBitmap over that rectangle outside the focus that params
 * describes. Drags move the centre and pinches change the size, and each redraws at once.
 * setBitmaps must come before the view draws, and OK needs the listener set; OK hands over a copy
 * of params, so later edits here do not change what was confirmed.
 */
package app.effects.tiltshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Shows the sharp image with the tilt-shift previewed from the blurred one: mode buttons, a drag
 * moves the focus and a pinch sizes it; OK confirms the settings, cancel and Back drop them.
 */
public class TiltShiftFragment extends Fragment {
    public interface OnTiltShiftListener {
        void onCancel();

        void onConfirm(TiltShiftParams params);
    }

    /**
     * The sharp image; its size sets the view's fitted rectangle, and it is drawn under the
     * effect.
     */
    public Bitmap sourceBitmap;
    public Bitmap blurredBitmap;
    /**
     * The working copy that gestures and the mode buttons edit in place.
     */
    public TiltShiftParams params = new TiltShiftParams();
    private OnTiltShiftListener listener;
    public FocusView focusView;

    public void setBitmaps(Bitmap source, Bitmap blurred) {
        sourceBitmap = source;
        blurredBitmap = blurred;
    }

    /** A copy of the settings; with no focus yet the radial mode is offered first. */
    public void setParams(TiltShiftParams params) {
        // A copy, so the caller's object stays as it was until OK hands back a new one.
        this.params = new TiltShiftParams(params);
        if (this.params.focusMode == TiltShiftParams.FocusMode.NONE) {
            this.params.focusMode = TiltShiftParams.FocusMode.RADIAL;
        }
    }

    public void setListener(OnTiltShiftListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // An opaque screen over the panel's controls, its image area 4/5 of the screen's width high.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFF202020);
        // Clickable, so taps on empty areas are consumed here rather than reaching the controls
        // underneath.
        layout.setClickable(true);
        focusView = new FocusView(getActivity());
        // -1 is MATCH_PARENT; on a 1080 px wide screen the image area is 864 px high.
        layout.addView(focusView, new LinearLayout.LayoutParams(-1, getResources().getDisplayMetrics().widthPixels * 4 / 5));
        LinearLayout buttons = new LinearLayout(getActivity());
        addButton(buttons, "Radial", v -> setMode(TiltShiftParams.FocusMode.RADIAL));
        addButton(buttons, "Linear", v -> setMode(TiltShiftParams.FocusMode.LINEAR));
        addButton(buttons, "Cancel", v -> cancel());
        addButton(buttons, "OK", v -> listener.onConfirm(new TiltShiftParams(params)));
        layout.addView(buttons);
        return layout;
    }

    private void addButton(LinearLayout row, String text, View.OnClickListener onClick) {
        Button button = new Button(getActivity());
        button.setText(text);
        button.setOnClickListener(onClick);
        // Width 0 with weight 1 splits the row evenly, a quarter for each of the four buttons.
        row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    }

    public void setMode(TiltShiftParams.FocusMode mode) {
        params.focusMode = mode;
        focusView.invalidate();
    }

    /** The sharp image fitted into the view, with the effect drawn over it. */
    public class FocusView extends View {
        private final RectF image = new RectF();
        private final ScaleGestureDetector scaler;
        private float lastX, lastY;

        public FocusView(Context context) {
            super(context);
            scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Clamped to 0.02..1 of the shorter side; a 1.2 factor on 0.25 gives 0.3.
                    params.size = Math.max(0.02f, Math.min(params.size * detector.getScaleFactor(), 1.0f));
                    invalidate();
                    return true;
                }
            });
        }

        /** Fits the image into the view; image becomes its rectangle there. */
        private Matrix fit() {
            Matrix fit = new Matrix();
            image.set(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            // CENTER keeps the aspect ratio: a 2000x1000 bitmap in a 1000x800 view is scaled by
            // 0.5 and placed at 0,150 with size 1000x500.
            fit.setRectToRect(new RectF(image), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            fit.mapRect(image);
            return fit;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                return;
            }
            canvas.drawBitmap(sourceBitmap, fit(), null);
            canvas.save();
            canvas.translate(image.left, image.top);
            // After the translate, the renderer works relative to the image's top left, so its
            // 0..w by 0..h matches the fitted rectangle.
            TiltShiftRenderer.render(canvas, blurredBitmap, Math.round(image.width()), Math.round(image.height()), params);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaler.onTouchEvent(event);
            if (sourceBitmap != null) {
                fit();
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && image.width() > 0) {
                // A 100 px drag across a 1000 px wide image moves centerX by 0.1, and the result
                // stays in 0..1. Only single-finger moves drag, so a pinch only resizes.
                params.centerX = Math.max(0, Math.min(1, params.centerX + (event.getX() - lastX) / image.width()));
                params.centerY = Math.max(0, Math.min(1, params.centerY + (event.getY() - lastY) / image.height()));
                invalidate();
            }
            // Updated on every event, so the first move measures from the down point.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
