// Stand-in for the mobile ads SDK's banner view: a plain View that keeps the request it was given and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Only stores the request; the SDK would fetch and show an ad.
     */
    public void loadAd(AdRequest request) {
        this.loadedRequest = request;
    }
}
