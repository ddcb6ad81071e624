/*
 * Keeps the sign-in token, the cookie string and the set of already-notified alert ids in one
 * private preferences file named session. Every static method resolves that same file, so a token
 * saved by one screen is seen by every other.
 */
package pro.valvolix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** The signed-in session and the ids of alerts already notified, kept in SharedPreferences. */
public final class Session {
    private Session() { }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static boolean signedIn(Context ctx) {
        // An absent token reads as empty, so being signed in means only that a non-empty token is
        // stored.
        return prefs(ctx).getString("token", "").length() > 0;
    }

    public static void save(Context ctx, String token, String cookies) {
        prefs(ctx).edit().putString("token", token).putString("cookies", cookies).apply();
    }

    public static String cookies(Context ctx) {
        return prefs(ctx).getString("cookies", "");
    }

    public static boolean alreadyAlerted(Context ctx, String id) {
        return prefs(ctx).getStringSet("alerted", new HashSet<>()).contains(id);
    }

    public static void rememberAlert(Context ctx, String id) {
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> ids = new HashSet<>(prefs(ctx).getStringSet("alerted", new HashSet<>()));
        ids.add(id);
        prefs(ctx).edit().putStringSet("alerted", ids).apply();
    }
}
