/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package gov.tak.api.commons.graphics;

/** A platform-neutral bitmap: its size and ARGB pixels. */
public final class Bitmap {
    private final int width;
    private final int height;
    private final int[] pixels;

    public Bitmap(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
