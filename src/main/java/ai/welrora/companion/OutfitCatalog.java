/*
 * Keeps a per-slug catalog of outfit videos and admits only entries whose id, hash and URL pass
 * valid. list turns the catalog into name-sorted display rows, each with a download state.
 * copyHashed streams a download to its destination while computing its SHA-256 and enforcing a
 * size cap, and fileName builds a local name from slug, id and hash prefix.
 */
package ai.welrora.companion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OutfitCatalog {
    /**
     * 80 MiB, i.e. 83,886,080 bytes.
     */
    public static final long MAX_BYTES = 80L * 1024L * 1024L;
    /**
     * Maps each slug to its outfits keyed by outfit id; put fills it, while get, size and list
     * read it.
     */
    private final Map<String, Map<String, Outfit>> bySlug = new HashMap<>();

    public static final class Outfit {
        public final String id;
        public final Map<String, String> names;
        public final String rating, url, sha256;
        public Outfit(String id, Map<String, String> names, String rating, String url, String sha256) {
            this.id = id; this.names = names; this.rating = rating; this.url = url; this.sha256 = sha256;
        }
        /**
         * Falls back to the zh-Hant name, then to the id, when the locale has no entry.
         */
        public String name(String locale) {
            String n = names.get(locale);
            if (n == null) n = names.get("zh-Hant");
            return n == null ? id : n;
        }
    }

    public static final class Row {
        public final String id, name, state;
        Row(String i, String n, String s) { id = i; name = n; state = s; }
    }

    public interface Local { boolean has(Outfit o); }

    public void put(String slug, Outfit o) {
        // Invalid outfits are dropped silently; a repeated id replaces the earlier entry for that
        // slug.
        if (!valid(o)) return;
        Map<String, Outfit> outfits = bySlug.get(slug);
        if (outfits == null) bySlug.put(slug, outfits = new HashMap<>());
        outfits.put(o.id, o);
    }

    public Outfit get(String slug, String id) {
        Map<String, Outfit> outfits = bySlug.get(slug);
        return outfits == null ? null : outfits.get(id);
    }

    public int size(String slug) {
        Map<String, Outfit> outfits = bySlug.get(slug);
        return outfits == null ? 0 : outfits.size();
    }

    public static boolean valid(Outfit o) {
        // The id must be exactly 36 characters of hex digits or hyphens, and the hash must pass
        // UpdateCheck.isSha256. The URL must be https on the fixed host, with no user info and no
        // explicit port; an unparsable URL counts as invalid.
        if (o == null || o.id == null || !o.id.matches("[0-9a-fA-F-]{36}") || !UpdateCheck.isSha256(o.sha256)) return false;
        try {
            URI u = new URI(o.url);
            return "https".equals(u.getScheme())
                    && "media-cdn.example".equals(u.getHost())
                    && u.getRawUserInfo() == null
                    && u.getPort() == -1;
        } catch (Exception e) { return false; }
    }

    public static String fileName(String slug, Outfit o) {
        // substring throws if sha256 is shorter than 12 characters.
        return slug + "-" + o.id + "-" + o.sha256.substring(0, 12) + ".mp4";
    }

    public List<Row> list(String slug, Set<String> assigned, String wearing, String locale,
                          Set<String> downloading, Set<String> failed, Local local) {
        List<Row> rows = new ArrayList<>();
        Map<String, Outfit> outfits = bySlug.get(slug);
        if (outfits == null) return rows;
        for (Outfit o : outfits.values()) {
            // Only outfits in assigned are listed; the rest of the slug's catalog is skipped.
            if (!assigned.contains(o.id)) continue;
            // State precedence is wearing, then downloading, then failed, then ready if local has
            // the file, else available.
            String state = o.id.equals(wearing) ? "wearing"
                    : downloading.contains(o.id) ? "downloading"
                    : failed.contains(o.id) ? "failed"
                    : local.has(o) ? "ready" : "available";
            rows.add(new Row(o.id, o.name(locale), state));
        }
        // Sorted by String.compareTo on the localized name, so ordering is case-sensitive by
        // character code.
        Collections.sort(rows, (a,b) -> a.name.compareTo(b.name));
        return rows;
    }

    public static String copyHashed(InputStream in, OutputStream out) throws IOException {
        return copyHashed(in, out, MAX_BYTES);
    }

    public static String copyHashed(InputStream in, OutputStream out, long max) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) { throw new IOException(e); }
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = in.read(buffer)) != -1; ) {
            // The size check runs before writing, so the chunk that crosses max is never written,
            // but earlier chunks stay in out. Neither stream is closed here.
            total += read; if (total > max) throw new IOException("too large");
            md.update(buffer, 0, read); out.write(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // & 0xff turns a negative byte such as -1 into 255, printed as ff; the result is 64
        // lowercase hex characters.
        for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }
}
