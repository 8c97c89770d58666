/*
 * Tests the tilt-shift effect at two levels. First the static renderer: it paints a blurred bitmap
 * over a sharp one outside a focus area set by the params. Then the full editor flow, started
 * through the shared Editor helpers on a temporary photo: the tilt-shift screen opens from the
 * effects panel and edits the focus. OK passes that focus into the panel's settings and render,
 * while Cancel or Back drops unconfirmed changes.
 */
package app.effects.tiltshift;

import static camera3d.water.effect.Editor.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.effects.adjust.EffectFragment;
import app.effects.adjust.EffectFragment2;

import camera3d.water.effect.Editor;
import camera3d.water.effect.R;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.collage.frame.editor.common.helper.AsyncTaskBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TiltShiftTest {
    /**
     * Two colours that differ widely in their channels, so near with a small tolerance tells which
     * source bitmap a pixel came from.
     */
    static final int SHARP = 0xFFFF0000, BLURRED = 0xFF0000FF;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The 200 x 100 sharp bitmap is both the canvas target and the result, and the blurred one is
     * a quarter size each way. The renderer must therefore stretch it over the 200 x 100 given.
     * centerX 0.25 of 200 puts the focus at x 50, and size 0.2 of the height 100 gives the radius
     * 20; centerY keeps its default.
     */
    static Bitmap render(TiltShiftParams.FocusMode mode) {
        Bitmap sharp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        sharp.eraseColor(SHARP);
        Bitmap blurred = Bitmap.createBitmap(50, 25, Bitmap.Config.ARGB_8888);
        blurred.eraseColor(BLURRED);
        TiltShiftParams params = new TiltShiftParams();
        params.focusMode = mode;
        params.centerX = 0.25f;
        params.size = 0.2f;
        TiltShiftRenderer.render(new Canvas(sharp), blurred, 200, 100, params);
        return sharp;
    }

    @Test
    public void theRendererBlursOutsideTheFocusWithASoftEdge() {
        // Radial: focus of radius 20 at (50, 50), fading out to 32.
        Bitmap radial = render(TiltShiftParams.FocusMode.RADIAL);
        // The centre (50, 50) is inside the focus and (150, 50) lies 100 px away, well past the
        // fade.
        assertTrue(near(radial.getPixel(50, 50), SHARP, 2));
        assertTrue(near(radial.getPixel(150, 50), BLURRED, 2));
        // (76, 50) is 26 px from the centre, between 20 and 32, so it must be a blend more than 40
        // per channel away from both colours.
        int edge = radial.getPixel(76, 50);
        assertFalse(near(edge, SHARP, 40) || near(edge, BLURRED, 40));
        // Linear: a band 20 high each side of y 50, whatever x.
        Bitmap linear = render(TiltShiftParams.FocusMode.LINEAR);
        // (150, 50) lies far from centerX but on y 50, so it stays sharp in linear mode; (150, 2)
        // is 48 px off the band's middle.
        assertTrue(near(linear.getPixel(150, 50), SHARP, 2));
        assertTrue(near(linear.getPixel(150, 2), BLURRED, 2));
        // A zero tolerance requires NONE to leave the sharp bitmap exactly as it was, even far
        // from the focus.
        assertTrue(near(render(TiltShiftParams.FocusMode.NONE).getPixel(150, 2), SHARP, 0));
    }

    @Test
    public void theFragmentSetsTheFocusAndOkRendersItIntoThePreviewAndTheEditor() throws Exception {
        FrameActivity activity = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 400, 600, 0xFFFFFFFF, 0xFF000000));
        EffectFragment2 panel = Editor.openEffects(activity);
        EffectFragment effects = panel.effectFragment;
        // The panel's render before any tilt-shift, kept to prove at the end that OK changed the
        // pixels.
        int[] plain = EffectFragment.pixels(panel.renderedBitmap);
        activity.findViewById(R.id.button_tilt_shift).performClick();
        Editor.idle();
        TiltShiftFragment tilt = effects.tiltShiftFragment;
        assertTrue(tilt.isVisible());
        // The panel's Apply and Cancel are hidden while the screen is open.
        View header = activity.findViewById(R.id.effect_header);
        assertEquals(View.GONE, header.getVisibility());
        // The screen covers the panel's controls and toolbar; its image is at least half the screen wide.
        View screen = tilt.getView(), covered = effects.viewSwitcher;
        int[] at = new int[2], under = new int[2];
        screen.getLocationInWindow(at);
        covered.getLocationInWindow(under);
        // Vertical containment: the screen's top is at or above the covered view's top, and its
        // bottom at or below the covered view's bottom.
        assertTrue(at[1] <= under[1] && at[1] + screen.getHeight() >= under[1] + covered.getHeight());
        View focus = tilt.focusView;
        // The width of the 400 x 600 photo fitted into the focus view at its aspect: a 300 x 600
        // view gives min(300, 600 * 400 / 600 = 400) = 300.
        float shown = Math.min(focus.getWidth(), focus.getHeight() * 400f / 600);
        assertTrue(shown >= activity.getWindow().getDecorView().getWidth() / 2f);
        assertTrue(tilt.sourceBitmap != null && tilt.blurredBitmap != null);
        assertEquals(TiltShiftParams.FocusMode.RADIAL, tilt.params.focusMode);
        Editor.clickText(tilt.getView(), "Linear");
        assertEquals(TiltShiftParams.FocusMode.LINEAR, tilt.params.focusMode);
        // A one-finger drag from the view's centre down to 60% of its height must move the
        // normalised centerY below the middle.
        Editor.gesture(focus, 1, new float[]{focus.getWidth() / 2f, focus.getHeight() / 2f},
                new float[]{focus.getWidth() / 2f, focus.getHeight() * 0.6f});
        assertTrue(tilt.params.centerY > 0.5f);
        Editor.clickText(tilt.getView(), "OK");
        // OK starts a background render; waitFor lets real time pass for it, 5 s at most.
        Editor.waitFor(() -> effects.renderTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED);
        Editor.idle();
        assertEquals(TiltShiftParams.FocusMode.LINEAR, effects.effectSettings.tiltShift.focusMode);
        assertNull(effects.getChildFragmentManager().findFragmentByTag("my_tilt_fragment"));
        assertEquals(1, effects.viewSwitcher.getDisplayedChild());
        assertEquals(View.VISIBLE, header.getVisibility());
        int[] tilted = EffectFragment.pixels(panel.renderedBitmap);
        assertFalse(Arrays.equals(plain, tilted));
        activity.findViewById(R.id.button_effect_apply).performClick();
        Editor.idle();
        assertTrue(Arrays.equals(tilted, EffectFragment.pixels(activity.filteredBitmap)));

        // Its Cancel, and Back, on a reopened tilt-shift close it, show the header and keep the confirmed focus.
        Editor.openEffects(activity);
        // Pass 0 closes with Cancel and pass 1 with Back. Each pass picks Radial without
        // confirming it, so the settings must still hold the LINEAR confirmed earlier.
        for (int back = 0; back < 2; back++) {
            activity.findViewById(R.id.button_tilt_shift).performClick();
            Editor.idle();
            assertEquals(View.GONE, header.getVisibility());
            Editor.clickText(effects.tiltShiftFragment.getView(), "Radial");
            if (back == 1) {
                activity.onBackPressed();
            } else {
                Editor.clickText(effects.tiltShiftFragment.getView(), "Cancel");
            }
            Editor.idle();
            assertNull(effects.getChildFragmentManager().findFragmentByTag("my_tilt_fragment"));
            assertEquals(View.VISIBLE, header.getVisibility());
            assertEquals(TiltShiftParams.FocusMode.LINEAR, effects.effectSettings.tiltShift.focusMode);
        }
    }
}
