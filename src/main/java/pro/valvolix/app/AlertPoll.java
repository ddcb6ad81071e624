/*
 * Polls the "alerts" operation with the current session and turns each new unread alert into a
 * high-priority system notification. Session supplies the sign-in check and the record of alert
 * ids already shown, which check both consults and extends. The notification channel is also
 * created here when missing, so check does not depend on Application.onCreate having run. Any
 * error, including network or JSON failures, ends the call with nothing shown.
 */
package pro.valvolix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the user's alerts from the server and posts a notification for
 *  each unread one that has not been shown yet. */
public final class AlertPoll {
    private AlertPoll() { }

    public static void check(Context ctx) {
        if (!Session.signedIn(ctx)) return;
        try {
            JSONObject response = Api.call(ctx, "alerts", new JSONObject());
            JSONArray alerts = response.optJSONArray("alerts");
            if (alerts == null) return;
            NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // android O+ notification channels have to exist before anything fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel(Application.CHANNEL) == null) {
                NotificationChannel ch = ApiHelper.createChannel(
                    Application.CHANNEL, "ValvoLix",
                    NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Offers, messages and bookings");
                nm.createNotificationChannel(ch);
            }
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.getJSONObject(i);
                if (a.optBoolean("read", false)) continue;
                String id = a.optString("id");
                // Alerts without an id are skipped because the id is the only key for both the
                // already-shown record and the notification number.
                if (id.length() == 0 || Session.alreadyAlerted(ctx, id)) continue;
                // The id is recorded before posting, so if building or posting the notification
                // throws, later polls still treat this alert as shown.
                Session.rememberAlert(ctx, id);
                NotificationCompat.Builder b =
                    new NotificationCompat.Builder(ctx, Application.CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(a.optString("title", "ValvoLix"))
                    .setContentText(a.optString("body"))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
                // The id's hash is the notification number, so a repost for the same id replaces
                // the existing notification instead of adding a second one.
                nm.notify(id.hashCode(), b.build());
            }
        } catch (Exception ignored) {
            // Failures are ignored so the caller is never interrupted.
        }
    }
}
