/*
 * Lists the user-installed apps and updated system apps in a four-column grid, lets the user pick
 * some, and copies each picked app's installed package file into an "Optimizer" folder on external
 * storage as "label.apk". The list loads on a background thread the first time the page becomes
 * visible. The selection is kept in two places: each AppDetails.check flag and membership in
 * backUpArray. Row taps and the select-all box update both together. A backup runs in an AsyncTask
 * over a snapshot of the selection, posts progress to the UI thread, then resets the selection and
 * asks the host activity to refresh restore; cancelFlag, set in onDestroy, stops both background
 * loops.
 */
package com.norrozo.naveen.assistant.fragments;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norrozo.naveen.assistant.MainActivity;
import com.norrozo.naveen.assistant.R;
import com.norrozo.naveen.assistant.extras.AppDetails;
import com.norrozo.naveen.assistant.extras.Communicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows the page, holds the app list and selection, and runs list loading and backup off the UI
 * thread.
 */
public class Backup extends Fragment {
    /**
     * The host activity, cast in onAttach. After a finished backup it is told to refresh restore.
     */
    Communicator communicator;

    public Backup() {

    }

    TextView appsCount;
    TextView backUpCount;
    RecyclerView backUpList;

    /**
     * Every listed app, sorted by label; adapter positions index straight into this list.
     */
    ArrayList<AppDetails> packsUser = new ArrayList<>();
    /**
     * The selected apps in the order they were picked; its size is what backUpCount shows.
     */
    ArrayList<AppDetails> backUpArray = new ArrayList<>();

