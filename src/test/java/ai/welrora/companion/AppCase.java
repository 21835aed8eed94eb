package ai.welrora.companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.webkit.WebView;

import ai.welrora.stubs.KeystoreStandIn;
import ai.welrora.stubs.StandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared setup: the keystore stand-in, the server stand-in, fresh singletons, overlay allowed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /** Runs before the subclasses' fields, so the singletons they take are the fresh ones. */
    protected AppCase() {
        try {
            KeystoreStandIn.register();
            StandIn.start();
            for (Class<?> c : new Class<?>[]{Account.class, Outfits.class}) { Field f = c.getDeclaredField("instance"); f.setAccessible(true); f.set(null, null); }
        } catch (Exception e) { throw new IllegalStateException(e); }
        CompanionService.running = false;
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Sends a message to a page's bridge as the page's script does, and lets the main looper run it. */
    static void bridge(WebView view, String name, String message) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface(name);
        java.lang.reflect.Method send = bridge.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(bridge, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The argument of the last page function the app called, such as nativeReply's message. */
    static JSONObject last(WebView view) throws Exception {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        return script == null ? new JSONObject() : new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    /**
     * Sends a message to the home page's bridge and gives nativeReply's result (error: the message),
     * or the state pushed after it.
     */
    static JSONObject reply(WebView view, String message) throws Exception {
        bridge(view, "HomeNative", message);
        JSONObject reply = last(view);
        if (!reply.has("result")) return reply;
        if (!reply.isNull("error")) throw new AssertionError(reply.getString("error"));
        return reply.getJSONObject("result");
    }

    ServiceController<CompanionService> companion;

    @After public void stopCompanion() { if (companion != null && CompanionService.running) companion.destroy(); }

    /** Starts the companion with the intent as the system does, or hands it the intent when running. */
    CompanionService start(Intent intent) {
        if (companion == null) companion = Robolectric.buildService(CompanionService.class, intent).create();
        companion.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return companion.get();
    }

    /** The overlay windows the app has added, newest last. */
    static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews();
    }

    static FrameLayout character() {
        for (View view : windows()) if (view instanceof FrameLayout && ((FrameLayout) view).getChildAt(1) instanceof CharacterSurface) return (FrameLayout) view;
        return null;
    }

    /** Fires the surface callback Android would, so clips start playing. */
    static void surface() {
        FrameLayout character = character();
        ((CharacterSurface) character.getChildAt(1)).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), character.getWidth(), character.getHeight());
        idle(0);
    }

    /** The clip prepared last, as "prepared-<actor>-<clip>[-outfit]". */
    static String playing() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WelroRaMedia");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Idles the main looper until the condition holds, so worker results land. */
    interface Condition { boolean holds() throws Exception; }

    static void until(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pairs the account with the actor through a code the stand-in issued, and waits for the first sync. */
    static String pair(Account account, String actor) throws Exception {
        account.pair(StandIn.ACCOUNT.issueCode(actor).toLowerCase());
        until(account::paired);
        until(() -> account.state().has("wardrobe") && !account.state().optBoolean("syncing"));
        return account.sessionId();
    }
}
