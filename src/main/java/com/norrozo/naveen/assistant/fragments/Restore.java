/*
 * Lists the APK files found in an Optimizer folder on external storage as a four-column grid of
 * icons and file names, and lets the user select some of them to install one after another or to
 * delete. A worker thread scans the folder, parses each archive with the package manager, sorts
 * the entries by file name and hands them to the UI thread. The first scan runs when the page
 * first becomes visible, and later ones run after a delete or a call to refreshMe. packsUser holds
 * every listed entry and restoreArray the selected ones, kept in step by row taps, the select-all
 * box, the delete button and the install chain that onActivityResult drives with request code 0.
 * cancelFlag, set in onDestroy, stops any scan still running.
 */
package com.norrozo.naveen.assistant.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norrozo.naveen.assistant.MainActivity;
import com.norrozo.naveen.assistant.R;
import com.norrozo.naveen.assistant.extras.AppDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Restore extends Fragment {
    ImageView delete;
    CheckBox all;
    RecyclerView restoreList;
    Button restore;
    GridLayoutManager gridLayoutManager;
    Animation checkAnim, unCheckAnim;
    restoreAdaptor restoreAdaptor;
    TextView appsCount,restoreCount;
    /**
     * Every APK entry shown in the grid, sorted by file name; the adapter reads it by position.
     */
    ArrayList<AppDetails> packsUser = new ArrayList<AppDetails>();
    /**
     * Selected entries in the order they were chosen; the first one is the next handed to the
     * installer.
     */
    ArrayList<AppDetails> restoreArray = new ArrayList<AppDetails>();
    PackageManager pm;
    /**
     * Cleared once the first scan has started, so that scan and the grid setup in
     * setUserVisibleHint happen once per fragment instance.
     */
    boolean isFirst = true;
    /**
     * Set in onDestroy and never cleared; each scan loop and its UI hand-off check it.
     */
    boolean cancelFlag=false;

    ArrayList<PackageInfo> packs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_restore, container, false);
        appsCount=(TextView)v.findViewById(R.id.appsCount);
        restoreCount=(TextView)v.findViewById(R.id.restoreCount);
        delete=(ImageView)v.findViewById(R.id.delete);
        restoreCount.setText("0");
        restoreList=(RecyclerView)v.findViewById(R.id.restoreList);
        all =(CheckBox)v.findViewById(R.id.all);
        restore=(Button)v.findViewById(R.id.restore);

        checkAnim= AnimationUtils.loadAnimation(getContext(),R.anim.check_anim);
        unCheckAnim=AnimationUtils.loadAnimation(getContext(),R.anim.un_check_anim);

        // Four columns; GridSpacesItemDecoration reads this span count to split the spacing.
        gridLayoutManager = new GridLayoutManager(getContext(), 4);

        restoreAdaptor=new restoreAdaptor();

        final AdView[] adView = new AdView[1];
        final AdRequest[] adRequest = new AdRequest[1];
        // MobileAds initialization and the request build run off the UI thread; only loadAd and
        // the listener are set on the main looper below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(v.getContext(), "ca-app-pub-0000000000000000/0000000000");
                adView[0] = (AdView) v.findViewById(R.id.adView);
                adRequest[0] = new AdRequest.Builder().build();

                // The main looper takes it, so a page that is gone by now needs no activity.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adView[0].loadAd(adRequest[0]);
                        // A loaded ad makes the view visible; a failed one removes it from the
                        // layout with GONE.
                        adView[0].setAdListener(new AdListener() {
                            public void onAdLoaded() {
                                adView[0].setVisibility(View.VISIBLE);
                            }

                            public void onAdFailedToLoad(int errorCode) {

                                adView[0].setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        }).start();

        // Kept for loadIcon in every scan.
        pm = getContext().getPackageManager();

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the box selects every listed entry and unchecking it clears all of
                // them.
                boolean b=all.isChecked();

                for (AppDetails detail : packsUser) {
                    detail.check = b;
                }
                // Removing all listed entries before adding them back keeps restoreArray free of
                // duplicates. With 5 listed and 2 already selected, checking leaves 0 after
                // removeAll and 5 after addAll, so the count reads 5 rather than 7.
                restoreArray.removeAll(packsUser);
                if(b)
                    restoreArray.addAll(packsUser);
                restoreCount.setText(""+restoreArray.size());
                restoreAdaptor.notifyDataSetChanged();
            }
        });

        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // Only the first selected file is launched here; onActivityResult launches
                    // each remaining one in turn.
                    if(restoreArray.size()==0) MainActivity.showToast(getActivity(),"Select at least an app to install");
                    else {

                        File _sDir = new File(Environment.getExternalStorageDirectory(), "Optimizer");
                        // label holds the file name, so this is the same file the scan found in
                        // the folder.
                        File _fil = new File(_sDir + "/" + restoreArray.get(0).label);
                        // Makes the file readable by every user, not only its owner, since another
                        // app opens it through the file URI.
                        _fil.setReadable(true, false);
                        Uri mUri = Uri.fromFile(_fil);
                        // ACTION_VIEW with the APK MIME type asks the system to open the package
                        // installer for this file.
                        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(mUri, "application/vnd.android.package-archive");
                        Log.i("finalpath", "" + _fil);
                        // Request code 0 is the one onActivityResult checks to continue the chain.
                        startActivityForResult(intent, 0);
                    }
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(restoreArray.isEmpty())
                    MainActivity.showToast(getActivity(),"Selected atleast an app to deleted");
                else {
                    // The return value of delete is not checked, so a file that could not be
                    // removed is found again by the rescan below.
                    for (AppDetails details : restoreArray) {
                        new File(details.path).delete();
                    }
                    MainActivity.showToast(getActivity(),"Selected apps deleted");
                    // Both lists and the selection display are reset before the rescan, so the
                    // grid is empty while it runs.
                    packsUser.clear();
                    restoreArray.clear();
                    restoreCount.setText("0");
                    all.setChecked(false);
                    restoreAdaptor.notifyDataSetChanged();
                    // Rescans the folder after the delete with the same steps as refreshMe.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
        // The scan fills its own list; packsUser, which the grid reads, changes on the UI thread.
        final ArrayList<AppDetails> found = new ArrayList<AppDetails>();
        String _path = Environment.getExternalStorageDirectory()+"/Optimizer";
        File directory = new File(_path);

       // list returns null when the folder is missing or cannot be read, and then nothing is found
       // and the grid stays empty.
       String[] _fileList = directory.list();
        if (_fileList != null)
        {
            for (String _file : _fileList)
            {
                // Once onDestroy has set the flag, the loop ends before the next file and the UI
                // is never updated.
                if (cancelFlag) return;
                // Only names ending in .apk, case-sensitive, are parsed; a file named X.APK is
                // skipped.
                if (_file.endsWith(".apk"))
                {
                    String _apkFilePath = _path + "/" + _file;

                    // Returns null for a file that cannot be parsed as a package, and such files
                    // are left out.
                    PackageInfo _packageInfo = getContext().getPackageManager().getPackageArchiveInfo(_apkFilePath, 0);

                    if (_packageInfo != null)
                    {
                        //...apk file has programatically accessible metadata
                        //set the private members for the application from the details available in the APK file
                        _packageInfo.applicationInfo.sourceDir = _apkFilePath;
                        _packageInfo.applicationInfo.publicSourceDir = _apkFilePath;
                        AppDetails appDetails=new AppDetails();
                        appDetails.packagename=_packageInfo.packageName;
                            // loadIcon can read the icon out of the uninstalled archive because
                            // sourceDir and publicSourceDir now point at the file.
                            appDetails.icon=_packageInfo.applicationInfo.loadIcon(pm);
                            // The label is the file name with its .apk ending, not the app name;
                            // the install path and the sort both rely on it.
                            appDetails.label=_file;
                            appDetails.path=_apkFilePath;
                            Log.i("label",""+_file);

                            found.add(appDetails);
                    }
                }
            }
        }

                            // String.compareTo orders by character code, so uppercase names come
                            // first: Zed.apk sorts ahead of alpha.apk.
                            Collections.sort(found, new Comparator<AppDetails>() {
                                @Override
                                public int compare(final AppDetails object1, final AppDetails object2) {
                                    return object1.label.compareTo(object2.label);
                                }
                            });

                            // The list, the count and the adapter are updated on the UI thread only
                            // after the whole scan has finished.
                            if (cancelFlag) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Appended rather than replaced, because the click above
                                    // cleared packsUser before the scan started.
                                    packsUser.addAll(found);
                                    appsCount.setText("Backup apps :" + packsUser.size());
                                    restoreAdaptor.notifyDataSetChanged();

                                }
                            });


                        } }).start();

                }
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code counts as done, so the head entry is dropped whether the install
        // finished or was cancelled. With A, B and C selected, returning from A removes it and
        // opens B, returning from B opens C, and returning from C empties the list and shows the
        // final toast.
        if(requestCode==0){
            restoreArray.remove(0);
            if(!restoreArray.isEmpty()) {
                File _sDir = new File(Environment.getExternalStorageDirectory(), "Optimizer");
                File _fil = new File(_sDir + "/" + restoreArray.get(0).label);
                _fil.setReadable(true, false);
                Uri mUri = Uri.fromFile(_fil);
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(mUri, "application/vnd.android.package-archive");
                Log.i("finalpath", "" + _fil);
                startActivityForResult(intent, 0);
            }
            else {
                // restoreArray is already empty here; only the check marks, the count and the
                // select-all box still need resetting.
                MainActivity.showToast(getActivity(),"Selected apps are restored");
                for(AppDetails detail:packsUser){
                    detail.check=false;
                }
                restoreAdaptor.notifyDataSetChanged();
                restoreCount.setText("0");
                all.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ends a folder scan that is still running; a stopped page keeps its scan going.
     */
    @Override
    public void onDestroy() {
        cancelFlag=true;
        super.onDestroy();
    }


    /**
     * Clears the grid and selection on the calling thread, which sets text and notifies the
     * adapter and so must be the UI thread after onCreateView has run, then rescans the folder in
     * the background.
     */
    public void refreshMe() {

                        packsUser.clear();
                        restoreArray.clear();
                        restoreCount.setText("0");
        restoreAdaptor.notifyDataSetChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled here and handed to packsUser on the UI thread, where the grid reads it.
                final ArrayList<AppDetails> found = new ArrayList<AppDetails>();
                String _path = Environment.getExternalStorageDirectory()+"/Optimizer";
                File directory = new File(_path);

                String[] _fileList = directory.list();
                if (_fileList != null)
                {
                    for (String _file : _fileList)
                    {
                        if (cancelFlag) return;
                        if (_file.endsWith(".apk"))
                        {
                            String _apkFilePath = _path + "/" + _file;

                            PackageInfo _packageInfo = getContext().getPackageManager().getPackageArchiveInfo(_apkFilePath, 0);

                            if (_packageInfo != null)
                            {
                                //...apk file has programatically accessible metadata
                                //set the private members for the application from the details available in the APK file
                                _packageInfo.applicationInfo.sourceDir = _apkFilePath;
                                _packageInfo.applicationInfo.publicSourceDir = _apkFilePath;
                                AppDetails appDetails=new AppDetails();
                                appDetails.packagename=_packageInfo.packageName;
                                appDetails.icon=_packageInfo.applicationInfo.loadIcon(pm);
                                appDetails.label=_file;
                                appDetails.path=_apkFilePath;
                                Log.i("label",""+_file);

                                found.add(appDetails);
                            }
                        }
                    }
                }

                Collections.sort(found, new Comparator<AppDetails>() {
                    @Override
                    public int compare(final AppDetails object1, final AppDetails object2) {
                        return object1.label.compareTo(object2.label);
                    }
                });

                // Skips the UI hand-off once the fragment has been destroyed.
                if (cancelFlag) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Appended to the list cleared at the start of this method.
                        packsUser.addAll(found);
                        appsCount.setText("Backup apps :" + packsUser.size());
                        restoreAdaptor.notifyDataSetChanged();

                    }
                });


            } }).start();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // isFirst is cleared right after the thread starts, not when it finishes, so a second
        // visible hint during the scan does not start another one.
        if (isFirst && isVisibleToUser) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // This first scan fills packsUser directly on the worker thread; the adapter
                    // is attached to the list only in the UI post below, after the scan ends.
                    restoreArray.clear();
                    packsUser.clear();

                    String _path = Environment.getExternalStorageDirectory()+"/Optimizer";
                    File directory = new File(_path);

                    String[] _fileList = directory.list();
                    if (_fileList != null)
                    {
                        for (String _file : _fileList)
                        {
                            if (cancelFlag) return;
                            if (_file.endsWith(".apk"))
                            {
                                String _apkFilePath = _path + "/" + _file;

                                PackageInfo _packageInfo = getContext().getPackageManager().getPackageArchiveInfo(_apkFilePath, 0);

                                if (_packageInfo != null)
                                {
                                    //...apk file has programatically accessible metadata
                                    //set the private members for the application from the details available in the APK file
                                    _packageInfo.applicationInfo.sourceDir = _apkFilePath;
                                    _packageInfo.applicationInfo.publicSourceDir = _apkFilePath;
                                    AppDetails appDetails=new AppDetails();
                                    appDetails.packagename=_packageInfo.packageName;
                                    appDetails.icon=_packageInfo.applicationInfo.loadIcon(pm);
                                    appDetails.label=_file;
                                    appDetails.path=_apkFilePath;
                                    Log.i("label",""+_file);

                                    packsUser.add(appDetails);
                                }
                            }
                        }
                    }

                    Collections.sort(packsUser, new Comparator<AppDetails>() {
                        @Override
                        public int compare(final AppDetails object1, final AppDetails object2) {
                            return object1.label.compareTo(object2.label);
                        }
                    });

                    if (cancelFlag) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appsCount.setText("Backup apps :" + packsUser.size());
                            // Runs once because of isFirst, which matters for addItemDecoration:
                            // each call adds another decoration and the spacing would add up.
                            restoreList.setLayoutManager(gridLayoutManager);
                            restoreList.addItemDecoration(new GridSpacesItemDecoration(40, true));
                            restoreList.setAdapter(restoreAdaptor);
                            // The select-all box is shown only once the list is ready.
                            all.setVisibility(View.VISIBLE);

                        }
                    });


                }
            }).start();


            isFirst = false;


        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Splits the spacing among the columns so every gap between neighbouring items, and with
     * includeEdge the outer edges too, measures spacing pixels.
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
            // Other layout managers leave outRect as it was passed in.
            if (parent.getLayoutManager() instanceof GridLayoutManager) {

                GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
                int spanCount = layoutManager.getSpanCount();
                int position = parent.getChildAdapterPosition(view); // item position
                // With 4 columns, position 6 falls in column 2 of the second row.
                int column = position % spanCount; // item column

                if (includeEdge) {
                    // For spacing 40 and 4 columns, left and right by column are 40/10, 30/20,
                    // 20/30 and 10/40, so the right of one item plus the left of the next is
                    // always 40.
                    outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                    outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                    // Only the first row gets a top inset; every item gets a bottom one, so rows
                    // are also separated by spacing.
                    if (position < spanCount) { // top edge
                        outRect.top = spacing;
                    }
                    outRect.bottom = spacing; // item bottom
                } else {
                    // Without edges the columns get 0/30, 10/20, 20/10 and 30/0: outer edges stay
                    // zero while inner gaps are still 30 + 10 = 40, and only rows after the first
                    // get a top inset.
                    outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                    outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                    if (position >= spanCount) {
                        outRect.top = spacing; // item top
                    }
                }
            }
        }
    }


    /**
     * Binds packsUser rows and keeps restoreArray, the count text and the select-all box in step
     * with row taps.
     */
    public class restoreAdaptor extends RecyclerView.Adapter<restoreAdaptor.CustomViewHolder> {
        /**
         * Taken from the fragment when the adapter is built in onCreateView.
         */
        final Context context = getContext();
        Animation checkAnim, unCheckAnim;

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_row, parent, false);
            // Reloaded for each new holder; click listeners read these fields when tapped, so
            // every row uses the pair loaded last.
            checkAnim = AnimationUtils.loadAnimation(context, R.anim.check_anim);
            unCheckAnim = AnimationUtils.loadAnimation(context, R.anim.un_check_anim);

            return new CustomViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CustomViewHolder holder,  int position) {

            holder.icon.setImageDrawable(packsUser.get(position).icon);

            holder.label.setText(packsUser.get(position).label);
            // Visibility follows the entry's check flag, so a recycled row shows the state of its
            // new entry.
            if (packsUser.get(position).check)
                holder.check.setVisibility(View.VISIBLE);
            else holder.check.setVisibility(View.GONE);


            // The listener captures the position this row was bound at and is replaced on each
            // bind.
            holder.restoreRowId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    packsUser.get(position).check = !packsUser.get(position).check;

                    // Looked up inside the tapped row view, so the check icon must be a child of
                    // backUpRowId in the row layout.
                    View iv = view.findViewById(R.id.check);
                    if (!packsUser.get(position).check) {
                        iv.startAnimation(unCheckAnim);
                        iv.setVisibility(View.GONE);
                        restoreArray.remove(packsUser.get(position));
                    }
                    else {
                        iv.startAnimation(checkAnim);
                        iv.setVisibility(View.VISIBLE);
                        restoreArray.add(packsUser.get(position));
                    }
                    restoreCount.setText("" + restoreArray.size());

                    // The box turns on only when every listed entry is selected: with 4 listed,
                    // selecting the fourth gives 4 == 4.
                    all.setChecked(restoreArray.size()==packsUser.size());


                }
            });



        }

        @Override
        public int getItemCount() {
            return packsUser.size();
        }

        class CustomViewHolder extends RecyclerView.ViewHolder {

            ImageView icon, check;
            TextView label;
            LinearLayout restoreRowId;

            public CustomViewHolder(View itemView) {
                super(itemView);

                // Views come from the backup_row layout inflated in onCreateViewHolder.
                icon = (ImageView) itemView.findViewById(R.id.iappIcon);
                check = (ImageView) itemView.findViewById(R.id.check);
                label = (TextView) itemView.findViewById(R.id.applabel);
                restoreRowId = (LinearLayout) itemView.findViewById(R.id.backUpRowId);
            }
        }
    }

}
