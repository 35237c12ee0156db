// Stand-in for the ad SDK (not served here): names the network that AdRequest extras are for.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
