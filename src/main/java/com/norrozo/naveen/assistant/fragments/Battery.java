/*
 * Shows the live battery charge and temperature on an arc gauge and lets the user turn on three
 * alerts: low charge, full charge while still plugged in, and overheating. The low and heat
 * thresholds are picked from dialogs of fixed levels and stored as ints in the "Battery"
 * preferences, where 0 means off; the full-charge alert is stored as a boolean. Each time an alert
 * is set, BatteryService is stopped and started again with the one shared intent, and
 * serviceManage stops it once all three boxes are unchecked. A BatteryBroadcast receiver is
 * registered in onCreateView and unregistered in onDestroyView, and it updates the gauge on each
 * battery change.
 */
package com.norrozo.naveen.assistant.fragments;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.norrozo.naveen.assistant.MainActivity;
import com.norrozo.naveen.assistant.R;
import com.norrozo.naveen.assistant.extras.ArcProgress;
import com.norrozo.naveen.assistant.services.BatteryService;

/**
 * The fields below are shared by the anonymous listeners created in onCreateView, by the receiver
 * and by serviceManage.
 */
public class Battery extends Fragment{

    /**
     * Filled with the charge percent by BatteryBroadcast; its bottom text shows the temperature.
     */
    ArcProgress arc_progress;
    /**
     * serviceManage reads their checked states to decide whether the service is still needed.
     */
    CheckBox fullBat, lowBat, heatBat;
    /**
     * Current thresholds: a charge percent from 5 to 30 and degrees from 38 to 48, or 0 when that
     * alert is off.
     */
    int Batterylevel, heatlevel;
    /**
     * One intent to BatteryService is used by every start and stop call, so stopService names the
     * same service that was started earlier.
     */
    Intent intent;
    /**
     * True until the fragment gets its first battery broadcast, which animates the gauge from
     * zero; later broadcasts set the gauge directly.
     */
    boolean notShown=true;
    int cnt=1;
    /** Registered while the page has its view. */
    BatteryBroadcast bb;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_battery, container, false);
        arc_progress= (ArcProgress)v.findViewById(R.id.arc_progress);
        lowBat=(CheckBox)v.findViewById(R.id.lowBat);
        heatBat=(CheckBox)v.findViewById(R.id.heatBat);
        fullBat=(CheckBox)v.findViewById(R.id.fullBat);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest battery
        // state at once and the gauge fills without waiting for a change.
        IntentFilter intentFilter=new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        bb=new BatteryBroadcast();
        // onDestroyView must unregister this same instance, or the receiver outlives the view
        // whose gauge it updates.
        getContext().registerReceiver(bb, intentFilter);

        // One-element arrays let the anonymous Runnables below assign to these final locals.
        final AdView[] adView = new AdView[1];
        final AdRequest[] adRequest = new AdRequest[1];

        // MobileAds.initialize runs off the main thread. Loading and the visibility changes are
        // posted back to the main looper, because views may only be changed on the UI thread; a
        // page that is gone by then needs no activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(v.getContext(), "ca-app-pub-0000000000000000~0000000000");
                // The view is only looked up on this thread; every change to it happens in the
                // main-thread post below.
                adView[0] = (AdView) v.findViewById(R.id.adView);
                adRequest[0] = new AdRequest.Builder().build();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is attached after loadAd; a loaded ad makes the view
                        // visible, and a failure removes it from the layout.
                        adView[0].loadAd(adRequest[0]);
                        adView[0].setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                adView[0].setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onAdFailedToLoad(int error) {

                                adView[0].setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        }).start();

            // Built once and reused; each alert selection adds the "lowbattery" category to it
            // before starting the service again.
            intent = new Intent(getContext(), BatteryService.class);

        //Retrieving Low battery level if exists
        final SharedPreferences sp= getActivity().getSharedPreferences("Battery", Context.MODE_PRIVATE);
        final SharedPreferences.Editor spe = sp.edit();
        // Any value other than 0 is the chosen percent and is shown in the label; for example, 15
        // gives "(Now at: 15%)".
        Batterylevel = sp.getInt("seek", 0);
        if(Batterylevel!=0){
            lowBat.setChecked(true);
            lowBat.setText("Notify when battery is low  "+
                    "(Now at: "+ Batterylevel+"%)");
        }else{
            lowBat.setChecked(false);
            lowBat.setText("Notify when battery is low");
        }

        // onClick fires after the box has toggled, so isChecked is the new state: checked opens
        // the level dialog, and unchecked turns the alert off.
        lowBat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lowBat.isChecked()){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View v = inflater.inflate(R.layout.low_battery_dialog, null);
                    builder.setView(v);
                    final AlertDialog dialog = builder.create();
                    // The animation style is set on the window before show, so the dialog opens
                    // with it.
                    dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                    // Back presses and outside taps do not close it, so it ends only through
                    // Cancel, which unticks the box, or through a level row, which keeps it
                    // ticked.
                    dialog.setCancelable(false);
                    TextView cancel = (TextView) v.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            lowBat.setChecked(false);
                            dialog.cancel();
                        }
                    });
                    LinearLayout p5 = (LinearLayout) v.findViewById(R.id.p5);
                    LinearLayout p10 = (LinearLayout) v.findViewById(R.id.p10);
                    LinearLayout p15 = (LinearLayout) v.findViewById(R.id.p15);
                    LinearLayout p20 = (LinearLayout) v.findViewById(R.id.p20);
                    LinearLayout p25 = (LinearLayout) v.findViewById(R.id.p25);
                    LinearLayout p30 = (LinearLayout) v.findViewById(R.id.p30);
                    // Each level row runs the same steps with its own number: commit writes the
                    // value synchronously before the service is stopped and started again, so the
                    // restart comes after the write; then the label and a toast show the choice.
                    p5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Batterylevel = 5;
                            spe.putInt("seek", 5);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            lowBat.setText("Notify when battery is low  (Now at: 5%)");
                            MainActivity.showToast(getActivity(), "Low Battery alert is set at 5%");
                            lowBat.setChecked(true);
                            dialog.cancel();
                        }
                    });
                    p10.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Batterylevel = 10;
                            spe.putInt("seek", 10);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            lowBat.setText("Notify when battery is low  (Now at: 10%)");
                            MainActivity.showToast(getActivity(), "Low Battery alert is set at 10%");
                            lowBat.setChecked(true);
                            dialog.cancel();
                        }
                    });
                    p15.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Batterylevel = 15;
                            spe.putInt("seek", 15);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            lowBat.setText("Notify when battery is low  (Now at: 15%)");
                            MainActivity.showToast(getActivity(), "Low Battery alert is set at 15%");
                            lowBat.setChecked(true);
                            dialog.cancel();
                        }
                    });
                    p20.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Batterylevel = 20;
                            spe.putInt("seek", 20);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            lowBat.setText("Notify when battery is low  (Now at: 20%)");
                            MainActivity.showToast(getActivity(), "Low Battery alert is set at 20%");
                            lowBat.setChecked(true);
                            dialog.cancel();
                        }
                    });
                    p25.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Batterylevel = 25;
                            spe.putInt("seek", 25);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            lowBat.setText("Notify when battery is low  (Now at: 25%)");
                            MainActivity.showToast(getActivity(), "Low Battery alert is set at 25%");
                            lowBat.setChecked(true);
                            dialog.cancel();
                        }
                    });
                    p30.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Batterylevel = 30;
                            spe.putInt("seek", 30);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            lowBat.setText("Notify when battery is low  (Now at: 30%)");
                            MainActivity.showToast(getActivity(), "Low Battery alert is set at 30%");
                            lowBat.setChecked(true);
                            dialog.cancel();
                        }
                    });
                    // Shown only after every row listener has been attached.
                    dialog.show();
                }
                else{
                    // Storing 0 marks the low alert off; serviceManage then stops the service only
                    // if the other two boxes are also unchecked.
                    lowBat.setText("Notify when battery is low");
                    spe.putInt("seek", 0);
                    spe.commit();
                    serviceManage();
                }
            }
        });

        // Restored before the listener below is attached, so the saved state does not fire it and
        // restart the service each time the view is created.
        fullBat.setChecked(sp.getBoolean("status", false));
        fullBat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Enabling stores the flag and restarts the service; disabling leaves the decision
                // to serviceManage.
                if(b){
                    spe.putBoolean("status", true);
                    spe.commit();
                    MainActivity.showToast(getActivity(), "You will be notified when battery has fully charged and still device is plugged in to charger");
                    getContext().stopService(intent);
                    intent.addCategory("lowbattery");
                    getContext().startService(intent);
                }
                else{
                    spe.putBoolean("status", false);
                    spe.commit();
                    serviceManage();
                }
            }
        });

        //Retrieving heating level
        heatlevel = sp.getInt("heatseek", 0);
        // Same rule as the low-charge value: 0 is off, and any other value is shown in degrees,
        // for example "(Now at: 40°c)".
        if(heatlevel!=0){
            heatBat.setChecked(true);
            heatBat.setText("Notify when battery is overheating  "+
                    "(Now at: "+ heatlevel+"°c)");
        }else{
            heatBat.setChecked(false);
            heatBat.setText("Notify when battery is overheating");
            // By this point all three boxes hold their saved states, so a page opened with no
            // alert enabled stops any running service.
            serviceManage();
        }

        // Follows the same flow as the low-charge box, with degrees from 38 to 48 in steps of 2
        // stored under "heatseek".
        heatBat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(heatBat.isChecked()){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View v = inflater.inflate(R.layout.heating_battery_dialog, null);
                    builder.setView(v);
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                    dialog.setCancelable(false);
                    TextView cancel = (TextView) v.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            heatBat.setChecked(false);
                            dialog.cancel();
                        }
                    });
                    LinearLayout t38 = (LinearLayout) v.findViewById(R.id.t38);
                    LinearLayout t40 = (LinearLayout) v.findViewById(R.id.t40);
                    LinearLayout t42 = (LinearLayout) v.findViewById(R.id.t42);
                    LinearLayout t44 = (LinearLayout) v.findViewById(R.id.t44);
                    LinearLayout t46 = (LinearLayout) v.findViewById(R.id.t46);
                    LinearLayout t48 = (LinearLayout) v.findViewById(R.id.t48);
                    // Same order as the low-charge rows: commit, restart the service, then update
                    // the label and show a toast.
                    t38.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            heatlevel = 38;
                            spe.putInt("heatseek", 38);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            heatBat.setText("Notify when battery is overheating  (Now at: 38°c)");
                            MainActivity.showToast(getActivity(), "Battery heating alert is set at 38°c");
                            heatBat.setChecked(true);
                            dialog.cancel();

                        }
                    });
                    t40.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            heatlevel = 40;
                            spe.putInt("heatseek", 40);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            heatBat.setText("Notify when battery is overheating  (Now at: 40°c)");
                            MainActivity.showToast(getActivity(), "Battery heating alert is set at 40°c");
                            heatBat.setChecked(true);
                            dialog.cancel();

                        }
                    });
                    t42.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            heatlevel = 42;
                            spe.putInt("heatseek", 42);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            heatBat.setText("Notify when battery is overheating  (Now at: 42°c)");
                            MainActivity.showToast(getActivity(), "Battery heating alert is set at 42°c");
                            heatBat.setChecked(true);
                            dialog.cancel();

                        }
                    });
                    t44.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            heatlevel = 44;
                            spe.putInt("heatseek", 44);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            heatBat.setText("Notify when battery is overheating  (Now at: 44°c)");
                            MainActivity.showToast(getActivity(), "Battery heating alert is set at 44°c");
                            heatBat.setChecked(true);
                            dialog.cancel();

                        }
                    });
                    t46.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            heatlevel = 46;
                            spe.putInt("heatseek", 46);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            heatBat.setText("Notify when battery is overheating  (Now at: 46°c)");
                            MainActivity.showToast(getActivity(), "Battery heating alert is set at 46°c");
                            heatBat.setChecked(true);
                            dialog.cancel();

                        }
                    });
                    t48.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            heatlevel = 48;
                            spe.putInt("heatseek", 48);
                            spe.commit();
                            getContext().stopService(intent);
                            intent.addCategory("lowbattery");
                            getContext().startService(intent);
                            heatBat.setText("Notify when battery is overheating  (Now at: 48°c)");
                            MainActivity.showToast(getActivity(), "Battery heating alert is set at 48°c");
                            heatBat.setChecked(true);
                            dialog.cancel();

                        }
                    });
                    dialog.show();
                }
                else{
                    // Storing 0 under "heatseek" marks the heat alert off before serviceManage
                    // checks the other boxes.
                    heatBat.setText("Notify when battery is overheating");
                    spe.putInt("heatseek", 0);
                    spe.commit();
                    serviceManage();
                }
            }
        });
        return v;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView; each new view registers a fresh receiver,
        // so the old one must be removed here.
        getContext().unregisterReceiver(bb);
        super.onDestroyView();
    }

    //Broadcast for displaying the battery status in the arc_progress view.
    public class BatteryBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1 for either value.
            int level = intent.getIntExtra("level", -1);
            int temperature = intent.getIntExtra("temperature", -1);
            // The temperature extra is in tenths of a degree; for example, 365 becomes 36500 and
            // then 36.5.
            double roundOff = (double) Math.round(temperature*100.0)/1000.0;
            arc_progress.setBottomText(roundOff+ "°c");
            // notShown is not reset when the view is rebuilt, so only the first broadcast this
            // fragment instance gets animates, from 0 to the level over 200 ms; ObjectAnimator
            // drives setProgress through the "progress" property name.
            if(notShown){
                ObjectAnimator oa = ObjectAnimator.ofInt(arc_progress, "progress", 0, level);
                oa.setDuration(200);
                oa.setInterpolator(new LinearInterpolator());
                oa.start();
                notShown = false;
            }
            else
                arc_progress.setProgress(level);
        }
    }
    /**
     * Stops the service only when none of the three alerts is ticked; if any is still on, the
     * running service is left as it is.
     */
    public void serviceManage(){
        if(!fullBat.isChecked() && !heatBat.isChecked() && !lowBat.isChecked()){
            getContext().stopService(intent);
        }

    }

}
