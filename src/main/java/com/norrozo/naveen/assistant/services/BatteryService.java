/*
 * Watches battery broadcasts and speaks alerts through text-to-speech. onCreate loads the
 * thresholds from the "Battery" preferences and starts the speech engine, onStart registers a
 * receiver for battery changes, and onDestroy unregisters it and shuts the engine down. The
 * receiver reads and updates batteryLevel, which counts down as the unplugged battery drains.
 */
package com.norrozo.naveen.assistant.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;

import java.util.Locale;

public class BatteryService extends Service {

    SharedPreferences prefs;
    boolean chargeAlertEnabled, heatAlertEnabled;
    /**
     * batteryLevel holds the next unplugged percentage that triggers a spoken low-battery alert.
     */
    int batteryLevel, heatThreshold,counter=1;

    TextToSpeech textToSpeech;
    BatteryBroadcast batteryBroadcast;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("Battery", Context.MODE_PRIVATE);
        batteryLevel = prefs.getInt("seek", 0);
        chargeAlertEnabled = prefs.getBoolean("status", false);
        heatThreshold = prefs.getInt("heatseek", 0);
        heatAlertEnabled = heatThreshold != 0;

        // The engine initialises asynchronously, so the language is set in the callback rather
        // than here.
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                textToSpeech.setLanguage(Locale.ENGLISH);
            }
        });
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // One receiver serves every start of this service; onDestroy unregisters it.
        if (batteryBroadcast == null) {
            batteryBroadcast = new BatteryBroadcast();
            registerReceiver(batteryBroadcast, intentFilter);
        }

    }

    @Override
    public void onDestroy() {
        if (batteryBroadcast != null) unregisterReceiver(batteryBroadcast);
        textToSpeech.shutdown();
        super.onDestroy();
    }

    public class BatteryBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra("level", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            float temp = intent.getIntExtra("temperature", -1);
            // Battery temperature arrives in tenths of a degree Celsius
            temp = (float) (Math.round(temp * 100.0) / 1000.0);
            // A threshold of 0 disables the heat alert.
            if (heatThreshold > 0 && heatThreshold <= temp) {
                textToSpeech.speak("Your Battery is overheating", TextToSpeech.QUEUE_FLUSH, null);
            }

            if (chargeAlertEnabled && level == 100 && plugged != 0) {
                batteryLevel = prefs.getInt("seek", 0);
                textToSpeech.speak("Your Battery is fully charged so plug out charging", TextToSpeech.QUEUE_FLUSH, null);
            } else if (plugged != 0) {
                batteryLevel = prefs.getInt("seek", 0);
            } else {
                // With a saved level of 20, the alert sounds at 20%, then the decrement below
                // moves the trigger to 19%, so it repeats once per percent as the battery keeps
                // draining.
                if (batteryLevel == level) {
                    textToSpeech.speak("Your Battery percentage is " + level + " so plug in charging", TextToSpeech.QUEUE_FLUSH, null);

                    batteryLevel--;
                }

            }

        }
    }

}
