package pro.valvolix.app;

import android.app.NotificationChannel;

/** Small wrappers around framework calls that need newer API levels. */
final class ApiHelper {
    private ApiHelper() { }

    /**
     * Context.getSystemService(Class) exists only from API 23 on.
     */
    static Object getService(Application app, Class<?> type) {
        return app.getSystemService(type);
    }

    /**
     * NotificationChannel exists only from API 26 (O); both callers check SDK_INT first.
     */
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
