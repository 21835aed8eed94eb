/*
 * Keeps one process-wide copy of the paired session and the account data fetched for it, and tells
 * listeners when either changes. Network calls run on single-thread executors, and their results
 * are applied back on the main looper. Each callback compares the session id it captured with the
 * current one, and drops results from a session that was unlinked or replaced in the meantime.
 * pair() stores the session in Sealed, start() and stop() count users of two repeating timers that
 * drive sync() and pollEvents(), and state() builds the snapshot that listeners read.
 */
package ai.welrora.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// 帳號同步的單一真相來源。
final class Account {
    private static Account instance;

    /**
     * Lazily created singleton. The method is synchronized so concurrent first calls build a
     * single instance, and only the application context is kept, so no Activity is retained.
     */
    static synchronized Account get(Context context) {
        if (instance == null) instance = new Account(context.getApplicationContext());
        return instance;
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Sealed sealed;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Account requests (pair, sync, events, claims, logs) run one at a time and in order on this
     * thread; chat has its own thread, so a slow sync round does not hold up chat.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService chatWorker = Executors.newSingleThreadExecutor();
    /**
     * Plain list with no locking; the asynchronous paths notify it from the main looper.
     */
    private final List<Listener> listeners = new ArrayList<>();

    private String sessionId;
    private String clientId;
    private JSONObject affinity;
    private JSONObject wardrobe;
    private JSONArray subscriptions = new JSONArray();
    private JSONObject dailyTasks;
    private JSONObject checkin;
    private List<String> notebook = new ArrayList<>();
    /**
     * Blocks overlapping sync rounds; it is cleared only in the main-thread callback of the round
     * that set it.
     */
    private boolean syncing;
    /**
     * Holds "pairFail", "netFail" or null.
     */
    private String error;
    private long syncedAt;
    /**
     * Number of start() calls minus stop() calls; the timers stay scheduled only while it is above
     * zero.
     */
    private int users;
    /**
     * Time of the last log sent for each kind, used to allow at most one log per kind every 600000
     * ms (10 minutes).
     */
    private final Map<String, Long> lastLogAt = new HashMap<>();

    interface Listener {
        void accountChanged();
        void accountEvent(String kind, JSONObject event);
    }

    /**
     * Receives chat responses on the main thread; when there is no session, a synthetic 401 is
     * delivered at once on the caller's thread.
     */
    interface Reply {
        void done(Api.Response response);
    }

    /**
     * Restores the session only when both stored ids pass the AccountRules checks; a corrupt or
     * unreadable entry is ignored and the account starts unpaired.
     */
    private Account(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("desktop-account", Context.MODE_PRIVATE);
        sealed = new Sealed(prefs, "welrora.desktop-session.v1");
        String protectedSession = sealed.get("session");
        if (protectedSession != null) {
            try {
                JSONObject session = new JSONObject(protectedSession);
                String storedSessionId = session.optString("sessionId");
                String storedClientId = session.optString("clientId");
                if (AccountRules.isSessionId(storedSessionId) && AccountRules.actorFor(storedClientId) != null) {
                    this.sessionId = storedSessionId;
                    this.clientId = storedClientId;
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * A second registration is ignored, so each listener is notified once per change.
     */
    void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        // Iterates over a copy, so a listener can add or remove listeners during the callback
        // without a ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) listener.accountChanged();
    }

    private void emit(String kind, JSONObject event) {
        for (Listener listener : new ArrayList<>(listeners)) listener.accountEvent(kind, event);
    }

    boolean paired() {
        return sessionId != null;
    }

    String sessionId() {
        return sessionId;
    }

    String clientId() {
        return clientId;
    }

    /**
     * True only when a session exists and the actor id maps to the stored client id, compared
     * ignoring case; an unknown actor id gives false.
     */
    boolean pairedWith(String companionId) {
        return sessionId != null && AccountRules.clientFor(companionId) != null
                && AccountRules.clientFor(companionId).equalsIgnoreCase(clientId);
    }

    void start() {
        // Only the first start() schedules the timers; later calls just count. Example: start,
        // start, stop leaves users at 1 and the timers running.
        if (users++ != 0) return;
        main.removeCallbacks(syncTimer);
        main.removeCallbacks(eventTimer);
        // When paired, sync runs at once and events are polled after 1.5 s. When unpaired, the
        // first runs come after 10 minutes and 1 minute; they return early while there is no
        // session but keep rescheduling themselves.
        if (paired()) {
            main.post(syncTimer);
            main.postDelayed(eventTimer, 1500);
        } else {
            main.postDelayed(syncTimer, 600000);
            main.postDelayed(eventTimer, 60000);
        }
    }

    void stop() {
        // The guard keeps users from going below zero on an unmatched stop(); the timers are
        // removed only when the count reaches zero.
        if (users <= 0 || --users != 0) return;
        main.removeCallbacks(syncTimer);
        main.removeCallbacks(eventTimer);
    }

    /**
     * Reschedules itself after every run, every 600000 ms; sync() itself returns early when
     * unpaired or already syncing.
     */
    private final Runnable syncTimer = new Runnable() {
        public void run() {
            sync();
            main.postDelayed(this, 600000);
        }
    };
    /**
     * Reschedules itself every 60000 ms; pollEvents() returns early while unpaired.
     */
    private final Runnable eventTimer = new Runnable() {
        public void run() {
            pollEvents();
            main.postDelayed(this, 60000);
        }
    };

    /**
     * Returns an empty set both when nothing is owned and when the wardrobe was never loaded;
     * wardrobeKnown() tells these two cases apart.
     */
    Set<String> ownedItems() {
        Set<String> owned = new HashSet<>();
        JSONArray items = wardrobe == null ? null : wardrobe.optJSONArray("owned");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString("itemId").length() > 0) owned.add(item.optString("itemId"));
        }
        return owned;
    }

    boolean wardrobeKnown() {
        return wardrobe != null;
    }

    /**
     * The first notification clears any old error. A code that fails normalization fails at once,
     * with no network call.
     */
    void pair(String value) {
        error = null;
        changed();
        String code = AccountRules.normalizePairCode(value);
        if (code == null) {
            error = "pairFail";
            changed();
            return;
        }
        // An exception from Api.call becomes status 0 with null json, which the check below
        // reports as "netFail".
        worker.execute(() -> {
            Api.Response response;
            try {
                response = Api.call("POST", "/desktop-pair/claim", new JSONObject().put("code", code));
            } catch (Exception ignored) {
                response = new Api.Response(0, null);
            }
            Api.Response result = response;
            main.post(() -> {
                String sid = result.json == null ? "" : result.json.optString("sessionId");
                String cid = result.json == null ? "" : result.json.optString("clientId");
                // Success needs status 200, a UUID-shaped session id and a known client id. A 400
                // or 404 means the code was rejected ("pairFail"); anything else, including status
                // 0, is "netFail".
                if (result.status != 200 || !AccountRules.isSessionId(sid) || AccountRules.actorFor(cid) == null) {
                    error = result.status == 404 || result.status == 400 ? "pairFail" : "netFail";
                    changed();
                } else {
                    try {
                        // The session is saved before the fields are set, so a storage failure
                        // leaves the account unpaired instead of paired only in memory.
                        sealed.put("session", new JSONObject().put("sessionId", sid).put("clientId", cid).toString());
                    } catch (Exception ignored) {
                        error = "netFail";
                        changed();
                        return;
                    }
                    sessionId = sid;
                    clientId = cid;
                    // Syncs and polls at once, then restarts the event timer so the next poll
                    // comes a full 60 s later, and only if some user has called start().
                    changed(); sync(); pollEvents(); main.removeCallbacks(eventTimer); if (users > 0) main.postDelayed(eventTimer, 60000);
                }
            });
        });
    }

    /**
     * Captures the session id so the callback can tell whether it was replaced, and sets syncing
     * so no second round starts before this one lands.
     */
    void sync() {
        String id = sessionId;
        if (id == null || syncing) return;
        syncing = true;
        changed();
        worker.execute(() -> {
            long started = System.currentTimeMillis();
            // The six requests run one after another on the worker thread, and took covers the
            // whole round.
            Api.Response tasks = personalizeBlocking(id, json("_action", "queryDailyTasks"));
            Api.Response check = Api.call("GET", "/session/" + id + "/checkin", null);
            Api.Response notebookResponse = Api.call("GET", "/session/" + id + "/notebook", null);
            Api.Response affinityResponse = Api.call("GET", "/session/" + id + "/affinity", null);
            Api.Response subscriptionsResponse = Api.call("GET", "/session/" + id + "/subscription", null);
            Api.Response wardrobeResponse = Api.call("GET", "/session/" + id + "/wardrobe?summary=1", null);
            long took = System.currentTimeMillis() - started;
            main.post(() -> {
                syncing = false;
                // A round started for an older session is thrown away, but listeners still see
                // syncing turn false.
                if (!id.equals(sessionId)) { changed(); return; }
                if (tasks.ok()) dailyTasks = tasks.json;
                if (check.ok()) checkin = check.json;
                if (notebookResponse.ok()) {
                    JSONArray memories = notebookResponse.json.optJSONArray("memories");
                    List<String> lines = new ArrayList<>();
                    if (memories != null) for (int i = 0; i < memories.length(); i++) {
                        JSONObject memory = memories.optJSONObject(i);
                        // Skips memories whose metadata.internal turns into the text "true"
                        // (boolean true or the string "true"); notebookLines then trims, filters
                        // and caps the rest.
                        if (memory != null && !"true".equals(String.valueOf(memory.optJSONObject("metadata") == null ? "" : memory.optJSONObject("metadata").opt("internal"))))
                            lines.add(memory.optString("content", null));
                    }
                    notebook = AccountRules.notebookLines(lines);
                }
                boolean expired = false;
                boolean degraded = false;
                // Only these three reads decide the outcome. Any 403 or 404 forgets the session
                // completely; any other failure, including status 0, marks the round degraded and
                // keeps the earlier values. Failed task, check-in or notebook reads never count as
                // degraded.
                for (Api.Response response : new Api.Response[]{affinityResponse, subscriptionsResponse, wardrobeResponse}) {
                    if (response.status == 403 || response.status == 404) expired = true; else if (!response.ok()) degraded = true;
                }
                if (expired) { forget(); changed(); return; }
                if (affinityResponse.ok()) affinity = affinityResponse.json.optJSONObject("data");
                // Keeps only name, tier and isSubscribed for each subscription, so state() never
                // passes on any other field.
                if (subscriptionsResponse.ok()) {
                    JSONArray items = subscriptionsResponse.json.optJSONArray("data");
                    JSONArray redacted = new JSONArray();
                    if (items != null) for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) try {
                            redacted.put(new JSONObject()
                                    .put("name", item.optString("name"))
                                    .put("tier", item.optString("tier"))
                                    .put("isSubscribed", item.optBoolean("isSubscribed")));
                        } catch (Exception ignored) {}
                    }
                    subscriptions = redacted;
                }
                if (wardrobeResponse.ok()) wardrobe = wardrobeResponse.json.optJSONObject("data");
                // A degraded round sets "netFail", leaves syncedAt alone, skips the level-up check
                // and logs sync_error. A clean round that took over 5000 ms logs sync_delay with
                // its duration.
                error = degraded ? "netFail" : null;
                if (!degraded) { syncedAt = System.currentTimeMillis(); detectLevelUp(); }
                if (degraded) log("sync_error", "read failed", null);
                else if (took > 5000) log("sync_delay", null, (double) took);
                changed();
            });
        });
    }

