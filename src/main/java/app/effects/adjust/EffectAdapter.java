/*
 * Shows one square thumbnail per drawable id in a RecyclerView and tracks one selected row. A tap
 * calls select with the row's current position. When premium is unlocked or the index is at most
 * freeItemCount, setSelectedIndex repaints the old and new rows and the value listener gets the
 * index. The select listener is told of every tap either way. Each thumbnail is decoded at bind
 * time, downsampled so its longer side comes near maxDecodeSize.
 */
package app.effects.adjust;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A list of effect thumbnails. A tap on a free item marks it in the selected colour, then tells the
 * value listener and the select listener; a locked one (past freeItemCount while premium is locked)
 * only tells the select listener, which refuses it.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.ViewHolder> {
    /**
     * Told of every tap, allowed or not.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    /**
     * Told only of taps that change the selection, with the item index as the value.
     */
    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    /** Items 0 up to freeItemCount are free. */
    public int freeItemCount = 5;
    private final int[] resIds;
    private final OnItemSelectedListener selectListener;
    private OnValueChangedListener valueListener;
    private final int bgColorRes;
    private final int selectedColorRes;
    private final int maxDecodeSize;
    private final int thumbSize;
    private int selectedIndex;

    public EffectAdapter(int[] resIds, OnItemSelectedListener selectListener, int bgColorRes, int selectedColorRes,
                         int maxDecodeSize, int thumbSize) {
        this.resIds = resIds;
        this.selectListener = selectListener;
        this.bgColorRes = bgColorRes;
        this.selectedColorRes = selectedColorRes;
        this.maxDecodeSize = maxDecodeSize;
        this.thumbSize = thumbSize;
    }

    public void setValueListener(OnValueChangedListener listener) {
        valueListener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        // Both the old and the new row are notified, so the old one loses the selected background
        // and the new one gains it.
        int old = selectedIndex;
        selectedIndex = index;
        notifyItemChanged(old);
        notifyItemChanged(index);
    }

    public void select(int index) {
        // With freeItemCount 5 and premium locked, index 5 still passes and index 6 does not.
        if (EffectCatalog.premiumUnlocked || index <= freeItemCount) {
            setSelectedIndex(index);
            if (valueListener != null) {
                valueListener.onValueChanged(index);
            }
        }
        if (selectListener != null) {
            selectListener.onItemSelected(index);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(thumbSize, thumbSize));
        // A tenth of the side on each edge, e.g. 12 px for a 120 px thumb, leaves a margin where
        // the background colour shows as a frame.
        view.setPadding(thumbSize / 10, thumbSize / 10, thumbSize / 10, thumbSize / 10);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(view.getResources(), resIds[position], options);
        // A 2000x1500 drawable with maxDecodeSize 500 gives 2000/500 = 4. An image smaller than
        // maxDecodeSize gives 0, raised to 1 so it is decoded at full size.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / maxDecodeSize);
        options.inJustDecodeBounds = false;
        Bitmap thumb = BitmapFactory.decodeResource(view.getResources(), resIds[position], options);
        view.setImageBitmap(thumb);
        view.setBackgroundResource(position == selectedIndex ? selectedColorRes : bgColorRes);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it stays right after rows are inserted or
                // moved.
                select(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return resIds.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
