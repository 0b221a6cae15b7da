/*
 * Keeps one MQTT broker connection alive for the push client and routes all traffic over it.
 * Callers go through getInstance and then startConnection or reconnect, which run ConnectTask on
 * the AsyncTask pool. That task builds or reuses the static BrokerConnection, connects, posts
 * status to the event bus, subscribes the stored topics and republishes cached offline messages.
 * Publish and subscribe calls made while disconnected are parked as event-bus subscribers instead
 * of being sent. AlarmManager intents aimed at PushService drive the keep-alive and the backoff
 * reconnect, and any broker traffic pushes the keep-alive alarm forward. Incoming messages are
 * parsed by topic shape, deduplicated by id, checked for server commands and then broadcast and
 * posted.
 */
package com.lorredex.push;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PublishTask;
import unnamed.PendingSubscribe;
import unnamed.InternalEvent;
import unnamed.EchoPublishCallback;
import unnamed.SubscribeAllTask;
import unnamed.PendingPublish;
import unnamed.OfflinePublishCallback;
import unnamed.ResubscribeTask;
import unnamed.PendingEventSubscribe;
import unnamed.EventSubscribeTask;
import unnamed.PublishResultCallback;
import unnamed.SubscribeTask;
import unnamed.PushPreferences;
import unnamed.EventPayload;

/**
 * Lazily created singleton. Most state lives in instance fields, but the connection, the
 * processed-id cache and the screen flag are static, so every instance and inner task shares them.
 */
public class PushServiceManager {
    public static final String TAG = "com.lorredex.push.HWU";
    public static PushServiceManager instance;

    /**
     * Static, so ConnectTask, KeepAliveTask and every manager read and replace the same
     * connection. It is null until the first ConnectTask is constructed.
     */
    public static BrokerConnection connection;
    public BroadcastReceiver receiver;
    public WifiManager wifiManager;
    public WifiManager.WifiLock wifiLock;
    public AlarmManager alarmManager;
    /**
     * Current reconnect backoff in milliseconds. scheduleReconnect doubles it before each use, and
     * a successful connect sets it back to 2000.
     */
    public long reconnectDelay;
    public Context context;
    public NetworkConnectionIntentReceiver networkReceiver;
    /**
     * Closed and cleared by shutdown; nothing in this class assigns it.
     */
    public LocalBinder<PushServiceManager> serviceBinder;
    public PushBus.EventBus eventBus = PushBus.EventBus.getDefault();
    /**
     * A single worker thread, so delayed jobs such as the one-second resubscribe run one at a time
     * in submission order.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Static flag read by connectionLost; an automatic reconnect happens only while it is true.
     */
    public static boolean screenOn = true;
    /**
     * Raw in-app messages held back during a fresh start, each stored as topic and payload joined
     * by a fixed separator. It is built with a bound of 400 and copied to preferences on every
     * add.
     */
    public Collection<String> pendingInAppMessages = new BoundedCollection<>(400);
    /**
     * Ids of messages already handled, used by messageArrived to drop redelivered copies. It is
     * built with a bound of 200 and copied to the dataCache preference after each new id.
     */
    public static Collection<String> processedIds = new BoundedCollection<>(200);
    /**
     * Set only by shutdown; once it is true, connectionLost no longer starts a reconnect.
     */
    public boolean cleanUp = false;
    public String host;
    public String port;
    public String username;
    public String password;
    public String appId;
    public String userId;
    public String installationId;
    public boolean useSecure;

    public static String getBrokerUrl(PushServiceManager pushServiceManager) {
        String scheme = "tcp://";
        if (pushServiceManager.useSecure) {
            scheme = "ssl://";
        }
        PushLogger.i(TAG, "Broker Host " + scheme + pushServiceManager.host + pushServiceManager.port);
        return scheme + pushServiceManager.host + pushServiceManager.port;
    }

    /**
     * Returns the fourth and fifth slash-separated segments, so "app/A/user/U/news" gives
     * "U/news". A topic with fewer than five segments throws ArrayIndexOutOfBoundsException.
     */
    public static String extractChannelPath(String topic) {
        String[] split = topic.split("/");
        return split[3] + "/" + split[4];
    }

    /**
     * Builds appId/userId/installationId, which connect uses as the MQTT client id. Each missing
     * part throws IllegalStateException, and ConnectTask treats that exception as not worth
     * retrying.
     */
    public static String getClientPath(PushServiceManager pushServiceManager) {
        if (pushServiceManager.appId == null) {
            throw new IllegalStateException("appId not set");
        } else if (pushServiceManager.userId == null) {
            throw new IllegalStateException("userId not set");
        } else if (pushServiceManager.installationId != null) {
            return pushServiceManager.appId + "/" + pushServiceManager.userId + "/" + pushServiceManager.installationId;
        } else {
            throw new IllegalStateException("installationId not set");
        }
    }

