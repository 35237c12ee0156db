/*
 * Keeps one helper per Activity in a map, so screens that call getInstance share their ads. Every
 * request goes through buildAdRequest, which reads the ConsentAds preference each time. The
 * interstitial and the rewarded video are asked for again right after being shown, so the next one
 * loads in the meantime. onStop removes the helper once its screen is finishing.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * The ads of one screen: native ads, the banner, the interstitial and the rewarded video. Every
 * request follows the choice made in ConsentAds.
 */
public class AdHelper {
    public static final int ACTION_AD_ONLY = 1;
    /**
     * Keyed by Activity; onStop removes the entry when that screen finishes.
     */
    private static final WeakHashMap<Activity, AdHelper> helpers = new WeakHashMap<Activity, AdHelper>();

    public interface AdsListener {
        void nativeLoaded();

        void nativeFailed();
    }

    public interface RewardListener {
        void onRewardCompleted();
    }

    final Activity activity;
    ArrayList<UnifiedNativeAd> adMobNativeAds = new ArrayList<UnifiedNativeAd>();
    InterstitialAd interstitialAd;
    RewardedAd rewardedAd;

    private AdHelper(Activity activity) {
        this.activity = activity;
    }

    public static AdHelper getInstance(Activity activity) {
        AdHelper helper = helpers.get(activity);
        if (helper == null) {
            helper = new AdHelper(activity);
            helpers.put(activity, helper);
        }
        return helper;
    }

    AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Without consent to personalised ads, the AdMob "npa" extra set to "1" asks for
        // non-personalised ones. A missing preference counts as no consent.
        if (!UIApplication.prefs.getBoolean(ConsentAds.PREF_PERSONALIZED_ADS, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Asks for count native ads; listener.nativeLoaded runs once all of them are in, nativeFailed
     * when the load fails.
     */
    public void initializeAdMobNative(final AdsListener listener, final int count) {
        final ArrayList<UnifiedNativeAd> ads = new ArrayList<UnifiedNativeAd>();
        // The new list replaces the old one at once, so getAdMobNativeAds returns only this
        // request's ads, filling as they arrive.
        adMobNativeAds = ads;
        AdLoader adLoader = new AdLoader.Builder(activity)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        ads.add(ad);
                        // Fires once, when the ad that brings the list to count arrives: with
                        // count 3, nativeLoaded runs on the third ad only. If fewer arrive, it
                        // never runs.
                        if (ads.size() == count) {
                            listener.nativeLoaded();
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // May run after some ads have already arrived, and those ads stay in the
                        // list.
                        listener.nativeFailed();
                    }
                })
                .build();
        adLoader.loadAds(buildAdRequest(), count);
    }

    public ArrayList<UnifiedNativeAd> getAdMobNativeAds() {
        return adMobNativeAds;
    }

    public void addAdMobBanner(RelativeLayout holder) {
        AdView adView = new AdView(activity);
        holder.removeAllViews();
        // Replaces whatever the holder contained with a full-width banner 50 dp tall.
        holder.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                UIApplication.convertDipToPixels(50, activity)));
        adView.loadAd(buildAdRequest());
    }

    public void onReload(int action) {
        // Only ACTION_AD_ONLY triggers a load, and only when no interstitial is loaded, so a ready
        // ad isn't discarded.
        if (action == ACTION_AD_ONLY && (interstitialAd == null || !interstitialAd.isLoaded())) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.loadAd(buildAdRequest());
        }
    }

    public void showInterstitalForActionName(String actionName) {
        // actionName isn't used, and an ad that isn't ready is simply skipped.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
        // Runs whether or not an ad was shown; onReload asks for a new one only when none is
        // loaded.
        onReload(ACTION_AD_ONLY);
    }

    public void initAdMobRewardedVideo() {
        rewardedAd = new RewardedAd(activity);
        rewardedAd.loadAd(buildAdRequest());
    }

    public boolean isVideoReady() {
        // Stays false until the requested video has loaded.
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    /**
     * Shows the ready video; its reward goes to the screen, a RewardListener. The next video is
     * asked for at once.
     */
    public void showRewardedVideo() {
        // The Activity must implement RewardListener, because the reward reaches it through a
        // cast.
        rewardedAd.show(activity, new RewardedAd.OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward() {
                ((RewardListener) activity).onRewardCompleted();
            }
        });
        // Replaces rewardedAd at once, so isVideoReady stays false until the next video loads.
        initAdMobRewardedVideo();
    }

    /**
     * A screen that is closing lets its ads go.
     */
    public void onStop() {
        // Only a finishing screen drops its helper; a screen that is merely stopped keeps its ads
        // for when it returns.
        if (activity.isFinishing()) {
            helpers.remove(activity);
        }
    }
}
