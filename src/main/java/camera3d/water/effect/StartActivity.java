/*
 * On a fresh start, opens the system chooser for an image and lets PhotoPicker turn the result
 * into a file path. It then starts FrameActivity with that path, a maximum decode size and the
 * EXIF rotation, and finishes itself.
 */
package camera3d.water.effect;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Bundle;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;
import com.collage.frame.editor.common.picker.PhotoPicker;
import com.collage.frame.editor.common.util.ImageUtil;

/** The start: asks for a photo and opens the frame editor on it. */
public class StartActivity extends Activity implements PhotoPicker.PhotoPickerCallback {
    public static final int PICK_PHOTO = 1;
    public PhotoPicker photoPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photoPicker = new PhotoPicker(this);
        photoPicker.setCallback(this);
        // Only on a fresh start, so re-creation after a configuration change does not open a
        // second chooser.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(Intent.createChooser(pick, "Select Picture"), PICK_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
            photoPicker.handleResult(data);
        } else {
            // A cancelled pick, or any other request, ends the activity.
            finish();
        }
    }

    @Override
    public void onPhotoReady() {
        int degrees = 0;
        try {
            // Orientation 1 is the default when the tag is absent; normal and flipped orientations
            // leave 0 degrees.
            switch (new ExifInterface(photoPicker.imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
            }
        } catch (Exception e) {
            // A file whose EXIF cannot be read falls back to no rotation.
            degrees = 0;
        }
        Intent editor = new Intent(this, FrameActivity.class);
        editor.putExtra("selectedImagePath", photoPicker.imagePath);
        editor.putExtra("MAX_SIZE", ImageUtil.getMaxDecodeSize(this, 1, 600.0f));
        editor.putExtra("orientationImage", degrees);
        startActivity(editor);
        // Finished, so Back from the editor does not return here.
        finish();
    }
}
