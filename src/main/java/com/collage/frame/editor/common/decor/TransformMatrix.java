/*
 * A Matrix subtype for decoration placement; the copying constructor starts it from another
 * matrix's values.
 */
package com.collage.frame.editor.common.decor;

import android.graphics.Matrix;

/** A decoration's matrix. */
public class TransformMatrix extends Matrix {
    public TransformMatrix() {
    }

    public TransformMatrix(Matrix source) {
        super(source);
    }
}
