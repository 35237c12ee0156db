/*
 * Shows the solved-puzzle screen. It plays a spotlight reveal animation, which is skipped when the
 * screen is wider than 1100 or taller than 1950 pixels, and shows a scaled preview of the solved
 * picture with the elapsed time and move count. It also offers buttons for more puzzles, sharing,
 * saving and quitting. onCreate wires the views and listeners, and the spotlight view calls back
 * into createAnimation once it is set up; back navigation stays locked until that animation ends.
 * Saving first checks the write permission, then runs SaveImageTask off the UI thread, which
 * writes a JPEG under the public Pictures folder and reports through a SaveStateObject. onStop,
 * only when the activity is finishing, recycles bitmaps held here and in static fields of
 * SpotlightView and UIApplication.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydelin.dolphins.jigsaw.puzzle.modelview.SpotlightView;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

/**
 * In this screen user will see image of the finished puzzle and buttons for sharing/saving/etc and quit.
 */
public class PuzzleSolvedActivity extends Activity {

    ImageView btnQuit;
    ImageView btnShare;
    ImageView btnSaveImage;
    ImageView btnMorePuzzles;

    ImageView btnChangeBgd;

    TextView txtPuzzleSloved;
    TextView txtElispedTime;
    TextView txtNumOfMoves;

    RelativeLayout rlRoot;

    /**
     * Preview bitmap decoded in onCreate; it is recycled and nulled in onStop when the activity
     * finishes.
     */
    Bitmap imgPreviewBitmap;
    ImageView imgPreview;
    /**
     * Assigned by SaveImageTask on its background thread and recycled in onStop when finishing, so
     * it is only non-null after a save attempt.
     */
    Bitmap bitmapToSave;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
     * both must use this same value.
     */
    final int PERMISSION_CODE = 232;

    /**
     * True from the start of the spotlight animation until onAnimationEnd; while set,
     * onBackPressed does nothing.
     */
    boolean lockedForAnimation = false;
    /**
     * Set on the first save tap so repeat taps are ignored; it is cleared only in onResume, so a
     * second save needs the activity to pause and resume in between.
     */
    boolean lockedForSavePressed = false;


    /**
     * Builds the spotlight sequence. The mask starts at the right edge of the time and move texts,
     * at half the screen height, and sweeps left while tripling its scale. It then moves to the
     * view centre and grows until it uncovers the whole view.
     */
    private void createAnimation(final SpotlightView spotlight) {
        View txtElapsedTime = findViewById(R.id.txtElispedTime);
        View txtMoves = findViewById(R.id.txtMoves);
        // Three times the vertical span of the two stat texts; for example, a time text top of 400
        // and a moves text bottom of 500 give 300, which sets the starting mask scale.
        float height = (txtMoves.getBottom() - txtElapsedTime.getTop()) * 3;


        float fromX = txtElapsedTime.getLeft();
        float fromY = UIApplication.screenHeight / 2;

        // Uses the right edge of whichever text reaches further, so the sweep starts clear of
        // both.
        float toX = Math.max(txtElapsedTime.getRight(), txtMoves.getRight());


        spotlight.setMaskX(toX);
        spotlight.setMaskY(fromY);

        // Fades the spotlight view to full opacity before the mask animators run.
        ViewPropertyAnimator
                .animate(spotlight)
                .alpha(1);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ObjectAnimator maskXAnimator = ObjectAnimator.ofFloat(spotlight, "maskX", toX, fromX);
                maskXAnimator.setDuration(1000);

                // Starting scale fits the mask to the stats height; the same animator ends at
                // three times that value.
                float mToScale = spotlight.computeMaskScale(height);

                ObjectAnimator maskScaleAnimator = ObjectAnimator.ofFloat(spotlight, "maskScale", mToScale, mToScale * 3);
                maskScaleAnimator.setDuration(1000);


                //go to center x
                ObjectAnimator gotoCenterXAnimator = ObjectAnimator.ofFloat(spotlight, "maskX", spotlight.getWidth() / 2.0f);
                gotoCenterXAnimator.setDuration(600);

                ObjectAnimator gotoCenterYAnimator = ObjectAnimator.ofFloat(spotlight, "maskY", spotlight.getHeight() / 2.0f);
                gotoCenterYAnimator.setDuration(600);

                // now, to reveal the background
                ObjectAnimator revealOutAnimator = ObjectAnimator.ofFloat(spotlight, "maskScale", spotlight.computeMaskScale(Math.max(spotlight.getHeight(), spotlight.getWidth()) * 1.7f));
                revealOutAnimator.setDuration(1000);

                ObjectAnimator anglerAnimator = ObjectAnimator.ofFloat(spotlight, "rotationZ", 0.0f, 360.0f);
                anglerAnimator.setDuration(1000);


                // The X sweep and scale-up run together for 1000 ms; when the scale-up ends, the
                // two centring moves (600 ms) and the reveal (1000 ms) start together, so the
                // whole sequence takes about 2000 ms.
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(maskXAnimator).with(maskScaleAnimator);
                animatorSet.play(gotoCenterXAnimator).after(maskScaleAnimator);
                animatorSet.play(gotoCenterYAnimator).after(maskScaleAnimator);
                animatorSet.play(revealOutAnimator).after(maskScaleAnimator);

                animatorSet.start();
                // Locks back navigation only once the set has started; the listener below releases
                // the lock.
                lockedForAnimation = true;
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // On the end of the set, shows the content, removes the spotlight, unlocks
                        // back and then asks AdHelper for the interstitial tied to this action
                        // name.
                        findViewById(R.id.content).setVisibility(View.VISIBLE);
                        findViewById(R.id.spotlight).setVisibility(View.GONE);
                        lockedForAnimation = false;
                        AdHelper.getInstance(PuzzleSolvedActivity.this).showInterstitalForActionName("interstitialOnSolved");
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_solved);

