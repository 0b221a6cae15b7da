/*
 * Keeps one process-wide client, built by init from the application context, that reads its
 * switches and the installation id from the library's preferences file and posts system
 * notifications for push messages. The freshStart flag stays true until the app calls appReady.
 */
package com.lorredex.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import unnamed.PushPreferences;

// The library's face to the app: its switches, its installation id and its notifications
public class AdpPushClient {
    static AdpPushClient instance;
    public final Context context;
    private boolean freshStart = true;

    private AdpPushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call builds the instance; later calls return it unchanged and ignore their
     * context. get and isDisabledSdk read the same static field, so init must run first.
     */
    public static synchronized AdpPushClient init(Context context) {
        if (instance == null) {
            instance = new AdpPushClient(context);
        }
        return instance;
    }

    public static AdpPushClient get() {
        return instance;
    }

    public static boolean isDisabledSdk() {
        return get().getPreferences().getBoolean("disableSdk", false);
    }

    public boolean isEnabledRealtime() {
        return getPreferences().getBoolean("enableRealtime", true);
    }

    public boolean deliveryTopicEnabled() {
        return getPreferences().getBoolean("deliveryTopic", false);
    }

    /**
     * The id is made on first use and stored with apply, which updates the in-memory preferences
     * at once, so every later call returns the same UUID.
     */
    public String getInstallationId() {
        String installationId = getPreferences().getString("installationId", null);
        if (installationId == null) {
            installationId = UUID.randomUUID().toString();
            getPreferences().edit().putString("installationId", installationId).apply();
        }
        return installationId;
    }

    public boolean isFreshStart() {
        return freshStart;
    }

    // The app is ready for in-app messages
    public void appReady() {
        freshStart = false;
    }

    public void notifyNewMessage(PushMessage message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentText(message.getBody());
        // From API 26 a notification needs a channel; creating one whose id already exists leaves
        // it as it is, so repeating this for each message keeps a single channel.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("push", "Push messages", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("push");
        }
        // The notification id comes from the hash of the message id, so a later message with the
        // same id replaces the earlier notification instead of adding another.
        notificationManager.notify(message.getId().hashCode(), builder.build());
    }

    public SharedPreferences getPreferences() {
        return PushPreferences.getSharedPreferences(context);
    }
}
