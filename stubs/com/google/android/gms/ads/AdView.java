// Stand-in for the ad SDK (not served here): a banner that shows a plain "Ad" placeholder once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {
    private AdRequest adRequest;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF37474F);
        setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the placeholder at once with no network call, unlike the SDK's AdView, which loads
     * asynchronously.
     */
    public void loadAd(AdRequest request) {
        adRequest = request;
        setVisibility(View.VISIBLE);
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }
}
