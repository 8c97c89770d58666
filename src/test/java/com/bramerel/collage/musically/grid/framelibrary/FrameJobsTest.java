/*
 * Drives the frame editor through its tools on a 400 x 300 photo whose halves have distinct
 * colours. The tools covered are frame choice, touch gestures, layout turns and flips, photo and
 * background replacement, opacity, blur, crop and footer pages. Each test starts a fresh activity
 * in start and reads results two ways. One is drawn pixels of the editor view; the other is the
 * activity's image matrix, whose values 0 and 4 are the x and y scale, 1 the x skew, and 2 and 5
 * the translations.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import static camera3d.water.effect.Editor.draw;
import static camera3d.water.effect.Editor.gesture;
import static camera3d.water.effect.Editor.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import camera3d.water.effect.Editor;
import camera3d.water.effect.R;

import com.collage.frame.editor.common.crop.CropFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameJobsTest {
    /**
     * The photo's top and bottom colours; with the photo centred in the window they meet at the
     * window's centre line.
     */
    static final int TOP = 0xFFD02020, BOTTOM = 0xFF2020D0;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FrameActivity activity;
    FrameActivity.EditorView editor;

    @Before
    public void start() throws Exception {
        activity = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 400, 300, TOP, BOTTOM));
        editor = activity.editorView;
    }

    /**
     * Redraws the whole editor view on each call, so every reading reflects the state after the
     * last action.
     */
    int pixel(float x, float y) {
        return draw(editor).getPixel((int) x, (int) y);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        Editor.idle();
    }

    /** Where the photo's point (x, y) is on screen. */
    float[] mapped(float x, float y) {
        // mapPoints transforms the array in place, so the photo point becomes screen coordinates.
        float[] point = {x, y};
        activity.imageMatrix.mapPoints(point);
        return point;
    }

    /**
     * setProgress alone does not call onStopTrackingTouch, and the blur applies on release, so the
     * test invokes the listener itself.
     */
    void blur(int progress) {
        click(R.id.button_pip_blur);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.pip_blur_seek_bar);
        bar.setProgress(progress);
        activity.seekBarListener.onStopTrackingTouch(bar);
    }

    float[] values() {
        float[] values = new float[9];
        activity.imageMatrix.getValues(values);
        return values;
    }

    @Test
    public void choosingAFrameFitsThePhotoIntoItsWindowAndItemZeroShowsThePhotoAlone() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.pip_recyler);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Editor.idle();
        assertEquals(2, activity.selectedFrame);
        assertEquals(2, activity.frameAdapter.getSelectedPosition());
        assertTrue(((ColorDrawable) list.findViewHolderForAdapterPosition(2).itemView.getBackground()).getColor() == 0xFFE91E63);
        RectF window = editor.imageBounds;
        // Frame 2's window is 200 units wide scaled by frameScale, within 1 px.
        assertEquals(200 * activity.editorView.frameScale, window.width(), 1);
        assertTrue(near(pixel(window.centerX(), window.top + 5), TOP, 4));
        assertTrue(near(pixel(window.centerX(), window.bottom - 5), BOTTOM, 4));
        // 4 px above the window shows frame 2's ring, a colour unlike frame 1's.
        assertTrue(near(pixel(window.centerX(), window.top - 4), 0xFF1E88E5, 4));
        // The photo's centre sits on the window's centre.
        assertEquals(window.centerX(), mapped(200, 150)[0], 1);
        assertEquals(window.centerY(), mapped(200, 150)[1], 1);

        // Frame 0 has no window, so the check goes through the matrix-mapped centre, 10 px above
        // and below it.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(0, activity.selectedFrame);
        float[] center = mapped(200, 150);
        assertTrue(near(pixel(center[0], center[1] - 10), TOP, 4));
        assertTrue(near(pixel(center[0], center[1] + 10), BOTTOM, 4));
    }

    @Test
    public void dragPinchAndTurnMoveThePhotoInsideTheWindow() {
        RectF window = new RectF(editor.imageBounds);
        float x = window.centerX(), y = window.centerY();
        // The halves meet at the window's centre; dragging down 30 px brings the top half under it.
        gesture(editor, 1, new float[]{x, y}, new float[]{x, y + 15}, new float[]{x, y + 30});
        assertTrue(near(pixel(x, y + 20), TOP, 4));
        // A drag that starts outside the window doesn't move the photo.
        float[] before = values();
        // A drag from (2, 2) starts outside the window, so the x translation must stay put.
        gesture(editor, 1, new float[]{2, 2}, new float[]{40, 40});
        assertEquals(before[2], values()[2], 0.01f);

        // For a rotated, scaled matrix, hypot(scaleX, skewX) is the scale whatever the angle.
        float scale = (float) Math.hypot(values()[0], values()[1]);
        // The fingers spread from 180 to 300 px apart, a factor of about 1.67, well over the 1.2
        // asserted.
        gesture(editor, 2, new float[]{x - 90, y, x + 90, y}, new float[]{x - 120, y, x + 120, y}, new float[]{x - 150, y, x + 150, y});
        assertTrue(Math.hypot(values()[0], values()[1]) > scale * 1.2);

        // The finger line turns from level to the points (±43.3, ±25): 43.3 = 50 cos 30 and 25 =
        // 50 sin 30. With screen y pointing down, that reports -30.
        gesture(editor, 2, new float[]{x - 50, y, x + 50, y}, new float[]{x - 50, y - 10, x + 50, y + 10},
                new float[]{x - 43.3f, y - 25, x + 43.3f, y + 25});
        assertEquals(-30, editor.getRotationAngle(activity.imageMatrix), 1);
        // A further 58 degrees comes within 4 of a right angle, and the turn snaps onto it.
        gesture(editor, 2, new float[]{x - 50, y, x + 50, y}, new float[]{x - 43.3f, y - 25, x + 43.3f, y + 25},
                new float[]{x - 26.5f, y - 42.4f, x + 26.5f, y + 42.4f});
        assertEquals(-90, editor.getRotationAngle(activity.imageMatrix), 0.01f);
        // From there a further 88 degrees snaps onto -180.
        gesture(editor, 2, new float[]{x - 50, y, x + 50, y}, new float[]{x - 43.3f, y - 25, x + 43.3f, y + 25},
                new float[]{x - 26.5f, y - 42.4f, x + 26.5f, y + 42.4f}, new float[]{x - 1.7f, y - 50, x + 1.7f, y + 50});
        assertEquals(180, Math.abs(editor.getRotationAngle(activity.imageMatrix)), 0.01f);
    }

    @Test
    public void layoutToolsTurnFlipAndRecentreThePhoto() {
        click(R.id.button_pip_layout);
        // The first re-centre takes the footer's measured height into the layout.
        click(R.id.nocrop_center);
        float[] start = values();
        click(R.id.button_straighten_rotate_right);
        assertEquals(-90, editor.getRotationAngle(activity.imageMatrix), 0.01f);
        click(R.id.button_straighten_rotate_left);
        assertEquals(0, editor.getRotationAngle(activity.imageMatrix), 0.01f);
        click(R.id.button_straighten_flip_horizontal);
        // A horizontal flip shows as a negative x scale, and a vertical one as a negative y scale.
        assertTrue(values()[0] < 0);
        click(R.id.button_straighten_flip_vertical);
        assertTrue(values()[4] < 0);
        RectF window = editor.imageBounds;
        // After the vertical flip the bottom half is at the window's top.
        assertTrue(near(pixel(window.centerX(), window.top + 5), BOTTOM, 4));
        // Re-centring must restore the scales and y translation recorded after the first
        // re-centre, so the flips are undone.
        click(R.id.nocrop_center);
        assertEquals(start[0], values()[0], 0.001f);
        assertEquals(start[4], values()[4], 0.001f);
        assertEquals(start[5], values()[5], 0.001f);
    }

    @Test
    public void replacingThePhotoSwapsTheForegroundOrTheBlurredBackground() throws Exception {
        // Blurring first makes the later reset of the bar to 0 observable.
        blur(40);
        // The replacement is a JPEG, hence the looser tolerance of 8.
        Editor.replace(activity, 0, Editor.photo(folder.getRoot(), "green.jpg", 300, 200, 0xFF20B020, 0xFF000000));
        RectF window = editor.imageBounds;
        assertTrue(near(pixel(window.centerX(), window.centerY() - 20), 0xFF20B020, 8));
        // The first photo stays the background around the frame.
        assertTrue(near(pixel(window.centerX(), editor.offsetY + 5), TOP, 8));
        // The new photo is drawn sharp, and the blur bar and its number say so.
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.pip_blur_seek_bar)).getProgress());
        assertEquals("0", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        // A turn goes about the new photo's centre, which stays on the window's.
        click(R.id.button_pip_layout);
        click(R.id.button_straighten_rotate_right);
        // (150, 100) is the centre of the 300 x 200 replacement.
        assertEquals(window.centerX(), mapped(150, 100)[0], 1);
        assertEquals(window.centerY(), mapped(150, 100)[1], 1);
        click(R.id.button_straighten_rotate_left);

        Editor.replace(activity, 1, Editor.photo(folder.getRoot(), "yellow.png", 200, 300, 0xFFE0E020, 0xFFE0E020));
        // The background built from the 200 x 300 photo comes out square.
        assertEquals(activity.backgroundBitmap.getWidth(), activity.backgroundBitmap.getHeight());
        // Outside the frame's ring the blurred background shows; the window keeps the photo.
        assertTrue(near(pixel(window.centerX(), editor.offsetY + 5), 0xFFE0E020, 8));
        assertTrue(near(pixel(window.centerX(), window.centerY() - 20), 0xFF20B020, 8));
        // The blur bar blurs the new photo.
        blur(40);
        // One pixel below the centre lies on the green and black border, which a blur must turn
        // into a mix far from both.
        int mixed = pixel(window.centerX(), window.centerY() + 1);
        assertFalse(near(mixed, 0xFF20B020, 30) || near(mixed, 0xFF000000, 30));
    }

    @Test
    public void replacingTheBackgroundFirstKeepsThePhotoInTheWindow() throws Exception {
        // At the start the background is the photo itself.
        Editor.replace(activity, 1, Editor.photo(folder.getRoot(), "yellow.png", 200, 300, 0xFFE0E020, 0xFFE0E020));
        RectF window = editor.imageBounds;
        // The window keeps the original photo's top half after only the background changes.
        assertTrue(near(pixel(window.centerX(), window.top + 5), TOP, 4));
        assertTrue(near(pixel(window.centerX(), editor.offsetY + 5), 0xFFE0E020, 8));
    }

    @Test
    public void opacityBarsFadeTheFrameAndTheWindow() {
        RectF window = editor.imageBounds;
        // ringY falls on the frame's ring just outside the window; photoY falls inside the window
        // on the photo's top half.
        float ringY = window.top - 4, photoY = window.centerY() - 20;
        assertTrue(near(pixel(window.centerX(), ringY), 0xFFE53935, 4));
        click(R.id.button_pip_blender);
        ((SeekBar) activity.findViewById(R.id.skb_pip_foreground)).setProgress(0);
        // Without the ring, the background (the photo, scaled to the screen's width) shows.
        assertTrue(near(pixel(window.centerX(), ringY), TOP, 4));
        assertTrue(near(pixel(window.centerX(), photoY), TOP, 4));
        // Without the window, the background's lower half shows there.
        ((SeekBar) activity.findViewById(R.id.skb_pip_background)).setProgress(0);
        assertTrue(near(pixel(window.centerX(), photoY), BOTTOM, 4));
        // Faded, the picture is saved as PNG; with both bars back up, as JPEG again.
        assertEquals("image/png", savedType(".png"));
        ((SeekBar) activity.findViewById(R.id.skb_pip_foreground)).setProgress(255);
        ((SeekBar) activity.findViewById(R.id.skb_pip_background)).setProgress(255);
        assertEquals("image/jpeg", savedType(".jpg"));
    }

    /** Saves the picture as the save task does, checks the file's ending and returns its data's type. */
    String savedType(String ending) {
        // The path's ending records the chosen format, and a bounds-only decode reads the type
        // from the file header without decoding pixels.
        String path = editor.saveImageToFile();
        assertTrue(path.endsWith(ending));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    @Test
    public void theBlurBarBlursThePhotoOnRelease() {
        blur(40);
        // The text for progress 40 reads 10.
        assertEquals("10", ((TextView) activity.findViewById(R.id.pip_blur_text_view)).getText().toString());
        RectF window = editor.imageBounds;
        int mixed = pixel(window.centerX(), window.centerY() + 1);
        assertFalse(near(mixed, TOP, 30) || near(mixed, BOTTOM, 30));
    }

    @Test
    public void cropCutsThePhotoToTheDraggedRectangleAndCancelKeepsIt() {
        blur(40);
        click(R.id.button_pip_layout);
        click(R.id.button_pip_crop);
        CropFragment crop = activity.cropFragment;
        assertTrue(crop.isVisible());
        CropFragment.CropView view = crop.cropView;
        // Drag the top-left corner down to the photo's middle, then OK.
        float[] fit = {view.crop.left, view.crop.top};
        float middle = view.getHeight() / 2f;
        gesture(view, 1, fit, new float[]{fit[0], middle});
        // Read before OK, this is the drag's rectangle in bitmap pixels, which the cropped source
        // must match.
        RectF wanted = view.bitmapCrop();
        Editor.clickText((View) view.getParent(), "OK");
        assertEquals(Math.round(wanted.width()), activity.sourceBitmap.getWidth());
        assertEquals(Math.round(wanted.height()), activity.sourceBitmap.getHeight(), 1);
        // The top lands at about 150, half the photo's 300 px height.
        assertEquals(150, Math.round(wanted.top), 2);
        // The window shows the lower half, still blurred where it met the upper one.
        RectF window = editor.imageBounds;
        assertTrue(near(pixel(window.centerX(), window.centerY()), BOTTOM, 8));
        // 3 px inside the window's top is the old middle, where the blur mixed the halves.
        assertFalse(near(pixel(window.centerX(), window.top + 3), BOTTOM, 30));
        // The background, the whole first photo, stays around the frame.
        assertTrue(near(pixel(window.centerX(), editor.offsetY + 5), TOP, 8));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));

        // Back after reopening crop must keep the very same bitmap instance, checked by reference.
        Bitmap kept = activity.sourceBitmap;
        click(R.id.button_pip_crop);
        activity.onBackPressed();
        Editor.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("crop_fragment"));
        assertTrue(kept == activity.sourceBitmap);
    }

    @Test
    public void footerToolsSwitchPagesAndBackReturnsToTheNeutralPage() {
        int[] buttons = {R.id.button_pip, R.id.button_pip_layout, R.id.button_pip_blender, R.id.button_pip_blur};
        // Going from page 3 down to 0, each click switches away from a different page.
        for (int page = 3; page >= 0; page--) {
            click(buttons[page]);
            assertEquals(page, activity.viewFlipper.getDisplayedChild());
            assertEquals(page, activity.selectedToolIndex);
            assertTrue(activity.findViewById(buttons[page]).getBackground() instanceof ColorDrawable);
        }
        activity.onBackPressed();
        // Back shows child 4 and clears the tool index to -1. The button keeps a background, but
        // not the ColorDrawable that marks the selection.
        assertEquals(4, activity.viewFlipper.getDisplayedChild());
        assertEquals(-1, activity.selectedToolIndex);
        assertNotNull(activity.findViewById(R.id.button_pip).getBackground());
        assertFalse(activity.findViewById(R.id.button_pip).getBackground() instanceof ColorDrawable);
    }
}