    /**
     * Both are overwritten on each load of the list.
     */
    ArrayList<PackageInfo> packs;
    PackageManager pm;
    boolean isFirst = true;
    AsyncTask asyncTask;
    /**
     * Set only in onDestroy and never cleared; the loading loop checks it per package and the
     * backup loop per app, and both check it again before posting UI work.
     */
    boolean cancelFlag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_backup, container, false);


        appsCount = (TextView) v.findViewById(R.id.appsCount);
        backUpCount = (TextView) v.findViewById(R.id.backUpCount);
        // Starts at zero because nothing is selected before the list loads.
        backUpCount.setText("0");
        backUpList = (RecyclerView) v.findViewById(R.id.backUpList);
        all = (CheckBox) v.findViewById(R.id.all);
        backUp = (Button) v.findViewById(R.id.backUp);


        checkAnim = AnimationUtils.loadAnimation(getContext(), R.anim.check_anim);
        unCheckAnim = AnimationUtils.loadAnimation(getContext(), R.anim.un_check_anim);
        // Four columns; GridSpacesItemDecoration reads this span count to split spacing.
        gridLayoutManager = new GridLayoutManager(getContext(), 4);
        pb = (ProgressBar) v.findViewById(R.id.pb);
        // Progress runs from 0 to 100 as the percentage of picked apps copied.
        pb.setProgress(0);
        // Created now but attached to the list only after the first load finishes.
        backupAdaptor = new BackupAdaptor();


        // One-element arrays let the anonymous runnables assign values that the next runnable
        // reads through final locals.
        final AdView[] adView = new AdView[1];
        final AdRequest[] adRequest = new AdRequest[1];
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Ad initialization runs on the worker thread so it does not block creating the
                // view.
                MobileAds.initialize(v.getContext(),
                        "YOUR_ADMOB_APP_ID");

                adView[0] = (AdView) v.findViewById(R.id.adView);


                adRequest[0] = new AdRequest.Builder().build();

                // loadAd and the listener run on the UI thread; the ad is shown only after it
                // loads and hidden if it fails. The main looper takes it, so a page that is gone by
                // now needs no activity, and one whose view is still being attached loses nothing.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adView[0].loadAd(adRequest[0]);
                        adView[0].setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                adView[0].setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                adView[0].setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        }).start();


        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean b = all.isChecked();
                // Flags are set first so rebinding rows shows the new state.
                for (AppDetails ad : packsUser
                        ) {
                    ad.check = b;
                }
                // Removing before adding keeps each app once: with 3 of 10 already selected,
                // checking all removes those 3 and adds 10, giving 10 rather than 13. Unchecking
                // leaves backUpArray with none of the listed apps.
                backUpArray.removeAll(packsUser);
                if (b) {
                    backUpArray.addAll(packsUser);
                }
                backUpCount.setText("" + backUpArray.size());
                // Rebinds every row so the check marks match the flags just set.
                backupAdaptor.notifyDataSetChanged();
            }
        });


        backUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection only shows a toast; no task starts.
                if (backUpArray.size() == 0) {
                    MainActivity.showToast(getActivity(), "Select at least an app to backup");
                } else {
                    // The button stays disabled until the finishing runnable re-enables it, so a
                    // second backup cannot start while one runs.
                    backUp.setEnabled(false);
                    backUp.setText("wait..");
                    // A failed mkdirs is only logged; each copy then fails on its own and lands in
                    // the failed list.
                    final File dir = new File(Environment.getExternalStorageDirectory(), "Optimizer");
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            Log.d("App", "failed to create directory");
                        }
                    }
                    // The apps picked at this tap: rows tapped while copying change backUpArray,
                    // not this copy.
                    final ArrayList<AppDetails> picked = new ArrayList<>(backUpArray);


                     // The task's only work is the copy loop in doInBackground; progress and the
                     // finish are posted to the UI thread by hand.
                     asyncTask = new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            // Cleared while copying and set back to true on the UI thread only
                            // after every selected app has been tried, or when the page is
                            // destroyed.
                            MainActivity.canGoback=false;
                            // Labels of the apps whose copy failed, named in the closing toast.
                            final ArrayList<String> failed = new ArrayList<>();
                            // A page that has been destroyed (cancelFlag) copies no further.
                            for (int i = 0; i < picked.size() && !cancelFlag; i++) {
                                String path = null;
                                try {
                                    // publicSourceDir is the path of the installed package file.
                                    // If the app was uninstalled after listing, the lookup throws
                                    // and the app is counted as failed.
                                    path = getContext().getPackageManager().getApplicationInfo(picked.get(i).packagename, 0).publicSourceDir;
                                    File sourceFile = new File(path);
                                    // The file is named after the label. FileOutputStream
                                    // truncates an existing file, so a repeated backup or two apps
                                    // with the same label write the same path.
                                    File destFile = new File(dir.getPath(), (picked.get(i).label + ".apk"));

                                    copyFile(sourceFile, destFile);
                                    // An effectively final copy of i is needed for the runnable to
                                    // capture.
                                    int finalI = i;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The float casts avoid integer division: for the 2nd
                                            // of 5 apps, (1 + 1) / 5 = 0.4, giving 40, where int
                                            // division would give 0.
                                            pb.setProgress((int) ((((float) (finalI + 1) / (float) picked.size())) * 100));
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any exception from lookup or copy lands here, so one bad app
                                    // does not stop the rest; a failed app does not advance the
                                    // bar.
                                    e.printStackTrace();
                                    failed.add(picked.get(i).label);
                                }
                            }
                            // A destroyed page gets no finishing UI work.
                            if (cancelFlag) return null;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the page can be destroyed between
                                    // posting this runnable and its running.
                                    if (cancelFlag) return;
                                    pb.setProgress(0);
                                    backUp.setText("BACKUP");
                                    backUp.setEnabled(true);
                                    // A fresh list replaces the selection; the loop below clears
                                    // the flags so rows and list agree again.
                                    backUpArray = new ArrayList<>();
                                    for (AppDetails ad : packsUser
                                            ) {
                                        ad.check = false;
                                    }
                                    backupAdaptor.notifyDataSetChanged();
                                    all.setChecked(false);
                                    backUpCount.setText("0");
                                    backupAdaptor.notifyDataSetChanged();
                                    MainActivity.canGoback = true;
                                    MainActivity.showToast(getActivity(), failed.isEmpty()
                                            ? "Selected apps are stored. You can Restore then in restore section."
                                            : "Backup failed for " + TextUtils.join(", ", failed));
                                    // Lets the host update the restore section with the newly
                                    // written files.
                                    communicator.refreshRestore();
                                }
                            });
                            return null;
                        }
                    }.execute();

                }

            }
        });
        return v;
    }


    @Override
    public void onAttach(Context context) {
        // Throws ClassCastException if the host activity does not implement Communicator.
        this.communicator = (Communicator) context;
        super.onAttach(context);
    }

    /**
     * Ends a backup or list load that is still running; a stopped page keeps its work going. Back
     * is released with the backup.
     */
    @Override
    public void onDestroy() {
        // Stops the copy and load loops at their next check.
        cancelFlag = true;
        MainActivity.canGoback = true;
        super.onDestroy();
    }


    /**
     * Reloads the list synchronously on the calling thread and clears any selection. It needs a
     * created view and an attached context. Unlike the first load, it does not check cancelFlag
     * and does not attach the adapter.
     */
    public void refreshMe() {
        packsUser.clear();
        backUpArray.clear();
        backUpCount.setText("0");
        packs = (ArrayList<PackageInfo>) getContext().getPackageManager().getInstalledPackages(0);
        pm = getContext().getPackageManager();
        for (PackageInfo pi : packs) {
            AppDetails appDetails = new AppDetails();
            ApplicationInfo app = null;
            // A package removed between the two package-manager calls throws here and is skipped.
            try {
                app = pm.getApplicationInfo(pi.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                continue;
            }
            // Updated system apps and non-system apps are listed
            if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                appDetails.icon = pi.applicationInfo.loadIcon(getContext().getPackageManager());
                appDetails.label = pi.applicationInfo.loadLabel(getContext().getPackageManager()).toString();
                appDetails.packagename = pi.packageName;
                packsUser.add(appDetails);
            } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                appDetails.icon = pi.applicationInfo.loadIcon(getContext().getPackageManager());
                appDetails.label = pi.applicationInfo.loadLabel(getContext().getPackageManager()).toString();
                appDetails.packagename = pi.packageName;
                packsUser.add(appDetails);
            }
        }
        appsCount.setText("Total Apps: " + packsUser.size());
        backupAdaptor.notifyDataSetChanged();
        // Ascending by label with case-sensitive String.compareTo, so uppercase labels sort before
        // lowercase ones; for example, "Zoo" comes before "apple".
        Collections.sort(packsUser, new Comparator<AppDetails>() {
            @Override
            public int compare(AppDetails appDetails2, AppDetails appDetails1) {
                return appDetails2.label.compareTo(appDetails1.label);
            }
        });

    }

    /**
     * Takes the page's visibility from its pager; only the first visible call does any work.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // isFirst makes the app list load once, on the first time the page becomes visible, so
        // the layout manager, decoration and adapter are attached only once.
        if (isFirst && isVisibleToUser) {
            // The app list is built on a worker thread because loading icons and labels for every
            // package is slow.
            Thread t1 = new Thread(new Runnable() {
                @Override
                public void run() {
                    backUpArray.clear();
                    packsUser.clear();
                    packs = (ArrayList<PackageInfo>) getContext().getPackageManager().getInstalledPackages(0);
                    pm = getContext().getPackageManager();
                    for (PackageInfo pi : packs) {
                        // Checked per package so a destroyed page stops loading quickly.
                        if (cancelFlag) return;
                        AppDetails appDetails = new AppDetails();
                        ApplicationInfo app = null;
                        try {
                            app = pm.getApplicationInfo(pi.packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // Updated system apps and non-system apps are listed
                        if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                            appDetails.icon = pi.applicationInfo.loadIcon(getContext().getPackageManager());
                            appDetails.label = pi.applicationInfo.loadLabel(getContext().getPackageManager()).toString();
                            appDetails.packagename = pi.packageName;
                            packsUser.add(appDetails);
                        } else if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                            appDetails.icon = pi.applicationInfo.loadIcon(getContext().getPackageManager());
                            appDetails.label = pi.applicationInfo.loadLabel(getContext().getPackageManager()).toString();
                            appDetails.packagename = pi.packageName;
                            packsUser.add(appDetails);
                        }
                    }
                    Collections.sort(packsUser, new Comparator<AppDetails>() {
                        @Override
                        public int compare(AppDetails appDetails2, AppDetails appDetails1) {
                            return appDetails2.label.compareTo(appDetails1.label);
                        }
                    });


                    // A destroyed page skips attaching the list.
                    if (cancelFlag) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is attached on the UI thread only after it is fully built
                            // and sorted.
                            appsCount.setText("Total installed apps :" + packsUser.size());
                            backUpList.setLayoutManager(gridLayoutManager);
                            // 40 pixels between cells, with outer edges included.
                            backUpList.addItemDecoration(new GridSpacesItemDecoration(40, true));
                            backUpList.setAdapter(backupAdaptor);

                            // The select-all box appears only once there is a list for it to act
                            // on.
                            all.setVisibility(View.VISIBLE);
                        }
                    });

                }
            });
            t1.start();
            // Cleared as soon as the thread starts, not when it finishes, so a quick second
            // visible call does not start another load.
            isFirst = false;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    CheckBox all;
    Button backUp;
    Animation checkAnim;
    Animation unCheckAnim;
    BackupAdaptor backupAdaptor;

    /**
     * Reads the outer packsUser for rows and updates backUpArray, backUpCount and the select-all
     * box on taps.
     */
    public class BackupAdaptor extends RecyclerView.Adapter<BackupAdaptor.CustomViewHolder> {
        /**
         * The fragment's context at the moment the adapter is built in onCreateView.
         */
        Context context = getContext();


        /**
         * Reloaded in each onCreateViewHolder; every row uses whichever pair was loaded last.
         */
        Animation checkAnim;
        Animation unCheckAnim;


        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_row, parent, false);
            checkAnim = AnimationUtils.loadAnimation(context, R.anim.check_anim);
            unCheckAnim = AnimationUtils.loadAnimation(context, R.anim.un_check_anim);
            return new CustomViewHolder(row);
        }

        @Override
        public void onBindViewHolder(CustomViewHolder holder, final int position) {
            holder.icon.setImageDrawable(packsUser.get(position).icon);
            holder.label.setText(packsUser.get(position).label);
            // Check mark visibility comes from the flag, so recycled rows show the right state.
            if (packsUser.get(position).check) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }
            // The listener captures the position at bind time; notifyDataSetChanged rebinds and
            // refreshes it.
            holder.backUpRowId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag toggles first, and backUpArray follows it below.
                    packsUser.get(position).check = !packsUser.get(position).check;
                    View iv = view.findViewById(R.id.check);
                    if (!packsUser.get(position).check) {
                        iv.startAnimation(unCheckAnim);
                        iv.setVisibility(View.GONE);
                        backUpArray.remove(packsUser.get(position));
                    } else {
                        iv.startAnimation(checkAnim);
                        iv.setVisibility(View.VISIBLE);
                        backUpArray.add(packsUser.get(position));
                    }
                    backUpCount.setText("" + backUpArray.size());
                    // The select-all box is checked only when every listed app is selected; for
                    // example, 9 of 10 leaves it unchecked.
                    all.setChecked(backUpArray.size() == packsUser.size());
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count tracks packsUser directly.
            return packsUser.size();
        }

        /**
         * Caches the row's views so binding does not search the layout each time.
         */
        class CustomViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            ImageView check;

            TextView label;
            LinearLayout backUpRowId;

            public CustomViewHolder(View row) {
                super(row);
                icon = (ImageView) row.findViewById(R.id.iappIcon);
                check = (ImageView) row.findViewById(R.id.check);
                label = (TextView) row.findViewById(R.id.applabel);
                backUpRowId = (LinearLayout) row.findViewById(R.id.backUpRowId);
            }
        }

    }

    ProgressBar pb;

    GridLayoutManager gridLayoutManager;


    /**
     * Splits spacing among grid columns so every cell loses the same width and gaps stay even.
     */
    public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;
        private final boolean includeEdge;

        public GridSpacesItemDecoration(int spacing, boolean includeEdge) {
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Other layout managers get no offsets.
            if (parent.getLayoutManager() instanceof GridLayoutManager) {

                GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
                int spanCount = layoutManager.getSpanCount();
                int position = parent.getChildAdapterPosition(view);
                // The column is position modulo span count; for example, position 6 in four
                // columns is column 2.
                int column = position % spanCount;
                if (includeEdge) {
                    // With spacing 40 and 4 columns, columns 0 to 3 get left 40, 30, 20, 10 and
                    // right 10, 20, 30, 40. Each cell loses 50 in total, and each inner gap is 10
                    // + 30 = 40.
                    outRect.left = spacing - column * spacing / spanCount;
                    outRect.right = (column + 1) * spacing / spanCount;
                    // Only the first row gets a top margin; every row gets a bottom margin, so
                    // rows are one spacing apart.
                    if (position < spanCount) {
                        outRect.top = spacing;
                    }
                    outRect.bottom = spacing;
                } else {
                    // Without edges, columns 0 to 3 get left 0, 10, 20, 30 and right 30, 20, 10,
                    // 0. Outer edges get nothing, and each inner gap is 30 + 10 = 40.
                    outRect.left = column * spacing / spanCount;
                    outRect.right = spacing - (column + 1) * spacing / spanCount;
                    // The top margin is on every row but the first, so the spacing falls only
                    // between rows.
                    if (position >= spanCount) {
                        outRect.top = spacing;
                    }
                }
            }

        }
    }

    /**
     * Copies the whole file with one transferTo call from offset 0 and passes IOException to the
     * caller, which records the app as failed.
     */
    void copyFile(File sourceFile, File destFile) throws IOException {
        // The source is opened before the try, so a failed destination open still closes it in
        // finally.
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel destination = null;
        try {
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }

        }

    }


}
