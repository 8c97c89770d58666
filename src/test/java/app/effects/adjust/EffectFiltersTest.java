package app.effects.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import camera3d.water.effect.Editor;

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
        return Editor.openEffects(Editor.start(Editor.photo(folder.getRoot(), "photo.png", 200, 150, top, bottom))).effectFragment;
    }

    /** Gradients, a disc and a bar: enough structure for every filter to show. */
    static Bitmap pattern() {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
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
        fragment.new RenderTask().applyRenderedEffects(bitmap);
        return EffectFragment.pixels(bitmap);
    }

    @Test
    public void everyFilterLightFilterAndAdjustmentChangesTheRenderAndNoTwoFiltersAgree() throws Exception {
        EffectFragment fragment = panel(0xFF808080, 0xFF404040);
        int[] plain = rendered(fragment);
        assertTrue(Arrays.equals(EffectFragment.pixels(pattern()), plain));
        Map<Integer, Integer> seen = new HashMap<>();
        int count = EffectCatalog.filterThumbIds.length;
        assertEquals(1 + 33 + LightFilterHelper.COUNT, count);
        for (int filter = 1; filter < count; filter++) {
            fragment.effectSettings.filterSelection = filter;
            int[] result = rendered(fragment);
            assertFalse("filter " + filter, Arrays.equals(plain, result));
            Integer twin = seen.put(Arrays.hashCode(result), filter);
            assertTrue("filters " + twin + " and " + filter, twin == null);
        }
        fragment.effectSettings.filterSelection = 0;
        String[] names = {"Brightness", "Contrast", "Temperature", "Saturation", "Tint", "Sharpen", "Blur", "Highlights", "Shadows"};
        for (String name : names) {
            EffectData.class.getMethod("set" + name, int.class).invoke(fragment.effectSettings, 90);
            assertFalse(name, Arrays.equals(plain, rendered(fragment)));
            EffectData.class.getMethod("set" + name, int.class).invoke(fragment.effectSettings, 50);
            assertTrue(name, Arrays.equals(plain, rendered(fragment)));
        }
    }

    @Test
    public void autoSetRaisesBrightnessOfADarkPhotoAndLowersItForABrightOne() throws Exception {
        EffectFragment dark = panel(0xFF202830, 0xFF303020);
        float[] figures = new float[4];
        EffectFragment.measureHistogram(dark.sourceBitmap, figures);
        for (float figure : figures) {
            assertTrue(figure > 0);
        }
        assertEquals(1, figures[3], 0.2f);
        dark.autoSetParameters();
        assertTrue(dark.effectSettings.getBrightness() > 50);
        EffectFragment bright = panel(0xFFF0E8E0, 0xFFE0E8F0);
        bright.autoSetParameters();
        assertTrue(bright.effectSettings.getBrightness() < 50);
    }
}
