/*
 * Holds the panel's selections, nine 0..100 adjustments and a TiltShiftParams, and keeps the
 * derived members in step: each setter and setValues run derive() after writing. values() and
 * setValues share one fixed order of fifteen ints, which differsFrom compares and the parcel
 * writes, so the two must change together. Copies get their own TiltShiftParams.
 */
package app.effects.adjust;

import android.os.Parcel;
import android.os.Parcelable;

import app.effects.tiltshift.TiltShiftParams;

/**
 * The effect panel's settings: the four list selections, the nine adjustments (0..100, 50
 * neutral) and the tilt-shift. The render reads the members derived from the adjustments:
 * edgeSoftness is the blur less the sharpening (Sharpen above 50), so that below 0 it sharpens,
 * and filterStrength, the grain, is left at 0.
 */
public class EffectData implements Parcelable {
    public int filterSelection;
    public int effectSelection;
    public int textureSelection;
    public int overlaySelection;
    public int adjustmentIndex;
    public int effectIndex;
    public int brightness = 50;
    public int contrast = 50;
    public int temperature = 50;
    public int saturation = 50;
    public int tint = 50;
    public int sharpen = 50;
    public int blur = 50;
    public int highlights = 50;
    public int shadows = 50;
    /**
     * Set by derive(). At the defaults every derived member works out to 0, its initial value, so
     * a new object is consistent before any setter runs.
     */
    public int temperatureShift;
    public int tintShift;
    public float edgeSoftness;
    public float toneBalance;
    public float filterStrength;
    public TiltShiftParams tiltShift = new TiltShiftParams();

    public EffectData() {
    }

    public EffectData(EffectData other) {
        copyFrom(other);
    }

    /**
     * Highlights 80 and shadows 30 give toneBalance 1.0. Blur 70 and sharpen 60 give (70 - 50 -
     * 10) / 50 = 0.2, while blur 50 and sharpen 100 give -1.0. Sharpen below 50 has no effect
     * here. Assigning the public fields directly skips this step, leaving the derived members
     * stale.
     */
    private void derive() {
        temperatureShift = temperature - 50;
        tintShift = tint - 50;
        toneBalance = (highlights - shadows) / 50.0f;
        edgeSoftness = (blur - 50 - Math.max(0, sharpen - 50)) / 50.0f;
    }

    public int brightnessShift() {
        return brightness - 50;
    }

    public float saturationFactor() {
        // The factor doubles per 50 steps: saturation 100 gives 2.0, 50 gives 1.0 and 0 gives 0.5.
        return (float) Math.pow(2.0, (saturation - 50) / 50.0);
    }

    public int contrastShift() {
        return contrast - 50;
    }

    public int getBrightness() { return brightness; }
    public int getContrast() { return contrast; }
    public int getTemperature() { return temperature; }
    public int getSaturation() { return saturation; }
    public int getTint() { return tint; }
    public int getSharpen() { return sharpen; }
    public int getBlur() { return blur; }
    public int getHighlights() { return highlights; }
    public int getShadows() { return shadows; }

    public void setBrightness(int value) { brightness = value; derive(); }
    public void setContrast(int value) { contrast = value; derive(); }
    public void setTemperature(int value) { temperature = value; derive(); }
    public void setSaturation(int value) { saturation = value; derive(); }
    public void setTint(int value) { tint = value; derive(); }
    public void setSharpen(int value) { sharpen = value; derive(); }
    public void setBlur(int value) { blur = value; derive(); }
    public void setHighlights(int value) { highlights = value; derive(); }
    public void setShadows(int value) { shadows = value; derive(); }

    /**
     * Each value's index here is the one setValues reads it from.
     */
    private int[] values() {
        return new int[]{filterSelection, effectSelection, textureSelection, overlaySelection, adjustmentIndex,
                effectIndex, brightness, contrast, temperature, saturation, tint, sharpen, blur, highlights, shadows};
    }

    private void setValues(int[] v) {
        filterSelection = v[0]; effectSelection = v[1]; textureSelection = v[2]; overlaySelection = v[3];
        adjustmentIndex = v[4]; effectIndex = v[5]; brightness = v[6]; contrast = v[7]; temperature = v[8];
        saturation = v[9]; tint = v[10]; sharpen = v[11]; blur = v[12]; highlights = v[13]; shadows = v[14];
        derive();
    }

    public void copyFrom(EffectData other) {
        setValues(other.values());
        // A fresh TiltShiftParams, so later edits to one object's focus do not reach the other.
        tiltShift = new TiltShiftParams(other.tiltShift);
    }

    public boolean differsFrom(EffectData other) {
        // The derived members are not compared, because they follow from the compared values.
        return !java.util.Arrays.equals(values(), other.values()) || !tiltShift.equals(other.tiltShift);
    }

    public void resetToDefaults() {
        // A new object holds the field defaults, so this restores 50 for each adjustment, 0 for
        // the selections and a focus in mode NONE.
        copyFrom(new EffectData());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads back in this order: the int array first, then the focus.
        out.writeIntArray(values());
        out.writeParcelable(tiltShift, flags);
    }

    public static final Creator<EffectData> CREATOR = new Creator<EffectData>() {
        @Override
        public EffectData createFromParcel(Parcel in) {
            EffectData data = new EffectData();
            data.setValues(in.createIntArray());
            data.tiltShift = in.readParcelable(TiltShiftParams.class.getClassLoader());
            return data;
        }

        @Override
        public EffectData[] newArray(int size) {
            return new EffectData[size];
        }
    };
}
