/*
 * Places six bubbles around a touch point, either as a full ring or as a half ring on the side
 * facing the screen center. It returns each bubble's top-left corner in pixels.
 */
package ai.welrora.companion;

/** Pure geometry for the Orbit layout. No Android view/window dependency. */
public final class OrbitLayout {
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    public static int[][] positions(int w, int h, int tx, int ty, float den) {
        int count = 6;
        float bubble = 24f * den;
        float margin = 8f * den;
        float safeTop = 28f * den;
        float safeBottom = 64f * den;
        float radius = Math.min(104f * den, (h - safeTop - safeBottom - bubble * 2f) / 2f);
        boolean orbitRight = tx > w / 2f;
        // A full ring is used when the radius is under 96 dp or the touch x leaves room on both
        // sides; e.g. den 1, w 400, h 800: radius 104, tx 200 lies in 136..264, so full.
        boolean fullArc = radius < 96f * den || (tx >= margin + radius + bubble && tx <= w - margin - radius - bubble);
        if (fullArc) radius = Math.min(radius, (w - margin * 2f - bubble * 2f) / 2f);
        float minX = fullArc ? margin + radius + bubble : (orbitRight ? margin + radius + bubble : margin + bubble);
        float maxX = fullArc ? w - margin - radius : (orbitRight ? w - margin : w - margin - radius);
        float cx = clamp(tx, minX, maxX - bubble);
        float cy = clamp(ty, safeTop + radius + bubble, h - safeBottom - radius - bubble);
        int[][] out = new int[count][2];
        for (int i = 0; i < count; i++) {
            // The full ring steps 60 degrees from straight up (270 in y-down coordinates); half
            // rings step 36 degrees from top to bottom, mirrored by side.
            int deg = fullArc ? 270 + i * 60 : (orbitRight ? 270 - i * 36 : 270 + i * 36);
            double rad = Math.toRadians(deg);
            // Subtracting bubble turns the computed center into the top-left corner.
            out[i][0] = Math.round(cx + (float) Math.cos(rad) * radius - bubble);
            out[i][1] = Math.round(cy + (float) Math.sin(rad) * radius - bubble);
        }
        return out;
    }

}
