/*
 * Binds a list of FrameItem to fixed-size thumbnails in a RecyclerView and tracks one selected
 * position. A tap calls setSelectedPosition with notification, which rebinds the old and new items
 * so that only the new one shows the highlight background, and then tells the listener.
 * selectedPosition starts at -1, so nothing is highlighted before the first selection.
 */
package com.collage.frame.editor.common.frames;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import camera3d.water.effect.R;

import java.util.ArrayList;

/** The frame list: a thumbnail per frame, the selected one on the highlight colour. */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder> {
    public interface FrameAdapterListener {
        void onFrameSelected(int position, boolean setFrame);
    }

    private final ArrayList<FrameItem> items;
    private FrameAdapterListener listener;
    private int selectedPosition = -1;

    public FrameAdapter(ArrayList<FrameItem> items) {
        this.items = items;
    }

    public void setFrameListener(FrameAdapterListener listener) {
        this.listener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Marks the item; with notifyListener the listener is told, as by a tap. */
    public void setSelectedPosition(int position, boolean notifyListener) {
        int old = selectedPosition;
        selectedPosition = position;
        // Rebinding both the old and the new row moves the highlight from one to the other.
        notifyItemChanged(old);
        notifyItemChanged(position);
        if (notifyListener && listener != null) {
            // This adapter always passes false for setFrame.
            listener.onFrameSelected(position, false);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        // Thumbnails are 64 dp square with an eighth of that as padding; at density 2 that is 128
        // px with 16 px padding.
        int size = Math.round(64 * parent.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setPadding(size / 8, size / 8, size / 8, size / 8);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ImageView view = (ImageView) holder.itemView;
        view.setImageResource(items.get(position).frameResId);
        view.setBackgroundResource(position == selectedPosition ? R.color.red_main : android.R.color.transparent);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition reads the holder's position at tap time rather than the
                // position captured when it was bound.
                setSelectedPosition(holder.getAdapterPosition(), true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
