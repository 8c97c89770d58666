package com.collage.frame.editor.common.frames;

/** A frame: its art, the mask of its window, and the window's top-left in frame pixels. */
public class FrameItem {
    public final int frameResId;
    public final int maskResId;
    public final float left;
    public final float top;

    public FrameItem(int frameResId, int maskResId, float left, float top) {
        this.frameResId = frameResId;
        this.maskResId = maskResId;
        this.left = left;
        this.top = top;
    }
}
