/*
 * Robolectric tests of the effect renderer, reached through the editor's effect fragment. A helper
 * opens the editor on a generated two-colour photo and returns the fragment. The tests set filter
 * and adjustment values on its settings and run the render step directly on test bitmaps,
 * comparing whole pixel arrays. They check that neutral settings change nothing and that each
 * filter and adjustment changes something. They also check two filters on simple shapes and that
 * the automatic settings follow the photo's brightness.
 */
package app.effects.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import camera3d.water.effect.Editor;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.lightfilter.LightFilterHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EffectFiltersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    EffectFragment panel(int top, int bottom) throws Exception {
        // Writes a 200x150 photo with the two given colours into the temporary folder, starts the
        // editor on it and opens the effect panel.
        return Editor.openEffects(Editor.start(Editor.photo(folder.getRoot(), "photo.png", 200, 150, top, bottom))).effectFragment;
    }

    /** A 120x90 picture of one colour with a second colour from x = 60 (a step) or in a disc of radius 10 at the centre. */
    static Bitmap picture(int ground, int figure, boolean step) {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ground);
        Paint paint = new Paint();
        paint.setColor(figure);
        if (step) {
            new Canvas(bitmap).drawRect(60, 0, 120, 90, paint);
        } else {
            new Canvas(bitmap).drawCircle(60, 45, 10, paint);
        }
        return bitmap;
    }

    /** Gradients, a disc and a bar: enough structure for every filter to show. */
    static Bitmap pattern() {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        // Red is 2x (0–238), green is 2y (0–178) and blue is fixed at 90, so the picture varies on
        // both axes and position-dependent filters also leave a trace.
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 120; x++)
                bitmap.setPixel(x, y, 0xFF000000 | (x * 2) << 16 | (y * 2) << 8 | 90);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFF0A0);
        canvas.drawCircle(40, 35, 18, paint);
        paint.setColor(0xFF102030);
        canvas.drawRect(70, 50, 110, 62, paint);
        return bitmap;
    }

    static int[] rendered(EffectFragment fragment) {
        Bitmap bitmap = pattern();
        // Applies the effects in place and synchronously, without starting the task, so no waiting
        // is needed.
        fragment.new RenderTask().applyRenderedEffects(bitmap);
        return EffectFragment.pixels(bitmap);
    }

    @Test
    public void everyFilterLightFilterAndAdjustmentChangesTheRenderAndNoTwoFiltersAgree() throws Exception {
        EffectFragment fragment = panel(0xFF808080, 0xFF404040);
        int[] plain = rendered(fragment);
        // Filter 0 with default adjustments must leave the pixels exactly equal.
        assertTrue(Arrays.equals(EffectFragment.pixels(pattern()), plain));
        Map<Integer, Integer> seen = new HashMap<>();
        int count = EffectCatalog.filterThumbIds.length;
        // Index 0 is the plain entry, followed by 33 filters and then the light filters, which is
        // why the loop starts at 1.
        assertEquals(1 + 33 + LightFilterHelper.COUNT, count);
        for (int filter = 1; filter < count; filter++) {
            fragment.effectSettings.filterSelection = filter;
            int[] result = rendered(fragment);
            assertFalse("filter " + filter, Arrays.equals(plain, result));
            // put returns the filter that earlier produced the same hash. Results are compared by
            // hash, so equal hashes count as a match.
            Integer twin = seen.put(Arrays.hashCode(result), filter);
            assertTrue("filters " + twin + " and " + filter, twin == null);
        }
        fragment.effectSettings.filterSelection = 0;
        String[] names = {"Brightness", "Contrast", "Temperature", "Saturation", "Tint", "Sharpen", "Blur", "Highlights", "Shadows"};
        for (String name : names) {
            // Each adjustment is set by reflection to 90, away from the default 50. Setting it
            // back to 50 must restore the plain render exactly.
            EffectData.class.getMethod("set" + name, int.class).invoke(fragment.effectSettings, 90);
            assertFalse(name, Arrays.equals(plain, rendered(fragment)));
            EffectData.class.getMethod("set" + name, int.class).invoke(fragment.effectSettings, 50);
            assertTrue(name, Arrays.equals(plain, rendered(fragment)));
        }
    }

    @Test
    public void bulgeSwellsTheCentreAndSharpenSteepensEdgesButKeepsFlatAreas() throws Exception {
        EffectFragment fragment = panel(0xFF808080, 0xFF404040);
        Bitmap disc = picture(0xFF000000, 0xFFFFFFFF, false);
        fragment.effectSettings.filterSelection = 33;
        fragment.new RenderTask().applyRenderedEffects(disc);
        // The disc has radius 10, so x = 74 on the centre row is black before the filter. Filter
        // 33 must turn it white.
        assertEquals(0xFFFFFFFF, disc.getPixel(60 + 14, 45));

        fragment.effectSettings.filterSelection = 0;
        fragment.effectSettings.setSharpen(90);
        Bitmap step = picture(0xFF606060, 0xFFA0A0A0, true);
        fragment.new RenderTask().applyRenderedEffects(step);
        // Just left of the edge must fall below the dark value and just right must rise above the
        // light one, an overshoot on both sides.
        assertTrue(EffectFragment.luma(step.getPixel(58, 45)) < 0x60 && EffectFragment.luma(step.getPixel(61, 45)) > 0xA0);
        // Rows 0, 11, …, 88 are checked far from the edge, where the colours must stay exact.
        for (int y = 0; y < 90; y += 11) {
            assertEquals(0xFF606060, step.getPixel(4, y));
            assertEquals(0xFFA0A0A0, step.getPixel(116, y));
        }
    }

    @Test
    public void autoSetRaisesBrightnessOfADarkPhotoAndLowersItForABrightOne() throws Exception {
        FrameActivity editor = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 200, 150, 0xFF202830, 0xFF303020));
        EffectFragment dark = Editor.openEffects(editor).effectFragment;
        float[] figures = new float[4];
        // All four measured figures must be positive, and the last must lie within 0.2 of 1.
        EffectFragment.measureHistogram(dark.sourceBitmap, figures);
        for (float figure : figures) {
            assertTrue(figure > 0);
        }
        assertEquals(1, figures[3], 0.2f);
        dark.autoSetParameters();
        // The default is 50, so auto on the dark photo must raise brightness above it.
        assertTrue(dark.effectSettings.getBrightness() > 50);
        // After Replace -> Photo with a bright one, Auto measures that.
        Editor.replace(editor, 0, Editor.photo(folder.getRoot(), "bright.png", 200, 150, 0xFFF0E8E0, 0xFFE0E8F0));
        // Opening again yields a fragment that measures the replaced photo.
        EffectFragment bright = Editor.openEffects(editor).effectFragment;
        bright.autoSetParameters();
        assertTrue(bright.effectSettings.getBrightness() < 50);
    }
}
