// Stand-in for the ad SDK (not served here). A rewarded video unlocks content, so this stand-in
// never has one ready: only a test's own call (videoAvailableForTests = true) makes loads succeed.
// Showing a ready video rewards the user at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    public static boolean videoAvailableForTests = false;
    private boolean loaded;

    /**
     * Ignores the context and asks for no ad unit ID, unlike the SDK's RewardedAd(Context,
     * String).
     */
    public RewardedAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = videoAvailableForTests;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (loaded) {
            loaded = false;
            listener.onUserEarnedReward();
        }
    }

    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward();
    }
}
