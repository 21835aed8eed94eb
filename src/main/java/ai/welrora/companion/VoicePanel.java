/*
 * Hosts a WebView voice page and handles its JSON messages through a single native bridge. Page
 * messages are handled on the main thread, where the session state lives, while backend calls run
 * on a shared worker thread whose results are posted back to the main thread. A successful start
 * stores the session row and schedules a heartbeat every 10 seconds that pushes budget updates to
 * the page until the backend says to end. endRow clears the row before reporting it, so a row is
 * reported as ended at most once, and close() tears everything down and stops further page
 * updates.
 */
package ai.welrora.companion;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// WebView hosts the voice page. Native only keeps the allowlisted bridge, the microphone grant,
// a 10-second backend heartbeat, and the end-once session lifecycle.
final class VoicePanel {
    interface Listener { void close(); void expired(); }
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Static, so every panel shares one thread and all backend calls run strictly one after
     * another.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    private final ExecutorService worker = NETWORK;
    private final Preferences prefs;
    final WebView view;
    private final String sid;
    private final Listener listener;
    private String row, conversation;
    /**
     * Volatile because worker-thread lambdas read it while close() writes it on the main thread;
     * the other mutable fields are only touched on the main thread.
     */
    private volatile boolean closed;
    private boolean starting, tickPending;
    /**
     * Id of the latest start request; end and close set it to -1 so a start still in flight is
     * treated as stale.
     */
    private int lastRequest;
    VoicePanel(Context c, Preferences p, String id, Listener l) {
        prefs = p; sid = id; listener = l; view = new WebView(c); view.setBackgroundColor(0);
        view.getSettings().setJavaScriptEnabled(true); view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowContentAccess(false); view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.getSettings().setMediaPlaybackRequiresUserGesture(false); view.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // True only when exactly one resource is requested and it is audio capture, so a
                // request that also asks for video is denied as a whole.
                String[] r = request.getResources(); boolean mic = r.length == 1 && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r[0]);
                // The trailing slash is stripped so the origin matches with or without it, and the
                // app itself must already hold RECORD_AUDIO.
                if (closed || !"https://appassets.androidplatform.net".equals(request.getOrigin().toString().replaceAll("/$", ""))
                    || !mic || c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) request.deny();
                else request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            }
        });
        view.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation, so the view stays on the voice page.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) { return true; }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                Uri u = request.getUrl(); String path = u.getPath();
                // Only paths under /assets/ with no ".." or backslash are served from the app
                // assets; for example /assets/voice.html maps to the asset voice.html.
                if ("https".equals(u.getScheme()) && "appassets.androidplatform.net".equals(u.getHost()) && path != null
                        && path.startsWith("/assets/") && !path.contains("..") && !path.contains("\\"))
                    try {
                        // 8 is the length of "/assets/".
                        String asset = path.substring(8);
                        // Any other extension is served as HTML.
                        String type = asset.endsWith(".js") ? "text/javascript" : asset.endsWith(".css") ? "text/css"
                            : asset.endsWith(".ttf") ? "font/ttf" : "text/html";
                        // If the asset cannot be opened, the exception is swallowed and the
                        // request falls through to the 403 below.
                        return new WebResourceResponse(type, "UTF-8", c.getAssets().open(asset));
                    } catch (Exception e) { }
                // One exact worklet script URL may load from the network; returning null lets the
                // WebView fetch it normally.
                if ("https://cdn.jsdelivr.net/npm/@alexanderolsen/libsamplerate-js@2.1.2/dist/libsamplerate.worklet.js".equals(u.toString())) return null;
                // Every other request gets an empty 403, so the page cannot reach any other host.
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
        });
        view.addJavascriptInterface(new Bridge(), "VoiceNative"); view.loadUrl("https://appassets.androidplatform.net/assets/voice.html");
    }
    /**
     * JavascriptInterface methods run off the main thread, so each message is posted to the main
     * thread, where the state fields are read and written.
     */
    private final class Bridge { @JavascriptInterface public void send(String m) { main.post(() -> {
        if (closed) return;
        // A missing id gives 0 and a missing action gives "", and any exception while handling a
        // message is dropped.
        try { JSONObject o = new JSONObject(m); int id = o.optInt("id"); String action = o.optString("action");
            if (action.equals("ready")) {
                emit("configureVoice", new JSONObject().put("language", prefs.language()));
                // Asks the backend for a preview status only to show the budget; it never sets
                // row.
                worker.execute(() -> { try {
                    JSONObject status = VoiceBackend.call(sid, "start", new JSONObject().put("previewOnly", true));
                    main.post(() -> emit("updateBudget", status));
                } catch (Exception e) { main.post(() -> fail(e)); } });
            } else if (action.equals("start")) {
                // Only one start at a time: a start is refused while one is pending or a row
                // already exists.
                if (starting || row != null) { reply(id, null, prefs.text("通話正在連接", "Call is already connecting", "接続中です")); return; }
                starting = true; lastRequest = id; worker.execute(() -> {
                    // If the panel closed while this was queued, no session is started.
                    if (closed) return;
                    try { JSONObject r = VoiceBackend.call(sid, "start", new JSONObject()); main.post(() -> {
                        starting = false; String started = r.optString("sessionRowId");
                        // The row id must be 36 characters of hex digits and hyphens; otherwise
                        // the page gets a generic error.
                        if (!started.matches("[0-9a-fA-F-]{36}")) { reply(id, null, VoiceBackend.message(prefs, new Exception())); return; }
                        // If the panel closed or an end came in meanwhile, the newly created row
                        // is recorded and then ended at once, so it is still reported as ended.
                        if (closed || lastRequest != id) { row = started; endRow("user_hangup"); return; }
                        row = started; Log.i("WelroRaVoice", "call-started");
                        Uri audio = Uri.parse(r.optString("signedUrl"));
                        // The signed URL must use wss with one fixed host and path; otherwise the
                        // row is ended with sdk_error and the page gets an error.
                        if (!"wss".equals(audio.getScheme()) || !"api.elevenlabs.io".equals(audio.getHost()) || !"/v1/convai/conversation".equals(audio.getPath())) { endRow("sdk_error"); reply(id, null, VoiceBackend.message(prefs, new Exception())); return; }
                        // The first heartbeat fires 10 seconds after the start succeeds.
                        reply(id, r, null); main.postDelayed(heartbeat, 10_000);
                    }); } catch (Exception e) { main.post(() -> { starting = false; reply(id, null, VoiceBackend.message(prefs, e));
                        if (e instanceof VoiceBackend.Failure && ((VoiceBackend.Failure)e).code.equals("expired")) listener.expired(); }); }
                });
            } else if (action.equals("connected")) {
                // The conversation id is kept only if it is 1 to 160 letters, digits, underscores
                // or hyphens; otherwise the previous value stays.
                String started = o.optString("conversationId"); if (started.matches("[A-Za-z0-9_-]{1,160}")) conversation = started;
                Log.i("WelroRaVoice", "sdk-connected"); reply(id, new JSONObject(), null);
            } else if (action.equals("end")) { lastRequest = -1; endRow("user_hangup"); reply(id, new JSONObject(), null); }
            else if (action.equals("close")) {
                // The toast is shown only when the page marks the close as cancelled.
                if (o.optBoolean("cancelled")) Toast.makeText(view.getContext(), prefs.text("語音連接已取消，可重新開始", "Voice connection cancelled · you can retry", "音声接続をキャンセルしました・再試行できます"), Toast.LENGTH_LONG).show();
                listener.close();
            }
        } catch (Exception ignored) { }
    }); } }
    private final Runnable heartbeat = new Runnable() { @Override public void run() { tick(); } };
    /**
     * tickPending stops ticks from overlapping, and capturing row lets a late response for an
     * ended or replaced row be discarded.
     */
    private void tick() { if (closed || row == null || tickPending) return; tickPending = true; String current = row; worker.execute(() -> { Exception failure = null; JSONObject response = null; try { response = VoiceBackend.call(sid, "tick", new JSONObject().put("sessionRowId", current)); } catch (Exception e) { failure = e; }
        Exception error = failure; JSONObject result = response; main.post(() -> { tickPending = false;
            if (closed || !current.equals(row)) return;
            // On failure the page is told and the row is ended with sdk_error, and no further tick
            // is scheduled.
            if (error != null) { fail(error); endRow("sdk_error"); return; }
            // When the backend says to end, the page is told and the row is ended with the
            // backend's reason, or daily_cap if none is given.
            if (result.optBoolean("shouldEnd")) { try { emit("callFailure", new JSONObject().put("message", prefs.text("本次通話已達可用額度", "Call allowance reached", "通話の利用枠に達しました"))); } catch (Exception ignored) {} endRow(result.optString("reason", "daily_cap")); return; }
            // The next tick is scheduled only after a successful response, so each interval is 10
            // seconds plus the call time.
            emit("updateBudget", result); main.postDelayed(heartbeat, 10_000); }); }); }
    private void fail(Exception e) {
        if (closed) return;
        try { emit("callFailure", new JSONObject().put("message", VoiceBackend.message(prefs, e))); } catch (Exception ignored) { }
        // An expired failure also notifies the listener, after the page has been told.
        if (e instanceof VoiceBackend.Failure && ((VoiceBackend.Failure)e).code.equals("expired")) listener.expired();
    }
    /**
     * Cancels any pending heartbeat and clears row and conversation first, so a second call finds
     * null and sends nothing.
     */
    private void endRow(String reason) { main.removeCallbacks(heartbeat); String current = row, conv = conversation; row = null; conversation = null;
        // The end call is best effort, and its errors are ignored.
        if (current != null) worker.execute(() -> { try { JSONObject body = new JSONObject().put("sessionRowId", current).put("reason", reason); if (conv != null) body.put("conversationId", conv); VoiceBackend.call(sid, "end", body); Log.i("WelroRaVoice", "call-ended"); } catch (Exception ignored) { } }); }
    /**
     * The window.fn&& guard makes a missing page function a no-op, and the JSON is inlined as a
     * JavaScript object literal.
     */
    private void emit(String fn, JSONObject value) { if (!closed) view.evaluateJavascript("window." + fn + "&&window." + fn + "(" + value + ")", null); }
    /**
     * The id lets the page match this reply to its request, and a null result or error is sent as
     * JSON null.
     */
    private void reply(int id, JSONObject result, String error) { try { emit("nativeReply", new JSONObject().put("id", id).put("result", result == null ? JSONObject.NULL : result).put("error", error == null ? JSONObject.NULL : error)); } catch (Exception ignored) { } }
    /**
     * Does nothing if already closed; otherwise it sets closed first so emits and bridge messages
     * stop, still ends the row, then detaches the bridge, blanks the page and destroys the view.
     */
    void close() { if (closed) return; closed = true; lastRequest = -1; main.removeCallbacks(heartbeat); endRow("user_hangup"); view.removeJavascriptInterface("VoiceNative"); view.loadUrl("about:blank"); view.destroy(); }
}
