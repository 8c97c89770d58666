/*
 * Runs an image-editing panel as a support Fragment: four horizontal lists pick a filter, an
 * effect, a texture and an overlay, one seek bar sets any of nine adjustments, and a child
 * TiltShiftFragment edits tilt-shift. Each change is written into effectSettings, and startRender
 * runs a RenderTask that copies sourceBitmap on a worker thread. It then applies the styled
 * 0.4-scale layer, tilt-shift, filter, colour grading, grain and bitmap layers, and hands the
 * result to bitmapListener as renderedBitmap. defaultEffectSettings keeps the parameters from the
 * last toolbar click or confirm so that cancelling can restore them. The static pixel effects rest
 * on mapColors, remap and drawTransformed. onActivityCreated must run before the controls are
 * used, and setSourceBitmap and setBitmapListener must be called before the first render finishes.
 */
package app.effects.adjust;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import camera3d.water.effect.R;

import com.bramerel.collage.musically.grid.lightfilter.LightFilterHelper;
import com.bramerel.collage.musically.grid.squareartlibrary.CustomSeekBarHint;

import app.effects.tiltshift.TiltShiftFragment;
import app.effects.tiltshift.TiltShiftParams;
import app.effects.tiltshift.TiltShiftRenderer;
import com.collage.frame.editor.common.helper.AsyncTaskBase;

public class EffectFragment extends Fragment {

    /**
     * Colour-matrix paints that initFilters fills (sepiaFilter too); onActivityCreated calls it,
     * so applyGrayscale and applySepia draw with a null paint until then. Both are static, so
     * every instance shares them.
     */
    public static Paint grayscaleFilter;
    /**
     * When true, onCreate initializes EffectCatalog with the activity before anything reads its
     * resource tables.
     */
    public static boolean loadCatalogOnCreate;
    public static Paint sepiaFilter;
    /**
     * Parameters being edited now. The seek bar, the adapter value listeners and the toolbar write
     * here, and RenderTask reads it on its worker thread. onActivityCreated restores it from saved
     * state or arguments, or creates a new EffectData.
     */
    public EffectData effectSettings;
    public SeekBar seekBar;
    public LinearLayout.LayoutParams hintLayoutParams;
    /**
     * Loaded in onActivityCreated; showControlPage pairs an in and an out animation so the flipper
     * slides in the direction of the new page.
     */
    public Animation slideInLeft, slideOutLeft, slideInRight, slideOutRight;
    /**
     * The unedited image. Every render starts from a fresh copy of it, so it is never drawn into
     * by RenderTask; set it through setSourceBitmap or replaceSourceBitmap.
     */
    public Bitmap sourceBitmap;
    /**
     * Filled lazily by updateAdjustmentLabel and indexed by page id, so the label for page 5 is
     * the temperature button and page 6 the contrast button.
     */
    public Button[] buttons;
    public TextView seekHint;
    public EffectAdapter textureAdapter;
    /**
     * Child fragment under the tag "my_tilt_fragment", created on the first tilt-shift click and
     * only shown again afterwards.
     */
    public TiltShiftFragment tiltShiftFragment;
    /**
     * Control pages: children 0 to 3 hold the four lists, child 4 the seek bar shared by every
     * adjustment, and child 5 the tilt-shift container.
     */
    public ViewFlipper controlFlipper;
    /**
     * Child 0 is an open control panel and child 1 the closed state; dismissPanel and
     * handleBackPressed test for child 0.
     */
    public ViewSwitcher viewSwitcher;
    public boolean showNavigation;
    public ProgressDialog progressDialog;
    public Activity activity;
    public TextView adjustmentLabel;
    /**
     * Four figures from measureHistogram, in the order autoSetParameters reads them; null until
     * the first auto-set and cleared by replaceSourceBitmap.
     */
    public float[] histogram;
    public int sourceHeight;
    /**
     * Receives each finished render on the UI thread; onPostExecute calls it without a null check,
     * so it must be set before a render completes.
     */
    public BitmapReadyListener bitmapListener;
    /**
     * A blurred copy of sourceBitmap that tilt-shift draws as its out-of-focus layer; built once
     * by ensureBlurredPreview and kept until replaced or recycled.
     */
    public Bitmap previewBitmap;
    public int sourceWidth;
    public BitmapUtil blurHelper;
    public EffectAdapter effectAdapter;
    public View autoSetButton;
    public EffectCatalog.OnPremiumRequiredListener premiumHandler;
    public Context context;
    public EffectCatalog.OnResourcesReadyListener resourcesCallback;
    public EffectAdapter filterAdapter;
    /**
     * The last published render. The tilt-shift screen draws onto it, and it is swapped for each
     * new RenderTask output.
     */
    public Bitmap renderedBitmap;
    public EffectCatalog.OnViewCreatedListener viewCreatedCallback;
    /**
     * At most one task runs at a time; startRender checks its status before starting another.
     */
    public RenderTask renderTask;
    public LightFilterHelper lightFilterHelper;
    public EffectFragment2.OnPanelListener panelListener;
    public EffectFragment2.OnEffectSelectedListener effectSelectedListener;
    /**
     * True from onPreExecute until onPostExecute or the end of doInBackground.
     */
    public boolean rendering;
    public EffectAdapter overlayAdapter;
    /**
     * When set, it replaces EffectSelectListener on the effect list, is told of restored
     * selections, and stops drawTextureLayer from running in renders.
     */
    public EffectAdapter.OnItemSelectedListener adjustmentListener = null;
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener ();
    /**
     * Snapshot of effectSettings taken on each toolbar click except cancel, and on applyChanges;
     * loadCurrentParameters copies it back.
     */
    public EffectData defaultEffectSettings = new EffectData ();
    /**
     * Must match the four figures measureHistogram fills and autoSetParameters reads.
     */
    public int histogramSize = 4;
    /**
     * Reused by SeekBarListener on every progress change to measure the hint text without
     * allocating.
     */
    public Rect textBounds = new Rect ();
    /**
     * Page that onActivityCreated opens; selectEffect records it before the view exists.
     */
    public int currentEffect = 0;
    /**
     * True until the end of onActivityCreated, so the first showControlPage does not report a
     * selection to effectSelectedListener.
     */
    public boolean initializing = true;
    public int thumbnailSize = 1000;

    /**
     * For a pixel midway along the left edge, distance2 is 0.5, so the factor is 1 − 0.8·0.5 =
     * 0.6; alpha is kept by scale.
     */
    public static void applyVignette (Bitmap image) {
        int w = image.getWidth (), h = image.getHeight ();
        // Darkens with the square of the distance from the centre, down to 20% in the corners.
        mapColors (image, (x, y, c) -> scale (c, 1 - 0.8f * distance2 (x, y, w, h)));
    }

