package ai.welrora.companion;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import ai.welrora.stubs.StandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppCase {
    final Account account = Account.get(RuntimeEnvironment.getApplication());
    final List<String> events = new ArrayList<>();

    { account.addListener(new Account.Listener() {
        @Override public void accountChanged() {}
        @Override public void accountEvent(String kind, JSONObject event) { events.add(kind); }
    }); }

    private void failsWith(String code, String error) throws Exception {
        account.pair(code);
        until(() -> account.state().has("error"));
        assertEquals(error, account.state().getString("error"));
        assertFalse(account.paired());
    }

    @Test public void pairsAndKeepsTheSessionSealed() throws Exception {
        failsWith("not a code", "pairFail");
        failsWith("ABCD-EFGH", "pairFail");
        StandIn.stop();
        try { failsWith(StandIn.ACCOUNT.issueCode("wenxin"), "netFail"); } finally { StandIn.start(); }
        String sid = pair(account, "wenxin");
        assertTrue(account.pairedWith("wenxin"));
        assertFalse(account.pairedWith("tingting"));
        Field instance = Account.class.getDeclaredField("instance"); instance.setAccessible(true); instance.set(null, null);
        assertEquals(sid, Account.get(RuntimeEnvironment.getApplication()).sessionId());
    }

    @Test public void syncFillsStateKeepsItWhenDegradedAndForgetsOnExpiry() throws Exception {
        String sid = pair(account, "tingting");
        JSONObject state = account.state();
        assertEquals("bud", state.getJSONObject("affinity").getString("tier"));
        assertEquals(100, state.getJSONObject("wardrobe").getJSONObject("coinBalance").getInt("balance"));
        assertEquals(2, state.getJSONObject("wardrobe").getJSONArray("owned").length());
        assertEquals("[\"喜歡草莓蛋糕\"]", state.getJSONArray("notebook").toString());
        assertEquals("{\"name\":\"WelroRa Plus\",\"tier\":\"plus\",\"isSubscribed\":false}", state.getJSONArray("subscriptions").get(0).toString());
        assertEquals(2, state.getJSONObject("dailyTasks").getJSONArray("tasks").length());
        assertFalse(state.getJSONObject("checkin").getBoolean("claimedToday"));
        StandIn.stop();
        try { account.sync(); until(() -> account.state().has("error")); } finally { StandIn.start(); }
        assertTrue(account.paired());
        assertEquals("bud", account.state().getJSONObject("affinity").getString("tier"));
        Api.call("POST", "/session/" + sid + "/desktop-pair/unlink", new JSONObject());
        account.sync();
        until(() -> !account.paired());
        assertFalse(account.state().has("affinity"));
    }

    @Test public void claimsRaiseTheLevel() throws Exception {
        pair(account, "tingting");
        account.claimCheckin();
        until(() -> events.contains("level_up"));
        assertEquals("[checkin, level_up]", events.toString());
        until(() -> account.state().getJSONObject("checkin").getBoolean("claimedToday"));
        assertEquals("level_up", account.memories().getJSONObject(0).getString("kind"));
        account.claimTask("say_hello");
        until(() -> account.state().getJSONObject("dailyTasks").getJSONArray("tasks").getJSONObject(0).getBoolean("claimed"));
        assertEquals(115, account.state().getJSONObject("wardrobe").getJSONObject("coinBalance").getInt("balance"));
    }

    @Test public void eventsReachListenersOnceAndSpecialsAreKept() throws Exception {
        String sid = pair(account, "tingting");
        StandIn.ACCOUNT.sendGift(sid, 1);
        StandIn.ACCOUNT.sendSpecial(sid, "anniversary", 100);
        account.pollEvents();
        until(() -> events.size() == 2);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("desktop-account", 0);
        prefs.edit().remove("events.cursor." + sid).commit();
        account.pollEvents();
        until(() -> prefs.contains("events.cursor." + sid));
        assertEquals("[gift, special]", events.toString());
        assertEquals(1, account.memories().length());
        JSONObject memory = account.memory("special:2");
        assertEquals("anniversary", memory.getString("kind"));
        assertEquals(100, memory.getInt("days"));
        assertNull(account.memory("special:9"));
    }

    @Test public void chatRepliesAndUnlinkForgets() throws Exception {
        String sid = pair(account, "tingting");
        Api.Response[] got = new Api.Response[2];
        account.sendChat("hello", "m1", r -> got[0] = r);
        until(() -> got[0] != null);
        assertEquals(2, got[0].json.getJSONArray("messages").length());
        account.pollChat("1", r -> got[1] = r);
        until(() -> got[1] != null);
        assertEquals("我聽到了：「hello」", got[1].json.getJSONArray("messages").getJSONObject(0).getString("text"));
        account.log("sync_delay", null, 6000.0);
        account.log("sync_delay", null, 7000.0);
        until(() -> StandIn.ACCOUNT.logs(sid).size() == 1);
        account.unlink();
        assertFalse(account.paired());
        until(() -> Api.call("GET", "/session/" + sid + "/checkin", null).status == 404);
        account.sendChat("hello", "m2", r -> got[0] = r);
        assertEquals(401, got[0].status);
    }
}
