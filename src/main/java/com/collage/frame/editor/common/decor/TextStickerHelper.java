/*
 * Runs the text-decoration workflow. openTextEditor adds an EditorFragment to a container; the
 * editor's Font button stacks a FontFragment over it, and its OK button adds a TextDecorateView to
 * the decoration container and removes the editor. The fragments find each other through the
 * FragmentManager by the EDITOR and FONT_PICKER tags. drawText and textBounds share one paint
 * setup, so the bounds and the drawing lay out text alike. saveInstanceState and
 * restoreInstanceState carry every text view's TextData through a Bundle and hand a re-created
 * editor its container again.
 */
package com.collage.frame.editor.common.decor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/** The text editor and its font picker, and the drawing and keeping of text decorations. */
public class TextStickerHelper {
    /** Font families that the platform has. */
    public static final String[] FONTS = {"sans-serif", "sans-serif-light", "sans-serif-condensed",
            "sans-serif-medium", "serif", "monospace", "serif-monospace", "casual", "cursive", "sans-serif-smallcaps"};
    private static final String EDITOR = "text_editor";
    private static final String FONT_PICKER = "font_picker";
    private static final String KEY = "text_decorations";

    /**
     * container receives the finished text views, and containerId is the layout that hosts the
     * editor and later the font picker.
     */
    public void openTextEditor(FragmentActivity activity, FrameLayout container, int containerId) {
        EditorFragment editor = new EditorFragment();
        editor.container = container;
        editor.containerId = containerId;
        activity.findViewById(containerId).bringToFront();
        // Allowing state loss keeps the commit from throwing after state is saved, but then the
        // change can be lost; the commit is also not immediate, so a find by EDITOR right after
        // may miss the editor.
        activity.getSupportFragmentManager().beginTransaction().add(containerId, editor, EDITOR).commitAllowingStateLoss();
    }

    /** Closes the editor unless the font picker is open over it; true only when it closed one. */
    public boolean closeTextEditor(FragmentActivity activity) {
        // && short-circuits, so remove runs only when no font picker is found.
        return find(activity, FONT_PICKER) == null && remove(activity, EDITOR);
    }

    public boolean closeFontPicker(FragmentActivity activity) {
        return remove(activity, FONT_PICKER);
    }

