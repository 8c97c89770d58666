package app.effects.adjust;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import camera3d.water.effect.R;

/**
 * The effects panel: a preview of the photo, EffectFragment below it, and apply and cancel. Each
 * render shows in the preview; apply hands the rendered bitmap and the settings to the listener.
 */
public class EffectFragment2 extends Fragment {
    public interface EffectListener {
        void onApply(Bitmap bitmap, EffectData effectData);

        void onCancel();
    }

    /** Told with true when a panel over the toolbar (the tilt-shift) has closed. */
    public interface OnPanelListener {
        void onPanelChanged(boolean visible);
    }

    public interface OnEffectSelectedListener {
        void onEffectSelected(int effect);
    }

    private static final String CHILD = "effect_child";
    public EffectFragment effectFragment;
    public ImageView preview;
    private View header;
    public Bitmap renderedBitmap;
    private EffectListener effectListener;
    private Bitmap sourceBitmap;
    private EffectData pendingData;
    private boolean childReady;

    public void setEffectListener(EffectListener listener) {
        effectListener = listener;
    }

    /** Hands the photo and the last applied settings to EffectFragment, which renders them. */
    public void setBitmap(Bitmap bitmap, EffectData data) {
        sourceBitmap = bitmap;
        pendingData = data == null ? new EffectData() : data;
        if (childReady) {
            effectFragment.replaceSourceBitmap(sourceBitmap);
            effectFragment.setEffectParameters(pendingData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_effect_panel, group, false);
        final boolean restored = bundle != null;
        preview = (ImageView) view.findViewById(R.id.effect_preview);
        header = view.findViewById(R.id.effect_header);
        effectFragment = (EffectFragment) getChildFragmentManager().findFragmentByTag(CHILD);
        if (effectFragment == null) {
            effectFragment = new EffectFragment();
            getChildFragmentManager().beginTransaction().add(R.id.effect_child_container, effectFragment, CHILD).commit();
        }
        effectFragment.setBitmapListener(new EffectFragment.BitmapReadyListener() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                renderedBitmap = bitmap;
                preview.setImageBitmap(bitmap);
            }
        });
        // The header is hidden while the tilt-shift screen is open; its OK, Cancel and Back show it again.
        effectFragment.setPanelListener(new OnPanelListener() {
            @Override
            public void onPanelChanged(boolean visible) {
                header.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        // EffectFragment calls this before its seek bar is found, so the photo follows a step later.
        effectFragment.viewCreatedCallback = new EffectCatalog.OnViewCreatedListener() {
            @Override
            public void onViewCreated() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        childReady = true;
                        // A panel re-created from saved state keeps the settings it restored.
                        if (sourceBitmap != null && restored) {
                            effectFragment.replaceSourceBitmap(sourceBitmap);
                            effectFragment.refreshAll();
                        } else if (sourceBitmap != null) {
                            setBitmap(sourceBitmap, pendingData);
                        }
                    }
                });
            }
        };
        return view;
    }

    public void myClickHandler(View view) {
        int id = view.getId();
        if (id == R.id.button_effect_apply) {
            Bitmap result = renderedBitmap != null ? renderedBitmap : sourceBitmap;
            // The panel draws its next render into the same bitmap, so the editor gets a copy.
            effectListener.onApply(result.copy(Bitmap.Config.ARGB_8888, true), new EffectData(effectFragment.effectSettings));
        } else if (id == R.id.button_effect_cancel) {
            effectListener.onCancel();
        } else {
            if (id == R.id.button_tilt_shift) {
                header.setVisibility(View.GONE);
            }
            effectFragment.onToolbarButtonClick(id);
        }
    }

    /** Back goes to EffectFragment first; when it has nothing to close, the panel is cancelled. */
    public boolean onBackPressed() {
        if (!effectFragment.handleBackPressed()) {
            effectListener.onCancel();
        }
        return true;
    }
}
