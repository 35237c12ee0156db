/*
 * Robolectric tests of the PuzzlesByCategory grid: the states a first visit writes, how they are
 * read back, how grid positions map to puzzles between native ad cells, and unlocking through a
 * rewarded video. openPack builds the screen for a pack index, and cell lays the grid out so a
 * position's view can be clicked or inspected. Static flags outlive one test, so setUp and
 * tearDown reset them.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static com.cydelin.dolphins.jigsaw.puzzle.AlarmReceiverTest.stateOf;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.nextStarted;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.png;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzlesByCategoryTest {
    UIApplication app;

    @Before
    public void setUp() {
        app = (UIApplication) RuntimeEnvironment.getApplication();
        // Static fields keep their values from the previous test, so each test starts with both
        // flags false.
        PuzzlesByCategory.lockedForPressedCategory = false;
        UIApplication.puzzleUpdated = false;
    }

    @After
    public void tearDown() {
        // Only lockedPuzzleOpensOnlyThroughAWatchedVideo sets this, so resetting it keeps later
        // tests without a ready video.
        RewardedAd.videoAvailableForTests = false;
        Glide.tearDown();
    }

    static ActivityController<PuzzlesByCategory> openPack(int index) {
        ActivityController<PuzzlesByCategory> controller = Robolectric.buildActivity(PuzzlesByCategory.class,
                new Intent().putExtra("selectedCategoryIndex", index)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * RecyclerView creates view holders only during layout, so the grid is measured and laid out
     * by hand at screen width and 4000 px high, tall enough for the rows used here; a position
     * still not laid out gives a null holder, and reading itemView then throws.
     */
    static View cell(PuzzlesByCategory list, int position) throws Exception {
        final RecyclerView grid = list.gridView;
        grid.measure(View.MeasureSpec.makeMeasureSpec(UIApplication.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, UIApplication.screenWidth, 4000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void firstVisitOpensFivePuzzlesWritesBothPacksAndStartsTheAlarm() throws Exception {
        PuzzlesByCategory list = openPack(1).get();
        PuzzleGameState[] states = app.arrayOfPuzzleStates();
        assertEquals(10, states.length);
        for (int i = 0; i < 10; i++) {
            // Opening pack index 1 still writes both pack1 and pack2: in each, the first five
            // puzzles start NONE and the last five LOCKED.
            assertEquals(i < 5 ? PuzzleGameState.NONE : PuzzleGameState.LOCKED, states[i]);
            assertEquals(states[i].toString(), stateOf(app, "pack1", i));
            assertEquals(states[i].toString(), stateOf(app, "pack2", i));
        }
        assertEquals("5+20", UIApplication.readText(new File(app.getFilesDir(), UIApplication.COUNTER_FILE)));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        // The default of true makes this fail if the key was never written, so it checks that the
        // flag was stored as false.
        assertFalse(UIApplication.prefs.getBoolean("alarmStarted", true));
        // the native ads take every third cell
        assertEquals(10 + app.getResources().getInteger(R.integer.nativeNo), list.gridView.getAdapter().getItemCount());
        png(list, "3-puzzle-list");

        // Cell 0 holds puzzle 0, and pack index 1 is pack2, so the config screen gets
        // categories/pack2/00.jpg.
        cell(list, 0).performClick();
        Intent config = nextStarted(list);
        assertEquals(PuzzleConfigActivity.class.getName(), config.getComponent().getClassName());
        assertEquals("categories/pack2/00.jpg", config.getStringExtra("puzzleGameLocationInAssetFolder"));
        assertEquals(0, UIApplication.selectedPuzzleGame.puzzleGameID);
        assertEquals("pack2", UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName);
    }

    @Test
    public void statesAreReadBackFromThePacksFile() throws Exception {
        // The first open writes the packs file, so the saves below change entries that already
        // exist; the second open reads them back.
        openPack(0);
        app.savePuzzleGameState(app, app.path("pack1"), 1, PuzzleGameState.PAUSED);
        app.savePuzzleGameState(app, app.path("pack1"), 3, PuzzleGameState.SOLVED);
        PuzzlesByCategory list = openPack(0).get();
        PuzzleGameState[] states = app.arrayOfPuzzleStates();
        assertEquals(PuzzleGameState.PAUSED, states[1]);
        assertEquals(PuzzleGameState.SOLVED, states[3]);
        assertEquals(PuzzleGameState.LOCKED, states[5]);
        assertEquals(View.VISIBLE, cell(list, 1).findViewById(R.id.puzzleState).getVisibility());
        assertEquals(View.INVISIBLE, cell(list, 0).findViewById(R.id.puzzleState).getVisibility());
    }

    @Test
    public void cellsMapToPuzzlesAroundTheAdCells() throws Exception {
        PuzzlesByCategory list = openPack(0).get();
        // the first visit loads both packs; the grid keeps the first pack's pictures
        assertEquals("file:///android_asset/thumbnails/pack1/00.jpg", list.puzzleImageLocationsForUIL[0]);
        CustomPuzzleGridAdapter cells = ((GridViewImageAdapter) list.gridView.getAdapter()).cells;
        // -1 marks an ad cell at each position p where p % 3 == 2; every other position holds
        // puzzle p - p / 3. For example, position 3 gives puzzle 2, which is pack1/02.jpg, and
        // position 13 gives 13 - 4 = 9.
        int[] puzzleAt = {0, 1, -1, 2, 3, -1, 4, 5, -1, 6, 7, -1, 8, 9};
        for (int position = 0; position < puzzleAt.length; position++) {
            if (puzzleAt[position] >= 0) {
                assertEquals(puzzleAt[position], cells.getPosition(position));
            }
        }
        cell(list, 2).performClick();
        assertNull(nextStarted(list));
        cell(list, 3).performClick();
        assertEquals("categories/pack1/02.jpg", nextStarted(list).getStringExtra("puzzleGameLocationInAssetFolder"));
        // Position 7 holds puzzle 5, the first LOCKED one, which is drawn under a 0.7-alpha lock
        // layer.
        assertEquals(0.7f, cell(list, 7).findViewById(R.id.puzzleLockedLeyer).getAlpha(), 0.001f);
    }

    @Test
    public void lockedPuzzleOpensOnlyThroughAWatchedVideo() throws Exception {
        PuzzlesByCategory list = openPack(0).get();
        // With no video ready, the click plays the locked sound and shows video_unavailable, and
        // puzzle 5 stays LOCKED.
        cell(list, 7).performClick();
        assertTrue(shadowOf(app.soundPool).wasResourcePlayed(R.raw.locked));
        assertEquals(app.getString(R.string.video_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("LOCKED", stateOf(app, "pack1", 5));
        assertNull(nextStarted(list));

        // Set before the screen is opened, because RewardedAd.loadAd copies the flag at load time,
        // so a later change would not reach an ad that is already loaded.
        RewardedAd.videoAvailableForTests = true;
        ActivityController<PuzzlesByCategory> controller = openPack(0);
        cell(controller.get(), 7).performClick();
        assertEquals(app.getString(R.string.unlocked), ShadowToast.getTextOfLatestToast());
        assertEquals("NONE", stateOf(app, "pack1", 5));
        // After this, position 5 holds puzzle 5 itself rather than an ad cell, and its lock layer
        // has alpha 0 because the puzzle is now NONE.
        controller.pause().resume();
        // the grid is redrawn, without its ad cells
        assertEquals(0f, cell(controller.get(), 5).findViewById(R.id.puzzleLockedLeyer).getAlpha(), 0.001f);
    }
}
