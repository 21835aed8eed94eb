/*
 * Runs a foreground service that floats an animated character over other apps in an overlay
 * window, plays muted video clips on it, and adds speech bubbles, a long-press ring menu and an
 * optional voice panel. Start intents arrive in onStartCommand, which builds the character window
 * once and then dispatches on the action. refresh and applyOutfit decide the actor, clip set and
 * outfit. play then chains clips through MediaPlayer completion callbacks, asking SceneEngine and
 * ReactionDirector for the next name. A main-looper Handler drives every timer, and the screenOn,
 * collapsed and voiceCall fields gate playback, bubbles and reactions. The generation counter
 * makes callbacks from superseded players do nothing.
 */
package ai.welrora.companion;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanionService extends Service {
    /**
     * Set to true after a start command completes and to false in onDestroy; volatile so reads
     * from other threads see the latest value.
     */
    public static volatile boolean running;
    /**
     * Every runnable is posted to the main looper, so timers touch views and fields on the UI
     * thread without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private WindowManager wm;
    private FrameLayout character;
    private ImageView fallback;
    private CharacterSurface video;
    private MediaPlayer player;
    private ImageView heart;
    private View bubble, menu;
    private VoicePanel voiceCall;
    private WindowManager.LayoutParams position, voicePosition;
    private Surface surface;
    private Preferences prefs;
    private Account account;
    private File outfitFile;
    private Outfits outfits;
    private Typeface font;
    private JSONObject eventLines;
    /**
     * Replaced by resetScenes whenever the actor or outfit changes, so scene state never carries
     * over between them.
     */
    private SceneEngine scenes = new SceneEngine();
    /**
     * Holds only "idle" until resetScenes rebuilds it from the loaded clip names.
     */
    private ReactionDirector director = new ReactionDirector(Collections.singleton("idle"));
    /**
     * Maps a clip name (its file name without extension) to its asset path; filled by loadClips.
     */
    private final Map<String, String> clips = new HashMap<>();
    private String actor, clip = "idle";
    private JSONArray lines = new JSONArray();
    /**
     * generation is incremented by every play call and by onDestroy; player callbacks compare it
     * with the value they captured, so callbacks from an older player are ignored.
     */
    private int lineIndex, generation;
    /**
     * prepared is true only once the current player has finished preparing; every pause and start
     * call checks it so the player is never started or paused before that.
     */
    private boolean collapsed, prepared, screenOn = true, dragging, longPressed, destroyed;
    private float downX, downY;
    private int originX, originY;
    /**
     * Uptime of the last counted tap, used to spot a double tap; it is reset to 0 after a double
     * tap so a third tap starts a new pair.
     */
    private long lastTapAt;

    /**
     * Posted 330 ms after a tap and cancelled if a second tap lands within 320 ms, so only one of
     * "single" or "double" reaches the director.
     */
    private final Runnable singleTap = () -> director.interaction("single", now());

    /**
     * Wall-clock seconds as a double, the timestamp form passed to director.interaction.
     */
    private static double now() { return System.currentTimeMillis() / 1000.0; }
    /**
     * Shows a bubble only when nothing else is on screen and the character is expanded, then
     * re-arms itself; scheduleAmbient first removes any pending copy, so at most one is queued.
     */
    private final Runnable ambient = new Runnable() {
        @Override public void run() {
            if (screenOn && !collapsed && !dragging && menu == null && bubble == null && voiceCall == null && prefs.bubbles())
                showBubble();
            scheduleAmbient();
        }
    };
    private final Runnable dismiss = this::hideBubble;
    private final Runnable dismissMenu = this::hideMenu;
    /**
     * Fires 550 ms after ACTION_DOWN unless a drag or lift cancels it; longPressed then stops the
     * matching ACTION_UP from counting as a tap.
     */
    private final Runnable hold = () -> { longPressed = true; showMenu(); };
    private final Runnable manifestTimer = new Runnable() {
        // Posted once in onCreate and re-posts itself every UpdateCheck.PERIOD, so
        // outfits.refresh(false) runs at once and then periodically until onDestroy clears the
        // handler.
        @Override public void run() { outfits.refresh(false); handler.postDelayed(this, UpdateCheck.PERIOD); }
    };
    private final Account.Listener accountListener = new Account.Listener() {
        // An account change can change which outfit file applies, so the outfit is re-evaluated.
        @Override public void accountChanged() { applyOutfit(); }
        @Override public void accountEvent(String type, JSONObject data) { handleEvent(type, data); }
    };
    private final Outfits.Listener outfitListener = this::applyOutfit;

    @Override public void onCreate() {
        super.onCreate();
        prefs = new Preferences(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // If the font asset cannot be loaded, the default typeface is used.
        try { font = Typeface.createFromAsset(getAssets(), "ui/Iansui-Regular.ttf"); }
        catch (Exception ignored) { font = Typeface.DEFAULT; }
        // A missing or malformed event-lines file leaves an empty object, so showEvent finds no
        // line and shows nothing.
        try (InputStream in = getAssets().open("event-lines.json")) { eventLines = new JSONObject(readUtf8(in)); }
        catch (Exception ignored) { eventLines = new JSONObject(); }
        IntentFilter f = new IntentFilter(); f.addAction(Intent.ACTION_SCREEN_OFF); f.addAction(Intent.ACTION_USER_PRESENT);
        // On API 33 and later the receiver is registered with the not-exported flag; older
        // versions use the form without flags.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(screen, f, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(screen, f);
        // The listener is added before start, and onDestroy removes it and stops the account.
        account = Account.get(this); account.addListener(accountListener); account.start();
        outfits = Outfits.get(this); outfits.addListener(outfitListener);
        handler.post(manifestTimer);
    }

    /**
     * Rebuilds the notification from current state. It runs on every start command and again when
     * the voice panel opens or closes, so the subtext and the microphone service type follow
     * whether voiceCall is set.
     */
    private void foreground() {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("companion", "WelroRa", NotificationManager.IMPORTANCE_LOW));
        // Request codes 1 and 2 keep the two PendingIntents distinct.
        PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Comes back to onStartCommand with action "stop", which stops the service.
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, CompanionService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "companion").setSmallIcon(R.drawable.ic_heart)
                .setContentTitle("WelroRa").setContentText(prefs.text("正在陪你，點此開啟設定", "Keeping you company · tap for settings", "そばにいます・タップで設定"))
                .setContentIntent(open)
                .setSubText(voiceCall == null ? null : prefs.text("語音面板已開啟・可隨時停止", "Voice panel open · stop anytime", "音声パネル表示中・いつでも終了できます"))
                .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                .addAction(new Notification.Action.Builder(null, prefs.text("停止陪伴", "Stop", "終了"), stop).build()).build();
        // From API 30 a type mask is passed: special-use only from API 34, microphone only while
        // the voice panel is open. For example, on API 33 with no panel the mask is 0.
        if (Build.VERSION.SDK_INT >= 30)
            startForeground(7, n, (Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0) | (voiceCall != null ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0));
        else startForeground(7, n);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the "stop" action ends the service; START_NOT_STICKY asks the system
        // not to recreate it after it is killed.
        if (intent == null || "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // Without overlay permission the character window cannot be added, so the service stops
        // before going to the foreground.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
        try {
            foreground();
            // The character window is built once, on the first start; later commands reuse it.
            if (character == null) createCharacter();
            String action = intent.getAction();
            if ("endvoice".equals(action)) closeVoice();
            else if ("voice".equals(action)) { refresh(); openVoice(); }
            else if ("scene".equals(action)) {
                // Scene choices are ignored while the voice panel is open or an outfit file is
                // playing.
                if (voiceCall == null && outfitFile == null) scenes.choose(intent.getStringExtra("mode"));
                if (collapsed) expand();
            }
            else if ("replay".equals(action)) {
                if (collapsed) expand();
                String kind = intent.getStringExtra("kind");
                // Queues the same special clips and event line as a live "special" account event.
                if (kind != null) { director.enqueue(ReactionDirector.specialClips(kind), 2, null); showEvent(kind, intent.getIntExtra("days", 0)); }
            }
            else if ("outfit".equals(action)) applyOutfit();
            else refresh();
            running = true;
        } catch (RuntimeException error) { Log.e("WelroRa", "Unable to start companion: " + error.getClass().getSimpleName()); stopSelf(); }
        return START_NOT_STICKY;
    }

    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(12) = round(33.0) = 33 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Returns the full window size as {width, height} in pixels; API 30 and later use maximum
     * window metrics, and older versions use the default display metrics.
     */
    private int[] bounds() {
        if (Build.VERSION.SDK_INT >= 30) {
            Rect b = wm.getMaximumWindowMetrics().getBounds();
            return new int[]{b.width(), b.height()};
        }
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Overlay windows never take focus and are not touch-modal, so touches outside their rectangle
     * reach the apps below; top-left gravity makes x and y offsets from the screen's top-left
     * corner.
     */
    private WindowManager.LayoutParams params(int width, int height) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.LEFT; p.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        if (Build.VERSION.SDK_INT >= 28) p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        return p;
    }

    /**
     * Keeps x in [0, width − w] and y in [28dp, height − h − 64dp]; the inner max pins an
     * oversized window to the lower bound. For example, on a 1080-px-wide screen a 600-px window
     * at x 700 becomes x 480.
     */
    private void clamp() {
        int[] b = bounds();
        position.x = Math.max(0, Math.min(Math.max(0, b[0] - position.width), position.x));
        position.y = Math.max(dp(28), Math.min(Math.max(dp(28), b[1] - position.height - dp(64)), position.y));
    }

    /**
     * Returns null on any failure, so image views end up empty instead of throwing.
     */
    private Drawable asset(String name) {
        try (InputStream in = getAssets().open("ui/" + name)) { return Drawable.createFromStream(in, name); }
        catch (Exception error) { return null; }
    }

    private void createCharacter() {
        // Children are stacked fallback still, then video, then heart; the heart stays hidden
        // until collapse.
        character = new FrameLayout(this);
        character.setBackgroundColor(Color.TRANSPARENT);
        fallback = new ImageView(this); fallback.setScaleType(ImageView.ScaleType.FIT_CENTER);
        video = new CharacterSurface(this, new CharacterSurface.Listener() {
            @Override public void surfaceReady(Surface value) {
                // The surface and the actor can arrive in either order: here play runs only if the
                // actor is known, and refresh plays idle only if the surface exists.
                if (destroyed) return;
                surface = value; if (actor != null) play(clip);
            }
            // The still image is hidden once video actually shows a frame.
            @Override public void firstFrame() { if (fallback != null) fallback.setVisibility(View.GONE); }
        });
        heart = new ImageView(this); heart.setImageDrawable(asset("logo.png")); heart.setPadding(dp(6), dp(6), dp(6), dp(6)); heart.setVisibility(View.GONE);
        character.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        character.addView(video, new FrameLayout.LayoutParams(-1, -1));
        character.addView(heart, new FrameLayout.LayoutParams(-1, -1));
        View.OnTouchListener touch = (view, event) -> touch(event);
        // All three children fill the frame, so they share one touch handler.
        video.setOnTouchListener(touch); fallback.setOnTouchListener(touch); heart.setOnTouchListener(touch);
        // Height keeps a 432:600 ratio; for example, size 216 gives a window 216 dp wide and 300
        // dp tall.
        position = params(dp(prefs.size()), dp(prefs.size() * 600f / 432f));
        // Starts at the bottom-right, 12 dp from the right edge and 92 dp above the bottom, then
        // clamps.
        int[] b = bounds(); position.x = b[0] - position.width - dp(12); position.y = b[1] - position.height - dp(92);
        clamp(); wm.addView(character, position);
    }

    /**
     * Picks the phrase list for the current language, falling back to zh-Hant, and the actor key
     * ("tingting" maps to 婷婷, any other actor to 玟妡). On any failure the list becomes one
     * localized line.
     */
    private void loadLines() {
        try (InputStream in = getAssets().open("phrases.json")) {
            JSONObject root = new JSONObject(readUtf8(in));
            JSONObject themes = root.optJSONObject(prefs.language());
            if (themes == null) themes = root.getJSONObject("zh-Hant");
            lines = themes.getJSONArray(actor.equals("tingting") ? "婷婷" : "玟妡");
        } catch (Exception error) { lines = new JSONArray(); lines.put(prefs.text("我在這裡陪你", "I'm here with you", "ここにいるよ")); }
    }

    /**
     * Only names with a dot after the first character and a .webm or .mp4 extension are kept;
     * "wave.webm" becomes key "wave" with path media/<actor>/wave.webm. If two files share a base
     * name, the one listed later wins.
     */
    private void loadClips() {
        clips.clear();
        try {
            String[] names = getAssets().list("media/" + actor);
            if (names == null) return;
            for (String name : names) {
                int dot = name.lastIndexOf('.');
                if (dot > 0 && (name.endsWith(".webm") || name.endsWith(".mp4"))) clips.put(name.substring(0, dot), "media/" + actor + "/" + name);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Reads to the end in 4 KB chunks and decodes once, so multi-byte characters split across
     * chunks still decode correctly; callers close the stream.
     */
    private String readUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        while ((read = in.read(buffer)) != -1) output.write(buffer, 0, read);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private void refresh() {
        hideBubble(); hideMenu();
        // Switching actors resets everything: the voice session belonged to the previous actor,
        // and outfitFile is cleared before resetScenes so the new director gets the full clip set,
        // after which applyOutfit may set an outfit again.
        if (!prefs.actor().equals(actor)) {
            closeVoice(); actor = prefs.actor(); lineIndex = 0; loadClips(); outfitFile = null; resetScenes();
            fallback.setImageDrawable(asset(actor + ".png")); fallback.setVisibility(View.VISIBLE); applyOutfit();
            // Plays now only if the surface exists; otherwise surfaceReady starts playback.
            if (surface != null) play("idle");
        }
        loadLines();
        // While collapsed the window keeps its 52 dp heart size; expand re-applies the preferred
        // size later.
        if (!collapsed) {
            video.setVisibility(View.VISIBLE);
            position.width = dp(prefs.size()); position.height = dp(prefs.size() * 600f / 432f); clamp();
            wm.updateViewLayout(character, position); repositionVoice();
        }
        scheduleAmbient();
    }

    private void resetScenes() {
        scenes = new SceneEngine(); clip = "idle";
        // While an outfit file plays, the director is built over only "idle"; otherwise over every
        // loaded clip name.
        director = new ReactionDirector(outfitFile == null ? clips.keySet() : Collections.singleton("idle"));
    }

    private void applyOutfit() {
        // Once the wardrobe is known, a saved outfit the account no longer owns is cleared. An
        // outfit file applies only when paired with this actor, and the early return keeps
        // repeated notifications from restarting playback when nothing changed.
        if (actor == null || destroyed) return;
        if (account.paired() && account.wardrobeKnown()) {
            String saved = outfits.saved(actor);
            if (saved != null && !account.ownedItems().contains(saved)) outfits.setWearing(actor, null);
        }
        File desired = account.pairedWith(actor) ? outfits.wearingFile(actor, account) : null;
        if (desired == null ? outfitFile == null : desired.equals(outfitFile)) return;
        outfitFile = desired; resetScenes(); if (surface != null) play("idle");
    }

    private void play(String name) {
        // The increment comes first so callbacks of the player being replaced see a stale
        // generation.
        int run = ++generation; prepared = false;
        // Unknown names fall back to "idle".
        if (!"idle".equals(name) && !clips.containsKey(name)) name = "idle";
        clip = name;
        if (player != null) { player.setOnCompletionListener(null); player.release(); player = null; }
        // With no surface the clip name is still recorded, so surfaceReady can play it later.
        if (surface == null) return;
        try {
            player = new MediaPlayer();
            // An outfit file replaces only the idle clip; every other clip comes from the assets.
            File overlay = "idle".equals(name) ? outfitFile : null;
            if (overlay != null) player.setDataSource(overlay.getPath());
            else { try (AssetFileDescriptor fd = getAssets().openFd(clips.get(name))) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } }
            // Clips always play muted.
            player.setSurface(surface); player.setVolume(0f, 0f);
            String played = name;
            player.setOnPreparedListener(active -> {
                if (run != generation) return;
                prepared = true;
                Log.d("WelroRaMedia", "prepared-" + actor + "-" + played + (overlay == null ? "" : "-outfit"));
                // Starts only when visible; otherwise prepared lets expand or the user-present
                // broadcast start it later.
                if (screenOn && !collapsed) active.start();
            });
            // Chains the next clip from the scene engine, passing the director only while no voice
            // panel is open, plus the current hour. If the screen is off or the character
            // collapsed, the chain pauses; a later start() replays the finished clip and
            // completion resumes it.
            player.setOnCompletionListener(done -> { if (run == generation && screenOn && !collapsed) play(scenes.next(voiceCall == null ? director : null, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))); });
            // Returning true marks the error handled, which keeps MediaPlayer from also calling
            // the completion listener.
            player.setOnErrorListener((active, what, extra) -> {
                if (run != generation) return true; prepared = false;
                // A failing outfit file is logged and dropped, and playback restarts from the
                // asset idle clip.
                if (overlay != null) {
                    account.log("playback_error", "outfit " + what, null); outfitFile = null; resetScenes(); play("idle"); return true;
                }
                account.log("playback_error", played + " " + what, null);
                // A failing asset clip leaves the still image and a message showing, and the clip
                // chain stops here.
                fallback.setImageDrawable(asset(actor + ".png")); fallback.setVisibility(View.VISIBLE); video.setVisibility(View.INVISIBLE);
                showMessage(prefs.text("影片暫時無法播放，請重新開啟陪伴", "Animation unavailable · restart companion", "動画を再生できません・再起動してください"));
                return true;
            });
            player.prepareAsync();
        } catch (Exception error) {
            fallback.setVisibility(View.VISIBLE); video.setVisibility(View.INVISIBLE);
            if (player != null) { player.release(); player = null; }
        }
    }

    private boolean touch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because the window itself moves under the finger; the
                // origin is the window position at touch-down.
                downX = event.getRawX(); downY = event.getRawY(); originX = position.x; originY = position.y;
                dragging = false; longPressed = false; handler.postDelayed(hold, 550); return true;
            case MotionEvent.ACTION_MOVE:
                // Once movement passes the touch slop, dragging stays true until the finger lifts,
                // and the window follows the offset from its origin.
                if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > ViewConfiguration.get(this).getScaledTouchSlop()) {
                    dragging = true; handler.removeCallbacks(hold); hideBubble(); hideMenu();
                    position.x = originX + Math.round(event.getRawX() - downX); position.y = originY + Math.round(event.getRawY() - downY);
                    clamp(); wm.updateViewLayout(character, position); repositionVoice();
                }
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(hold);
                // A drop reaction is sent only while expanded with no voice panel.
                if (dragging) { if (!collapsed && voiceCall == null) director.interaction("drop", now()); }
                else if (!longPressed) {
                    if (collapsed) expand(); else {
                        long now = SystemClock.uptimeMillis();
                        // A second tap within 320 ms is a double tap; the bubble from the first
                        // tap is already showing.
                        if (now - lastTapAt < 320) { handler.removeCallbacks(singleTap); lastTapAt = 0; if (voiceCall == null) director.interaction("double", now()); }
                        else { lastTapAt = now; showBubble(); if (voiceCall == null) handler.postDelayed(singleTap, 330); }
                    }
                }
                dragging = false; return true;
            // A cancelled gesture clears the drag flag without any reaction.
            case MotionEvent.ACTION_CANCEL: handler.removeCallbacks(hold); dragging = false; return true;
        }
        return true;
    }

    private void handleEvent(String type, JSONObject data) {
        // Events are ignored unless the service is alive and paired with the current actor.
        if (destroyed || actor == null || !account.pairedWith(actor)) return;
        if ("gift".equals(type)) {
            // A missing tier counts as 1; tier 3 or above shows "gift_big", so tier 2 shows
            // "gift_small".
            int tier = data.optInt("tier", 1);
            director.enqueue(Collections.singletonList(ReactionDirector.giftClip(tier)), 4, null);
            showEvent(tier >= 3 ? "gift_big" : "gift_small", 0);
        } else if ("special".equals(type)) {
            String kind = data.optString("kind", "anniversary");
            director.enqueue(ReactionDirector.specialClips(kind), 2, null);
            showEvent(kind, data.optInt("days", 0));
        } else if ("level_up".equals(type)) {
            director.enqueue(ReactionDirector.specialClips("level_up"), 2, null);
            showEvent("level_up", 0);
        } else if ("checkin".equals(type)) {
            director.enqueue(ReactionDirector.specialClips("checkin"), 1, null);
            showEvent("checkin", 0);
        }
    }

    /**
     * Looks up language (falling back to zh-Hant), then actor, then kind. Nothing shows while the
     * voice panel is open; {days} becomes the count or is removed when days is 0, and trailing
     * full stops are stripped.
     */
    private void showEvent(String kind, int days) {
        JSONObject languageLines = eventLines.optJSONObject(prefs.language()); if (languageLines == null) languageLines = eventLines.optJSONObject("zh-Hant");
        JSONObject actorLines = languageLines == null ? null : languageLines.optJSONObject("tingting".equals(actor) ? "婷婷" : "玟妡");
        String line = actorLines == null ? null : actorLines.optString(kind, null);
        if (line != null && voiceCall == null) showMessage(line.replace("{days}", days > 0 ? String.valueOf(days) : "").replaceAll("[。\\.]+$", ""));
    }

    /**
     * Pink fill with alpha opacity × 255; opacity 0.9 gives 230.
     */
    private GradientDrawable card(float opacity) {
        GradientDrawable c = new GradientDrawable(); c.setColor(Color.argb(Math.round(opacity * 255), 255, 245, 250));
        c.setCornerRadius(dp(20)); c.setStroke(dp(1), Color.argb(230, 255, 255, 255)); return c;
    }

    private TextView label(String text) {
        TextView view = new TextView(this); view.setText(text); view.setTextColor(0xff5b3a49); view.setTypeface(font); view.setTextSize(16);
        view.setPadding(dp(14), dp(10), dp(14), dp(10)); return view;
    }

    private void showBubble() {
        // Cycles through the lines in order; lineIndex is reset to 0 on an actor change.
        if (lines.length() == 0) return;
        showMessage(lines.optString(lineIndex++ % lines.length()).replaceAll("[。\\.]+$", ""));
    }

    private void showMessage(String text) {
        // Messages are suppressed while collapsed or while the screen is off.
        if (collapsed || !screenOn) return;
        hideBubble(); hideMenu(); TextView view = label(text); view.setMaxWidth(Math.min(dp(240), bounds()[0] - dp(24))); view.setBackground(card((float) prefs.opacity())); view.setElevation(dp(5));
        view.setOnClickListener(v -> { hideBubble(); openHome(account.pairedWith(actor) ? "chat" : null); });
        WindowManager.LayoutParams layout = params(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Measured before adding so its wrap-content size can be used for placement.
        view.measure(View.MeasureSpec.makeMeasureSpec(bounds()[0] - dp(24), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dp(240), View.MeasureSpec.AT_MOST));
        // Right-aligns the bubble with the character and clamps it to 8 dp margins. For example,
        // screen 1080, character x 400 and width 600, bubble 500: x = min(572, 500) = 500.
        layout.x = Math.max(dp(8), Math.min(bounds()[0] - view.getMeasuredWidth() - dp(8), position.x + position.width - view.getMeasuredWidth()));
        layout.y = Math.max(dp(28), position.y - view.getMeasuredHeight() - dp(8));
        // Dismisses itself after prefs.stay() seconds; a failed add stops the service.
        try { wm.addView(view, layout); bubble = view; handler.postDelayed(dismiss, prefs.stay() * 1000L); } catch (RuntimeException error) { stopSelf(); }
    }

    /**
     * Removal errors, such as a view that is already detached, are ignored.
     */
    private void hideBubble() { handler.removeCallbacks(dismiss); if (bubble != null) { try { wm.removeView(bubble); } catch (RuntimeException ignored) { } bubble = null; } }
    private void hideMenu() { handler.removeCallbacks(dismissMenu); if (menu != null) { try { wm.removeView(menu); } catch (RuntimeException ignored) { } menu = null; } }

    /**
     * Lays out six buttons at OrbitLayout points around an anchor at the character's horizontal
     * center, 40% down its height. The bounding box of all 48 dp buttons sizes one window, and
     * each button's margins are measured from that box.
     */
    private void showMenu() {
        if (collapsed) { expand(); return; }
        hideBubble(); hideMenu();
        String[] labels = {
                prefs.text("看著我", "Idle", "待機"), prefs.text("陪我看書", "Read together", "一緒に読書"),
                prefs.text("滑手機", "Phone time", "スマートフォン"), prefs.text("設定", "Settings", "設定"),
                prefs.text("收成小愛心", "Minimize to heart", "ハートにしまう"), prefs.text("停止陪伴", "Stop companion", "終了")
        };
        int[] available = bounds();
        int anchorX = position.x + position.width / 2;
        int anchorY = position.y + Math.round(position.height * 0.40f);
        int[][] orbit = OrbitLayout.positions(available[0], available[1], anchorX, anchorY, getResources().getDisplayMetrics().density);
        int left = available[0], top = available[1], right = 0, bottom = 0;
        for (int[] point : orbit) {
            left = Math.min(left, point[0]); top = Math.min(top, point[1]);
            right = Math.max(right, point[0] + dp(48)); bottom = Math.max(bottom, point[1] + dp(48));
        }
        FrameLayout ring = new FrameLayout(this);
        for (int i = 0; i < 6; i++) {
            ImageButton button = new ImageButton(this); button.setPadding(dp(12), dp(12), dp(12), dp(12));
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The last button, stop, gets its own color.
            button.setImageDrawable(new OrbitIcon(i, Color.rgb(i == 5 ? 181 : 135, i == 5 ? 76 : 73, i == 5 ? 101 : 103)));
            GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(Color.argb(245, 255, 245, 250)); shape.setStroke(dp(1), 0xffffffff);
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(65, 213, 117, 155)), shape, null));
            button.setElevation(dp(3)); button.setContentDescription(labels[i]); button.setTooltipText(labels[i]);
            FrameLayout.LayoutParams item = new FrameLayout.LayoutParams(dp(48), dp(48)); item.leftMargin = orbit[i][0] - left; item.topMargin = orbit[i][1] - top; ring.addView(button, item);
            final int index = i;
            button.setOnClickListener(v -> {
                hideMenu();
                // The first three buttons choose scenes, ignored while a voice panel or outfit is
                // active.
                if (index < 3) { if (voiceCall == null && outfitFile == null) scenes.choose(new String[]{"idle", "book", "phone"}[index]); }
                else if (index == 3) openHome(null);
                else if (index == 4) collapse();
                else stopSelf();
            });
        }
        // FLAG_WATCH_OUTSIDE_TOUCH reports taps outside the window, and those, like taps on empty
        // ring space, close the menu; button taps are handled by the buttons first.
        ring.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE || event.getActionMasked() == MotionEvent.ACTION_DOWN) { hideMenu(); return true; }
            return false;
        });
        WindowManager.LayoutParams layout = params(right - left, bottom - top); layout.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH; layout.x = left; layout.y = top;
        // The menu closes itself after 30 seconds.
        try { wm.addView(ring, layout); menu = ring; handler.postDelayed(dismissMenu, 30_000); } catch (RuntimeException error) { stopSelf(); }
    }

    private void collapse() {
        // Pauses only a prepared player; the video and still are made transparent rather than
        // removed, and the window shrinks to a 52 dp heart.
        collapsed = true; hideBubble();
        if (player != null && prepared) player.pause();
        video.setAlpha(0f); video.setAnimating(false); fallback.setAlpha(0f); heart.setVisibility(View.VISIBLE);
        position.width = dp(52); position.height = dp(52); clamp(); wm.updateViewLayout(character, position); repositionVoice();
    }

    private void expand() {
        // Restores the preferred size and resumes a prepared player only if the screen is on.
        collapsed = false; heart.setVisibility(View.GONE); fallback.setAlpha(1f); video.setAlpha(1f); video.setAnimating(screenOn); video.setVisibility(View.VISIBLE);
        position.width = dp(prefs.size()); position.height = dp(prefs.size() * 600f / 432f); clamp(); wm.updateViewLayout(character, position); repositionVoice();
        if (player != null && prepared && screenOn) player.start();
    }

    private void openVoice() {
        if (voiceCall != null) return;
        VoiceAccount login = new VoiceAccount(this); String currentActor = prefs.actor(); String sessionToken = login.session(currentActor);
        // Returns quietly when there is no session, the actor is unavailable or microphone
        // permission is missing.
        if (sessionToken == null || !login.available(currentActor) || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        if (collapsed) expand(); hideBubble(); hideMenu(); scenes.choose("idle"); // Reactions are skipped while the call is open.
        voiceCall = new VoicePanel(this, prefs, sessionToken, new VoicePanel.Listener() {
            @Override public void close() { closeVoice(); }
            // An expired session clears the stored login for the actor it was opened with.
            @Override public void expired() { login.clear(currentActor); }
        });
        // foreground runs after voiceCall is set so the microphone service type is included; if
        // the panel cannot be added, it is closed again.
        try { foreground(); voicePosition = params(dp(280), dp(228)); placeVoice(); wm.addView(voiceCall.view, voicePosition); }
        catch (RuntimeException error) { closeVoice(); }
    }

    /**
     * Sizes the panel at up to 280×228 dp, shrinking for small screens but never below 160 dp, and
     * places it right-aligned above the character within the same margins as clamp.
     */
    private void placeVoice() {
        int[] screen = bounds();
        voicePosition.width = Math.min(dp(280), Math.max(dp(160), screen[0] - dp(12)));
        voicePosition.height = Math.min(dp(228), Math.max(dp(160), screen[1] - dp(92)));
        voicePosition.x = Math.max(dp(6), Math.min(screen[0] - voicePosition.width - dp(6), position.x + position.width - voicePosition.width));
        voicePosition.y = Math.max(dp(28), Math.min(screen[1] - voicePosition.height - dp(64), position.y - voicePosition.height - dp(8)));
    }

    private void repositionVoice() {
        if (voiceCall == null || voicePosition == null) return;
        placeVoice();
        try { wm.updateViewLayout(voiceCall.view, voicePosition); }
        catch (RuntimeException error) { closeVoice(); }
    }

    private void closeVoice() {
        if (voiceCall == null) return;
        // Fields are cleared before removal, so a re-entrant close from the panel's listener
        // returns early.
        VoicePanel active = voiceCall; voiceCall = null; voicePosition = null;
        try { wm.removeView(active.view); } catch (RuntimeException ignored) { }
        active.close();
        // Refreshing the notification drops the microphone type; skipped during onDestroy.
        if (!destroyed) foreground();
    }

    private void openHome(String destination) {
        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the activity
        // if it is already on top.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (destination != null) intent.putExtra("page", destination);
        startActivity(intent);
    }

    private void scheduleAmbient() {
        handler.removeCallbacks(ambient);
        if (!screenOn || !prefs.bubbles()) return;
        // Delay ranges, jitter inclusive: "quiet" 60–90 s, "lively" 15–25 s, anything else 30–50
        // s.
        int base = prefs.frequency().equals("quiet") ? 60 : prefs.frequency().equals("lively") ? 15 : 30;
        int jitter = prefs.frequency().equals("quiet") ? 30 : prefs.frequency().equals("lively") ? 10 : 20;
        handler.postDelayed(ambient, (base + random.nextInt(jitter + 1)) * 1000L);
    }

    private final BroadcastReceiver screen = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Screen off pauses animation, playback and timers and closes overlays; resume waits
            // for user-present, after unlock.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn = false; if (video != null) video.setAnimating(false); handler.removeCallbacks(ambient); hideBubble(); hideMenu();
                if (player != null && prepared) player.pause();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                screenOn = true; if (video != null) video.setAnimating(!collapsed);
                // Overlay permission can be revoked while the screen is off, so it is checked
                // again before resuming.
                if (!Settings.canDrawOverlays(CompanionService.this)) { stopSelf(); return; }
                if (player != null && prepared && !collapsed) player.start();
                scheduleAmbient();
            }
        }
    };

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // After a rotation or resize the character is clamped to the new bounds and dependent
        // overlays are closed or moved.
        if (position != null) { hideBubble(); hideMenu(); clamp(); wm.updateViewLayout(character, position); repositionVoice(); }
    }

    @Override public void onDestroy() {
        // destroyed and the generation bump come first so pending player and surface callbacks do
        // nothing while teardown runs.
        destroyed = true; running = false; generation++; closeVoice(); handler.removeCallbacksAndMessages(null); hideBubble(); hideMenu();
        try { unregisterReceiver(screen); } catch (RuntimeException ignored) { }
        account.removeListener(accountListener); account.stop(); outfits.removeListener(outfitListener);
        if (player != null) { player.release(); player = null; }
        if (video != null) video.dispose();
        if (character != null) { try { wm.removeView(character); } catch (RuntimeException ignored) { } character = null; }
        stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy();
    }

    /**
     * The service supports starting only, not binding.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
