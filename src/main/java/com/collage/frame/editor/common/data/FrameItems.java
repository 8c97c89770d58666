package com.collage.frame.editor.common.data;

import camera3d.water.effect.R;

import com.collage.frame.editor.common.frames.FrameItem;

/** The frames the editor offers. Item 0 is no frame: the photo alone. */
public final class FrameItems {
    public static final FrameItem[] ITEMS = {
            new FrameItem(R.drawable.frame_none, 0, 0, 0),
            new FrameItem(R.drawable.frame_1, R.drawable.mask_1, 60, 60),
            new FrameItem(R.drawable.frame_2, R.drawable.mask_2, 50, 70),
            new FrameItem(R.drawable.frame_3, R.drawable.mask_3, 60, 50),
    };
}
