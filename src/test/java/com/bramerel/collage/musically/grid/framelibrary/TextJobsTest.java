/*
 * Robolectric tests of text stickers, covering placement, editing and saving. They type and place
 * a text in a chosen font, close the font picker and then the editor with Back, drag and deselect
 * a placed text, and find the text in the saved image. They also keep texts and an open editor
 * across recreation. Each test starts an editor on a black photo so white text pixels can be
 * counted. addText opens the text panel, types, presses OK and returns the newest child of
 * stickerContainer. whitePixels counts near-white pixels in a rectangle to tell whether text was
 * drawn there.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import static camera3d.water.effect.Editor.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import camera3d.water.effect.Editor;
import camera3d.water.effect.R;

import com.collage.frame.editor.common.decor.TextData;
import com.collage.frame.editor.common.decor.TextDecorateView;
import com.collage.frame.editor.common.decor.TextStickerHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FrameActivity activity;

    @Before
    public void start() throws Exception {
        activity = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 400, 300, 0xFF000000, 0xFF000000));
    }

    View editorPanel() {
        return activity.findViewById(R.id.pip_text_view_fragment_container);
    }

    void press(String label) {
        Editor.clickText(editorPanel(), label);
    }

    TextDecorateView addText(String text) {
        activity.findViewById(R.id.button_pip_text).performClick();
        Editor.idle();
        find(editorPanel(), EditText.class).setText(text);
        press("OK");
        return (TextDecorateView) activity.stickerContainer.getChildAt(activity.stickerContainer.getChildCount() - 1);
    }

    RectF onScreen(TextDecorateView view) {
        RectF rect = view.getContentRect();
        view.getTextData().matrix.mapRect(rect);
        return rect;
    }

    /**
     * Loops run from the truncated top and left up to but not including bottom and right, so left
     * 10.7 and right 13 visit x = 10, 11, 12. The rectangle must lie inside the bitmap, as
     * getPixel throws outside it; each pixel within 40 of opaque white counts once.
     */
    static int whitePixels(Bitmap bitmap, RectF rect) {
        int count = 0;
        for (int y = (int) rect.top; y < rect.bottom; y++) {
            for (int x = (int) rect.left; x < rect.right; x++) {
                count += Editor.near(bitmap.getPixel(x, y), 0xFFFFFFFF, 40) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void okAddsTheTypedTextInTheChosenFontAndBackClosesPickerThenEditor() {
        activity.findViewById(R.id.button_pip_text).performClick();
        Editor.idle();
        EditText field = find(editorPanel(), EditText.class);
        field.setText("Hello");
        press("Font");
        ListView fonts = find(editorPanel(), ListView.class);
        // The list offers one row per entry of FONTS; row 4 is expected to be serif, as the
        // typeface check shows.
        assertEquals(TextStickerHelper.FONTS.length, fonts.getCount());
        fonts.performItemClick(null, 4, 4);
        Editor.idle();
        assertEquals(Typeface.create("serif", Typeface.NORMAL), field.getTypeface());
        press("Font");
        // With the font list open, closeTextEditor answers false; Back then closes only the list
        // and the text field stays.
        assertFalse(activity.textStickerHelper.closeTextEditor(activity));
        activity.onBackPressed();
        assertNull(find(editorPanel(), ListView.class));
        assertNotNull(find(editorPanel(), EditText.class));
        // With no list left open, closeFontPicker has nothing to close and answers false.
        assertFalse(activity.textStickerHelper.closeFontPicker(activity));
        press("OK");
        TextDecorateView view = (TextDecorateView) activity.stickerContainer.getChildAt(0);
        assertEquals("Hello", view.getTextData().text);
        assertEquals("serif", view.getTextData().fontName);
        assertNull(find(editorPanel(), EditText.class));
        // More than 20 near-white pixels within the placed text's bounds shows it was drawn.
        assertTrue(whitePixels(Editor.draw(activity.stickerContainer), onScreen(view)) > 20);

        addText("Bye");
        activity.findViewById(R.id.button_pip_text).performClick();
        Editor.idle();
        // Back on a freshly opened editor closes it without adding a text, so two remain.
        activity.onBackPressed();
        assertNull(find(editorPanel(), EditText.class));
        assertEquals(2, activity.stickerContainer.getChildCount());
    }

    @Test
    public void aTextMovesByTouchFollowsThePhotoAndBackDeselectsIt() {
        TextDecorateView view = addText("Move");
        TextData data = view.getTextData();
        RectF start = onScreen(view);
        Editor.gesture(activity.stickerContainer, 1, new float[]{start.centerX(), start.centerY()},
                new float[]{start.centerX() - 30, start.centerY() + 20});
        Editor.idle();
        assertTrue(view.isViewSelected());
        assertFalse(data.isMatrixEmpty());
        float[] values = new float[9];
        data.getViewMatrix().getValues(values);
        // values[2] is the matrix's x translation, which must equal the 30 px leftward drag.
        assertEquals(-30, values[2], 0.5f);
        activity.onBackPressed();
        assertFalse(view.isViewSelected());
        // After Back nothing is selected, so deselectTextViews finds nothing to change.
        assertFalse(TextStickerHelper.deselectTextViews(activity.stickerContainer));
        activity.findViewById(R.id.button_straighten_rotate_right).performClick();
        float[] centre = {onScreen(view).centerX(), onScreen(view).centerY()};
        // Turning the photo moves the text more than 5 px from where it was dragged, so the text
        // follows the photo.
        assertTrue(Math.abs(centre[0] - (start.centerX() - 30)) > 5);
    }

    @Test
    public void theSavedImageShowsTheText() {
        TextDecorateView view = addText("Saved");
        // Once placed, the text has its matrix, relative to the photo.
        assertFalse(view.getTextData().isMatrixEmpty());
        RectF rect = onScreen(view);
        FrameActivity.EditorView editor = activity.editorView;
        Bitmap saved = BitmapFactory.decodeFile(editor.saveImageToFile());
        float scale = saved.getWidth() / (editor.frameScale * activity.frameImage.getWidth());
        // The text's screen bounds in saved-image pixels: subtract the frame's on-screen offset,
        // then multiply by scale.
        RectF inSaved = new RectF((rect.left - editor.offsetX) * scale, (rect.top - editor.offsetY) * scale,
                (rect.right - editor.offsetX) * scale, (rect.bottom - editor.offsetY) * scale);
        // More than 100 near-white pixels there shows the text reached the saved image.
        assertTrue(whitePixels(saved, inSaved) > 100);
    }

    @Test
    public void reCreationKeepsTextsAndTheOpenEditor() {
        TextDecorateView view = addText("Kept");
        // Font and position are changed directly on the data and the editor is left open, so
        // recreation must carry both the data and the open panel.
        view.getTextData().fontName = "monospace";
        view.getTextData().matrix.postTranslate(12, 7);
        activity.findViewById(R.id.button_pip_text).performClick();
        Editor.idle();
        Editor.controller.recreate();
        activity = Editor.controller.get();
        Editor.idle();
        TextData kept = ((TextDecorateView) activity.stickerContainer.getChildAt(0)).getTextData();
        assertEquals("Kept", kept.text);
        assertEquals("monospace", kept.fontName);
        float[] values = new float[9];
        kept.matrix.getValues(values);
        // values[2] holds the 12 px x translation put in before recreation.
        assertEquals(12, values[2], 0.01f);
        find(editorPanel(), EditText.class).setText("Again");
        press("OK");
        // The reopened panel still works: OK adds a second text at index 1.
        assertEquals("Again", ((TextDecorateView) activity.stickerContainer.getChildAt(1)).getTextData().text);
    }
}
