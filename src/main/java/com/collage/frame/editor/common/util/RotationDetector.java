/*
 * Tracks a two-finger rotation from raw touch events. When the second pointer goes down it records
 * the angle of the line from pointer 0 to pointer 1. Each later move reports the difference,
 * wrapped into -180..180, to the listener. Any pointer lifting, or a cancel, ends the gesture and
 * zeroes the angle, so a new second-finger press is needed to resume.
 */
package com.collage.frame.editor.common.util;

import android.view.MotionEvent;

/**
 * Reports the turn of the line between the first two pointers since the second one went down, in
 * degrees, counter-clockwise on screen positive.
 */
public class RotationDetector {
    public interface RotationListener {
        void onRotate(RotationDetector detector);
    }

    private final RotationListener listener;
    private float startAngle;
    private float angle;
    private boolean active;

    public RotationDetector(RotationListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the press that makes exactly two pointers sets the baseline; a third finger
                // landing doesn't reset it.
                if (event.getPointerCount() == 2) {
                    startAngle = lineAngle(event);
                    angle = 0.0f;
                    active = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (active && event.getPointerCount() >= 2) {
                    // Screen Y grows downward, so atan2 grows with a clockwise turn; start minus
                    // current therefore counts counter-clockwise as positive. With a start of 10°
                    // and a current of -20°, the result is 30.
                    float turn = startAngle - lineAngle(event);
                    // Wraps across the ±180 seam. Starting at 170° and moving to -170° gives a raw
                    // 340, which becomes -20.
                    angle = turn > 180.0f ? turn - 360.0f : (turn < -180.0f ? turn + 360.0f : turn);
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                angle = 0.0f;
                break;
        }
        // Always consumes the event, whether or not a rotation is active.
        return true;
    }

    private static float lineAngle(MotionEvent event) {
        // atan2 yields -180..180 degrees for the line from pointer index 0 to pointer index 1.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