    /**
     * Compares the bond level and affinity tier with the values saved under "levels.<clientId>".
     * With nothing saved yet, it only records a baseline. Example: saved bond 3, tier 1 and now
     * bond 4, tier 1 dispatches level_up with id "level_up:<clientId>:4:1". An unknown tier counts
     * as -1.
     */
    private void detectLevelUp() {
        if (clientId == null) return;
        int bond = wardrobe == null ? 0 : (wardrobe.optJSONObject("bond") == null ? 0 : wardrobe.optJSONObject("bond").optInt("level", 0));
        int tier = AccountRules.tierIndex(affinity == null ? null : affinity.optString("tier", null));
        String key = "levels." + clientId;
        Integer saved = null;
        Integer savedTier = null;
        try { JSONObject entry = new JSONObject(prefs.getString(key, "")); saved = entry.getInt("bond"); savedTier = entry.getInt("tier"); } catch (Exception ignored) {}
        if (AccountRules.levelRose(saved, savedTier, bond, tier)) dispatch("level_up", json("id", "level_up:" + clientId + ":" + bond + ":" + tier));
        // Saved after every clean sync, so a drop lowers the baseline and a later rise fires again
        // under a new id.
        try { prefs.edit().putString(key, new JSONObject().put("bond", bond).put("tier", tier).toString()).apply(); } catch (Exception ignored) {}
    }

