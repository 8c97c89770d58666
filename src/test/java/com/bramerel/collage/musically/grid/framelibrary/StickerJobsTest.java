/*
 * Robolectric tests of the editor's stickers, covering several behaviours: picking one from the
 * grid, dragging and pinching it, the opacity bar, and the eraser with undo and redo. They also
 * cover placement in the saved image and a picker that survives recreation. Each test starts an
 * editor on a flat grey photo. addSticker clicks a grid item and returns the newest child of
 * stickerContainer. onScreen maps a sticker's content rectangle through its matrix to where it
 * sits in the container. Touches go through gesture, and edit clicks a control followed by
 * Editor.idle so its effects land before asserting.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import static camera3d.water.effect.Editor.gesture;
import static camera3d.water.effect.Editor.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera3d.water.effect.Editor;
import camera3d.water.effect.R;

import com.collage.frame.editor.common.sticker.StickerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StickerJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FrameActivity activity;

    @Before
    public void start() throws Exception {
        activity = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 400, 300, 0xFF808080, 0xFF808080));
    }

    /**
     * Opens the picker and idles so its fragment is in place before its GridView is looked up.
     */
    GridView picker() {
        activity.findViewById(R.id.button_pip_sticker).performClick();
        Editor.idle();
        return Editor.find(activity.findViewById(R.id.sticker_grid_fragment_container), GridView.class);
    }

    StickerView addSticker(int item) {
        GridView grid = picker();
        grid.performItemClick(grid.getChildAt(item), item, item);
        Editor.idle();
        // The last child is taken because a new sticker is expected to be appended to the
        // container.
        return (StickerView) activity.stickerContainer.getChildAt(activity.stickerContainer.getChildCount() - 1);
    }

    RectF onScreen(StickerView sticker) {
        RectF rect = sticker.getContentRect();
        // Content coordinates mapped through the sticker's matrix give its bounds in the
        // container's coordinates.
        sticker.getStickerData().matrix.mapRect(rect);
        return rect;
    }

    static SeekBar dialogBar() {
        // The size and hardness dialogs are each read through the SeekBar in the latest dialog's
        // window.
        return Editor.find(((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().getDecorView(), SeekBar.class);
    }

    void edit(int id) {
        activity.findViewById(id).performClick();
        Editor.idle();
    }

    @Test
    public void aPickedStickerIsAddedSelectedAndBackClosesThePicker() {
        StickerView sticker = addSticker(2);
        assertEquals(1, activity.stickerContainer.getChildCount());
        assertTrue(sticker.isViewSelected());
        assertTrue(activity.stickerView == sticker);
        assertEquals(View.VISIBLE, activity.stickerEditLayout.getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sticker_picker"));
        // The sticker is drawn on screen: its art's middle pixel is opaque.
        Bitmap screen = Editor.draw(activity.stickerContainer);
        RectF rect = onScreen(sticker);
        assertEquals(255, screen.getPixel((int) rect.centerX(), (int) rect.centerY()) >>> 24);

        picker();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("sticker_picker"));
        // Back first closes the open picker and reports it handled; with nothing left open the
        // second Back returns false.
        assertTrue(activity.stickerManager.onBackPressed());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("sticker_picker"));
        assertFalse(activity.stickerManager.onBackPressed());
    }

    @Test
    public void aStickerMovesByTouchAndThenFollowsThePhoto() {
        StickerView sticker = addSticker(0);
        RectF start = onScreen(sticker);
        gesture(activity.stickerContainer, 1, new float[]{start.centerX(), start.centerY()},
                new float[]{start.centerX() + 20, start.centerY() + 10});
        Editor.idle();
        assertEquals(start.centerX() + 20, onScreen(sticker).centerX(), 0.5f);
        float width = onScreen(sticker).width();
        float x = onScreen(sticker).centerX(), y = onScreen(sticker).centerY();
        // Two fingers 20 px apart spread to 40 px apart, a factor of 2, so the width should double
        // to within 1 px.
        gesture(activity.stickerContainer, 2, new float[]{x - 10, y, x + 10, y}, new float[]{x - 20, y, x + 20, y});
        assertEquals(width * 2, onScreen(sticker).width(), 1);

        // Where the sticker stands on the photo stays the same when the photo turns and flips.
        float[] centre = {onScreen(sticker).centerX(), onScreen(sticker).centerY()};
        Matrix inverse = new Matrix();
        // Mapping the centre through the inverse of imageMatrix gives its place in photo
        // coordinates. After the rotate and flip it is mapped again with the changed matrix and
        // must land on the same point.
        activity.imageMatrix.invert(inverse);
        inverse.mapPoints(centre);
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        activity.findViewById(R.id.button_straighten_flip_horizontal).performClick();
        float[] now = {onScreen(sticker).centerX(), onScreen(sticker).centerY()};
        activity.imageMatrix.invert(inverse);
        inverse.mapPoints(now);
        assertEquals(centre[0], now[0], 0.5f);
        assertEquals(centre[1], now[1], 0.5f);
        // The editor's button deselected it; so does a tap outside once selected again.
        assertFalse(sticker.isViewSelected());
        assertEquals(View.GONE, activity.stickerEditLayout.getVisibility());
        sticker.setViewSelected(true);
        // A one-pointer tap at (2, 2), near the container's corner and away from the sticker,
        // clears the selection.
        gesture(activity.stickerContainer, 1, new float[]{2, 2}, new float[]{2, 2});
        assertFalse(sticker.isViewSelected());
        assertNull(activity.stickerView);
    }

    @Test
    public void theOpacityBarSetsTheStickersAlpha() {
        StickerView sticker = addSticker(1);
        edit(R.id.btn_sticker_transparent);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar_sticker_opacity);
        assertEquals(View.VISIBLE, activity.transparentLayout.getVisibility());
        // The bar starts at full opacity, 255, and its progress becomes the sticker's alpha
        // directly.
        assertEquals(255, bar.getProgress());
        bar.setProgress(100);
        assertEquals(100, sticker.getBitmapAlpha());
        edit(R.id.btn_transparent_sticker_done);
        assertEquals(View.GONE, activity.transparentLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.stickerOptionLayout.getVisibility());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theEraserClearsAlongTheDragWithUndoRedoAndDoneKeepsIt() {
        StickerView sticker = addSticker(1);
        // Kept to show at the end that erasing produced a new bitmap rather than working on this
        // one.
        Bitmap original = sticker.bitmap;
        edit(R.id.btn_sticker_eraser);
        // While the eraser is open the sticker's own drawing is hidden by alpha 0.
        assertEquals(0, sticker.getBitmapAlpha());
        View undo = activity.findViewById(R.id.btn_eraser_undo), redo = activity.findViewById(R.id.btn_eraser_redo);
        // All five buttons fit on a 360dp-wide screen.
        TextView done = (TextView) activity.findViewById(R.id.btn_eraser_sticker_done);
        // Done's width must hold its label plus padding, and its right edge must stay inside the
        // eraser row.
        assertTrue(done.getWidth() >= done.getPaint().measureText("Done") + done.getTotalPaddingLeft() + done.getTotalPaddingRight());
        assertTrue(done.getRight() <= activity.eraserOptionLayout.getWidth());
        assertFalse(undo.isEnabled() || redo.isEnabled());
        edit(R.id.btn_sticker_eraser_size);
        SeekBar size = dialogBar();
        // The size dialog opens at 40 and its progress is the eraser's stroke width; hardness
        // progress becomes its blur radius.
        assertEquals(40, size.getProgress());
        size.setProgress(20);
        assertEquals(20, activity.eraserView.getStrokeWidth(), 0);
        edit(R.id.btn_sticker_eraser_hardness);
        dialogBar().setProgress(4);
        assertEquals(4, activity.eraserView.getBlurRadius(), 0);

        RectF rect = onScreen(sticker);
        // A horizontal drag across the whole sticker at mid height clears a band through the
        // middle of the eraser's bitmap, while a pixel 20 rows above stays opaque.
        gesture(activity.eraserView, 1, new float[]{rect.left, rect.centerY()}, new float[]{rect.right, rect.centerY()});
        Bitmap erased = activity.eraserView.getSourceBitmap();
        int mid = erased.getHeight() / 2;
        assertEquals(0, erased.getPixel(erased.getWidth() / 2, mid) >>> 24);
        assertEquals(255, erased.getPixel(erased.getWidth() / 2, mid - 20) >>> 24);
        // One stroke enables undo only. Undoing restores the pixel and moves the step to redo, and
        // redo clears it again.
        assertTrue(undo.isEnabled() && !redo.isEnabled());
        edit(R.id.btn_eraser_undo);
        assertEquals(255, erased.getPixel(erased.getWidth() / 2, mid) >>> 24);
        assertTrue(!undo.isEnabled() && redo.isEnabled());
        edit(R.id.btn_eraser_redo);
        assertEquals(0, erased.getPixel(erased.getWidth() / 2, mid) >>> 24);
        edit(R.id.btn_eraser_sticker_done);
        // Done hands the eraser's bitmap object itself to the sticker and restores its alpha.
        assertTrue(sticker.bitmap == erased);
        assertEquals(255, sticker.getBitmapAlpha());

        edit(R.id.btn_sticker_eraser);
        gesture(activity.eraserView, 1, new float[]{rect.centerX(), rect.top}, new float[]{rect.centerX(), rect.bottom});
        // A second session makes a vertical stroke and then leaves by Back. The eraser view is
        // dropped and the sticker keeps the bitmap object from the first Done.
        activity.onBackPressed();
        assertTrue(sticker.bitmap == erased);
        assertNull(activity.eraserView);
        assertEquals(255, sticker.getBitmapAlpha());
        assertFalse(original == erased);
    }

    @Test
    public void theSavedImageShowsTheStickerWhereTheEditorDoes() throws Exception {
        StickerView sticker = addSticker(1);
        gesture(activity.stickerContainer, 1, new float[]{onScreen(sticker).centerX(), onScreen(sticker).centerY()},
                new float[]{onScreen(sticker).centerX(), onScreen(sticker).centerY() - 30});
        Editor.idle();
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        RectF window = activity.editorView.imageBounds;
        RectF rect = onScreen(sticker);
        String path = activity.editorView.saveImageToFile();
        Bitmap saved = BitmapFactory.decodeFile(path);
        // The saved image is the frame's rectangle on screen, scaled up.
        float scale = saved.getWidth() / (activity.editorView.frameScale * activity.frameImage.getWidth());
        // The sticker art's middle pixel should appear in the saved image at its screen centre
        // mapped this way.
        int colour = sticker.bitmap.getPixel(sticker.bitmap.getWidth() / 2, sticker.bitmap.getHeight() / 2);
        int x = (int) ((rect.centerX() - activity.editorView.offsetX) * scale);
        int y = (int) ((rect.centerY() - activity.editorView.offsetY) * scale);
        assertTrue(near(saved.getPixel(x, y), colour, 12));
        assertTrue(window.contains(rect.centerX(), rect.centerY()));
    }

    @Test
    public void aRecreatedEditorReconnectsTheOpenPicker() {
        picker();
        // recreate destroys this activity, so the new instance must be fetched before anything
        // else is looked up.
        Editor.controller.recreate();
        activity = Editor.controller.get();
        Editor.idle();
        GridView grid = Editor.find(activity.findViewById(R.id.sticker_grid_fragment_container), GridView.class);
        // Picking from the restored picker's grid must add the sticker to the new activity's
        // container and select it.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Editor.idle();
        assertEquals(1, activity.stickerContainer.getChildCount());
        assertTrue(activity.stickerView == activity.stickerContainer.getChildAt(0));
    }
}
