/*
 * Feeds set memory figures to the shadowed ActivityManager and checks the RAM page's arc. The arc
 * is read when the page is shown and again on each tick, the ticks stop while the app is stopped
 * and start again on resume. A boost test checks that every app but the home launcher is killed
 * and the freed memory is toasted.
 */
package com.norrozo.naveen.assistant.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.norrozo.naveen.assistant.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RamTest {

    Context app = RuntimeEnvironment.getApplication();
    ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    Pages pages;

    @After
    public void tearDown() {
        pages.close();
    }

    void setMemory(long availableMb, long totalMb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // The page reads bytes and shows MB, so figures are given in MB and scaled by 1048576.
        memory.availMem = availableMb * 1048576;
        memory.totalMem = totalMb * 1048576;
        shadowOf(activityManager).setMemoryInfo(memory);
    }

    @Test
    public void arcShowsTheFreeShareOnceShownAndEachSecondAfter() throws Exception {
        setMemory(1500, 3000);
        pages = new Pages();
        final RAM ram = pages.show(1);
        assertEquals("1500/3000MB", ram.arc_progress.getBottomText());
        // 1500 of 3000 MB free is 50 percent.
        assertEquals(50, ram.arc_progress.getProgress());

        setMemory(600, 3000);
        // Without any action on the page, a later tick must pick up the new 600 MB figure; 600 of
        // 3000 is 20 percent.
        Pages.waitUntil(() -> "600/3000MB".equals(ram.arc_progress.getBottomText()));
        assertEquals(20, ram.arc_progress.getProgress());

        // Leaving the app stops the ticks; coming back to the page starts them again.
        pages.controller.pause().stop();
        setMemory(900, 3000);
        pages.controller.start().resume();
        // After resume the ticks run again and follow each new figure.
        Pages.waitUntil(() -> "900/3000MB".equals(ram.arc_progress.getBottomText()));
        setMemory(300, 3000);
        Pages.waitUntil(() -> "300/3000MB".equals(ram.arc_progress.getBottomText()));
    }

    @Test
    public void boostKillsEveryAppButTheLauncherAndToastsTheMemoryFreed() throws Exception {
        Pages.install("org.example.notes", "Notes", 0, null);
        // This package is made the home launcher through the resolve info added below, so the
        // boost must spare it.
        Pages.install("zz.launcher", "Launcher", 0, null);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "zz.launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        setMemory(900, 3000);
        pages = new Pages();
        final RAM ram = pages.show(1);

        // Raising free memory from 900 to 1150 MB before the boost makes the toast report the 250
        // MB difference.
        setMemory(1150, 3000);
        ram.boostRam.performClick();
        // A tick reads the new figure before the boost's toast reaches the main thread.
        for (int i = 0; i < 500 && ram.available != 1150; i++) Thread.sleep(10);
        Pages.waitUntil(() -> "250MB of RAM cleaned".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1150/3000MB", ram.arc_progress.getBottomText());
        // 1150 * 100 / 3000 is 38.33, shown as 38.
        assertEquals(38, ram.arc_progress.getProgress());
        // The launcher is listed last, so the last app killed is the one listed before it.
        assertEquals("org.example.notes", shadowOf(activityManager).getBackgroundPackage());
    }
}
