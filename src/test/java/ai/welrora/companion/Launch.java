/*
 * Walks the full launch path. It opens the launcher's MainActivity, pairs with a code issued by
 * StandIn.ACCOUNT through the page, waits for the wardrobe sync and for a known update, then
 * starts the companion from the intent queued by the page's start request. The order matters
 * because the companion is started from that queued intent, so the page must have asked for it
 * first. The output shows the home state, the window's size and position, the first clip and the
 * notification.
 */
package ai.welrora.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ai.welrora.stubs.StandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -q test -Dtest=Launch`. Starts the stand-in servers, launches the app as Android
 * does (the launcher's MainActivity, then the companion from its start button) and prints what each
 * shows. Not one of the tests (the name keeps surefire from picking it up).
 */
public class Launch extends AppCase {
    @Test public void launch() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        System.out.println("Home page loaded: " + shadowOf(home.page).getLastLoadedUrl());
        String code = StandIn.ACCOUNT.issueCode("tingting");
        System.out.println("Pair code from the account site (stand-in): " + code);
        reply(home.page, "{\"id\":1,\"action\":\"pair\",\"code\":\"" + code + "\"}");
        Account account = Account.get(home);
        // optBoolean returns false while "syncing" is absent, so this waits until the wardrobe is
        // present and no sync is running, without throwing in between.
        until(() -> account.state().has("wardrobe") && !account.state().optBoolean("syncing"));
        reply(home.page, "{\"id\":2,\"action\":\"refreshOutfits\"}");
        // Refreshing first lets the manifest load, so the home state printed next includes the
        // update.
        until(() -> Outfits.get(home).update() != null);
        System.out.println("Home state: " + reply(home.page, "{\"id\":3,\"action\":\"state\"}").toString(2));
        reply(home.page, "{\"id\":4,\"action\":\"start\"}");
        // Runs the service on the intent that the page's start request queued, as the system
        // would.
        CompanionService service = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        surface();
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) character().getLayoutParams();
        DisplayMetrics screen = home.getResources().getDisplayMetrics();
        // The window and screen sizes are in pixels, taken from the window's layout and the
        // display metrics.
        System.out.println("Character window: " + window.width + "x" + window.height + " px at (" + window.x + ", " + window.y + ") on a "
                + screen.widthPixels + "x" + screen.heightPixels + " screen");
        System.out.println("Playing: " + playing());
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT)
                + " [" + n.actions[0].title + "]");
    }
}