    /** Deselects the selected texts; true only when there was one. */
    public static boolean deselectTextViews(FrameLayout container) {
        boolean any = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextDecorateView && ((TextDecorateView) child).isViewSelected()) {
                ((TextDecorateView) child).setViewSelected(false);
                any = true;
            }
        }
        return any;
    }

    /**
     * Centre alignment makes xPos the middle of the text, and the size is textSize times
     * screenWidth; for example, 0.08 × 720 gives 57.6 px.
     */
    private static Paint textPaint(TextData data, int screenWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(data.getTypeface());
        paint.setTextSize(data.textSize * screenWidth);
        paint.setColor(data.color);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /** Draws the text centred on (xPos, yPos), before any matrix. */
    public static void drawText(Canvas canvas, TextData data, int screenWidth) {
        Paint paint = textPaint(data, screenWidth);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their half-sum moves the
        // baseline down and centres the glyphs on yPos; for example, ascent -80 and descent 20 put
        // the baseline at yPos + 30.
        canvas.drawText(data.text, data.xPos, data.yPos - (metrics.ascent + metrics.descent) / 2, paint);
    }

    public static RectF textBounds(TextData data, int screenWidth) {
        Paint paint = textPaint(data, screenWidth);
        float halfWidth = paint.measureText(data.text) / 2;
        // The height is the text size rather than the font metrics, so the box centred on (xPos,
        // yPos) only approximates the drawn glyphs.
        float halfHeight = paint.getTextSize() / 2;
        return new RectF(data.xPos - halfWidth, data.yPos - halfHeight, data.xPos + halfWidth, data.yPos + halfHeight);
    }

    /**
     * Collects the TextData of each TextDecorateView child in view order; a null container saves
     * an empty list, and a null key falls back to KEY.
     */
    public void saveInstanceState(Bundle outState, FrameLayout container, String key) {
        ArrayList<TextData> texts = new ArrayList<>();
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TextDecorateView) {
                texts.add(((TextDecorateView) container.getChildAt(i)).getTextData());
            }
        }
        outState.putParcelableArrayList(key == null ? KEY : key, texts);
    }

    /**
     * Adds one full-size view per saved TextData, in saved order, then reconnects any restored
     * editor; a missing list adds nothing.
     */
    public void restoreInstanceState(FragmentActivity activity, Bundle state, FrameLayout container, int containerId, String key) {
        ArrayList<TextData> texts = state.getParcelableArrayList(key == null ? KEY : key);
        for (int i = 0; texts != null && i < texts.size(); i++) {
            container.addView(new TextDecorateView(activity, texts.get(i)), new FrameLayout.LayoutParams(-1, -1));
        }
        restoreTextFragments(activity, container, containerId);
    }

    /** Reconnects an editor that the FragmentManager restored after re-creation. */
    public void restoreTextFragments(FragmentActivity activity, FrameLayout container, int containerId) {
        // Only an EditorFragment is ever added under the EDITOR tag here, so the cast holds.
        EditorFragment editor = (EditorFragment) find(activity, EDITOR);
        if (editor != null) {
            editor.container = container;
            editor.containerId = containerId;
        }
    }

    private static Fragment find(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static boolean remove(FragmentActivity activity, String tag) {
        Fragment fragment = find(activity, tag);
        if (fragment == null) {
            return false;
        }
        // Removes the fragment at once, so a find right after sees it gone and the boolean results
        // of the close methods are current.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        return true;
    }

    /** A field for the text, a font button and OK. */
    public static class EditorFragment extends Fragment {
        /**
         * Set by openTextEditor or restoreTextFragments and not saved with the fragment, so after
         * re-creation they stay unset until restoreTextFragments runs.
         */
        public FrameLayout container;
        public int containerId;
        public EditText textField;
        public String fontName = FONTS[0];

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(0xE0202020);
            layout.setClickable(true);
            textField = new EditText(getActivity());
            textField.setTextColor(0xFFFFFFFF);
            textField.setHint("Text");
            // Only the chosen font is carried across re-creation.
            if (bundle != null) {
                fontName = bundle.getString("font", fontName);
            }
            // setFont uses textField, so it has to run after the field is created.
            setFont(fontName);
            Button font = new Button(getActivity());
            font.setText("Font");
            font.setOnClickListener(v -> {
                FontFragment picker = new FontFragment();
                // The picker goes into the same container as the editor, on top of it, and the
                // FONT_PICKER tag lets closeTextEditor and the picker itself find it.
                getFragmentManager().beginTransaction().add(containerId, picker, FONT_PICKER).commitAllowingStateLoss();
            });
            Button ok = new Button(getActivity());
            ok.setText("OK");
            ok.setOnClickListener(v -> addText());
            layout.addView(textField);
            layout.addView(font);
            layout.addView(ok);
            return layout;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("font", fontName);
        }

        public void setFont(String name) {
            fontName = name;
            textField.setTypeface(Typeface.create(name, Typeface.NORMAL));
        }

        public void addText() {
            TextData data = new TextData();
            data.text = textField.getText().toString();
            data.fontName = fontName;
            // A new text starts at the container's centre with the default size and colour.
            data.xPos = container.getWidth() / 2f;
            data.yPos = container.getHeight() / 2f;
            // Empty text adds no view, but the editor still closes.
            if (!data.text.isEmpty()) {
                container.addView(new TextDecorateView(getActivity(), data), new FrameLayout.LayoutParams(-1, -1));
            }
            remove(getActivity(), EDITOR);
        }
    }

    /** The platform's font families; a choice shows at once in the editor. */
    public static class FontFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
            ListView list = new ListView(getActivity());
            list.setBackgroundColor(0xFFFFFFFF);
            list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, FONTS));
            list.setOnItemClickListener((parent, view, position, id) -> {
                // The editor is looked up by tag; if it is gone, the choice is dropped and the
                // picker still closes.
                EditorFragment editor = (EditorFragment) find(getActivity(), EDITOR);
                if (editor != null) {
                    editor.setFont(FONTS[position]);
                }
                remove(getActivity(), FONT_PICKER);
            });
            return list;
        }
    }
}
