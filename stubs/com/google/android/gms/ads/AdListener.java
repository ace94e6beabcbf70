// Stand-in for Google Mobile Ads, which no registry here serves: it only lets the pages run.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
