/*
 * Robolectric tests of the latest-apps screen. They cover its grid of three bundled apps, store
 * links with a toast fallback, the native-ad rotation and banner, and the consent dialog. The
 * consent answer decides whether the banner's request asks for non-personalised ads. Glide is torn
 * down after each test so its loads do not carry over.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.nextStarted;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydelin.dolphins.jigsaw.puzzle.start.StartActivity;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LatestAppsActivityTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * btnPlay gets its click listener only once the screen's setup has finished, so waitFor polls
     * for it before any test interacts with the screen.
     */
    static ActivityController<LatestAppsActivity> openLatestApps() throws Exception {
        final ActivityController<LatestAppsActivity> controller = Robolectric.buildActivity(LatestAppsActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.btnPlay).hasOnClickListeners());
        return controller;
    }

    @Test
    @Config(qualifiers = "de")
    public void bundledAppsShowInTheDeviceLanguageAndOpenTheirStorePage() throws Exception {
        ActivityController<LatestAppsActivity> controller = openLatestApps();
        LatestAppsActivity latestApps = controller.get();
        final GridView grid = latestApps.findViewById(R.id.latestAppsGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The adapter's three entries are checked first; the drawn children are awaited separately
        // because the third image arrives only after its load completes.
        assertEquals(3, grid.getAdapter().getCount());
        waitFor(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(2).findViewById(R.id.latestAppImg)).getDrawable() != null);
        // These titles come from the German resources that the de qualifier selects.
        String[] titles = {"Meeresfarben", "Waldpuzzle", "Blumen-Memory"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.latestAppTitle)).getText().toString());
        }

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent store = nextStarted(latestApps);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.forest.puzzle", store.getDataString());
        // With checkActivities on, starting an intent that nothing resolves throws, so the first
        // app's tap falls back to the gp_error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(latestApps.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());

        // the stand-in's native ads rotate above the banner
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Six seconds lets the ads load, which hides the progress view and brings the banner into
        // its holder.
        assertEquals(View.INVISIBLE, latestApps.findViewById(R.id.nativeProgress).getVisibility());
        assertTrue(((RelativeLayout) latestApps.findViewById(R.id.rlAdViewHolder)).getChildAt(0) instanceof AdView);
        // the ad rotation ends with the screen
        controller.destroy();
        assertFalse(latestApps.animateLoopHandler.hasCallbacks(latestApps.animateCallback));
    }

    /**
     * Idles so the banner's request is built, then reads the npa extra handed to AdMob's adapter.
     * A value of "1" asks for non-personalised ads; null means no such extra was set.
     */
    static String npaOfBanner(LatestAppsActivity latestApps) {
        shadowOf(Looper.getMainLooper()).idle();
        AdView banner = (AdView) ((RelativeLayout) latestApps.findViewById(R.id.rlAdViewHolder)).getChildAt(0);
        return banner.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    /**
     * Opens the consent dialog from the privacy-policy text and presses the given button. It then
     * checks the stored answer, and that the screen finishes and relaunches StartActivity.
     */
    void chooseConsent(int button, boolean personalized) throws Exception {
        LatestAppsActivity latestApps = openLatestApps().get();
        latestApps.findViewById(R.id.privacyPolicyText).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is the opposite of the expected value, so a missing preference fails this
        // check.
        assertEquals(personalized, UIApplication.prefs.getBoolean("personalizedAds", !personalized));
        assertTrue(latestApps.isFinishing());
        assertEquals(StartActivity.class.getName(), nextStarted(latestApps).getComponent().getClassName());
    }

    @Test
    public void consentChoiceIsStoredRestartsTheAppAndDecidesPersonalisedAds() throws Exception {
        // After each choice a fresh screen is opened, and its banner request reflects the
        // preference just stored.
        chooseConsent(AlertDialog.BUTTON_NEGATIVE, false);
        assertEquals("1", npaOfBanner(openLatestApps().get()));
        chooseConsent(AlertDialog.BUTTON_POSITIVE, true);
        assertNull(npaOfBanner(openLatestApps().get()));
    }
}
