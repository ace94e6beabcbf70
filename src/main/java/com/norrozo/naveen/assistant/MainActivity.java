package com.norrozo.naveen.assistant;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norrozo.naveen.assistant.extras.Communicator;
import com.norrozo.naveen.assistant.fragments.Backup;
import com.norrozo.naveen.assistant.fragments.Battery;
import com.norrozo.naveen.assistant.fragments.Memory;
import com.norrozo.naveen.assistant.fragments.RAM;
import com.norrozo.naveen.assistant.fragments.Restore;
import com.norrozo.naveen.assistant.fragments.Uninstall;

/**
 * The start: the six pages in a titled pager. Backup and Uninstall reach the other list pages
 * through Communicator.
 */
public class MainActivity extends AppCompatActivity implements Communicator {

    /** Cleared while a backup is copying; the back key does nothing until it is set again. */
    public static boolean canGoback = true;

    static final String[] TITLES = {"Storage", "RAM", "Battery", "Backup", "Restore", "Uninstall"};

    final Fragment[] pages = new Fragment[TITLES.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Every page stays alive: Backup, Restore and Uninstall load their lists once, and the
        // list pages are refreshed while another page is shown.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
    }

    @Override
    public void onBackPressed() {
        if (canGoback) super.onBackPressed();
    }

    @Override
    public void refreshRestore() {
        ((Restore) pages[4]).refreshMe();
    }

    @Override
    public void refreshBackUp() {
        ((Backup) pages[3]).refreshMe();
    }

    public static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new Memory();
                case 1: return new RAM();
                case 2: return new Battery();
                case 3: return new Backup();
                case 4: return new Restore();
                default: return new Uninstall();
            }
        }

        /** Keeps the page that is shown, new or restored by the fragment manager. */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            pages[position] = (Fragment) super.instantiateItem(container, position);
            return pages[position];
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
