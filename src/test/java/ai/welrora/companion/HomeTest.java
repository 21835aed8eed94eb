/*
 * Drives MainActivity's web page entirely through JSON requests sent over the HomeNative bridge,
 * then reads the replies and any intents that were started. The tests cover page state, the
 * starting page, starting and stopping the companion, clamping of settings, scenes, error replies,
 * pairing, check-in, chat, memory replay, unlinking, outfits and the app update. error sends a raw
 * request and returns the error from the page's latest message, state asks for the full state, and
 * service pops the next started service intent. The activity is built once per test with the chat
 * page requested.
 */
package ai.welrora.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import ai.welrora.stubs.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

public class HomeTest extends AppCase {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starting on the chat page makes the first state reply carry "page". The test checks that the
     * second reply no longer does.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("page", "chat")).setup();
    final MainActivity home = controller.get();

    /**
     * bridge is used here instead of reply so that failing requests can be sent. getString throws
     * a JSONException if the latest message has no "error".
     */
    private String error(String message) throws Exception {
        bridge(home.page, "HomeNative", message);
        return last(home.page).getString("error");
    }

    private JSONObject state() throws Exception { return reply(home.page, "{\"id\":0,\"action\":\"state\"}"); }

    /**
     * Each call consumes one queued intent and returns null when none is left, which the
     * permission check below relies on.
     */
    private Intent service() { return shadowOf(app).getNextStartedService(); }

    @Test public void settingsAndCompanionControls() throws Exception {
        assertEquals("file:///android_asset/home.html", shadowOf(home.page).getLastLoadedUrl());
        assertEquals("chat", reply(home.page, "{\"id\":1,\"action\":\"state\"}").getString("page"));
        assertFalse(reply(home.page, "{\"id\":2,\"action\":\"state\"}").has("page"));
        // A new intent on the running activity pushes the new page to the web side without it
        // being asked for.
        controller.newIntent(new Intent().putExtra("page", "outfits"));
        assertEquals("outfits", last(home.page).getString("page"));
        reply(home.page, "{\"id\":0,\"action\":\"refreshOutfits\"}");
        until(() -> state().has("update")); // as the page does on load, so the companion's start changes no outfits
        // Without overlay permission, "start" opens the system overlay settings screen and starts
        // no service.
        ShadowSettings.setCanDrawOverlays(false);
        reply(home.page, "{\"id\":3,\"action\":\"start\"}");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(home).getNextStartedActivity().getAction());
        assertNull(service());
        ShadowSettings.setCanDrawOverlays(true);
        reply(home.page, "{\"id\":4,\"action\":\"start\"}");
        Intent started = service();
        assertEquals(CompanionService.class.getName(), started.getComponent().getClassName());
        start(started);
        idle(500);
        assertTrue("the page learns the companion started", last(home.page).getJSONObject("settings").getBoolean("running"));
        // The reply shows the clamping. A size of 300 becomes 192 and an opacity of 0.1 rises to
        // 0.35. The unknown actor "bob" leaves "tingting" in place, while language "ja" and stay 9
        // are kept.
        JSONObject settings = reply(home.page, "{\"id\":5,\"action\":\"settings\",\"values\":{\"size\":300,\"opacity\":0.1,\"actor\":\"bob\",\"language\":\"ja\",\"stay\":9}}").getJSONObject("settings");
        // Opacity is kept as a float, so widening it prints 0.3499999940395355. The replace maps
        // that back to 0.35 before the string is compared.
        assertEquals("{\"actor\":\"tingting\",\"language\":\"ja\",\"size\":192,\"stay\":9,\"opacity\":0.35}",
                new JSONObject(settings, new String[]{"actor", "language", "size", "stay", "opacity"}).toString().replace("0.3499999940395355", "0.35"));
        // A settings change reaches the running companion as a service intent with no action.
        assertNull(service().getAction());
        reply(home.page, "{\"id\":6,\"action\":\"scene\",\"mode\":\"book\"}");
        assertEquals("book", service().getStringExtra("mode"));
        reply(home.page, "{\"id\":7,\"action\":\"stop\"}");
        assertEquals(CompanionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        companion.destroy();
        idle(500);
        assertFalse("the page learns the companion stopped", last(home.page).getJSONObject("settings").getBoolean("running"));
        // An unknown action, a scene with no mode, and text that is not JSON each come back as an
        // error instead of a result.
        assertEquals("unknown action", error("{\"id\":8,\"action\":\"dance\"}"));
        assertEquals("bad request", error("{\"id\":9,\"action\":\"scene\"}"));
        assertEquals("bad request", error("not json"));
    }

    /**
     * Before pairing, chat fails with status 401 and a bad code sets pairFail in the account
     * state. After a code issued by StandIn.ACCOUNT, the account syncs, so check-in, chat, memory
     * replay and unlink all work through the page.
     */
    @Test public void accountThroughThePage() throws Exception {
        assertEquals("status 401", error("{\"id\":1,\"action\":\"chat\",\"text\":\"hi\"}"));
        reply(home.page, "{\"id\":2,\"action\":\"pair\",\"code\":\"ABCD-EFGH\"}");
        until(() -> "pairFail".equals(state().getJSONObject("account").optString("error")));
        reply(home.page, "{\"id\":3,\"action\":\"pair\",\"code\":\"" + StandIn.ACCOUNT.issueCode("tingting") + "\"}");
        Account account = Account.get(app);
        until(() -> account.state().has("checkin") && !account.state().getBoolean("syncing"));
        reply(home.page, "{\"id\":4,\"action\":\"checkin\"}");
        until(() -> state().getJSONObject("account").getJSONObject("checkin").getBoolean("claimedToday"));
        bridge(home.page, "HomeNative", "{\"id\":5,\"action\":\"chat\",\"text\":\"hi\"}");
        until(() -> last(home.page).optInt("id") == 5);
        // The chat reply's second message echoes the sent text.
        assertEquals("我聽到了：「hi」", last(home.page).getJSONObject("result").getJSONObject("body").getJSONArray("messages").getJSONObject(1).getString("text"));
        StandIn.ACCOUNT.sendSpecial(account.sessionId(), "birthday", 0);
        account.pollEvents();
        // A special event becomes memory "special:1" once it is polled. Replaying it starts the
        // service with action "replay" and the event's kind.
        until(() -> account.memory("special:1") != null);
        reply(home.page, "{\"id\":6,\"action\":\"replay\",\"memoryId\":\"special:1\"}");
        Intent replay = service();
        assertEquals("replay", replay.getAction());
        assertEquals("birthday", replay.getStringExtra("kind"));
        assertEquals("unknown memory", error("{\"id\":7,\"action\":\"replay\",\"memoryId\":\"nope\"}"));
        assertFalse(reply(home.page, "{\"id\":8,\"action\":\"unlink\"}").getJSONObject("account").getBoolean("paired"));
    }

    /**
     * Lists outfits after a refresh, with the first named "Garden dress" in the default language.
     * Wearing one before it is downloaded is refused. Once it is ready, wearing it marks it
     * "wearing" and sends an "outfit" intent, and taking it off returns it to "ready". "update"
     * opens the APK URL from the manifest.
     */
    @Test public void outfitsAndUpdateThroughThePage() throws Exception {
        pair(Account.get(app), "tingting");
        reply(home.page, "{\"id\":1,\"action\":\"refreshOutfits\"}");
        until(() -> state().has("update"));
        assertEquals("Garden dress", state().getJSONArray("outfits").getJSONObject(0).getString("name"));
        String sailor = "{\"id\":2,\"action\":\"%s\",\"outfit\":\"" + OutfitsTest.SAILOR + "\"}";
        assertEquals("not downloaded", error(String.format(sailor, "wear")));
        reply(home.page, String.format(sailor, "download"));
        until(() -> "ready".equals(state().getJSONArray("outfits").getJSONObject(1).getString("state")));
        // Marks the companion as running without starting it. The wear request below then produces
        // an "outfit" intent for the service.
        CompanionService.running = true;
        assertEquals("wearing", reply(home.page, String.format(sailor, "wear")).getJSONArray("outfits").getJSONObject(1).getString("state"));
        assertEquals("outfit", service().getAction());
        assertEquals("ready", reply(home.page, "{\"id\":3,\"action\":\"takeOff\"}").getJSONArray("outfits").getJSONObject(1).getString("state"));
        reply(home.page, "{\"id\":4,\"action\":\"update\"}");
        assertEquals("https://assets.example/desktop/app/welrora-1.1.0.apk", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
