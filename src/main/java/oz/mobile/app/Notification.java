/*
 * Turns a Notification.Builder into a notification, calling build() on API 16 and later and the
 * deprecated getNotification() below that.
 */
package oz.mobile.app;

import android.annotation.TargetApi;
import android.os.Build;

public class Notification {
    /**
     * Fixed notification id, one below Integer.MAX_VALUE.
     */
    public static final int NOTIFICATION_ID_VERSION_TOO_OLD    = Integer.MAX_VALUE - 1;

    @SuppressWarnings("deprecation")
    public static android.app.Notification getNotification(android.app.Notification.Builder  builder) {
        // Checked at run time, so the API 16 method is only called on devices that have it.
        if (Build.VERSION.SDK_INT >= 16)
            return (getNotificationAPI16(builder));
        else
            return (getNotificationAPI15(builder));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static android.app.Notification getNotificationAPI16(android.app.Notification.Builder  builder) {
        return (builder.build());
    }

    @SuppressWarnings("deprecation")
    private static android.app.Notification getNotificationAPI15(android.app.Notification.Builder  builder) {
        return (builder.getNotification());
    }
}
