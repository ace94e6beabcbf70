/*
 * Lists the apps a user can remove, which are apps without the system flag plus updated system
 * apps, sorted by label in a four-column grid. The user can tick some or all of them, and the
 * ticked ones are then removed one at a time through the system uninstall screen. packsUser backs
 * the grid and uninstallArray queues the ticked entries in tick order. The tick-all box, each
 * row's tap handler and the result handler keep the two lists and the count text in step. Each
 * removal reports to onActivityResult, which drops the queue head and launches the next until the
 * queue is empty, then rebuilds the list.
 */
package com.norrozo.naveen.assistant.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.norrozo.naveen.assistant.extras.Communicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The host activity has to implement Communicator, because onAttach casts the context to it.
 */
public class Uninstall extends Fragment {

    TextView appsCount;
    TextView uninstallCount;
    Button uninstall;
    RecyclerView uninstallList;
    UninstallAdaptor uninstallAdaptor;
    GridLayoutManager gridLayoutManager;
    Communicator communicator;
    CheckBox all;
    Intent intent;
    /**
     * Raw list from the package manager, refilled by both list builders and read only while
     * packsUser is being built.
     */
    ArrayList<PackageInfo> packs;
    PackageManager pm ;
    Animation checkAnim,unCheckAnim;
    /**
     * The adapter binds rows by index into this list, so any change to it needs
     * notifyDataSetChanged for the grid to follow.
     */
    ArrayList<AppDetails> packsUser = new ArrayList<>();
    /**
     * Filled with the same objects packsUser holds, not copies; index 0 is always the next app
     * handed to the uninstall screen.
     */
    ArrayList<AppDetails> uninstallArray = new ArrayList<>();
    /**
     * Starts true so that the app list is loaded only the first time this page becomes visible.
     * It is set to false as the loading thread starts.
     */
    boolean isFirst = true;
    /**
     * Becomes true if any removal in the current batch returns RESULT_OK, so the closing toast
     * still shows when later ones are cancelled; it is reset after each batch.
     */
    boolean uninstalled = false;
    public Uninstall() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         final View v =  inflater.inflate(R.layout.fragment_uninstall, container, false);

        appsCount = (TextView)v.findViewById(R.id.appsCount);
        uninstallCount = (TextView)v.findViewById(R.id.uninstallCount);
        uninstallCount.setText("0");
        uninstallList = (RecyclerView)v.findViewById(R.id.uninstallList);
        all = (CheckBox)v.findViewById(R.id.all);
        uninstall = (Button)v.findViewById(R.id.backUp);
        checkAnim = AnimationUtils.loadAnimation(getContext(),R.anim.check_anim);
        unCheckAnim = AnimationUtils.loadAnimation(getContext(),R.anim.un_check_anim);


        // GridSpacesItemDecoration reads this span count of 4 back to split the spacing between
        // columns.
        gridLayoutManager = new GridLayoutManager(getContext(), 4);

        // One-element arrays let the anonymous runnables below assign these captured locals, which
        // must stay effectively final.
        final AdView[] adView = new AdView[1];
        final AdRequest[] adRequest = new AdRequest[1];

        // MobileAds.initialize and the request building run on a worker thread rather than the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(v.getContext(), "ca-app-pub-0000000000000000/0000000000");
                adView[0] = (AdView)v.findViewById(R.id.adView);
                adRequest[0] = new AdRequest.Builder().build();

