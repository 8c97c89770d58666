/*
 * A focus setting that can be copied, compared and parceled; the copy constructor treats null as
 * the defaults, a centred focus of size 0.25 in mode NONE.
 */
package app.effects.tiltshift;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The tilt-shift focus: its mode, centre and size in the image's relative coordinates. The size is
 * the radius of a radial focus, or the half height of a linear band, as a share of the image's
 * shorter side.
 */
public class TiltShiftParams implements Parcelable {
    public enum FocusMode {
        NONE, RADIAL, LINEAR
    }

    public FocusMode focusMode = FocusMode.NONE;
    public float centerX = 0.5f;
    public float centerY = 0.5f;
    public float size = 0.25f;

    public TiltShiftParams() {
    }

    public TiltShiftParams(TiltShiftParams other) {
        if (other != null) {
            focusMode = other.focusMode;
            centerX = other.centerX;
            centerY = other.centerY;
            size = other.size;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TiltShiftParams)) {
            return false;
        }
        TiltShiftParams p = (TiltShiftParams) o;
        // Floats are compared exactly, so any change in a field, however small, counts as a
        // difference.
        return focusMode == p.focusMode && centerX == p.centerX && centerY == p.centerY && size == p.size;
    }

    @Override
    public int hashCode() {
        // Equal objects share all four fields, so they always hash alike; unequal ones may collide
        // because the floats are summed.
        return focusMode.hashCode() * 31 + Float.floatToIntBits(centerX + 3 * centerY + 7 * size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The mode is stored by its ordinal, so reordering FocusMode changes what stored parcels
        // mean; createFromParcel reads in this same order.
        out.writeInt(focusMode.ordinal());
        out.writeFloat(centerX);
        out.writeFloat(centerY);
        out.writeFloat(size);
    }

    public static final Creator<TiltShiftParams> CREATOR = new Creator<TiltShiftParams>() {
        @Override
        public TiltShiftParams createFromParcel(Parcel in) {
            TiltShiftParams params = new TiltShiftParams();
            // Indexes values() with the stored ordinal, e.g. 1 is RADIAL.
            params.focusMode = FocusMode.values()[in.readInt()];
            params.centerX = in.readFloat();
            params.centerY = in.readFloat();
            params.size = in.readFloat();
            return params;
        }

        @Override
        public TiltShiftParams[] newArray(int n) {
            return new TiltShiftParams[n];
        }
    };
}
