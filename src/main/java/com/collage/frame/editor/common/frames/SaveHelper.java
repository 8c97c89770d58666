/*
 * Gates a save on the external-storage write permission. saveWithPermissionCheck runs the
 * activity's save at once when the permission is held. Otherwise it parks the action in the static
 * pendingAction and then either shows the activity's rationale or asks the system directly. The
 * rationale receives a SaveHelper whose proceed asks for the permission and whose cancel drops the
 * action. The activity must forward its permission result to onRequestPermissionsResult, which
 * clears the parked action and runs it only on a grant.
 */
package com.collage.frame.editor.common.frames;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import permissions.dispatcher.PermissionRequest;

/**
 * Saves once the storage write permission is granted: asks for it when missing, explaining why
 * first when the system says so, and runs the pending save when the answer is yes.
 */
public class SaveHelper implements PermissionRequest {
    /**
     * Request code that ties each requestPermissions call to onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    public static final int REQUEST_SAVE = 7;
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * -1 means nothing is pending. The field is static, so every SaveHelper shares it and it
     * outlives any one activity object.
     */
    private static int pendingAction = -1;

    private final FrameActivity activity;

    private SaveHelper(FrameActivity activity) {
        this.activity = activity;
    }

    public static void saveWithPermissionCheck(FrameActivity activity, int action) {
        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
            activity.runSaveTask(action);
            return;
        }
        // The action is stored before asking because the answer arrives later, in a separate
        // callback.
        pendingAction = action;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSIONS[0])) {
            activity.showPermissionRationale(new SaveHelper(activity));
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_SAVE);
        }
    }

    public static void onRequestPermissionsResult(FrameActivity activity, int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_SAVE) {
            return;
        }
        // The action is read and cleared before the grant is checked, so a denial also discards
        // it. For example, with action 2 parked, a denial leaves -1, and a later stray grant then
        // runs nothing.
        int action = pendingAction;
        pendingAction = -1;
        // Only non-negative actions can run after a grant. An empty grantResults array, as from an
        // interrupted request, counts as a refusal.
        if (action >= 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.runSaveTask(action);
        }
    }

    @Override
    public void proceed() {
        // Continue path from the rationale; it uses the same request code, so the answer still
        // goes through onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_SAVE);
    }

    @Override
    public void cancel() {
        // Declining the rationale discards the parked action, so no later result can run it.
        pendingAction = -1;
    }
}
