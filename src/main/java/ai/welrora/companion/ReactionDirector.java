/*
 * Queues the reaction clips the character plays between scene clips. Only names the actor has a clip
 * for are queued; with an outfit on, the director is built over "idle" alone.
 */
package ai.welrora.companion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ReactionDirector {
    /**
     * Seconds after one touch reaction during which the next touch queues nothing.
     */
    static final double COOLDOWN = 3;
    private final Set<String> clips;
    private final List<String> queue = new ArrayList<>();
    private final List<Integer> priorities = new ArrayList<>();
    private double lastTouch = Double.NEGATIVE_INFINITY;

    ReactionDirector(Collection<String> clips) {
        this.clips = new HashSet<>(clips);
    }

    /**
     * "single", "double" and "drop" queue "tap", "double_tap" and "drop" at the lowest priority;
     * now is in seconds.
     */
    void interaction(String kind, double now) {
        String clip = "single".equals(kind) ? "tap" : "double".equals(kind) ? "double_tap" : "drop".equals(kind) ? "drop" : null;
        if (clip != null) enqueue(Arrays.asList(clip), 0, now);
    }

    /**
     * Queues names in order behind every queued clip of the same or a higher priority and before
     * any lower one, so nothing queued is dropped. With touchAt set (seconds), the clips are a touch
     * reaction and are skipped within COOLDOWN of the last one.
     */
    void enqueue(List<String> names, int priority, Double touchAt) {
        if (touchAt != null) {
            if (touchAt - lastTouch < COOLDOWN) return;
            lastTouch = touchAt;
        }
        int at = 0;
        while (at < priorities.size() && priorities.get(at) >= priority) at++;
        for (String name : names) {
            if (!clips.contains(name)) continue;
            queue.add(at, name);
            priorities.add(at++, priority);
        }
    }

    /**
     * The next queued clip, or null when nothing is queued.
     */
    String next() {
        if (queue.isEmpty()) return null;
        priorities.remove(0);
        return queue.remove(0);
    }

    /**
     * Any kind other than birthday, level_up or checkin reacts as an anniversary.
     */
    static List<String> specialClips(String kind) {
        if ("birthday".equals(kind)) return Arrays.asList("celebrate", "heart");
        if ("level_up".equals(kind)) return Arrays.asList("celebrate");
        if ("checkin".equals(kind)) return Arrays.asList("wave");
        return Arrays.asList("heart");
    }

    /**
     * Tier 3 and up is a big gift, as CompanionService picks its line.
     */
    static String giftClip(int tier) {
        return tier >= 3 ? "gift_big" : "gift_small";
    }
}
