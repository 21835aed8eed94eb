/*
 * What the voice side knows of the account. Account stays the single source of truth: the session is
 * Account's own while it is paired with the actor, and clearing it unlinks that account.
 */
package ai.welrora.companion;

import android.content.Context;
import android.content.pm.PackageManager;

final class VoiceAccount {
    private final Context context;

    VoiceAccount(Context context) {
        this.context = context.getApplicationContext();
    }

    String session(String actor) {
        Account account = Account.get(context);
        return account.pairedWith(actor) ? account.sessionId() : null;
    }

    /**
     * A known actor on a device that has a microphone.
     */
    boolean available(String actor) {
        return AccountRules.clientFor(actor) != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    void clear(String actor) {
        Account account = Account.get(context);
        if (account.pairedWith(actor)) account.unlink();
    }
}
