package com.norrozo.naveen.assistant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Starts MainActivity as the launcher would and waits for the pages' worker threads. */
public class Pages {

    public final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = controller.get();

    /** Swipes to a page and returns the fragment that the pager shows there. */
    @SuppressWarnings("unchecked")
    public <T extends Fragment> T show(int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        idle();
        return (T) activity.pages[page];
    }

    /** Stops the pages, which ends the RAM page's timer. */
    public void close() {
        controller.pause().stop().destroy();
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
