/*
 * Builds and shows a dialog whose only content is a seek bar from 0 to the mode's max, started at
 * the given value. Every progress change is forwarded straight to the listener. The dialog comes
 * back already shown. Its OK button only dismisses, so the last reported value is the one that
 * stays in effect.
 */
package com.collage.frame.editor.common.sticker.eraser;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

/** A dialog with a seek bar at the current value that reports each change. */
public final class EraserDialog {
    public enum EraserMode {
        /**
         * SIZE offers 0–100 and HARDNESS offers 0–50 on the bar.
         */
        SIZE("Eraser size", 100), HARDNESS("Soft edge", 50);

        final String title;
        final int max;

        EraserMode(String title, int max) {
            this.title = title;
            this.max = max;
        }
    }

    public interface EraserValueListener {
        void onValueChanged(int value);
    }

    public static AlertDialog show(Context context, EraserMode mode, int value, final EraserValueListener listener) {
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(mode.max);
        // setProgress clamps the value into 0..max. Because the listener is attached afterwards,
        // this initial setting reports nothing.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Fires on every step of a drag and on programmatic changes alike, so the listener
                // gets many calls per gesture.
                listener.onValueChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return new AlertDialog.Builder(context).setTitle(mode.title).setView(seekBar)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
