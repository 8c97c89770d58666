// Replacement for the Blurry library's BlurFactor (can't be had here, as Blur): the blur options.
package jp.wasabeef.blurry.internal;

public class BlurFactor {
    /** Width of the result in pixels. */
    public int width;
    /** Height of the result in pixels. */
    public int height;
    /** Blur radius in pixels. */
    public int radius;
}
