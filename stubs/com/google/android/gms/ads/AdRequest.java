// Stand-in for Google Mobile Ads, which no registry here serves: it only lets the pages run.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
