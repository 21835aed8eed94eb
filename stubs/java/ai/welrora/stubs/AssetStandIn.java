/*
 * Stand-in for assets.example (the asset manifest at /desktop/assets/manifest.json) and
 * media-cdn.example (the outfit clips at /outfits/<file>). The manifest is built from stubs/outfits.json
 * and the clips in stubs/media: each clip's url and sha256 are computed from its file, and an outfit
 * marked tamper is served with its last byte changed, so its sha256 no longer matches.
 */
package ai.welrora.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class AssetStandIn {
    private final File dir;
    private final Set<String> tampered = new HashSet<>();
    private int manifestFetches;

    AssetStandIn(String dir) { this.dir = new File(dir); }

    /** How many times the manifest was served. */
    public synchronized int manifestFetches() { return manifestFetches; }

    private JSONObject template() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, "outfits.json").toPath()), StandardCharsets.UTF_8));
    }

    /** The ids of the actor's outfits that a paired account owns. */
    synchronized List<String> owned(String actor) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONObject outfits = template().getJSONObject("characters").getJSONObject(actor).getJSONObject("outfits");
        for (Iterator<String> keys = outfits.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (outfits.getJSONObject(id).optBoolean("owned")) ids.add(id);
        }
        return ids;
    }

    synchronized void handle(String host, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (host.equals("assets.example") && path.equals("/desktop/assets/manifest.json")) {
            manifestFetches++;
            StandIn.send(exchange, 200, manifest().toString().getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        File clip = new File(new File(dir, "media"), path.replaceFirst("^/outfits/", ""));
        if (!host.equals("media-cdn.example") || !path.matches("/outfits/[a-z-]+\\.mp4") || !clip.isFile()) {
            StandIn.send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        byte[] bytes = Files.readAllBytes(clip.toPath());
        if (tampered.contains(clip.getName())) bytes[bytes.length - 1] ^= 0x55;
        StandIn.send(exchange, 200, bytes, "video/mp4");
    }

    private JSONObject manifest() throws Exception {
        JSONObject manifest = template();
        manifest.remove("_about");
        JSONObject android = manifest.getJSONObject("app").getJSONObject("android");
        android.put("url", "https://assets.example" + android.remove("path"));
        JSONObject characters = manifest.getJSONObject("characters");
        for (Iterator<String> actors = characters.keys(); actors.hasNext(); ) {
            JSONObject outfits = characters.getJSONObject(actors.next()).getJSONObject("outfits");
            for (Iterator<String> ids = outfits.keys(); ids.hasNext(); ) {
                JSONObject outfit = outfits.getJSONObject(ids.next());
                String clip = (String) outfit.remove("clip");
                outfit.remove("owned");
                if (outfit.optBoolean("tamper")) tampered.add(clip);
                outfit.remove("tamper");
                JSONObject mp4 = new JSONObject().put("url", "https://media-cdn.example/outfits/" + clip)
                        .put("sha256", StandIn.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(new File(dir, "media"), clip).toPath()))));
                outfit.put("clips", new JSONObject().put("idle", new JSONObject().put("mp4", mp4)));
            }
        }
        return manifest;
    }
}
