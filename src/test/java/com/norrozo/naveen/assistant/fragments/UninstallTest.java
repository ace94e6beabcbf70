/*
 * Drives the uninstall page through the Pages harness. setUp registers three apps with different
 * system flags, opens page 5 and waits until its list shows. Each test picks rows with Pages.tap
 * and presses the uninstall button. It then plays the system's part: answer reads each
 * ACTION_DELETE request that the activity started for a result and sends back a result code.
 * Assertions check the toasts, the selected-count label and the user app lists on this page and on
 * the Backup page.
 */
package com.norrozo.naveen.assistant.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import com.norrozo.naveen.assistant.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UninstallTest {

    Pages pages;
    Uninstall uninstall;
    ShadowActivity activity;

    @Before
    public void setUp() throws Exception {
        // Notes has no flags, Maps is an updated system app and Dialer is a plain system app; the
        // user list asserted later holds Maps and Notes but not Dialer.
        Pages.install("org.example.notes", "Notes", 0, null);
        Pages.install("com.example.maps", "Maps",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, null);
        Pages.install("com.example.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM, null);
        pages = new Pages();
        activity = shadowOf(pages.activity);
        uninstall = pages.show(5);
        // Swiping away and back while the list loads loads it once.
        pages.show(4);
        pages.show(5);
        // Tests start only once the all view is visible, which this setup takes as the list having
        // finished loading.
        Pages.waitUntil(() -> uninstall.all.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        pages.close();
    }

    /** Checks that the next request asks to uninstall that package, and answers it. */
    void answer(String packageName, int result) {
        // Takes the oldest request not yet read; the call returns null once every request has been
        // read, as the first test checks.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, request.intent.getAction());
        assertEquals("package:" + packageName, request.intent.getData().toString());
        activity.receiveResult(request.intent, result, null);
    }

    @Test
    public void uninstallAsksForEachPickedAppThenReloadsBothLists() {
        uninstall.uninstall.performClick();
        assertEquals("Select at least an app to uninstall", ShadowToast.getTextOfLatestToast());
        assertEquals("[Assistant, Maps, Notes]", BackupTest.labels(uninstall.packsUser).toString());

        // Picking Notes then Maps: answer below expects one request for each, in that order.
        Pages.tap(uninstall.uninstallList, 2);
        Pages.tap(uninstall.uninstallList, 1);
        assertEquals("2", uninstall.uninstallCount.getText().toString());
        uninstall.uninstall.performClick();
        // Removes Notes from the package manager before its OK result arrives, so the reload that
        // follows no longer finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("org.example.notes");
        answer("org.example.notes", Activity.RESULT_OK);
        // Maps is cancelled, so it stays in both this page's list and Backup's.
        answer("com.example.maps", Activity.RESULT_CANCELED);

        assertNull(activity.getNextStartedActivityForResult());
        assertEquals("Selected apps are uninstalled", ShadowToast.getTextOfLatestToast());
        assertEquals("0", uninstall.uninstallCount.getText().toString());
        assertEquals("[Assistant, Maps]", BackupTest.labels(uninstall.packsUser).toString());
        Backup backup = pages.page(3);
        assertEquals("[Assistant, Maps]", BackupTest.labels(backup.packsUser).toString());
    }

    @Test
    public void noToastWhenEveryUninstallIsCancelled() {
        Pages.tap(uninstall.uninstallList, 0);
        uninstall.uninstall.performClick();
        // Row 0 is this app's own package, which the lists label Assistant.
        answer(RuntimeEnvironment.getApplication().getPackageName(), Activity.RESULT_CANCELED);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
