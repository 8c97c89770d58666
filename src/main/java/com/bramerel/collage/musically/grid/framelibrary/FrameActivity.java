/*
 * Runs a photo-in-frame editor: the user's photo shows through the window of a chosen frame image,
 * over a background image, and can be dragged, pinched, twisted, turned, flipped, cropped, blurred
 * or passed through effects, with stickers and text above it. onCreate decodes the photo, measures
 * the screen, loads the frame list and builds EditorView, whose resetLayout derives the
 * background, mask, photo and frame matrices from bitmaps and sizes held on the activity. Gestures
 * and tool buttons change imageMatrix and then push getTransformMatrix to every decoration, so
 * stickers follow the photo. Saving runs SaveImageTask, which redraws the composition and
 * decorations into a new bitmap off the UI thread, writes it to external storage, then shares it,
 * finishes, or opens the save screen. Frame index 0 means no frame: the photo is fit into the view
 * and cannot be dragged.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import permissions.dispatcher.PermissionRequest;

import camera3d.water.effect.R;

import com.collage.frame.editor.common.ads.AdCallback;
import com.collage.frame.editor.common.ads.AdManager;
import com.collage.frame.editor.common.ads.AdPreferences;
import com.collage.frame.editor.common.crop.CropFragment;
import com.collage.frame.editor.common.data.FrameItems;
import com.collage.frame.editor.common.decor.DecorateData;
import com.collage.frame.editor.common.decor.TextData;
import com.collage.frame.editor.common.decor.TextDecorateView;
import com.collage.frame.editor.common.decor.TextStickerHelper;
import com.collage.frame.editor.common.decor.TransformMatrix;
import app.effects.adjust.BitmapUtil;
import app.effects.adjust.EffectData;
import app.effects.adjust.EffectFragment2;
import com.collage.frame.editor.common.frames.FrameAdapter;
import com.collage.frame.editor.common.frames.FrameItem;
import com.collage.frame.editor.common.frames.SaveHelper;
import com.collage.frame.editor.common.helper.AdHelper;
import com.collage.frame.editor.common.helper.AsyncTaskBase;
import com.collage.frame.editor.common.picker.BitmapLoader;
import com.collage.frame.editor.common.picker.PhotoPicker;
import com.collage.frame.editor.common.sticker.StickerData;
import com.collage.frame.editor.common.sticker.StickerManager;
import com.collage.frame.editor.common.sticker.StickerView;
import com.collage.frame.editor.common.sticker.eraser.EraserDialog;
import com.collage.frame.editor.common.sticker.eraser.EraserView;
import com.collage.frame.editor.common.util.ImageUtil;
import com.collage.frame.editor.common.util.RotationDetector;
import com.google.android.gms.ads.AdSize;
import com.bramerel.collage.musically.grid.canvas.DecorateView;
import com.bramerel.collage.musically.grid.collage.SaveActivity;

import jp.wasabeef.blurry.internal.Blur;
import jp.wasabeef.blurry.internal.BlurFactor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * TargetApi only tells lint to accept calls above the minimum SDK; where behaviour differs by
 * version, the code still checks Build.VERSION.SDK_INT at runtime.
 */
