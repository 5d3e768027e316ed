package com.rallanix.nanu.utils.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The started service that keeps the app's MQTT connection (NanuMqtt) while the app runs. Its
 * running instance also serves as a Context where no other is at hand.
 */
public class MqttService extends Service {
    private static MqttService instance;

    public static MqttService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                NanuMqtt.connectSync(MqttService.this);
            }
        }).start();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
