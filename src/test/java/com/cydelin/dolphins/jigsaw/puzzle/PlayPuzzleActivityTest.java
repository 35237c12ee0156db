/*
 * Robolectric tests, with native graphics so that screenshots render, of playing pack1's first
 * picture. They run from its settings screen through dragging and snapping pieces, and saving and
 * resuming a half-done game for each puzzle size. They end at the solved screen and the puzzle
 * state stored on disk. The helpers drive touches through dispatchTouchEvent, and
 * finishWithSolvedResult hands the game's result to the settings screen by hand.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static com.cydelin.dolphins.jigsaw.puzzle.AlarmReceiverTest.stateOf;
import static com.cydelin.dolphins.jigsaw.puzzle.PuzzlesByCategoryTest.cell;
import static com.cydelin.dolphins.jigsaw.puzzle.PuzzlesByCategoryTest.openPack;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.nextStarted;
import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayPuzzleActivityTest {
    UIApplication app;
    PuzzleConfigActivity config;

    /** Opens the settings of pack1's first picture, as the puzzle list's tap does. */
    @Before
    public void openSettings() throws Exception {
        app = (UIApplication) RuntimeEnvironment.getApplication();
        // The static lock flag is cleared so that a value left by an earlier test does not block
        // the list's tap.
        PuzzlesByCategory.lockedForPressedCategory = false;
        PuzzlesByCategory list = openPack(0).get();
        cell(list, 0).performClick();
        // The settings screen is built from the exact intent that the list started.
        config = Robolectric.buildActivity(PuzzleConfigActivity.class, nextStarted(list)).setup().get();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    ActivityController<PlayPuzzleActivity> press(int buttonId, int mode) {
        config.findViewById(buttonId).performClick();
        Intent intent = nextStarted(config);
        assertEquals(PlayPuzzleActivity.class.getName(), intent.getComponent().getClassName());
        // Play starts mode 100 and resume starts mode 101, both for categories/pack1/00.jpg.
        assertEquals(mode, intent.getIntExtra("puzzleGameMode", 0));
        assertEquals("categories/pack1/00.jpg", intent.getStringExtra("puzzleGameLocation"));
        return Robolectric.buildActivity(PlayPuzzleActivity.class, intent).setup();
    }

    static void drag(PlayPuzzleActivity game, int piece, float toX, float toY) {
        View view = game.pieces[piece];
        float fromX = view.getX(), fromY = view.getY();
        // Down, move and up all use the same 5-pixel offset from the piece's corner, so the corner
        // ends exactly at toX, toY.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX + 5, fromY + 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX + 5, toY + 5, 0));
    }

    static void solve(PlayPuzzleActivity game) {
        for (int i = 0; i < game.pieces.length; i++) {
            // Pieces already on their target are skipped, so solve adds one move for each piece
            // not yet in place.
            if (game.pieces[i].getX() != game.targetX(i) || game.pieces[i].getY() != game.targetY(i)) {
                // released a few pixels off its place: it snaps there
                drag(game, i, game.targetX(i) + 3, game.targetY(i) - 2);
            }
        }
    }

    String saveFile(int dim) {
        // The save file of this picture for one puzzle dimension; 4 is the 4 x 4 game.
        return app.path("categories/pack1/00.jpg", dim);
    }

    void finishWithSolvedResult(ActivityController<PlayPuzzleActivity> game) {
        assertTrue(game.get().isFinishing());
        // A solved game must finish itself with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(game.get()).getResultCode());
        game.pause().stop().destroy();
        // The result is handed to the settings screen directly, because the two activities were
        // built apart.
        shadowOf(config).receiveResult(new Intent(config, PlayPuzzleActivity.class), Activity.RESULT_OK, null);
    }

    @Test
    public void wholeGameFromPlay() throws Exception {
        png(config, "4-settings");
        ActivityController<PlayPuzzleActivity> controller = press(R.id.btnPlay, 100);
        PlayPuzzleActivity game = controller.get();
        // Merely starting a game marks the puzzle PAUSED on disk, before any move is made.
        assertEquals("PAUSED", stateOf(app, "pack1", 0));
        assertEquals(16, game.pieces.length);
        for (int i = 0; i < 16; i++) {
            assertFalse(game.nearItsPlace(game.pieces[i]));
        }
        png(game, "5-game");
        // 5.5 seconds on the chronometer shows as 00:05, and solving 16 misplaced pieces counts 16
        // moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        solve(game);

        Intent solved = nextStarted(game);
        assertEquals(PuzzleSolvedActivity.class.getName(), solved.getComponent().getClassName());
        assertEquals("00:05", solved.getStringExtra("elapsedChrono"));
        assertEquals(16, UIApplication.numOfMoves);
        finishWithSolvedResult(controller);
        assertEquals("SOLVED", stateOf(app, "pack1", 0));
        // Solving deletes the 4 x 4 save file and also finishes the settings screen.
        assertFalse(new File(saveFile(4)).exists());
        assertTrue(config.isFinishing());

        // the solved screen: the spotlight sweeps, then the content shows
        PuzzleSolvedActivity solvedScreen = Robolectric.buildActivity(PuzzleSolvedActivity.class, solved).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        png(solvedScreen, "6-solved-spotlight");
        // Three more seconds end the spotlight sweep and reveal the time and move labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, solvedScreen.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, solvedScreen.findViewById(R.id.spotlight).getVisibility());
        assertEquals("Time: 00:05", ((TextView) solvedScreen.findViewById(R.id.txtElispedTime)).getText().toString());
        assertEquals("Moves: 16", ((TextView) solvedScreen.findViewById(R.id.txtMoves)).getText().toString());
        // A dialog also opens on the solved screen and is dismissed before the final screenshot.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        png(solvedScreen, "7-solved");
    }

    @Test
    public void closeLeavesTheSettingsAsBackDoes() {
        assertNotNull(UIApplication.bluredBitmap);
        // The blurred background, held statically while the settings show, is released on close.
        config.findViewById(R.id.btnClose).performClick();
        assertTrue(config.isFinishing());
        assertNull(UIApplication.bluredBitmap);
    }

    @Test
    public void releaseFarFromItsPlaceDoesNotSnap() {
        PlayPuzzleActivity game = press(R.id.btnPlay, 100).get();
        // Half a piece width off target is beyond the snap distance, so the piece stays where it
        // was dropped yet still counts as a move.
        float farX = game.targetX(0) + game.pieceWidth / 2f, farY = game.targetY(0);
        drag(game, 0, farX, farY);
        assertEquals(farX, game.pieces[0].getX(), 0.01f);
        assertEquals(0, game.placedPieces);
        assertEquals(1, UIApplication.numOfMoves);
    }

    @Test
    public void leavingKeepsTheGameForResumeAtItsSizeOnly() throws Exception {
        ActivityController<PlayPuzzleActivity> controller = press(R.id.btnPlay, 100);
        PlayPuzzleActivity game = controller.get();
        // Piece 0 goes exactly home and piece 1 is left at (7, 9), giving one placed piece and two
        // moves for the resumed game to restore.
        drag(game, 0, game.targetX(0), game.targetY(0));
        drag(game, 1, 7, 9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        float[] places = new float[32];
        for (int i = 0; i < 16; i++) {
            places[2 * i] = game.pieces[i].getX();
            places[2 * i + 1] = game.pieces[i].getY();
        }
        game.onBackPressed();
        controller.pause().stop().destroy();
        // Leaving an unsolved game sets puzzleUpdated and writes the 4 x 4 save file.
        assertTrue(UIApplication.puzzleUpdated);
        assertTrue(new File(saveFile(4)).exists());

        Robolectric.buildActivity(PuzzleConfigActivity.class, config.getIntent()).setup();
        View resume = config.findViewById(R.id.btnResume);
        // onResume rechecks which sizes have a save, which makes the resume button visible for 4 x
        // 4.
        config.onResume();
        assertEquals(View.VISIBLE, resume.getVisibility());
        SeekBar seekBar = config.findViewById(R.id.seekBar);
        // Seek bar progress maps to dimension by adding 3: progress 2 is 5 x 5, which has no save.
        // So resume hides, and 5 is stored as the last size played.
        seekBar.setProgress(2);
        assertEquals(View.GONE, resume.getVisibility());
        assertTrue(((TextView) config.findViewById(R.id.txtPuzzleDimension)).getText().toString().endsWith("5 x 5 = 25 pieces"));
        assertEquals(5, UIApplication.prefs.getInt("lastPuzzleDimensionPlayed", 0));
        seekBar.setProgress(1);
        assertEquals(View.VISIBLE, resume.getVisibility());

        // Cleared so that the move count seen afterwards can only have come from the save.
        UIApplication.numOfMoves = 0;
        ActivityController<PlayPuzzleActivity> resumed = press(R.id.btnResume, 101);
        game = resumed.get();
        for (int i = 0; i < 16; i++) {
            assertEquals(places[2 * i], game.pieces[i].getX(), 0.01f);
            assertEquals(places[2 * i + 1], game.pieces[i].getY(), 0.01f);
        }
        assertEquals(2, UIApplication.numOfMoves);
        assertEquals(1, game.placedPieces);
        // The chronometer resumes from the 3 seconds that were saved.
        assertEquals("00:03", game.chronometer.getText().toString());

        solve(game);
        finishWithSolvedResult(resumed);
        assertFalse(new File(saveFile(4)).exists());
        // Solving a resumed game also deletes its save and moves the state away from PAUSED.
        assertNotEquals("PAUSED", stateOf(app, "pack1", 0));
    }
}
