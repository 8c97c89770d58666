// Replacement for an outside blur library (can't be had here): the blur options.
package d.b.a.a;

public class b_2 {
    /** Width of the result in pixels. */
    public int a;
    /** Height of the result in pixels. */
    public int b;
    /** Blur radius in pixels. */
    public int c;
}