                // The ad is loaded and its listener attached on the UI thread, since they touch
                // the view. The main looper takes it, so a page that is gone needs no activity.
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
                            public void onAdFailedToLoad(int i) { adView[0].setVisibility(View.GONE); }
                        });
                    }
                });
            }
        }).start();

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The box's state after the click sets the flag of every listed app.
                boolean b = all.isChecked();

                for(AppDetails detail:packsUser) {
                    detail.check = b;
                }

                // Removing every listed app before re-adding them all keeps each one queued once,
                // e.g. with 2 of 5 ticked, ticking all leaves 5 queued rather than 7.
                uninstallArray.removeAll(packsUser);

                if(b) uninstallArray.addAll(packsUser);

                uninstallCount.setText(""+uninstallArray.size());
                // Rebinds every row so the check marks follow the new flags.
                uninstallAdaptor.notifyDataSetChanged();
            }
        });

        uninstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With nothing queued no screen is opened; the user only sees a toast.
                if(uninstallArray.size()==0) {
                    MainActivity.showToast(getActivity(),"Select at least an app to uninstall");
                }else {
                    // Only the head of the queue is launched here, and onActivityResult launches
                    // each later one in turn.
                    intent = new Intent(Intent.ACTION_DELETE);
                    intent.setData(Uri.parse("package:" + uninstallArray.get(0).packagename));
                    // Without it the uninstall screen answers no result, and never RESULT_OK.
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    startActivityForResult(intent, 1);
                }

            }
        });
        return v;
    }

    @Override
    public void onAttach(Context context) {

        // Throws ClassCastException when the host does not implement Communicator.
        communicator = (Communicator) context;
        super.onAttach(context);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one both uninstall launches use.
        if (requestCode == 1) {
            if(resultCode  == Activity.RESULT_OK) uninstalled = true;
            // The head is dropped whatever the result code, so a cancelled removal does not halt
            // the rest of the queue.
            uninstallArray.remove(0);
            // An empty queue ends the batch: the host's refreshBackUp is called, the toast is
            // shown if anything was removed, and the list is rebuilt so removed apps drop out.
            if(uninstallArray.isEmpty()){

                communicator.refreshBackUp();
                if(uninstalled) MainActivity.showToast(getActivity(), "Selected apps are uninstalled");
                uninstalled = false;
                    packsUser.clear();
                    // This rebuild runs on the UI thread, unlike the first load in
                    // setUserVisibleHint.
                    packs = (ArrayList<PackageInfo>) getContext().getPackageManager().getInstalledPackages(0);
                    pm = getContext().getPackageManager();
                    for (PackageInfo pi : packs) {
                        AppDetails appDetails = new AppDetails();
                        ApplicationInfo app = null;
                        try {
                            app = pm.getApplicationInfo(pi.packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // Updated system apps are kept first; the else branch keeps only apps
                        // without FLAG_SYSTEM, so a system app that was never updated is left out.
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

                // String.compareTo compares by character code, so labels that start with a capital
                // sort before lowercase ones, e.g. "Zebra" before "apple".
                Collections.sort(packsUser, new Comparator<AppDetails>() {
                    @Override
                    public int compare(AppDetails appDetails, AppDetails t1) {
                        return appDetails.label.compareTo(t1.label);
                    }
                });

                // The queue is empty here, so the count shows 0 and the tick-all box is cleared.
                appsCount.setText("Total installed apps: " + packsUser.size());
                uninstallCount.setText("0");
                all.setChecked(false);
                uninstallAdaptor.notifyDataSetChanged();

            }else {
                // Launches the new head of the queue, which reports back here under the same
                // request code.
                intent = new Intent(Intent.ACTION_DELETE);
                intent.setData(Uri.parse("package:" + uninstallArray.get(0).packagename));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, 1);
            }

        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {


        // The hint is called whenever the page's visibility changes, and isFirst limits loading to
        // the first time the page is shown.
        if(isFirst&&isVisibleToUser){

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The whole list is built and sorted on this worker thread before any adapter
                    // exists, so the grid only ever sees the finished list.
                    packs = (ArrayList<PackageInfo>) getContext().getPackageManager().getInstalledPackages(0);
                    pm = getContext().getPackageManager();
                    for (PackageInfo pi : packs) {
                        AppDetails appDetails = new AppDetails();
                        ApplicationInfo app = null;
                        try {
                            app = pm.getApplicationInfo(pi.packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            continue;
                        }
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
                        public int compare(AppDetails appDetails, AppDetails t1) {
                            return appDetails.label.compareTo(t1.label);
                        }

                    });

                    // Views may only be touched on the UI thread, so the grid, the adapter and the
                    // tick-all box are set up here.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appsCount.setText("Total installed apps :" + packsUser.size());
                            uninstallList.setLayoutManager(gridLayoutManager);
                            // 40 pixels of spacing with outer edges included; the worked numbers
                            // are in GridSpacesItemDecoration.
                            uninstallList.addItemDecoration(new GridSpacesItemDecoration(40, true));
                            uninstallAdaptor = new UninstallAdaptor();
                            uninstallList.setAdapter(uninstallAdaptor);
                            // The tick-all box appears only once there is a list for it to act on.
                            all.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }).start();
            // Cleared as soon as the thread starts, not when it finishes, so another visibility
            // change during loading starts no second load.
            isFirst = false;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }



    public class UninstallAdaptor extends RecyclerView.Adapter<UninstallAdaptor.CustomViewHolder> {

        /**
         * Read when the adapter is built inside the UI runnable, and used to load the row
         * animations.
         */
        Context context = getContext();

        /**
         * These fields hide the fragment's animations of the same names; each onCreateViewHolder
         * reloads them, so every row uses the most recently loaded pair.
         */
        Animation checkAnim,unCheckAnim;
        class CustomViewHolder extends RecyclerView.ViewHolder {


            ImageView icon;
            ImageView check;
            TextView label;
            LinearLayout backUpRowId;

            public CustomViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.iappIcon);
                check = (ImageView) itemView.findViewById(R.id.check);
                label = (TextView) itemView.findViewById(R.id.applabel);
                backUpRowId = (LinearLayout)itemView.findViewById(R.id.backUpRowId);
            }

        }
        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.backup_row, parent, false);

            checkAnim = AnimationUtils.loadAnimation(context,R.anim.check_anim);
            unCheckAnim = AnimationUtils.loadAnimation(context,R.anim.un_check_anim);

            return new CustomViewHolder(itemView);

        }

        @Override
        public void onBindViewHolder(final CustomViewHolder holder, final int position) {

            holder.icon.setImageDrawable(packsUser.get(position).icon);
            holder.label.setText(packsUser.get(position).label);
            // The mark is set both ways because a recycled holder keeps the visibility of the row
            // it showed last.
            if(packsUser.get(position).check) holder.check.setVisibility(View.VISIBLE);
            else holder.check.setVisibility(View.GONE);

            holder.backUpRowId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Flips the entry's flag, then animates the mark and adds the entry to or
                    // removes it from the queue to match.
                    packsUser.get(position).check = !packsUser.get(position).check;
                    // view is the clicked row layout, so the mark is looked up inside it.
                    View iv = view.findViewById(R.id.check);

                    if(!packsUser.get(position).check) {
                        iv.startAnimation(unCheckAnim);
                        iv.setVisibility(View.GONE);
                        uninstallArray.remove(packsUser.get(position));
                    } else {
                        iv.startAnimation(checkAnim);
                        iv.setVisibility(View.VISIBLE);
                        uninstallArray.add(packsUser.get(position));
                    }

                    uninstallCount.setText(""+uninstallArray.size());
                    // The tick-all box is on only while every listed app is queued, e.g. 12 of 12,
                    // and goes off as soon as one is unticked.
                    all.setChecked(uninstallArray.size()==packsUser.size());

                }
            });
        }

        @Override
        public int getItemCount() {
            return packsUser.size();
        }
    }

    /**
     * Splits a fixed spacing across the columns of a GridLayoutManager so each cell gets the same
     * total horizontal inset; any other layout manager gets no offsets.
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
            if (parent.getLayoutManager() instanceof GridLayoutManager) {
                GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
                int spanCount = layoutManager.getSpanCount();
                // item position
                int position = parent.getChildAdapterPosition(view);
                // item column
                int column = position % spanCount;

                if (includeEdge) {
                    // With spacing 40 and 4 columns, the columns get left/right of 40/10, 30/20,
                    // 20/30 and 10/40, so every gap between neighbours adds up to 40, as do both
                    // outer edges.
                    outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                    outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
                    // Only the first row gets top spacing and every row gets bottom spacing, so
                    // rows sit 40 apart with 40 above and below the grid.
                    if (position < spanCount) { // top edge
                        outRect.top = spacing;
                    }
                    outRect.bottom = spacing; // item bottom
                } else {
                    // With spacing 40 and 4 columns this gives 0/30, 10/20, 20/10 and 30/0, so
                    // neighbours are still 40 apart but the outer edges get nothing.
                    outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                    outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                    // Every row but the first gets top spacing, which puts the gap only between
                    // rows.
                    if (position >= spanCount) {
                        outRect.top = spacing; // item top
                    }
                }
            }

        }
    }


}
