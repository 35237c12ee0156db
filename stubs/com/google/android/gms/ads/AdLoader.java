// Stand-in for the ad SDK (not served here): delivers plain placeholder native ads on the main
// thread after the call, or a failure when the device has no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    private static final int[] COLORS = {0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA};

    private final Context context;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onLoaded;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        context = builder.context;
        onLoaded = builder.onLoaded;
        adListener = builder.adListener;
    }

    /**
     * Ignores the request and builds count placeholder ads locally, unlike the SDK, which fetches
     * ads from its server using the request's settings.
     */
    public void loadAds(AdRequest request, final int count) {
        Handler handler = new Handler(Looper.getMainLooper());
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adListener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
                }
            });
            return;
        }
        for (int i = 0; i < count; i++) {
            final int number = i + 1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLoaded.onUnifiedNativeAdLoaded(new UnifiedNativeAd("Ad " + number, "A placeholder ad",
                            "Open", new ColorDrawable(COLORS[number % COLORS.length])));
                }
            });
        }
    }

    public static class Builder {
        private final Context context;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener onLoaded;
        private AdListener adListener;

        /**
         * Takes no ad unit ID, unlike the SDK's AdLoader.Builder(Context, String).
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            onLoaded = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
