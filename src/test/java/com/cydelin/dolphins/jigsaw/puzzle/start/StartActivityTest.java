/*
 * Robolectric does not start the activities an activity asks for, so the test builds each next
 * screen itself from the intent the previous one started, after checking the class that intent
 * names. On the latest-apps screen it clicks Play once a listener is set. It then checks the main
 * menu's two pack titles and pack images.
 */
package com.cydelin.dolphins.jigsaw.puzzle.start;

import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.nextStarted;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.png;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydelin.dolphins.jigsaw.puzzle.LatestAppsActivity;
import com.cydelin.dolphins.jigsaw.puzzle.MainActivity;
import com.cydelin.dolphins.jigsaw.puzzle.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the launcher does it: StartActivity, the latest-apps screen, its Play button
 * and the main menu. Each screen reached is written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartActivityTest {

    @After
    public void tearDown() {
        // Releases the Glide singleton that the screens used, so the next test starts with a new
        // one.
        Glide.tearDown();
    }

    @Test
    public void launcherReachesMainMenuThroughLatestApps() throws Exception {
        // The same action and category the launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent latest = nextStarted(start);
        assertEquals(LatestAppsActivity.class.getName(), latest.getComponent().getClassName());

        final LatestAppsActivity latestApps = Robolectric.buildActivity(LatestAppsActivity.class, latest).setup().get();
        final View play = latestApps.findViewById(R.id.btnPlay);
        // The Play listener may not be set yet when setup() returns, so the looper is run until it
        // is, and the click cannot land on a button that does nothing.
        waitFor(() -> play.hasOnClickListeners());
        png(latestApps, "1-latest-apps");
        play.performClick();
        Intent main = nextStarted(latestApps);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity menu = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("PACK 1", ((TextView) menu.findViewById(R.id.txtFreePackTitle)).getText().toString());
        assertEquals("PACK 2", ((TextView) menu.findViewById(R.id.txtVideoPackTitle)).getText().toString());
        // The cast needs a BitmapDrawable background, and any other drawable type throws
        // ClassCastException; a null bitmap fails the check.
        assertNotNull(((BitmapDrawable) menu.findViewById(R.id.imgFreePack1).getBackground()).getBitmap());
        assertNotNull(((BitmapDrawable) menu.findViewById(R.id.imgVideoPack1).getBackground()).getBitmap());
        png(menu, "2-main-menu");
    }
}
