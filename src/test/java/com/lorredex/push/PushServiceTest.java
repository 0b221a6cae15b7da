/*
 * Each test starts PushService under Robolectric against a real MQTT broker at localhost:1883. It
 * checks what the service posts on the bus, publishes to the broker or leaves in preferences,
 * alarms and broadcasts. setUp resets every static the library keeps, registers the test on a
 * fresh bus and writes settings for appId app and user u1. A second MqttClient, server, publishes
 * to and listens on the topics the service uses. Helpers wait up to ten seconds on queues filled
 * by bus events, callbacks and server messages, so results are read in the order they arrive.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.EventPayload;
import unnamed.InternalEvent;
import unnamed.PushPreferences;

// PushService as Android starts it, against the broker from stubs/; a second MQTT client plays the server.
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    static final String BROKER = "tcp://localhost:1883";
    /**
     * Every bus post lands here through onEvent(Object), since the bus also delivers an event to
     * handlers for its supertypes.
     */
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Callback results from recorder, successes and Throwables alike, in arrival order.
     */
    final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    /**
     * Topic and payload pairs received by the server client.
     */
    final BlockingQueue<String[]> serverInbox = new LinkedBlockingQueue<>();
    Application app;
    ServiceController<PushService> controller;
    PushServiceManager manager;
    MqttClient server;

    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // The library keeps these in statics, so each test clears them; otherwise a manager,
        // connection or duplicate-id history from the previous test would carry over.
        PushServiceManager.instance = null;
        PushServiceManager.connection = null;
        PushServiceManager.screenOn = true;
        PushServiceManager.processedIds = new BoundedCollection<>(200);
        AdpPushClient.instance = null;
        // A new bus drops subscribers left over from earlier tests, including pending requests
        // that never saw CONNECTED.
        PushBus.EventBus.defaultInstance = new PushBus.EventBus();
        PushBus.EventBus.getDefault().register(this);
        app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so the settings can be read before any service starts; the port
        // is stored with its leading colon.
        settings().putString("host", "localhost").putString("port", ":1883").putBoolean("useSecure", false)
                .putString("appId", "app").putString("userId", "u1").putString("username", "u1").putString("password", "secret").commit();
        // A random client id keeps the server client from taking over another connection that uses
        // the same id.
        server = new MqttClient(BROKER, "server-" + UUID.randomUUID(), new MemoryPersistence());
        server.connect();
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test never created the service.
        if (manager != null) {
            manager.shutdown();
        }
        server.disconnect();
        server.close();
    }

    android.content.SharedPreferences.Editor settings() {
        return PushPreferences.getSharedPreferences(app).edit();
    }

    /**
     * Runs only onCreate; connecting waits for a start command.
     */
    void create() {
        controller = Robolectric.buildService(PushService.class).create();
        manager = controller.get().manager;
    }

    /**
     * Sends a start command with no intent, which takes the START branch, then waits for
     * CONNECTED.
     */
    void connect() throws Exception {
        if (controller == null) {
            create();
        }
        controller.startCommand(0, 1);
        await(ConnectionStatus.CONNECTED);
    }

    /**
     * The per-installation topic, for example app/app/user/u1/ followed by the installation UUID.
     */
    String installationTopic() {
        return "app/app/user/u1/" + AdpPushClient.get().getInstallationId();
    }

    <T> Callback<T> recorder() {
        return new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                results.add(result);
            }

            @Override
            public void onFailure(Throwable e) {
                results.add(e);
            }
        };
    }

    Object result() throws InterruptedException {
        // poll returns null after ten seconds, and the assert then fails the test.
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    <T> T next(Class<T> type, Predicate<T> test, long millis) throws InterruptedException {
        // Events that do not match are taken off the queue and lost, so a later await cannot find
        // an event that an earlier call skipped; tests therefore await events in the order they
        // are posted. Once the deadline passes, the poll timeout is zero or negative and poll
        // returns at once.
        long end = System.currentTimeMillis() + millis;
        for (Object event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (type.isInstance(event) && test.test(type.cast(event))) {
                return type.cast(event);
            }
        }
        return null;
    }

    <T> T await(Class<T> type, Predicate<T> test) throws InterruptedException {
        T event = next(type, test, 10000);
        assertNotNull("no " + type.getSimpleName() + " on the bus", event);
        return event;
    }

    void await(Object event) throws InterruptedException {
        // Matches by equals, which for an enum constant such as CONNECTED means that exact
        // constant.
        await(Object.class, event::equals);
    }

    PushMessage awaitMessage() throws InterruptedException {
        return await(PushMessage.class, m -> true);
    }

    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 100 ms apart, so about ten seconds pass before the final assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    void serverPublish(String topic, String payload) throws Exception {
        // Sent at QoS 1 and not retained, so only a client that is already subscribed receives it.
        server.publish(topic, payload.getBytes(), 1, false);
    }

    String serverReceived(String topic) throws Exception {
        // Messages on other topics are discarded while searching.
        for (String[] message; (message = serverInbox.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (message[0].equals(topic)) {
                return message[1];
            }
        }
        throw new AssertionError("nothing on " + topic);
    }

    void serverSubscribe(String topic) throws Exception {
        // A wildcard such as app/app/publish/# lets one subscription catch every publish topic.
        server.subscribe(topic, 1, (t, m) -> serverInbox.add(new String[]{t, new String(m.getPayload())}));
    }

    void subscribe(String channel) throws Exception {
        manager.subscribeInternal(channel, false, recorder());
        // Blocks until the subscribe callback reports, whether success or failure.
        result();
    }

    ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(manager.alarmManager).getScheduledAlarms()) {
            // Alarms are told apart by the action of the intent they would deliver.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    // As Android does when the alarm goes off
    void fire(ScheduledAlarm alarm) {
        // Delivers the alarm's saved intent straight to onStartCommand, with start id 2.
        controller.get().onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
    }

    void setNetwork(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    NetworkInfo wifi() {
        // A connected wifi network for the shadow ConnectivityManager to report as active.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the receivers the broadcast reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startConnectsAndSetsKeepAlive() throws Exception {
        create();
        // The static connection is cleared, so the start command has to work without the one
        // onCreate made.
        PushServiceManager.connection = null;
        controller.startCommand(0, 1);
        await(ConnectionStatus.CONNECTING);
        await(ConnectionStatus.CONNECTED);
        assertEquals(ConnectionStatus.CONNECTED, manager.getStatus());
        ScheduledAlarm keepAlive = alarm("KEEP_ALIVE");
        assertEquals(PushService.class.getName(), shadowOf(keepAlive.operation).getSavedIntent().getComponent().getClassName());
        // The keep-alive alarm is due 180000 ms after now, the 180 second default interval.
        assertEquals(180000, keepAlive.triggerAtTime - SystemClock.elapsedRealtime());
    }

    @Test
    public void connectErrors() throws Exception {
        // Without userId the connect fails with CONNECTION_ERROR and a log line, and no reconnect
        // is scheduled.
        settings().remove("userId").commit();
        create();
        controller.startCommand(0, 1);
        await(InternalEvent.CONNECTION_ERROR);
        assertTrue(ShadowLog.getLogsForTag(PushServiceManager.TAG).stream().anyMatch(log -> log.msg.contains("userId not set")));
        assertNull(alarm("RECONNECT"));

        // Port :1 refuses connections, a failure that does schedule a reconnect, first with a
        // delay of 4000 ms.
        settings().putString("userId", "u1").putString("port", ":1").commit();
        manager.startConnection();
        await(InternalEvent.CONNECTION_ERROR);
        waitUntil(() -> alarm("RECONNECT") != null);
        assertEquals(4000, manager.reconnectDelay);
        fire(alarm("RECONNECT"));
        await(ServiceCommand.RECONNECT);
        await(ConnectionStatus.CONNECTING);
        await(InternalEvent.CONNECTION_ERROR);
        // The retry fails again and the delay doubles to 8000. From 100000, doubling would pass
        // 120000, and the test expects the delay to be capped there.
        waitUntil(() -> manager.reconnectDelay == 8000);
        manager.reconnectDelay = 100000;
        manager.scheduleReconnect();
        assertEquals(120000, manager.reconnectDelay);
    }

    @Test
    public void subscribesAllOnConnect() throws Exception {
        // A stored channel path, the installation topic and, with deliveryTopic set, the delivery
        // topic are all subscribed on connect, after which the dirty flag is cleared.
        PushPreferences.addTopic(app, "public/news");
        settings().putBoolean("deliveryTopic", true).commit();
        connect();
        waitUntil(() -> !PushPreferences.isSubscriptionDirty(app));
        serverPublish("app/app/user/public/news", "{\"id\":\"a1\"}");
        serverPublish(installationTopic(), "{\"id\":\"a2\"}");
        serverPublish("app/app/delivery/u1/a1", "{}");
        assertEquals("a1", awaitMessage().getId());
        assertEquals("a2", awaitMessage().getId());
        assertEquals("a1", await(DeliveryMessage.class, m -> true).deliveredId);
    }

    @Test
    public void subscribesChannels() throws Exception {
        create();
        // Requested before connecting, so its result arrives only after connect; private/x maps to
        // the user's own path u1/x.
        manager.subscribeInternal("private/x", false, recorder());
        connect();
        assertEquals("app/app/user/u1/x", result());
        // A bare channel name maps to public/news.
        manager.subscribeInternal("news", false, recorder());
        assertEquals("app/app/user/public/news", result());
        assertTrue(PushPreferences.getTopics(app).containsAll(List.of("u1/x", "public/news")));
        serverPublish("app/app/user/public/news", "{\"id\":\"n1\"}");
        assertEquals("public/news", awaitMessage().getChannel());
        // A name with three path segments is rejected at once with an exception rather than
        // through the callback.
        assertThrows(IllegalArgumentException.class, () -> manager.subscribeInternal("a/b/c", false, recorder()));
    }

    @Test
    public void subscribesEvents() throws Exception {
        create();
        // An event subscribe made before connecting completes on connect with topic
        // app/app/event/ns/ping.
        manager.subscribeEvent("ns", "ping", false, recorder());
        connect();
        assertEquals("app/app/event/ns/ping", result());
        serverPublish("app/app/event/ns/ping", "{\"n\":1}");
        EventMessage event = await(EventMessage.class, m -> true);
        assertEquals("ns/ping {\"n\":1}", event.namespace + "/" + event.name + " " + event.json);
    }

    @Test
    public void publishes() throws Exception {
        serverSubscribe("app/app/publish/#");
        create();
        PushMessage held = new PushMessage();
        held.setBody("held");
        held.setChannel("news");
        // While disconnected, three things happen. The PushMessage publish is held. The track
        // publish is posted as an EventPayload whose data.eventName is login. The clientEvent
        // publish is posted as NeedToSendWithFallbackRequest.
        manager.publish(held, recorder());
        manager.publishInternal("app/app/track/login", "{}", false, false, recorder());
        EventPayload track = await(EventPayload.class, p -> p.event == InternalEvent.NotConnectedToPushTrackEvent);
        assertEquals("login", track.data.getJSONObject("data").getString("eventName"));
        manager.publishInternal("app/app/event/clientEvent/x", "{}", false, false, recorder());
        await(InternalEvent.NeedToSendWithFallbackRequest);

        connect();
        assertEquals("held", new JSONObject(serverReceived("app/app/publish/public/news")).getString("body"));
        // All three requests report true once connected.
        for (int i = 0; i < 3; i++) {
            assertEquals(true, result());
        }
        PushMessage message = new PushMessage();
        message.setBody("now");
        message.setChannel("news");
        message.setUser("u2");
        manager.publish(message, recorder());
        // A message with a user goes to that user's path; the published text equals toJson, and a
        // PublishDelivered payload carrying its body follows.
        assertEquals(message.toJson(), serverReceived("app/app/publish/u2/news"));
        assertEquals(true, result());
        await(EventPayload.class, p -> p.event == InternalEvent.PublishDelivered && "now".equals(p.data.optString("body")));
    }

    @Test
    public void failedOfflinePublishIsSentOnNextConnect() throws Exception {
        serverSubscribe("app/app/publish/#");
        connect();
        // The offline cache set appears only after connecting, so the test waits for it before
        // counting entries.
        waitUntil(() -> PushPreferences.getSharedPreferences(app).getStringSet("offlineCache", null) != null);
        PushMqttClient connected = PushServiceManager.connection.client;
        // A client that claims to be connected but never was makes the publish fail, so the
        // offline flag sends the message to the cache.
        PushServiceManager.connection.client = new PushMqttClient(BROKER, "never-connected", null) {
            @Override
            public boolean isConnected() {
                return true;
            }
        };
        manager.publishWithCallback("app/app/publish/public/news", "{\"body\":\"later\"}", true, false, recorder());
        assertTrue(result() instanceof Exception);
        assertEquals(1, PushPreferences.getSharedPreferences(app).getStringSet("offlineCache", null).size());

        PushServiceManager.connection.client = connected;
        // Disconnecting the real client and reconnecting sends the cached message and empties the
        // cache.
        PushServiceManager.connection.disconnectExistingClient();
        manager.reconnect();
        assertEquals("{\"body\":\"later\"}", serverReceived("app/app/publish/public/news"));
        assertTrue(PushPreferences.getSharedPreferences(app).getStringSet("offlineCache", null).isEmpty());
    }

    @Test
    public void receivesAndDispatches() throws Exception {
        connect();
        subscribe("news");
        // With notify true, the message is posted on the bus, broadcast and shown as a
        // notification.
        serverPublish("app/app/user/public/news", "{\"id\":\"m1\",\"body\":\"hello\",\"notify\":true}");
        assertEquals("hello", awaitMessage().getBody());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.lorredex.push.client.MSGRECVD", broadcast.getAction());
        // The broadcast carries the app's package name as a category, and the channel path and raw
        // payload as extras.
        assertTrue(broadcast.hasCategory(app.getPackageName()));
        assertEquals("public/news", broadcast.getStringExtra("com.lorredex.push.client.MSGRECVD_TOPIC"));
        assertEquals("{\"id\":\"m1\",\"body\":\"hello\",\"notify\":true}", broadcast.getStringExtra("com.lorredex.push.client.MSGRECVD_MSGBODY"));
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("hello", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dropsDuplicatesExpiredAndHeldInAppMessages() throws Exception {
        connect();
        subscribe("news");
        // Of these six, the second m2 is a duplicate, e1 has expired, i1 is in-app and is held
        // rather than posted, and the non-JSON payload is posted as a message whose body starts
        // with error:. The bus therefore sees m2, the error message and m3, in that order.
        serverPublish("app/app/user/public/news", "{\"id\":\"m2\"}");
        serverPublish("app/app/user/public/news", "{\"id\":\"m2\"}");
        serverPublish("app/app/user/public/news", "{\"id\":\"e1\",\"expireAt\":1}");
        serverPublish("app/app/user/public/news", "{\"id\":\"i1\",\"inApp\":true}");
        serverPublish("app/app/user/public/news", "not json");
        serverPublish("app/app/user/public/news", "{\"id\":\"m3\"}");
        assertEquals("m2", awaitMessage().getId());
        assertTrue(awaitMessage().getBody().startsWith("error: "));
        assertEquals("m3", awaitMessage().getId());
        // Each held entry is the topic, a fixed separator string and the raw payload.
        assertEquals(List.of("app/app/user/public/news_BAHDRPA_{\"id\":\"i1\",\"inApp\":true}"), List.copyOf(manager.pendingInAppMessages));
    }

    @Test
    public void runsCommands() throws Exception {
        serverSubscribe("app/app/publish/#");
        connect();
        subscribe("news");
        // A command in data is run rather than shown: echo u2 hi publishes hi to u2/default, and
        // set-ka-data sets the mobile keep-alive interval, with 0 returning it to 180.
        serverPublish("app/app/user/public/news", "{\"id\":\"c1\",\"data\":{\"chabokCmd\":\"echo u2 hi\"}}");
        assertEquals("hi", new JSONObject(serverReceived("app/app/publish/u2/default")).getString("body"));
        serverPublish("app/app/user/public/news", "{\"id\":\"c2\",\"data\":{\"chabokCmd\":\"set-ka-data 30\"}}");
        waitUntil(() -> manager.getKeepAliveInterval() == 30);
        serverPublish("app/app/user/public/news", "{\"id\":\"c3\",\"data\":{\"chabokCmd\":\"set-ka-data 0\"}}");
        waitUntil(() -> manager.getKeepAliveInterval() == 180);
    }

    @Test
    public void keepAliveAlarmPingsAndReschedules() throws Exception {
        connect();
        ScheduledAlarm first = alarm("KEEP_ALIVE");
        // Connecting takes the wifi lock.
        assertTrue(manager.wifiLock.isHeld());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        fire(first);
        await(ServiceCommand.KEEP_ALIVE);
        // Fired 10 s after the first alarm was set, the keep-alive is rescheduled one interval
        // from the new now, so 10000 ms later than before.
        waitUntil(() -> alarm("KEEP_ALIVE") != null && alarm("KEEP_ALIVE").triggerAtTime == first.triggerAtTime + 10000);
        assertEquals(ConnectionStatus.CONNECTED, manager.getStatus());
        android.net.wifi.WifiManager.WifiLock lock = manager.wifiLock;
        // Cancelling releases the lock and removes the alarm.
        manager.cancelKeepAlive();
        assertFalse(lock.isHeld());
        assertNull(alarm("KEEP_ALIVE"));
    }

    @Test
    public void keepAliveIntervalFollowsNetworkAndOverride() throws Exception {
        create();
        // 180 is the default, and ka-data replaces it when not on wifi; wifi defaults to 300, and
        // ka-wifi replaces that.
        assertEquals(180, manager.getKeepAliveInterval());
        settings().putInt("ka-data", 30).commit();
        assertEquals(30, manager.getKeepAliveInterval());
        setNetwork(wifi());
        assertEquals(300, manager.getKeepAliveInterval());
        settings().putInt("ka-wifi", 60).commit();
        assertEquals(60, manager.getKeepAliveInterval());
    }

    @Test
    public void reconnectsWhenConnectionIsLost() throws Exception {
        connect();
        String clientId = "app/u1/" + AdpPushClient.get().getInstallationId();
        // MQTT lets only one client hold a client id, so an intruder using the service's id makes
        // the broker drop the service's connection.
        MqttClient intruder = new MqttClient(BROKER, clientId, new MemoryPersistence());
        intruder.connect();
        await(ConnectionStatus.DISCONNECTED);
        await(ConnectionStatus.CONNECTING);
        await(ConnectionStatus.CONNECTED);
        intruder.close(true);

        // With the screen off, the lost connection is not retried within 1.5 s, and both the wifi
        // lock and the keep-alive alarm are cleared.
        PushServiceManager.screenOn = false;
        intruder = new MqttClient(BROKER, clientId, new MemoryPersistence());
        intruder.connect();
        await(ConnectionStatus.DISCONNECTED);
        assertNull(next(ConnectionStatus.class, s -> true, 1500));
        assertNull(manager.wifiLock);
        assertNull(alarm("KEEP_ALIVE"));
        intruder.disconnect();
        intruder.close();
    }

    @Test
    public void followsNetworkAndScreen() throws Exception {
        setNetwork(null);
        create();
        controller.startCommand(0, 1);
        // With no network the start leaves the status DISCONNECTED; the connectivity broadcast
        // after wifi appears makes the service connect.
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getStatus());
        setNetwork(wifi());
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        await(ConnectionStatus.CONNECTED);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(PushServiceManager.screenOn);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(PushServiceManager.screenOn);
    }

    @Test
    public void resubscribesWhenDeviceIdChanges() throws Exception {
        connect();
        waitUntil(() -> !PushPreferences.isSubscriptionDirty(app));
        // Retained, so the broker hands it to whoever subscribes later; it arrives only because
        // DEVICE_ID_CHANGED resubscribes every stored path, the new one included.
        server.publish("app/app/user/public/late", "{\"id\":\"l1\"}".getBytes(), 1, true);
        PushPreferences.addTopic(app, "public/late");
        manager.eventBus.post(DeviceEvents.DEVICE_ID_CHANGED);
        assertEquals("l1", awaitMessage().getId());
    }

    @Test
    public void bindsAndReportsRunning() throws Exception {
        create();
        // onBind returns the manager's LocalBinder, whose getService gives back the manager.
        PushServiceManager.LocalBinder<?> binder = (PushServiceManager.LocalBinder<?>) controller.get().onBind(new Intent());
        assertSame(manager, binder.getService());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PushService.class);
        // isRunning is expected to find the service among ActivityManager's running services.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        assertTrue(PushServiceManager.isRunning(app));
    }

    @Test
    public void shutsDown() throws Exception {
        connect();
        // shutdown stops the service, unregisters every receiver, clears the binder and the bus
        // registration and cancels the alarms, so a later connectivity broadcast changes nothing.
        manager.shutdown();
        await(ConnectionStatus.DISCONNECTED);
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNull(manager.serviceBinder);
        assertFalse(manager.eventBus.isRegistered(manager));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNull(next(ConnectionStatus.class, s -> true, 1000));
        assertEquals(ConnectionStatus.DISCONNECTED, manager.getStatus());
        assertTrue(shadowOf(manager.alarmManager).getScheduledAlarms().isEmpty());

        // Clearing controller makes connect build a new service, which must connect again after a
        // shutdown; the intruder then forces a reconnect, and close(true) tears it down without
        // waiting.
        controller = null;
        connect();
        MqttClient intruder = new MqttClient(BROKER, "app/u1/" + AdpPushClient.get().getInstallationId(), new MemoryPersistence());
        intruder.connect();
        await(ConnectionStatus.CONNECTED);
        intruder.close(true);
    }

    @Test
    public void switchedOffDoesNothing() throws Exception {
        // With disableSdk set, the start command does nothing; with realtime disabled instead,
        // reconnect does nothing either, so no status is ever posted.
        settings().putBoolean("disableSdk", true).commit();
        create();
        controller.startCommand(0, 1);
        settings().putBoolean("disableSdk", false).putBoolean("enableRealtime", false).commit();
        manager.reconnect();
        assertNull(next(ConnectionStatus.class, s -> true, 1000));
        assertFalse(manager.isConnected());
    }
}
