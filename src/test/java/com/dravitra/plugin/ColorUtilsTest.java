/*
 * Checks two separate ColorUtils classes, the one in this package and the one in the utils
 * package. In both, unknown names fall back to white; the first ignores case and also handles
 * null, and the second maps colours back to names too, with white for any colour it does not know.
 */
package com.dravitra.plugin;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Robolectric runner is needed because the checks call android.graphics.Color.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

    @Test
    public void namesAreLookedUpInAnyCaseAndUnknownIsWhite() {
        assertEquals(Color.rgb(255, 165, 0), ColorUtils.getColorForName("oRaNgE"));
        assertTrue(ColorUtils.isValidColorName("PURPLE"));
        assertFalse(ColorUtils.isValidColorName("Teal"));
        assertEquals(Color.WHITE, ColorUtils.getColorForName("Teal"));
        assertEquals(Color.WHITE, ColorUtils.getColorForName(null));
        // The first class is expected to list 13 names; the second, below, 14.
        assertEquals(13, ColorUtils.getAllColorNames().length);
    }

    @Test
    public void teamColoursMapBothWaysAndUnknownIsWhite() {
        int darkBlue = com.dravitra.plugin.utils.ColorUtils.getColorForName("Dark Blue");
        assertEquals(Color.parseColor("#1A237E"), darkBlue);
        assertEquals("Dark Blue", com.dravitra.plugin.utils.ColorUtils.getNameForColor(darkBlue));
        // A colour that is not in the table maps to the name "White".
        assertEquals("White", com.dravitra.plugin.utils.ColorUtils.getNameForColor(Color.BLACK));
        assertEquals(Color.WHITE, com.dravitra.plugin.utils.ColorUtils.getColorForName("Pink"));
        assertFalse(com.dravitra.plugin.utils.ColorUtils.isValidColorName("Pink"));
        assertEquals(14, com.dravitra.plugin.utils.ColorUtils.getAllColorNames().length);
    }
}
