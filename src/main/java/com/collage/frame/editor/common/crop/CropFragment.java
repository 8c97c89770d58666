/*
 * Builds a full-screen crop screen in code: a CropView over a black background, with a row of
 * Cancel and OK buttons along the bottom. The bitmap given to setBitmap is fitted into the view by
 * a centring matrix. The crop rectangle is kept in view coordinates and clamped to the fitted
 * image. OK maps the rectangle back through the inverse matrix and reports rounded bitmap pixels
 * to the listener, while Cancel goes through onBackPressed to onCancel.
 */
package com.collage.frame.editor.common.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Shows the photo with a crop rectangle that a drag inside moves and a drag at a corner resizes.
 * OK reports it in the bitmap's pixels; cancel and Back report a cancel.
 */
public class CropFragment extends Fragment {
    public interface CropListener {
        void onCrop(int left, int top, int right, int bottom);

        void onCancel();
    }

    private CropListener cropListener;
    private Bitmap bitmap;
    public CropView cropView;

    public void setCropListener(CropListener listener) {
        cropListener = listener;
    }

    /**
     * If the view does not exist yet, the reset happens through onSizeChanged when the view is
     * first laid out.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (cropView != null) {
            cropView.reset();
        }
    }

    /**
     * The Cancel button calls this too, and with no listener set it does nothing.
     */
    public void onBackPressed() {
        if (cropListener != null) {
            cropListener.onCancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setBackgroundColor(0xFF000000);
        // A clickable root consumes touches, so taps do not reach views beneath the fragment.
        layout.setClickable(true);
        cropView = new CropView(getActivity());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the crop view fills the layout and the
        // two buttons split the bottom row by weight 1 each.
        layout.addView(cropView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout buttons = new LinearLayout(getActivity());
        Button cancel = new Button(getActivity());
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> onBackPressed());
        Button ok = new Button(getActivity());
        ok.setText("OK");
        ok.setOnClickListener(v -> {
            // The crop comes back as floats in bitmap pixels, and each edge is rounded separately;
            // for example, a left edge of 99.6 reports 100.
            RectF crop = cropView.bitmapCrop();
            cropListener.onCrop(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, -2, 1));
        layout.addView(buttons, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        return layout;
    }

    /** The photo fitted into the view, with the crop rectangle in view coordinates. */
    public class CropView extends View {
        /**
         * Kept inside image by reset and by every drag step in onTouchEvent.
         */
        public final RectF crop = new RectF();
        /**
         * Maps bitmap pixels to view coordinates and is set by reset.
         */
        private final Matrix fit = new Matrix();
        /**
         * The bitmap's bounds after mapping by fit, that is, where the photo sits in the view; the
         * shading and all drag clamps use it.
         */
        private final RectF image = new RectF();
        private final Paint shade = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;
        /**
         * 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right, matching the corners array
         * in onTouchEvent; -1 means a drag moves the whole rectangle.
         */
        private int corner = -1;

        public CropView(Context context) {
            super(context);
            shade.setColor(0x99000000);
            border.setColor(0xFFFFFFFF);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(4);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            reset();
        }

        /**
         * Does nothing until there is both a bitmap and a laid-out size.
         */
        public void reset() {
            if (bitmap == null || getWidth() == 0) {
                return;
            }
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // CENTER scales to fit and then centres; for example, a 2000x1000 bitmap in a
            // 1000x1000 view gets scale 0.5 and image (0,250,1000,750).
            fit.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            fit.mapRect(image);
            crop.set(image);
            // Starts the crop a tenth of the image's size in from each edge, which gives
            // (100,300,900,700) in the example above.
            crop.inset(image.width() / 10, image.height() / 10);
            invalidate();
        }

        /** The crop rectangle in the bitmap's pixels. */
        public RectF bitmapCrop() {
            // If fit cannot be inverted, inverse stays the identity and the view coordinates come
            // back unchanged; with the example fit, (100,300,900,700) maps back to
            // (200,100,1800,900).
            Matrix inverse = new Matrix();
            fit.invert(inverse);
            RectF result = new RectF(crop);
            inverse.mapRect(result);
            return result;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            canvas.drawBitmap(bitmap, fit, null);
            // Four shade strips cover the image outside the crop: full width above and below it,
            // then left and right only between crop.top and crop.bottom, so no area is darkened
            // twice.
            canvas.drawRect(image.left, image.top, image.right, crop.top, shade);
            canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, shade);
            canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, shade);
            canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, shade);
            canvas.drawRect(crop, border);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX(), y = event.getY();
            // A 24 dp touch tolerance in pixels; twice this value is the smallest crop side a
            // resize allows.
            float reach = 24 * getResources().getDisplayMetrics().density;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    corner = -1;
                    // The corner points are listed in the order that gives corner its meaning; if
                    // two corners are within reach, the later index wins.
                    float[] corners = {crop.left, crop.top, crop.right, crop.top, crop.left, crop.bottom, crop.right, crop.bottom};
                    for (int i = 0; i < 4; i++) {
                        if (Math.hypot(x - corners[i * 2], y - corners[i * 2 + 1]) < reach) {
                            corner = i;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // lastX and lastY hold the previous event's point, so dx and dy are the step
                    // since that event.
                    float dx = x - lastX, dy = y - lastY;
                    float min = reach * 2;
                    if (corner < 0) {
                        // A move is clamped so the rectangle stays inside image; for example,
                        // crop.right 900, image.right 1000 and dx 150 give dx 100.
                        dx = Math.max(image.left - crop.left, Math.min(dx, image.right - crop.right));
                        dy = Math.max(image.top - crop.top, Math.min(dy, image.bottom - crop.bottom));
                        crop.offset(dx, dy);
                    } else {
                        // Even corners drag the left edge and odd ones the right, while corners 0
                        // and 1 drag the top and 2 and 3 the bottom; each edge stays inside image
                        // and at least min away from the opposite edge.
                        if (corner % 2 == 0) crop.left = Math.max(image.left, Math.min(crop.left + dx, crop.right - min));
                        else crop.right = Math.min(image.right, Math.max(crop.right + dx, crop.left + min));
                        if (corner < 2) crop.top = Math.max(image.top, Math.min(crop.top + dy, crop.bottom - min));
                        else crop.bottom = Math.min(image.bottom, Math.max(crop.bottom + dy, crop.top + min));
                    }
                    invalidate();
                    break;
            }
            // Stored for every event, touch-down included, so the first move is measured from the
            // touch-down point.
            lastX = x;
            lastY = y;
            return true;
        }
    }
}
