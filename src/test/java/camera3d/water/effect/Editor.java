package camera3d.water.effect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** Test helpers: a photo file, the app started on it as a user starts it, and pixels of a view. */
public final class Editor {
    /** The controller of the editor that start opened last, for re-creating it. */
    public static ActivityController<FrameActivity> controller;

    /** A w x h photo: top half `top`, bottom half `bottom`, written as PNG (or JPEG by name). */
    public static File photo(File dir, String name, int w, int h, int top, int bottom) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(top);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, h / 2, w, h);
        canvas.drawColor(bottom);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A touch event with a pointer at each (x, y) pair. */
    public static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** One finger or two, down, moved along the given positions, and up; positions hold n pairs each. */
    public static void gesture(View view, int fingers, float[]... positions) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, java.util.Arrays.copyOf(positions[0], 2)));
        if (fingers == 2) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), positions[0]));
        }
        for (int i = 1; i < positions.length; i++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, positions[i]));
        }
        float[] last = positions[positions.length - 1];
        if (fingers == 2) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, java.util.Arrays.copyOf(last, 2)));
    }

    /** Starts the launcher, answers its pick with the file, and opens the editor it asks for. */
    public static FrameActivity start(File photo) {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent pick = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent editor = shadowOf(start).getNextStartedActivity();
        shadowOf(start).clearNextStartedActivities();
        controller = Robolectric.buildActivity(FrameActivity.class, editor).setup();
        FrameActivity activity = controller.get();
        idle();
        return activity;
    }

    /** Answers Replace's dialog with the item (0 the photo, 1 the background) and its pick with the file. */
    public static void replace(FrameActivity activity, int item, File photo) {
        activity.findViewById(R.id.button_pip_replace).performClick();
        idle();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();
    }

    /** Opens the effects panel from the editor's footer and waits for its first render. */
    public static app.effects.adjust.EffectFragment2 openEffects(FrameActivity activity) throws InterruptedException {
        activity.findViewById(R.id.button_pip_adj).performClick();
        waitFor(() -> activity.effectFragment.renderedBitmap != null);
        idle();
        return activity.effectFragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Runs the main looper, with real time for background work, until the condition holds (5 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** What the view shows, drawn into a bitmap of its size. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The first view of the type in the tree under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the last view under root that shows the text. */
    public static void clickText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        idle();
    }

    /** True when every channel of a and b differs by at most tolerance. */
    public static boolean near(int a, int b, int tolerance) {
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((a >> shift) & 255) - ((b >> shift) & 255)) > tolerance) {
                return false;
            }
        }
        return true;
    }
}
