package com.dravitra.plugin;

import android.graphics.Color;
import android.util.Log;

/**
 * Utility class for color name to RGB value conversions
 */
public class ColorUtils {
    private static final String TAG = "ColorUtils";
    
    // Predefined color mappings
    private static final String[] COLOR_NAMES = {
        "Red", "Green", "Blue", "Yellow", "Cyan", "Magenta", 
        "Orange", "Purple", "Pink", "Brown", "Gray", "Black", "White"
    };
    
    /**
     * This array is parallel to COLOR_NAMES. Index i in both must describe the same color, so add
     * or reorder entries in both together.
     */
    private static final int[] COLOR_VALUES = {
        Color.RED,
        Color.GREEN,
        Color.BLUE,
        Color.YELLOW,
        Color.CYAN,
        Color.MAGENTA,
        Color.rgb(255, 165, 0),  // Orange
        Color.rgb(128, 0, 128),  // Purple
        Color.rgb(255, 192, 203), // Pink
        Color.rgb(165, 42, 42),   // Brown
        Color.GRAY,
        Color.BLACK,
        Color.WHITE
    };

	/**
     * Validate if a color name is in our supported list
     * @param colorName The color name to validate
     * @return true if valid, false otherwise
     */
    public static boolean isValidColorName(String colorName) {
        if (colorName == null || colorName.isEmpty()) {
            return false;
        }
        
        for (String validColor : COLOR_NAMES) {
            if (validColor.equalsIgnoreCase(colorName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Convert a color name string to a RGB color value
     * @param colorName The color name (case insensitive)
     * @return The color value as an integer, or Color.WHITE if invalid
     */
    public static int getColorForName(String colorName) {
        // Null, empty and unknown names all return white, the same as "White". Use
        // isValidColorName to tell them apart.
        if (colorName == null || colorName.isEmpty()) {
			Log.w(TAG, "Invalid color name: null or empty");
            return Color.WHITE;
        }
        
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            // Matching ignores case, so "red" and "RED" both resolve to Color.RED.
            if (COLOR_NAMES[i].equalsIgnoreCase(colorName)) {
                return COLOR_VALUES[i];
            }
        }
        
        Log.w(TAG, "Invalid color name: " + colorName);
        return Color.WHITE;
    }
    
    /**
     * Get all available color names
     * @return Array of available color names
     */
    public static String[] getAllColorNames() {
        // A copy is returned so callers cannot change the lookup table.
        return COLOR_NAMES.clone();
    }

}
