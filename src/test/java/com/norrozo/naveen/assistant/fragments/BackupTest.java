/*
 * Installs three apps, starts the pages and waits on the Backup page's list before each test. The
 * tests check the picking rules and the select-all box. They check the copy of picked APKs into
 * the Optimizer folder, with back held while it runs and the Restore page rescanned after it. They
 * also check the toast for a failed copy and that closing the app mid-copy releases the back key.
 */
package com.norrozo.naveen.assistant.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.View;

import com.norrozo.naveen.assistant.MainActivity;
import com.norrozo.naveen.assistant.Pages;
import com.norrozo.naveen.assistant.R;
import com.norrozo.naveen.assistant.extras.AppDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    Context app = RuntimeEnvironment.getApplication();
    File notesApk = new File(app.getCacheDir(), "notes.apk");
    Pages pages;
    Backup backup;

    @Before
    public void setUp() throws Exception {
        try (FileOutputStream out = new FileOutputStream(notesApk)) {
            out.write("notes apk".getBytes("UTF-8"));
        }
        // Notes is a user app with a real APK, Maps an updated system app with no APK path, Dialer
        // a plain system app with none.
        Pages.install("org.example.notes", "Notes", 0, notesApk.getPath());
        Pages.install("com.example.maps", "Maps",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, null);
        Pages.install("com.example.dialer", "Dialer", ApplicationInfo.FLAG_SYSTEM, null);
        pages = new Pages();
        backup = pages.show(3);
        // The select-all box becomes visible once the page has finished loading its list off the
        // main thread.
        Pages.waitUntil(() -> backup.all.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        pages.close();
    }

    static List<String> labels(List<AppDetails> apps) {
        List<String> labels = new ArrayList<>();
        for (AppDetails details : apps) labels.add(details.label);
        return labels;
    }

    @Test
    public void listsUserAndUpdatedSystemAppsByLabel() {
        // Dialer is left out as a plain system app, while the app's own package, Maps and Notes
        // are listed in label order, three in all.
        assertEquals("[Assistant, Maps, Notes]", labels(backup.packsUser).toString());
        assertEquals("Total installed apps :3", backup.appsCount.getText().toString());
    }

    @Test
    public void picksOneByOneOrAll() {
        // Position 1 is Maps in the label-sorted list; one tap picks it, shows its check mark and
        // sets the count to 1.
        Pages.tap(backup.backUpList, 1);
        assertEquals("1", backup.backUpCount.getText().toString());
        assertEquals(View.VISIBLE, backup.backUpList.getChildAt(1).findViewById(R.id.check).getVisibility());
        Pages.tap(backup.backUpList, 0);
        Pages.tap(backup.backUpList, 2);
        // Picking the last unpicked cell turns the select-all box on, and unpicking any cell turns
        // it off again.
        assertTrue(backup.all.isChecked());
        Pages.tap(backup.backUpList, 1);
        assertEquals("2", backup.backUpCount.getText().toString());
        assertFalse(backup.all.isChecked());

        // The first click on the box picks all three cells, and the second unpicks each one,
        // including the check flags in packsUser.
        backup.all.performClick();
        assertEquals("3", backup.backUpCount.getText().toString());
        backup.all.performClick();
        assertEquals("0", backup.backUpCount.getText().toString());
        assertFalse(backup.packsUser.get(0).check);
    }

    @Test
    public void backupCopiesThePickedApksResetsAndRefreshesRestore() throws Exception {
        // With nothing picked, the button only toasts and starts no copy.
        backup.backUp.performClick();
        assertEquals("Select at least an app to backup", ShadowToast.getTextOfLatestToast());

        // Positions 0 and 2 are the app's own package and Notes, the two entries with an APK to
        // copy.
        Pages.tap(backup.backUpList, 0);
        Pages.tap(backup.backUpList, 2);
        backup.backUp.performClick();
        assertFalse(backup.backUp.isEnabled());
        // The copy runs off the main thread; back is held until its end reaches the main thread.
        for (int i = 0; i < 500 && MainActivity.canGoback; i++) Thread.sleep(10);
        pages.activity.onBackPressed();
        assertFalse(pages.activity.isFinishing());

        Pages.waitUntil(() -> backup.backUp.isEnabled());
        assertTrue(MainActivity.canGoback);
        // Each picked app is copied to the Optimizer folder on external storage under its label
        // plus ".apk".
        File dir = new File(Environment.getExternalStorageDirectory(), "Optimizer");
        assertArrayEquals(Files.readAllBytes(notesApk.toPath()),
                Files.readAllBytes(new File(dir, "Notes.apk").toPath()));
        assertTrue(new File(dir, "Assistant.apk").exists());
        assertEquals("BACKUP", backup.backUp.getText().toString());
        assertEquals("0", backup.backUpCount.getText().toString());
        assertFalse(backup.all.isChecked());
        assertFalse(backup.packsUser.get(0).check);
        assertEquals("Selected apps are stored. You can Restore then in restore section.",
                ShadowToast.getTextOfLatestToast());

        // Notes.apk holds no real package, so Restore lists only the app's own archive.
        final Restore restore = pages.page(4);
        // The Restore page rescans the folder after the backup and updates its count on the main
        // thread.
        Pages.waitUntil(() -> "Backup apps :1".equals(restore.appsCount.getText().toString()));
        assertEquals("[Assistant.apk]", labels(restore.packsUser).toString());
    }

    @Test
    public void aCopyThatFailsIsNamedInTheToast() throws Exception {
        // Maps has no APK to read.
        Pages.tap(backup.backUpList, 1);
        backup.backUp.performClick();
        // The button is enabled again only when the copy has ended, whether it worked or failed.
        Pages.waitUntil(() -> backup.backUp.isEnabled());
        assertEquals("Backup failed for Maps", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheAppWhileABackupRunsReleasesBack() throws Exception {
        // The folder is created first so that the pipe can take the name the copy of Notes will
        // open.
        File dir = new File(Environment.getExternalStorageDirectory(), "Optimizer");
        dir.mkdirs();
        // A pipe that nobody reads holds the copy of Notes until the test opens it.
        File pipe = new File(dir, "Notes.apk");
        // mkfifo makes a named pipe; opening it only for writing blocks until a reader opens it.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        Pages.tap(backup.backUpList, 2);
        backup.backUp.performClick();
        try {
            // Waits up to 5 seconds until the worker is stuck opening the pipe, so the close below
            // happens mid-copy.
            for (int i = 0; i < 500 && !opening(); i++) Thread.sleep(10);
            // Destroying the activity while the worker is still blocked must set canGoback back to
            // true.
            pages.close();
            assertTrue(MainActivity.canGoback);
        } finally {
            // Opening the pipe with read access lets the blocked writer's open return, so the
            // worker can finish after the test.
            new RandomAccessFile(pipe, "rw").close();
        }
    }

    /** Whether a thread is waiting to open a file for writing. */
    static boolean opening() {
        // Checks the stack of every live thread for a frame in one of FileOutputStream's open
        // methods.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(FileOutputStream.class.getName())
                        && frame.getMethodName().startsWith("open")) return true;
            }
        }
        return false;
    }
}
