package com.veldaren.rocketl.util;

import java.util.HashMap;
import java.util.Random;

/**
 * Material design palette colours by shade ("300", "500", ...).
 */
public final class MaterialColorPalette {

    private static final HashMap<String, int[]> SHADES = new HashMap<>();
    private static final Random RANDOM = new Random();

    static {
        // red, pink, purple, deep purple, indigo, blue, light blue, cyan, teal, green, light green,
        // lime, yellow, amber, orange, deep orange, brown, blue grey
        SHADES.put("300", new int[]{0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB,
                0xFF64B5F6, 0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFDCE775,
                0xFFFFF176, 0xFFFFD54F, 0xFFFFB74D, 0xFFFF8A65, 0xFFA1887F, 0xFF90A4AE});
        SHADES.put("500", new int[]{0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5,
                0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
                0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722, 0xFF795548, 0xFF607D8B});
    }

    private MaterialColorPalette() {
    }

    /** A random palette colour of the shade; shade "500" when the shade is unknown. */
    public static int getRandomColor(String shade) {
        int[] colors = SHADES.get(shade);
        if (colors == null) {
            colors = SHADES.get("500");
        }
        return colors[RANDOM.nextInt(colors.length)];
    }
}
