/*
 * Robolectric tests of the frame editor's save and exit paths, each run on a fresh editor opened
 * on a generated two-colour photo. The helpers play the platform's side of the storage permission:
 * grant marks it held, and answer delivers a result to the pending request. saveScreen reads
 * through the activity's started intents looking for the save screen. Tests click the save and
 * cancel buttons and press dialog buttons, then check the written JPEG, the save screen's extras
 * and views, toasts and the output folder.
 */
package com.bramerel.collage.musically.grid.framelibrary;

import static camera3d.water.effect.Editor.near;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import camera3d.water.effect.Editor;
import camera3d.water.effect.R;

import com.bramerel.collage.musically.grid.collage.SaveActivity;
import com.collage.frame.editor.common.frames.SaveHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest {
    /**
     * The one permission the save path is expected to ask for; tests match it against the first
     * requested permission.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    static final int TOP = 0xFFD02020, BOTTOM = 0xFF2020D0;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FrameActivity activity;

    @Before
    public void start() throws Exception {
        // Each test gets its own editor, started on a 400 by 300 photo written under the rule's
        // temporary folder.
        activity = Editor.start(Editor.photo(folder.getRoot(), "photo.png", 400, 300, TOP, BOTTOM));
    }

    /** The system's answer to the pending permission request, delivered as the platform does. */
    void answer(int result) {
        // Granting first keeps the application's permission state in step with the result, so a
        // check the activity makes after the callback agrees with it.
        if (result == PackageManager.PERMISSION_GRANTED) {
            grant();
        }
        // Names and results match by position, one entry each. The request code is read from the
        // last recorded request, so this must only follow a click that actually asked; otherwise
        // getLastRequestedPermission gives null.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The method is not public, hence reflection; going through it rather than
        // onRequestPermissionsResult lets the Activity class route the result itself.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, shadowOf(activity).getLastRequestedPermission().requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    void grant() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    /** The SaveActivity intent among those started, passing over the permission request's. */
    Intent saveScreen() {
        // Each getNextStartedActivity call removes the intent it returns, so this consumes the
        // queue up to the save screen and a later call will not see that intent again. It returns
        // null once the queue is empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Implicit intents have no component and are skipped rather than dereferenced.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(SaveActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    Intent awaitSaveScreen() throws Exception {
        // A one-slot array lets the lambda hand back the intent it found, since captured locals
        // must be effectively final.
        final Intent[] started = new Intent[1];
        Editor.waitFor(() -> (started[0] = saveScreen()) != null);
        return started[0];
    }

    @Test
    public void saveWritesThePictureWithItsFrameAndOpensTheSaveScreen() throws Exception {
        grant();
        activity.findViewById(R.id.button_save_pip_image).performClick();
        Intent saved = awaitSaveScreen();
        assertEquals(SaveActivity.class.getName(), saved.getComponent().getClassName());
        assertEquals("/FrameEditor/", saved.getStringExtra("folder"));
        assertTrue(saved.getBooleanExtra("should_show_ads", false));
        String path = saved.getStringExtra("imagePath");
        assertTrue(path.endsWith(".jpg"));
        Bitmap picture = BitmapFactory.decodeFile(path);
        // Positions are given in the frame's 400 px units, scaled by w / 400, with w used for the
        // height too. At w = 800 the rows probed are 90, 240 and 560; 120 and 280 fall either side
        // of the window's middle at 200.
        int w = picture.getWidth();
        // Frame 1 is 400 px square with its window at 60..340: ring, then the photo's two halves.
        assertTrue(near(picture.getPixel(w / 2, w * 45 / 400), 0xFFE53935, 12));
        assertTrue(near(picture.getPixel(w / 2, w * 120 / 400), TOP, 12));
        assertTrue(near(picture.getPixel(w / 2, w * 280 / 400), BOTTOM, 12));

        // The save screen is built from the very intent the editor sent, so its image, folder text
        // and share button are checked against the same file.
        SaveActivity screen = Robolectric.buildActivity(SaveActivity.class, saved).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.save_image)).getDrawable()).getBitmap();
        assertEquals(w, shown.getWidth());
        assertTrue(((TextView) screen.findViewById(R.id.save_folder)).getText().toString().contains("/FrameEditor/"));
        screen.findViewById(R.id.save_share).performClick();
        // The share click starts a chooser; the actual send intent is nested inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(saved.getStringExtra("twitter_message"), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(path, ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void withoutPermissionSaveAsksAndSavesOnlyOnceGranted() throws Exception {
        activity.findViewById(R.id.button_save_pip_image).performClick();
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(PackageManager.PERMISSION_DENIED);
        // A condition that is never true only gives pending work its chance to run, so the null
        // check below sees whatever a denied answer led to.
        Editor.waitFor(() -> false);
        assertNull(saveScreen());

        activity.findViewById(R.id.button_save_pip_image).performClick();
        answer(PackageManager.PERMISSION_GRANTED);
        assertNotNull(awaitSaveScreen());
    }

    @Test
    public void theRationaleDialogProceedsOnOkAndStopsOnCancel() throws Exception {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.findViewById(R.id.button_save_pip_image).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // A granted result for the save request code arriving after Cancel must still not start a
        // save.
        activity.onRequestPermissionsResult(SaveHelper.REQUEST_SAVE, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Editor.waitFor(() -> false);
        assertNull(saveScreen());

        activity.findViewById(R.id.button_save_pip_image).performClick();
        press(((AlertDialog) ShadowDialog.getLatestDialog()), DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(PackageManager.PERMISSION_GRANTED);
        assertNotNull(awaitSaveScreen());
    }

    /**
     * The click alone may leave posted work pending; idling afterwards lets the caller assert on
     * its outcome.
     */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Editor.idle();
    }

    AlertDialog exitDialog() {
        activity.findViewById(R.id.button_cancel_pip_image).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitAsksToSave() throws Exception {
        press(exitDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // Back on the neutral page opens the same dialog.
        activity.showToolPage(4);
        activity.onBackPressed();

        press(((AlertDialog) ShadowDialog.getLatestDialog()), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitWithYesSavesThenCloses() throws Exception {
        grant();
        press(exitDialog(), DialogInterface.BUTTON_POSITIVE);
        Editor.waitFor(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        // Yes must report the folder in a toast and leave exactly one file in the FrameEditor
        // folder on external storage.
        assertEquals("Image saved to /FrameEditor/", ShadowToast.getTextOfLatestToast());
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "FrameEditor");
        assertEquals(1, folder.list().length);
    }

    @Test
    public void aFileThatCannotBeDecodedClosesTheEditor() throws Exception {
        // newFile creates an empty file, which cannot decode as an image, so starting on it should
        // finish the editor at once with an error toast.
        File notAPhoto = folder.newFile("notes.txt");
        FrameActivity closed = Editor.start(notAPhoto);
        assertTrue(closed.isFinishing());
        assertEquals("The image could not be loaded", ShadowToast.getTextOfLatestToast());
    }
}
