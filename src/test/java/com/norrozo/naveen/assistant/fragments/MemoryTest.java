/*
 * Checks the Storage page's arc against its free and total fields and the external storage's total
 * space. Other tests check that the clean-cache button removes an app's cache folder but keeps its
 * other files and toasts the megabytes freed. The last one checks that deleteFile removes a nested
 * tree and returns false for a missing path.
 */
package com.norrozo.naveen.assistant.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norrozo.naveen.assistant.Pages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    Pages pages;

    @After
    public void tearDown() {
        if (pages != null) pages.close();
    }

    /**
     * Fills the file with that many zero bytes, creating its parent folders first.
     */
    static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    /** The arc shows the fragment's free and total figures as "free GB/total GB" and the free share. */
    static void assertArcShows(Memory memory) {
        // The bottom text must read as two decimal numbers, each followed by "GB", joined by a
        // slash.
        Matcher m = Pattern.compile("([\\d.]+)GB/([\\d.]+)GB").matcher(memory.arc_progress.getBottomText());
        assertTrue(memory.arc_progress.getBottomText(), m.matches());
        // The 0.011 GB tolerance covers the rounding of the shown figures against the exact byte
        // counts in free and total.
        assertEquals(memory.free / 1e9, Double.parseDouble(m.group(1)), 0.011);
        assertEquals(memory.total / 1e9, Double.parseDouble(m.group(2)), 0.011);
        // Progress is the free share in percent: a free of 32e9 against a total of 64e9 gives 50,
        // within 1.
        assertEquals((int) (memory.free * 100 / memory.total), memory.arc_progress.getProgress(), 1);
    }

    @Test
    public void storageArcShowsFreeAndTotalGigabytes() {
        pages = new Pages();
        Memory memory = pages.show(0);
        File external = Environment.getExternalStorageDirectory();
        assertEquals(external.getTotalSpace(), (long) memory.total);
        assertArcShows(memory);
    }

    @Test
    public void cleanCacheDeletesEachAppsCacheAndToastsTheMegabytesFreed() throws IOException {
        File data = new File(Environment.getExternalStorageDirectory(), "Android/data/com.norrozo.naveen.assistant");
        // 50,000,000 bytes in a nested cache folder should be reported as about 50 MB, give or
        // take 2.
        write(new File(data, "cache/images/big"), 50000000);
        write(new File(data, "files/keep"), 10);
        pages = new Pages();
        Memory memory = pages.show(0);

        memory.cleanCache.performClick();
        Pages.idle();
        assertFalse(new File(data, "cache").exists());
        // Only the cache folder goes; the app's other data stays.
        assertTrue(new File(data, "files/keep").exists());
        assertTrue(ShadowToast.showedToast("Cache Deleted"));
        Matcher m = Pattern.compile("(\\d+)MB of cache is cleaned").matcher(ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast(), m.matches());
        assertEquals(50, Integer.parseInt(m.group(1)), 2);
        assertArcShows(memory);
    }

    @Test
    public void deleteFileTakesNestedFoldersWholeAndRefusesMissingPaths() throws IOException {
        File root = new File(Environment.getExternalStorageDirectory(), "tree");
        write(new File(root, "a/b/c.txt"), 3);
        // The whole tree, including the folders a and b, is removed and true is returned.
        assertTrue(Memory.deleteFile(root));
        assertFalse(root.exists());
        // A path that does not exist gives false.
        assertFalse(Memory.deleteFile(new File(root, "missing")));
    }
}
