/*
 * Starts MainActivity through Pages and checks the pager's six titled pages, the Storage and RAM
 * arcs' bottom texts, and whether the back key is held by the static canGoback flag.
 */
package com.norrozo.naveen.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.norrozo.naveen.assistant.extras.ArcProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Pages pages;

    @After
    public void tearDown() {
        // canGoback is static and outlives the activity, so it is reset to true here; otherwise a
        // later test would start with back held.
        MainActivity.canGoback = true;
        pages.close();
    }

    @Test
    public void startShowsSixTitledPagesAndSwipesToRam() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // MemoryInfo holds bytes, so 1500 * 1048576 bytes is read back by the RAM page as 1500 MB.
        memory.availMem = 1500L * 1048576;
        memory.totalMem = 3000L * 1048576;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        pages = new Pages();

        ViewPager pager = (ViewPager) pages.activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        String[] titles = new String[6];
        for (int i = 0; i < 6; i++) titles[i] = pager.getAdapter().getPageTitle(i).toString();
        assertEquals("Storage RAM Battery Backup Restore Uninstall", String.join(" ", titles));
        // pages[0] already holds the Storage page because every page is kept alive off screen.
        assertTrue(((ArcProgress) pages.activity.pages[0].getView().findViewById(R.id.arc_progress))
                .getBottomText().endsWith("GB"));

        ArcProgress ram = (ArcProgress) pages.show(1).getView().findViewById(R.id.arc_progress);
        // The RAM arc's text is available over total in MB, here 1500 and 3000.
        assertEquals("1500/3000MB", ram.getBottomText());
    }

    @Test
    public void backIsHeldWhileBackupRuns() {
        pages = new Pages();
        MainActivity.canGoback = false;
        pages.activity.onBackPressed();
        // With the flag cleared the back press is ignored, so the activity is not finishing.
        assertFalse(pages.activity.isFinishing());
        MainActivity.canGoback = true;
        pages.activity.onBackPressed();
        assertTrue(pages.activity.isFinishing());
    }
}
