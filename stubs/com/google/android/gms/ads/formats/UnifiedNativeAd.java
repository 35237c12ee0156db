// Stand-in for the ad SDK (not served here): a placeholder native ad's headline, body, call to
// action and icon.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public class UnifiedNativeAd extends NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;

    /**
     * Public and concrete here, unlike the SDK's abstract UnifiedNativeAd, which apps receive only
     * from a loader.
     */
    public UnifiedNativeAd(String headline, String body, String callToAction, final Drawable iconDrawable) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        icon = new Image() {
            @Override
            public Drawable getDrawable() {
                return iconDrawable;
            }
        };
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
