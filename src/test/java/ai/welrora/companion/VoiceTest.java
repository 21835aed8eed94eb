package ai.welrora.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import ai.welrora.stubs.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VoiceTest extends AppCase {
    final Application app = RuntimeEnvironment.getApplication();
    final Account account = Account.get(app);
    String sid;
    WebView panel;
    CompanionService service;

    private void open() throws Exception {
        sid = pair(account, "tingting");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        service = start(new Intent());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        reply(home.page, "{\"id\":1,\"action\":\"voice\"}");
        // The voice action must ask for RECORD_AUDIO alone. Robolectric does not answer a
        // permission request by itself, so the grant and the result are fed back by hand.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        home.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The granted permission leads to a further service start, which is handed to the service
        // here. The panel is looked for only after this start.
        start(shadowOf(app).getNextStartedService());
        panel = null;
        // If several WebViews are open the last one wins, and panel stays null if there is none.
        for (View view : windows()) if (view instanceof WebView) panel = (WebView) view;
    }

    private JSONObject send(String message) throws Exception {
        bridge(panel, "VoiceNative", message);
        return last(panel);
    }

    private boolean ended(String row) throws Exception {
        return Api.call("POST", "/session/" + sid + "/voice/end", new JSONObject().put("sessionRowId", row)).status == 409;
    }

    @Test public void callStartsTicksAndEndsWithTheAllowance() throws Exception {
        open();
        assertEquals("https://appassets.androidplatform.net/assets/voice.html", shadowOf(panel).getLastLoadedUrl());
        assertEquals("Voice panel open · stop anytime", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_SUB_TEXT));
        send("{\"id\":1,\"action\":\"ready\"}");
        until(() -> last(panel).optInt("remainingSeconds") == 600);
        send("{\"id\":2,\"action\":\"start\"}");
        // A second start while the first is still pending is refused at once, before the answer to
        // id 2 arrives.
        assertEquals("Call is already connecting", send("{\"id\":3,\"action\":\"start\"}").getString("error"));
        until(() -> last(panel).optInt("id") == 2);
        JSONObject started = last(panel).getJSONObject("result");
        assertTrue(started.getString("signedUrl").startsWith("wss://api.elevenlabs.io/v1/convai/conversation?"));
        String row = started.getString("sessionRowId");
        send("{\"id\":4,\"action\":\"connected\",\"conversationId\":\"conv_1\"}");
        // Cutting the allowance on the server side must reach the panel through the app's periodic
        // updates, here as 120 remaining seconds.
        StandIn.ACCOUNT.voiceLeft(sid, 120);
        idle(10_000);
        until(() -> last(panel).optInt("remainingSeconds", -1) == 120);
        StandIn.ACCOUNT.voiceLeft(sid, 0);
        idle(10_000);
        until(() -> "Call allowance reached".equals(last(panel).optString("message")));
        until(() -> ended(row));
        send("{\"id\":5,\"action\":\"close\"}");
        assertFalse(windows().contains(panel));
        // The notification sub-text shown while the panel is open is cleared again on close.
        assertNull(shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_SUB_TEXT));
    }

    @Test public void endAndEndvoiceCloseTheRowAndPanel() throws Exception {
        open();
        send("{\"id\":1,\"action\":\"start\"}");
        until(() -> last(panel).optInt("id") == 1);
        String row = last(panel).getJSONObject("result").getString("sessionRowId");
        send("{\"id\":2,\"action\":\"end\"}");
        until(() -> ended(row));
        // The endvoice service action still removes the panel after the row itself was ended from
        // the panel.
        start(new Intent().setAction("endvoice"));
        assertFalse(windows().contains(panel));
    }

    @Test public void badAnswersAndExpiryFailTheStart() throws Exception {
        open();
        // The fault applies to the next start answer only. The app must refuse that answer and
        // show the generic error instead of a result.
        StandIn.ACCOUNT.nextVoiceStart("sessionRowId", "not-a-row");
        send("{\"id\":1,\"action\":\"start\"}");
        until(() -> last(panel).optInt("id") == 1);
        assertEquals("Something went wrong with the call", last(panel).getString("error"));
        // A signed URL on a host other than the expected one is refused in the same way.
        StandIn.ACCOUNT.nextVoiceStart("signedUrl", "wss://elsewhere.example/v1/convai/conversation");
        send("{\"id\":2,\"action\":\"start\"}");
        until(() -> last(panel).optInt("id") == 2);
        assertEquals("Something went wrong with the call", last(panel).getString("error"));
        Api.call("POST", "/session/" + sid + "/desktop-pair/unlink", new JSONObject());
        send("{\"id\":3,\"action\":\"start\"}");
        until(() -> last(panel).optInt("id") == 3);
        assertEquals("Account link expired · pair again", last(panel).getString("error"));
        assertFalse(account.paired());
    }
}