    /**
     * Screen never darkens, so dark regions stay as they are. The blur strength is max(2,
     * width/40), 20 for an 800 px wide image, and the image must be mutable for the Canvas.
     */
    public static void applyGlow (Bitmap image) {
        // A blurred copy screened over the image makes its bright parts glow.
        Bitmap blurred = new BitmapUtil ().blur (null, image, Math.max (2, image.getWidth () / 40));
        Paint paint = new Paint ();
        paint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SCREEN));
        new Canvas (image).drawBitmap (blurred, 0, 0, paint);
        blurred.recycle ();
    }

    /**
     * The mask keeps the top two bits of each channel and the OR centres the level, so levels are
     * 0x20, 0x60, 0xA0 and 0xE0: a channel of 0x9A becomes 0x80 | 0x20 = 0xA0. Alpha is kept.
     */
    public static void applyPosterize (Bitmap image) {
        // Four levels per channel.
        mapColors (image, (x, y, c) -> c & 0xFFC0C0C0 | 0x00202020);
    }

    /**
     * XOR flips the three colour bytes and leaves alpha: 0xFF102030 becomes 0xFFEFDFCF.
     */
    public static void applyInvert (Bitmap image) {
        mapColors (image, (x, y, c) -> c ^ 0x00FFFFFF);
    }

    /**
     * src is read before mapColors writes, so every pixel compares with its neighbour's original
     * value. The top row and left column clamp to themselves, which gives plain 128. Example: luma
     * 100 against a neighbour of 80 gives 128 + 2·20 = 168.
     */
    public static void applyEmboss (Bitmap image) {
        // The brightness step from the upper-left neighbour, on middle grey.
        final int[] src = pixels (image);
        final int w = image.getWidth ();
        mapColors (image, (x, y, c) -> gray (c, 128 + 2 * (luma (c) - luma (src[Math.max (y - 1, 0) * w + Math.max (x - 1, 0)]))));
    }

    /**
     * Compares each pixel with its right and lower neighbours from the untouched snapshot; the
     * last column and row compare with themselves. Differences of 10 and 20 give 255 − 3·30 = 165.
     */
    public static void applySketch (Bitmap image) {
        // Dark lines where the brightness changes, on white paper.
        final int[] src = pixels (image);
        final int w = image.getWidth (), h = image.getHeight ();
        mapColors (image, (x, y, c) -> gray (c, 255 - 3 * (Math.abs (luma (src[y * w + Math.min (x + 1, w - 1)]) - luma (c))
                + Math.abs (luma (src[Math.min (y + 1, h - 1) * w + x]) - luma (c)))));
    }

    /**
     * Inside the disk each pixel samples at 1/1.6 = 0.625 of its offset, and outside it samples
     * itself, so the disk's rim is a hard step. For a 1000×800 image r is 320.
     */
    public static void applyLens (Bitmap image) {
        // Magnifies a disk at the centre, of radius 0.4 of the shorter side, by 1.6.
        final float r = Math.min (image.getWidth (), image.getHeight ()) * 0.4f;
        remap (image, (dx, dy, d, out) -> {
            float f = d < r ? 0.625f : 1;
            out[0] = dx * f;
            out[1] = dy * f;
        });
    }

    /**
     * The weight min(1, 2·distance2) is 0 at the centre and reaches 1 once distance2 is 0.5, as at
     * the middle of each side, so the corners are fully blurred. The blur strength is max(2,
     * width/30).
     */
    public static void applyBlurEdges (Bitmap image) {
        // A blurred copy shows more the farther a pixel lies from the centre.
        final int w = image.getWidth (), h = image.getHeight ();
        Bitmap blurred = new BitmapUtil ().blur (null, image, Math.max (2, w / 30));
        final int[] soft = pixels (blurred);
        blurred.recycle ();
        mapColors (image, (x, y, c) -> mix (c, soft[y * w + x], Math.min (1, 2 * distance2 (x, y, w, h))));
    }

    /**
     * The fixed seed gives the same noise every render of the same image. Each pixel gets one
     * offset in −40..40, added to all three channels alike.
     */
    public static void applyNoise (Bitmap image) {
        final java.util.Random random = new java.util.Random (7);
        mapColors (image, (x, y, c) -> add (c, random.nextInt (81) - 40));
    }

    /**
     * Draws the bitmap through sepiaFilter into its own canvas, so it changes in place and must be
     * mutable.
     */
    public static void applySepia (Bitmap image) {
        new Canvas (image).drawBitmap (image, 0, 0, sepiaFilter);
    }

    public static Bitmap getSourceBitmap (EffectFragment instance) {
        return instance.sourceBitmap;
    }

    /**
     * The list index picks one of 33 built-in effects; RenderTask calls this only with
     * filterSelection up to 33.
     */
    public static void applyEffectByIndex (int index, Bitmap image) {
        // indices from 34 on are handled by LightFilterHelper
        if (index >= 34)
            index = 0;
        // Index 1 runs case 0. Index 0, and any index folded to 0 above, becomes −1 and returns
        // unchanged, as does every call on API level 7.
        index -= 1;
        if (Build.VERSION.SDK_INT == 7 || index == -1) {
            return;
        }
        if (index == 0) {
            applyGrayscale (image);
        } else if (index == 1) {
            applySepia (image);
        } else if (index == 2) {
            applyGlow (image);
        } else if (index == 3) {
            applyCrossHatch (image);
        } else if (index == 4) {
            applyFade (image);
        } else if (index == 5) {
            applyBlurEdges (image);
        } else if (index == 6) {
            applyNoise (image);
        } else if (index == 7) {
            applyVignette (image);
        } else if (index == 8) {
            applyPixelate (image);
        } else if (index == 9) {
            applyChromatic (image);
        } else if (index == 10) {
            applyHalftone (image);
        } else if (index == 11) {
            applyDuotone (image);
        } else if (index == 12) {
            applyPosterize (image);
        } else if (index == 13) {
            applyInvert (image);
        } else if (index == 14) {
            applyEmboss (image);
        } else if (index == 15) {
            applySketch (image);
        } else if (index == 16) {
            applyRipple (image);
        } else if (index == 17) {
            applyShake (image);
        } else if (index == 18) {
            applyTwirl (image);
        } else if (index == 19) {
            applyFlip (image);
        } else if (index == 20) {
            applyTilt (image);
        } else if (index == 21) {
            applyColorShift (image);
        } else if (index == 22) {
            applySwirl (image);
        } else if (index == 23) {
            applyMirror (image);
        } else if (index == 24) {
            applyDistort (image);
        } else if (index == 25) {
            applyStretch (image);
        } else if (index == 26) {
            applyShear (image);
        } else if (index == 27) {
            applyLens (image);
        } else if (index == 28) {
            applyFisheye (image);
        } else if (index == 29) {
            applyZoom (image);
        } else if (index == 30) {
            applyRotate (image);
        } else if (index == 31) {
            applyWave (image);
        } else if (index == 32) {
            applyBulge (image);
        }
    }

    /**
     * Colour styles by index, cycling: warm, cool, faded green, rose, then stronger versions of
     * each. Style 0 leaves the image as it is.
     */
    public static void applyLevels (Bitmap source, int colorStyle) {
        // Zero and negative styles return before anything is allocated.
        if (colorStyle <= 0)
            return;
        float[][] styles = {{1.15f, 1.0f, 0.8f}, {0.85f, 1.0f, 1.2f}, {0.9f, 1.1f, 0.85f}, {1.2f, 0.9f, 1.05f}};
        float[] style = styles[(colorStyle - 1) % styles.length];
        // Integer division raises the strength by 0.5 for each full cycle of four. Example: style
        // 6 uses entry (6 − 1) % 4 = 1, the cool one, with k = 1 + 1·0.5 = 1.5, so red scales by 1
        // − 0.15·1.5 = 0.775 and blue by 1.3.
        float k = 1 + (colorStyle - 1) / styles.length * 0.5f;
        ColorMatrix cm = new ColorMatrix ();
        cm.setScale (1 + (style[0] - 1) * k, 1 + (style[1] - 1) * k, 1 + (style[2] - 1) * k, 1);
        Paint paint = new Paint ();
        paint.setColorFilter (new ColorMatrixColorFilter (cm));
        // The image is drawn from a copy because it is both source and target; the matrix scales
        // red, green and blue and leaves alpha.
        new Canvas (source).drawBitmap (source.copy (Bitmap.Config.ARGB_8888, false), 0, 0, paint);
    }

    /**
     * Adds grain only; callers pass 18 as the strength and the stored filter strength as the
     * limit.
     */
    public static void applyFilterStrength (Bitmap source, int strength, float limit) {
        applyGrain (source, strength, limit);
    }

    /**
     * Passes every argument through unchanged to applyColorGrade.
     */
    public static void applyAdjustments (Bitmap bitmap, int temperature, int tint, int brightness,
            float saturation, int contrast, float softness, float balance) {
        applyColorGrade (bitmap, temperature, tint, brightness, saturation, contrast, softness, balance);
    }

    /**
     * Fills the figures autoSetParameters reads: mean saturation, the spread of brightness (twice
     * its standard deviation), mean brightness, each 0..1, and the ratio of red to blue, neutral at
     * 1. The ratio is taken with one added to both sums so that it stays above 0.
     */
    public static void measureHistogram (Bitmap bitmap, float[] figures) {
        int[] colors = pixels (bitmap);
        double saturation = 0, sum = 0, squares = 0, red = 0, blue = 0;
        for (int c : colors) {
            int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
            int max = Math.max (r, Math.max (g, b)), min = Math.min (r, Math.min (g, b));
            // Saturation per pixel is (max − min)/max, so greys give 0 and pure colours 1; black
            // is counted as 0 to avoid dividing by zero.
            saturation += max == 0 ? 0 : (max - min) / (double) max;
            double l = luma (c) / 255.0;
            sum += l;
            squares += l * l;
            red += r;
            blue += b;
        }
        // n is at least 1, so an empty bitmap gives zeros for the first three figures and (0 +
        // 1)/(0 + 1) = 1 for the ratio.
        int n = Math.max (1, colors.length);
        double mean = sum / n;
        figures[0] = (float) (saturation / n);
        // Variance is E[l²] − mean², floored at 0 against rounding. Half black and half white
        // gives mean 0.5, variance 0.25, standard deviation 0.5, and a spread of 1.
        figures[1] = (float) Math.min (1, 2 * Math.sqrt (Math.max (0, squares / n - mean * mean)));
        figures[2] = (float) mean;
        figures[3] = (float) ((red + 1) / (blue + 1));
    }

    /**
     * Passes its arguments through unchanged to combineBitmaps.
     */
    public static Bitmap blendBitmaps (Bitmap overlay, Bitmap destination, int blend) {
        return combineBitmaps (overlay, destination, blend);
    }

    /**
     * Adds grain: brightness noise of up to strength·grainStrength·2 levels, the same for one input.
     */
    public static void applyGrain (Bitmap image, int strength, float grainStrength) {
        final java.util.Random random = new java.util.Random (11);
        // The amount is at least 1 even when grainStrength is 0. Example: strength 18 and
        // grainStrength 0.1 give round(3.6) = 4, so noise runs from −4 to 4.
        final int amount = Math.max (1, Math.round (strength * grainStrength * 2));
        mapColors (image, (x, y, c) -> add (c, random.nextInt (2 * amount + 1) - amount));
    }

    /**
     * Applies the adjustments as EffectData derives them: temperature and tint (colour casts),
     * brightness, the saturation factor, contrast, softness the blur (below 0, from Sharpen or a
     * low Blur, it sharpens) and the balance of highlights against shadows.
     */
    public static void applyColorGrade (Bitmap image, int temperature, int tint,
            int brightness, float saturation, int contrast,
            float softness, float balance) {
        if (softness != 0) {
            int w = image.getWidth ();
            // The blur strength grows with the magnitude of softness: 0.5 or −0.5 gives 1 +
            // round(3) = 4.
            Bitmap blurred = new BitmapUtil ().blur (null, image, 1 + Math.round (Math.abs (softness) * 6));
            final int[] soft = pixels (blurred);
            blurred.recycle ();
            // Blurring mixes the blurred copy in; sharpening pushes away from it.
            final float amount = softness > 0 ? softness : 2 * softness;
            // mix with a negative t moves away from the blurred colour: softness −0.5 gives t =
            // −1, so each channel becomes 2·c − soft, which sharpens edges.
            mapColors (image, (x, y, c) -> mix (c, soft[y * w + x], amount));
        }
        // Contrast 30 gives 1.5, stretching values away from 128; contrast −60 gives 0, flattening
        // every channel to 128 before the shift.
        final float contrastFactor = 1 + contrast / 60f;
        mapColors (image, (x, y, c) -> {
            float l = luma (c);
            // Brightness adds twice its value; balance adds up to ±30 by luma. Example: brightness
            // 10 and balance 1 add 20 + 30 = 50 to a white pixel and 20 − 30 = −10 to a black one.
            float shift = brightness * 2 + balance * 60 * (l / 255f - 0.5f);
            float[] rgb = {(c >> 16) & 255, (c >> 8) & 255, c & 255};
            for (int k = 0; k < 3; k++) {
                // Saturation moves each channel from the pixel's luma: 0 gives grey, 1 leaves it,
                // and 2 doubles its distance from grey.
                float v = l + (rgb[k] - l) * saturation;
                rgb[k] = (v - 128) * contrastFactor + 128 + shift;
            }
            // Temperature warms by raising red and lowering blue by 0.8 per unit; tint then lowers
            // green by 0.8 per unit.
            rgb[0] += temperature * 0.8f;
            rgb[2] -= temperature * 0.8f;
            rgb[1] -= tint * 0.8f;
            // Alpha is kept and each channel is clamped to 0..255, truncating fractions.
            return c & 0xFF000000 | clamp (rgb[0]) << 16 | clamp (rgb[1]) << 8 | clamp (rgb[2]);
        });
    }

    /**
     * Static route for the anonymous tilt-shift listener back to removeTiltShift.
     */
    public static void removeTiltShiftFragment (EffectFragment instance) {
        instance.removeTiltShift ();
    }

    /**
     * Blends overlay, stretched to its size, into destination: blend 0 overlays, 2 draws it plainly
     * and any other screens, as drawBlendLayer does. Returns destination.
     */
    public static Bitmap combineBitmaps (Bitmap overlay, Bitmap destination, int blend) {
        Paint paint = new Paint (Paint.FILTER_BITMAP_FLAG);
        if (blend != 2)
            paint.setXfermode (new PorterDuffXfermode (blend == 0 ? PorterDuff.Mode.OVERLAY : PorterDuff.Mode.SCREEN));
        // A null source rectangle takes all of overlay and stretches it to the whole destination,
        // so differing sizes and aspect ratios are both accepted.
        new Canvas (destination).drawBitmap (overlay, null, new Rect (0, 0, destination.getWidth (), destination.getHeight ()), paint);
        return destination;
    }

    /**
     * Receives a pixel's position and ARGB colour and returns its replacement; it sees only that
     * pixel's current colour.
     */
    public interface ColorOp {
        int apply (int x, int y, int color);
    }

    /** Gives the source point's offset from the centre for an offset dx, dy at distance d. */
    public interface Mapper {
        void map (float dx, float dy, float d, float[] out);
    }

    /**
     * Row-major, with index y·width + x; the array is new, so ops can read it as a snapshot while
     * the bitmap is rewritten.
     */
    public static int[] pixels (Bitmap image) {
        int[] colors = new int[image.getWidth () * image.getHeight ()];
        image.getPixels (colors, 0, image.getWidth (), 0, 0, image.getWidth (), image.getHeight ());
        return colors;
    }

    /** Replaces each pixel by op's answer, row by row from the top left. */
    public static void mapColors (Bitmap image, ColorOp op) {
        int w = image.getWidth (), h = image.getHeight ();
        // Every pixel is computed before the single setPixels at the end, so the bitmap must be
        // mutable and ops that need neighbours take their own snapshot first.
        int[] colors = pixels (image);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                colors[y * w + x] = op.apply (x, y, colors[y * w + x]);
        image.setPixels (colors, 0, w, 0, 0, w, h);
    }

    /** Moves pixels: each takes the colour at the source point that mapper gives, clamped to the image. */
    public static void remap (Bitmap image, Mapper mapper) {
        final int[] src = pixels (image);
        final int w = image.getWidth (), h = image.getHeight ();
        // Offsets are measured from the exact centre, which lies between pixels when a side is
        // even.
        final float cx = w / 2f, cy = h / 2f;
        // out is shared by every call, so each mapper must write both entries every time.
        final float[] out = new float[2];
        mapColors (image, (x, y, c) -> {
            float dx = x - cx, dy = y - cy;
            mapper.map (dx, dy, (float) Math.hypot (dx, dy), out);
            // Example: width 100 puts cx at 50; x = 10 gives dx = −40, applyLens inside its disk
            // returns −25, and sx = round(25) = 25. Points outside are clamped to the nearest edge
            // pixel.
            int sx = Math.min (Math.max (Math.round (cx + out[0]), 0), w - 1);
            int sy = Math.min (Math.max (Math.round (cy + out[1]), 0), h - 1);
            return src[sy * w + sx];
        });
    }

    /** Redraws the image scaled, turned and skewed about its centre. */
    public static void drawTransformed (Bitmap image, Matrix matrix, float sx, float sy, float degrees, float skewX) {
        float cx = image.getWidth () / 2f, cy = image.getHeight () / 2f;
        // The matrix argument is overwritten: setScale discards what it held, then the rotation
        // and skew are added after the scaling, all about the centre.
        matrix.setScale (sx, sy, cx, cy);
        matrix.postRotate (degrees, cx, cy);
        matrix.postSkew (skewX, 0, cx, cy);
        // Drawing from a copy and erasing first leaves any area the transformed image no longer
        // covers transparent.
        Bitmap copy = image.copy (Bitmap.Config.ARGB_8888, false);
        image.eraseColor (0);
        new Canvas (image).drawBitmap (copy, matrix, new Paint (Paint.FILTER_BITMAP_FLAG));
        copy.recycle ();
    }

    /**
     * Rotates the offset by angle radians: an angle of π/2 turns (1, 0) into (0, 1).
     */
    public static void turn (float dx, float dy, float angle, float[] out) {
        float cos = (float) Math.cos (angle), sin = (float) Math.sin (angle);
        out[0] = dx * cos - dy * sin;
        out[1] = dx * sin + dy * cos;
    }

    /**
     * Integer weights per thousand: white gives 255 and pure red 255·299/1000 = 76.
     */
    public static int luma (int c) {
        return (((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000;
    }

    /**
     * Truncates toward zero within range, so 12.9 becomes 12; NaN passes both tests and casts to
     * 0.
     */
    public static int clamp (float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    /**
     * Sets all three channels to v clamped to 0..255 and keeps c's alpha.
     */
    public static int gray (int c, int v) {
        v = clamp (v);
        return c & 0xFF000000 | v << 16 | v << 8 | v;
    }

    /**
     * Adds d to each channel with clamping, keeping alpha: 250 + 10 gives 255.
     */
    public static int add (int c, int d) {
        return c & 0xFF000000 | clamp (((c >> 16) & 255) + d) << 16 | clamp (((c >> 8) & 255) + d) << 8 | clamp ((c & 255) + d);
    }

    /**
     * Multiplies each channel by f with clamping and truncation, keeping alpha.
     */
    public static int scale (int c, float f) {
        return c & 0xFF000000 | clamp (((c >> 16) & 255) * f) << 16 | clamp (((c >> 8) & 255) * f) << 8 | clamp ((c & 255) * f);
    }

    /** a moved toward b by t; t above 1 or below 0 pushes past either. */
    public static int mix (int a, int b, float t) {
        int result = a & 0xFF000000;
        // Walks blue, green and red at shifts 0, 8 and 16; alpha always comes from a. Example: a
        // channel 100, b 200, t 0.35 gives 135.
        for (int shift = 0; shift < 24; shift += 8)
            result |= clamp (((a >> shift) & 255) + (((b >> shift) & 255) - ((a >> shift) & 255)) * t) << shift;
        return result;
    }

    /** The squared distance from the centre, 0 there and 1 in the corners. */
    public static float distance2 (int x, int y, int w, int h) {
        // Each axis is scaled to −1..1 before halving, so a side's midpoint gives 0.5 whatever the
        // aspect ratio.
        float dx = (x - w / 2f) / (w / 2f), dy = (y - h / 2f) / (h / 2f);
        return (dx * dx + dy * dy) / 2;
    }

    public static void applyCrossHatch (Bitmap bitmap) {
        // Dark lines in one direction below 3/4 brightness, crossing ones below 1/2, more below 1/4.
        mapColors (bitmap, (x, y, c) -> {
            int l = luma (c);
            // Adding 4096 keeps the dividend non-negative while y − x stays below 4096, since
            // Java's % keeps the dividend's sign. Luma 100 draws the first two sets of lines; luma
            // 50 draws all three.
            boolean line = l < 192 && (x + y) % 8 == 0 || l < 128 && (x - y + 4096) % 8 == 0
                    || l < 64 && (x + y) % 8 == 4;
            return gray (c, line ? 0 : 255);
        });
    }

    public static void applyFade (Bitmap bitmap) {
        // Lifts the blacks and dulls the colours toward grey.
        mapColors (bitmap, (x, y, c) -> mix (c, 0xFFA0A0A0, 0.35f));
    }

    public static void applyDuotone (Bitmap bitmap) {
        // Dark tones navy, light tones orange.
        mapColors (bitmap, (x, y, c) -> mix (0xFF1A237E, 0xFFFFA726, luma (c) / 255f) & 0x00FFFFFF | c & 0xFF000000);
    }

    public static void applyHalftone (Bitmap bitmap) {
        // Black dots on white in 8 px cells, larger where it is darker.
        final int[] src = pixels (bitmap);
        final int w = bitmap.getWidth (), h = bitmap.getHeight ();
        mapColors (bitmap, (x, y, c) -> {
            // Each 8 px cell reads the colour at its centre, clamped inside the image for the last
            // partial cells.
            int cx = Math.min (x / 8 * 8 + 4, w - 1), cy = Math.min (y / 8 * 8 + 4, h - 1);
            // A black centre gives r = 5.6, a dot nearly as wide as the cell; a white one gives 0,
            // leaving the cell white.
            float r = (255 - luma (src[cy * w + cx])) / 255f * 5.6f;
            return gray (c, (x - cx) * (x - cx) + (y - cy) * (y - cy) < r * r ? 0 : 255);
        });
    }

    public static void applyPixelate (Bitmap bitmap) {
        // Blocks of a 40th of the longer side take the colour at their centre.
        final int[] src = pixels (bitmap);
        // Example: 1200×800 gives size 30, so each block takes the pixel 15 px into it on each
        // axis, clamped for the last partial blocks.
        final int w = bitmap.getWidth (), h = bitmap.getHeight (), size = Math.max (2, Math.max (w, h) / 40);
        mapColors (bitmap, (x, y, c) -> src[Math.min (y / size * size + size / 2, h - 1) * w + Math.min (x / size * size + size / 2, w - 1)]);
    }

    public static int getBlendOpacity (int index) {
        return 0;
    }

    public static void applyChromatic (Bitmap bitmap) {
        // Red shifted left and blue right by a hundredth of the width.
        final int[] src = pixels (bitmap);
        final int w = bitmap.getWidth (), k = Math.max (2, w / 100);
        // Keeps alpha and green from the pixel itself and clamps reads at the edges; for an 800 px
        // wide image k is 8.
        mapColors (bitmap, (x, y, c) -> c & 0xFF00FF00 | src[y * w + Math.min (x + k, w - 1)] & 0x00FF0000
                | src[y * w + Math.max (x - k, 0)] & 0xFF);
    }

    /**
     * Index 2 keeps 2, which drawBlendLayer and combineBitmaps draw plainly; any other index gives
     * 1, which they screen.
     */
    public static int getBlendModeIndex (int index) {
        if (index == 2) {
            return 2;
        }
        return 1;
    }

    public static void applyGrayscale (Bitmap image) {
        // Draws through grayscaleFilter into its own canvas, so the bitmap must be mutable and
        // initFilters must have run.
        new Canvas (image).drawBitmap (image, 0, 0, grayscaleFilter);
    }

    public static void applyTwirl (Bitmap bitmap) {
        // Turns the middle most, up to 90 degrees, fading out at the shorter side's half.
        final float r = Math.min (bitmap.getWidth (), bitmap.getHeight ()) / 2f;
        // The angle is 1.57·(1 − d/r) radians, about 90 degrees at the centre, 45 at half the
        // radius and 0 from the radius outward.
        remap (bitmap, (dx, dy, d, out) -> turn (dx, dy, d < r ? 1.57f * (1 - d / r) : 0, out));
    }

    public static void applyRipple (Bitmap bitmap) {
        final float h = bitmap.getHeight ();
        remap (bitmap, (dx, dy, d, out) -> {
            // Rows shift sideways by up to h/40, 20 px for an 800 px tall image; the phase runs
            // through 37.7 radians over the height, six full waves.
            out[0] = dx + h / 40 * (float) Math.sin (dy * 12.57f / h * 3);
            out[1] = dy;
        });
    }

    public static void applyFisheye (Bitmap bitmap) {
        // Barrel distortion over the whole bitmap: the centre swells, the edges shrink.
        final float r = (float) Math.hypot (bitmap.getWidth (), bitmap.getHeight ()) / 2;
        remap (bitmap, (dx, dy, d, out) -> {
            // The source distance is d²/r, so at half the half-diagonal a point samples a quarter
            // of it, while the corners, where d equals r, stay put.
            float f = d / r;
            out[0] = dx * f;
            out[1] = dy * f;
        });
    }

    public static void applyZoom (Bitmap bitmap) {
        // Scales by 1.5 about the centre, so the outer third of each side is cut off.
        drawTransformed (bitmap, new Matrix (), 1.5f, 1.5f, 0, 0);
    }

    public static void applyRotate (Bitmap bitmap) {
        // Half a turn about the centre, which for a full image is the same as flipping both axes.
        drawTransformed (bitmap, new Matrix (), 1, 1, 180, 0);
    }

    public static void applyWave (Bitmap bitmap) {
        final float w = bitmap.getWidth ();
        remap (bitmap, (dx, dy, d, out) -> {
            out[0] = dx;
            // Columns shift up or down by up to w/30; the phase runs through 25.1 radians across
            // the width, four full waves.
            out[1] = dy + w / 30 * (float) Math.sin (dx * 12.57f / w * 2);
        });
    }

    public static void applyBulge (Bitmap bitmap) {
        // Swells a disk at the centre, as wide as the shorter side: each point inside takes the
        // colour from nearer the centre.
        final float r = Math.min (bitmap.getWidth (), bitmap.getHeight ()) / 2f;
        remap (bitmap, (dx, dy, d, out) -> {
            // The source distance is r·(d/r)^1.6, so at half the radius a point samples at about
            // 0.33 of it. The d > 0 test keeps the centre from dividing by zero.
            float f = d < r && d > 0 ? (float) Math.pow (d / r, 1.6) * r / d : 1;
            out[0] = dx * f;
            out[1] = dy * f;
        });
    }

    public static void applyShake (Bitmap bitmap) {
        // Two faint copies, shifted apart, over the bitmap.
        Bitmap copy = bitmap.copy (Bitmap.Config.ARGB_8888, false);
        Paint paint = new Paint ();
        paint.setAlpha (110);
        Canvas canvas = new Canvas (bitmap);
        // Copies are offset by max(3, width/40): 20 px right, and 20 px left and 10 down, for an
        // 800 px wide image, each at alpha 110 of 255.
        int k = Math.max (3, bitmap.getWidth () / 40);
        canvas.drawBitmap (copy, k, 0, paint);
        canvas.drawBitmap (copy, -k, k / 2f, paint);
        copy.recycle ();
    }

    public static void applyFlip (Bitmap bitmap) {
        // A scale of −1 on x about the centre mirrors left and right.
        drawTransformed (bitmap, new Matrix (), -1, 1, 0, 0);
    }

    public static void applyTilt (Bitmap bitmap) {
        // Scales by 1.2 and rotates by 8 degrees about the centre.
        drawTransformed (bitmap, new Matrix (), 1.2f, 1.2f, 8, 0);
    }

    public static void initFilters () {
        sepiaFilter = new Paint ();
        ColorMatrix cm = new ColorMatrix ();
        // Each row of five gives one output channel from red, green, blue, alpha and an offset;
        // the last two rows pass alpha through unchanged.
        cm.set (new float[]{.393f, .769f, .189f, 0, 0, .349f, .686f, .168f, 0, 0, .272f, .534f,
                .131f, 0, 0, 0, 0, 0, 1.f, 0, 0, 0, 0, 0, 1.f});
        sepiaFilter.setColorFilter (new ColorMatrixColorFilter (cm));
        grayscaleFilter = new Paint ();
        cm = new ColorMatrix ();
        // Saturation 0 makes the matrix give every channel the same weighted grey.
        cm.setSaturation (0.f);
        grayscaleFilter.setColorFilter (new ColorMatrixColorFilter (cm));
    }

    public static void applyColorShift (Bitmap bitmap) {
        // Red becomes green, green blue and blue red.
        mapColors (bitmap, (x, y, c) -> c & 0xFF000000 | (c & 0x00FFFF00) >> 8 | (c & 0xFF) << 16);
    }

    public static void applySwirl (Bitmap bitmap) {
        // Turns more the farther from the centre, up to 120 degrees at the corners.
        final float r = (float) Math.hypot (bitmap.getWidth (), bitmap.getHeight ()) / 2;
        // r is half the diagonal, so the angle reaches 2.1 radians, about 120 degrees, only at the
        // corners and grows linearly toward them.
        remap (bitmap, (dx, dy, d, out) -> turn (dx, dy, 2.1f * d / r, out));
    }

    public static void applyMirror (Bitmap bitmap) {
        // The left half mirrored onto the right.
        remap (bitmap, (dx, dy, d, out) -> {
            // Pixels right of the centre sample their mirror image on the left; the left half
            // samples itself.
            out[0] = -Math.abs (dx);
            out[1] = dy;
        });
    }

    public static void applyDistort (Bitmap bitmap) {
        final float w = bitmap.getWidth (), h = bitmap.getHeight ();
        remap (bitmap, (dx, dy, d, out) -> {
            // Horizontal offsets vary with the row and vertical ones with the column, each up to a
            // 25th of that side.
            out[0] = dx + w / 25 * (float) Math.sin (dy * 25f / h);
            out[1] = dy + h / 25 * (float) Math.cos (dx * 19f / w);
        });
    }

    public static void applyStretch (Bitmap bitmap) {
        // Widens by 1.4 about the centre, so about a seventh of the width is lost at each side.
        drawTransformed (bitmap, new Matrix (), 1.4f, 1, 0, 0);
    }

    public static void applyShear (Bitmap bitmap) {
        // Each row moves sideways by a quarter of its distance from the vertical centre.
        drawTransformed (bitmap, new Matrix (), 1, 1, 0, 0.25f);
    }

    /**
     * Writes the four values auto-set derives and resets tint to 50, then refreshAll moves the
     * seek bar, resyncs the lists and renders.
     */
    public void applyAdjustmentValues (int brightness, int saturation, int contrast, int temperature) {
        effectSettings.setBrightness (brightness);
        effectSettings.setContrast (contrast);
        effectSettings.setSaturation (saturation);
        effectSettings.setTemperature (temperature);
        effectSettings.setTint (50);
        refreshAll ();
    }

    /**
     * Does nothing while a live preview exists. The blur strength is width/2048·15, floored at 1.5
     * and truncated: width 4096 gives 30, 1024 gives 7, and 100 gives 1.
     */
    public void ensureBlurredPreview (Context context) {
        if (previewBitmap == null || previewBitmap.isRecycled ()) {
            if (blurHelper == null) {
                blurHelper = new BitmapUtil ();
            }
            float blur = (float) Math.sqrt (sourceBitmap.getWidth () * sourceBitmap.getWidth () / ((float) (2048 * 2048)));
            blur *= 15f;
            if (blur < 1.5)
                blur = 1.5f;
            previewBitmap = blurHelper.blur (context, sourceBitmap, (int) blur);
        }
    }

    public void setSourceBitmap (Bitmap bitmap) {
        // The size is cached for loadEffectBitmap's orientation test.
        sourceBitmap = bitmap;
        sourceWidth = bitmap.getWidth ();
        sourceHeight = sourceBitmap.getHeight ();
        // Dropping the rendered bitmap makes the tilt-shift screen copy the new source.
        renderedBitmap = null;
    }

    @SuppressLint ("NewApi")
    public void applyOverlayLayer (Bitmap bitmap, int index, boolean isThumbnail) {
        // Index 0 means no layer; a detached fragment has no resources to decode from.
        if (index == 0 || !isAdded ())
            return;
        Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
        PorterDuff.Mode mode;
        // With no blend mode given, the layer multiplies. Overlay needs API level 11, so older
        // levels multiply instead, and any other mode screens.
        if (EffectCatalog.blendModes[index] != EffectCatalog.BLEND_NONE) {
            if (EffectCatalog.blendModes[index] == EffectCatalog.BLEND_OVERLAY && Build.VERSION.SDK_INT > 10) {
                mode = PorterDuff.Mode.OVERLAY;
            } else if (EffectCatalog.blendModes[index] == EffectCatalog.BLEND_OVERLAY && Build.VERSION.SDK_INT <= 10) {
                mode = PorterDuff.Mode.MULTIPLY;
            } else
                mode = PorterDuff.Mode.SCREEN;
        } else {
            mode = PorterDuff.Mode.MULTIPLY;
        }
        paint.setXfermode (new PorterDuffXfermode (mode));
        Matrix matrix = new Matrix ();
        Bitmap layer;
        if (isThumbnail) {
            layer = BitmapFactory.decodeResource (getResources (), EffectCatalog.thumbResIds[index]);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options ();
            // Full-size layers decode at half resolution unless the memory score exceeds 1.024E07.
            options.inSampleSize = (EffectCatalog.getMemoryScore () > 1.024E07) ? 1 : 2;
            layer = BitmapFactory.decodeResource (getResources (), EffectCatalog.fullResIds[index], options);
        }
        // The layer is stretched on both axes to cover the whole bitmap, with no regard for aspect
        // ratio.
        float scaleX = bitmap.getWidth () / (float) layer.getWidth ();
        float scaleY = bitmap.getHeight () / (float) layer.getHeight ();
        matrix.reset ();
        Canvas canvas = new Canvas (bitmap);
        matrix.postScale (scaleX, scaleY);
        canvas.drawBitmap (layer, matrix, paint);
        if (layer != null && bitmap != layer) {
            layer.recycle ();
        }
    }

    @SuppressLint ("NewApi")
    public void drawBlendLayer (Bitmap layerBitmap, Bitmap targetBitmap, int blend) {
        // Draws the layer stretched over the target: blend 0 overlays, 2 draws it plainly and any
        // other value screens. The layer is left for the caller to recycle.
        Paint blendPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
        blendPaint.setFilterBitmap (true);
        PorterDuff.Mode blendMode = (blend == 0) ? PorterDuff.Mode.OVERLAY : PorterDuff.Mode.SCREEN;
        PorterDuffXfermode xfermode = new PorterDuffXfermode (blendMode);
        blendPaint.setXfermode ((blend == 2) ? null : xfermode);
        Matrix scaleMatrix = new Matrix ();
        float scaleX = targetBitmap.getWidth () / (float) layerBitmap.getWidth ();
        float scaleY = targetBitmap.getHeight () / (float) layerBitmap.getHeight ();
        scaleMatrix.reset ();
        Canvas targetCanvas = new Canvas (targetBitmap);
        scaleMatrix.postScale (scaleX, scaleY);
        targetCanvas.drawBitmap (layerBitmap, scaleMatrix, blendPaint);
    }

    public void setBitmapListener (BitmapReadyListener listener) {
        bitmapListener = listener;
    }

    public void setPanelListener (EffectFragment2.OnPanelListener listener) {
        panelListener = listener;
    }

    public void setEffectSelectedListener (EffectFragment2.OnEffectSelectedListener listener) {
        effectSelectedListener = listener;
    }

    public void setEffectParameters (EffectData parameters) {
        // Copies into the existing object, so the task and listeners that hold effectSettings see
        // the new values; then refreshes everything.
        effectSettings.copyFrom (parameters);
        refreshAll ();
    }

    public void syncAdaptersToParams () {
        // Reads all four list selections, not just the one tapped, then renders. Each select
        // listener calls this after its premium check.
        effectSettings.filterSelection = filterAdapter.getSelectedIndex ();
        effectSettings.effectSelection = effectAdapter.getSelectedIndex ();
        effectSettings.textureSelection = textureAdapter.getSelectedIndex ();
        effectSettings.overlaySelection = overlayAdapter.getSelectedIndex ();
        startRender ();
    }

    /**
     * Unlike setSourceBitmap, this also discards the blurred preview and the histogram so that
     * they are rebuilt from the new source.
     */
    public void replaceSourceBitmap (Bitmap bitmap) {
        setSourceBitmap (bitmap);
        histogram = null;
        // Recycles the old blurred copy only if live, then clears the field so
        // ensureBlurredPreview builds a new one.
        if (previewBitmap != null && !previewBitmap.isRecycled ()) {
            previewBitmap.recycle ();
        }
        previewBitmap = null;
    }

    public synchronized void drawTextureLayer (Bitmap bitmap, int index, boolean isThumbnail) {
        // Synchronized on the fragment, so callers draw one at a time; it returns when detached,
        // for index 0, or past the end of the texture table.
        if (!isAdded ())
            return;
        if (index == 0)
            return;
        if (EffectCatalog.textureResIds.length <= index)
            return;
        Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
        if (getBlendOpacity (index) == 1) {
            paint.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.MULTIPLY));
        }
        Matrix matrix = new Matrix ();
        Resources resources;
        int resId;
        // Thumbnail and full renders use different resource tables for the same index.
        if (isThumbnail) {
            resources = getResources ();
            resId = EffectCatalog.effectThumbIds[index];
        } else {
            resources = getResources ();
            resId = EffectCatalog.textureResIds[index];
        }
        Bitmap layerBitmap = BitmapFactory.decodeResource (resources, resId);
        // Stretched to the bitmap's size on each axis, as in applyOverlayLayer, and recycled after
        // drawing.
        float scaleX = bitmap.getWidth () / (float) layerBitmap.getWidth ();
        float scaleY = bitmap.getHeight () / (float) layerBitmap.getHeight ();
        matrix.reset ();
        Canvas canvas = new Canvas (bitmap);
        matrix.postScale (scaleX, scaleY);
        canvas.drawBitmap (layerBitmap, matrix, paint);
        if (layerBitmap != null && bitmap != layerBitmap) {
            layerBitmap.recycle ();
        }
    }

    public String getLabelText (int parameter) {
        // parameter is a page id into buttons, which updateAdjustmentLabel must have filled;
        // negative ids give the fixed "Effect" label.
        if (parameter >= 0) {
            return buttons[parameter].getText ().toString ();
        }
        return "Effect";
    }

    public void autoSetParameters () {
        // Measures only when the stored figures are missing or not all positive, so an image with
        // a zero figure, such as all black, is measured on each call.
        if (!isHistogramReady ()) {
            histogram = new float[histogramSize];
            int w = sourceBitmap.getWidth ();
            int h = sourceBitmap.getHeight ();
            int minpixels = 900 * 900;
            int maxpixels = 2000 * 2000;
            int shrink = 1;
            int numPixels = sourceBitmap.getWidth () * sourceBitmap.getHeight ();
            // Below 900×900 pixels a full copy is measured, below 2000×2000 half of each side,
            // above that a quarter. Example: 3000×2000 is 6 million pixels and gives a 750×500
            // copy.
            if (numPixels < minpixels) {
            } else if (numPixels < maxpixels) {
                shrink = 2;
            } else {
                shrink = 4;
            }
            Bitmap temp;
            if (shrink > 1) {
                // Filtering is off, so the shrunk copy samples pixels rather than averaging them.
                temp = Bitmap.createScaledBitmap (sourceBitmap, w / shrink, h / shrink, false);
                // Non-ARGB_8888 copies are converted and the intermediate recycled.
                if (temp.getConfig ().compareTo (Bitmap.Config.ARGB_8888) != 0) {
                    Bitmap converted = temp.copy (Bitmap.Config.ARGB_8888, false);
                    temp.recycle ();
                    temp = converted;
                }
            } else {
                temp = sourceBitmap.copy (Bitmap.Config.ARGB_8888, false);
            }
            measureHistogram (temp, histogram);
            temp.recycle ();
        }
        // Guards against a histogram array shorter than the four figures read next.
        if (histogram == null || histogram.length < histogramSize)
            return;
        float meanSaturation = histogram[0];
        float spread = histogram[1];
        float meanBrightness = histogram[2];
        float redToBlue = histogram[3];
        // 50 is the neutral slider value; each figure leaves its slider there unless it falls
        // outside its band.
        int brightness = 50;
        int contrast = 50;
        int saturation = 50;
        int temperature = 50;
        // Brightness moves only outside a mean brightness of 0.46..0.54. For example, 0.3 gives
        // (0.5 − 0.3)·45 + 50 = 59, and 0.7 gives 41.
        if (meanBrightness < 0.46 || meanBrightness > 0.54) {
            brightness = (int) ((0.5 - meanBrightness) * 45.0 + 50.0);
        }
        // With a mean saturation of 0.3, saturation is 0.3·20 + 50 = 56.
        if (meanSaturation > 0.1) {
            saturation = (int) (meanSaturation * 20.0f + 50.0f);
        }
        // Contrast is scaled by the mean brightness unless it is ≥ 4, in which case the factor is
        // 1. For example, a spread of 0.4 and a mean brightness of 0.5 give 0.5·0.4·25 + 50 = 55.
        if (spread > 0.17) {
            float factor = meanBrightness < 4.0f ? meanBrightness : 1.0f;
            contrast = (int) (factor * spread * 25.0f + 50.0f);
        }
        // redToBlue is capped at 2, so temperature never drops below (1 − 2)·10 + 50 = 40. A ratio
        // of 0.5 gives 55, and values in 0.9..1.1 leave it at 50.
        if (redToBlue > 2.0f)
            redToBlue = 2.0f;
        if (redToBlue < 0.9 || redToBlue > 1.1) {
            temperature = (int) ((1.0f - redToBlue) * 10.0f + 50.0f);
        }
        // Sets tint back to 50 as well, then refreshes the seek bar and lists and renders.
        applyAdjustmentValues (brightness, saturation, contrast, temperature);
    }

    public void applyDefaultFilter (Bitmap bitmap) {
        // Grain of ±4 levels, per applyGrain's example; used after tilt-shift in renders and on
        // the first tilt-shift screen.
        applyGrain (bitmap, 18, 0.1f);
    }

    public void setPremiumUnlocked (boolean purchased) {
        // The flag is static, so it unlocks premium items for every instance; the select listeners
        // read it.
        EffectCatalog.premiumUnlocked = purchased;
    }

    /**
     * Returns null when detached, for index 0, or past the table's end; otherwise the caller owns
     * and must recycle the bitmap.
     */
    public Bitmap loadEffectBitmap (int effectIndex) {
        if (isAdded ()) {
            BitmapFactory.Options options = new BitmapFactory.Options ();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = (EffectCatalog.getMemoryScore () > 1.024E07) ? 1 : 2;
            if (effectIndex > 0 && effectIndex < EffectCatalog.effectResIds.length) {
                Bitmap effectBitmap = BitmapFactory.decodeResource (getResources (), EffectCatalog.effectResIds[effectIndex], options);
                if (effectBitmap.getConfig () != Bitmap.Config.ARGB_8888) {
                    Bitmap converted = effectBitmap.copy (Bitmap.Config.ARGB_8888, false);
                    if (converted != effectBitmap)
                        effectBitmap.recycle ();
                    effectBitmap = converted;
                }
                int effectWidth = effectBitmap.getWidth ();
                int effectHeight = effectBitmap.getHeight ();
                // Rotates when one image is portrait and the other landscape: a 3000×4000 source
                // with a 1920×1080 effect turns it 90 degrees. A square on either side never
                // rotates.
                boolean needsRotation = (sourceHeight > sourceWidth && effectHeight < effectWidth)
                        || (sourceHeight < sourceWidth && effectHeight > effectWidth);
                if (needsRotation) {
                    Matrix rotateMatrix = new Matrix ();
                    rotateMatrix.postRotate (90);
                    Bitmap rotated = Bitmap.createBitmap (effectBitmap, 0, 0, effectBitmap.getWidth (), effectBitmap.getHeight (),
                            rotateMatrix, true);
                    // createBitmap can return its input unchanged, so the original is recycled
                    // only when a new bitmap came back.
                    if (rotated != effectBitmap)
                        effectBitmap.recycle ();
                    effectBitmap = rotated;
                }
                return effectBitmap;
            }
        }
        return null;
    }

    public void setNavigationVisible (boolean visible) {
        // Read only in onCreateView, so it must be set before the view is created.
        showNavigation = visible;
    }

    public boolean handleBackPressed () {
        // Returns true when it handled back: a visible tilt-shift screen is cancelled and removed,
        // otherwise an open panel is closed.
        if (tiltShiftFragment != null && tiltShiftFragment.isVisible ()) {
            tiltShiftFragment.cancel ();
            removeTiltShift ();
            return true;
        }
        return dismissPanel ();
    }

    public void refreshPreview () {
        startRender ();
    }

    public void onToolbarButtonClick (int buttonId) {
        // Snapshots the parameters on every button but cancel, so cancel restores the state as of
        // the last toolbar click.
        if (buttonId != R.id.button_lib_cancel) {
            defaultEffectSettings.copyFrom (effectSettings);
        }

        if (buttonId == R.id.button_fx) {
            showControlPage (0);
        } else if (buttonId == R.id.button_frame) {
            showControlPage (1);
        } else if (buttonId == R.id.button_light) {
            showControlPage (2);
        } else if (buttonId == R.id.button_texture) {
            showControlPage (3);
        } else if (buttonId == R.id.button_filter_reset) {
            resetAll ();
        } else if (buttonId == R.id.button_brightness) {
            // Page ids and adjustmentIndex differ in order: temperature is page 5 but adjustment
            // 2, contrast page 6 but adjustment 1; the seek bar listener follows adjustmentIndex.
            showControlPage (4);
            effectSettings.adjustmentIndex = 0;
            updateSeekBar ();
        } else if (buttonId == R.id.button_contrast) {
            showControlPage (6);
            effectSettings.adjustmentIndex = 1;
            updateSeekBar ();
        } else if (buttonId == R.id.button_temperature) {
            showControlPage (5);
            effectSettings.adjustmentIndex = 2;
            updateSeekBar ();
        } else if (buttonId == R.id.button_saturation) {
            showControlPage (7);
            effectSettings.adjustmentIndex = 3;
            updateSeekBar ();
        } else if (buttonId == R.id.button_tint) {
            showControlPage (8);
            effectSettings.adjustmentIndex = 4;
            updateSeekBar ();
        } else if (buttonId == R.id.button_sharpen) {
            showControlPage (9);
            effectSettings.adjustmentIndex = 5;
            updateSeekBar ();
        } else if (buttonId == R.id.button_blur) {
            showControlPage (10);
            effectSettings.adjustmentIndex = 6;
            updateSeekBar ();
        } else if (buttonId == R.id.button_highlights) {
            showControlPage (11);
            effectSettings.adjustmentIndex = 7;
            updateSeekBar ();
        } else if (buttonId == R.id.button_shadows) {
            showControlPage (12);
            effectSettings.adjustmentIndex = 8;
            updateSeekBar ();
        } else if (buttonId == R.id.button_tilt_shift) {
            controlFlipper.setDisplayedChild (5);

            // −1 only makes sure buttons is filled and leaves the label as it was.
            updateAdjustmentLabel (-1);
            FragmentManager childManager = getChildFragmentManager ();
            tiltShiftFragment = (TiltShiftFragment) childManager.findFragmentByTag ("my_tilt_fragment");
            if (tiltShiftFragment == null) {
                tiltShiftFragment = new TiltShiftFragment ();
                // With no render yet the source is copied mutable; otherwise it is drawn over the
                // last render at the origin, reusing that bitmap.
                if (renderedBitmap == null) {
                    renderedBitmap = sourceBitmap.copy (Bitmap.Config.ARGB_8888, true);
                } else {
                    Canvas canvas = new Canvas (renderedBitmap);
                    canvas.drawBitmap (sourceBitmap, 0, 0, new Paint ());
                }
                ensureBlurredPreview (getActivity ());
                applyDefaultFilter (renderedBitmap);
                // The fragment gets the sharp render and the blurred copy, and starts from the
                // stored tilt-shift parameters.
                tiltShiftFragment.setBitmaps (renderedBitmap, previewBitmap);
                tiltShiftFragment.setParams (effectSettings.tiltShift);
                tiltShiftFragment.setListener (new TiltShiftFragment.OnTiltShiftListener () {
                    @Override
                    public void onCancel () {
                        // Tells the panel listener the panel changed, removes the child and
                        // renders again with the old tilt-shift parameters.
                        if (panelListener != null)
                            panelListener.onPanelChanged (true);
                        removeTiltShiftFragment (EffectFragment.this);
                        startRender ();
                    }

                    @Override
                    public void onConfirm (TiltShiftParams params) {
                        if (panelListener != null)
                            panelListener.onPanelChanged (true);
                        // The confirmed parameters are stored before rendering, so RenderTask
                        // draws the new tilt-shift.
                        effectSettings.tiltShift = params;
                        FragmentTransaction transaction = childManager.beginTransaction ();
                        transaction.remove (tiltShiftFragment);
                        transaction.commit ();
                        startRender ();
                    }
                });
                FragmentTransaction transaction = childManager.beginTransaction ();
                transaction.add (R.id.lyrebird_lib_tilt_fragment_container, tiltShiftFragment, "my_tilt_fragment");
                transaction.commit ();
                return;
            } else {
                // On reopening, any bitmap the existing fragment lacks is filled from the fields
                // before it is shown.
                if (previewBitmap == null)
                    ensureBlurredPreview (getActivity ());
                if (tiltShiftFragment.sourceBitmap == null)
                    tiltShiftFragment.sourceBitmap = renderedBitmap;
                if (tiltShiftFragment.blurredBitmap == null)
                    tiltShiftFragment.blurredBitmap = previewBitmap;
                getChildFragmentManager ().beginTransaction ().show (tiltShiftFragment).commit ();
            }

        } else if (buttonId == R.id.button_auto_set_parameters) {
            autoSetParameters ();
        } else if (buttonId == R.id.button_lib_cancel) {
            // Restores the snapshot and renders if anything changed, then closes the panel.
            loadCurrentParameters ();
            viewSwitcher.setDisplayedChild (1);
        } else if (buttonId == R.id.button_lib_ok) {
            viewSwitcher.setDisplayedChild (1);
        }
    }

    // restores the last confirmed parameters if the current ones differ from them
    public final void loadCurrentParameters () {
        // Nothing is restored or rendered when the parameters still match the snapshot.
        if (effectSettings.differsFrom (defaultEffectSettings)) {
            effectSettings.copyFrom (defaultEffectSettings);
            textureAdapter.setSelectedIndex (effectSettings.textureSelection);
            effectAdapter.setSelectedIndex (effectSettings.effectSelection);
            if (adjustmentListener != null) {
                // An outside effect listener learns of the restored effect selection too.
                adjustmentListener.onItemSelected (effectSettings.effectSelection);
            }
            overlayAdapter.setSelectedIndex (effectSettings.overlaySelection);
            // A stored filter index past the list's end falls back to 0.
            if (effectSettings.filterSelection >= filterAdapter.getItemCount ()) {
                effectSettings.filterSelection = 0;
            }
            filterAdapter.setSelectedIndex (effectSettings.filterSelection);
            startRender ();
        }
    }

    public void showControlPage (int buttonId) {
        // The parameter is a page id, not a view id; selections during onActivityCreated are not
        // reported.
        if (!initializing && effectSelectedListener != null) {
            effectSelectedListener.onEffectSelected (buttonId);
        }
        viewSwitcher.setDisplayedChild (0);
        if (autoSetButton == null) {
            autoSetButton = getView ().findViewById (R.id.button_auto_set_parameters);
        }
        // The auto-set button is shown only on the adjustment page, below.
        autoSetButton.setVisibility (View.INVISIBLE);
        int oldIdx = controlFlipper.getDisplayedChild ();
        switch (buttonId) {
            case 0:
                updateAdjustmentLabel (0);
                if (oldIdx == 0)
                    break;
                controlFlipper.setInAnimation (slideInLeft);
                controlFlipper.setOutAnimation (slideOutRight);
                controlFlipper.setDisplayedChild (0);
                break;
            case 1:
                updateAdjustmentLabel (1);
                if (oldIdx == 1)
                    break;
                // The in and out animations follow the pages' order, so moving to a higher page
                // slides in from the right. Example: from child 0 to 1 uses slideInRight and
                // slideOutLeft.
                if (oldIdx == 0) {
                    controlFlipper.setInAnimation (slideInRight);
                    controlFlipper.setOutAnimation (slideOutLeft);
                } else {
                    controlFlipper.setInAnimation (slideInLeft);
                    controlFlipper.setOutAnimation (slideOutRight);
                }
                controlFlipper.setDisplayedChild (1);
                break;
            case 2:
                updateAdjustmentLabel (2);
                if (oldIdx == 2)
                    break;
                if (oldIdx == 3 || oldIdx == 4) {
                    controlFlipper.setInAnimation (slideInLeft);
                    controlFlipper.setOutAnimation (slideOutRight);
                } else {
                    controlFlipper.setInAnimation (slideInRight);
                    controlFlipper.setOutAnimation (slideOutLeft);
                }
                controlFlipper.setDisplayedChild (2);
                break;
            case 3:
                updateAdjustmentLabel (3);
                if (oldIdx == 3)
                    break;
                if (oldIdx == 4) {
                    controlFlipper.setInAnimation (slideInLeft);
                    controlFlipper.setOutAnimation (slideOutRight);
                } else {
                    controlFlipper.setInAnimation (slideInRight);
                    controlFlipper.setOutAnimation (slideOutLeft);
                }
                controlFlipper.setDisplayedChild (3);
                break;
        }

        // Page ids 4 to 12 all share flipper child 4, the single seek-bar page; only the label
        // differs.
        if (buttonId == 4 || buttonId == 6 || buttonId == 7 || buttonId == 5 || buttonId == 8 || buttonId == 9
                || buttonId == 10 || buttonId == 11 || buttonId == 12) {
            updateAdjustmentLabel (buttonId);
            autoSetButton.setVisibility (View.VISIBLE);
            // Already on the seek-bar page, so only the label changes and no slide plays.
            if (oldIdx == 4)
                return;
            controlFlipper.setInAnimation (slideInRight);
            controlFlipper.setOutAnimation (slideOutLeft);
            controlFlipper.setDisplayedChild (4);
        }

    }

    public void selectEffect (int index) {
        // Ids outside 0..13 are ignored; before the view exists the page is only recorded for
        // onActivityCreated.
        if (index >= 0 && index < 14) {
            currentEffect = index;

            if (getView () != null)
                showControlPage (index);
        }
    }

    public boolean isHistogramReady () {
        if (histogram == null)
            return false;
        for (int i = 0; i < histogramSize; ++i) {
            // A figure of 0 or below counts as unmeasured, including a genuine zero.
            if (histogram[i] <= 0) {
                return false;
            }
        }
        return true;
    }

    public void startRender () {
        // A request made while a render is running is dropped, not queued; changes made in the
        // meantime show only after the next call.
        if (renderTask == null || renderTask.getStatus () != AsyncTaskBase.TaskStatus.RUNNING) {
            renderTask = new RenderTask ();
            try {
                // Failures from execute are swallowed and leave renderTask as the new, unstarted
                // task.
                renderTask.execute (new Void[0]);
            } catch (Exception e) {
            }
        }
    }

    public final void updateAdjustmentLabel (int pageId) {
        if (buttons == null) {
            // Slots match showControlPage's page ids, including 5 for temperature and 6 for
            // contrast; slot 13 holds the tilt-shift button.
            buttons = new Button[14];
            buttons[0] = (Button) getView ().findViewById (R.id.button_fx);
            buttons[1] = (Button) getView ().findViewById (R.id.button_frame);
            buttons[2] = (Button) getView ().findViewById (R.id.button_light);
            buttons[3] = (Button) getView ().findViewById (R.id.button_texture);
            buttons[4] = (Button) getView ().findViewById (R.id.button_brightness);
            buttons[6] = (Button) getView ().findViewById (R.id.button_contrast);
            buttons[5] = (Button) getView ().findViewById (R.id.button_temperature);
            buttons[7] = (Button) getView ().findViewById (R.id.button_saturation);
            buttons[8] = (Button) getView ().findViewById (R.id.button_tint);
            buttons[9] = (Button) getView ().findViewById (R.id.button_sharpen);
            buttons[10] = (Button) getView ().findViewById (R.id.button_blur);
            buttons[11] = (Button) getView ().findViewById (R.id.button_highlights);
            buttons[12] = (Button) getView ().findViewById (R.id.button_shadows);
            buttons[13] = (Button) getView ().findViewById (R.id.button_tilt_shift);
        }
        if (pageId >= 0)
            adjustmentLabel.setText (buttons[pageId].getText ());
    }

    public int getCurrentPage () {
        // −1 means the controls are not yet set up.
        if (controlFlipper != null)
            return controlFlipper.getDisplayedChild ();
        return -1;
    }

    public final void setupRecyclers () {
        EffectSelectListener defaultListener = new EffectSelectListener ();
        // An outside listener, when set, takes over the effect list's selection; the other lists
        // always use their own listeners.
        EffectAdapter.OnItemSelectedListener effectSelectListener =
                adjustmentListener != null ? adjustmentListener : defaultListener;
        // Each list gets a select listener that checks premium access and renders, and a value
        // listener that writes its index into effectSettings.
        effectAdapter = new EffectAdapter (EffectCatalog.effectThumbIds, effectSelectListener,
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbnailSize,
                EffectCatalog.getThumbSize (activity));
        effectAdapter.setValueListener (new EffectValueListener ());
        textureAdapter = new EffectAdapter (EffectCatalog.thumbResIds, new TextureSelectListener (),
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbnailSize,
                EffectCatalog.getThumbSize (activity));
        textureAdapter.setValueListener (new TextureValueListener ());
        overlayAdapter = new EffectAdapter (EffectCatalog.overlayThumbIds, new OverlaySelectListener (),
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbnailSize,
                EffectCatalog.getThumbSize (activity));
        overlayAdapter.setValueListener (new OverlayValueListener ());
        filterAdapter = new EffectAdapter (EffectCatalog.filterThumbIds, new FilterSelectListener (),
                R.color.item_view_flipper_background_no_alpha, R.color.red_main, thumbnailSize,
                EffectCatalog.getThumbSize (activity));
        filterAdapter.setValueListener (new FilterValueListener ());
        RecyclerView recyclerView = (RecyclerView) getView ().findViewById (R.id.border_RecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager (context);
        layoutManager.setOrientation (LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager (layoutManager);
        recyclerView.setAdapter (effectAdapter);
        recyclerView.setItemAnimator (new DefaultItemAnimator ());

        recyclerView = (RecyclerView) getView ().findViewById (R.id.texture_RecyclerView);
        layoutManager = new LinearLayoutManager (context);
        layoutManager.setOrientation (LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager (layoutManager);
        recyclerView.setAdapter (textureAdapter);
        recyclerView.setItemAnimator (new DefaultItemAnimator ());

        recyclerView = (RecyclerView) getView ().findViewById (R.id.overlay_RecyclerView);
        layoutManager = new LinearLayoutManager (context);
        layoutManager.setOrientation (LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager (layoutManager);
        recyclerView.setAdapter (overlayAdapter);
        recyclerView.setItemAnimator (new DefaultItemAnimator ());

        recyclerView = (RecyclerView) getView ().findViewById (R.id.filter_RecyclerView);
        layoutManager = new LinearLayoutManager (context);
        layoutManager.setOrientation (LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager (layoutManager);
        recyclerView.setAdapter (filterAdapter);
        recyclerView.setItemAnimator (new DefaultItemAnimator ());

        // Restores each list's selection from effectSettings, so the settings must be loaded
        // first; a filter index past the list's end falls back to 0.
        textureAdapter.setSelectedIndex (effectSettings.textureSelection);
        effectAdapter.setSelectedIndex (effectSettings.effectSelection);
        overlayAdapter.setSelectedIndex (effectSettings.overlaySelection);
        if (effectSettings.filterSelection >= filterAdapter.getItemCount ())
            effectSettings.filterSelection = 0;
        filterAdapter.setSelectedIndex (effectSettings.filterSelection);
    }

    public void cancelChanges () {
        // Same as the cancel toolbar button.
        loadCurrentParameters ();
        viewSwitcher.setDisplayedChild (1);
    }

    public void applyChanges () {
        // Confirms by making the current parameters the snapshot that cancel restores, then closes
        // the panel.
        defaultEffectSettings.copyFrom (effectSettings);
        viewSwitcher.setDisplayedChild (1);
    }

    public final void removeTiltShift () {
        // Removes the child but keeps the field, so handleBackPressed still checks that fragment's
        // visibility.
        FragmentTransaction transaction = getChildFragmentManager ().beginTransaction ();
        transaction.remove (tiltShiftFragment);
        transaction.commit ();
    }

    public void resetAll () {
        // Resets, then moves the seek bar, resyncs the lists and renders.
        effectSettings.resetToDefaults ();
        refreshAll ();
    }

    public void resetWithoutRender () {
        // Like resetAll, but without starting a render.
        effectSettings.resetToDefaults ();
        updateAdapterSelections ();
        updateSeekBar ();
    }

    @Override
    public void onActivityCreated (Bundle bundle) {
        super.onActivityCreated (bundle);
        // Saved state wins over the arguments; both are read under the key onSaveInstanceState
        // uses.
        if (bundle == null) {
            if (getArguments () != null) {
                bundle = getArguments ();
                effectSettings = (EffectData) bundle.getParcelable (getString (R.string.effect_parameter_bundle_name));
            }
        } else {
            effectSettings = (EffectData) bundle.getParcelable (getString (R.string.effect_parameter_bundle_name));
        }
        if (effectSettings == null) {
            effectSettings = new EffectData ();
        }
        // The static paints and adapters are built before any page is shown, since showControlPage
        // and renders rely on them.
        context = getActivity ();
        activity = getActivity ();
        initFilters ();
        setupRecyclers ();
        viewSwitcher = (ViewSwitcher) getView ().findViewById (R.id.viewswitcher);
        controlFlipper = (ViewFlipper) getView ().findViewById (R.id.control_container);
        slideInLeft = AnimationUtils.loadAnimation (activity, R.anim.slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation (activity, R.anim.slide_out_left);
        slideInRight = AnimationUtils.loadAnimation (activity, R.anim.slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation (activity, R.anim.slide_out_right);
        adjustmentLabel = (TextView) getView ().findViewById (R.id.lib_current_adjustmen_label);
        // Needs viewSwitcher, controlFlipper, the animations and adjustmentLabel, so it follows
        // their lookups; initializing is still true, so no selection is reported.
        showControlPage (currentEffect);
        viewSwitcher.setDisplayedChild (1);
        updateAdjustmentLabel (currentEffect);
        // The callbacks run before seekBar is assigned and before initializing turns false.
        if (resourcesCallback != null) {
            resourcesCallback.onResourcesReady ();
        }
        if (viewCreatedCallback != null) {
            viewCreatedCallback.onViewCreated ();
        }
        seekBar = (SeekBar) getView ().findViewById (R.id.seek_bar_adjustment);
        seekBar.setOnSeekBarChangeListener (seekBarListener);
        lightFilterHelper = new LightFilterHelper (context);
        // From here on, showControlPage reports page changes to effectSelectedListener.
        initializing = false;
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach (activity);
        // Both fields hold the activity the fragment is attached to.
        context = getActivity ();
        this.activity = getActivity ();
    }

    @Override
    public void onCreate (Bundle bundle) {
        super.onCreate (bundle);
        // The catalog is loaded only when the static flag asks for it.
        if (loadCatalogOnCreate) {
            EffectCatalog.initialize (getActivity ());
        }
        // The dialog is created lazily by the first render.
        progressDialog = null;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        getResources ().getDimension (R.dimen.lib_thumb_save_size);
        View view = inflater.inflate (R.layout.horizontal_fragment_effect, group, false);
        ((LinearLayout) view.findViewById (R.id.ll_fragment_effect_navigation))
                .setVisibility (showNavigation ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onDestroyView () {
        super.onDestroyView ();
    }

    @Override
    public void onPause () {
        super.onPause ();
        // Closes the progress dialog so it does not stay on screen while the fragment is paused.
        if (progressDialog != null) {
            progressDialog.dismiss ();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle bundle) {
        // Saved under the key onActivityCreated reads, so the parameters survive recreation.
        bundle.putParcelable (getString (R.string.effect_parameter_bundle_name), effectSettings);
        super.onSaveInstanceState (bundle);
    }

    public void refreshAll () {
        // The seek bar is set first, then the lists, then the render.
        updateSeekBar ();
        updateAdapterSelections ();
        startRender ();
    }

    public void updateSeekBar () {
        // Adjustment indices outside 0..8 show the neutral 50.
        int progress = 50;
        int idx = effectSettings.adjustmentIndex;
        if (idx == 0)
            progress = effectSettings.getBrightness ();
        else if (idx == 1)
            progress = effectSettings.getContrast ();
        else if (idx == 2)
            progress = effectSettings.getTemperature ();
        else if (idx == 3)
            progress = effectSettings.saturation;
        else if (idx == 4)
            progress = effectSettings.getTint ();
        else if (idx == 5)
            progress = effectSettings.getSharpen ();
        else if (idx == 6)
            progress = effectSettings.getBlur ();
        else if (idx == 7)
            progress = effectSettings.getHighlights ();
        else if (idx == 8)
            progress = effectSettings.getShadows ();
        seekBar.setProgress (progress);
    }

    public void updateAdapterSelections () {
        // Unlike setupRecyclers, this does not check the filter index against the list length.
        textureAdapter.setSelectedIndex (effectSettings.textureSelection);
        effectAdapter.setSelectedIndex (effectSettings.effectSelection);
        overlayAdapter.setSelectedIndex (effectSettings.overlaySelection);
        filterAdapter.setSelectedIndex (effectSettings.filterSelection);
    }

    public void showPremiumPrompt () {
        // An outside handler replaces the toast when one is set.
        if (premiumHandler != null) {
            premiumHandler.onPremiumRequired ();
            return;
        }
        Toast toast = Toast.makeText (context, getString (R.string.buy_pro), Toast.LENGTH_LONG);
        // Centres the toast and halves its default offsets.
        toast.setGravity (Gravity.CENTER, toast.getXOffset () / 2, toast.getYOffset () / 2);
        toast.show ();
    }

    public boolean dismissPanel () {
        // Returns false when no panel is open, so the caller can handle back itself.
        if (viewSwitcher.getDisplayedChild () != 0)
            return false;
        // Closing by back discards unconfirmed changes, as cancel does.
        loadCurrentParameters ();
        viewSwitcher.setDisplayedChild (1);
        return true;
    }

    /**
     * onPreExecute shows the dialog, doInBackground builds output on a worker thread, and
     * onPostExecute publishes it. A new task is made for each render, so the scaled cache lasts
     * one render.
     */
    public class RenderTask extends AsyncTaskBase<Void, Void, Void> {
        public Bitmap scaledSource;
        public int previewLevel = -1;
        public Matrix scaleMatrix = new Matrix ();
        public Paint scalePaint = new Paint (Paint.FILTER_BITMAP_FLAG);
        public Bitmap output;

        public Bitmap renderPreview (int effectIndex) {
            // The cached copy is reused only if it already carries this style.
            if (previewLevel == effectIndex && scaledSource != null) {
                return scaledSource;
            }
            if (scaledSource == null) {
                // Sides are 0.4 of the source, rounded and raised to even: 1003 becomes
                // round(401.2) = 401 and then 402.
                int w = Math.round (getSourceBitmap (EffectFragment.this).getWidth () * 0.4f);
                int h = Math.round (getSourceBitmap (EffectFragment.this).getHeight () * 0.4f);
                if (w % 2 == 1)
                    ++w;
                if (h % 2 == 1)
                    ++h;
                if (Build.VERSION.SDK_INT < 12) {
                    scaledSource = BitmapUtil.scaleBitmap (getSourceBitmap (EffectFragment.this), w, h, false);
                } else {
                    scaledSource = Bitmap.createScaledBitmap (getSourceBitmap (EffectFragment.this), w, h, false);
                }
            } else {
                // Redrawing the source first keeps a new style from stacking on the previous one.
                Canvas canvas = new Canvas (scaledSource);
                scaleMatrix.reset ();
                scaleMatrix.postScale (0.4f, 0.4f);
                canvas.drawBitmap (getSourceBitmap (EffectFragment.this), scaleMatrix, scalePaint);
            }
            applyLevels (scaledSource, effectIndex);
            previewLevel = effectIndex;
            return scaledSource;
        }

        @Override
        public Void doInBackground (Void... voids) {
            if (isAdded ()) {
                // Each render draws into a fresh mutable copy of the source, which onPostExecute
                // publishes as renderedBitmap. The bitmap on screen, or under the tilt-shift
                // screen, is never drawn into while this thread works.
                Bitmap rendered = getSourceBitmap (EffectFragment.this).copy (Bitmap.Config.ARGB_8888, true);
                // Set before drawing, so onPostExecute publishes this bitmap.
                output = rendered;
                Canvas canvas = new Canvas (rendered);
                canvas.drawBitmap (getSourceBitmap (EffectFragment.this), 0, 0, new Paint ());
                int effectIndex = effectSettings.effectIndex;
                if (effectIndex > 0) {
                    // A style index above 0 draws the styled quarter-scale copy over the whole
                    // render.
                    Bitmap effectLayer = renderPreview (effectIndex);
                    Canvas effectCanvas = new Canvas (rendered);
                    scaleMatrix.reset ();
                    // the preview is rendered at 0.4 of the source size
                    scaleMatrix.postScale (2.5f, 2.5f);
                    effectCanvas.drawBitmap (effectLayer, scaleMatrix, scalePaint);
                }
                // The blurred copy is built here only when tilt-shift is active and none exists
                // yet.
                if (effectSettings.tiltShift != null
                        && effectSettings.tiltShift.focusMode != TiltShiftParams.FocusMode.NONE
                        && previewBitmap == null) {
                    ensureBlurredPreview (getActivity ());
                }
                if (effectSettings.tiltShift != null
                        && previewBitmap != null
                        && effectSettings.tiltShift.focusMode != TiltShiftParams.FocusMode.NONE) {
                    // Draws the blurred copy into the render per the tilt-shift parameters, then
                    // adds light grain.
                    TiltShiftRenderer.render (canvas, previewBitmap,
                            rendered.getWidth (), rendered.getHeight (),
                            effectSettings.tiltShift);
                    applyDefaultFilter (rendered);
                }
                // If the fragment was detached meanwhile, the task is cancelled and no effects are
                // applied.
                if (isAdded ()) {
                    applyRenderedEffects (rendered);
                    return null;
                }
                cancel (true);
            }
            rendering = false;
            return null;
        }

        public void applyRenderedEffects (Bitmap bitmap) {
            // Indices up to 33 use the built-in effects, where 0 leaves the image unchanged.
            if (effectSettings.filterSelection <= 33) {
                applyEffectByIndex (effectSettings.filterSelection, bitmap);
            } else {
                if (lightFilterHelper == null) {
                    lightFilterHelper = new LightFilterHelper (context);
                }
                // Higher indices are shifted into the helper's own range: filterSelection 36
                // applies its filter 2.
                lightFilterHelper.applyFilter (bitmap, effectSettings.filterSelection - 34);
            }
            // Adjustments run only when some value differs from neutral, that is 0 for all of
            // these except saturationFactor, which is neutral at 1.
            if (effectSettings.temperatureShift != 0 || effectSettings.tintShift != 0
                    || effectSettings.brightnessShift () != 0 || effectSettings.saturationFactor () != 1.0f
                    || effectSettings.contrastShift () != 0 || effectSettings.edgeSoftness != 0.0f
                    || effectSettings.toneBalance != 0.0f) {
                applyCurrentAdjustments (bitmap);
            }
            // Grain strength is 18 times the stored value times 2: 0.5 gives ±18 levels.
            if (effectSettings.filterStrength > 0) {
                applyFilterStrength (bitmap, 18, effectSettings.filterStrength);
            }
            Bitmap layerBitmap = loadEffectBitmap (effectSettings.overlaySelection);
            if (layerBitmap != null && !layerBitmap.isRecycled ()) {
                // Both paths blend by getBlendModeIndex: index 2 draws plainly and any other index
                // screens.
                if (Build.VERSION.SDK_INT > 10
                        || getBlendModeIndex (overlayAdapter.getSelectedIndex ()) != 0) {
                    drawBlendLayer (layerBitmap, bitmap,
                            getBlendModeIndex (effectSettings.overlaySelection));
                } else {
                    blendBitmaps (layerBitmap, bitmap,
                            getBlendModeIndex (effectSettings.overlaySelection));
                }
                // loadEffectBitmap's result is owned here.
                layerBitmap.recycle ();
            }
            // The texture selection drives applyOverlayLayer and the effect selection drives
            // drawTextureLayer, which is skipped when an outside listener owns the effect list.
            applyOverlayLayer (bitmap, effectSettings.textureSelection, false);
            if (adjustmentListener == null) {
                drawTextureLayer (bitmap, effectSettings.effectSelection, false);
            }
            Canvas canvas = new Canvas (bitmap);
            if (effectSettings.filterSelection < 2) {
                canvas.drawBitmap (bitmap, 0, 0, new Paint ());
            }
        }

        @Override
        public void onPostExecute (Void dummy) {
            // Dismiss failures are ignored, such as when the dialog's window is gone.
            rendering = false;
            try {
                progressDialog.dismiss ();
            } catch (Exception e) {
            }
            // Publishes and reports only while attached; a detached fragment drops the output.
            if (isAdded ()) {
                renderedBitmap = output;
                bitmapListener.onBitmapReady (renderedBitmap);
            }
        }

        public void applyCurrentAdjustments (Bitmap destination) {
            // Passes EffectData's derived values, not the raw 0..100 slider values.
            EffectData p = effectSettings;
            applyAdjustments (destination, p.temperatureShift, p.tintShift, p.brightnessShift (),
                    p.saturationFactor (), p.contrastShift (), p.edgeSoftness, p.toneBalance);
        }

        @Override
        public void onPreExecute () {
            // The dialog is made once and reused; failures to show it are ignored so rendering
            // still runs.
            rendering = true;
            try {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog (context);
                }
                progressDialog.show ();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stores the tapped index; the select listener then decides whether to render.
     */
    public class FilterValueListener implements EffectAdapter.OnValueChangedListener {
        @Override
        public void onValueChanged (int value) {
            effectSettings.filterSelection = value;
        }
    }

    public class FilterSelectListener implements EffectAdapter.OnItemSelectedListener {
        @Override
        public void onItemSelected (int index) {
            // Items 0 through freeItemCount are free: with 5 free, index 6 asks for premium and
            // nothing is rendered.
            if (!EffectCatalog.premiumUnlocked && index > filterAdapter.freeItemCount) {
                showPremiumPrompt ();
                return;
            }
            // Renders with all four current selections.
            syncAdaptersToParams ();
        }
    }

    /**
     * Stores the tapped index; the select listener then decides whether to render.
     */
    public class OverlayValueListener implements EffectAdapter.OnValueChangedListener {
        @Override
        public void onValueChanged (int value) {
            effectSettings.overlaySelection = value;
        }
    }

    public class OverlaySelectListener implements EffectAdapter.OnItemSelectedListener {
        @Override
        public void onItemSelected (int index) {
            // Same premium gate as the filter list, against the overlay list's free count.
            if (!EffectCatalog.premiumUnlocked && index > overlayAdapter.freeItemCount) {
                showPremiumPrompt ();
                return;
            }
            syncAdaptersToParams ();
        }
    }

    /**
     * Stores the tapped index; the select listener then decides whether to render.
     */
    public class TextureValueListener implements EffectAdapter.OnValueChangedListener {
        @Override
        public void onValueChanged (int value) {
            effectSettings.textureSelection = value;
        }
    }

    public class TextureSelectListener implements EffectAdapter.OnItemSelectedListener {
        @Override
        public void onItemSelected (int index) {
            // Same premium gate, against the texture list's free count.
            if (!EffectCatalog.premiumUnlocked && index > textureAdapter.freeItemCount) {
                showPremiumPrompt ();
                return;
            }
            syncAdaptersToParams ();
        }
    }

    /**
     * Stores the tapped index; the select listener then decides whether to render.
     */
    public class EffectValueListener implements EffectAdapter.OnValueChangedListener {
        @Override
        public void onValueChanged (int value) {
            effectSettings.effectSelection = value;
        }
    }

    public class EffectSelectListener implements EffectAdapter.OnItemSelectedListener {
        @Override
        public void onItemSelected (int index) {
            // Same premium gate, against the effect list's free count.
            if (!EffectCatalog.premiumUnlocked && index > effectAdapter.freeItemCount) {
                showPremiumPrompt ();
                return;
            }
            syncAdaptersToParams ();
        }
    }

    /**
     * Called on the UI thread with each finished render, which also becomes renderedBitmap.
     */
    public interface BitmapReadyListener {
        void onBitmapReady (Bitmap bitmap);
    }

    /**
     * Moves the hint over the thumb and writes the value while dragging, but renders only when the
     * drag ends.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            if (seekHint == null)
                seekHint = (TextView) getView ().findViewById (R.id.seekbar_hint);
            if (hintLayoutParams == null)
                hintLayoutParams = (LinearLayout.LayoutParams) seekHint.getLayoutParams ();
            // The seek bar in the layout must be a CustomSeekBarHint for this cast.
            Rect bounds = ((CustomSeekBarHint) seekBar).getSeekBarThumb ().getBounds ();
            seekHint.setText (String.valueOf (progress));
            seekHint.getPaint ().getTextBounds (seekHint.getText ().toString (), 0,
                    seekHint.getText ().length (), textBounds);
            // Centres the hint on the thumb: a thumb centre of 300 and text 20 px wide give a left
            // margin of 290.
            hintLayoutParams.setMargins (bounds.centerX () - textBounds.width () / 2, 0, 0, 0);
            seekHint.setLayoutParams (hintLayoutParams);
            // The value goes to the setting picked by the toolbar's adjustmentIndex; other indices
            // change nothing.
            int idx = effectSettings.adjustmentIndex;
            if (idx == 0)
                effectSettings.setBrightness (progress);
            else if (idx == 1)
                effectSettings.setContrast (progress);
            else if (idx == 2)
                effectSettings.setTemperature (progress);
            else if (idx == 3)
                effectSettings.setSaturation (progress);
            else if (idx == 4)
                effectSettings.setTint (progress);
            else if (idx == 5)
                effectSettings.setSharpen (progress);
            else if (idx == 6)
                effectSettings.setBlur (progress);
            else if (idx == 7)
                effectSettings.setHighlights (progress);
            else if (idx == 8)
                effectSettings.setShadows (progress);
        }

        @Override
        public void onStartTrackingTouch (SeekBar seekBar) {
            if (seekHint == null)
                seekHint = (TextView) getView ().findViewById (R.id.seekbar_hint);
            // The hint shows only while the thumb is held.
            seekHint.setVisibility (View.VISIBLE);
        }

        @Override
        public void onStopTrackingTouch (SeekBar seekBar) {
            if (seekHint == null)
                seekHint = (TextView) getView ().findViewById (R.id.seekbar_hint);
            seekHint.setVisibility (View.INVISIBLE);
            // One render per drag, once the value has settled.
            refreshPreview ();
        }
    }
}
