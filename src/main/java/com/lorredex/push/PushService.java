/*
 * onCreate wires the shared PushServiceManager with the system services, a broker connection, a
 * binder, a network receiver and a screen receiver. It registers the manager on its bus last, once
 * those fields are set. Each start command is posted on the bus as a ServiceCommand and then run,
 * so bus listeners see the command before any status change it causes.
 */
package com.lorredex.push;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.IBinder;

// The service Android starts: wires up PushServiceManager and hands it the alarms it set
public class PushService extends Service {
    public PushServiceManager manager;

    @Override
    public void onCreate() {
        super.onCreate();
        AdpPushClient.init(this);
        manager = PushServiceManager.getInstance(this);
        manager.cleanUp = false;
        manager.alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The connection is stored in a static field that the tasks read, so every service
        // creation replaces it.
        PushServiceManager.connection = manager.new BrokerConnection();
        manager.serviceBinder = manager.new LocalBinder<>(manager);
        manager.networkReceiver = new NetworkConnectionIntentReceiver(manager);
        manager.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // screenOn is true only for ACTION_SCREEN_ON; the filter also passes SCREEN_OFF,
                // which sets it false.
                PushServiceManager.screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
            }
        };
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        getApplicationContext().registerReceiver(manager.receiver, screenFilter);
        manager.eventBus.register(manager);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android restarts a sticky service with a null intent, which falls through to START.
        String action = intent != null ? intent.getAction() : null;
        if ("KEEP_ALIVE".equals(action)) {
            manager.eventBus.post(ServiceCommand.KEEP_ALIVE);
            manager.new KeepAliveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } else if ("RECONNECT".equals(action)) {
            manager.eventBus.post(ServiceCommand.RECONNECT);
            manager.reconnect();
        } else {
            manager.eventBus.post(ServiceCommand.START);
            manager.startConnection();
        }
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return manager.serviceBinder;
    }
}
