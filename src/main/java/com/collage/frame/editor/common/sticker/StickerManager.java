/*
 * Shows a sticker grid as a fragment inside a given view and turns a tap into a new StickerView
 * centred in the drawing container. The manager keeps the activity, container and listener from
 * the last open or restore. The fragment holds only a back reference to the manager, set by hand.
 * After the activity is re-created, restoreStickers must therefore run to reconnect a restored
 * picker. Both addSticker and onBackPressed close the picker by finding it by tag and removing it
 * at once.
 */
package com.collage.frame.editor.common.sticker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import camera3d.water.effect.R;

import com.bramerel.collage.musically.grid.framelibrary.FrameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Opens the sticker picker; a picked sticker is added to the container, selected. */
public class StickerManager {
    /**
     * A grid position is an index into this array, so its order decides which sticker each tap
     * adds.
     */
    public static final int[] STICKERS = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3,
            R.drawable.sticker_4, R.drawable.sticker_5, R.drawable.sticker_6};
    /**
     * One tag serves both adding and finding, so only one picker is reachable at a time.
     */
    private static final String TAG = "sticker_picker";

    private FragmentActivity activity;
    private FrameLayout container;
    private StickerView.StickerListener listener;

    public void openStickerPicker(FragmentActivity activity, FrameLayout container, int containerId,
                                  StickerView.StickerListener listener) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
        PickerFragment picker = new PickerFragment();
        picker.manager = this;
        // Brings the host view above its siblings so the grid draws over the editor.
        activity.findViewById(containerId).bringToFront();
        // commitAllowingStateLoss lets the picker open even after the activity saved its state, at
        // the cost that the add may not be restored.
        activity.getSupportFragmentManager().beginTransaction().add(containerId, picker, TAG).commitAllowingStateLoss();
    }

    /** Closes an open picker; true only then. */
    public boolean onBackPressed() {
        // Before any open or restore the activity is null, so back is not consumed.
        return activity != null && closePicker();
    }

    /** Reconnects a picker that the FragmentManager restored after re-creation. */
    public void restoreStickers(FragmentActivity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        // The listener is taken only from a FrameActivity; for any other activity the previous
        // listener, possibly null, stays in use.
        if (activity instanceof FrameActivity) {
            listener = ((FrameActivity) activity).stickerListener;
        }
        PickerFragment picker = (PickerFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        // Null when no picker was open at re-creation, in which case only the fields are
        // refreshed.
        if (picker != null) {
            picker.manager = this;
        }
    }

    public void addSticker(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
        StickerView view = new StickerView(activity, bitmap, listener);
        StickerData data = view.getStickerData();
        // Centred using the container's size at this moment. For a 1080x1920 container and a
        // 300x200 sticker, posX is 390 and posY is 860.
        data.posX = (container.getWidth() - bitmap.getWidth()) / 2f;
        data.posY = (container.getHeight() - bitmap.getHeight()) / 2f;
        // -1 is MATCH_PARENT both ways, so the view covers the container and draws its bitmap at
        // posX, posY.
        container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Marking the sticker selected after adding it fires onStickerSelected through
        // StickerView.
        view.setViewSelected(true);
        closePicker();
    }

    private boolean closePicker() {
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (picker == null) {
            return false;
        }
        activity.getSupportFragmentManager().beginTransaction().remove(picker).commitAllowingStateLoss();
        // Executing the removal immediately means a second back press no longer finds the picker
        // and returns false.
        activity.getSupportFragmentManager().executePendingTransactions();
        return true;
    }

    /** A grid of the stickers. */
    public static class PickerFragment extends Fragment {
        /**
         * Set by the manager after construction; after re-creation it stays null until
         * restoreStickers runs.
         */
        public StickerManager manager;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            GridView grid = new GridView(getActivity());
            grid.setNumColumns(3);
            grid.setBackgroundColor(0xE0202020);
            ArrayList<Map<String, Integer>> items = new ArrayList<>();
            for (int resId : STICKERS) {
                Map<String, Integer> item = new HashMap<>();
                item.put("art", resId);
                items.add(item);
            }
            // Each map's int value is bound as an image resource into the icon ImageView of the
            // platform's activity_list_item row.
            final SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, android.R.layout.activity_list_item,
                    new String[]{"art"}, new int[]{android.R.id.icon});
            grid.setAdapter(adapter);
            grid.setOnItemClickListener((parent, view, position, id) -> {
                // Guards taps made on a restored grid that has not yet been reconnected.
                if (manager != null) {
                    manager.addSticker(STICKERS[position]);
                }
            });
            return grid;
        }
    }
}
