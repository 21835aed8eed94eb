package ai.welrora.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import ai.welrora.stubs.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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
        bridge(home.page, "HomeNative", "{\"id\":1,\"action\":\"pair\",\"code\":\"" + code + "\"}");
        Account account = Account.get(home);
        until(() -> account.state().has("wardrobe") && !account.state().optBoolean("syncing"));
        reply(home.page, "{\"id\":2,\"action\":\"refreshOutfits\"}");
        until(() -> Outfits.get(home).update() != null);
        JSONObject state = reply(home.page, "{\"id\":2,\"action\":\"state\"}");
        System.out.println("Home state: " + state.toString(2));
        bridge(home.page, "HomeNative", "{\"id\":3,\"action\":\"start\"}");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<CompanionService> service = Robolectric.buildService(CompanionService.class, start).create().startCommand(0, 1);
        WindowManager.LayoutParams window = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(WindowManager.class))).getViews())
            if (view instanceof FrameLayout && ((FrameLayout) view).getChildAt(1) instanceof CharacterSurface) {
                window = (WindowManager.LayoutParams) view.getLayoutParams();
                CharacterSurface surface = (CharacterSurface) ((FrameLayout) view).getChildAt(1);
                surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), window.width, window.height);
            }
        until(() -> !ShadowLog.getLogsForTag("WelroRaMedia").isEmpty());
        System.out.println("Character window: " + window.width + "x" + window.height + " px at (" + window.x + ", " + window.y + ") on a "
                + home.getResources().getDisplayMetrics().widthPixels + "x" + home.getResources().getDisplayMetrics().heightPixels + " screen");
        System.out.println("Playing: " + ShadowLog.getLogsForTag("WelroRaMedia").get(0).msg);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT)
                + " [" + n.actions[0].title + "]");
    }
}
