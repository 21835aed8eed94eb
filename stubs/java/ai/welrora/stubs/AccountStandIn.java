/*
 * Stand-in for the account and voice API at api.example, written from the calls the app makes. It
 * answers from its own state: pair codes it issued (once each), sessions with their check-ins, daily
 * tasks, score, coins, wardrobe, events, chat and voice allowance. What the account site and other
 * people do (issue a pair code, send a gift or a special day, take an outfit back) are the public
 * methods here, which tests and the start call. An unknown or unlinked session is 404.
 */
package ai.welrora.stubs;

import ai.welrora.companion.AccountRules;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountStandIn {
    /** Seconds of voice calls each session has a day. */
    static final int VOICE_ALLOWANCE = 600;
    private static final String CODE_LETTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final String[] TASKS = {"say_hello", "chat_once"};
    private final SecureRandom random = new SecureRandom();
    private final AssetStandIn assets;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private String faultField, faultValue;

    private static final class Session {
        final String clientId;
        final Set<String> owned = new LinkedHashSet<>();
        final Set<String> claimedTasks = new LinkedHashSet<>();
        final List<JSONObject> events = new ArrayList<>(), chat = new ArrayList<>(), logs = new ArrayList<>();
        final List<String> notes = new ArrayList<>();
        final Map<String, Long> rows = new HashMap<>();
        int score, coins = 100, streak, voiceLeft = VOICE_ALLOWANCE;
        String checkinDay, taskDay, chatDay, voiceDay;

        Session(String clientId) { this.clientId = clientId; }
    }

    AccountStandIn(AssetStandIn assets) { this.assets = assets; }

    /** The account site: a new pair code for the actor, as a person would see it ("ABCD-EFGH"). */
    public synchronized String issueCode(String actor) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        codes.put(code.toString(), AccountRules.clientFor(actor));
        return code.substring(0, 4) + "-" + code.substring(4);
    }

    /** Another person sends the session a gift of the given tier. */
    public synchronized void sendGift(String sid, int tier) throws Exception {
        event(sid, new JSONObject().put("type", "gift").put("tier", tier));
    }

    /** A special day (anniversary, birthday) reaches the session, days counting it. */
    public synchronized void sendSpecial(String sid, String kind, int days) throws Exception {
        event(sid, new JSONObject().put("type", "special").put("kind", kind).put("days", days));
    }

    /** The account gives an outfit back, so the wardrobe no longer owns it. */
    public synchronized void disown(String sid, String itemId) { sessions.get(sid).owned.remove(itemId); }

    /** Sets what is left of today's voice allowance, in seconds. */
    public synchronized void voiceLeft(String sid, int seconds) { Session s = sessions.get(sid); today(s); s.voiceLeft = seconds; }

    /** A faulty voice backend: the next call start answers this field with this value. */
    public synchronized void nextVoiceStart(String field, String value) { faultField = field; faultValue = value; }

    /** The desktop logs the session has sent. */
    public synchronized List<JSONObject> logs(String sid) { return new ArrayList<>(sessions.get(sid).logs); }

    private void event(String sid, JSONObject event) throws Exception {
        List<JSONObject> events = sessions.get(sid).events;
        events.add(event.put("id", event.getString("type") + ":" + (events.size() + 1)).put("at", System.currentTimeMillis()));
    }

    private static final Pattern SESSION = Pattern.compile("/session/([0-9a-f-]{36})(/.*)");

    synchronized void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
        String text = StandIn.body(exchange);
        JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        Answer answer;
        Matcher m = SESSION.matcher(path);
        if (method.equals("POST") && path.equals("/desktop-pair/claim")) answer = claim(body.optString("code"));
        else if (!m.matches() || !sessions.containsKey(m.group(1))) answer = new Answer(404, new JSONObject().put("error", "not found"));
        else answer = session(m.group(1), sessions.get(m.group(1)), method + " " + m.group(2), query, body);
        StandIn.send(exchange, answer.status, answer.json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static final class Answer {
        final int status; final JSONObject json;
        Answer(int status, JSONObject json) { this.status = status; this.json = json; }
    }

    private static Answer ok(JSONObject json) { return new Answer(200, json); }

    private static Answer error(int status, String reason) throws Exception { return new Answer(status, new JSONObject().put("error", reason)); }

    private Answer claim(String code) throws Exception {
        String clientId = codes.remove(code);
        if (clientId == null) return error(404, "unknown code");
        String sid = UUID.randomUUID().toString();
        Session s = new Session(clientId);
        s.owned.addAll(assets.owned(AccountRules.actorFor(clientId)));
        s.notes.add("喜歡草莓蛋糕");
        s.notes.add("[系統] 已建立配對");
        sessions.put(sid, s);
        return ok(new JSONObject().put("sessionId", sid).put("clientId", clientId));
    }

    private Answer session(String sid, Session s, String route, String query, JSONObject body) throws Exception {
        today(s);
        String today = LocalDate.now().toString();
        switch (route) {
            case "GET /checkin":
                return ok(new JSONObject().put("claimedToday", today.equals(s.checkinDay)).put("streak", s.streak).put("reward", 10));
            case "POST /checkin/claim":
                if (today.equals(s.checkinDay)) return error(409, "already claimed");
                s.checkinDay = today; s.streak++; s.coins += 10; s.score += 30;
                return ok(new JSONObject().put("claimed", true).put("coins", s.coins));
            case "GET /notebook": {
                JSONArray memories = new JSONArray();
                for (String note : s.notes) memories.put(new JSONObject().put("content", note).put("metadata", new JSONObject()));
                memories.put(new JSONObject().put("content", "internal: tone calibration").put("metadata", new JSONObject().put("internal", true)));
                return ok(new JSONObject().put("memories", memories));
            }
            case "GET /affinity": {
                int tier = Math.min(AccountRules.TIER_ORDER.size() - 1, s.score / 100);
                return ok(new JSONObject().put("data", new JSONObject().put("tier", AccountRules.TIER_ORDER.get(tier)).put("score", s.score)
                        .put("nextThreshold", tier == AccountRules.TIER_ORDER.size() - 1 ? JSONObject.NULL : (Object) ((tier + 1) * 100))));
            }
            case "GET /subscription":
                return ok(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("name", "WelroRa Plus").put("tier", "plus")
                        .put("isSubscribed", false).put("priceMicros", 4990000).put("purchaseToken", UUID.nameUUIDFromBytes(s.clientId.getBytes()).toString()))));
            case "GET /wardrobe": {
                JSONArray owned = new JSONArray();
                for (String id : s.owned) owned.put(new JSONObject().put("itemId", id).put("source", "gift"));
                return ok(new JSONObject().put("data", new JSONObject().put("bond", new JSONObject().put("level", 1 + s.score / 30))
                        .put("coinBalance", new JSONObject().put("balance", s.coins)).put("owned", owned)
                        .put("summary", new JSONObject().put("ownedCount", s.owned.size()))));
            }
            case "POST /personalize":
                return personalize(s, body);
            case "POST /desktop/chat": {
                String text = body.optString("text").trim();
                if (text.isEmpty() || text.length() > 500) return error(400, "bad text");
                s.chatDay = today; s.notes.add("聊過：" + text);
                JSONObject sent = new JSONObject().put("id", s.chat.size() + 1).put("role", "user").put("text", text).put("clientMessageId", body.optString("clientMessageId"));
                s.chat.add(sent);
                JSONObject reply = new JSONObject().put("id", s.chat.size() + 1).put("role", "companion").put("text", "我聽到了：「" + text + "」");
                s.chat.add(reply);
                return ok(new JSONObject().put("messages", new JSONArray().put(sent).put(reply)));
            }
            case "GET /desktop/chat": {
                int after = query != null && query.matches("after=\\d{1,9}") ? Integer.parseInt(query.substring(6)) : 0;
                JSONArray later = new JSONArray();
                for (JSONObject message : s.chat) if (message.getInt("id") > after) later.put(message);
                return ok(new JSONObject().put("messages", later));
            }
            case "POST /desktop-pair/unlink":
                sessions.remove(sid);
                return ok(new JSONObject().put("unlinked", true));
            case "POST /voice/start":
                if (body.optBoolean("previewOnly")) return ok(budget(s));
                if (s.voiceLeft <= 0) return error(429, "daily_cap");
                String row = UUID.randomUUID().toString();
                s.rows.put(row, System.currentTimeMillis());
                byte[] signature = new byte[16]; random.nextBytes(signature);
                // The conversation_signature is 16 random bytes made here rather than one issued
                // by ElevenLabs, so this URL only has the shape of a signed conversation URL.
                JSONObject started = budget(s).put("sessionRowId", row).put("signedUrl", "wss://api.elevenlabs.io/v1/convai/conversation?conversation_signature=" + StandIn.hex(signature));
                if (faultField != null) started.put(faultField, faultValue);
                faultField = null;
                return ok(started);
            case "POST /voice/tick": {
                Long last = s.rows.get(body.optString("sessionRowId"));
                if (last == null) return error(409, "unknown row");
                long now = System.currentTimeMillis();
                s.voiceLeft -= (int) ((now - last) / 1000); s.rows.put(body.optString("sessionRowId"), now - (now - last) % 1000);
                JSONObject status = budget(s).put("shouldEnd", s.voiceLeft <= 0);
                return ok(s.voiceLeft <= 0 ? status.put("reason", "daily_cap") : status);
            }
            case "POST /voice/end":
                if (s.rows.remove(body.optString("sessionRowId")) == null) return error(409, "unknown row");
                return ok(budget(s).put("ended", true));
            default:
                return error(404, "not found");
        }
    }

    private Answer personalize(Session s, JSONObject body) throws Exception {
        String today = LocalDate.now().toString();
        switch (body.optString("_action")) {
            case "queryDailyTasks": {
                JSONArray tasks = new JSONArray();
                for (String key : TASKS) tasks.put(new JSONObject().put("key", key).put("reward", 5).put("claimed", s.claimedTasks.contains(key))
                        .put("claimable", !s.claimedTasks.contains(key) && (key.equals("say_hello") || today.equals(s.chatDay))));
                return ok(new JSONObject().put("tasks", tasks));
            }
            case "claimDailyTask": {
                String key = body.optString("taskKey");
                if (s.claimedTasks.contains(key) || !key.equals("say_hello") && !(key.equals("chat_once") && today.equals(s.chatDay)))
                    return error(400, "not claimable");
                s.claimedTasks.add(key); s.coins += 5; s.score += 10;
                return ok(new JSONObject().put("claimed", key).put("coins", s.coins));
            }
            case "queryDesktopEvents": {
                int after = body.optString("after").matches("\\d{1,9}") ? Integer.parseInt(body.optString("after")) : 0;
                JSONArray events = new JSONArray();
                for (int i = after; i < s.events.size(); i++) events.put(s.events.get(i));
                return ok(new JSONObject().put("events", events).put("cursor", String.valueOf(s.events.size())));
            }
            case "desktopLog":
                s.logs.add(body.getJSONObject("log"));
                return ok(new JSONObject().put("logged", true));
            default:
                return error(400, "unknown action");
        }
    }

    /** A new day gives back the voice allowance and the daily tasks. */
    private static void today(Session s) {
        String today = LocalDate.now().toString();
        if (!today.equals(s.voiceDay)) { s.voiceDay = today; s.voiceLeft = VOICE_ALLOWANCE; }
        if (!today.equals(s.taskDay)) { s.taskDay = today; s.claimedTasks.clear(); }
    }

    private static JSONObject budget(Session s) throws Exception {
        return new JSONObject().put("remainingSeconds", Math.max(0, s.voiceLeft)).put("allowanceSeconds", VOICE_ALLOWANCE);
    }
}
