/*
 * Picks the clip that plays next: a reaction queued in the director first, else the chosen scene's
 * clip, which in the idle scene is "sleepy" at night (23:00 to 05:59).
 */
package ai.welrora.companion;

final class SceneEngine {
    private String scene = "idle";

    /**
     * Takes "idle", "book" or "phone"; any other value, null included, leaves the scene as it is.
     */
    void choose(String mode) {
        if ("idle".equals(mode) || "book".equals(mode) || "phone".equals(mode)) scene = mode;
    }

    /**
     * A null director means no reactions, as while the voice panel is open.
     */
    String next(ReactionDirector director, int hour) {
        String reaction = director == null ? null : director.next();
        if (reaction != null) return reaction;
        return "idle".equals(scene) && (hour >= 23 || hour < 6) ? "sleepy" : scene;
    }
}
