/*
 * Keeps one shared catalog of downloadable character outfits, plus an app-update entry, built from
 * a remote JSON manifest. The last good manifest is cached in shared preferences, so the catalog
 * is rebuilt at startup without a network fetch. Fetches and outfit downloads run one at a time on
 * a single worker thread, and their results are posted back to the main looper before the catalog,
 * the download-state sets or the listeners are touched. A downloaded video is checked against its
 * SHA-256 and renamed into the outfits directory, where local and wearingFile look for it.
 */
package ai.welrora.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Outfits {
  interface Done { void done(File file); }
  interface Listener { void outfitsChanged(); }
  static final class Update {
    final String version;
    final String url;
    final String sha256;
    Update(String version, String url, String sha256) { this.version = version; this.url = url; this.sha256 = sha256; }
  }

  /**
   * Fetched by refresh with redirects turned off, so a redirect response counts as a failed fetch.
   */
  static final String MANIFEST = "https://assets.example/desktop/assets/manifest.json";
  /**
   * Created lazily by get and reused for the life of the process.
   */
  private static Outfits instance;
  private final Context context;
  private final SharedPreferences prefs;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final List<Listener> listeners = new ArrayList<>();
  /**
   * Keyed by outfit id alone, not by actor, and read by list to mark rows that are still loading.
   */
  private final Set<String> downloading = new HashSet<>();
  /**
   * Ids whose last download failed; download removes an id again when it retries.
   */
  private final Set<String> failed = new HashSet<>();
  final File dir;
  /**
   * Replaced as a whole by apply and never changed in place, so readers see either the old catalog
   * or the new one.
   */
  private OutfitCatalog catalog = new OutfitCatalog();
  private JSONObject manifest;
  private boolean refreshing;

  /**
   * Synchronized so that concurrent first calls create a single instance, and it holds the
   * application context rather than the caller's context.
   */
  static synchronized Outfits get(Context context) {
    if (instance == null) instance = new Outfits(context.getApplicationContext());
    return instance;
  }

  private Outfits(Context context) {
    this.context = context;
    prefs = context.getSharedPreferences("outfits", Context.MODE_PRIVATE);
    dir = new File(context.getFilesDir(), "outfits");
    dir.mkdirs();
    // On first run the default "{}" builds an empty catalog, and a stored value that fails to
    // parse is ignored, which also leaves the catalog empty.
    try { apply(new JSONObject(prefs.getString("manifest", "{}"))); } catch (Exception ignored) {}
  }

  void addListener(Listener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  private void changed() {
    // Iterates over a copy, so a listener can add or remove itself inside its callback.
    for (Listener listener : new ArrayList<>(listeners)) listener.outfitsChanged();
  }

  void refresh(boolean force) {
    long now = System.currentTimeMillis();
    // Parsed as refreshing || (!force && !due): a fetch already in flight always blocks, and
    // otherwise only a forced call or a due check goes ahead.
    if (refreshing || !force && !UpdateCheck.due(prefs.getLong("checkedAt", 0), now)) return;
    refreshing = true;
    worker.execute(() -> {
      JSONObject next = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST).openConnection();
        try {
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(20000);
          connection.setRequestProperty("Cache-Control", "no-cache");
          connection.setUseCaches(false);
          // Any other status leaves next null, so the cached manifest stays in use.
          if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            try (InputStream input = connection.getInputStream()) { next = new JSONObject(readAll(input)); }
        } finally {
          connection.disconnect();
        }
      } catch (Exception ignored) {}
      JSONObject result = next;
      main.post(() -> {
        refreshing = false;
        if (result == null) return;
        // The manifest and checkedAt are saved only after a successful fetch.
        prefs.edit().putString("manifest", result.toString()).putLong("checkedAt", System.currentTimeMillis()).apply();
        apply(result);
        changed();
      });
    });
  }

  /**
   * Reads characters.<actor>.outfits for the two actors and skips any outfit with no
   * clips.idle.mp4 entry. Names are kept only for the three languages and only when they are
   * non-empty, and rating defaults to "sfw". For example, a wenxin outfit "red" whose only content
   * is that mp4 object with url "u" and sha256 "h" becomes one entry with no names and rating sfw.
   */
  private void apply(JSONObject manifest) {
    this.manifest = manifest;
    OutfitCatalog next = new OutfitCatalog();
    JSONObject characters = manifest.optJSONObject("characters");
    if (characters != null) for (String actor : new String[]{"tingting", "wenxin"}) {
      JSONObject outfits = characters.optJSONObject(actor) == null ? null : characters.optJSONObject(actor).optJSONObject("outfits");
      if (outfits == null) continue;
      for (Iterator<String> keys = outfits.keys(); keys.hasNext(); ) {
        String outfitId = keys.next();
        JSONObject outfit = outfits.optJSONObject(outfitId);
        JSONObject mp4 = outfit == null || outfit.optJSONObject("clips") == null ?
            null : outfit.optJSONObject("clips").optJSONObject("idle") == null ? null : outfit.optJSONObject("clips").optJSONObject("idle").optJSONObject("mp4");
        if (mp4 == null) continue;
        Map<String, String> names = new HashMap<>();
        JSONObject name = outfit.optJSONObject("name");
        if (name != null) for (String language : new String[]{"zh-Hant", "en", "ja"})
          if (name.optString(language).length() > 0) names.put(language, name.optString(language));
        next.put(actor, new OutfitCatalog.Outfit(outfitId, names, outfit.optString("rating", "sfw"),
            mp4.optString("url"), mp4.optString("sha256")));
      }
    }
    catalog = next;
  }

  /**
   * Returns null unless the android entry has both latest and url, the url passes allowedUrl, and
   * latest is newer than the installed version. A sha256 that fails isSha256 is passed on as null
   * instead of blocking the update.
   */
  Update update() {
    JSONObject app = manifest == null ? null : manifest.optJSONObject("app");
    JSONObject android = app == null ? null : app.optJSONObject("android");
    if (android == null) return null;
    String version = android.optString("latest", null), url = android.optString("url", null), sha256 = android.optString("sha256", null);
    if (version == null || url == null || !UpdateCheck.allowedUrl(url, false) || !UpdateCheck.isNewer(version, Account.version(context))) return null;
    return new Update(version, url, UpdateCheck.isSha256(sha256) ? sha256 : null);
  }

  /**
   * Needs the outfit in the current catalog, because the file name comes from it. A file on disk
   * for an outfit the manifest no longer lists is not returned.
   */
  File local(String actor, String id) {
    OutfitCatalog.Outfit outfit = catalog.get(actor, id);
    if (outfit == null) return null;
    File file = new File(dir, OutfitCatalog.fileName(actor, outfit));
    return file.isFile() ? file : null;
  }

  String saved(String actor) {
    return prefs.getString("wearing." + actor, null);
  }

  /**
   * A null id removes the saved choice instead of storing it.
   */
  void setWearing(String actor, String id) {
    (id == null ? prefs.edit().remove("wearing." + actor) : prefs.edit().putString("wearing." + actor, id)).apply();
    changed();
  }

  File wearingFile(String actor, Account account) {
    String id = saved(actor);
    // A saved id counts only on a paired account. When the wardrobe is known the id must also be
    // among the owned items, and when it is not known ownership is not checked.
    if (id == null || !account.paired() || account.wardrobeKnown() && !account.ownedItems().contains(id)) return null;
    return local(actor, id);
  }

  String wearing(String actor, Account account) {
    return wearingFile(actor, account) == null ? null : saved(actor);
  }

  /**
   * Each row becomes an object with id, name and state. The catalog derives the state from
   * ownership, the wearing id, the two download sets and whether the file exists.
   */
  JSONArray list(String actor, Set<String> owned, String wearing, String locale) {
    JSONArray array = new JSONArray();
    for (OutfitCatalog.Row row : catalog.list(actor, owned, wearing, locale, downloading, failed,
        outfit -> new File(dir, OutfitCatalog.fileName(actor, outfit)).isFile()))
      try { array.put(new JSONObject().put("id", row.id).put("name", row.name).put("state", row.state)); }
      catch (Exception ignored) {}
    return array;
  }

  /**
   * Calls done at once, on the caller's thread, when the file is already present or the outfit is
   * unknown. Otherwise it marks the id as downloading and calls done later on the main looper with
   * the file, or with null on failure.
   */
  void download(String actor, String id, Account account, Done done) {
    OutfitCatalog.Outfit outfit = catalog.get(actor, id);
    File cached = local(actor, id);
    if (cached != null) { done.done(cached); return; }
    if (outfit == null) {
      account.log("asset_missing", id, null);
      done.done(null);
      return;
    }
    downloading.add(id);
    failed.remove(id);
    changed();
    File file = new File(dir, OutfitCatalog.fileName(actor, outfit));
    // Data is written to a ".part" file, so an incomplete download never has the name that local
    // looks for.
    File part = new File(dir, file.getName() + ".part");
    worker.execute(() -> {
      boolean ok = false;
      String reason = "";
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(outfit.url).openConnection();
        try {
          connection.setInstanceFollowRedirects(false);
          connection.setConnectTimeout(15000);
          // The read timeout is longer than the manifest's because this body is a video.
          connection.setReadTimeout(60000);
          // The status code is recorded as text, for example "404".
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            reason = String.valueOf(connection.getResponseCode());
          else {
            String hash;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
              hash = OutfitCatalog.copyHashed(input, output);
            }
            // On a mismatch the reason becomes "sha256", and the finally block deletes the
            // unverified .part file.
            if (!hash.equals(outfit.sha256)) reason = "sha256";
            else {
              // Remove older versions of this outfit before moving the new file into place.
              File[] stale = dir.listFiles();
              // Every file whose name starts with "actor-id-", other than the verified ".part"
              // file, is deleted first, so only the newly renamed version of this outfit stays on
              // disk.
              if (stale != null) for (File one : stale)
                if (one.getName().startsWith(actor + "-" + id + "-") && !one.equals(part)) one.delete();
              // If the rename returns false, the download is treated as failed.
              ok = part.renameTo(file);
            }
          }
        } finally {
          connection.disconnect();
        }
      } catch (Exception exception) {
        // The reason becomes the exception's simple class name, for example
        // "SocketTimeoutException".
        reason = exception.getClass().getSimpleName();
      } finally {
        // Runs on every path. After a successful rename the .part file is already gone, so this
        // does nothing.
        part.delete();
      }
      boolean downloaded = ok;
      String code = reason;
      // Download state is updated and the callback runs on the main looper, the same thread that
      // reads these sets in list.
      main.post(() -> {
        downloading.remove(id);
        if (!downloaded) {
          failed.add(id);
          account.log("asset_download_error", id + " " + code, null);
        }
        changed();
        done.done(downloaded ? file : null);
      });
    });
  }

  /**
   * Reads the whole stream into memory and decodes it as UTF-8. The size is checked after each
   * chunk of up to 8192 bytes, so the read stops with an IOException once more than 2,097,152
   * bytes have arrived.
   */
  private static String readAll(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int read; (read = input.read(buffer)) != -1; ) {
      output.write(buffer, 0, read);
      if (output.size() > 2_097_152) throw new IOException("manifest too large");
    }
    return new String(output.toByteArray(), StandardCharsets.UTF_8);
  }
}
