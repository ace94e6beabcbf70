package com.norrozo.naveen.assistant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts MainActivity as the launcher would and waits for the pages' worker threads. */
public class Pages {

    public final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    /** The fragment that the pager holds at that page. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T page(int page) {
        return (T) activity.pages[page];
    }

    /** Swipes to a page and returns its fragment. */
    public <T extends Fragment> T show(int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
        return page(page);
    }

    /** Stops the pages, which ends the RAM page's timer, unless a test has closed them already. */
    public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /** Installs an app with the given label, ApplicationInfo flags and APK path. */
    public static void install(String packageName, String label, int flags, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Taps the grid cell at that position, once the grid is laid out. */
    public static void tap(RecyclerView grid, int position) {
        idle();
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Runs what is posted to the main thread, with half a second for the arcs' animations. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds, while worker threads finish. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not met in 5 s");
    }
}
