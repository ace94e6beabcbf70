/*
 * Runs the Battery page under a sticky battery broadcast and checks its arc, the receiver being
 * removed with the view, and the three alert boxes. For each box the tests check the preference
 * written, the toast and label shown, and when BatteryService is started or stopped.
 */
package com.norrozo.naveen.assistant.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.norrozo.naveen.assistant.Pages;
import com.norrozo.naveen.assistant.R;
import com.norrozo.naveen.assistant.services.BatteryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The page keeps its alert settings in the "Battery" preferences under "seek", "heatseek" and
     * "status".
     */
    SharedPreferences prefs = app.getSharedPreferences("Battery", 0);
    Pages pages;
    Battery battery;

    @Before
    public void setUp() {
        // The broadcast is sticky, so the page reads level 57 and 31.2 degrees as soon as it
        // registers its receiver.
        sendBattery(57, 312);
    }

    @After
    public void tearDown() {
        pages.close();
    }

    void start() {
        pages = new Pages();
        battery = pages.show(2);
    }

    void sendBattery(int level, int temperature) {
        // Temperature is sent in tenths of a degree: 312 is shown as 31.2°c and 405 as 40.5°c.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("temperature", temperature).putExtra("plugged", 0));
        Pages.idle();
    }

    /** Checks the box, which opens the picker, and taps the choice with that id. */
    void pick(CheckBox box, int choice) {
        // Checking the box opens the picker dialog; tapping a choice must close it.
        box.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(choice).performClick();
        Pages.idle();
        assertFalse(dialog.isShowing());
    }

    void assertServiceStarted() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
    }

    /** How many stops of the service were asked for since the last call. */
    int stops() {
        int n = 0;
        while (shadowOf(app).getNextStoppedService() != null) n++;
        return n;
    }

    @Test
    public void arcShowsLevelAndTemperatureAndFollowsBroadcasts() {
        start();
        assertEquals(57, battery.arc_progress.getProgress());
        assertEquals("31.2°c", battery.arc_progress.getBottomText());
        sendBattery(60, 405);
        assertEquals(60, battery.arc_progress.getProgress());
        assertEquals("40.5°c", battery.arc_progress.getBottomText());

        // The page's receiver goes with its view.
        pages.close();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // No receiver of the page's BatteryBroadcast type may stay registered after the pages
            // are destroyed.
            assertFalse(receiver.getBroadcastReceiver() instanceof Battery.BatteryBroadcast);
        }
    }

    @Test
    public void lowBatteryAlertIsPickedCancelledAndTurnedOff() {
        start();
        pick(battery.lowBat, R.id.p20);
        assertEquals(20, prefs.getInt("seek", 0));
        assertServiceStarted();
        assertTrue(battery.lowBat.isChecked());
        assertEquals("Notify when battery is low  (Now at: 20%)", battery.lowBat.getText().toString());
        assertEquals("Low Battery alert is set at 20%", ShadowToast.getTextOfLatestToast());

        // Both queues are emptied so that the checks below count only what the next click causes.
        shadowOf(app).clearStartedServices();
        stops();
        // Unchecking the box writes 0 to "seek" and asks for exactly one stop, as no other alert
        // is on.
        battery.lowBat.performClick();
        assertEquals(0, prefs.getInt("seek", -1));
        assertEquals(1, stops());

        // Cancel in the picker leaves the box unchecked, keeps "seek" at 0 and starts no service.
        pick(battery.lowBat, R.id.cancel);
        assertFalse(battery.lowBat.isChecked());
        assertEquals(0, prefs.getInt("seek", -1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void heatAlertIsPickedCancelledAndTurnedOff() {
        start();
        pick(battery.heatBat, R.id.t44);
        assertEquals(44, prefs.getInt("heatseek", 0));
        assertServiceStarted();
        assertEquals("Notify when battery is overheating  (Now at: 44°c)", battery.heatBat.getText().toString());
        assertEquals("Battery heating alert is set at 44°c", ShadowToast.getTextOfLatestToast());

        battery.heatBat.performClick();
        assertEquals(0, prefs.getInt("heatseek", -1));
        assertFalse(battery.heatBat.isChecked());

        pick(battery.heatBat, R.id.cancel);
        assertFalse(battery.heatBat.isChecked());
    }

    @Test
    public void fullChargeAlertStopsTheServiceOnlyWhenNoAlertIsLeft() {
        start();
        battery.fullBat.performClick();
        assertTrue(prefs.getBoolean("status", false));
        assertServiceStarted();

        // A 5% low-battery alert is set so that one alert is still on when the full-charge box is
        // unchecked.
        pick(battery.lowBat, R.id.p5);
        stops();
        battery.fullBat.performClick();
        assertFalse(prefs.getBoolean("status", true));
        // Turning off the full-charge alert stops nothing while the low-battery alert remains.
        assertEquals(0, stops());

        battery.lowBat.performClick();
        // Turning off the last alert leads to exactly one stop.
        assertEquals(1, stops());
    }

    @Test
    public void reopeningWithOnlyTheHeatAlertKeepsTheServiceRunning() {
        // A saved heat alert of 40 degrees makes the page open with only that box checked and ask
        // for no stop.
        prefs.edit().putInt("heatseek", 40).commit();
        start();
        assertTrue(battery.heatBat.isChecked());
        assertFalse(battery.lowBat.isChecked());
        assertEquals(0, stops());
    }
}
