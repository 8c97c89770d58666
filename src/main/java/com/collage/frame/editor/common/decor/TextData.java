/*
 * Holds a text decoration's content and style and makes it parcelable, so a list of them survives
 * state saving. The parcel carries the text, font name, size, colour, centre and the nine values
 * of matrix, in that order, and createFromParcel reads them back in the same order. viewMatrix and
 * baseMatrix are not written, so a restored object reports isMatrixEmpty until updateMatrix runs
 * again.
 */
package com.collage.frame.editor.common.decor;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

/** A text decoration: its text, font, size (a share of the screen width) and centre. */
public class TextData extends DecorateData implements Parcelable {
    public String text = "";
    public String fontName = "sans-serif";
    /**
     * A fraction of the screen width: 0.08 on a 1080-pixel-wide screen gives 86.4-pixel text.
     */
    public float textSize = 0.08f;
    public int color = 0xFFFFFFFF;
    public float xPos;
    public float yPos;

    public TextData() {
    }

    /** True until the text has been given a matrix by updateMatrix. */
    public boolean isMatrixEmpty() {
        return viewMatrix == null;
    }

    public Typeface getTypeface() {
        return Typeface.create(fontName, Typeface.NORMAL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(text);
        out.writeString(fontName);
        out.writeFloat(textSize);
        out.writeInt(color);
        out.writeFloat(xPos);
        out.writeFloat(yPos);
        // The matrix goes out as a nine-float array, which createFromParcel reads back with
        // createFloatArray.
        float[] values = new float[9];
        matrix.getValues(values);
        out.writeFloatArray(values);
    }

    public static final Creator<TextData> CREATOR = new Creator<TextData>() {
        @Override
        public TextData createFromParcel(Parcel in) {
            TextData data = new TextData();
            data.text = in.readString();
            data.fontName = in.readString();
            data.textSize = in.readFloat();
            data.color = in.readInt();
            data.xPos = in.readFloat();
            data.yPos = in.readFloat();
            data.matrix.setValues(in.createFloatArray());
            return data;
        }

        @Override
        public TextData[] newArray(int size) {
            return new TextData[size];
        }
    };
}
