/*
 * Tests the app's pure rules with no windows involved. These cover update timing, the hash format
 * and version ordering, the download URL rules, the ordering of scenes and reactions, values
 * stored sealed in preferences, and which outfits the catalog accepts and what state each row
 * shows.
 */
package ai.welrora.companion;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppCase {
    @Test public void updateCheckRules() {
        // due is true exactly one PERIOD apart and false one millisecond short of that. It is also
        // true when the second value is smaller than the first.
        assertTrue(UpdateCheck.due(0, UpdateCheck.PERIOD));
        assertFalse(UpdateCheck.due(1_000, 1_000 + UpdateCheck.PERIOD - 1));
        assertTrue(UpdateCheck.due(5_000, 4_000));
        assertTrue(UpdateCheck.isSha256("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"));
        assertFalse(UpdateCheck.isSha256("0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcde"));
        assertFalse(UpdateCheck.isSha256(null));
        // Versions compare by number, part by part, so 1.10 beats 1.9 and missing parts count as
        // zero, making 1.0.0 equal to 1.0. A non-numeric version on either side is never newer.
        assertTrue(UpdateCheck.isNewer("1.10.0", "1.9.3"));
        assertTrue(UpdateCheck.isNewer("1.0.1", "1.0"));
        assertFalse(UpdateCheck.isNewer("1.9.3", "1.10.0"));
        assertFalse(UpdateCheck.isNewer("1.0.0", "1.0"));
        assertFalse(UpdateCheck.isNewer("2.0.0", "dev"));
        assertFalse(UpdateCheck.isNewer("beta", "1.0.0"));
        // Only https to assets.example is allowed. A user part, an explicit port, another host
        // (even media-cdn.example) and unparseable text are all refused.
        assertTrue(UpdateCheck.allowedUrl("https://assets.example/desktop/app.apk", false));
        for (String url : new String[]{"http://assets.example/a.apk", "https://evil.example/a.apk", "https://user@assets.example/a.apk",
                "https://assets.example:8443/a.apk", "https://media-cdn.example/a.apk", "not a url"})
            assertFalse(url, UpdateCheck.allowedUrl(url, false));
    }

    @Test public void scenesAndReactionsInOrder() {
        ReactionDirector director = new ReactionDirector(Arrays.asList("idle", "tap", "drop", "wave", "heart", "celebrate", "gift_big"));
        SceneEngine scenes = new SceneEngine();
        // With no chosen scene, hour 12 gives idle and hours 23 and 5 give sleepy, even when the
        // director is null. After choosing phone, a later dance and a null leave phone chosen, and
        // it wins even at hour 2.
        assertEquals("idle", scenes.next(director, 12));
        assertEquals("sleepy", scenes.next(null, 23));
        assertEquals("sleepy", scenes.next(director, 5));
        scenes.choose("phone"); scenes.choose("dance"); scenes.choose(null);
        assertEquals("phone", scenes.next(director, 2));
        director.interaction("single", 100);
        director.interaction("drop", 101);
        director.enqueue(ReactionDirector.specialClips("checkin"), 1, null);
        director.enqueue(ReactionDirector.specialClips("level_up"), 2, null);
        director.enqueue(Collections.singletonList(ReactionDirector.giftClip(3)), 4, null);
        director.enqueue(ReactionDirector.specialClips("birthday"), 2, null);
        // Queued reactions come before both interactions and the chosen scene. Higher priorities
        // play first (the gift at 4), then the priority-2 specials in the order they were queued,
        // then the checkin at 1, then the single tap. The drop at 101, right after the single at
        // 100, yields no clip.
        assertEquals(Arrays.asList("gift_big", "celebrate", "celebrate", "heart", "wave", "tap"), drain(director, scenes));
        // A drop at 103.5 is played.
        director.interaction("drop", 103.5);
        assertEquals(Collections.singletonList("drop"), drain(director, scenes));
        // An unknown special kind falls back to heart, and a gift of 2 plays gift_small where 3
        // played gift_big.
        assertEquals(Arrays.asList("heart"), ReactionDirector.specialClips("someday"));
        assertEquals("gift_small", ReactionDirector.giftClip(2));
        // This director knows only idle, so the single tap and the anniversary give nothing and
        // the chosen phone scene plays.
        ReactionDirector outfit = new ReactionDirector(Collections.singleton("idle"));
        outfit.interaction("single", 0);
        outfit.enqueue(ReactionDirector.specialClips("anniversary"), 2, null);
        assertEquals("phone", scenes.next(outfit, 12));
    }

    /**
     * Collects clips until the chosen phone scene comes back, which marks the end of the queued
     * reactions at hour 12.
     */
    private static List<String> drain(ReactionDirector director, SceneEngine scenes) {
        List<String> out = new java.util.ArrayList<>();
        for (String next; !(next = scenes.next(director, 12)).equals("phone"); ) out.add(next);
        return out;
    }

    /**
     * A value put under one alias reads back under the same alias, and the stored preference
     * string does not contain the plain text. A different alias reads null. Overwriting the first
     * four characters of the stored string makes the read return null, and remove clears the
     * value.
     */
    @Test public void sealedValueComesBackAndIsNotPlain() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sealed-test", Context.MODE_PRIVATE);
        new Sealed(prefs, "test.alias").put("session", "secret-session-id");
        assertEquals("secret-session-id", new Sealed(prefs, "test.alias").get("session"));
        assertFalse(prefs.getString("session", "").contains("secret"));
        assertNull(new Sealed(prefs, "other.alias").get("session"));
        prefs.edit().putString("session", "AAAA" + prefs.getString("session", "").substring(4)).commit();
        assertNull(new Sealed(prefs, "test.alias").get("session"));
        new Sealed(prefs, "test.alias").remove("session");
        assertNull(new Sealed(prefs, "test.alias").get("session"));
    }

    /**
     * The six well-formed outfits a to f are accepted. Entries are refused for http, a host other
     * than media-cdn.example, a user part, a port, an id that is not a UUID and an uppercase hash,
     * which leaves six.
     */
    @Test public void outfitCatalogValidityAndStates() {
        String sha = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        Map<String, String> names = new HashMap<>();
        names.put("zh-Hant", "水手服"); names.put("en", "Sailor");
        OutfitCatalog catalog = new OutfitCatalog();
        String[] ids = {"00000000-0000-0000-0000-00000000000a", "00000000-0000-0000-0000-00000000000b", "00000000-0000-0000-0000-00000000000c",
                "00000000-0000-0000-0000-00000000000d", "00000000-0000-0000-0000-00000000000e", "00000000-0000-0000-0000-00000000000f"};
        for (String id : ids) catalog.put("tingting", new OutfitCatalog.Outfit(id, id.endsWith("a") ? names : new HashMap<>(), "sfw", "https://media-cdn.example/" + id + ".mp4", sha));
        for (String url : new String[]{"http://media-cdn.example/x.mp4", "https://assets.example/x.mp4", "https://u@media-cdn.example/x.mp4", "https://media-cdn.example:444/x.mp4"})
            catalog.put("tingting", new OutfitCatalog.Outfit("00000000-0000-0000-0000-000000000001", names, "sfw", url, sha));
        catalog.put("tingting", new OutfitCatalog.Outfit("short-id", names, "sfw", "https://media-cdn.example/x.mp4", sha));
        catalog.put("tingting", new OutfitCatalog.Outfit("00000000-0000-0000-0000-000000000002", names, "sfw", "https://media-cdn.example/x.mp4", sha.toUpperCase()));
        assertEquals(6, catalog.size("tingting"));
        // The arguments are the owned ids a to e, wearing a, language ja, a first set {a, b}, a
        // second set {b, c}, and a check that is false only for e. f is not owned and is omitted.
        // a reads wearing even though it is in the first set. b, which is in both sets, reads
        // downloading, and c reads failed. d passes the check and reads ready, while e fails it
        // and reads available.
        List<OutfitCatalog.Row> rows = catalog.list("tingting", new HashSet<>(Arrays.asList(ids).subList(0, 5)), ids[0], "ja",
                new HashSet<>(Arrays.asList(ids[0], ids[1])), new HashSet<>(Arrays.asList(ids[1], ids[2])), o -> !o.id.endsWith("e"));
        StringBuilder states = new StringBuilder();
        // Rows without names fall back to their id, so the last character is the id's letter. a
        // has no ja name and shows the zh-Hant one, which ends in 服.
        for (OutfitCatalog.Row row : rows) states.append(row.name.substring(row.name.length() - 1)).append(':').append(row.state).append(' ');
        assertEquals("b:downloading c:failed d:ready e:available 服:wearing ", states.toString());
    }
}
