package com.norrozo.naveen.assistant.fragments;

import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norrozo.naveen.assistant.MainActivity;
import com.norrozo.naveen.assistant.R;
import com.norrozo.naveen.assistant.extras.ArcProgress;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows free and total RAM in an arc gauge, refreshed every second after the page first becomes
 * visible. A button kills the background processes of installed apps other than the launcher, then
 * reports the change in free memory.
 */
public class RAM extends Fragment {

    ArcProgress arc_progress;
    boolean first=true;
    Button boostRam;
    ActivityManager.MemoryInfo mi;
    ActivityManager activityManager;
    long available,total;
    TimerTask timerTask;
    Timer timer;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View v= inflater.inflate(R.layout.fragment_ram, container, false);
     arc_progress=(ArcProgress)v.findViewById(R.id.arc_progress);
        boostRam=(Button)v.findViewById(R.id.boostRam);
        final AdView[] adView = new AdView[1];
        final AdRequest[] adRequest = new AdRequest[1];
        // The ad is initialised on a worker thread, but loadAd and the listener are set on the UI
        // thread. The ad view becomes visible when an ad loads and is hidden when loading fails.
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

        boostRam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Free MB at the tap: the timer may refresh `available` while the kill pass runs.
                final long before = available;
                // The package scan and process kills run off the UI thread. Only the gauge and
                // toast updates are posted back to it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("android.intent.action.MAIN");
                        intent.addCategory("android.intent.category.HOME");
                        ResolveInfo resolveInfo = getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        String currentHomePackage = resolveInfo.activityInfo.packageName;
                        final List<ApplicationInfo> packages = getContext().getPackageManager().getInstalledApplications(0);
                        ActivityManager mActivityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                        // kill every background process except the launcher's
                        for (final ApplicationInfo packageInfo : packages) {
                            // The package that answers the HOME intent, the current launcher, is
                            // left out of the kill pass.
                            if(!packageInfo.packageName.equals(currentHomePackage)) {
                                mActivityManager.killBackgroundProcesses(packageInfo.packageName);
                            }
                        }

                        for (final ApplicationInfo packageInfo : packages) {
                            if(!packageInfo.packageName.equals(currentHomePackage)) {
                                mActivityManager.killBackgroundProcesses(packageInfo.packageName);
                            }
                        }

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                    mi = new ActivityManager.MemoryInfo();
                                activityManager=(ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(mi);

                                // The cleaned amount is the new free MB minus the free MB at the
                                // tap. For example, 900 MB before and 1150 MB now gives "250MB of
                                // RAM cleaned", whatever the timer read in the meantime.
                                MainActivity.showToast(getActivity(),""+(mi.availMem / 1048576L-before)+"MB of RAM cleaned");

                                available=(mi.availMem / 1048576L );
                                total=(mi.totalMem / 1048576L );
                                arc_progress.setBottomText(available+"/"+total+"MB");
                                // The percentage of total RAM that is free: 1500 of 3000 MB gives
                                // 50. The float division keeps the ratio from truncating to 0
                                // before the multiplication by 100.
                                int  freePercent = (int)((((float)available/(float)total)*100));
                                arc_progress.setProgress(freePercent);
                            }
                        });
                    }
                }).start();




            }
        });
        return v;
    }
    @Override
    public void onStart() {
        super.onStart();
        // A page that is shown when the app comes back starts its ticks again.
        if(getUserVisibleHint()) setUserVisibleHint(true);
    }
    @Override
    public void onStop() {
        // Cancelling the timer stops the per-second ticks and its thread once the fragment is
        // stopped; `first` is set again so that the page starts them anew when it is shown.
        if(timer!=null) timer.cancel();
        first=true;
        super.onStop();
    }
    @Override
    public void onDestroy() {
        if(timer!=null) timer.cancel();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        // Because `first` is cleared below, the timer and the entry animation are set up only the
        // first time the page becomes visible after it starts. Later visibility changes only reach
        // super.
        if(first && isVisibleToUser) {

             timerTask= new TimerTask() {
                @Override
                public void run() {
                    mi = new ActivityManager.MemoryInfo();
                    activityManager=(ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
                    activityManager.getMemoryInfo(mi);
                    // Dividing by 1048576 (1024 * 1024) converts bytes to MB. Integer division
                    // truncates, so 1572863 bytes becomes 1.
                    available=(mi.availMem / 1048576L);
                    total=(mi.totalMem / 1048576L);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            arc_progress.setBottomText(available+"/"+total+"MB");
                            int  freePercent = (int)((((float)available/(float)total)*100));
                            arc_progress.setProgress(freePercent);
                        }
                    });
                }
            };

            first=false;
            mi = new ActivityManager.MemoryInfo();
             activityManager=(ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            available=(mi.availMem / 1048576L);
             total=(mi.totalMem / 1048576L);
                arc_progress.setBottomText(available+"/"+total+"MB");
            int  freePercent = (int)((((float)available/(float)total)*100));
            // ObjectAnimator drives ArcProgress through its "progress" setter by name. It moves
            // from the current value to the free percentage over 200 ms.
            ObjectAnimator oa=ObjectAnimator.ofInt(arc_progress,"progress",freePercent);
            oa.setDuration(200);
            oa.setInterpolator(new LinearInterpolator());
            oa.start();

            // The first tick comes after one second, then one every second. Each tick reads memory
            // on the timer thread and posts the gauge update to the UI thread.
            timer=new Timer();
            timer.scheduleAtFixedRate(timerTask,1000,1000);


        }
        super.setUserVisibleHint(isVisibleToUser);
    }


}
