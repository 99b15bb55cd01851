/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package gov.tak.platform.marshal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import gov.tak.api.commons.graphics.Bitmap;

/** Converts platform objects into their platform-neutral forms: here a Drawable into a Bitmap. */
public final class MarshalManager {
    private MarshalManager() {
    }

    public static Object marshal(Object value, Class<?> from, Class<?> to) {
        if (!(value instanceof Drawable) || from != Drawable.class || to != Bitmap.class) {
            throw new IllegalArgumentException("No marshal from " + from + " to " + to);
        }
        Drawable drawable = (Drawable) value;
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height,
                android.graphics.Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new Bitmap(width, height, pixels);
    }
}