        // Puts a banner ad into the holder layout on every creation of this screen.
        AdHelper.getInstance(PuzzleSolvedActivity.this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));

        //Spotlight and solved puzzle image
        SpotlightView spotlight = (SpotlightView) findViewById(R.id.spotlight);

        // On screens wider than 1100 or taller than 1950 pixels, the content is shown at once and
        // no animation is built, so lockedForAnimation never becomes true.
        if (UIApplication.screenWidth > 1100 || UIApplication.screenHeight > 1950) {
            findViewById(R.id.content).setVisibility(View.VISIBLE);
            findViewById(R.id.spotlight).setVisibility(View.GONE);
        } else {
            // The spotlight view calls onSetupAnimation when it is ready, which is when
            // createAnimation can read the final positions of the text views.
            spotlight.setAnimationSetupCallback(new SpotlightView.AnimationSetupCallback() {

                @Override
                public void onSetupAnimation(SpotlightView spotlight) {
                    createAnimation(spotlight);
                }

            });
        }

        // The launching intent must carry the "elapsedChrono" extra; getExtras() returns null when
        // the intent has no extras at all.
        String elapsedChrono = getIntent().getExtras().getString("elapsedChrono");

        //for the image
        int dstWidth = UIApplication.screenWidth * 8 / 10;
        int dstHeight = UIApplication.screenHeight * 6 / 10;

        // Both branches decode into a square dstWidth by dstWidth box with FIT, so dstHeight only
        // chooses the branch. Without a selected game the preview stays empty and imgPreview stays
        // null.
        if (UIApplication.selectedPuzzleGame != null) {
            if (dstWidth < dstHeight) {
                imgPreviewBitmap = ScalingUtilities.createScaledBitmapFromAsset(
                        getApplicationContext(), UIApplication.selectedPuzzleGame.puzzleGameLocation,
                        dstWidth, dstWidth,
                        ScalingUtilities.ScalingLogic.FIT);
            } else {
                dstWidth = UIApplication.screenWidth * 8 / 10;
                imgPreviewBitmap = ScalingUtilities.createScaledBitmapFromAsset(
                        getApplicationContext(),
                        UIApplication.selectedPuzzleGame.puzzleGameLocation, dstWidth,
                        dstWidth, ScalingUtilities.ScalingLogic.FIT);
            }
            imgPreview = (ImageView) findViewById(R.id.imgPreview);
            imgPreview.setImageBitmap(imgPreviewBitmap);
        }

        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

        //set background tiled image
        if (rlRoot != null) {
            ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);
        }

        txtPuzzleSloved = (TextView) findViewById(R.id.txtPuzzleSloved);
        ((UIApplication) getApplicationContext()).setCustomFontText(txtPuzzleSloved, true);

        txtElispedTime = (TextView) findViewById(R.id.txtElispedTime);
        String timeText = getString(R.string.txt_time) + " " + elapsedChrono;
        txtElispedTime.setText(timeText);

        txtNumOfMoves = (TextView) findViewById(R.id.txtMoves);
        // The move count comes from the static counter kept in UIApplication.
        String moves = getString(R.string.txt_numberOfMoves) + " " + UIApplication.numOfMoves;
        txtNumOfMoves.setText(moves);

        btnQuit = (ImageView) findViewById(R.id.btnClose);
        btnShare = (ImageView) findViewById(R.id.imgShare);
        btnMorePuzzles = (ImageView) findViewById(R.id.imgMorePuzzles);
        btnSaveImage = (ImageView) findViewById(R.id.imgSavePicture);

        // Opens the developer's store listing through the market scheme, falls back to the web
        // store search, and shows a toast only when both launches throw.
        btnMorePuzzles.setOnClickListener(new View.OnClickListener() {

            // One Intent field is reused by both attempts; each attempt replaces it before use.
            Intent intent = null;

            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).playSound(112);
                this.intent = new Intent(Intent.ACTION_VIEW);
                // We use URI parsing function to open Google Play more applications list of your Developer Name
                intent.setData(Uri.parse("market://search?q=pub:" + getString(R.string.morePuzzlesDevelopersName)));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        this.intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.morePuzzlesDevelopersName)));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).playSound(112);
                // Shares a plain-text store link built from this app's package name through a
                // system chooser with no title.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                try {
                    startActivity(Intent.createChooser(share, null));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

        /**
         * Saving of selected puzzle to filesystem
         */
        btnSaveImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                // The guard stops a second task or permission request from starting while the
                // first is still pending.
                if (!lockedForSavePressed) {

                    lockedForSavePressed = true;

                    ((UIApplication) getApplicationContext()).playSound(112);
                    try {
                        // With the permission granted the save starts at once; otherwise the
                        // request result continues the flow in onRequestPermissionsResult.
                        if (checkExternalStorage()) {
                            saveImage();
                        } else {
                            askForExternalStorage();
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        btnQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).playSound(112);
                // Sets the same flag as the back button before finishing, so both exits behave
                // alike.
                UIApplication.puzzleUpdated = true;
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads ads whenever the screen comes back, and re-enables the save button for a new
        // attempt.
        AdHelper.getInstance(PuzzleSolvedActivity.this).onReload(AdHelper.ACTION_AD_ONLY);

        lockedForSavePressed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();


        AdHelper.getInstance(PuzzleSolvedActivity.this).onStop();

        // Runs only when the activity is finishing, so a stop caused by going to the background
        // keeps the bitmaps alive for the return.
        if(isFinishing()){
            if(bitmapToSave != null){
                bitmapToSave.recycle();
            }

            bitmapToSave = null;

            if (imgPreviewBitmap != null) {
                imgPreviewBitmap.recycle();
            }
            imgPreviewBitmap = null;
            // These SpotlightView bitmaps are static and nulled after recycling, so the next
            // SpotlightView use has to recreate them.
            if (SpotlightView.maskBitmap != null) {
                SpotlightView.maskBitmap.recycle();
                SpotlightView.maskBitmap = null;
            }

            if (SpotlightView.scaledBitmap != null) {
                SpotlightView.scaledBitmap.recycle();
                SpotlightView.scaledBitmap = null;
            }

            if (SpotlightView.mTargetBitmap != null) {
                SpotlightView.mTargetBitmap.recycle();
                SpotlightView.mTargetBitmap = null;
            }
            // The UIApplication bitmaps are checked with isRecycled first, because they may
            // already have been recycled elsewhere; the fields are nulled either way.
            if (UIApplication.bluredBitmap != null) {
                if (!UIApplication.bluredBitmap.isRecycled()) {
                    UIApplication.bluredBitmap.recycle();
                }
            }
            UIApplication.bluredBitmap = null;

            if (UIApplication.puzzleGameImage != null) {
                if (!UIApplication.puzzleGameImage.isRecycled()) {
                    UIApplication.puzzleGameImage.recycle();
                }
            }
            UIApplication.puzzleGameImage = null;
            // Only asks the runtime for a collection after the large bitmaps are released; the
            // call does not force one.
            System.gc();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses during the reveal animation are ignored entirely rather than queued.
        if (!lockedForAnimation) {
            UIApplication.puzzleUpdated = true;
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the name from the category and the zero-based game ID plus one; category "Animals"
     * with ID 4 gives "Animals_puzzle5.jpg". Saving the same puzzle again overwrites that file. It
     * needs a selected game.
     */
    public String createFileName() {
        return UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName + "_puzzle" + (UIApplication.selectedPuzzleGame.puzzleGameID + 1) + ".jpg";
    }

    /**
     * The task runs only when external storage is mounted; otherwise a toast reports the unmounted
     * card and nothing is written.
     */
    public void saveImage() throws InterruptedException, ExecutionException {
        if (isSdPresent()) {
            // The file work runs in SaveImageTask off the UI thread.
            new SaveImageTask().execute();
        } else {
            Toast.makeText(PuzzleSolvedActivity.this, getString(R.string.sdcard_unmounted), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isSdPresent() {
        // MEDIA_MOUNTED means mounted with read and write access; a read-only mount counts as
        // absent.
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, the sole permission this save path needs.
     */
    public boolean checkExternalStorage() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both branches make the same request with PERMISSION_CODE, so the rationale check does not
     * change what the user sees.
     */
    public void askForExternalStorage() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_CODE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only PERMISSION_CODE is handled. An empty grantResults array, as on a cancelled dialog,
        // is treated as a denial.
        switch (requestCode) {
            case PERMISSION_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        saveImage();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(PuzzleSolvedActivity.this, "Permission denied.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Class which saves picture in the background
     */
    public class SaveImageTask extends
            AsyncTask<String, Void, SaveStateObject> {

        /**
         * One result object per task; it starts as failed with an empty message and is filled in
         * by doInBackground.
         */
        public SaveStateObject tempSso = new SaveStateObject(false, "");

        @Override
        protected SaveStateObject doInBackground(String... uri) {
            bitmapToSave = null;
            OutputStream fileOutputStream = null;
            try {
                //external folder
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                String dirLoc = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.save_folder);
                File savedPuzzlesDirectory = new File(dirLoc);
                savedPuzzlesDirectory.mkdirs();

                String fileName = createFileName();
                File imageFile = new File(savedPuzzlesDirectory, fileName);
                fileOutputStream = new FileOutputStream(imageFile);

                // Decodes the picture again from its asset into a square box the size of the
                // screen width, larger than the preview, for the saved file.
                bitmapToSave = ScalingUtilities.createScaledBitmapFromAsset(getApplicationContext(), UIApplication.selectedPuzzleGame.puzzleGameLocation, UIApplication.screenWidth, UIApplication.screenWidth, ScalingUtilities.ScalingLogic.FIT);

                // JPEG at quality 100. A failure leaves the stream to the finally below.
                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100,
                        fileOutputStream);
                // Closed here on success and again in finally; closing a FileOutputStream that is
                // already closed has no further effect.
                fileOutputStream.flush();
                fileOutputStream.close();
                // The success message names the saved file between a prefix and a suffix string.
                tempSso.saveStateMessage = getString(R.string.successfully_saved_prefix) + " " + fileName + " " + getString(R.string.successfully_saved_sufix);

                //done
                tempSso.saveState = true;

                //make photo visible in gallery
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{
                        imageFile.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {

                    }
                });

            } catch (FileNotFoundException e) {
                tempSso.saveState = false;
                tempSso.saveStateMessage = e.getMessage();
                e.printStackTrace();
            } catch (IOException e) {
                tempSso.saveState = false;
                tempSso.saveStateMessage = e.getMessage();
                e.printStackTrace();
            } catch (Exception e) {
                tempSso.saveState = false;
                tempSso.saveStateMessage = e.getMessage();
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return tempSso;
        }


        /**
         * Runs on the UI thread with the task's result: it shows the success message or the
         * generic error, then asks for the same interstitial in both cases.
         */
        protected void onPostExecute(SaveStateObject ssos) {

            if (ssos.saveState) {
                Toast.makeText(PuzzleSolvedActivity.this, ssos.saveStateMessage,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PuzzleSolvedActivity.this, getString(R.string.save_image_error),
                        Toast.LENGTH_SHORT).show();
            }
            AdHelper.getInstance(PuzzleSolvedActivity.this).showInterstitalForActionName("interstitialOnSolved");

        }
    }

    /**
     * Result passed from the save task to onPostExecute: whether the file was written and the
     * message to show on success.
     */
    public class SaveStateObject {
        // is file saved
        public boolean saveState;
        public String saveStateMessage;

        public SaveStateObject(boolean saveState, String saveStateMessage) {
            this.saveState = saveState;
            this.saveStateMessage = saveStateMessage;
        }
    }

}
