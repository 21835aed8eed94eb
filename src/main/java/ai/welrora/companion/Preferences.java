/*
 * Stores the companion's display and behaviour settings in the "companion" shared preferences and
 * returns defaults for any value never set. apply takes a JSON body, keeps only known choices,
 * clamps numbers to ranges and saves everything in one editor. json reports these values together
 * with service state and the voice account status for the current actor, and text picks one of
 * three strings by the current language.
 */
package ai.welrora.companion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONObject;

final class Preferences {
  private final SharedPreferences prefs;

  private final VoiceAccount account;

  Preferences(Context context) {
    prefs = context.getSharedPreferences("companion", Context.MODE_PRIVATE);
    account = new VoiceAccount(context);
  }

  String actor() { return prefs.getString("actor", "tingting"); }

  /**
   * When no language is stored, the device locale decides: "zh" gives zh-Hant, "ja" gives ja, and
   * anything else gives en.
   */
  String language() {
    String fallback = Locale.getDefault().getLanguage();
    fallback = fallback.equals("zh") ? "zh-Hant" : fallback.equals("ja") ? "ja" : "en";
    return prefs.getString("language", fallback);
  }

  String frequency() { return prefs.getString("frequency", "normal"); }

  int size() { return prefs.getInt("size", 136); }

  int stay() { return prefs.getInt("stay", 6); }

  double opacity() { return prefs.getFloat("opacity", 0.7f); }

  boolean bubbles() { return prefs.getBoolean("bubbles", true); }

  /**
   * A missing field keeps its current value, and an unknown actor, language or frequency leaves
   * the stored one as it is. Numbers are clamped: size 300 is stored as 192 and stay 1 as 3. All
   * changes are written together by the single apply at the end.
   */
  void apply(JSONObject body) {
    SharedPreferences.Editor edit = prefs.edit();
    String actor = body.optString("actor", actor());
    if (actor.equals("tingting") || actor.equals("wenxin")) edit.putString("actor", actor);
    String language = body.optString("language", language());
    if (language.equals("zh-Hant") || language.equals("en") || language.equals("ja"))
      edit.putString("language", language);
    String frequency = body.optString("frequency", frequency());
    if (frequency.equals("normal") || frequency.equals("quiet") || frequency.equals("lively"))
      edit.putString("frequency", frequency);
    edit.putInt("size", Math.max(96, Math.min(192, body.optInt("size", size()))));
    edit.putInt("stay", Math.max(3, Math.min(15, body.optInt("stay", stay()))));
    double opacity = body.optDouble("opacity", opacity());
    // A NaN or infinite opacity is skipped, and a finite one is clamped, so 0.2 is stored as 0.35.
    if (Double.isFinite(opacity)) edit.putFloat("opacity", (float) Math.max(0.35, Math.min(0.9, opacity)));
    edit.putBoolean("bubbles", body.optBoolean("bubbles", bubbles())).apply();
  }

  /**
   * Builds a new object on each call. The permission flag comes from the caller, and the account
   * fields are checked for whichever actor is currently stored.
   */
  JSONObject json(boolean permission) {
    JSONObject object = new JSONObject();
    try {
      object.put("actor", actor()).put("language", language()).put("frequency", frequency())
          .put("size", size()).put("stay", stay()).put("opacity", opacity())
          .put("bubbles", bubbles()).put("permission", permission)
          .put("running", CompanionService.running)
          .put("accountConnected", account.session(actor()) != null)
          .put("voiceAvailable", account.available(actor()));
    } catch (Exception ignored) {}
    return object;
  }

  /**
   * Any language other than zh-Hant or ja gets the English string.
   */
  String text(String zh, String en, String ja) {
    return language().equals("zh-Hant") ? zh : language().equals("ja") ? ja : en;
  }
}