    /**
     * Returns an empty array when the subscription set is not marked dirty. Otherwise it returns a
     * two-element array: the topic filters as String[] and the matching QoS levels as int[], all
     * 1. Callers must check the length before indexing.
     */
    public static Object[] getSubscriptions(PushServiceManager pushServiceManager) {
        Set<String> topicSet = PushPreferences.getTopics(pushServiceManager.context);
        String[] topics = topicSet.toArray(new String[topicSet.size()]);
        if (!PushPreferences.isSubscriptionDirty(pushServiceManager.context)) {
            return new Object[0];
        }
        Collection<String> topicFilters = new ArrayList<>();
        Collection<Integer> qosList = new ArrayList<>();
        // Each stored topic goes through buildChannel, so {"news", "public/sport"} becomes
        // app/A/user/U/news and app/A/user/public/sport. A topic with two or more slashes throws
        // and aborts the whole list.
        for (String topic : topics) {
            topicFilters.add(pushServiceManager.buildChannel(topic));
            qosList.add(1);
        }
        // The installation id is added as a one-segment channel, giving
        // app/A/user/U/<installationId>, so each device also gets its own topic under its user.
        topicFilters.add(pushServiceManager.buildChannel(pushServiceManager.installationId));
        qosList.add(1);
        // When delivery topics are enabled, a multi-level wildcard under the user's delivery path
        // is added. parseMessage recognises these topics by their /delivery/ segment.
        if (AdpPushClient.get().deliveryTopicEnabled()) {
            topicFilters.add("app/" + pushServiceManager.appId + "/delivery/" + pushServiceManager.userId + "/#");
            qosList.add(1);
        }
        // The boxed QoS list is copied into a primitive array in the same order as the filters, so
        // the two arrays stay index-aligned.
        int[] qosLevels = new int[qosList.size()];
        Iterator<Integer> iterator = qosList.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            qosLevels[i] = iterator.next();
            i++;
        }
        return new Object[]{topicFilters.toArray(new String[topicFilters.size()]), qosLevels};
    }

    /**
     * Detects a running PushService by comparing its class name against every service that
     * ActivityManager reports.
     */
    public static boolean isRunning(Context context) {
        for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (PushService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getLogTag() {
        return TAG;
    }

    /**
     * Picks the message type from the topic shape. Topics containing /delivery/ become
     * DeliveryMessage with the fifth segment. Topics containing /event/ become EventMessage with
     * the fourth and fifth segments, which are namespace and name in getEventTopic's layout.
     * Anything else is parsed as PushMessage JSON, with the channel shortened by
     * extractChannelPath. The delivery check runs first, so a topic containing both markers is
     * treated as a delivery.
     */
    public static ChabokMessage parseMessage(String channel, String jsonMessage) {
        ChabokMessage message;
        if (channel.contains("/delivery/")) {
            message = new DeliveryMessage(channel.split("/")[4], jsonMessage);
            message.setChannel(channel);
            PushLogger.i(TAG, "Delivery message " + channel.split("/")[4] + ", " + jsonMessage);
            return message;
        } else if (channel.contains("/event/")) {
            message = new EventMessage(channel.split("/")[3], channel.split("/")[4], jsonMessage);
            message.setChannel(channel);
            PushLogger.i(TAG, "Event message " + channel.split("/")[4] + ", " + jsonMessage);
            return message;
        } else {
            try {
                return PushMessage.fromJson(jsonMessage, extractChannelPath(channel));
            } catch (Throwable e) {
                PushLogger.e(TAG, e.getMessage(), e);
                String str = "error: " + e.getMessage() + " on received data " + jsonMessage;
                // Unparseable payloads are delivered as a placeholder message carrying the error
                PushMessage pushMessage = new PushMessage();
                pushMessage.setChannel(extractChannelPath(channel));
                // Giving the placeholder a fresh random id keeps it from matching an entry in
                // processedIds, so messageArrived dispatches it.
                pushMessage.setId(UUID.randomUUID().toString());
                pushMessage.setBody(str);
                pushMessage.setCreatedAt(System.currentTimeMillis());
                return pushMessage;
            }
        }
    }

    public static boolean isProcessed(String id) {
        return processedIds.contains(id);
    }

    public static boolean isNetworkConnected(PushServiceManager pushServiceManager) {
        return NetworkState.isConnected(pushServiceManager.context);
    }

    /**
     * Drains the offlineCache preference and tries to publish each entry again. The stored set is
     * copied and the preference emptied before any publish starts, so an entry written back by
     * storeOfflineMessage during the loop survives. ConnectTask calls this right after the
     * connection comes up and subscriptions are queued.
     */
    public static void republishOfflineMessages(PushServiceManager pushServiceManager) {
        Set<String> hashSet = new HashSet<>(50);
        Set<String> stringSet = PushPreferences.getSharedPreferences(pushServiceManager.context).getStringSet("offlineCache", null);
        if (stringSet != null) {
            hashSet.addAll(stringSet);
        }
        PushPreferences.getSharedPreferences(pushServiceManager.context).edit().putStringSet("offlineCache", new HashSet<String>()).apply();
        for (String str : hashSet) {
            PushLogger.i(TAG, "Going to republish offline message " + str);
            // Entries are stored as topic_:_payload_:_1_:_flag
            String[] split = str.split("_:_");
            // An entry whose payload itself contains the separator splits into more than four
            // parts; it is only logged and not published.
            if (split.length == 4) {
                try {
                    // Only topic and payload are reused, and the republish always passes false for
                    // both offline and persist. If the connection dropped again, publishInternal
                    // parks it as a PendingPublish.
                    pushServiceManager.publishInternal(split[0], split[1], false, false, new OfflinePublishCallback(pushServiceManager));
                } catch (Exception e) {
                    PushLogger.e(TAG, "Error publishing offline msg " + split[1], e);
                }
            } else {
                PushLogger.i(TAG, "Error in parsing offline message " + Arrays.toString(split));
            }
        }
    }

    /**
     * Adds one entry to the offlineCache string set. Because it is a set, storing the same
     * channel, payload and flag twice keeps a single copy. The stored set is copied into a new
     * HashSet rather than changed in place, since a set returned by getStringSet must not be
     * modified.
     */
    public static void storeOfflineMessage(PushServiceManager pushServiceManager, String channel, String message, boolean persist) {
        PushLogger.i(TAG, "Storing offline message " + channel + ": " + message);
        Set<String> hashSet = new HashSet<>(50);
        Set<String> stringSet = PushPreferences.getSharedPreferences(pushServiceManager.context).getStringSet("offlineCache", null);
        if (stringSet != null) {
            hashSet.addAll(stringSet);
        }
        hashSet.add(channel + "_:_" + message + "_:_1_:_" + persist);
        PushPreferences.getSharedPreferences(pushServiceManager.context).edit().putStringSet("offlineCache", hashSet).apply();
    }

    /**
     * Holds the class lock also used by getStatus and the subscribe methods, so the connection
     * check and the task launch cannot interleave with those.
     */
    public static void subscribeIfConnected(PushServiceManager pushServiceManager) {
        synchronized (PushServiceManager.class) {
            if (pushServiceManager.isConnected()) {
                new SubscribeAllTask(pushServiceManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                PushLogger.w(TAG, "No Connection or not connected, How to subscribe?");
            }
        }
    }

    /**
     * Re-arms the single KEEP_ALIVE alarm: the previous one is cancelled and a new exact wakeup
     * alarm is set one interval ahead on the elapsed-time clock. Every call therefore pushes the
     * next keep-alive further out. On mobile data with no override the interval is 180 s, which
     * becomes 180000 ms here.
     */
    public static void scheduleKeepAlive(PushServiceManager pushServiceManager) {
        long keepAliveInterval = ((long) pushServiceManager.getKeepAliveInterval()) * 1000;
        PushLogger.i(TAG, "Scheduling keepalive timer in " + keepAliveInterval + "ms.");
        PendingIntent pendingIntent = pushServiceManager.getPendingIntent("KEEP_ALIVE");
        pushServiceManager.alarmManager.cancel(pendingIntent);
        pushServiceManager.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + keepAliveInterval, pendingIntent);
        // The wifi lock is taken once and held across reschedules until cancelKeepAlive releases
        // it, so wifi stays up between keep-alives.
        if (pushServiceManager.wifiLock == null) {
            pushServiceManager.wifiLock = pushServiceManager.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
            pushServiceManager.wifiLock.acquire();
            PushLogger.i(TAG, "WifiLock acquired");
        }
    }

    public static void clearSubscriptionDirty(PushServiceManager pushServiceManager) {
        PushPreferences.setSubscriptionDirty(pushServiceManager.context, false);
    }

    /**
     * Double-checked creation under the class lock. The first caller's Context is kept for the
     * life of the singleton, and contexts passed later are ignored.
     */
    public static PushServiceManager getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        synchronized (PushServiceManager.class) {
            if (instance == null) {
                instance = new PushServiceManager(context);
            }
        }
        return instance;
    }

    public PushServiceManager(Context context) {
        this.context = context;
        // The backoff starts at 2000 ms. context must be assigned before loadConfig, which reads
        // every preference through it.
        this.reconnectDelay = 2000;
        this.cleanUp = false;
        loadConfig();
        PushLogger.d(TAG, "Creating PushServiceManager for " + this.userId);
    }

    /**
     * Starts a ConnectTask only when all of these hold: the SDK is enabled with realtime on, the
     * device is online, and there is either no connection or one that is neither connected nor
     * connecting.
     */
    public final void reconnect() {
        if (AdpPushClient.isDisabledSdk() || !AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (NetworkState.isConnected(this.context)) {
            if (connection == null) {
                PushLogger.d(TAG, "Reconnect a connection");
                new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            } else if (connection.isConnected() || connection.isConnecting()) {
                PushLogger.w(TAG, "We are " + (connection.isConnected() ? "Connected" : "Connecting") + ", don't reconnect");
            } else {
                PushLogger.d(TAG, "Reconnect a connection");
                new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            }
        } else {
            PushLogger.w(TAG, "We are not online, don't reconnect");
        }
    }

    /**
     * Tears down in a fixed order. cleanUp is set first so connectionLost will not reconnect. Then
     * go the broker client, both alarms and the wifi lock, the service, the receivers, the binder
     * and finally the bus registration. The connection object stays in the static field, so a
     * later ConnectTask reuses it.
     */
    public final void shutdown() {
        this.cleanUp = true;
        if (connection != null) {
            connection.disconnectExistingClient();
        }
        cancelKeepAlive();
        cancelReconnect();
        this.context.stopService(new Intent(this.context, PushService.class));
        if (this.networkReceiver != null) {
            this.networkReceiver.unregister();
            this.networkReceiver = null;
        }
        if (this.receiver != null) {
            // The receiver is unregistered from the application context first and, if that throws,
            // from the plain context. Either failure is printed and ignored, so shutdown carries
            // on.
            try {
                this.context.getApplicationContext().unregisterReceiver(this.receiver);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    this.context.unregisterReceiver(this.receiver);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            this.receiver = null;
        }
        if (this.serviceBinder != null) {
            this.serviceBinder.close();
            this.serviceBinder = null;
        }
        this.eventBus.unregister(this);
    }

    public void onEvent(String triggerEvent) {
    }

    /**
     * A device id change schedules ResubscribeTask one second later on the shared scheduler. Every
     * other device event is ignored.
     */
    public void onEvent(DeviceEvents deviceEvent) {
        switch (deviceEvent) {
            case DEVICE_ID_CHANGED:
                PushLogger.d(TAG, "DeviceId changed, time to re-subscribe for new ids...");
                scheduler.schedule(new ResubscribeTask(this), 1, TimeUnit.SECONDS);
                return;
            default:
                return;
        }
    }

    public void onEvent(ServiceCommand serviceCommand) {
        synchronized (PushServiceManager.class) {
            PushLogger.v(TAG, "Got service " + serviceCommand + " in state " + getStatus());
        }
    }

    /**
     * Posts an event describing a track or event publish that could not be sent. The event name is
     * the fourth topic segment, so app/A/track/view gives view and app/A/event/ns/name gives ns.
     * publishInternal passes origin 2 for track topics and 3 for other event topics. A message
     * that is not a JSON object is printed and dropped.
     */
    public final void reportEventOffline(String channel, String message, int origin) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject data = new JSONObject(message);
            data.put("eventName", channel.split("/")[3]);
            jsonObject.put("type", origin);
            jsonObject.put("data", data);
            this.eventBus.post(new EventPayload(jsonObject, InternalEvent.NotConnectedToPushTrackEvent));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Maps the shared connection to a status under the class lock. Connected is checked before the
     * connecting flag, so a client that is up reports CONNECTED even while a ConnectTask still has
     * connecting set.
     */
    public ConnectionStatus getStatus() {
        synchronized (PushServiceManager.class) {
            if (connection == null) {
                return ConnectionStatus.NOT_INITIALIZED;
            } else if (connection.isConnected()) {
                return ConnectionStatus.CONNECTED;
            } else if (connection.isConnecting()) {
                return ConnectionStatus.CONNECTING;
            } else {
                return ConnectionStatus.DISCONNECTED;
            }
        }
    }

    /**
     * The lock field is cleared even when release throws, so the next scheduleKeepAlive acquires a
     * new lock.
     */
    public final void cancelKeepAlive() {
        PushLogger.i(TAG, "Cancel keepalive & release lock");
        this.alarmManager.cancel(getPendingIntent("KEEP_ALIVE"));
        if (this.wifiLock != null) {
            try {
                this.wifiLock.release();
            } catch (Exception e) {
                PushLogger.i(TAG, "Wifi lock release failed");
            }
            this.wifiLock = null;
            PushLogger.i(TAG, "Wifi lock released");
        }
    }

    public void cancelReconnect() {
        PushLogger.i(TAG, "Canceling reconnect");
        this.alarmManager.cancel(getPendingIntent("RECONNECT"));
    }

    // Keep-alive in seconds: a stored override, else 180 on mobile data and 300 on wifi
    public final short getKeepAliveInterval() {
        return !NetworkState.isConnectedMobile(this.context) ? (short) PushPreferences.getSharedPreferences(this.context).getInt("ka-wifi", 0) != 0 ? (short) PushPreferences.getSharedPreferences(this.context).getInt("ka-wifi", 0) : 300 : (short) PushPreferences.getSharedPreferences(this.context).getInt("ka-data", 0) != 0 ? (short) PushPreferences.getSharedPreferences(this.context).getInt("ka-data", 0) : 180;
    }

    /**
     * Exponential backoff capped at 120000 ms. Starting from 2000, the delays are 4000, 8000,
     * 16000, 32000, 64000 and then 120000. The next call sees 120000, resets to 2000 and schedules
     * 4000, so the sequence repeats. The alarm uses the wall clock and replaces any pending
     * RECONNECT alarm.
     */
    public void scheduleReconnect() {
        if (this.reconnectDelay >= 120000) {
            this.reconnectDelay = 2000;
        }
        this.reconnectDelay = Math.min(this.reconnectDelay * 2, 120000);
        PushLogger.i(TAG, "Scheduling reconnect timer in " + this.reconnectDelay + "ms.");
        PendingIntent pendingIntent = getPendingIntent("RECONNECT");
        this.alarmManager.cancel(pendingIntent);
        this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + this.reconnectDelay, pendingIntent);
    }

    /**
     * Every alarm targets PushService with request code 0 and no flags. The action is part of
     * intent equality, so KEEP_ALIVE and RECONNECT stay separate PendingIntents, and cancel
     * matches the one set earlier with the same action.
     */
    public final PendingIntent getPendingIntent(String action) {
        Intent intent = new Intent();
        intent.setClass(this.context, PushService.class);
        intent.setAction(action);
        return PendingIntent.getService(this.context, 0, intent, 0);
    }

    /**
     * Expands a subscription name into a full topic. "news" becomes app/A/user/U/news under the
     * current user. "public/news" is read as user/channel and becomes app/A/user/public/news.
     * Anything with two or more slashes throws IllegalArgumentException.
     */
    public final String buildChannel(String channel) {
        String[] split = channel.split("/");
        if (split.length == 2) {
            return "app/" + this.appId + "/user/" + channel;
        } else if (split.length == 1) {
            return "app/" + this.appId + "/user/" + this.userId + "/" + channel;
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        }
    }

    /**
     * Reloads identity, credentials and broker address from preferences. ConnectTask calls it
     * before every connect, so changes saved since the last attempt take effect. host and port
     * default to null.
     */
    public final void loadConfig() {
        this.installationId = AdpPushClient.get().getInstallationId();
        this.appId = PushPreferences.getAppId(this.context);
        this.userId = PushPreferences.getUserId(this.context);
        this.username = PushPreferences.getUsername(this.context);
        this.password = PushPreferences.getPassword(this.context);
        this.host = PushPreferences.getSharedPreferences(this.context).getString("host", null);
        this.port = PushPreferences.getSharedPreferences(this.context).getString("port", null);
        this.useSecure = PushPreferences.getSharedPreferences(this.context).getBoolean("useSecure", true);
        PushPreferences.getSharedPreferences(this.context).getBoolean("energySaverMode", false);
        getKeepAliveInterval();
    }

    public final String getEventTopic(String namespace, String name) {
        return "app/" + this.appId + "/event/" + namespace + "/" + name;
    }

    /**
     * Maps a channel name to a user topic. A bare name, or any two-part name other than
     * private/..., goes to the public user, so "news" and "other/news" both give
     * app/A/user/public/news. "private/news" gives app/A/user/U/news.
     */
    public final String getTopic(String topic) {
        String[] split = topic.split("/");
        if (split.length == 1) {
            return getUserTopic("public", topic);
        }
        if (split.length == 2) {
            return topic.contains("private/") ? getUserTopic(this.userId, split[1]) : getUserTopic("public", split[1]);
        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + topic);
        }
    }

    public final String getUserTopic(String user, String channel) {
        return "app/" + this.appId + "/user/" + user + "/" + channel;
    }

    /**
     * Same gates as reconnect. An existing idle connection is logged with its client state,
     * "NotConnected" or a missing client, and the new ConnectTask then reuses that connection
     * object.
     */
    public final void startConnection() {
        if (AdpPushClient.isDisabledSdk() || !AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!NetworkState.isConnected(this.context)) {
            PushLogger.d(TAG, "We are not online, Don't start!");
            return;
        }
        if (connection != null) {
            String state = "Connected";
            if (connection.isConnecting() || connection.isConnected()) {
                PushLogger.w(TAG, "Don't start a connection, we are already " + (!connection.isConnected() ? "Connecting" : state));
                return;
            }
            PushMqttClient client = connection.client;
            if (client != null) {
                if (!client.isConnected()) {
                    state = "NotConnected";
                }
            } else {
                state = "conn.client is null";
            }
            PushLogger.w(TAG, "Start a connection but our current connection " + state);
        }
        PushLogger.d(TAG, "Start a connection");
        new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * Wraps the caller's callback in a PublishResultCallback that carries the original arguments.
     * An exception thrown while starting the publish goes straight to finCallback.onFailure.
     */
    public final void publishWithCallback(String channel, String message, boolean offline, boolean persist, Callback<Boolean> finCallback) {
        try {
            publishInternal(channel, message, offline, persist, new PublishResultCallback(this, finCallback, offline, channel, message, persist));
        } catch (Exception e) {
            PushLogger.e(TAG, "Couldn't Publish Message ", e);
            finCallback.onFailure(e);
        }
    }

    /**
     * An empty or missing user is written back into the message as "*", which maps to the public
     * path segment. A message for channel default with no user is published to
     * app/A/publish/public/default.
     */
    public void publish(PushMessage message, Callback<Boolean> callback) {
        if (message.getUser() == null || message.getUser().isEmpty()) {
            message.setUser("*");
        }
        String user = !message.getUser().equals("*") ? message.getUser() : "public";
        publishWithCallback("app/" + this.appId + "/publish/" + user + "/" + message.getChannel(), message.toJson(), false, false, callback);
    }

    /**
     * When disconnected, registers a PendingPublish and then reports by topic kind. clientEvent
     * topics are checked before the general event prefix, because they contain it too; they get a
     * fallback request instead of an offline report. Other topics are only parked.
     */
    public final void publishInternal(String channel, String message, boolean offline, boolean persist, Callback<Boolean> finCallback) {
        if (!isConnected()) {
            this.eventBus.register(new PendingPublish(this, message, channel, offline, persist, finCallback));
            if (channel.contains("app/" + this.appId + "/track/")) {
                reportEventOffline(channel, message, 2);
                return;
            }
            if (channel.contains("app/" + this.appId + "/event/clientEvent/")) {
                this.eventBus.post(InternalEvent.NeedToSendWithFallbackRequest);
                return;
            }
            if (channel.contains("app/" + this.appId + "/event/")) {
                reportEventOffline(channel, message, 3);
            }
            return;
        }
        new PublishTask(this, channel, message, offline, persist, finCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The parked subscription keeps the raw channel name, while the live path converts it with
     * getTopic first.
     */
    public final void subscribeInternal(String channel, boolean offline, Callback<String> finCallback) {
        synchronized (PushServiceManager.class) {
            if (isConnected()) {
                new SubscribeTask(this, getTopic(channel), offline, finCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            PushLogger.w(TAG, "No Connection or not connected, delay subscribe");
            this.eventBus.register(new PendingSubscribe(this, channel, offline, finCallback));
        }
    }

    /**
     * Event subscriptions use getEventTopic, app/A/event/namespace/name, the layout parseMessage
     * splits on the way in.
     */
    public final void subscribeEvent(String namespace, String name, boolean offline, Callback<String> finCallback) {
        synchronized (PushServiceManager.class) {
            if (isConnected()) {
                String eventTopic = getEventTopic(namespace, name);
                new EventSubscribeTask(this, eventTopic, offline, finCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            PushLogger.w(TAG, "No Connection or not connected, Delay event subscribe");
            this.eventBus.register(new PendingEventSubscribe(this, namespace, name, offline, finCallback));
        }
    }

    /**
     * Only PushMessage gets the optional notification and the package-scoped broadcast, which
     * carries the topic and the raw body. Every message type is posted to the bus only when some
     * subscriber listens for its exact class.
     */
    public final void dispatchMessage(ChabokMessage message, String msg) {
        if (message instanceof PushMessage) {
            PushMessage pushmsg = (PushMessage) message;
            if (pushmsg.isNotify()) {
                AdpPushClient.get().notifyNewMessage(pushmsg);
            }
            Intent intent = new Intent();
            intent.setAction(message.getIntentType());
            intent.addCategory(this.context.getPackageName());
            intent.putExtra("com.lorredex.push.client.MSGRECVD_TOPIC", message.getChannel());
            intent.putExtra("com.lorredex.push.client.MSGRECVD_MSGBODY", msg);
            this.context.sendBroadcast(intent);
        }
        if (this.eventBus.hasSubscriberForEvent(message.getClass())) {
            this.eventBus.post(message);
        }
    }

    /**
     * MQTT callback target and holder of the current client. ConnectTask sets the connecting flag;
     * the flag is cleared when that task finishes or the connection is lost. The client is
     * replaced on every connect.
     */
    public final class BrokerConnection implements MqttCallback {
        public boolean connecting;
        public PushMqttClient client;

        /**
         * Builds an initial client, but connect always closes and rebuilds it. A failure here,
         * such as a missing id in getClientPath, is only logged and leaves client null.
         */
        public BrokerConnection() {
            try {
                NetworkState.isConnectedMobile(PushServiceManager.this.context);
                PushLogger.d(TAG, "Initializing new client");
                client = new PushMqttClient(getBrokerUrl(PushServiceManager.this), getClientPath(PushServiceManager.this), null);
            } catch (Exception e) {
                PushLogger.i(TAG, "Connection initialization error: " + e.toString());
            }
        }

        /**
         * Cancels both alarms so neither fires during the attempt, then closes any previous
         * client. It connects a fresh one with clean session off under the client-path id, so the
         * broker can keep subscriptions and queued QoS 1 messages between connections. The
         * keep-alive is in seconds, matching getKeepAliveInterval, and the connect times out after
         * 30 s. password must be non-null. The keep-alive alarm is armed and the backoff reset
         * only after connect returns.
         */
        public final void connect() throws Exception {
            PushLogger.d(TAG, "Connection.Connect()");
            PushServiceManager.this.cancelKeepAlive();
            PushServiceManager.this.cancelReconnect();
            if (client != null) {
                PushLogger.w(TAG, "We already have an initialized client " + client.isConnected());
                disconnectExistingClient();
            }
            client = new PushMqttClient(getBrokerUrl(PushServiceManager.this), getClientPath(PushServiceManager.this), null);
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            options.setUserName(PushServiceManager.this.username);
            options.setPassword(PushServiceManager.this.password.toCharArray());
            options.setCleanSession(false);
            options.setKeepAliveInterval(PushServiceManager.this.getKeepAliveInterval());
            options.setConnectionTimeout(30);
            PushLogger.d(TAG, "New broker client connecting...");
            client.connect(options);
            scheduleKeepAlive(PushServiceManager.this);
            PushServiceManager.this.reconnectDelay = 2000L;
        }

        /**
         * Clears connecting, posts DISCONNECTED and stops the keep-alive. A reconnect starts only
         * when the device is online, the screen is on and shutdown has not begun.
         */
        @Override
        public final void connectionLost(Throwable e) {
            PushLogger.e(TAG, "connection lost(ScreenOn=" + screenOn + ", isCleanUp=" + PushServiceManager.this.cleanUp + "): " + e);
            connecting = false;
            PushServiceManager.this.eventBus.post(ConnectionStatus.DISCONNECTED);
            PushServiceManager.this.cancelKeepAlive();
            if (isNetworkConnected(PushServiceManager.this) && screenOn) {
                PushServiceManager manager = PushServiceManager.this;
                if (!manager.cleanUp) {
                    manager.reconnect();
                }
            }
        }

        /**
         * Any confirmed delivery counts as activity and pushes the keep-alive alarm forward. When
         * the token still holds its message, the payload is parsed as JSON and posted as
         * PublishDelivered. A payload that is not a JSON object is printed and not posted.
         */
        @Override
        public final void deliveryComplete(IMqttDeliveryToken token) {
            scheduleKeepAlive(PushServiceManager.this);
            PushLogger.i(TAG, "Publish delivered to server on topic " + Arrays.toString(token.getTopics()) + ": " + token.getMessageId());
            PushServiceManager manager = PushServiceManager.this;
            try {
                if (token.getMessage() != null) {
                    String payload = new String(token.getMessage().getPayload());
                    JSONObject object = new JSONObject(payload);
                    EventPayload event = new EventPayload(object, InternalEvent.PublishDelivered);
                    manager.eventBus.post(event);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Disconnects with a 5000 ms quiesce time only if connected, posting DISCONNECTED on
         * success, then always tries close. Errors from either step are logged and swallowed, and
         * the field keeps the closed client.
         */
        public final void disconnectExistingClient() {
            PushMqttClient current = this.client;
            if (current == null) {
                PushLogger.d(TAG, "No existing client to disconnect!");
                return;
            }
            if (current.isConnected()) {
                try {
                    PushLogger.d(TAG, "Closing old connection first");
                    this.client.disconnect(5000L);
                    PushServiceManager.this.eventBus.post(ConnectionStatus.DISCONNECTED);
                    PushLogger.d(TAG, "Disconnected");
                } catch (Exception e) {
                    PushLogger.e(TAG, "Disconnect error ", e);
                }
            }
            try {
                this.client.close();
                PushLogger.d(TAG, "Closed");
            } catch (Exception e) {
                PushLogger.e(TAG, "Close error ", e);
            }
        }

        public final boolean isConnected() {
            PushMqttClient current = this.client;
            if (current == null) {
                return false;
            }
            return current.isConnected();
        }

        public final boolean isConnecting() {
            return connecting;
        }

        /**
         * Every arrival rearms the keep-alive. A message is handled only if it has an id not yet
         * in processedIds. The id is recorded and persisted before any handling, so a message that
         * is later filtered or fails is not handled again. A message without an id falls through
         * and is logged as a duplicate. Exceptions from parseMessage propagate, but those inside
         * the try are only logged.
         */
        @Override
        public final void messageArrived(String topic, MqttMessage brokerMessage) throws Exception {
            PushLogger.i(TAG, "Got message on " + topic + ": " + new String(brokerMessage.getPayload()) + " length=" + brokerMessage.getPayload().length);
            scheduleKeepAlive(PushServiceManager.this);
            PushServiceManager manager = PushServiceManager.this;
            String payload = new String(brokerMessage.getPayload());
            ChabokMessage message = parseMessage(topic, payload);
            try {
                if (message.getId() != null) {
                    String id = message.getId();
                    boolean isNew;
                    if (processedIds.contains(id)) {
                        isNew = false;
                    } else {
                        isNew = processedIds.add(id);
                        PushPreferences.getSharedPreferences(manager.context).edit()
                                .putStringSet("dataCache", new HashSet<>(processedIds)).apply();
                    }
                    if (isNew) {
                        if (message instanceof PushMessage) {
                            PushMessage pushMessage = (PushMessage) message;
                            if (pushMessage.getData() != null && pushMessage.getData().optString("chabokCmd", null) != null) {
                                // Control commands sent by the server inside the message data
                                String[] parts = pushMessage.getData().optString("chabokCmd", "").split(" ");
                                // The command is the first space-separated word, matched
                                // case-insensitively. Command messages always return inside the
                                // switch, so they are never dispatched.
                                String command = parts[0];
                                PushLogger.i(TAG, "Push Command " + command + ": " + pushMessage.getData());
                                switch (command.toLowerCase()) {
                                    case "echo": {
                                        String body = "Please enter a text";
                                        String user = manager.userId;
                                        // "echo other hi" gives three parts and sends hi to user
                                        // other. Any other word count sends the default text to
                                        // the current user.
                                        if (parts.length == 3) {
                                            user = parts[1];
                                            body = parts[2];
                                        }
                                        try {
                                            PushMessage echoMessage = new PushMessage();
                                            echoMessage.setId("push-command-" + System.currentTimeMillis());
                                            echoMessage.setCreatedAt(System.currentTimeMillis());
                                            echoMessage.setBody(body);
                                            echoMessage.setChannel("default");
                                            echoMessage.setUser(user);
                                            manager.publish(echoMessage, new EchoPublishCallback(manager));
                                        } catch (Exception e) {
                                            Log.e(TAG, "Error in echo command ", e);
                                        }
                                        return;
                                    }
                                    case "set-ka-data": {
                                        if (parts.length > 1) {
                                            // A non-numeric value, or one outside short range,
                                            // throws NumberFormatException, which the outer catch
                                            // logs. A positive value such as 240 is stored as
                                            // seconds. Zero or a negative value removes the
                                            // override, so the 180 s default returns. The new
                                            // value applies the next time getKeepAliveInterval
                                            // runs.
                                            short keepAlive = Short.valueOf(parts[1]);
                                            if (keepAlive > 0) {
                                                PushLogger.i(TAG, "Set data keep alive " + keepAlive);
                                                PushPreferences.getSharedPreferences(manager.context).edit().putInt("ka-data", keepAlive).apply();
                                                return;
                                            }
                                            PushLogger.i(TAG, "Clear data keep alive " + keepAlive);
                                            PushPreferences.getSharedPreferences(manager.context).edit().remove("ka-data").apply();
                                        }
                                        return;
                                    }
                                    case "set-ka-wifi": {
                                        if (parts.length > 1) {
                                            // Same rules as set-ka-data, but it controls the wifi
                                            // override; removing it restores the 300 s default.
                                            short keepAlive = Short.valueOf(parts[1]);
                                            if (keepAlive > 0) {
                                                PushLogger.i(TAG, "Set wifi keep alive " + keepAlive);
                                                PushPreferences.getSharedPreferences(manager.context).edit().putInt("ka-wifi", keepAlive).apply();
                                                return;
                                            }
                                            PushLogger.i(TAG, "Clear wifi keep alive " + keepAlive);
                                            PushPreferences.getSharedPreferences(manager.context).edit().remove("ka-wifi").apply();
                                        }
                                        return;
                                    }
                                    default:
                                        PushLogger.w(TAG, "Unknown Command " + command);
                                        return;
                                }
                            }
                            // Messages whose expireAt is set and already past, and bodies starting
                            // with a fixed prefix, are dropped silently after their id has been
                            // recorded.
                            if (pushMessage.getExpireAt() > 0L && pushMessage.getExpireAt() < System.currentTimeMillis()
                                    || pushMessage.getBody().startsWith("BIBB")) {
                                return;
                            }
                            // In-app messages arriving on a fresh start are kept until the app is ready
                            if (pushMessage.isInApp() && AdpPushClient.get().isFreshStart()) {
                                // The held-back queue is saved with commit, which writes
                                // synchronously, unlike the apply calls elsewhere.
                                manager.pendingInAppMessages.add(topic + "_BAHDRPA_" + payload);
                                PushPreferences.getSharedPreferences(manager.context).edit()
                                        .putStringSet("pendingInAppMsgs", new HashSet<>(manager.pendingInAppMessages)).commit();
                                return;
                            }
                        }
                        manager.dispatchMessage(message, payload);
                        return;
                    }
                }
                PushLogger.e(TAG, "Ignore duplicate message(" + topic + ", " + payload + ")");
            } catch (Exception e) {
                PushLogger.e(TAG, "Your onMessage encountered an error ", e);
            }
        }

        public final void setConnecting(boolean connecting) {
            this.connecting = connecting;
        }
    }

    /**
     * Holds the service through a weak reference, so the binder does not keep it alive. close
     * drops the reference, and getService expects close not to have been called.
     */
    public final class LocalBinder<S> extends Binder {
        public WeakReference<S> serviceRef;

        public LocalBinder(S service) {
            serviceRef = new WeakReference<>(service);
        }

        public final void close() {
            serviceRef = null;
        }

        public final S getService() {
            return serviceRef.get();
        }
    }

    /**
     * Sends one MQTT ping on a background thread through the shared connection's client and rearms
     * the alarm only if the ping succeeds. A failure is logged and leaves no keep-alive alarm set.
     * Expects connection to be non-null.
     */
    public final class KeepAliveTask extends AsyncTask<Integer, String, Integer> {
        @Override
        public final Integer doInBackground(Integer... integers) {
            PushMqttClient client = connection.client;
            Integer result = 0;
            if (client == null) {
                PushLogger.e(TAG, "No client connection to send keep alive");
                return result;
            }
            try {
                PushLogger.i(TAG, "sending keepalive in background");
                connection.client.sendKeepAlive();
                PushLogger.i(TAG, "sent keepalive!");
                scheduleKeepAlive(PushServiceManager.this);
            } catch (Exception e) {
                PushLogger.e(TAG, e.getMessage(), e);
            }
            return result;
        }
    }

    public final class ConnectTask extends AsyncTask<Integer, String, Integer> {
        /**
         * Runs on the caller's thread, so the CONNECTING status and the connecting flag are set
         * before the task is queued. The isConnecting checks in reconnect and startConnection rely
         * on this. Creates the shared connection if none exists yet.
         */
        public ConnectTask() {
            BrokerConnection current = connection;
            if (current != null) {
                if (current.connecting) {
                    PushLogger.w(TAG, "Connection already in connecting state...");
                    return;
                }
                PushServiceManager.this.eventBus.post(ConnectionStatus.CONNECTING);
                connection.setConnecting(true);
                return;
            }
            PushLogger.w(TAG, "No this.connection to use for connecting...");
            connection = new BrokerConnection();
            PushServiceManager.this.eventBus.post(ConnectionStatus.CONNECTING);
            connection.setConnecting(true);
        }

        /**
         * Reloads config and connects, then posts CONNECTED, queues subscriptions and republishes
         * offline messages, in that order, so both run on the live connection. Failures are sorted
         * into timeout, refused or generic events by the exception's text. connecting is cleared
         * on both paths.
         */
        @Override
        public final Integer doInBackground(Integer... integers) {
            PushLogger.i(TAG, "Trying to connect in background...");
            try {
                PushServiceManager.this.loadConfig();
                connection.connect();
                PushLogger.i(TAG, "Connected to Example Push " + getClientPath(PushServiceManager.this));
                PushServiceManager.this.eventBus.post(ConnectionStatus.CONNECTED);
                subscribeIfConnected(PushServiceManager.this);
                republishOfflineMessages(PushServiceManager.this);
            } catch (Exception e) {
                PushLogger.i(TAG, "Connect Exception: " + e.toString());
                if (e.toString().contains("SocketTimeoutException")) {
                    PushLogger.i(TAG, "Send timeout event to State Machine: " + e.getMessage());
                    PushServiceManager.this.eventBus.post(InternalEvent.SOCKET_TIMEOUT);
                } else if (e.toString().contains("ECONNREFUSED")) {
                    PushLogger.d(TAG, "Connection refused: " + e.toString());
                    PushServiceManager.this.eventBus.post(InternalEvent.CONNECTION_REFUSED);
                } else {
                    PushServiceManager.this.eventBus.post(InternalEvent.CONNECTION_ERROR);
                }
                // IllegalStateException comes from missing ids in getClientPath, which a retry
                // would not change. So only other failures, and only while online, schedule a
                // backoff reconnect.
                if (isNetworkConnected(PushServiceManager.this) && !(e instanceof IllegalStateException)) {
                    PushServiceManager.this.scheduleReconnect();
                }
            }
            connection.setConnecting(false);
            return 0;
        }
    }
}
