/*
 * Drives the effect panel through its real buttons and lists under Robolectric. Each test starts
 * the editor on a generated photo and opens the panel. Helpers click a view or tap a list item,
 * then wait until the render task is absent or finished and the main looper is idle, so the
 * preview then shows the last render. The tests cover apply and cancel, list selection, the
 * locked-item refusal and the adjustment page with its seek bar. They also cover auto and reset,
 * cancel and back on a page, and settings kept through re-creation and parcelling.
 */
package app.effects.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import camera3d.water.effect.Editor;
import camera3d.water.effect.R;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.bramerel.collage.musically.grid.squareartlibrary.CustomSeekBarHint;
import com.collage.frame.editor.common.helper.AsyncTaskBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EffectPanelTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FrameActivity activity;
    EffectFragment2 panel;
    EffectFragment effects;

    @Before
    public void open() throws Exception {
        activity = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 200, 150, 0xFF3060A0, 0xFFA06030));
        panel = Editor.openEffects(activity);
        effects = panel.effectFragment;
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        rendered();
    }

    void rendered() throws Exception {
        // renderTask is null when no render has started; the status comes through AsyncTaskBase's
        // name-mapped TaskStatus.
        Editor.waitFor(() -> effects.renderTask == null || effects.renderTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED);
        Editor.idle();
    }

    int[] preview() {
        // Reads the preview's pixels, which only works while the ImageView holds a BitmapDrawable.
        return EffectFragment.pixels(((BitmapDrawable) panel.preview.getDrawable()).getBitmap());
    }

    void tap(int listId, int item) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Idling first lets the list lay out; findViewHolderForAdapterPosition returns null for a
        // position without a bound holder.
        Editor.idle();
        list.findViewHolderForAdapterPosition(item).itemView.performClick();
        rendered();
    }

    @Test
    public void thePanelPreviewsTheRenderAndApplyHandsItToTheEditor() throws Exception {
        assertTrue(panel.isVisible());
        // Before any effect, the preview equals the editor's source photo.
        assertTrue(Arrays.equals(EffectFragment.pixels(activity.sourceBitmap), preview()));
        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 1);
        click(R.id.button_effect_apply);
        assertFalse(panel.isVisible());
        int[] grey = EffectFragment.pixels(activity.filteredBitmap);
        // Grey means equal channels, so the blue channel must equal the luma to within 1.
        assertEquals(EffectFragment.luma(grey[0]), grey[0] & 255, 1);
        assertEquals(1, activity.effectData.filterSelection);
        // The editor draws the applied picture in the window: grey, where the photo was blue.
        int shown = Editor.draw(activity.editorView).getPixel((int) activity.editorView.imageBounds.centerX(),
                (int) activity.editorView.imageBounds.top + 5);
        assertEquals((shown >> 16) & 255, shown & 255, 2);

        Editor.openEffects(activity);
        // The panel's own cancel must close it without applying.
        activity.findViewById(R.id.button_effect_cancel).performClick();
        Editor.idle();
        assertFalse(panel.isVisible());
        Editor.openEffects(activity);
        // Back closes the open filter page first, then the panel.
        activity.onBackPressed();
        // Back from the filter page starts a render, so wait for it before checking that the panel
        // stays open.
        rendered();
        assertTrue(panel.isVisible());
        activity.onBackPressed();
        Editor.idle();
        assertFalse(panel.isVisible());
    }

    @Test
    public void tappingAListItemSelectsAndRendersItAndLockedItemsAreRefused() throws Exception {
        // Pairs of page button and list; i / 2 is the flipper child each button must show, from 0
        // to 3.
        int[] lists = {R.id.button_fx, R.id.filter_RecyclerView, R.id.button_frame, R.id.border_RecyclerView,
                R.id.button_light, R.id.overlay_RecyclerView, R.id.button_texture, R.id.texture_RecyclerView};
        for (int i = 0; i < lists.length; i += 2) {
            int[] before = preview();
            click(lists[i]);
            assertEquals(i / 2, effects.controlFlipper.getDisplayedChild());
            tap(lists[i + 1], 2);
            RecyclerView list = (RecyclerView) activity.findViewById(lists[i + 1]);
            Editor.idle();
            assertEquals(2, ((EffectAdapter) list.getAdapter()).getSelectedIndex());
            // The tapped item must carry the selection background colour.
            assertEquals(0xFFE91E63, ((ColorDrawable) list.findViewHolderForAdapterPosition(2).itemView.getBackground()).getColor());
            assertFalse("list " + i / 2, Arrays.equals(before, preview()));
        }
        click(R.id.button_fx);
        int[] before = preview();
        RecyclerView filters = (RecyclerView) activity.findViewById(R.id.filter_RecyclerView);
        // Scrolling first binds a holder at position 9 so it can be tapped.
        filters.scrollToPosition(9);
        tap(R.id.filter_RecyclerView, 9);
        assertEquals("This item is part of the Pro version", ShadowToast.getTextOfLatestToast());
        // The refused item leaves the selection at 2, set by the fx pass of the loop above, and
        // the preview unchanged.
        assertEquals(2, effects.effectSettings.filterSelection);
        assertTrue(Arrays.equals(before, preview()));
        assertFalse(EffectCatalog.premiumUnlocked);
    }

    @Test
    public void adjustmentsOpenTheirPageAndRenderOnRelease() throws Exception {
        click(R.id.button_contrast);
        // Contrast lives on flipper child 4, after the four list pages.
        assertEquals(4, effects.controlFlipper.getDisplayedChild());
        assertEquals("Contrast", ((TextView) activity.findViewById(R.id.lib_current_adjustmen_label)).getText().toString());
        CustomSeekBarHint bar = (CustomSeekBarHint) activity.findViewById(R.id.seek_bar_adjustment);
        assertEquals(50, bar.getProgress());
        // The drag is started by hand so the hint shows. setProgress alone updates the hint, and
        // only the release renders.
        effects.seekBarListener.onStartTrackingTouch(bar);
        bar.setProgress(80);
        TextView hint = (TextView) activity.findViewById(R.id.seekbar_hint);
        assertEquals("80", hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        int[] before = preview();
        effects.seekBarListener.onStopTrackingTouch(bar);
        rendered();
        assertEquals(80, effects.effectSettings.getContrast());
        assertFalse(Arrays.equals(before, preview()));
        click(R.id.button_brightness);
        // Switching to brightness loads that adjustment's value, still the default 50, into the
        // shared bar.
        assertEquals(50, bar.getProgress());
        assertEquals("Brightness", ((TextView) activity.findViewById(R.id.lib_current_adjustmen_label)).getText().toString());
    }

    @Test
    public void autoSetAndResetChangeTheAdjustments() throws Exception {
        click(R.id.button_saturation);
        click(R.id.button_auto_set_parameters);
        // Copied before OK and reset change the settings, so the auto result can be compared with
        // the defaults.
        EffectData auto = new EffectData(effects.effectSettings);
        assertTrue(auto.differsFrom(new EffectData()));
        click(R.id.button_lib_ok);
        click(R.id.button_filter_reset);
        assertFalse(effects.effectSettings.differsFrom(new EffectData()));
    }

    @Test
    public void panelCancelAndBackRevertWhileOkKeeps() throws Exception {
        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 3);
        // The page's cancel reverts the filter to 0 and returns the switcher to child 1.
        click(R.id.button_lib_cancel);
        assertEquals(0, effects.effectSettings.filterSelection);
        assertEquals(1, effects.viewSwitcher.getDisplayedChild());
        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 4);
        // Back on a filter page must revert like cancel and keep the panel open.
        activity.onBackPressed();
        rendered();
        assertEquals(0, effects.effectSettings.filterSelection);
        assertTrue(panel.isVisible());
        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 5);
        click(R.id.button_lib_ok);
        assertEquals(5, effects.effectSettings.filterSelection);
    }

    @Test
    public void settingsSurviveReCreationAndEveryFieldCounts() throws Exception {
        click(R.id.button_fx);
        tap(R.id.filter_RecyclerView, 3);
        effects.effectSettings.setShadows(70);
        effects.effectSettings.tiltShift.focusMode = app.effects.tiltshift.TiltShiftParams.FocusMode.LINEAR;
        Editor.controller.recreate();
        Editor.idle();
        // The restored fragment is reached through the new activity's panel, not the old
        // reference.
        EffectFragment restored = ((FrameActivity) Editor.controller.get()).effectFragment.effectFragment;
        assertFalse(restored.effectSettings.differsFrom(effects.effectSettings));
        assertEquals(3, restored.effectSettings.filterSelection);
        assertEquals(70, restored.effectSettings.getShadows());

        EffectData data = new EffectData();
        String[] setters = {"Brightness", "Contrast", "Temperature", "Saturation", "Tint", "Sharpen", "Blur", "Highlights", "Shadows"};
        for (String name : setters) {
            EffectData changed = new EffectData();
            // Setting each field to 20 must count in differsFrom, survive a parcel round trip and
            // be cleared by resetToDefaults, so no field is left out of any of them.
            EffectData.class.getMethod("set" + name, int.class).invoke(changed, 20);
            assertTrue(name, changed.differsFrom(data));
            Parcel parcel = Parcel.obtain();
            changed.writeToParcel(parcel, 0);
            // Rewinds the parcel so reading starts at the first written value.
            parcel.setDataPosition(0);
            assertFalse(name, EffectData.CREATOR.createFromParcel(parcel).differsFrom(changed));
            changed.resetToDefaults();
            assertFalse(name, changed.differsFrom(data));
        }
    }
}
