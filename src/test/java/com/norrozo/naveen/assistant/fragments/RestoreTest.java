/*
 * Fills the Optimizer folder with two copies of the app's own APK, an unreadable APK and a text
 * file. It then starts the pages and waits for the Restore page's list. The tests check which
 * files are listed and how picked files are passed to the package installer one after another.
 * They also check that deleting picked files removes them and rescans.
 */
package com.norrozo.naveen.assistant.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    File dir = new File(Environment.getExternalStorageDirectory(), "Optimizer");
    Pages pages;
    Restore restore;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's own installed archive serves as a real APK whose package can be read.
        File archive = new File(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).publicSourceDir);
        dir.mkdirs();
        // b.apk and A.apk hold a real package, junk.apk holds none and notes.txt lacks the .apk
        // ending, so only the first two may be listed.
        Files.copy(archive.toPath(), new File(dir, "b.apk").toPath());
        Files.copy(archive.toPath(), new File(dir, "A.apk").toPath());
        Files.write(new File(dir, "junk.apk").toPath(), "no package".getBytes("UTF-8"));
        Files.copy(archive.toPath(), new File(dir, "notes.txt").toPath());
        pages = new Pages();
        restore = pages.show(4);
        Pages.waitUntil(() -> restore.all.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        pages.close();
    }

    @Test
    public void listsTheReadableApksByFileName() {
        // A.apk comes before b.apk although b.apk was written first, so the list is not in
        // creation order.
        assertEquals("Backup apps :2", restore.appsCount.getText().toString());
        assertEquals("[A.apk, b.apk]", BackupTest.labels(restore.packsUser).toString());
    }

    @Test
    public void restoreHandsEachPickedFileToTheInstallerInTurn() {
        // With nothing picked, restoring only toasts.
        restore.restore.performClick();
        assertEquals("Select at least an app to install", ShadowToast.getTextOfLatestToast());

        restore.all.performClick();
        assertEquals("2", restore.restoreCount.getText().toString());
        restore.restore.performClick();
        ShadowActivity activity = shadowOf(pages.activity);
        // The first picked file goes to the installer as an ACTION_VIEW of the package-archive
        // type, for a result.
        ShadowActivity.IntentForResult first = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, first.intent.getAction());
        assertEquals("application/vnd.android.package-archive", first.intent.getType());
        assertEquals(Uri.fromFile(new File(dir, "A.apk")), first.intent.getData());
        // A result is asked for in this task, where the installer can answer it.
        assertEquals(0, first.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // Each result, OK or cancelled, moves on to the next picked file.
        activity.receiveResult(first.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult second = activity.getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(new File(dir, "b.apk")), second.intent.getData());
        activity.receiveResult(second.intent, Activity.RESULT_CANCELED, null);

        // After the last file no more installers are started, the toast is shown and all picks are
        // cleared.
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals("Selected apps are restored", ShadowToast.getTextOfLatestToast());
        assertEquals("0", restore.restoreCount.getText().toString());
        assertFalse(restore.all.isChecked());
        assertFalse(restore.packsUser.get(0).check);
    }

    @Test
    public void deleteRemovesThePickedFilesAndRescans() throws Exception {
        // With nothing picked, delete only toasts.
        restore.delete.performClick();
        assertEquals("Selected atleast an app to deleted", ShadowToast.getTextOfLatestToast());

        // Position 0 is A.apk, the first in the list.
        Pages.tap(restore.restoreList, 0);
        assertEquals("1", restore.restoreCount.getText().toString());
        restore.delete.performClick();
        assertFalse(new File(dir, "A.apk").exists());
        assertEquals("Selected apps deleted", ShadowToast.getTextOfLatestToast());
        // The rescan runs meanwhile; the grid's list takes its result on the main thread only.
        Thread.sleep(500);
        // The list is emptied at once and filled again only when the rescan's result reaches the
        // main thread.
        assertTrue(restore.packsUser.isEmpty());
        Pages.waitUntil(() -> "Backup apps :1".equals(restore.appsCount.getText().toString()));
        // Only b.apk is left, and the count of picked files is back to 0.
        assertEquals("[b.apk]", BackupTest.labels(restore.packsUser).toString());
        assertEquals("0", restore.restoreCount.getText().toString());
    }
}
