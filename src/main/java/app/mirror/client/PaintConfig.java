package app.mirror.client;

import android.graphics.Color;

/**
 * Mutable static settings shared by every user of the paint tools.
 */
public class PaintConfig {
    public static int strokeWidth = 10;
    /** Stroke color as an ARGB integer. */
    public static int strokeColor = Color.rgb(202, 65, 46);
    public static int eraserSize = 50;
}
