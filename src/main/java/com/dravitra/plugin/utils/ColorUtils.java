package com.dravitra.plugin.utils;

import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for color operations
 */
public class ColorUtils {
    private static final String TAG = "ColorUtils";
    
    // Color name to color int mapping
    private static final Map<String, Integer> COLOR_MAP = new HashMap<>();
    
    static {
        COLOR_MAP.put("White", Color.WHITE);
        COLOR_MAP.put("Yellow", Color.parseColor("#FFEB3B"));
        COLOR_MAP.put("Orange", Color.parseColor("#FF9800"));
        COLOR_MAP.put("Magenta", Color.parseColor("#E91E63"));
        COLOR_MAP.put("Red", Color.parseColor("#F44336"));
        COLOR_MAP.put("Maroon", Color.parseColor("#800000"));
        COLOR_MAP.put("Purple", Color.parseColor("#9C27B0"));
        COLOR_MAP.put("Dark Blue", Color.parseColor("#1A237E"));
        COLOR_MAP.put("Blue", Color.parseColor("#2196F3"));
        COLOR_MAP.put("Cyan", Color.parseColor("#00BCD4"));
        COLOR_MAP.put("Teal", Color.parseColor("#009688"));
        COLOR_MAP.put("Green", Color.parseColor("#4CAF50"));
        COLOR_MAP.put("Dark Green", Color.parseColor("#1B5E20"));
        COLOR_MAP.put("Brown", Color.parseColor("#795548"));
    }
    
    /**
     * Get Android Color value for a color name
     * @param colorName The color name (e.g., "Red", "Blue")
     * @return Color int value, or White if not found
     */
    public static int getColorForName(String colorName) {
        if (colorName == null || colorName.isEmpty()) {
            return Color.WHITE;
        }
        
        Integer color = COLOR_MAP.get(colorName);
        if (color != null) {
            return color;
        }
        
        Log.w(TAG, "Color not found in map: " + colorName);
        return Color.WHITE;
    }
    
    /**
     * Get color name from Android Color value
     * @param colorValue Android Color int
     * @return Color name, or "White" if not found
     */
    public static String getNameForColor(int colorValue) {
        for (Map.Entry<String, Integer> entry : COLOR_MAP.entrySet()) {
            if (entry.getValue() == colorValue) {
                return entry.getKey();
            }
        }
        return "White";
    }
    
    /**
     * Check if color name is valid
     * @param colorName The color name to check
     * @return true if valid color name
     */
    public static boolean isValidColorName(String colorName) {
        return COLOR_MAP.containsKey(colorName);
    }
    
    /**
     * Get all available color names
     * @return Array of color names
     */
    public static String[] getAllColorNames() {
        return COLOR_MAP.keySet().toArray(new String[0]);
    }
}
