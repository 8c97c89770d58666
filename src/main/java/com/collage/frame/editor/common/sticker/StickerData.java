package com.collage.frame.editor.common.sticker;

import com.collage.frame.editor.common.decor.DecorateData;

/** A sticker's place: its bitmap's top-left before the matrix. */
public class StickerData extends DecorateData {
    public float posX;
    public float posY;
}
