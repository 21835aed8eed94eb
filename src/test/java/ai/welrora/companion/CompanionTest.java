/*
 * Tests the floating companion service under Robolectric by sending it synthetic touches and
 * intents and advancing the clock, then checking several things: where its windows sit, the
 * foreground notification, which clip plays next, the long-press menu, speech bubbles, playback
 * failure, screen-off pausing and ambient bubble timing. The helpers build the inputs. touch sends
 * one MotionEvent, tap sends a down and an up at (50, 50), place reads a window's layout, bubble
 * reads the newest window's text, and finish advances 5100 ms before naming the playing clip. Clip
 * names read as prepared-actor-clip, and windows() lists the overlay windows with the newest last.
 */
package ai.welrora.companion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import ai.welrora.stubs.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class CompanionTest extends AppCase {
    /**
     * Down time and event time are both the current uptime and the meta state is 0, so each call
     * is a fresh, unmodified event.
     */
    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * No idle passes between down and up, so this is a short press and never reaches the 600 ms
     * hold that longPress uses.
     */
    static void tap(View view) { touch(view, MotionEvent.ACTION_DOWN, 50, 50); touch(view, MotionEvent.ACTION_UP, 50, 50); }

    /**
     * The cast holds only for views added to the window manager with WindowManager.LayoutParams,
     * as the character and bubble windows are.
     */
    static WindowManager.LayoutParams place(View view) { return (WindowManager.LayoutParams) view.getLayoutParams(); }

    /**
     * Returns null whenever the newest window is not a TextView, for example the character window
     * or the menu. The ambient test relies on this to mean that no bubble is showing. An empty
     * window list makes get(-1) throw.
     */
    static String bubble() {
        View last = windows().get(windows().size() - 1);
        return last instanceof TextView ? ((TextView) last).getText().toString() : null;
    }

    /** Lets the playing clip finish, so the next one is picked. */
    static String finish() { idle(5100); return playing(); }

    /**
     * The default placement is 136 px wide, 12 px in from the right edge and 92 px above the
     * bottom, never higher than y = 28. On a 320 px wide screen, x = 320 − 136 − 12 = 172.
     */
    @Test public void startsAtBottomRightChainsClipsAndTapSpeaks() {
        CompanionService service = start(new Intent());
        assertTrue(CompanionService.running);
        WindowManager.LayoutParams at = place(character());
        int[] screen = {RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels, RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels};
        assertEquals(136, at.width);
        assertEquals(screen[0] - 136 - 12, at.x);
        assertEquals(Math.max(28, screen[1] - at.height - 92), at.y);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Keeping you company · tap for settings", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", n.actions[0].title.toString());
        surface();
        assertEquals("prepared-tingting-idle", playing());
        // A scene intent carries its mode as an extra. The next clip after the idle one is the
        // chosen scene.
        start(new Intent().setAction("scene").putExtra("mode", "book"));
        assertEquals("prepared-tingting-book", finish());
        // Choosing dance while book is set still leaves book playing after the clip ends.
        start(new Intent().setAction("scene").putExtra("mode", "dance"));
        assertEquals("prepared-tingting-book", finish());
        tap(character().getChildAt(1));
        assertEquals("Good work today, remember to drink some water", bubble());
        View bubble = windows().get(windows().size() - 1);
        // The bubble's right edge lines up with the character's right edge, held at least 8 px
        // from the left. Its bottom sits 8 px above the character, held at least at y = 28.
        assertEquals(Math.max(8, at.x + at.width - bubble.getMeasuredWidth()), place(bubble).x);
        assertEquals(Math.max(28, at.y - bubble.getMeasuredHeight() - 8), place(bubble).y);
        // The 400 ms wait lets the lone tap settle as a single tap. Two taps without the wait give
        // double_tap in the menu test.
        idle(400);
        assertEquals("prepared-tingting-tap", finish());
    }

    /**
     * Dragging far past the top-left corner shows the clamping. x stops at 0 and y stops at screen
     * height − window height − 64, which is a tighter bottom margin than the 92 px used at start.
     * Releasing the drag then plays drop.
     */
    @Test public void dragIsClampedAndDropReacts() {
        start(new Intent()); surface();
        View video = character().getChildAt(1);
        touch(video, MotionEvent.ACTION_DOWN, 50, 50);
        touch(video, MotionEvent.ACTION_MOVE, -4000, 9000);
        touch(video, MotionEvent.ACTION_UP, -4000, 9000);
        WindowManager.LayoutParams at = place(character());
        assertEquals(0, at.x);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels - at.height - 64, at.y);
        assertEquals("prepared-tingting-drop", finish());
    }

    /**
     * The menu has six entries. Child 2 leads to the phone scene, which plays after the queued
     * double_tap reaction. Child 3 opens MainActivity. Child 4 shrinks the character to a 52 px
     * heart, and tapping the heart restores 136 px. Child 5 stops the service. Destroying it
     * clears running and removes every window.
     */
    @Test public void menuButtonsDoTheirJobs() {
        CompanionService service = start(new Intent()); surface();
        View video = character().getChildAt(1);
        FrameLayout menu = longPress(video);
        assertEquals(6, menu.getChildCount());
        menu.getChildAt(2).performClick();
        tap(video); tap(video);
        assertEquals("prepared-tingting-double_tap", finish());
        assertEquals("prepared-tingting-phone", finish());
        longPress(video).getChildAt(3).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        longPress(video).getChildAt(4).performClick();
        View heart = character().getChildAt(2);
        assertEquals(View.VISIBLE, heart.getVisibility());
        assertEquals(52, place(character()).width);
        tap(heart);
        assertEquals(View.GONE, heart.getVisibility());
        assertEquals(136, place(character()).width);
        longPress(video).getChildAt(5).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        companion.destroy();
        assertFalse(CompanionService.running);
        assertTrue(windows().isEmpty());
    }

    /**
     * Holding for 600 ms between down and up makes a long press. The newest window is then the
     * menu, cast to FrameLayout.
     */
    private static FrameLayout longPress(View video) {
        touch(video, MotionEvent.ACTION_DOWN, 50, 50); idle(600); touch(video, MotionEvent.ACTION_UP, 50, 50);
        return (FrameLayout) windows().get(windows().size() - 1);
    }

    /**
     * A gift of 3 shows the big-gift bubble and plays gift_big, and clicking that bubble opens the
     * home page on chat. A replay intent with kind and days shows its bubble at once and plays
     * heart next. until is needed because polled events arrive asynchronously.
     */
    @Test public void accountEventsAndReplaysAct() throws Exception {
        Account account = Account.get(RuntimeEnvironment.getApplication());
        String sid = pair(account, "tingting");
        start(new Intent()); surface();
        StandIn.ACCOUNT.sendGift(sid, 3);
        account.pollEvents();
        until(() -> "Such a big gift… I'll treasure it!".equals(bubble()));
        windows().get(windows().size() - 1).performClick();
        assertEquals("chat", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("page"));
        assertEquals("prepared-tingting-gift_big", finish());
        start(new Intent().setAction("replay").putExtra("kind", "anniversary").putExtra("days", 100));
        assertEquals("We've known each other for 100 days now", bubble());
        assertEquals("prepared-tingting-heart", finish());
    }

    @Test public void failedClipShowsFallback() {
        // Every clip is reported as 5000 ms long and fails 100 ms after it starts, so by the 300
        // ms mark the first clip has already failed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0); info.scheduleErrorAtOffset(100, 1, 0); return info; });
        start(new Intent()); surface(); idle(300);
        // Child 0 is the fallback image, made visible, and child 1 is the video view, hidden. The
        // bubble asks the user to restart.
        assertEquals(View.VISIBLE, character().getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, character().getChildAt(1).getVisibility());
        assertEquals("Animation unavailable · restart companion", bubble());
    }

    /**
     * The count of WelroRaMedia log entries tracks playback. With the screen off it stays at one
     * across 6 s, longer than a 5.1 s clip wait. After unlock, 5.1 s adds exactly one more entry.
     */
    @Test public void screenOffPausesAndUnlockResumes() {
        CompanionService service = start(new Intent()); surface();
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(6000);
        assertEquals(1, ShadowLog.getLogsForTag("WelroRaMedia").size());
        service.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(5100);
        assertEquals(2, ShadowLog.getLogsForTag("WelroRaMedia").size());
    }

    /**
     * With frequency "lively" the first ambient bubble appears between 15 s and 25 s after start.
     * With stay set to 3 it is gone 3.1 s later.
     */
    @Test public void ambientBubblesFollowFrequencyAndStay() throws Exception {
        new Preferences(RuntimeEnvironment.getApplication()).apply(new JSONObject().put("frequency", "lively").put("stay", 3));
        long began = SystemClock.uptimeMillis();
        start(new Intent());
        while (bubble() == null && SystemClock.uptimeMillis() - began < 30_000) idle(500);
        // The extra 500 ms above 25 s allows for the step size of the polling loop above.
        assertTrue(SystemClock.uptimeMillis() - began >= 15_000 && SystemClock.uptimeMillis() - began <= 25_500);
        assertEquals("Good work today, remember to drink some water", bubble());
        idle(3_100);
        assertNull(bubble());
    }
}
