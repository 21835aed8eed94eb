/*
 * Static checks and conversions that Account applies to server and user input: mapping actor ids
 * to client ids, format checks for session ids, pair codes and task keys, tier ranking, level-rise
 * detection, a bounded seen-id list and notebook filtering.
 */
package ai.welrora.companion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class AccountRules {
    public static final String TINGTING = "b646e012-b162-48f5-acb3-c9b9c812e2da";
    public static final String WENXIN = "e0db6890-4297-4358-b069-b72e1976a849";
    /**
     * After normalization, a pair code must be exactly eight of these characters.
     */
    private static final String CODE_RE = "[ABCDEFGHJKMNPQRSTUVWXYZ23456789]{8}";
    /**
     * List position is the rank that tierIndex returns.
     */
    public static final List<String> TIER_ORDER = Arrays.asList("bud", "closed_bud", "half_bloom", "full_bloom", "overflow");

    private AccountRules() {}

    public static String clientFor(String actorId) {
        if ("tingting".equals(actorId)) return TINGTING;
        if ("wenxin".equals(actorId)) return WENXIN;
        return null;
    }

    /**
     * Compares ignoring case; any other value gives null.
     */
    public static String actorFor(String clientId) {
        if (TINGTING.equalsIgnoreCase(clientId)) return "tingting";
        if (WENXIN.equalsIgnoreCase(clientId)) return "wenxin";
        return null;
    }

    public static boolean isSessionId(String value) {
        // Matches the UUID shape 8-4-4-4-12 in hex digits of either case.
        return value != null && value.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    public static String normalizePairCode(String input) {
        // The length is checked before separators are removed, so input of up to 32 characters may
        // hold spaces or hyphens. Example: "abcd-efgh" becomes "ABCDEFGH", which passes.
        if (input == null || input.length() > 32) return null;
        String code = input.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        return code.matches(CODE_RE) ? code : null;
    }

    public static boolean isTaskKey(String value) {
        return value != null && value.matches("[a-z_]{1,40}");
    }

    public static int tierIndex(String tier) {
        // Null or unknown tiers give -1, which ranks below "bud".
        return TIER_ORDER.indexOf(tier == null ? "" : tier);
    }

    public static boolean levelRose(Integer lastBond, Integer lastTier, int bond, int tier) {
        // Needs both previous values; a rise in either bond or tier counts.
        return lastBond != null && lastTier != null && (bond > lastBond || tier > lastTier);
    }

    /**
     * Changes seen in place. It returns true only for a new, non-empty id, and drops the oldest
     * entries so at most 300 are kept.
     */
    public static boolean remember(List<String> seen, String id) {
        if (id == null || id.isEmpty() || seen.contains(id)) return false;
        seen.add(id);
        while (seen.size() > 300) seen.remove(0);
        return true;
    }

    /**
     * Skips null, blank and system-marked lines, cuts each line to 200 characters and stops after
     * 20 lines.
     */
    public static List<String> notebookLines(List<String> raw) {
        List<String> result = new ArrayList<>();
        for (String item : raw) {
            if (item == null) continue;
            String line = item.trim();
            if (line.isEmpty() || line.startsWith("[系統") || line.startsWith("[System") || line.startsWith("[system")) continue;
            if (line.length() > 200) line = line.substring(0, 200);
            result.add(line);
            if (result.size() == 20) break;
        }
        return result;
    }
}
