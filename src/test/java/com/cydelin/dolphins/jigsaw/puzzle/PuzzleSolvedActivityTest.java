/*
 * Robolectric tests of PuzzleSolvedActivity's save-picture button. Before each test, a solved game
 * is placed in the static UIApplication.selectedPuzzleGame, the activity is built with an
 * elapsedChrono extra, and the expected JPEG path is worked out. With the storage-write permission
 * granted, a click must write the file and toast its name. Without the permission, the click must
 * request it, and a denial must toast and leave no file.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static com.cydelin.dolphins.jigsaw.puzzle.TestScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PuzzleSolvedActivityTest {
    PuzzleSolvedActivity solved;
    File savedPicture;

    @Before
    public void solvedThirdPictureOfPack2() {
        // Set before buildActivity so it is in place when setup() creates the activity; game ID 2
        // of pack2 is expected to be saved as pack2_puzzle3.jpg.
        UIApplication.selectedPuzzleGame = new PuzzleGame(2, UIApplication.puzzleCategories.get(1), "categories/pack2/02.jpg", PuzzleGameState.SOLVED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        solved = Robolectric.buildActivity(PuzzleSolvedActivity.class,
                new Intent().putExtra("elapsedChrono", "01:02")).setup().get();
        savedPicture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                solved.getString(R.string.save_folder) + "/pack2_puzzle3.jpg");
    }

    @Test
    public void saveWithThePermissionWritesTheJpeg() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        solved.findViewById(R.id.imgSavePicture).performClick();
        // The toast may appear after the click returns, so the main looper is run until one
        // exists.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Picture pack2_puzzle3.jpg saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(savedPicture.length() > 0);
    }

    @Test
    public void saveIsAskedForAndDeniedWritesNothing() {
        solved.findViewById(R.id.imgSavePicture).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(solved).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer a permission request, so the test passes the denial in
        // itself, with request code 232.
        solved.onRequestPermissionsResult(232, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertFalse(savedPicture.exists());
    }
}
