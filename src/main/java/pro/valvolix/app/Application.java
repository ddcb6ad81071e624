/*
 * Registers the high-importance notification channel when the process starts on Android 8.0 and
 * later, where notifications need an existing channel. AlertPoll makes the same check, so
 * whichever runs first creates the channel and the other finds it present.
 */
package pro.valvolix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Creates the notification channel when the app starts.
 */
public class Application extends android.app.Application {
    public static final String CHANNEL = "valvolix";

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                ApiHelper.getService(this, NotificationManager.class);
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = ApiHelper.createChannel(
                    CHANNEL, "ValvoLix", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Offers, messages and bookings");
                nm.createNotificationChannel(ch);
            }
        }
    }
}
