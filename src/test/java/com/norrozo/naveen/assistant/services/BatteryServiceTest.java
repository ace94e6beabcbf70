/*
 * Starts BatteryService under Robolectric with alert settings already in the Battery preferences,
 * feeds it battery broadcasts and checks which sentences its TextToSpeech spoke. Each test commits
 * its preference before startService, so the service finds the setting when it starts. send posts
 * a sticky ACTION_BATTERY_CHANGED with level, temperature and plugged extras, then idles so the
 * service handles it before the next step.
 */
package com.norrozo.naveen.assistant.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norrozo.naveen.assistant.Pages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences("Battery", 0);
    ServiceController<BatteryService> controller;
    BatteryService service;

    void startService() {
        // create then startCommand with flags 0 and start id 1, as the system does when it starts
        // the service.
        controller = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    void send(int level, int temperature, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("temperature", temperature).putExtra("plugged", plugged));
        Pages.idle();
    }

    List<String> spoken() {
        // The shadow records every utterance in order, so both repeats and silences show in the
        // list.
        return shadowOf(service.textToSpeech).getSpokenTextList();
    }

    @Test
    public void lowBatteryIsSpokenAtTheThresholdThenOnePercentLower() {
        prefs.edit().putInt("seek", 20).commit();
        startService();
        send(21, 300, 0);
        // With seek 20, the 21 is silent and the first 20 speaks. A repeated 20 stays silent, 19
        // speaks again, and plugging in at 50 lets the next 20 speak once more.
        send(20, 300, 0);
        send(20, 300, 0);
        send(19, 300, 0);
        send(50, 300, 1);
        send(20, 300, 0);
        assertEquals(Arrays.asList(
                "Your Battery percentage is 20 so plug in charging",
                "Your Battery percentage is 19 so plug in charging",
                "Your Battery percentage is 20 so plug in charging"), spoken());
    }

    @Test
    public void fullChargeIsSpokenOnlyAtHundredOnPower() {
        prefs.edit().putBoolean("status", true).commit();
        startService();
        send(99, 300, 1);
        // A level of 100 while unplugged stays silent; only 100 with plugged 1 speaks.
        send(100, 300, 0);
        send(100, 300, 1);
        assertEquals(Arrays.asList("Your Battery is fully charged so plug out charging"), spoken());
    }

    @Test
    public void fullChargeIsSilentUntilItsAlertIsSet() {
        prefs.edit().putInt("seek", 20).commit();
        startService();
        send(100, 300, 1);
        assertEquals(Arrays.asList(), spoken());
    }

    @Test
    public void overheatingIsSpokenAtTheLimitInCelsius() {
        prefs.edit().putInt("heatseek", 45).commit();
        startService();
        // Temperature comes in tenths of a degree Celsius: 449 is 44.9, below the limit of 45, and
        // stays silent, while 450 is exactly 45.0 and speaks.
        send(60, 449, 0);
        send(60, 450, 0);
        assertEquals(Arrays.asList("Your Battery is overheating"), spoken());

        // A second start keeps one receiver, and the stopped service hears no more.
        controller.startCommand(0, 2);
        send(60, 455, 0);
        controller.destroy();
        send(60, 460, 0);
        // 455 adds one utterance after the restart and 460 adds none after destroy, giving 2.
        assertEquals(2, spoken().size());
    }
}
