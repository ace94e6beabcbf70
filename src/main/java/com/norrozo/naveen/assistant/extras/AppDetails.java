package com.norrozo.naveen.assistant.extras;

import android.graphics.drawable.Drawable;

/**
 * One cell of the Backup, Restore and Uninstall grids. `label` is the app's label, or the APK's
 * file name on the Restore page; `path` is the APK's path there; `check` is whether it is picked.
 */
public class AppDetails {
    public Drawable icon;
    public String label;
    public String packagename;
    public String path;
    public boolean check;
}
