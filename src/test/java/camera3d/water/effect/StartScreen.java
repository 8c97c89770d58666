package camera3d.water.effect;

import android.graphics.Bitmap;
import android.view.View;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on a photo file and writes what the screen shows to a PNG (README):
 * main(photo, screen.png). Not a test: surefire does not pick this class up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    public static void main(String[] args) {
        System.setProperty("start.photo", args[0]);
        System.setProperty("start.screen", args[1]);
        Result result = JUnitCore.runClasses(StartScreen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void writeScreen() throws Exception {
        FrameActivity activity = Editor.start(new File(System.getProperty("start.photo")));
        View screen = activity.getWindow().getDecorView();
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.screen"))) {
            Editor.draw(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + System.getProperty("start.screen"));
    }
}
