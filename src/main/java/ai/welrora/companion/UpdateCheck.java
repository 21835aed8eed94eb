/*
 * Pure checks for the asset manifest: when the next fetch is due, the shape of a sha256, whether a
 * version is newer than the installed one, and which download URLs may be offered.
 */
package ai.welrora.companion;

import java.net.URI;

public final class UpdateCheck {
    /**
     * The period of the service's manifest timer: six hours.
     */
    public static final long PERIOD = 6L * 60L * 60L * 1000L;

    private UpdateCheck() {}

    /**
     * A clock that went back (now before checkedAt) makes a check due at once.
     */
    public static boolean due(long checkedAt, long now) {
        return now < checkedAt || now - checkedAt >= PERIOD;
    }

    /**
     * Lowercase hex, the form OutfitCatalog.copyHashed computes, so a valid hash can match.
     */
    public static boolean isSha256(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    /**
     * Compares dotted numbers part by part, a missing part counting as 0: "1.10.0" is newer than
     * "1.9.3". Either side that is not dotted numbers ("dev" included) is never newer.
     */
    public static boolean isNewer(String version, String installed) {
        int[] offered = parts(version), current = parts(installed);
        if (offered == null || current == null) return false;
        for (int i = 0; i < Math.max(offered.length, current.length); i++) {
            int a = i < offered.length ? offered[i] : 0, b = i < current.length ? current[i] : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    private static int[] parts(String version) {
        if (version == null || !version.matches("\\d{1,9}(\\.\\d{1,9})*")) return null;
        String[] split = version.split("\\.");
        int[] out = new int[split.length];
        for (int i = 0; i < split.length; i++) out[i] = Integer.parseInt(split[i]);
        return out;
    }

    /**
     * An https URL on the manifest's own host with no user info and no explicit port; media also
     * lets the outfit clips' host through.
     */
    public static boolean allowedUrl(String url, boolean media) {
        try {
            URI u = new URI(url);
            return "https".equals(u.getScheme())
                    && ("assets.example".equals(u.getHost()) || media && "media-cdn.example".equals(u.getHost()))
                    && u.getRawUserInfo() == null
                    && u.getPort() == -1;
        } catch (Exception e) { return false; }
    }
}
