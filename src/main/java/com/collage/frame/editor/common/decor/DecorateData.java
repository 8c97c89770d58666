package com.collage.frame.editor.common.decor;

import android.graphics.Matrix;

/**
 * A decoration's place. matrix is where its view draws it on screen; the base matrix is that place
 * relative to the photo's transform at the last updateMatrix, so base then photo gives the screen
 * place again after the photo has moved.
 */
public class DecorateData {
    public final TransformMatrix matrix = new TransformMatrix();
    public TransformMatrix viewMatrix;
    public final Matrix baseMatrix = new Matrix();

    /** The screen matrix at the last updateMatrix; null before the first one. */
    public TransformMatrix getViewMatrix() {
        return viewMatrix;
    }

    public Matrix getBaseMatrix() {
        return baseMatrix;
    }

    public void updateMatrix(Matrix photoTransform) {
        Matrix inverse = new Matrix();
        if (!photoTransform.invert(inverse)) {
            return;
        }
        viewMatrix = new TransformMatrix(matrix);
        baseMatrix.set(matrix);
        baseMatrix.postConcat(inverse);
    }
}