    void pollEvents() {
        String id = sessionId;
        if (id == null) return;
        // The cursor is stored per session, so "after" resumes where the last poll ended; the
        // first poll sends no "after".
        String cursorKey = "events.cursor." + id;
        JSONObject body = json("_action", "queryDesktopEvents");
        String cursor = prefs.getString(cursorKey, null);
        if (cursor != null) try { body.put("after", cursor); } catch (Exception ignored) {}
        worker.execute(() -> {
            Api.Response response = personalizeBlocking(id, body);
            main.post(() -> {
                if (!id.equals(sessionId)) return;
                // Status 0 (no response) stays silent; any other failure logs its status.
                if (!response.ok()) { if (response.status != 0) log("sync_error", "events " + response.status, null); return; }
                String next = response.json.optString("cursor", null);
                if (next != null) prefs.edit().putString(cursorKey, next).apply();
                // The seen ids are shared across sessions and capped at 300 by remember(). An
                // event with no type, or with an empty or repeated id, is not dispatched.
                List<String> seen = stringList(prefs.getString("events.seen", "[]"));
                JSONArray events = response.json.optJSONArray("events");
                if (events != null) for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    if (event == null) continue;
                    String kind = event.optString("type", null);
                    if (kind != null && AccountRules.remember(seen, event.optString("id", null))) {
                        // A gift whose "at" is more than 120000 ms older than the current
                        // epoch-millisecond clock logs the delay.
                        if ("gift".equals(kind) && event.has("at") && System.currentTimeMillis() - event.optDouble("at") > 120000)
                            log("sync_delay", "gift", System.currentTimeMillis() - event.optDouble("at"));
                        dispatch(kind, event);
                    }
                }
                // Written back even when no new event arrived.
                prefs.edit().putString("events.seen", new JSONArray(seen).toString()).apply();
            });
        });
    }

    /**
     * The kinds special and level_up are also stored as memories, newest first, with at most 50
     * kept; an id already present is not added again. An event with no id gets a time-based "mem:"
     * id. Every kind is then emitted and listeners are notified.
     */
    private void dispatch(String kind, JSONObject event) {
        if ("special".equals(kind) || "level_up".equals(kind)) {
            String memoryKind = "special".equals(kind) ? event.optString("kind", "anniversary") : "level_up";
            JSONArray old = memories();
            String memoryId = event.optString("id", "mem:" + System.currentTimeMillis());
            boolean exists = false;
            for (int i = 0; i < old.length(); i++) if (memoryId.equals(old.optJSONObject(i).optString("id"))) exists = true;
            if (!exists) try {
                JSONObject memory = new JSONObject().put("id", memoryId).put("kind", memoryKind).put("at", System.currentTimeMillis()).put("clientId", clientId);
                if (event.has("days")) memory.put("days", event.optInt("days"));
                JSONArray next = new JSONArray().put(memory);
                // Example: with 50 old entries, the new one plus the first 49 old ones are kept,
                // and the oldest is dropped.
                for (int i = 0; i < old.length() && next.length() < 50; i++) next.put(old.get(i));
                prefs.edit().putString("memories.v1", next.toString()).apply();
            } catch (Exception ignored) {}
        }
        emit(kind, event);
        changed();
    }

    JSONArray memories() {
        // Stored JSON that cannot be parsed reads as an empty list.
        try { return new JSONArray(prefs.getString("memories.v1", "[]")); } catch (Exception ignored) { return new JSONArray(); }
    }

    JSONObject memory(String id) {
        JSONArray list = memories();
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("id").equals(id)) return list.optJSONObject(i);
        return null;
    }

    void claimCheckin() {
        String id = sessionId;
        if (id == null) return;
        worker.execute(() -> {
            Api.Response response = Api.call("POST", "/session/" + id + "/checkin/claim", new JSONObject());
            main.post(() -> {
                // "checkin" is emitted only on a 200 for the same session; the sync runs either
                // way to refresh check-in state.
                if (response.status == 200 && id.equals(sessionId)) emit("checkin", json("id", "checkin:" + System.currentTimeMillis()));
                sync();
            });
        });
    }

    void claimTask(String taskKey) {
        String id = sessionId;
        if (id == null || !AccountRules.isTaskKey(taskKey)) return;
        JSONObject body = json("_action", "claimDailyTask"); try { body.put("taskKey", taskKey); } catch (Exception ignored) {}
        // The claim response is not checked; the sync that follows reloads the daily tasks.
        worker.execute(() -> { personalizeBlocking(id, body); main.post(this::sync); });
    }

    void sendChat(String text, String clientMessageId, Reply reply) {
        String id = sessionId;
        if (id == null) { reply.done(new Api.Response(401, null)); return; }
        JSONObject body = new JSONObject(); try { body.put("text", text).put("clientMessageId", clientMessageId == null ? "" : clientMessageId); } catch (Exception ignored) {}
        chatWorker.execute(() -> { Api.Response response = Api.call("POST", "/session/" + id + "/desktop/chat", body); main.post(() -> reply.done(response)); });
    }

    void pollChat(String after, Reply reply) {
        String id = sessionId;
        if (id == null) { reply.done(new Api.Response(401, null)); return; }
        // after is passed on only when it has 1 to 19 digits, the length of a non-negative long;
        // otherwise the query is left out.
        String query = after == null || !after.matches("\\d{1,19}") ? "" : "?after=" + after;
        chatWorker.execute(() -> { Api.Response response = Api.call("GET", "/session/" + id + "/desktop/chat" + query, null); main.post(() -> reply.done(response)); });
    }

    /**
     * Sends a desktopLog through personalize. The time is recorded before sending, so a failed
     * send still blocks that kind for 600000 ms, and nothing is sent without a session.
     */
    void log(String kind, String detail, Double ms) {
        String id = sessionId; long now = System.currentTimeMillis(); Long last = lastLogAt.get(kind);
        if (id == null || (last != null && now - last < 600000)) return;
        lastLogAt.put(kind, now);
        try {
            JSONObject payload = new JSONObject().put("kind", kind).put("os", "android").put("version", version(context));
            if (detail != null) payload.put("detail", detail); if (ms != null) payload.put("ms", ms);
            JSONObject body = json("_action", "desktopLog"); body.put("log", payload);
            worker.execute(() -> personalizeBlocking(id, body));
        } catch (Exception ignored) {}
    }

    /**
     * Local state is cleared at once, without waiting for the server's unlink response; the
     * request uses the captured id.
     */
    void unlink() {
        String id = sessionId;
        if (id != null) worker.execute(() -> Api.call("POST", "/session/" + id + "/desktop-pair/unlink", new JSONObject()));
        forget();
        changed();
    }

    /**
     * Removes that session's event cursor and the sealed session. Memories, level baselines and
     * seen event ids stay in prefs. syncing is not reset; the session check drops any round still
     * running.
     */
    private void forget() {
        if (sessionId != null) prefs.edit().remove("events.cursor." + sessionId).apply();
        sessionId = null; clientId = null; affinity = null; wardrobe = null; subscriptions = new JSONArray(); dailyTasks = null; checkin = null; notebook = new ArrayList<>();
        syncedAt = 0; error = null; sealed.remove("session");
    }

    /**
     * The snapshot keeps only tier, score and nextThreshold from affinity, and only bond level,
     * coin balance, a summary flag and owned ids from the wardrobe. If building it throws,
     * whatever was built so far is returned.
     */
    JSONObject state() {
        JSONObject out = new JSONObject();
        try {
            out.put("paired", paired()).put("syncing", syncing);
            if (clientId != null) out.put("clientId", clientId);
            if (error != null) out.put("error", error);
            if (syncedAt > 0) out.put("syncedAt", syncedAt);
            if (affinity != null) out.put("affinity", new JSONObject().put("tier", affinity.opt("tier")).put("score", affinity.opt("score")).put("nextThreshold", affinity.opt("nextThreshold")));
            if (wardrobe != null) {
                JSONObject w = new JSONObject();
                JSONObject bond = wardrobe.optJSONObject("bond");
                JSONObject coin = wardrobe.optJSONObject("coinBalance");
                if (bond != null) w.put("bond", new JSONObject().put("level", bond.opt("level")));
                if (coin != null) w.put("coinBalance", new JSONObject().put("balance", coin.opt("balance")));
                // 擁有物只帶 itemId，其他欄位一概不帶。
                w.put("summary", wardrobe.has("summary") || wardrobe.has("owned"));
                JSONArray ownedIds = new JSONArray();
                for (String itemId : ownedItems()) ownedIds.put(new JSONObject().put("itemId", itemId));
                w.put("owned", ownedIds);
                out.put("wardrobe", w);
            }
            out.put("subscriptions", subscriptions);
            if (dailyTasks != null) out.put("dailyTasks", dailyTasks);
            if (checkin != null) out.put("checkin", checkin);
            out.put("notebook", new JSONArray(notebook));
            out.put("memories", memories());
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Every "_action" request uses this one personalize endpoint; the call blocks, so it is only
     * made from the worker thread.
     */
    private Api.Response personalizeBlocking(String id, JSONObject body) {
        return Api.call("POST", "/session/" + id + "/personalize", body);
    }

    private static JSONObject json(String key, String value) {
        JSONObject out = new JSONObject(); try { out.put(key, value); } catch (Exception ignored) {} return out;
    }

    private static List<String> stringList(String text) {
        // Malformed text gives an empty list.
        List<String> out = new ArrayList<>(); try { JSONArray array = new JSONArray(text); for (int i = 0; i < array.length(); i++) out.add(array.optString(i)); } catch (Exception ignored) {}
        return out;
    }

    static String version(Context context) {
        // Falls back to "dev" when the package info cannot be read.
        try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (Exception ignored) { return "dev"; }
    }
}
