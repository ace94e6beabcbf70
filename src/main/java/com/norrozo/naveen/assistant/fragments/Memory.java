/*
 * Shows the free share of external storage on an arc gauge, with free and total sizes in its
 * bottom text, and offers a button that goes through every installed package and deletes its cache
 * folders. After cleaning, the change in free space is reported in megabytes, and the gauge and
 * text are recomputed from fresh readings.
 */
package com.norrozo.naveen.assistant.fragments;

import android.animation.ObjectAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Toast;

import com.norrozo.naveen.assistant.R;
import com.norrozo.naveen.assistant.extras.ArcProgress;

import java.io.File;
import java.util.ArrayList;

public class Memory extends Fragment{
    ArcProgress arc_progress;
    Button cleanCache;
    File external;
    /**
     * Sizes in bytes; free also serves as the before-value that the clean button compares against.
     */
    Long free, total;
    int percentage;
    private static final long CACHE_APP = Long.MAX_VALUE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v= inflater.inflate(R.layout.fragment_memory, container, false);
        arc_progress=(ArcProgress)v.findViewById(R.id.arc_progress);
        cleanCache=(Button)v.findViewById(R.id.cleanCache);
        external= Environment.getExternalStorageDirectory();
        free = external.getFreeSpace();
        total = external.getTotalSpace();
        // Decimal gigabytes with two decimals: dividing by 10^7 in long arithmetic drops the
        // remainder, then dividing by 100 as a float gives, for example, 12,345,678,901 bytes to
        // 1234 to 12.34GB.
        arc_progress.setBottomText((float)Math.round(free/10000000)/100+"GB/"+(float)Math.round(total/10000000)/100+"GB");
        // This is the free share, not the used share: 30 GB free of 120 GB gives 25.
        percentage = (int) (((float)free/total)*100);
        // With only an end value, the animator starts from the gauge's current progress.
        ObjectAnimator oa = ObjectAnimator.ofInt(arc_progress, "progress", percentage);
        oa.setDuration(500);
        oa.setInterpolator(new LinearInterpolator());
        oa.start();
        cleanCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                freeAllAppsCache();
                // The amount freed is the new free space minus the old reading, divided by 10^6
                // for megabytes, so free must be updated only after this line.
                Toast.makeText(getActivity(), ((external.getFreeSpace() - free)/1000000)+"MB of cache is cleaned", Toast.LENGTH_SHORT).show();
                free = external.getFreeSpace();
                total = external.getTotalSpace();
                arc_progress.setBottomText((float)Math.round(free/10000000)/100+"GB/"+(float)Math.round(total/10000000)/100+"GB");
                percentage = (int) (((float)free/total)*100);
                arc_progress.setProgress(percentage);
            }
        });
        return v;
    }
    public void freeAllAppsCache(){

        ArrayList<PackageInfo> packs = (ArrayList<PackageInfo>) getContext().getPackageManager().getInstalledPackages(0);
        Toast.makeText(getContext(), "Please wait", Toast.LENGTH_SHORT).show();
        for(PackageInfo pi : packs) {
            String packagename = pi.packageName;
            // Two cache locations are tried for each package: its folder on external storage and
            // its private data folder.
            File f = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + packagename+"/cache");
            deleteFile(f);
            File f1 = new File("/data/data/" + packagename+"/cache");
            deleteFile(f1);

        }
        Toast.makeText(getContext(), "Cache Deleted", Toast.LENGTH_SHORT).show();

    }
    /**
     * Deletes a file, or a directory tree depth first, and returns true only if the given path
     * itself was removed.
     */
    public static boolean deleteFile(File file) {
        boolean deletedAll = false;
        Log.i("list",""+file);

        // Directories are emptied first; stop as soon as one child cannot be deleted
        if (file.isDirectory()) {
            String[] children = file.list();

            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean suc = deleteFile(new File(file, children[i]));
                    if (!suc) {
                        // Returns false at once, leaving the parent and any remaining children in
                        // place.
                        return deletedAll;
                    }
                }
            }
        }
        // Also reached for plain files and for directories whose list is null; a path that does
        // not exist makes delete return false.
        deletedAll = file.delete();

        return deletedAll;
    }
}
