package ai.welrora.companion;

/** Pure geometry for the Orbit layout. No Android view/window dependency. */
public final class OrbitLayout {
    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Returns the top-left corners of six bubbles orbiting the touch point (tx, ty); sizes are in
     * dp scaled by den, and bubble is half a bubble's width.
     */
    public static int[][] positions(int w, int h, int tx, int ty, float den) {
        int count = 6;
        float bubble = 24f * den;
        float optMargin = 8f * den;
        float optSafeTop = 28f * den;
        float optSafeBottom = 64f * den;
        // The radius shrinks to fit the height between the safe bands; with den 1 and h 800 that
        // gives (800-28-64-48)/2 = 330, so the cap of 104 applies.
        float optRadius = Math.min(104f * den, (h - optSafeTop - optSafeBottom - bubble * 2f) / 2f);
        boolean orbitRight = tx > w / 2f;
        // A full circle is used when the radius is already small or the touch leaves room on both
        // sides; otherwise a half arc opens away from the nearer edge.
        boolean optFullArc = optRadius < 96f * den || (tx >= optMargin + optRadius + bubble && tx <= w - optMargin - optRadius - bubble);
        if (optFullArc) optRadius = Math.min(optRadius, (w - optMargin * 2f - bubble * 2f) / 2f);
        float minX = optFullArc ? optMargin + optRadius + bubble : (orbitRight ? optMargin + optRadius + bubble : optMargin + bubble);
        float maxX = optFullArc ? w - optMargin - optRadius : (orbitRight ? w - optMargin : w - optMargin - optRadius);
        float cx = clamp(tx, minX, maxX - bubble);
        float cy = clamp(ty, optSafeTop + optRadius + bubble, h - optSafeBottom - optRadius - bubble);
        int[][] out = new int[count][2];
        for (int i = 0; i < count; i++) {
            // A full ring spaces six bubbles 60 degrees apart from the top; a half arc spaces them
            // 36 degrees over 180 degrees, turning left when the touch is on the right half.
            int deg = optFullArc ? 270 + i * 60 : (orbitRight ? 270 - i * 36 : 270 + i * 36);
            double rad = Math.toRadians(deg);
            out[i][0] = Math.round(cx + (float) Math.cos(rad) * optRadius - bubble);
            out[i][1] = Math.round(cy + (float) Math.sin(rad) * optRadius - bubble);
        }
        return out;
    }

}
