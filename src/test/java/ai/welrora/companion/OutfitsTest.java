/*
 * Tests the outfit store together with the account and the companion. It checks when the asset
 * manifest is fetched and the update it offers, then follows an owned outfit through download,
 * wearing and removal when ownership ends. states lists the localized name and state of each row
 * for the account's owned items, as "name:state" pairs joined by spaces. SAILOR and GARDEN are the
 * two outfit ids the tests use.
 */
package ai.welrora.companion;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import ai.welrora.stubs.StandIn;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OutfitsTest extends AppCase {
    static final String SAILOR = "9c5ed396-062c-41ef-86e1-61c75102d0c5", GARDEN = "7c906e14-af31-43cb-805d-39e538338093";
    final Account account = Account.get(RuntimeEnvironment.getApplication());
    final Outfits outfits = Outfits.get(RuntimeEnvironment.getApplication());

    @Test public void manifestRefreshesWhenDueAndOffersTheUpdate() throws Exception {
        int fetched = StandIn.ASSETS.manifestFetches();
        start(new Intent());
        // Starting the companion triggers exactly one manifest fetch.
        until(() -> outfits.update() != null);
        assertEquals(fetched + 1, StandIn.ASSETS.manifestFetches());
        // Only one of these two calls leads to a fetch, so the count settles at two more than the
        // starting value. The 100 ms idle confirms that nothing further arrives.
        outfits.refresh(false);
        outfits.refresh(true);
        until(() -> StandIn.ASSETS.manifestFetches() == fetched + 2);
        idle(100);
        assertEquals(fetched + 2, StandIn.ASSETS.manifestFetches());
        assertEquals("1.1.0", outfits.update().version);
        assertEquals("https://assets.example/desktop/app/welrora-1.1.0.apk", outfits.update().url);
    }

    private String states() throws Exception {
        JSONArray rows = outfits.list("tingting", account.ownedItems(), outfits.wearing("tingting", account), "ja");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) out.append(rows.getJSONObject(i).getString("name")).append(':').append(rows.getJSONObject(i).getString("state")).append(' ');
        return out.toString().trim();
    }

    @Test public void ownedOutfitsDownloadWearAndComeOff() throws Exception {
        String sid = pair(account, "tingting");
        start(new Intent()); surface();
        until(() -> outfits.update() != null);
        assertEquals("ガーデンドレス:available セーラー服:available", states());
        File[] got = new File[2];
        // Both downloads run at once. The garden callback records a placeholder file, so only
        // got[0] can be checked as a real file. The garden download ends as failed and leaves
        // nothing in the directory.
        outfits.download("tingting", SAILOR, account, file -> got[0] = file);
        outfits.download("tingting", GARDEN, account, file -> got[1] = new File("none"));
        assertEquals("ガーデンドレス:downloading セーラー服:downloading", states());
        until(() -> got[0] != null && got[1] != null);
        assertTrue(got[0].isFile());
        assertEquals(Arrays.asList(got[0].getName()), Arrays.asList(outfits.dir.list()));
        assertEquals("ガーデンドレス:failed セーラー服:ready", states());
        // idle(0) runs the queued work, so the companion switches to the outfit's idle clip.
        outfits.setWearing("tingting", SAILOR); idle(0);
        assertEquals("ガーデンドレス:failed セーラー服:wearing", states());
        assertEquals("prepared-tingting-idle-outfit", playing());
        View video = character().getChildAt(1);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // After the tap, the clip that plays once the current one ends is still idle-outfit, so
        // the tap adds no reaction while the outfit is worn.
        idle(400);
        idle(5100);
        assertEquals("prepared-tingting-idle-outfit", playing());
        until(() -> !account.state().optBoolean("syncing"));
        // Once ownership is removed and synced, the saved outfit is cleared, the plain idle clip
        // returns and the row leaves the list.
        StandIn.ACCOUNT.disown(sid, SAILOR);
        account.sync();
        until(() -> outfits.saved("tingting") == null);
        assertEquals("prepared-tingting-idle", playing());
        assertEquals("ガーデンドレス:failed", states());
    }
}
