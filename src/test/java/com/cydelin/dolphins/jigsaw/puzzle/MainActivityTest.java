/*
 * Robolectric tests of the main menu. They cover opening packs, the fading pack previews and
 * rotating native ads, and sound and background choices that persist through a restart of
 * UIApplication. They also cover the rate dialog, which depends on a start counter and
 * connectivity, and the more-puzzles link. Many checks read statics on UIApplication and
 * MainActivity, so the tests reset the statics that carry over and drive the main looper by hand
 * to move timed work along.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.nextStarted;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    UIApplication app;

    @Before
    public void setUp() {
        app = (UIApplication) RuntimeEnvironment.getApplication();
        // The fade timers are static, so they are cleared here so that each test's menu starts its
        // own.
        MainActivity.animationAlphaTimer = null;
        MainActivity.animationAlphaTimer1 = null;
    }

    MainActivity openMenu() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void packTapOpensThatPackOncePerBurst() {
        MainActivity menu = openMenu();
        // Two quick taps start only one activity; the second tap is ignored until the menu
        // resumes.
        menu.findViewById(R.id.rlVideoPackHolder).performClick();
        menu.findViewById(R.id.rlVideoPackHolder).performClick();
        Intent pack = nextStarted(menu);
        assertEquals(PuzzlesByCategory.class.getName(), pack.getComponent().getClassName());
        // The video pack is category 1 and the free pack is category 0.
        assertEquals(1, pack.getIntExtra("selectedCategoryIndex", -1));
        assertNull(nextStarted(menu));
        assertTrue(shadowOf(app.soundPool).wasResourcePlayed(R.raw.open));

        // Calling onResume re-enables pack taps, which is why the free-pack tap afterwards starts
        // an activity.
        menu.onResume();
        menu.findViewById(R.id.rlFreePackHolder).performClick();
        assertEquals(0, nextStarted(menu).getIntExtra("selectedCategoryIndex", -1));
    }

    @Test
    public void previewsFadeAndNativeAdsRotate() {
        // the latest-apps screen loads two previews a pack before the menu opens
        for (Category pack : UIApplication.puzzleCategories) {
            // Preloading gives each category two BitmapDrawables, which the menu then uses
            // directly as button backgrounds.
            pack.loadPuzzlePreviewsByCategory();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity menu = controller.get();
        BitmapDrawable[] previews = UIApplication.puzzleCategories.get(1).arrayOfPuzzlePreviewsByCategory;
        assertEquals(2, previews.length);
        assertSame(previews[0], menu.btnVideoPack1.getBackground());
        assertSame(previews[1], menu.btnVideoPack2.getBackground());
        assertTrue(menu.btnVideoPack2.getAnimation() instanceof AlphaAnimation);
        assertTrue(menu.btnFreePack2.getAnimation() instanceof AlphaAnimation);
        Animation fadeIn = menu.btnVideoPack2.getAnimation();
        // After 5.6 seconds the fade has been replaced by a new animation, the first native ad is
        // showing, and the progress view is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5600));
        assertNotSame(fadeIn, menu.btnVideoPack2.getAnimation());
        View ad = ((RelativeLayout) menu.findViewById(R.id.nativeAdContainer)).getChildAt(1);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad 1", ((TextView) ad.findViewById(R.id.adTitle)).getText().toString());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.nativeProgress).getVisibility());
        // Five more seconds rotate the container on to the second ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("Ad 2", ((TextView) ad.findViewById(R.id.adTitle)).getText().toString());
        assertTrue(((RelativeLayout) menu.findViewById(R.id.rlAdViewHolder)).getChildAt(0) instanceof AdView);

        // after a rotation the new menu's previews fade, and the old menu's ad loop is gone
        MainActivity rotated = controller.recreate().get();
        assertTrue(rotated.btnVideoPack2.getAnimation() instanceof AlphaAnimation);
        assertFalse(menu.animateLoopHandler.hasCallbacks(menu.animateCallback));
    }

    @Test
    public void soundAndBackgroundChoicesSurviveARestart() {
        MainActivity menu = openMenu();
        // These two taps turn sound off and switch the background; both choices are stored, so
        // they survive the onCreate call below.
        menu.findViewById(R.id.imgSound).performClick();
        menu.findViewById(R.id.imgBgd).performClick();
        shadowOf(app.soundPool).clearPlayed();
        // With sound off, playSound plays nothing.
        app.playSound(112);
        assertFalse(shadowOf(app.soundPool).wasResourcePlayed(R.raw.click));

        // Re-running onCreate reloads the settings from the preferences, as a fresh start of the
        // app would.
        app.onCreate();
        menu = openMenu();
        assertFalse(app.soundOn);
        assertEquals(R.drawable.sound_off, shadowOf(((ImageView) menu.findViewById(R.id.imgSound)).getDrawable()).getCreatedFromResId());
        Bitmap tile = ((BitmapDrawable) menu.findViewById(R.id.rlRoot).getBackground()).getBitmap();
        // The root background is a tiled bitmap, so the chosen tile is checked by the colour of
        // its top-left pixel.
        assertEquals(0xFFDCEDC8, tile.getPixel(0, 0));

        menu.findViewById(R.id.imgSound).performClick();
        // Turning sound back on plays the click for that same tap.
        assertTrue(shadowOf(app.soundPool).wasResourcePlayed(R.raw.click));
    }

    @Test
    public void rateDialogComesOnTheSecondStartWhenOnline() throws Exception {
        openMenu();
        // Each menu start increments rateCounter; the first start leaves it at 1 and shows no
        // dialog.
        assertEquals(1, UIApplication.prefs.getInt("rateCounter", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        final MainActivity second = openMenu();
        // The dialog appears only after a background connectivity check, so the test polls for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted(second).getDataString());
        // Accepting opens this app's own store page and sets rateCounter to 100.
        assertEquals(100, UIApplication.prefs.getInt("rateCounter", 0));
    }

    @Test
    public void noRateDialogOfflineNorOnTheThirdStart() throws Exception {
        // Starting the counter at 1 makes this menu the second start, the one that asks for a
        // rating when online.
        UIApplication.editor.putInt("rateCounter", 1).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = openMenu();
        // The sleep gives the background connectivity task time to finish; idle then delivers its
        // offline result.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // with no ads, the progress view hides and the banner still comes
        assertEquals(View.INVISIBLE, offline.findViewById(R.id.nativeProgress).getVisibility());
        assertTrue(((RelativeLayout) offline.findViewById(R.id.rlAdViewHolder)).getChildAt(0) instanceof AdView);

        // The network is still absent, so the third start reaches rateCounter 3 and again shows no
        // dialog.
        openMenu();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, UIApplication.prefs.getInt("rateCounter", 0));
    }

    @Test
    public void morePuzzlesFallsBackToTheWebThenToAMessage() {
        MainActivity menu = openMenu();
        // With checkActivities on, the unresolved store intent throws and the gp_error toast is
        // shown instead.
        shadowOf(app).checkActivities(true);
        menu.findViewById(R.id.imgMorePuzzles).performClick();
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://play.google.com/store/search?q=pub:" + app.getString(R.string.morePuzzlesDevelopersName)));
        // Once the web search URL resolves, the same tap falls back from the store intent to that
        // page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
        menu.findViewById(R.id.imgMorePuzzles).performClick();
        assertEquals(web.getData(), nextStarted(menu).getData());
    }
}