@TargetApi(13)
public class FrameActivity extends FragmentActivity {
    /**
     * The empty handler serves the negative button of the leave dialog; the dialog closes itself
     * and the editor stays open.
     */
    public class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
        }
    }

    /**
     * Draws and edits the composition. Its fields hold view geometry that resetLayout sets
     * (viewWidth, viewHeight, offsetX, offsetY, frameScale) and gesture state (lastTouchX,
     * activePointerId, rotation, snapping). The bitmaps and matrices it draws live on the
     * enclosing activity, so it must be built after onCreate has set sourceBitmap, frameImage,
     * maskBitmap and the screen size.
     */
    public class EditorView extends View {
        /**
         * Vertical space left for the frame after padding, ad, header and footer; resetLayout sets
         * it and isTallRatio compares against it.
         */
        public float availableHeight;
        public Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Last radius applied to filteredBitmap. PhotoReadyCallback puts it back to 0 when the
         * photo changes, so the next slider release blurs the new photo.
         */
        public int blurRadius = 0;
        public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Shared result buffer of getCenterMapped; a caller must read it before the next call
         * overwrites it.
         */
        public float[] centerPoint = new float[2];
        public PointF centerPointF = new PointF();
        public Paint guidePaint = new Paint();
        public Path guideHorizontal = new Path();
        public Path guideVertical = new Path();
        public RectF bitmapRect = new RectF();
        public RectF imageBounds = new RectF();
        /**
         * -1 means no finger is tracked for dragging.
         */
        public int activePointerId = -1;
        public float imageHeight;
        public float imageWidth;
        public float lastTouchX;
        public float lastTouchY;
        /**
         * Shadows the activity's maxSize of the same name; saveImageToFile passes this 1280 to
         * getMaxOutputSize.
         */
        public int maxSize = 1280;
        /**
         * Smallest photo scale that ScaleListener lets imageMatrix reach.
         */
        public float minScale = 0.05f;
        public RectF originalRect = new RectF();
        public float[] pointBuffer = new float[2];
        public RectF imageRect = new RectF();
        public float offsetX;
        public float offsetY;
        public Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public float[] matrixValues = new float[9];
        /**
         * Bounds of the offscreen layer in drawContent, refilled on every draw.
         */
        public RectF layerRect = new RectF();
        /**
         * True when the current touch began outside imageBounds; moves of such a touch leave the
         * photo where it is.
         */
        public boolean outsideTouch = true;
        // Snaps the image rotation to right angles when it comes close to one.
        public RotationDetector.RotationListener rotationListener = new RotationDetector.RotationListener() {
            @Override
            public void onRotate(RotationDetector detector) {
                // newRotation comes from the detector. rotation holds the value that was used on
                // the previous call, so the turn applied below is their difference.
                float newRotation = detector.getAngle();
                // The photo's present on-screen angle, read back from the matrix and rounded to
                // whole degrees.
                float angle = getRotationAngle(imageMatrix);
                // angle is in whole degrees, so the right-angle test is an exact comparison. While
                // the image already sits at a right angle, steps smaller than snapThreshold are
                // swallowed entirely: the method returns before postRotate, holding the image at
                // the snapped angle.
                if (angle == 0.0f || angle == 90.0f || angle == 180.0f || angle == -180.0f || angle == -90.0f) {
                    if (Math.abs(EditorView.this.rotation - newRotation) < EditorView.this.snapThreshold) {
                        EditorView.this.snapping = true;
                        return;
                    }
                }
                // (angle - rotation) + newRotation is compared to each target. In each snapping
                // branch, newRotation is rewritten so this sum equals the target exactly.
                // Example: angle = 0, rotation = 0, newRotation = 88 gives |90 - 88| = 2 < 4, so
                // newRotation becomes 90.
                if (Math.abs((angle - EditorView.this.rotation) + newRotation) < EditorView.this.snapThreshold) {
                    newRotation = EditorView.this.rotation - angle;
                    EditorView.this.snapping = true;
                } else if (Math.abs(90.0f - ((angle - EditorView.this.rotation) + newRotation)) < EditorView.this.snapThreshold) {
                    newRotation = (EditorView.this.rotation + 90.0f) - angle;
                    EditorView.this.snapping = true;
                } else if (Math.abs(180.0f - ((angle - EditorView.this.rotation) + newRotation)) < EditorView.this.snapThreshold) {
                    newRotation = (EditorView.this.rotation + 180.0f) - angle;
                    EditorView.this.snapping = true;
                } else if (Math.abs(-180.0f - ((angle - EditorView.this.rotation) + newRotation)) < EditorView.this.snapThreshold) {
                    newRotation = (EditorView.this.rotation - 180.0f) - angle;
                    EditorView.this.snapping = true;
                } else if (Math.abs(-90.0f - ((angle - EditorView.this.rotation) + newRotation)) < EditorView.this.snapThreshold) {
                    newRotation = (EditorView.this.rotation - 90.0f) - angle;
                    EditorView.this.snapping = true;
                } else {
                    EditorView.this.snapping = false;
                }
                PointF center = EditorView.this.getCenterPoint();
                // Only the change since the last callback is applied, around the photo's mapped
                // center, so successive callbacks add up to the whole twist. Example: rotation 10
                // and newRotation 15 call postRotate(-5).
                imageMatrix.postRotate(EditorView.this.rotation - newRotation, center.x, center.y);
                EditorView.this.rotation = newRotation;
                invalidate();
            }
        };
        /**
         * Counts 90-degree button turns; resetLayout sets it back to 0.
         */
        public int rotationDegrees = 0;
        public RotationDetector rotationDetector;
        public ScaleGestureDetector scaleDetector;
        public float bmpWidth;
        /**
         * Factor from frame-image pixels to screen pixels, chosen by resetLayout; the mask and,
         * with a frame, the photo are scaled by it too.
         */
        public float frameScale;
        /**
         * While true, drawContent paints the dashed center guides; finger up clears it.
         */
        public boolean snapping = false;
        /**
         * Scratch outputs for the guide paths after mapping through imageMatrix.
         */
        public Path transformedHorizontal = new Path();
        public Path transformedVertical = new Path();
        public float rotation = 0.0f;
        /**
         * Snap window in degrees, used by rotationListener.
         */
        public float snapThreshold = 4.0f;
        /**
         * Set by updateSizes: the full screen width and the screen height less the footer.
         */
        public float viewWidth;
        public float viewHeight;

        public EditorView(Context context) {
            super(context);
            // SRC_IN keeps the destination's coverage. Inside drawContent's layer, that makes the
            // photo appear only where maskBitmap was already drawn. withBlackBackground makes
            // that bitmap an opaque rectangle, so the mask acts as a rectangular clip whose alpha
            // comes from maskPaint.
            overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The screen size must already be known here: updateSizes and resetLayout read it, and
            // resetLayout also needs the bitmaps that selectFrame loaded.
            bmpWidth = screenWidth;
            updateSizes();
            resetLayout();
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            // sourceBitmap cannot be null here, because onCreate returns before building the view
            // when decoding fails.
            imageWidth = sourceBitmap.getWidth();
            imageHeight = sourceBitmap.getHeight();
            rotationDetector = new RotationDetector(rotationListener);
            imageRect.set(0.0f, 0.0f, imageWidth, imageHeight);
            // Dashes scale with the screen. Example: a 1080-px screen gives 27-px dashes and gaps
            // with a 4.5-px stroke. The 5-px fallbacks keep both positive while screenWidth is
            // still 0.
            float guideSize = screenWidth / 40.0f;
            if (guideSize <= 0.0f) {
                guideSize = 5.0f;
            }
            float guideWidth = guideSize / 6.0f;
            if (guideWidth <= 0.0f) {
                guideWidth = 5.0f;
            }
            guidePaint.setStrokeWidth(guideWidth);
            guidePaint.setPathEffect(new DashPathEffect(new float[]{guideSize, guideSize}, 0.0f));
            guidePaint.setStyle(Paint.Style.STROKE);
            // The guide paths depend on imageWidth and imageHeight, so they are rebuilt once those
            // are set.
            updateSelectionPaths();
        }

        /**
         * For a matrix built from rotations and uniform scales, values 1 and 0 are the skew-Y and
         * scale-X entries, proportional to the sine and cosine of the angle. atan2 gives radians
         * and the factor converts them to degrees. Example: a 30-degree turn at scale 2 has
         * entries 1 and about 1.732, giving 30. A horizontal flip gives 180.
         */
        public float getRotationAngle(Matrix matrix) {
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            return Math.round(Math.atan2(matrixValues[1], matrixValues[0]) * 57.29577951308232);
        }

        /**
         * bitmapRect becomes the photo's screen bounds, then stickers are moved with the photo;
         * drags and pinches call this after each step.
         */
        public final void updateBounds() {
            bitmapRect.set(0.0f, 0.0f, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            imageMatrix.mapRect(bitmapRect);
            originalRect.set(0.0f, 0.0f, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            applyMatrixToStickers(getTransformMatrix());
        }

        /**
         * Negative radii count as 0. Work is only done when the radius changes, and the initial 0
         * means a first call with 0 does nothing. The result replaces filteredBitmap, which
         * drawContent and the crop screen prefer while blendMode is 0 or 2.
         */
        public void setBlurRadius(int blurRadius) {
            if (blurRadius < 0) {
                blurRadius = 0;
            }
            if (this.blurRadius != blurRadius) {
                // The blur always starts from sourceBitmap, so an effect result held in
                // filteredBitmap is replaced rather than blurred further.
                BlurFactor options = new BlurFactor();
                options.width = sourceBitmap.getWidth();
                options.height = sourceBitmap.getHeight();
                options.radius = blurRadius;
                filteredBitmap = Blur.of(appContext, sourceBitmap, options);
                this.blurRadius = blurRadius;
                postInvalidate();
            }
        }

        /**
         * Coordinates are in sourceBitmap pixels. right and bottom are clamped to the image size,
         * and left and top are used as given. Example: 100,50,2000,900 on a 1200x800 photo becomes
         * 100,50,1200,800, a 1100x750 result. An empty or inverted rectangle leaves everything
         * unchanged.
         */
        public void cropTo(int left, int top, int right, int bottom) {
            Bitmap oldSource = sourceBitmap;
            if (right > imageWidth) {
                right = (int) imageWidth;
            }
            if (bottom > imageHeight) {
                bottom = (int) imageHeight;
            }
            int w = right - left;
            if (w > 0) {
                int h = bottom - top;
                if (h > 0) {
                    // Before API 12 the region is copied by drawing through cropBitmap instead of
                    // the framework's subset call.
                    if (Build.VERSION.SDK_INT < 12) {
                        sourceBitmap = cropBitmap(oldSource, left, top, w, h, false);
                    } else {
                        sourceBitmap = Bitmap.createBitmap(oldSource, left, top, w, h);
                    }
                    // Bitmap.createBitmap can return the same instance when the region is the
                    // whole immutable bitmap. Recycling it then would destroy the current image,
                    // hence the identity check. The old photo is kept while it is also the
                    // background (backgroundBitmap).
                    if (oldSource != sourceBitmap && oldSource != backgroundBitmap) {
                        oldSource.recycle();
                    }
                    // The blur or effect result is cut the same way, so it stays on screen.
                    if (filteredBitmap != null && !filteredBitmap.isRecycled()) {
                        filteredBitmap = Bitmap.createBitmap(filteredBitmap, left, top, w, h);
                    }
                    imageHeight = sourceBitmap.getHeight();
                    imageWidth = sourceBitmap.getWidth();
                    imageRect.set(0.0f, 0.0f, imageWidth, imageHeight);
                    updateSizes();
                    updateSelectionPaths();
                    // Type 0 runs resetLayout, so the matrices are rebuilt for the new size; pan,
                    // zoom and turns made before the crop are dropped.
                    applyTransform(0);
                }
            }
        }

        /**
         * Shared by onDraw and saveImageToFile, so the saved picture comes from the same drawing
         * code as the screen. It uses whatever matrix the caller has set on the canvas. Layers go
         * background, then the masked photo, then the frame on top.
         */
        public final void drawContent(Canvas canvas) {
            Bitmap photo;
            if (selectedFrame != 0) {
                // The background is drawn first, scaled to the screen width at the frame's origin.
                if (!(backgroundBitmap == null || backgroundBitmap.isRecycled())) {
                    canvas.drawBitmap(backgroundBitmap, backgroundMatrix, null);
                }
                layerRect.set(0.0f, 0.0f, screenWidth, screenHeight);
                if (!(maskBitmap == null || maskBitmap.isRecycled())) {
                    // The mask and photo are drawn into their own layer so that SRC_IN on
                    // overlayPaint only sees the mask. The photo keeps pixels only where the mask
                    // has them and takes the mask's alpha. The layer covers the whole screen
                    // rectangle, so the mask must lie within it or it is cut off.
                    int layerTo = canvas.saveLayer(layerRect, null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(maskBitmap, maskMatrix, maskPaint);
                    if (!(sourceBitmap == null || sourceBitmap.isRecycled())) {
                        if (filteredBitmap == null || filteredBitmap.isRecycled()) {
                            photo = sourceBitmap;
                        } else if (blendMode == 0 || blendMode == 2) {
                            photo = filteredBitmap;
                        } else {
                            photo = sourceBitmap;
                        }
                        canvas.drawBitmap(photo, imageMatrix, overlayPaint);
                    }
                    canvas.restoreToCount(layerTo);
                }
                // The frame is drawn last so its pixels cover the photo's edges. bitmapPaint
                // carries the foreground slider's alpha, so that slider fades the frame.
                if (!(frameImage == null || frameImage.isRecycled())) {
                    canvas.drawBitmap(frameImage, frameMatrix, bitmapPaint);
                }
            } else if (!(sourceBitmap == null || sourceBitmap.isRecycled())) {
                if (filteredBitmap == null || filteredBitmap.isRecycled()) {
                    photo = sourceBitmap;
                } else if (blendMode == 0 || blendMode == 2) {
                    photo = filteredBitmap;
                } else {
                    photo = sourceBitmap;
                }
                canvas.drawBitmap(photo, imageMatrix, bitmapPaint);
            }
            // The guides are built in photo pixels and mapped through imageMatrix, so they cross
            // the photo's center and turn with it.
            if (snapping) {
                guideVertical.transform(imageMatrix, transformedVertical);
                guideHorizontal.transform(imageMatrix, transformedHorizontal);
                canvas.drawPath(transformedVertical, guidePaint);
                canvas.drawPath(transformedHorizontal, guidePaint);
            }
        }

        /**
         * Cover fit: the larger of the width and height ratios, so the bitmap fills viewWidth by
         * viewHeight with the overflow split evenly, then shifted by offsetX and offsetY. Example:
         * a 1080x1500 view and a 600x400 bitmap give scale max(1.8, 3.75) = 3.75, size 2250x1500
         * and x = offsetX - 585.
         */
        public void fitMatrix(Matrix matrix, float bitmapWidth, float bitmapHeight) {
            matrix.reset();
            float scale = Math.max(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
            float x = offsetX + ((viewWidth - (bitmapWidth * scale)) / 2.0f);
            float y = offsetY + ((viewHeight - (bitmapHeight * scale)) / 2.0f);
            matrix.postScale(scale, scale);
            matrix.postTranslate(x, y);
        }

        public void setEffectData(EffectData data) {
            // A new EffectData is built from data and stored on the activity; showEffectPanel
            // hands that stored object back to the fragment when it reopens.
            effectData = new EffectData(data);
        }

        /**
         * Maps the photo's center through imageMatrix into screen coordinates. It returns the
         * shared centerPointF, which the next call overwrites. The null checks recreate the
         * buffers if they were cleared.
         */
        public PointF getCenterPoint() {
            if (centerPointF == null) {
                centerPointF = new PointF();
            }
            if (pointBuffer == null) {
                pointBuffer = new float[2];
            }
            float x = imageWidth / 2.0f;
            float y = imageHeight / 2.0f;
            pointBuffer[0] = x;
            pointBuffer[1] = y;
            imageMatrix.mapPoints(pointBuffer);
            centerPointF.set(pointBuffer[0], pointBuffer[1]);
            return centerPointF;
        }

        /**
         * Type 0 resets the layout. Type 1 rebuilds imageMatrix with fitMatrix, using the mask's
         * pixel size in place of the photo's. Types 2 and 3 turn the photo 90 degrees clockwise or
         * counter-clockwise on screen around its center. Types 4 and 5 mirror it horizontally or
         * vertically. Any other value only refreshes stickers and redraws.
         */
        public void applyTransform(int type) {
            // The center is taken before the change, so turns and flips pivot on where the photo
            // is now.
            PointF center = getCenterPoint();
            if (type == 0) {
                resetLayout();
            } else if (type == 1) {
                fitMatrix(imageMatrix, maskBitmap.getWidth(), maskBitmap.getHeight());
            } else if (type == 3) {
                rotationDegrees -= 90;
                imageMatrix.postRotate(-90.0f, center.x, center.y);
            } else if (type == 2) {
                rotationDegrees += 90;
                imageMatrix.postRotate(90.0f, center.x, center.y);
            } else if (type == 4) {
                imageMatrix.postScale(-1.0f, 1.0f, center.x, center.y);
            } else if (type == 5) {
                imageMatrix.postScale(1.0f, -1.0f, center.x, center.y);
            }
            applyMatrixToStickers(getTransformMatrix());
            postInvalidate();
        }

        // True when the frame scaled to the screen width fits into the available height.
        public boolean isTallRatio() {
            float scale = this.bmpWidth / frameImage.getWidth();
            return this.availableHeight >= frameImage.getHeight() * scale;
        }

        /**
         * The mask's center in screen coordinates; ScaleListener uses it as the pinch pivot. It
         * returns the shared centerPoint array.
         */
        public float[] getCenterMapped() {
            this.centerPoint[0] = maskBitmap.getWidth() / 2.0f;
            this.centerPoint[1] = maskBitmap.getHeight() / 2.0f;
            maskMatrix.mapPoints(this.centerPoint);
            return this.centerPoint;
        }

        // Renders the picture with its decorations into a file and returns the file path.
        public final String saveImageToFile() {
            Bitmap resultBitmap;
            Canvas canvas;
            // maxSize here resolves to EditorView's field (1280), not the activity's decode size.
            int maxSize = ImageUtil.getMaxOutputSize(appContext, this.maxSize);
            boolean appliedEffect = false;
            float left;
            float top;
            float scale;
            Matrix captureMatrix;
            // Without a frame, the photo as fit into the view by resetLayout is captured. Example:
            // photo 1000x2000 in a 1080x1500 view gives fitScale 0.75, 750x1500 on screen, and
            // left = 165.
            if (selectedFrame == 0) {
                float width = sourceBitmap.getWidth();
                float height = sourceBitmap.getHeight();
                float fitScale = Math.min(this.viewWidth / width, this.viewHeight / height);
                float scaledWidth = width * fitScale;
                left = (this.viewWidth - scaledWidth) / 2.0f;
                float scaledHeight = height * fitScale;
                top = headerPadding + ((this.viewHeight - scaledHeight) / 2.0f);
                int imageWidthOutput = (int) scaledWidth;
                int imageHeightOutput = (int) scaledHeight;
                scale = ((float) maxSize) / Math.max(imageHeightOutput, imageWidthOutput);
                int resultWidth = (int) (imageWidthOutput * scale);
                int resultHeight = (int) (imageHeightOutput * scale);
                // If scaling rounds a side to 0, the unscaled screen size is used instead, so
                // createBitmap never gets a zero size.
                resultBitmap = Bitmap.createBitmap(resultWidth > 0 ? resultWidth : imageWidthOutput,
                        resultHeight > 0 ? resultHeight : imageHeightOutput, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(resultBitmap);
                captureMatrix = new Matrix();
            } else {
                // With a frame, the capture starts at the frame's on-screen origin.
                left = this.offsetX;
                top = this.offsetY;
                float width = frameImage.getWidth();
                float height = frameImage.getHeight();
                float frameScale;
                // When the frame fits the width, it is refit to lie inside the view; otherwise the
                // layout's height-based frameScale is kept, so the output matches the frame's
                // screen size.
                if (isTallRatio()) {
                    frameScale = Math.min(this.viewWidth / width, this.viewHeight / height);
                } else {
                    frameScale = this.frameScale;
                }
                int imageWidthOutput = (int) (width * frameScale);
                int imageHeightOutput = (int) (height * frameScale);
                // The longer side is stretched to maxSize. Example: a 1000x1500 frame at 0.9613 is
                // 961x1442 on screen; with maxSize 1280, scale is about 0.888 and the output is
                // 853x1280.
                scale = ((float) maxSize) / Math.max(imageHeightOutput, imageWidthOutput);
                int resultWidth = (int) (imageWidthOutput * scale);
                int resultHeight = (int) (imageHeightOutput * scale);
                resultBitmap = Bitmap.createBitmap(resultWidth > 0 ? resultWidth : imageWidthOutput,
                        resultHeight > 0 ? resultHeight : imageHeightOutput, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(resultBitmap);
                captureMatrix = new Matrix();
            }
            TextData textData;
            // Screen coordinates are mapped to output pixels: first move the capture origin to
            // 0,0, then scale. drawContent then paints exactly as it does on screen.
            captureMatrix.reset();
            captureMatrix.postTranslate(-left, -top);
            captureMatrix.postScale(scale, scale);
            canvas.setMatrix(captureMatrix);
            drawContent(canvas);
            // Each child gets a fresh matrix. Children that are neither StickerView nor
            // TextDecorateView are skipped.
            for (int index = 0; index < stickerContainer.getChildCount(); index++) {
                Matrix transform = new Matrix();
                View childView = stickerContainer.getChildAt(index);
                if (childView instanceof StickerView) {
                    StickerView currentSticker = (StickerView) childView;
                    StickerData data = currentSticker.getStickerData();
                    // Stickers are drawn from their stored base matrix, which is relative to the
                    // photo, then the photo's transform and the capture transform.
                    transform.set(data.getBaseMatrix());
                    transform.postConcat(getTransformMatrix());
                    transform.postTranslate(-left, -top);
                    transform.postScale(scale, scale);
                    canvas.setMatrix(transform);
                    if (!(currentSticker.bitmap == null || currentSticker.bitmap.isRecycled())) {
                        // The sticker's bitmap is placed at its stored offset inside the composed
                        // matrix and drawn with its own paint, which keeps its opacity.
                        canvas.drawBitmap(currentSticker.bitmap, data.posX, data.posY, currentSticker.paint);
                    }
                } else if (childView instanceof TextDecorateView) {
                    TextDecorateView currentTextView = (TextDecorateView) childView;
                    textData = currentTextView.getTextData();
                    // Text whose base matrix is empty is drawn with the capture transform only.
                    if (!textData.isMatrixEmpty()) {
                        transform.set(textData.getBaseMatrix());
                        transform.postConcat(getTransformMatrix());
                    }
                    transform.postTranslate(-left, -top);
                    transform.postScale(scale, scale);
                    canvas.setMatrix(transform);
                    TextStickerHelper.drawText(canvas, textData, screenWidth);
                }
            }
            // Each save sets outputFormat, which also builds the MIME type for the media scan.
            outputFormat = "jpg";
            // JPEG has no alpha channel, so transparency from either slider forces lossless PNG;
            // otherwise JPEG at quality 90 is used. editorView is this same view.
            if (editorView.bitmapPaint.getAlpha() < 255 || editorView.maskPaint.getAlpha() < 255) {
                outputFormat = "png";
                appliedEffect = true;
            }
            // The name is the external storage root, the folder string and the time in
            // milliseconds, so each save writes a new file. mkdirs creates any missing folders.
            String path = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory)
                    + String.valueOf(System.currentTimeMillis()) + "." + outputFormat;
            new File(path).getParentFile().mkdirs();
            // The stream is closed however the write ends. On a failure the path is null, so no
            // file that was never written is reported as saved.
            try (OutputStream outputStream = new FileOutputStream(path)) {
                if (appliedEffect) {
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else {
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
                outputStream.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                path = null;
            } catch (IOException e) {
                e.printStackTrace();
                path = null;
            }
            // The output bitmap is recycled whether or not the write succeeded, since only the
            // file is kept.
            resultBitmap.recycle();
            return path;
        }

        /**
         * Does nothing unless maskBitmap, sourceBitmap and backgroundBitmap are all set. frameImage
         * must also be non-null, because isTallRatio reads it even when selectedFrame is 0.
         * frameItems must contain index selectedFrame, including index 0. bmpWidth must be set
         * before isTallRatio runs.
         */
        public void resetLayout() {
            if (maskBitmap != null && sourceBitmap != null && backgroundBitmap != null) {
                updateSizes();
                // Button turns are forgotten along with the matrix.
                rotationDegrees = 0;
                this.bmpWidth = screenWidth;
                float dw = maskBitmap.getWidth();
                float dh = maskBitmap.getHeight();
                float sw = sourceBitmap.getWidth();
                float sh = sourceBitmap.getHeight();
                // Cover scale so the photo fills the mask. Example: a 600x300 mask and a 1200x800
                // photo give max(0.5, 0.375) = 0.5, a 600x400 photo.
                float bgFillScale = Math.max(dw / sw, dh / sh);
                float footerSpace = footerViewHeight == 0 ? getResources().getDimension(R.dimen.header_height) : footerViewHeight;
                // Vertical space left for the frame. Example: screen 1920, padding 40, ad 150,
                // header 144 and footerSpace 144 give 1442. footerSpace falls back to the header
                // dimension until the footer's first layout sets footerViewHeight.
                this.availableHeight = screenHeight
                        - getResources().getDimension(R.dimen.frame_editor_padding_bitmap)
                        - adHeight
                        - getResources().getDimension(R.dimen.header_height) - footerSpace;
                // The frame is scaled either to the screen width or to availableHeight, whichever
                // fits. Example: width 1080 with a 1000x1500 frame needs 1620 px of height. With
                // availableHeight 1442 it is height-fitted: frameScale = 1442/1500 ≈ 0.96.
                if (isTallRatio()) {
                    this.frameScale = this.bmpWidth / frameImage.getWidth();
                    // updateSizes sets viewWidth to screenWidth, so this offset is 0 and the frame
                    // spans the screen.
                    this.offsetX = (int) ((screenWidth - this.viewWidth) / 2.0f);
                } else {
                    this.frameScale = this.availableHeight / frameImage.getHeight();
                    // Centers the narrower frame horizontally. Example: 1000 px at 0.9613 is about
                    // 961 on screen; on a 1080-px screen the offset is 540 - 480.7 ≈ 59.3.
                    this.offsetX = (screenWidth / 2.0f) - ((frameImage.getWidth() * this.frameScale) / 2.0f);
                }
                // Centers the frame vertically on a point moved down by half the ad height.
                // Example: 1920 screen, ad 150 and a 1442-px frame give 1035 - 721 = 314.
                this.offsetY = ((screenHeight + adHeight) / 2.0f)
                        - ((frameImage.getHeight() * this.frameScale) / 2.0f);
                if (selectedFrame == 0) {
                    // Without a frame, the photo is fit inside the view with the smaller ratio,
                    // centered across and moved below the header. Example: photo 1000x2000 in
                    // 1080x1500 gives 0.75, x offset 165 and y offset headerPadding.
                    float fitScale = Math.min(this.viewWidth / sw, this.viewHeight / sh);
                    if (imageMatrix == null) {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    imageMatrix.postScale(fitScale, fitScale);
                    imageMatrix.postTranslate((this.viewWidth - (sw * fitScale)) / 2.0f, headerPadding + ((this.viewHeight - (fitScale * sh)) / 2.0f));
                } else {
                    if (imageMatrix == null) {
                        imageMatrix = new Matrix();
                    }
                    imageMatrix.reset();
                    // With a frame, the photo is first scaled to cover the mask in mask pixels;
                    // frameScale and the window position are applied below.
                    imageMatrix.postScale(bgFillScale, bgFillScale);
                }
                // dx and dy center the covered photo on the mask, in mask pixels. In the example
                // above, dx = 0 and dy = -(400 - 300)/2 = -50. On screen they are scaled by
                // frameScale, as the mask is.
                float dx = -((sw * bgFillScale) - dw) / 2.0f;
                float dy = -((bgFillScale * sh) - dh) / 2.0f;
                // New matrix objects are built on every layout, so fields that hold the old ones
                // are replaced rather than changed in place.
                frameMatrix = new Matrix();
                frameMatrix.reset();
                frameMatrix.postScale(this.frameScale, this.frameScale);
                frameMatrix.postTranslate(this.offsetX, this.offsetY);
                // The background's width maps to bmpWidth, the screen width, whatever frameScale
                // is. Example: a 300-px background on a 1080-px screen is scaled by 3.6.
                float fscale = this.bmpWidth / backgroundBitmap.getWidth();
                backgroundMatrix = new Matrix();
                backgroundMatrix.reset();
                backgroundMatrix.postScale(fscale, fscale);
                backgroundMatrix.postTranslate(this.offsetX, this.offsetY);
                maskMatrix = new Matrix();
                maskMatrix.reset();
                maskMatrix.postScale(this.frameScale, this.frameScale);
                if (selectedFrame != 0) {
                    // Order matters on imageMatrix: bgFillScale, then frameScale, then the
                    // translate at 526. Translating before scaling would scale the offsets too.
                    imageMatrix.postScale(this.frameScale, this.frameScale);
                }
                // FrameItem.left and FrameItem.top are in frame-image pixels. Scaling them by
                // frameScale and adding the frame origin puts the mask's top-left at the window's
                // screen position.
                float tx = this.offsetX + FrameActivity.this.frameItems.get(FrameActivity.this.selectedFrame).left * this.frameScale;
                float ty = this.offsetY + FrameActivity.this.frameItems.get(FrameActivity.this.selectedFrame).top * this.frameScale;
                maskMatrix.postTranslate(tx, ty);
                if (selectedFrame != 0) {
                    imageMatrix.postTranslate(tx + (dx * this.frameScale), ty + (dy * this.frameScale));
                }
                // The mask's on-screen rectangle; onTouchEvent uses it to decide whether a drag
                // starts on the photo.
                imageBounds.set(0.0f, 0.0f, maskBitmap.getWidth(), maskBitmap.getHeight());
                maskMatrix.mapRect(imageBounds);
                applyMatrixToStickers(getTransformMatrix());
                // ScaleListener refills matrixValues after each step of a pinch.
                imageMatrix.getValues(matrixValues);
            }
        }

        /**
         * The guides cross the photo's center in photo pixels and overshoot each edge by a fifth.
         * Example: a 1000x800 photo gives a vertical line at x 500 from y -160 to 960.
         */
        public final void updateSelectionPaths() {
            this.guideVertical.reset();
            this.guideHorizontal.reset();
            this.guideVertical.moveTo(this.imageWidth / 2.0f, (-this.imageHeight) / 5.0f);
            this.guideVertical.lineTo(this.imageWidth / 2.0f, (this.imageHeight * 6.0f) / 5.0f);
            this.guideHorizontal.moveTo((-this.imageWidth) / 5.0f, this.imageHeight / 2.0f);
            this.guideHorizontal.lineTo((this.imageWidth * 6.0f) / 5.0f, this.imageHeight / 2.0f);
        }

        /**
         * viewHeight leaves room for the footer. Example: density 3 makes footerHeight 420, so a
         * 1920 screen gives 1500.
         */
        public void updateSizes() {
            this.viewWidth = screenWidth;
            this.viewHeight = screenHeight - footerHeight;
            updateSelectionPaths();
        }

        @Override
        public void onDraw(Canvas canvas) {
            drawContent(canvas);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            float touchX;
            float touchY;
            int pointerIndex;
            this.scaleDetector.onTouchEvent(ev);
            this.rotationDetector.onTouchEvent(ev);
            int action = ev.getAction();
            if (selectedFrame == 0) {
                return false;
            }
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchX = ev.getX();
                    touchY = ev.getY();
                    this.lastTouchX = touchX;
                    this.lastTouchY = touchY;
                    this.activePointerId = ev.getPointerId(0);
                    // The bounds test is inclusive on all four edges.
                    if (touchX >= this.imageBounds.left && touchX <= this.imageBounds.right && touchY >= this.imageBounds.top && touchY <= this.imageBounds.bottom) {
                        outsideTouch = false;
                        break;
                    }
                    outsideTouch = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The gesture has ended: no pointer is tracked and the guides disappear.
                    this.activePointerId = -1;
                    this.snapping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!outsideTouch) {
                        // The photo moves by the distance the tracked finger has travelled since
                        // the last event, not since the touch began.
                        pointerIndex = ev.findPointerIndex(this.activePointerId);
                        touchX = ev.getX(pointerIndex);
                        touchY = ev.getY(pointerIndex);
                        imageMatrix.postTranslate(touchX - this.lastTouchX, touchY - this.lastTouchY);
                        updateBounds();
                        this.lastTouchX = touchX;
                        this.lastTouchY = touchY;
                        invalidate();
                        break;
                    }
                    // A move from a touch that began outside the mask is reported as unhandled and
                    // skips the sticker update below.
                    return false;
                case MotionEvent.ACTION_POINTER_UP:
                    // rotationListener applies only differences from rotation, so clearing it
                    // makes the next twist start from zero.
                    this.rotation = 0.0f;
                    this.snapping = false;
                    // Index of the pointer going up. If it was the tracked finger, tracking moves
                    // to the other of indexes 0 and 1, and lastTouch is reseeded from it so the
                    // photo does not jump.
                    pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    if (ev.getPointerId(pointerIndex) == this.activePointerId) {
                        if (pointerIndex == 0) {
                            pointerIndex = 1;
                        } else {
                            pointerIndex = 0;
                        }
                        this.lastTouchX = ev.getX(pointerIndex);
                        this.lastTouchY = ev.getY(pointerIndex);
                        this.activePointerId = ev.getPointerId(pointerIndex);
                        break;
                    }
                    break;
            }
            // Every handled event ends by moving the decorations with the photo and redrawing.
            applyMatrixToStickers(getTransformMatrix());
            postInvalidate();
            return true;
        }

        /**
         * Scales imageMatrix around the mask's center. Each step's factor is clamped to between
         * 0.1 and 5, and the total scale is kept at or above minScale.
         */
        public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            public ScaleListener() {
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (detector.isInProgress()) {
                    float[] center = EditorView.this.getCenterMapped();
                    // Example: a step factor of 1.2 enlarges the photo by 20 percent around the
                    // window's center; a spurious factor of 8 is cut to 5.
                    float scale = Math.max(0.1f, Math.min(factor, 5.0f));
                    imageMatrix.postScale(scale, scale, center[0], center[1]);
                    // If the photo's scale now is below minScale, the matrix is scaled back up by
                    // the ratio. Example: 0.04 against 0.05 scales by 1.25. The scale is the length
                    // of the matrix's first column, which a turn or flip leaves unchanged.
                    imageMatrix.getValues(EditorView.this.matrixValues);
                    float current = (float) Math.hypot(EditorView.this.matrixValues[0], EditorView.this.matrixValues[3]);
                    if (current < EditorView.this.minScale) {
                        imageMatrix.postScale(EditorView.this.minScale / current, EditorView.this.minScale / current, center[0], center[1]);
                    }
                    updateBounds();
                    invalidate();
                } else {
                    float[] center = EditorView.this.getCenterMapped();
                    float scale = Math.max(0.1f, Math.min(factor, 5.0f));
                    imageMatrix.postScale(scale, scale, center[0], center[1]);
                    imageMatrix.getValues(EditorView.this.matrixValues);
                    float current = (float) Math.hypot(EditorView.this.matrixValues[0], EditorView.this.matrixValues[3]);
                    if (current < EditorView.this.minScale) {
                        imageMatrix.postScale(EditorView.this.minScale / current, EditorView.this.minScale / current, center[0], center[1]);
                    }
                    updateBounds();
                    invalidate();
                }
                return true;
            }
        }
    }

    /**
     * Used for the leave dialog's neutral button: the editor closes without saving.
     */
    public class FinishClickListener implements DialogInterface.OnClickListener {
        public FinishClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            FrameActivity.this.finish();
        }
    }

    /**
     * Makes a saved file visible to media apps. The constructor opens a scanner connection;
     * onMediaScannerConnected asks for a scan of the one path with the given MIME type, and
     * completion disconnects.
     */
    public final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
        public MediaScannerConnection connection;
        public String filePath;
        public String mimeType;

        public MediaScanner(Context context, File file, String mimeType) {
            this.filePath = file.getAbsolutePath();
            this.mimeType = mimeType;
            this.connection = new MediaScannerConnection(context, this);
            this.connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            // SaveImageTask also calls this directly right after construction.
            MediaScannerConnection.scanFile(FrameActivity.this, new String[]{this.filePath}, new String[]{this.mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    MediaScanner.this.connection.disconnect();
                }
            });
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            this.connection.disconnect();
        }
    }

    /**
     * Re-selects only when the position changes, unless setFrame asks for it anyway.
     */
    public class FrameSelectListener implements FrameAdapter.FrameAdapterListener {
        public FrameSelectListener() {
        }

        @Override
        public void onFrameSelected(int position, boolean setFrame) {
            if (selectedFrame != position || setFrame) {
                selectFrame(position);
            }
        }
    }

    /**
     * Item 0 replaces the photo (request 443), item 1 the background (221), and item 2, Cancel,
     * does nothing. Each pick creates a fresh PhotoPicker first.
     */
    public class PickSourceListener implements DialogInterface.OnClickListener {
        public PickSourceListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int item) {
            Intent gallery;
            if (item == 0) {
                gallery = new Intent();
                gallery.setType("image/*");
                gallery.setAction(Intent.ACTION_GET_CONTENT);
                initPhotoPicker();
                startActivityForResult(Intent.createChooser(gallery, "Select Picture"), 443);
            }
            if (item == 1) {
                gallery = new Intent();
                gallery.setType("image/*");
                gallery.setAction(Intent.ACTION_GET_CONTENT);
                initPhotoPicker();
                startActivityForResult(Intent.createChooser(gallery, "Select Picture"), 221);
            }
        }
    }

    /**
     * Every child added to the sticker container must be a DecorateView, or the cast throws.
     */
    public class StickerHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
        public StickerHierarchyListener() {
        }

        @Override
        public void onChildViewAdded(View parent, View child) {
            ((DecorateView) child).setOnDecorateViewTouchUp(new TouchUpListener());
        }

        @Override
        public void onChildViewRemoved(View parent, View child) {
        }

        public class TouchUpListener implements DecorateView.DecorateViewListener {
            public TouchUpListener() {
            }

            @Override
            public void onTouchUp(DecorateData data) {
                // The data is given the photo's present transform, against which saveImageToFile
                // and applyMatrixToStickers later combine its base matrix.
                data.updateMatrix(FrameActivity.this.getTransformMatrix());
            }
        }
    }

    /**
     * Runs once the picker has a file path. pendingRequest, set in onActivityResult, tells which
     * image to replace: 443 the photo, 221 the background.
     */
    public class PhotoReadyCallback implements PhotoPicker.PhotoPickerCallback {
        public PhotoReadyCallback() {
        }

        @Override
        public void onPhotoReady() {
            // Decodes at a size limit from ImageUtil, which is not the activity's maxSize.
            int maxSizeToDecode = ImageUtil.getMaxDecodeSize(appContext, 1, 600.0f);
            String imagePath = photoPicker.imagePath;
            if (pendingRequest == 443) {
                Bitmap bitmap = BitmapLoader.decodeScaled(imagePath, maxSizeToDecode);
                // If decoding fails, the current photo stays and the request is cleared.
                if (bitmap == null) {
                    pendingRequest = -1;
                    return;
                }
                // The old photo is kept while it is also the background (backgroundBitmap).
                if (sourceBitmap != null && sourceBitmap != backgroundBitmap) {
                    sourceBitmap.recycle();
                }
                sourceBitmap = bitmap;
                // filteredBitmap was derived from the old source, so it is dropped rather than
                // drawn over the new one.
                if (filteredBitmap != null) {
                    filteredBitmap.recycle();
                }
                filteredBitmap = null;
                if (editorView != null) {
                    // The view takes the new photo's size, as cropTo does, and its blur is
                    // gone with filteredBitmap, so the blur bar and its number go back to 0.
                    ((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setProgress(0);
                    blurValueText.setText("0");
                    editorView.imageWidth = bitmap.getWidth();
                    editorView.imageHeight = bitmap.getHeight();
                    editorView.imageRect.set(0.0f, 0.0f, editorView.imageWidth, editorView.imageHeight);
                    editorView.updateSelectionPaths();
                    editorView.blurRadius = 0;
                    editorView.resetLayout();
                    editorView.invalidate();
                }
                pendingRequest = -1;
            }
            if (pendingRequest == 221) {
                // The background is decoded at half the limit, squared and blurred in
                // loadScaledBitmap.
                loadScaledBitmap(imagePath, maxSizeToDecode);
            }
            // Both paths end with a fresh layout, so the matrices match the new bitmap sizes.
            if (editorView != null) {
                editorView.resetLayout();
                editorView.invalidate();
            }
            pendingRequest = -1;
        }
    }

    /**
     * Renders and writes the picture off the UI thread behind a progress dialog. action decides
     * what follows: close, share, or open the save screen. savedPath stays null if the write
     * fails.
     */
    public class SaveImageTask extends AsyncTaskBase<Object, Object, Object> {
        public int action;
        public ProgressDialog progressDialog;
        public String savedPath;

        public SaveImageTask() {
            this.action = 0;
            this.savedPath = null;
        }

        @Override
        public void onPreExecute() {
            this.progressDialog = new ProgressDialog(appContext);
            this.progressDialog.setMessage("Saving image ...");
            this.progressDialog.show();
        }

        @Override
        public Object doInBackground(Object... params) {
            if (params != null) {
                // runSaveTask passes the action as the single Integer parameter.
                this.action = (Integer) params[0];
            }
            // Runs on the background thread and reads the activity's bitmaps, matrices and
            // decoration views while doing so.
            this.savedPath = editorView.saveImageToFile();
            return null;
        }

        @Override
        public void onPostExecute(Object saved) {
            try {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.cancel();
                }
            } catch (Exception e) {
            }
            // A failed write is reported, and the editor stays open with nothing to share or show.
            if (this.savedPath == null) {
                Toast.makeText(appContext, getString(R.string.save_image_lib_save_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            // The activity finishes right after this message.
            if (this.action == SAVE_ACTION) {
                super.onPostExecute(saved);
                Toast toast = Toast.makeText(appContext, String.format(getString(R.string.save_image_lib_image_saved_message), getString(R.string.directory)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                finish();
            } else if (this.action == SHARE_ACTION) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(this.savedPath)));
                    intent.putExtra(Intent.EXTRA_TEXT, FrameActivity.this.getString(R.string.hashtag_twitter) + " ");
                    intent.setPackage("com.instagram.android");
                    FrameActivity.this.startActivity(intent);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(appContext, getString(R.string.no_instagram_app), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                    toast.show();
                    saveAfterPermission(this.savedPath);
                }
            } else if (this.action == SAVE_FLOW_ACTION) {
                saveAfterPermission(this.savedPath);
            }
            // Every branch that reaches here gets a media scan, including after finish() for
            // SAVE_ACTION; the MIME type follows the format just written.
            new MediaScanner(FrameActivity.this, new File(this.savedPath), "image/" + outputFormat).onMediaScannerConnected();
        }
    }

    /**
     * Indexed like toolButtons: pip, layout, blender, blur. The pink set marks idle buttons and
     * the white set marks the selected one.
     */
    public static final int[] PINK_TOOL_ICONS = new int[]{R.drawable.ic_frame_pic_pink, R.drawable.square_tools_pink, R.drawable.collage_border_pink, R.drawable.collage_blur_pink};
    public static final int[] TOOL_ICONS = new int[]{R.drawable.ic_frame_pic_white, R.drawable.square_tools, R.drawable.collage_border, R.drawable.collage_blur};
    /**
     * Action codes that SaveImageTask compares against: SAVE_ACTION saves and closes,
     * SAVE_FLOW_ACTION opens the save screen after an interstitial, SHARE_ACTION sends to
     * Instagram.
     */
    public int SAVE_ACTION = 4;
    public int SAVE_FLOW_ACTION = 3;
    public int SHARE_ACTION = 5;
    /**
     * The blur slider acts only when the finger lifts, since each blur rebuilds a full-size
     * bitmap; the alpha sliders act on every change.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int id = seekBar.getId();
            int progress = seekBar.getProgress();
            if (id != R.id.pip_blur_seek_bar) {
                return;
            }
            // Four slider steps make one radius unit, capped at 25. Example: progress 70 gives
            // 17.5, which becomes radius 17.
            float value = progress / 4.0f;
            if (value > 25.0f) {
                value = 25.0f;
            }
            if (value < 0.0f) {
                value = 0.0f;
            }
            int radius = (int) value;
            FrameActivity.this.blurValueText.setText(String.valueOf(radius));
            FrameActivity.this.editorView.setBlurRadius(radius);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();
            // Progress is passed straight to setAlpha, so these bars need a 0 to 255 range. The
            // background bar drives the photo inside the mask, and the foreground bar drives the
            // frame and the unframed photo.
            if (id == R.id.seekbar_sticker_opacity) {
                if (stickerView != null) {
                    stickerView.setBitmapAlpha(progress);
                }
            } else if (id == R.id.skb_pip_background) {
                editorView.maskPaint.setAlpha(progress);
                FrameActivity.this.editorView.postInvalidate();
            } else if (id == R.id.skb_pip_foreground) {
                editorView.bitmapPaint.setAlpha(progress);
                FrameActivity.this.editorView.postInvalidate();
            }
        }
    };
    public AdManager adManager = new AdManager();
    /**
     * Banner height in pixels; resetLayout reads it, so onCreate sets it before building the
     * editor.
     */
    public float adHeight;
    public TextView blurValueText;
    /**
     * With this value, drawContent and the crop screen prefer filteredBitmap whenever it exists.
     */
    public int blendMode = 2;
    public LinearLayout eraserOptionLayout;
    public EffectData effectData;
    public EffectFragment2 effectFragment;
    public FrameLayout eraserLayout;
    public EraserView.EraserListener eraserListener = new EraserView.EraserListener() {
        @Override
        public void onUndoDisabled() {
            FrameActivity.this.findViewById(R.id.btn_eraser_undo).setEnabled(false);
        }

        @Override
        public void onRedoEnabled() {
            FrameActivity.this.findViewById(R.id.btn_eraser_redo).setEnabled(true);
        }

        @Override
        public void onRedoDisabled() {
            FrameActivity.this.findViewById(R.id.btn_eraser_redo).setEnabled(false);
        }

        @Override
        public void onUndoEnabled() {
            FrameActivity.this.findViewById(R.id.btn_eraser_undo).setEnabled(true);
        }
    };
    public EraserView eraserView;
    public PhotoPicker.PhotoPickerCallback photoCallback = new PhotoReadyCallback();
    public CropFragment.CropListener cropListener = new CropFragment.CropListener() {
        @Override
        public void onCancel() {
            FrameActivity.this.getSupportFragmentManager().beginTransaction().remove(FrameActivity.this.cropFragment).commit();
        }

        @Override
        public void onCrop(int left, int top, int right, int bottom) {
            FrameActivity.this.editorView.cropTo(left, top, right, bottom);
            FrameActivity.this.cropFragment.setBitmap(null);
            FrameActivity.this.getSupportFragmentManager().beginTransaction().remove(FrameActivity.this.cropFragment).commit();
        }
    };
    public CropFragment cropFragment;
    /**
     * Blurred or effect version of sourceBitmap; null when there is none.
     */
    public Bitmap filteredBitmap;
    public EditorView editorView;
    public FragmentActivity hostActivity = this;
    public Context appContext = this;
    /**
     * Measured footer height; 0 until the first layout, when resetLayout falls back to the header
     * dimension.
     */
    public int footerViewHeight;
    /**
     * Opaque rectangle the size of the mask resource, made by decodeMask; its alpha from maskPaint
     * becomes the photo's alpha.
     */
    public Bitmap maskBitmap;
    /**
     * Background bitmap, drawn under the frame; after onCreate it is the same object as
     * sourceBitmap until a background is picked.
     */
    public Bitmap backgroundBitmap;
    public Bitmap sourceBitmap;
    /**
     * Decode size for the first photo, read from the MAX_SIZE extra.
     */
    public int maxSize = 600;
    /**
     * -1 while no pick is waiting; otherwise the request code of the pick in progress.
     */
    public int pendingRequest = -1;
    public PhotoPicker photoPicker;
    /**
     * Both are in pixels, set in onCreate from 140 dp and 92 dp.
     */
    public float footerHeight;
    public float headerPadding;
    public LinearLayout frameListLayout;
    public FrameAdapter frameAdapter;
    public ArrayList<FrameItem> frameItems;
    public Bitmap frameImage;
    public int screenHeight = 0;
    public int screenWidth = 0;
    /**
     * Index into frameItems; 0 means no frame.
     */
    public int selectedFrame = 1;
    public FrameLayout stickerContainer;
    public FrameLayout stickerEditLayout;
    public LinearLayout stickerOptionLayout;
    public int stickerContainerId = R.id.sticker_grid_fragment_container;
    public int textContainerId = R.id.pip_text_view_fragment_container;
    public StickerManager stickerManager;
    public TextStickerHelper textStickerHelper;
    public StickerView.StickerListener stickerListener = new StickerView.StickerListener() {
        @Override
        public void onStickerSelected(StickerView stickerView) {
            FrameActivity.this.showToolPage(4);
            FrameActivity.this.stickerView = stickerView;
            FrameActivity.this.stickerEditLayout.setVisibility(View.VISIBLE);
            FrameActivity.this.stickerOptionLayout.setVisibility(View.VISIBLE);
            FrameActivity.this.eraserOptionLayout.setVisibility(View.GONE);
            FrameActivity.this.transparentLayout.setVisibility(View.GONE);
            FrameActivity.this.stickerEditLayout.bringToFront();
        }

        @Override
        public void onStickerDeselected(StickerView stickerView) {
            FrameActivity.this.stickerView = null;
            FrameActivity.this.stickerEditLayout.setVisibility(View.GONE);
        }
    };
    public Animation slideInLeft;
    public Animation slideOutLeft;
    public Animation slideInRight;
    public Animation slideOutRight;
    public ViewFlipper viewFlipper;
    public Matrix offsetMatrix = new Matrix();
    public Matrix maskMatrix;
    public Matrix imageMatrix;
    public Matrix frameMatrix;
    public Matrix backgroundMatrix;
    /**
     * Shared result of getTransformMatrix; every call overwrites it.
     */
    public Matrix combinedMatrix = new Matrix();
    public Bitmap scaledBitmap;
    public StickerView stickerView;
    public SeekBar opacitySeekBar;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;
    public Button[] toolButtons;
    /**
     * -1 means no tool button is highlighted.
     */
    public int selectedToolIndex = -1;
    public LinearLayout transparentLayout;
    public AlertDialog dialog;
    public RelativeLayout mainLayout;
    /**
     * Extension of the last save, also used to build the media scan's MIME type.
     */
    public String outputFormat = "jpg";

    /**
     * Copies a width by height region starting at x,y into a new ARGB bitmap by drawing the source
     * shifted up-left. Parts of the region beyond the source stay transparent. Example: x 100, y
     * 0, width 600 on an 800x600 source keeps columns 100 to 699.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height, boolean filter) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        canvas.drawBitmap(bitmap, -x, -y, paint);
        return result;
    }

    /**
     * The decoded resource contributes only its size; withBlackBackground recycles it.
     */
    public Bitmap decodeMask(int resourceId) {
        return withBlackBackground(BitmapFactory.decodeResource(getResources(), resourceId));
    }

    // Returns an opaque black bitmap of the source's size; the source is recycled.
    public final Bitmap withBlackBackground(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(result).drawColor(Color.BLACK);
        source.recycle();
        return result;
    }

    /**
     * The argument is only checked for null; positions come from combinedMatrix, the same object
     * that getTransformMatrix returns to every caller. Each child must be a DecorateView, and
     * children whose view matrix is null are left alone. The result is the sticker's base matrix
     * followed by the photo's transform.
     */
    public void applyMatrixToStickers(Matrix newStickerMatrix) {
        if (newStickerMatrix != null && stickerContainer != null && stickerContainer.getChildCount() > 0) {
            int stickerCount = stickerContainer.getChildCount();
            for (int index = 0; index < stickerCount; index++) {
                DecorateView stickerView = (DecorateView) stickerContainer.getChildAt(index);
                DecorateData stickerData = stickerView.getData();
                TransformMatrix customStickerMatrix = stickerData.getViewMatrix();
                if (customStickerMatrix != null) {
                    stickerView.setMatrix(customStickerMatrix);
                    TransformMatrix desiredStickerMatrix = new TransformMatrix(stickerData.getBaseMatrix());
                    desiredStickerMatrix.postConcat(combinedMatrix);
                    stickerView.setMatrix(desiredStickerMatrix);
                    stickerView.postInvalidate();
                }
            }
        }
    }

    /**
     * proceed continues the pending permission request and cancel abandons it. The dialog cannot
     * be dismissed by back or outside touch, so one of the two is always chosen.
     */
    public void showPermissionRationale(final PermissionRequest permissionCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.positive_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionCallback.proceed();
            }
        });
        builder.setNegativeButton(R.string.negative_dialog_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionCallback.cancel();
            }
        });
        builder.setTitle(R.string.permission_education_title);
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_write_storage_rationale);
        builder.show();
    }

    /**
     * A null name opens nothing. The extras carry the file, folder, share text and ad flags, with
     * ads suppressed for premium users. A result for request 357 matches neither branch of
     * onActivityResult.
     */
    public void openSaveActivity(String imageName) {
        Intent intent = new Intent(appContext, SaveActivity.class);
        if (imageName != null) {
            intent.putExtra("imagePath", imageName);
            intent.putExtra("folder", getString(R.string.directory));
            intent.putExtra("twitter_message", getString(R.string.hashtag_twitter) + " ");
            intent.putExtra("should_show_ads", !AdHelper.isPremium(appContext));
            intent.putExtra("show_inter_ad", true);
            startActivityForResult(intent, 357);
        }
    }

    // Loads the background image, crops it to a centered square and blurs it.
    public final void loadScaledBitmap(String path, int maxsize) {
        // backgroundBitmap is recycled before the decode, unless onCreate made it the same object
        // as sourceBitmap, the current photo.
        if (backgroundBitmap != null && backgroundBitmap != sourceBitmap) {
            backgroundBitmap.recycle();
        }
        // Backgrounds are decoded at half the size limit, since they are blurred anyway.
        Bitmap bitmapRaw = BitmapLoader.decodeScaled(path, maxsize / 2);
        if (bitmapRaw != null) {
            backgroundBitmap = bitmapRaw;
            bitmapRaw = null;
            if (backgroundBitmap.getWidth() > backgroundBitmap.getHeight()) {
                // A landscape image is cut to a centered square. Example: 800x600 starts at x 400
                // - 300 = 100, giving 600x600. Portrait images are cut the same way vertically,
                // and square ones are kept as decoded.
                bitmapRaw = cropBitmap(backgroundBitmap, (backgroundBitmap.getWidth() / 2) - (backgroundBitmap.getHeight() / 2), 0, backgroundBitmap.getHeight(), backgroundBitmap.getHeight(), false);
            } else if (backgroundBitmap.getWidth() < backgroundBitmap.getHeight()) {
                bitmapRaw = cropBitmap(backgroundBitmap, 0, (backgroundBitmap.getHeight() / 2) - (backgroundBitmap.getWidth() / 2), backgroundBitmap.getWidth(), backgroundBitmap.getWidth(), false);
            }
            // The uncropped decode is released once the square copy replaces it.
            if (bitmapRaw != null && backgroundBitmap != bitmapRaw) {
                if (backgroundBitmap != null) {
                    backgroundBitmap.recycle();
                }
                backgroundBitmap = bitmapRaw;
            }
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
            }
            scaledBitmap = null;
            // The radius grows with the square's width: sqrt(w*w/160000) is w/400, times 9.
            // Example: 400 px gives 9, and 200 px gives 4.5, rounded to 5. At least 2 is used.
            int radius = Math.round(((float) Math.sqrt((backgroundBitmap.getWidth() * backgroundBitmap.getWidth()) / 160000.0f)) * 9.0f);
            if (radius < 2) {
                radius = 2;
            }
            // Without a context, the square is kept unblurred.
            if (appContext != null) {
                BlurFactor options = new BlurFactor();
                options.width = backgroundBitmap.getWidth();
                options.height = backgroundBitmap.getHeight();
                options.radius = radius;
                backgroundBitmap = Blur.of(appContext, backgroundBitmap, options);
            }
        }
    }

    /**
     * Ends an eraser session. applyChange true keeps the erased bitmap; false keeps the sticker's
     * old one. Either way the sticker gets back the eraser's alpha, since startEraser had set it
     * to 0.
     */
    public final void finishStickerEdit(boolean applyChange) {
        if (this.eraserView == null) {
            return;
        }
        if (applyChange) {
            this.stickerView.bitmap = this.eraserView.getSourceBitmap();
        }
        this.stickerView.setBitmapAlpha(this.eraserView.getBitmapAlpha());
        this.eraserLayout.removeView(this.eraserView);
        this.eraserView = null;
        this.eraserOptionLayout.setVisibility(View.GONE);
        this.stickerOptionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses a crop fragment found by tag, so recreation does not add a second one. Either way the
     * crop screen gets the same image drawContent shows, and onCrop's coordinates are in that
     * bitmap's pixels.
     */
    public void showCropFragment() {
        FrameLayout cropFrag = (FrameLayout) findViewById(R.id.crop_fragment_container);
        cropFrag.bringToFront();
        this.cropFragment = (CropFragment) getSupportFragmentManager().findFragmentByTag("crop_fragment");
        if (this.cropFragment == null) {
            this.cropFragment = new CropFragment();
            this.cropFragment.setCropListener(this.cropListener);
            this.cropFragment.setBitmap((this.filteredBitmap == null || this.filteredBitmap.isRecycled()) ? this.sourceBitmap : !(this.blendMode == 0 || this.blendMode == 2) ? this.sourceBitmap : this.filteredBitmap);
            this.cropFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.crop_fragment_container, this.cropFragment, "crop_fragment").commitAllowingStateLoss();
        } else {
            this.cropFragment.setCropListener(this.cropListener);
            this.cropFragment.setBitmap((this.filteredBitmap == null || this.filteredBitmap.isRecycled()) ? this.sourceBitmap : !(this.blendMode == 0 || this.blendMode == 2) ? this.sourceBitmap : this.filteredBitmap);
        }
    }

    public void setBackgroundBitmap(Bitmap bm) {
        this.backgroundBitmap = bm;
    }

    /**
     * The save screen opens once the interstitial closes.
     */
    public void saveAfterPermission(final String imagePath) {
        this.adManager.showInterstitial(this, new AdCallback() {
            @Override
            public void onAdClosed() {
                FrameActivity.this.openSaveActivity(imagePath);
            }
        });
    }

    public void toggleEffectFragment(boolean show) {
        // A transaction is committed only when the state actually differs; the container is raised
        // either way.
        if (show && this.effectFragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(this.effectFragment).commitAllowingStateLoss();
        }
        if (!show && this.effectFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(this.effectFragment).commitAllowingStateLoss();
        }
        findViewById(R.id.pip_effect_fragment_container).bringToFront();
    }

    public void runSaveTask(int action) {
        // The action is boxed and becomes params[0] in doInBackground.
        new SaveImageTask().execute(action);
    }

    /**
     * Sets up the effect fragment once, hidden; later calls do nothing while effectFragment is
     * set. A fragment found by tag after recreation is handed the current photo and effect
     * settings.
     */
    public void showEffectFragment() {
        if (this.effectFragment == null) {
            this.effectFragment = (EffectFragment2) getSupportFragmentManager().findFragmentByTag("FULL_FRAGMENT");
            if (this.effectFragment == null) {
                this.effectFragment = new EffectFragment2();
                this.effectFragment.setArguments(getIntent().getExtras());
                try {
                    getSupportFragmentManager().beginTransaction().add(R.id.pip_effect_fragment_container, this.effectFragment, "FULL_FRAGMENT").commitAllowingStateLoss();
                } catch (Exception e) {
                }
            } else {
                this.effectFragment.setBitmap(this.sourceBitmap, this.effectData);
            }
            try {
                getSupportFragmentManager().beginTransaction().hide(this.effectFragment).commitAllowingStateLoss();
            } catch (Exception e) {
            }
            this.effectFragment.setEffectListener(new EffectFragment2.EffectListener() {
                @Override
                public void onApply(Bitmap bitmap, EffectData effectData) {
                    // The effect result replaces filteredBitmap, so it also replaces any blur;
                    // drawContent and the crop screen use it from then on.
                    FrameActivity.this.filteredBitmap = bitmap;
                    FrameActivity.this.editorView.setEffectData(effectData);
                    FrameActivity.this.editorView.postInvalidate();
                    FrameActivity.this.getSupportFragmentManager().beginTransaction().hide(FrameActivity.this.effectFragment).commitAllowingStateLoss();
                    FrameActivity.this.editorView.postInvalidate();
                }

                @Override
                public void onCancel() {
                    FrameActivity.this.toggleEffectFragment(false);
                    FrameActivity.this.editorView.postInvalidate();
                }
            });
            findViewById(R.id.pip_effect_fragment_container).bringToFront();
        }
    }

    /**
     * Pages 0 to 3 match the four tool buttons, and page 4 is the page with no tool open. Moving
     * toward a higher page slides the new one in from the right; moving lower slides it in from
     * the left. Example: 0 to 1 comes from the right and 2 to 1 from the left. Choosing the page
     * already shown only updates the highlight.
     */
    public void showToolPage(int pageNumber) {
        if (this.viewFlipper != null) {
            int currentPage = this.viewFlipper.getDisplayedChild();
            if (pageNumber == 0) {
                highlightTool(0);
                if (currentPage == 0) {
                    return;
                }
                this.viewFlipper.setInAnimation(this.slideInLeft);
                this.viewFlipper.setOutAnimation(this.slideOutRight);
                this.viewFlipper.setDisplayedChild(0);
            }
            if (pageNumber == 1) {
                highlightTool(1);
                if (currentPage == 1) {
                    return;
                }
                if (currentPage == 0) {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                } else {
                    this.viewFlipper.setInAnimation(this.slideInLeft);
                    this.viewFlipper.setOutAnimation(this.slideOutRight);
                }
                this.viewFlipper.setDisplayedChild(1);
            }
            if (pageNumber == 2) {
                highlightTool(2);
                if (currentPage == 2) {
                    return;
                }
                if (currentPage == 4) {
                    this.viewFlipper.setInAnimation(this.slideInLeft);
                    this.viewFlipper.setOutAnimation(this.slideOutRight);
                } else {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                }
                this.viewFlipper.setDisplayedChild(2);
            }
            if (pageNumber == 3) {
                highlightTool(3);
                if (currentPage == 3) {
                    return;
                }
                if (currentPage == 4) {
                    this.viewFlipper.setInAnimation(this.slideInLeft);
                    this.viewFlipper.setOutAnimation(this.slideOutRight);
                } else {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                }
                this.viewFlipper.setDisplayedChild(3);
            }
            if (pageNumber == 4) {
                highlightTool(-1);
                if (currentPage != 4) {
                    this.viewFlipper.setInAnimation(this.slideInRight);
                    this.viewFlipper.setOutAnimation(this.slideOutLeft);
                    this.viewFlipper.setDisplayedChild(4);
                }
            }
        }
    }

    /**
     * The positive button saves with a permission check and then closes, the negative button keeps
     * editing, and the neutral button leaves without saving.
     */
    public final void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setMessage(getString(R.string.save_image_lib_save_image_message));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.positive_dialog_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int clickId) {
                SaveHelper.saveWithPermissionCheck(FrameActivity.this, FrameActivity.this.SAVE_ACTION);
            }
        });
        builder.setNegativeButton(getString(R.string.negative_dialog_button), new CancelClickListener());
        builder.setNeutralButton(getString(R.string.save_image_lib_save_no), new FinishClickListener());
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Finds the four buttons on first use. The previous button goes back to idle colors and the
     * new one is marked; -1 just clears the mark.
     */
    public final void highlightTool(int selectedIndex) {
        if (this.toolButtons == null) {
            this.toolButtons = new Button[4];
            this.toolButtons[0] = (Button) findViewById(R.id.button_pip);
            this.toolButtons[1] = (Button) findViewById(R.id.button_pip_layout);
            this.toolButtons[2] = (Button) findViewById(R.id.button_pip_blender);
            this.toolButtons[3] = (Button) findViewById(R.id.button_pip_blur);
        }
        if (this.selectedToolIndex >= 0) {
            Button button = this.toolButtons[this.selectedToolIndex];
            button.setBackgroundResource(R.drawable.collage_footer_button);
            button.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, PINK_TOOL_ICONS[this.selectedToolIndex]), null, null);
            button.setTextColor(ContextCompat.getColor(this, R.color.black_30));
        }
        if (selectedIndex >= 0) {
            this.toolButtons[selectedIndex].setBackgroundResource(R.color.red_main);
            this.toolButtons[selectedIndex].setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(this, TOOL_ICONS[selectedIndex]), null, null);
            this.toolButtons[selectedIndex].setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        this.selectedToolIndex = selectedIndex;
    }

    public void showEffectPanel() {
        // effectFragment must already exist; onCreate creates it through showEffectFragment.
        this.effectFragment.setBitmap(this.sourceBitmap, this.effectData);
        toggleEffectFragment(true);
    }

    public void initPhotoPicker() {
        this.photoPicker = new PhotoPicker(this);
        // Each pick gets a new picker wired to photoCallback.
        this.photoPicker.setCallback(this.photoCallback);
    }

    /**
     * Shared click handler for the editor's buttons. It first ends any eraser session without
     * keeping strokes and deselects the current sticker. Ids it does not know are passed to the
     * effect fragment when that is visible; the blender button opens page 2.
     */
    public void myClickHandler(View view) {
        finishStickerEdit(false);
        if (this.stickerView != null) {
            this.stickerView.setViewSelected(false);
        }
        int viewId = view.getId();
        if (viewId == R.id.button_pip_replace) {
            CharSequence[] items = new CharSequence[]{getString(R.string.pip_lib_foreground), getString(R.string.pip_lib_background), "Cancel"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pip_lib_select_image));
            builder.setItems(items, new PickSourceListener());
            builder.create().show();
        } else if (viewId == R.id.button_pip_sticker) {
            showToolPage(4);
            if (this.stickerManager != null) {
                this.stickerManager.openStickerPicker(this.hostActivity, this.stickerContainer, this.stickerContainerId, this.stickerListener);
            }
        } else if (viewId == R.id.button_pip_text) {
            showToolPage(4);
            if (this.textStickerHelper != null) {
                this.textStickerHelper.openTextEditor(this.hostActivity, this.stickerContainer, this.textContainerId);
            }
        } else if (viewId == R.id.button_pip_adj) {
            showToolPage(4);
            showEffectPanel();
        } else if (viewId == R.id.button_pip) {
            showToolPage(0);
        } else if (viewId == R.id.button_save_pip_image) {
            SaveHelper.saveWithPermissionCheck(this, this.SAVE_FLOW_ACTION);
        } else if (viewId == R.id.button_cancel_pip_image) {
            showSaveDialog();
        } else if (viewId == R.id.button_pip_layout) {
            showToolPage(1);
        } else if (viewId == R.id.button_straighten_rotate_left) {
            this.editorView.applyTransform(3);
        } else if (viewId == R.id.button_straighten_rotate_right) {
            this.editorView.applyTransform(2);
        } else if (viewId == R.id.button_straighten_flip_horizontal) {
            this.editorView.applyTransform(4);
        } else if (viewId == R.id.button_straighten_flip_vertical) {
            this.editorView.applyTransform(5);
        } else if (viewId == R.id.nocrop_center) {
            this.editorView.applyTransform(0);
        } else if (viewId == R.id.button_pip_crop) {
            showCropFragment();
        } else if (viewId == R.id.button_pip_blur) {
            showToolPage(3);
        } else if (viewId != R.id.button_pip_blender) {
            if (this.effectFragment != null && this.effectFragment.isVisible()) {
                this.effectFragment.myClickHandler(view);
            }
        } else {
            showToolPage(2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks are ignored. photoPicker may be null if the activity was recreated while
        // the picker was open.
        if (resultCode == RESULT_OK) {
            if (this.photoPicker == null) {
                initPhotoPicker();
            }
            if (requestCode == 443) {
                this.pendingRequest = 443;
                this.photoPicker.handleResult(data);
            }
            if (requestCode == 221) {
                this.pendingRequest = 221;
                this.photoPicker.handleResult(data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (this.eraserLayout.isShown()) {
            if (this.transparentLayout.isShown()) {
                this.stickerOptionLayout.setVisibility(View.VISIBLE);
                this.transparentLayout.setVisibility(View.GONE);
            } else if (this.eraserOptionLayout.isShown()) {
                finishStickerEdit(false);
            } else if (this.stickerOptionLayout.isShown() && this.stickerView != null) {
                this.stickerView.setViewSelected(false);
            }
            return;
        }
        if (this.stickerManager == null) {
            this.stickerManager = new StickerManager();
        }
        if (this.textStickerHelper == null) {
            this.textStickerHelper = new TextStickerHelper();
        }
        if (this.cropFragment == null || !this.cropFragment.isVisible()) {
            if (this.textStickerHelper == null || !this.textStickerHelper.closeTextEditor(this.hostActivity)) {
                if (this.textStickerHelper == null || !this.textStickerHelper.closeFontPicker(this.hostActivity)) {
                    if (this.stickerManager == null || !this.stickerManager.onBackPressed()) {
                        if (this.textStickerHelper == null || this.stickerContainer == null || !TextStickerHelper.deselectTextViews(this.stickerContainer)) {
                            if (this.effectFragment == null || !this.effectFragment.isVisible()) {
                                if (this.viewFlipper.getDisplayedChild() != 4) {
                                    showToolPage(4);
                                } else {
                                    showSaveDialog();
                                }
                            } else if (!this.effectFragment.onBackPressed()) {
                                toggleEffectFragment(false);
                            }
                        }
                    }
                }
            }
        } else {
            this.cropFragment.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras;
        String imagePath;
        Point size;

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Header padding of 92 dp and footer of 140 dp, converted to pixels.
        this.headerPadding = metrics.density * 92.0f;
        this.footerHeight = 140.0f * metrics.density;
        extras = getIntent().getExtras();
        imagePath = extras.getString("selectedImagePath");
        // getInt returns 0 when the extra is absent.
        this.maxSize = extras.getInt("MAX_SIZE");
        this.sourceBitmap = BitmapLoader.decodeRotated(imagePath, this.maxSize, extras.getInt("orientationImage"));
        if (this.sourceBitmap == null) {
            Toast toast = Toast.makeText(this.appContext, getString(R.string.save_image_lib_loading_error_message), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            finish();
            return;
        }
        // The value is stored without copying, so backgroundBitmap and sourceBitmap are then the
        // same object. Recycling either affects both until one is replaced.
        setBackgroundBitmap(this.sourceBitmap);
        WindowManager wm = getWindowManager();
        // getSize needs API 13; older systems read the deprecated width and height.
        if (Build.VERSION.SDK_INT >= 13) {
            size = new Point();
            wm.getDefaultDisplay().getSize(size);
            this.screenWidth = size.x;
            this.screenHeight = size.y;
        } else {
            Display display = wm.getDefaultDisplay();
            this.screenWidth = display.getWidth();
            this.screenHeight = display.getHeight();
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.pip_recyler);
        this.recyclerView.setHasFixedSize(true);
        // Horizontal list of frames.
        this.layoutManager = new LinearLayoutManager(this, 0, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.frameItems = new ArrayList<>();
        loadFrameItems();
        this.frameAdapter = new FrameAdapter(this.frameItems);
        this.frameAdapter.setFrameListener(new FrameSelectListener());
        // selectFrame runs before the editor exists, which loads frameImage and maskBitmap. The
        // editorView null check in it skips layout here.
        selectFrame(this.selectedFrame);
        this.recyclerView.setAdapter(this.frameAdapter);
        // A passed position is shifted by one, so a passed 0 selects adapter position 1; without
        // one, position 1 is marked.
        int positionSelect = extras.getInt("selected_position", -1);
        if (positionSelect == -1) {
            this.frameAdapter.setSelectedPosition(1, false);
        } else {
            positionSelect++;
            this.frameAdapter.setSelectedPosition(positionSelect, false);
            this.layoutManager.scrollToPosition(positionSelect);
        }
        this.mainLayout = (RelativeLayout) findViewById(R.id.layout_pip_main);
        this.adHeight = AdSize.BANNER.getHeightInPixels(this);
        // The constructor runs resetLayout, so the screen size, adHeight, bitmaps and frame list
        // must all be ready by now.
        this.editorView = new EditorView(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.mainLayout.addView(this.editorView, rlp);
        this.viewFlipper = (ViewFlipper) findViewById(R.id.pip_view_flipper);
        this.slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        this.slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
        this.slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        this.slideOutRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        // Opens with the frame page shown and its button highlighted.
        showToolPage(0);
        this.frameListLayout = (LinearLayout) findViewById(R.id.ll_frame_sp);
        this.adManager.loadBanner(this, this.frameListLayout, 1, AdPreferences.getBannerId(this.appContext));
        this.adManager.loadInterstitial(this.appContext, AdPreferences.getInterstitialId(this.appContext));
        this.stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
        this.stickerContainer.bringToFront();
        this.stickerContainer.setOnHierarchyChangeListener(new StickerHierarchyListener());
        this.viewFlipper.bringToFront();
        findViewById(R.id.rlt_pip_decoration_line).bringToFront();
        final View footerView = findViewById(R.id.pip_footer);
        // The footer's height is only known after the first layout. The listener removes itself so
        // footerViewHeight is captured once. The removal method was renamed in API 16.
        footerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    footerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    footerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                FrameActivity.this.footerViewHeight = footerView.getHeight();
            }
        });
        footerView.bringToFront();
        findViewById(R.id.pip_header).bringToFront();
        findViewById(R.id.rlt_collage_decoration).bringToFront();
        findViewById(this.textContainerId).bringToFront();
        this.textStickerHelper = new TextStickerHelper();
        findViewById(this.stickerContainerId).bringToFront();
        this.stickerManager = new StickerManager();
        // Decorations are rebuilt into the container only after a recreation.
        if (savedInstanceState != null) {
            if (this.textStickerHelper != null) {
                this.textStickerHelper.restoreTextFragments(this.hostActivity, this.stickerContainer, this.textContainerId);
            }
            if (this.stickerManager != null) {
                this.stickerManager.restoreStickers(this.hostActivity, this.stickerContainer);
            }
        }
        ((SeekBar) findViewById(R.id.skb_pip_foreground)).setOnSeekBarChangeListener(this.seekBarListener);
        ((SeekBar) findViewById(R.id.skb_pip_background)).setOnSeekBarChangeListener(this.seekBarListener);
        ((SeekBar) findViewById(R.id.pip_blur_seek_bar)).setOnSeekBarChangeListener(this.seekBarListener);
        this.blurValueText = (TextView) findViewById(R.id.pip_blur_text_view);
        this.effectData = new EffectData();
        // The effect fragment is added hidden now, so showEffectPanel can show it at once later.
        showEffectFragment();
        this.stickerEditLayout = (FrameLayout) findViewById(R.id.fl_sticker_edit);
        this.eraserLayout = (FrameLayout) findViewById(R.id.fl_eraser_sticker);
        this.stickerOptionLayout = (LinearLayout) findViewById(R.id.ll_sticker_edit_option);
        this.eraserOptionLayout = (LinearLayout) findViewById(R.id.ll_sticker_edit_eraser);
        this.transparentLayout = (LinearLayout) findViewById(R.id.ll_sticker_edit_transparent);
        this.opacitySeekBar = (SeekBar) findViewById(R.id.seekbar_sticker_opacity);
        this.opacitySeekBar.setOnSeekBarChangeListener(this.seekBarListener);
    }

    /**
     * All four bitmaps are recycled and cleared. backgroundBitmap may be the same object as
     * sourceBitmap from onCreate.
     */
    @Override
    public void onDestroy() {
        if (this.backgroundBitmap != null) {
            this.backgroundBitmap.recycle();
        }
        this.backgroundBitmap = null;
        if (this.maskBitmap != null) {
            this.maskBitmap.recycle();
        }
        this.maskBitmap = null;
        if (this.frameImage != null) {
            this.frameImage.recycle();
        }
        this.frameImage = null;
        if (this.sourceBitmap != null) {
            this.sourceBitmap.recycle();
        }
        this.sourceBitmap = null;
        if (this.adManager != null) {
            this.adManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * The eraser buttons need an active eraserView, and the transparency button needs a selected
     * stickerView.
     */
    public void onEditStickerBtnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_eraser_redo:
                this.eraserView.redo();
                return;
            case R.id.btn_eraser_sticker_done:
                finishStickerEdit(true);
                return;
            case R.id.btn_eraser_undo:
                this.eraserView.undo();
                return;
            case R.id.btn_sticker_eraser:
                startEraser();
                return;
            case R.id.btn_sticker_eraser_hardness:
                // The hardness and size dialogs open at the eraser's current values and apply each
                // change live.
                EraserDialog.show(this, EraserDialog.EraserMode.HARDNESS, (int) this.eraserView.getBlurRadius(), new EraserDialog.EraserValueListener() {
                    @Override
                    public void onValueChanged(int value) {
                        FrameActivity.this.eraserView.setBlurRadius(value);
                    }
                });
                return;
            case R.id.btn_sticker_eraser_size:
                EraserDialog.show(this, EraserDialog.EraserMode.SIZE, (int) this.eraserView.getStrokeWidth(), new EraserDialog.EraserValueListener() {
                    @Override
                    public void onValueChanged(int value) {
                        FrameActivity.this.eraserView.setStrokeWidth(value);
                    }
                });
                return;
            case R.id.btn_sticker_transparent:
                this.stickerOptionLayout.setVisibility(View.GONE);
                this.transparentLayout.setVisibility(View.VISIBLE);
                this.opacitySeekBar.setProgress(this.stickerView.getBitmapAlpha());
                return;
            case R.id.btn_transparent_sticker_done:
                this.stickerOptionLayout.setVisibility(View.VISIBLE);
                this.transparentLayout.setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }

    @Override
    public void onPause() {
        // The ads are paused before the activity pauses and resumed after it resumes.
        if (this.adManager != null) {
            this.adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant result goes to SaveHelper, which handles the permission-gated save.
        SaveHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoration can run with missing helpers or container, so they are created here before
        // the text state is restored.
        if (this.textStickerHelper == null) {
            this.textStickerHelper = new TextStickerHelper();
        }
        if (this.stickerManager == null) {
            this.stickerManager = new StickerManager();
        }
        if (this.stickerContainer == null) {
            this.stickerContainer = (FrameLayout) findViewById(R.id.sticker_view_container);
            this.stickerContainer.bringToFront();
        }
        if (this.textStickerHelper != null) {
            this.textStickerHelper.restoreInstanceState(this.hostActivity, savedInstanceState, this.stickerContainer, this.textContainerId, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adManager != null) {
            this.adManager.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Text decorations are written before the framework saves its own state.
        if (this.textStickerHelper != null) {
            this.textStickerHelper.saveInstanceState(outState, this.stickerContainer, null);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The sticker's own bitmap is hidden with alpha 0 while EraserView draws and edits it. Undo
     * and redo start disabled until eraserListener enables them.
     */
    public final void startEraser() {
        this.eraserView = new EraserView(this, this.stickerView);
        this.eraserView.setUndoRedoStageChangeListener(this.eraserListener);
        this.eraserLayout.addView(this.eraserView);
        this.stickerView.setBitmapAlpha(0);
        this.eraserOptionLayout.setVisibility(View.VISIBLE);
        this.stickerOptionLayout.setVisibility(View.GONE);
        findViewById(R.id.btn_eraser_undo).setEnabled(false);
        findViewById(R.id.btn_eraser_redo).setEnabled(false);
    }

    /**
     * Negative ids become 0, and ids past the end become the last item. Example: 50 with 20 items
     * selects 19. Frame 0 keeps the previous frameImage and maskBitmap, which the layout still
     * reads. Other frames recycle the old images before decoding the new ones.
     */
    public final void selectFrame(int frameid) {
        if (frameid < 0) {
            frameid = 0;
        }
        if (frameid == 0) {
            this.selectedFrame = frameid;
            if (this.editorView != null) {
                this.editorView.resetLayout();
                this.editorView.invalidate();
            }
            return;
        }
        if (frameid > this.frameItems.size() - 1) {
            this.selectedFrame = this.frameItems.size() - 1;
        } else {
            this.selectedFrame = frameid;
        }
        if (this.frameImage != null) {
            this.frameImage.recycle();
        }
        this.frameImage = BitmapFactory.decodeResource(getResources(), this.frameItems.get(this.selectedFrame).frameResId);
        if (this.maskBitmap != null) {
            this.maskBitmap.recycle();
        }
        this.maskBitmap = decodeMask(this.frameItems.get(this.selectedFrame).maskResId);
        if (this.editorView != null) {
            this.editorView.resetLayout();
            this.editorView.invalidate();
        }
        ImageUtil.trackFrameSelection(this.appContext);
    }

    /**
     * offsetMatrix is reset to identity on every call, so the result equals imageMatrix. It is the
     * shared combinedMatrix, which the next call overwrites.
     */
    public Matrix getTransformMatrix() {
        this.combinedMatrix.reset();
        this.offsetMatrix.reset();
        this.combinedMatrix.set(this.imageMatrix);
        this.combinedMatrix.postConcat(this.offsetMatrix);
        return this.combinedMatrix;
    }

    public final void loadFrameItems() {
        // Copies FrameItems.ITEMS in order; index 0 is the entry that selectFrame treats as no
        // frame.
        for (FrameItem item : FrameItems.ITEMS) {
            this.frameItems.add(item);
        }
    }
}
