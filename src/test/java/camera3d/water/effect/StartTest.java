/*
 * Starts the app as a user does on a single-colour photo and checks the first screen: frame 1 is
 * selected, the photo fills its window, and the frame's ring borders it.
 */
package camera3d.water.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theLauncherOpensThePickedPhotoInsideTheFirstFrame() throws Exception {
        // Both halves share one colour, so the window's centre matches whatever part of the photo
        // lands there.
        FrameActivity activity = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 400, 300, 0xFF2050D0, 0xFF2050D0));
        assertEquals(1, activity.selectedFrame);
        RectF window = activity.editorView.imageBounds;
        Bitmap screen = Editor.draw(activity.editorView);
        int inside = screen.getPixel((int) window.centerX(), (int) window.centerY());
        // The pixel's hex is the failure message, so a mismatch shows the colour actually drawn.
        assertTrue(Integer.toHexString(inside), Editor.near(inside, 0xFF2050D0, 4));
        // The frame's ring stands just outside the window.
        int ring = screen.getPixel((int) window.centerX(), (int) window.top - 3);
        assertTrue(Integer.toHexString(ring), Editor.near(ring, 0xFFE53935, 4));
    }
}
