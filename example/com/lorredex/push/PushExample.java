/*
 * Runs the library against a live broker inside a JUnit test. It writes the connection settings to
 * the shared preferences and registers itself on the default bus. It then starts PushService with
 * a null intent, so the service takes its START branch, asks the manager to subscribe each channel
 * and sleeps while messages arrive. Every -D property has a default, so with none set it connects
 * to localhost:1883 as app/user and subscribes news.
 */
package com.lorredex.push;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PushPreferences;

// The start: Robolectric is the Android host here. The example does the app's part (the settings, from -D
// properties, and the channels to subscribe) and the host's (creating and starting PushService), prints what
// reaches the bus and shuts down after push.seconds.
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    /**
     * The bus picks an onEvent method by the posted object's type, so each overload here prints
     * one kind of event.
     */
    public void onEvent(ConnectionStatus status) {
        System.out.println("bus: " + status);
    }

    public void onEvent(PushMessage message) {
        System.out.println("bus: PushMessage on " + message.getChannel() + ": " + message.toJson());
    }

    public void onEvent(DeliveryMessage message) {
        System.out.println("bus: DeliveryMessage for " + message.deliveredId + ": " + message.json);
    }

    public void onEvent(EventMessage message) {
        System.out.println("bus: EventMessage " + message.namespace + "/" + message.name + ": " + message.json);
    }

    @Test
    public void run() throws Exception {
        // commit writes synchronously, so the settings are in place before the service is created
        // and starts connecting.
        PushPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host", System.getProperty("push.host", "localhost"))
                .putString("port", System.getProperty("push.port", ":1883"))
                .putBoolean("useSecure", false)
                .putString("appId", System.getProperty("push.appId", "app"))
                .putString("userId", System.getProperty("push.userId", "user"))
                .putString("username", System.getProperty("push.username", "user"))
                .putString("password", System.getProperty("push.password", "secret"))
                .commit();
        // Registered before the service exists so that the first CONNECTING and CONNECTED posts
        // are printed too.
        PushBus.EventBus.getDefault().register(this);
        PushService service = Robolectric.buildService(PushService.class).create().startCommand(0, 1).get();
        // push.channels is split on commas, so the default subscribes only news.
        for (String channel : System.getProperty("push.channels", "news").split(",")) {
            service.manager.subscribeInternal(channel, false, new Callback<String>() {
                @Override
                public void onSuccess(String topic) {
                    System.out.println("subscribed " + topic);
                }

                @Override
                public void onFailure(Throwable e) {
                    System.out.println("subscribe failed: " + e);
                }
            });
        }
        // push.seconds is in seconds: the default 30 sleeps 30000 ms, keeping the test thread
        // alive while messages come in on other threads.
        Thread.sleep(Long.parseLong(System.getProperty("push.seconds", "30")) * 1000);
        service.manager.shutdown();
    }
}
