/*
 * Builds the app's start screen: two category tiles for the first two entries of
 * UIApplication.puzzleCategories, toolbar buttons, a rating prompt and a rotating native ad slot.
 * onCreate wires every view in initElements and then asks AdHelper for native ads, which answer
 * through nativeLoaded or nativeFailed. Each tile's two preview images cross-fade through an inner
 * task that re-arms itself from its own animation-end callback. Those tasks sit in static fields,
 * so they outlive a stop and are rebuilt only after a finish or configuration change. The
 * activityPaused flag set by onPause and onResume is what halts and allows the fade chains.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.cydelin.dolphins.jigsaw.puzzle.enums.CategoryType;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.InternetHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MainActivity extends Activity implements AdHelper.AdsListener {

    public
    // available puzzle categories
            String[] categoryDisplayNames = {
                    /*0*/ "FREE SAMPLE PACK",
                    /*1*/ "Video Pack",
                    /*2*/ "Custom photo puzzle",
                    /*3*/ "Social_pack",
                    /*4*/ "Shop"
    };
    /**
     * Asset folder names, kept in the same index order as categoryDisplayNames.
     */
    public String[] categoryFolderNames = {
            /*0*/ "african_animals",
            /*1*/ "video_pack",
            /*2*/ "custom_photo",
            /*3*/ "social_pack",
            /*4*/ "shop_pack"
    };

    /**
     * Sized from categoryDisplayNames, so it has one slot per display name (five here), each
     * starting null.
     */
    public String[] categoryPreviewsLocations = new String[categoryDisplayNames.length];

    public CategoryType[] categoryTypes = {
            /*0*/ CategoryType.FREE_PACK,
            /*1*/ CategoryType.CUSTOM_PHOTO,
            /*2*/ CategoryType.SOCIAL_PACK,
            /*3*/ CategoryType.SHOP_PACK
    };

    /* Animated previews *********************************************************************************/
    // category titles
    TextView txtVideoPackCat, txtFreePackCat;


    // animation to show preview items
    public ImageView btnFreePack2, btnFreePack1, btnVideoPack2, btnVideoPack1;

    // the main animation of preview items
    public AlphaAnimation fadeIn, fadeOut;

    /**
     * Static so a task outlives one stop of the activity; onStop clears both only when finishing
     * or recreating. Both are inner classes, so each also keeps the MainActivity that built it and
     * reads that instance's timer, activityPaused and fade fields.
     */
    public static AnimationAlphaTimer animationAlphaTimer;
    public static AnimationAlphaTimer1 animationAlphaTimer1;

    /**
     * Created together with the tasks in onResume; launch() and launch1() only check them for
     * null, and the tasks are run directly instead of being scheduled on them.
     */
    Timer timer, timer1;
    /*****************************************************************************************************/

    /* Default elements **********************************************************************************/
    public ImageView btnSound, btnChangeBgd, btnMorePuzzles, btnShare, imgCatMore, imgCatMore1;
    TextView txtTitle;                    // the title
    RelativeLayout rlRoot,
            rlFreePackShadowHolder, rlVideoPackShadowHolder,    // full data shadow around each item frame
            rlFreePackHolder, rlVideoPackHolder;                  // frame holding item data
    /*****************************************************************************************************/
    Intent intent;

    /* decides whether the rate dialog is offered: only when the stored counter is 1 or 3 at startup */
    int rateCounter;

    /**
     * Read by both fade tasks in onAnimationEnd: while true, the next fade step is not started,
     * which ends the chain.
     */
    boolean activityPaused = false;
    boolean displayRateDialogActive = false;
    boolean interstitialOnStartFired = false;
    /**
     * Stops a fast double tap on a category tile from starting PuzzlesByCategory twice; only
     * onResume clears it.
     */
    boolean lockedForButtonPressed = false;
    /**
     * Index of the next native ad to show; the rotation wraps it back to 0 once it reaches the ad
     * count.
     */
    private int nativeIndex = 0;
    Handler animateLoopHandler;
    Runnable animateCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initElements, which finds every view by id and would get
        // null otherwise.
        setContentView(R.layout.activity_main);

        initElements();
        // The activity is passed in and implements AdHelper.AdsListener; the requested count is
        // the nativeNo integer resource, the same value nativeLoaded compares against.
        AdHelper.getInstance(this).initializeAdMobNative(this, getResources().getInteger(R.integer.nativeNo));

    }

    /**
     * Scales by densityDpi over the 160 dpi baseline; for example 10 dp on a 480 dpi screen gives
     * 10 * (480 / 160) = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns the first entry in the listing of the given asset folder, or null if listing throws
     * IOException. The folder must list at least one entry; with none, files[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    String getPictureNameInAssetFolder(String assetFolderLocation) {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list(assetFolderLocation);
        } catch (IOException e) {
            return null;
        }

        return files[0];                // take first picture in this location
    }

    /**
     * Order matters: every view is found and sized before listeners are attached, and the rate
     * tracker at the end may start a network check whose callback shows a dialog on this activity.
     */
    void initElements() {
        interstitialOnStartFired = false;

        // layers holding item data
        txtFreePackCat = (TextView) findViewById(R.id.txtFreePackTitle);
        // Tile titles come from string resources and are shown upper-cased.
        txtFreePackCat.setText(getString(R.string.catPack1Title).toUpperCase());
        txtVideoPackCat = (TextView) findViewById(R.id.txtVideoPackTitle);
        txtVideoPackCat.setText(getString(R.string.catPack2Title).toUpperCase());



        // the title
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        ((UIApplication) this.getApplicationContext()).setCustomFontText(txtTitle, true);

        // sound button
        btnSound = (ImageView) findViewById(R.id.imgSound);
        // Sizes are scaled from a 720 px wide reference layout. On a 1080 px screen this gives
        // 1080 * 150 / 720 = 225 px. It is all integer math, so results truncate.
        LinearLayout.LayoutParams frameLp = new LinearLayout.LayoutParams(UIApplication.screenWidth * 150 / 720, UIApplication.screenWidth * 150 / 720);
        frameLp.weight = 150;

        // change background button
        btnChangeBgd = (ImageView) findViewById(R.id.imgBgd);

        // more puzzles button
        btnMorePuzzles = (ImageView) findViewById(R.id.imgMorePuzzles);

        // share button
        btnShare = (ImageView) findViewById(R.id.imgShare);

        imgCatMore = (ImageView) findViewById(R.id.imgCatMore);
        imgCatMore1 = (ImageView) findViewById(R.id.imgCatMore1);



        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        rlFreePackHolder = (RelativeLayout) findViewById(R.id.rlFreePackHolder);
        rlVideoPackHolder = (RelativeLayout) findViewById(R.id.rlVideoPackHolder);

        rlFreePackShadowHolder = (RelativeLayout) findViewById(R.id.rlFreePackShadowHolder);
        rlVideoPackShadowHolder = (RelativeLayout) findViewById(R.id.rlVideoPackShadowHolder);

        // The "more" strip matches the tile width and uses a 600:40 aspect ratio; on a 1080 px
        // screen the width is 486 px and the height 486 * 40 / 600 = 32 px after truncation.
        LinearLayout.LayoutParams frameLp3 = new LinearLayout.LayoutParams(UIApplication.screenWidth * 324 / 720, UIApplication.screenWidth * 324 / 720 * 40 / 600);
        frameLp3.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout.LayoutParams frameLp4 = new LinearLayout.LayoutParams(UIApplication.screenWidth * 324 / 720, UIApplication.screenWidth * 324 / 720 * 40 / 600);
        frameLp4.gravity = Gravity.CENTER_HORIZONTAL;
        imgCatMore.setLayoutParams(frameLp3);
        imgCatMore1.setLayoutParams(frameLp4);

        // the shadows
        rlFreePackShadowHolder.setLayoutParams(new LinearLayout.LayoutParams(UIApplication.screenWidth * 324 / 720, UIApplication.screenWidth * 324 / 720));
        // Both shadow holders are square at 324/720 of the screen width, 486 px on a 1080 px
        // screen.
        rlVideoPackShadowHolder.setLayoutParams(new LinearLayout.LayoutParams(UIApplication.screenWidth * 324 / 720, UIApplication.screenWidth * 324 / 720));

        // image frames containing item data
        // category 1
        btnFreePack1 = (ImageView) findViewById(R.id.imgFreePack1);
        btnFreePack2 = (ImageView) findViewById(R.id.imgFreePack2);


        getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(0).categoryLocationInAssetFolder);

        // Preview frames use 312/720 of the width, 468 px on a 1080 px screen, a little smaller
        // than the 486 px shadow holder around them.
        btnFreePack1.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720));
        // The first picture in the category's previews folder is loaded scaled to the frame with
        // FIT logic; on any exception the same asset is read again through ScalingPhotos.readImage
        // at the same size.
        try {
            btnFreePack1.setBackgroundDrawable(new BitmapDrawable(ScalingUtilities.createScaledBitmapFromAsset(getApplicationContext(), UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder + File.separator + (getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder)), UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720, ScalingUtilities.ScalingLogic.FIT)));
        } catch (Exception e) {
            btnFreePack1.setBackgroundDrawable(new BitmapDrawable(ScalingPhotos.readImage(getApplicationContext(), UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder + File.separator + (getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(0).categoryPreviewsLocationInAssetFolder)), UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720)));
        }

        // This frame gets only its size here; its image comes from AnimationAlphaTimer, which
        // fills both frames when the category has exactly two previews.
        btnFreePack2.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720));

        // category 2
        btnVideoPack1 = (ImageView) findViewById(R.id.imgVideoPack1);
        btnVideoPack2 = (ImageView) findViewById(R.id.imgVideoPack2);

        btnVideoPack1.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720));
        btnVideoPack2.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720));

        // Same primary-then-fallback load as the first tile, using the second category's previews
        // folder.
        try {
            btnVideoPack1.setBackgroundDrawable(new BitmapDrawable(ScalingUtilities.createScaledBitmapFromAsset(getApplicationContext(), UIApplication.puzzleCategories.get(1).categoryPreviewsLocationInAssetFolder + File.separator + (getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(1).categoryPreviewsLocationInAssetFolder)), UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720, ScalingUtilities.ScalingLogic.FIT)));
        } catch (Exception e) {
            btnVideoPack1.setBackgroundDrawable(new BitmapDrawable(ScalingPhotos.readImage(getApplicationContext(), UIApplication.puzzleCategories.get(1).categoryPreviewsLocationInAssetFolder + File.separator + (getPictureNameInAssetFolder(UIApplication.puzzleCategories.get(1).categoryPreviewsLocationInAssetFolder)), UIApplication.screenWidth * 312 / 720, UIApplication.screenWidth * 312 / 720)));
        }

        // setting buttons library *************************************************************************************************************************
        // sound button
        ((UIApplication) getApplicationContext()).setSoundImage(btnSound);
        // Flips the application-wide soundOn flag first, then redraws the icon from the new state,
        // then plays sound 121.
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).soundOn = !(((UIApplication) getApplicationContext()).soundOn);
                ((UIApplication) getApplicationContext()).setSoundImage(btnSound);
                ((UIApplication) getApplicationContext()).playSound(121);
            }
        });

        // background button
        btnChangeBgd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true here, while onResume passes false for the same background call.
                if (rlRoot != null)
                    ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, true);
            }
        });

        // more puzzles button
        btnMorePuzzles.setOnClickListener(new View.OnClickListener() {
            // Held by the listener and reassigned on each click, so the web fallback replaces the
            // store-app intent.
            Intent intent = null;

            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).playSound(112);                       // play button sound
                intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme needs a store app to handle it; any exception from
                // startActivity falls through to the web search, and a failure there too ends in a
                // toast.
                intent.setData(Uri.parse("market://search?q=pub:" + MainActivity.this.getString(R.string.morePuzzlesDevelopersName)));
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    try {                                                                           // fall back to the web store
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:" + getString(R.string.morePuzzlesDevelopersName)));
                        startActivity(intent);
                    } catch (Exception ee) {
                        Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // share button
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UIApplication) getApplicationContext()).playSound(112);                       // play button sound
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The shared text is the app's store page address built from this package name.
                String gpLink = "http://play.google.com/store/apps/details?id=" + getPackageName();
                intent.putExtra(Intent.EXTRA_TEXT, gpLink);

                try {
                    // The chooser has no title; if no app can take the text, the error toast is
                    // shown instead.
                    startActivity(Intent.createChooser(intent, null));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // setting buttons library *************************************************************************************************************************

        rlFreePackHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once set, the lock ignores taps on both tiles until onResume clears it after
                // returning to this screen.
                if (!lockedForButtonPressed) {
                    lockedForButtonPressed = true;

                    ((UIApplication) getApplicationContext()).playSound(113);

                    intent = new Intent(MainActivity.this, PuzzlesByCategory.class);
                    // Index 0 matches puzzleCategories.get(0), the category whose previews fill
                    // this tile.
                    intent.putExtra("selectedCategoryIndex", 0);
                    startActivity(intent);
                }
            }
        });

        rlVideoPackHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!lockedForButtonPressed) {
                    lockedForButtonPressed = true;

                    ((UIApplication) getApplicationContext()).playSound(113);

                    intent = new Intent(MainActivity.this, PuzzlesByCategory.class);
                    // Index 1 matches the category used for the second tile's previews.
                    intent.putExtra("selectedCategoryIndex", 1);
                    startActivity(intent);
                }
            }
        });

        // rate tracker
        rateCounter = UIApplication.prefs.getInt("rateCounter", 0);

        // Traced from an empty store: 1st start reads 0 and saves 1; 2nd reads 1, checks the
        // network and saves 2; 3rd reads 2 and saves 3; 4th reads 3, checks again and saves 4;
        // later starts read above 3 and do nothing. Rating sets 100, so the prompt stops; a failed
        // rating sets 1, so the cycle restarts.
        if (rateCounter <= 3) {
            if (rateCounter == 1 || rateCounter == 3) {
                new InternetHelper.PingGoogleTask(listener).execute(getApplicationContext());
            }
            // The counter is saved whether or not the check succeeds, and commit() writes to disk
            // synchronously.
            UIApplication.editor.putInt("rateCounter", ++rateCounter);
            UIApplication.editor.commit();
        }
    }

    /**
     * The dialog is offered only when the check reports true; the Boolean is unboxed, so it must
     * not be null.
     */
    public InternetHelper.PingGoogleTask.OnTaskCompleted listener = new InternetHelper.PingGoogleTask.OnTaskCompleted() {
        @Override
        public void onTaskCompleted(Boolean result) {
            if (result) {
                displayRateDialogActive = true;
                displayRateDialog();
            }
        }
    };

    /**
     * The positive button tries the store app, then the web page if ActivityNotFoundException is
     * thrown; either success stores 100, and double failure toasts and stores 1. The neutral
     * button only closes the dialog, leaving the counter as it was. The check runs asynchronously,
     * so the dialog is shown only if the activity is not finishing.
     */
    void displayRateDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.rta_dialog_title);
        dialogBuilder.setMessage(R.string.rta_dialog_message);
        dialogBuilder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                    UIApplication.editor.putInt("rateCounter", 100);
                    UIApplication.editor.commit();
                } catch (ActivityNotFoundException anfe) {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(intent);
                        UIApplication.editor.putInt("rateCounter", 100);
                        UIApplication.editor.commit();
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.rating_error), Toast.LENGTH_SHORT).show();
                        UIApplication.editor.putInt("rateCounter", 1);
                        UIApplication.editor.commit();
                    }
                }
            }
        });
        // Closing the dialog this way does not touch the stored counter, so no later start offers
        // the prompt again unless the counter is reset.
        dialogBuilder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /** User clicked cancel */
                dialog.cancel();
            }
        });
        /** Creating and Building the Dialog */

        if (!this.isFinishing())
            dialogBuilder.create().show();
    }

    @Override
    public void onResume() {
        // Returning from a category screen unlocks the tiles again.
        lockedForButtonPressed = false;
        // A task is built only if the static field is empty, that is on first start or after
        // onStop cleared it; otherwise the existing task and its images are reused.
        if (animationAlphaTimer == null) {
            animationAlphaTimer = new AnimationAlphaTimer(this);
            timer = new Timer();
        }
        // launch() runs the first fade step straight away on the calling thread, and only if the
        // category had two previews.
        animationAlphaTimer.launch();

        if (animationAlphaTimer1 == null) {
            animationAlphaTimer1 = new AnimationAlphaTimer1(this);
            timer1 = new Timer();
        }
        animationAlphaTimer1.launch1();

        activityPaused = false;

        // Reloads the tiled background on every resume, passing false.
        if (rlRoot != null)
            ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);

        super.onResume();
    }

    @Override
    public void onPause() {
        // Set before the cancels so any fade that ends after this point does not start another.
        activityPaused = true;

        // cancel() marks the TimerTask as cancelled; the fade chain is driven by animation
        // callbacks and stops through activityPaused instead.
        if (animationAlphaTimer != null)
            animationAlphaTimer.cancel();

        if (animationAlphaTimer1 != null)
            animationAlphaTimer1.cancel();

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // isChangingConfigurations covers recreation such as a rotation; any other stop keeps the
        // tasks and their images.
        if (isFinishing() || isChangingConfigurations()) {

            if (animationAlphaTimer != null)
                animationAlphaTimer.cancel();
            // Cleared when finishing or recreating (a rotation), so the next MainActivity builds
            // tasks bound to its own views. Any other stop keeps them for reuse.
            animationAlphaTimer = null;

            if (animationAlphaTimer1 != null)
                animationAlphaTimer1.cancel();
            animationAlphaTimer1 = null;

        }
    }

    /* Animation related stuff *****************************************************************************************************/
    class AnimationAlphaTimer extends TimerTask implements Animation.AnimationListener {
        /**
         * Parity picks the step: odd fades btnFreePack2 in, even fades it out. It starts at 1, so
         * the first step is a fade-in.
         */
        int count = 0;
        MainActivity activity;
        /**
         * Holds the first category's preview drawables; it is filled only when there are exactly
         * two, so its size is either 0 or 2.
         */
        Vector<BitmapDrawable> images;

        public AnimationAlphaTimer(MainActivity activity) {
            this.activity = activity;

            images = new Vector<BitmapDrawable>();

            // vector with preview images for item
            Category category = UIApplication.puzzleCategories.get(0);
            // With no preview array or any length other than 2, the vector stays empty, the tiles
            // keep the images from initElements, and launch() does nothing.
            if (category.arrayOfPuzzlePreviewsByCategory != null && category.arrayOfPuzzlePreviewsByCategory.length == 2) {
                for (int j = 0; j < category.arrayOfPuzzlePreviewsByCategory.length; j++) {
                    images.add(category.arrayOfPuzzlePreviewsByCategory[j]);
                }

                if (images.size() > 0) {
                    this.activity.btnFreePack1.setBackgroundDrawable(images.get(0));
                    if (images.size() > 1) {
                        this.activity.btnFreePack2.setBackgroundDrawable(images.get(1));
                    }
                }
            }
            count = 1;
        }

        /**
         * The timer null check only confirms onResume has run; the task itself is run directly
         * rather than through the timer.
         */
        public void launch() {
            if (timer != null && images != null && images.size() >= 2) {
                animationAlphaTimer.run();
            }
        }

        /**
         * Runs a single step and then cancels itself; every later step is started from
         * onAnimationEnd, not by the timer.
         */
        @Override
        public void run() {
            doit();
            this.cancel();
        }

        /**
         * Each step waits 3000 ms and then fades over 2500 ms, so a phase lasts 5.5 s and a full
         * in-and-out cycle 11 s. setFillAfter keeps the final alpha until the next step, so the
         * frame stays shown or hidden between fades.
         */
        private void doit() {
            if (count % 2 == 0) {
                // fadeIn and fadeOut are activity fields that both tasks overwrite, so they hold
                // only the latest animation from either one.
                fadeOut = new AlphaAnimation(1.0f, 0);
                fadeOut.setStartOffset(3000);
                fadeOut.setDuration(2500);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(this);
                activity.btnFreePack2.startAnimation(fadeOut);
            } else {
                fadeIn = new AlphaAnimation(0, 1.0f);
                fadeIn.setStartOffset(3000);
                fadeIn.setDuration(2500);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(this);
                activity.btnFreePack2.startAnimation(fadeIn);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!activityPaused) {
                if (count % 2 == 0) {
                    // With two images the index is (count + 1) % 2: after fade-out at count 2 the
                    // top frame gets images[1], and after fade-in at count 1 the bottom frame gets
                    // images[0].
                    activity.btnFreePack2.setBackgroundDrawable(images.get((count + 1) % images.size()));
                } else {
                    activity.btnFreePack1.setBackgroundDrawable(images.get((count + 1) % images.size()));
                }

                // The count moves on before the next step, so the next fade runs in the opposite
                // direction.
                count++;
                doit();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Same fade chain as AnimationAlphaTimer, driven by the second category's previews and the
     * btnVideoPack frames.
     */
    class AnimationAlphaTimer1 extends TimerTask implements Animation.AnimationListener {
        int count = 0;
        MainActivity activity1;
        Vector<BitmapDrawable> images1;

        public AnimationAlphaTimer1(MainActivity activity1) {
            this.activity1 = activity1;

            images1 = new Vector<BitmapDrawable>();

            // vector with preview images for item
            Category category = UIApplication.puzzleCategories.get(1);
            // As for the first tile, anything other than exactly two previews leaves the vector
            // empty and the chain never starts.
            if (category.arrayOfPuzzlePreviewsByCategory != null && category.arrayOfPuzzlePreviewsByCategory.length == 2) {
                for (int j = 0; j < category.arrayOfPuzzlePreviewsByCategory.length; j++) {
                    images1.add(category.arrayOfPuzzlePreviewsByCategory[j]);
                }

                if (images1.size() > 0) {
                    this.activity1.btnVideoPack1.setBackgroundDrawable(images1.get(0));
                    if (images1.size() > 1) {
                        this.activity1.btnVideoPack2.setBackgroundDrawable(images1.get(1));
                    }
                }
            }
            count = 1;
        }

        /**
         * Runs the first step only when onResume has set timer1 and both images are present.
         */
        public void launch1() {
            if (timer1 != null && images1 != null && images1.size() >= 2) {
                animationAlphaTimer1.run();
            }
        }

        /**
         * One step, then self-cancel; later steps come from onAnimationEnd.
         */
        @Override
        public void run() {
            doit1();
            this.cancel();
        }

        private void doit1() {
            if (count % 2 == 0) {
                // Same 3000 ms delay and 2500 ms fade as the first tile, so the two tiles cycle at
                // the same pace.
                fadeOut = new AlphaAnimation(1.0f, 0);
                fadeOut.setStartOffset(3000);
                fadeOut.setDuration(2500);
                fadeOut.setFillAfter(true);
                fadeOut.setAnimationListener(this);
                activity1.btnVideoPack2.startAnimation(fadeOut);
            } else {
                fadeIn = new AlphaAnimation(0, 1.0f);
                fadeIn.setStartOffset(3000);
                fadeIn.setDuration(2500);
                fadeIn.setFillAfter(true);
                fadeIn.setAnimationListener(this);
                activity1.btnVideoPack2.startAnimation(fadeIn);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Reads the shared activityPaused flag, so one onPause stops both chains.
            if (!activityPaused) {
                if (count % 2 == 0) {
                    // The same (count + 1) % 2 swap as the first tile, applied to btnVideoPack2
                    // after a fade-out and to btnVideoPack1 after a fade-in.
                    activity1.btnVideoPack2.setBackgroundDrawable(images1.get((count + 1) % images1.size()));
                } else {
                    activity1.btnVideoPack1.setBackgroundDrawable(images1.get((count + 1) % images1.size()));
                }

                count++;
                doit1();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }


    /*****************************************************************************************************/

    private void nativeAdsSetup(View view, int nativeInd) {
        // Returns quietly when the index is past the ads loaded so far, leaving the slot as it
        // was.
        if (nativeInd >= AdHelper.getInstance(this).getAdMobNativeAds().size()) return;
        ImageView adIcon = (ImageView) view.findViewById(R.id.adIcon);
        TextView adButton = (TextView) view.findViewById(R.id.adButton);
        TextView adBody = (TextView) view.findViewById(R.id.adBody);
        TextView adTitle = (TextView) view.findViewById(R.id.adTitle);
        UnifiedNativeAdView adHolder = (UnifiedNativeAdView) view.findViewById(R.id.adHolder);
        // The icon, headline, body and call-to-action views are registered on the ad view before
        // setNativeAd, so they are known when the ad is attached.
        adHolder.setIconView(adIcon);
        UnifiedNativeAd adMobNativeAd = AdHelper.getInstance(this).getAdMobNativeAds().get(nativeInd);
        adTitle.setText(adMobNativeAd.getHeadline());
        adButton.setText(adMobNativeAd.getCallToAction());
        adBody.setText(adMobNativeAd.getBody());
        // Only the icon may be absent; without one the icon view keeps whatever it showed before.
        if (adMobNativeAd.getIcon() != null)
            ((ImageView) adHolder.getIconView()).setImageDrawable(adMobNativeAd.getIcon().getDrawable());

        adHolder.setHeadlineView(adTitle);
        adHolder.setBodyView(adBody);
        adHolder.setCallToActionView(adButton);
        adHolder.setNativeAd(adMobNativeAd);
        // The first ad shown reveals the slot and hides the progress indicator; later calls find
        // it visible and skip this.
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every call adds a new hidden ad view to the container, but only the first call starts the
     * loop, and the loop keeps using the view from that first call.
     */
    public void animateNative(final int nativeNo, final long scrollItemTimeInMillisec) {
        RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.nativeAdContainer);
        final View nativeView = View.inflate(this, R.layout.native_main, null);
        nativeView.setVisibility(View.INVISIBLE);
        parentLayout.addView(nativeView);
        if (animateLoopHandler == null) {
            // Each tick shows ad nativeIndex, moves on and re-posts itself; with nativeNo 3 the
            // ads cycle 0, 1, 2, 0, one per period.
            animateCallback = new Runnable() {
                @Override
                public void run() {
                    if (nativeIndex >= nativeNo)
                        nativeIndex = 0;
                    nativeAdsSetup(nativeView, nativeIndex);
                    nativeIndex++;
                    animateLoopHandler.postDelayed(this, scrollItemTimeInMillisec);
                }
            };
            animateLoopHandler = new Handler();
            // The first ad appears only after one full period, not at once.
            animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);
        }
    }

    @Override
    public void nativeLoaded() {
        // Rotation starts only when the full requested count has loaded; a smaller count starts
        // nothing here.
        final int nativeNo = AdHelper.getInstance(this).getAdMobNativeAds().size();
        if (nativeNo == getResources().getInteger(R.integer.nativeNo)) {
            //  start animation all the items
            animateNative(nativeNo, getResources().getInteger(R.integer.nativeScrollTime));
        }
        // The banner is added after every nativeLoaded call, whether or not rotation started.
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
    }

    @Override
    public void nativeFailed() {
        int nativeNo = AdHelper.getInstance(this).getAdMobNativeAds().size();
        // A partial load still rotates whatever arrived; the banner is added only when no native
        // ad loaded at all.
        if (nativeNo > 0) {
            //  start animation all the items
            animateNative(nativeNo, getResources().getInteger(R.integer.nativeScrollTime));
        } else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
                    AdHelper.getInstance(MainActivity.this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
                }
            });
    }

    @Override
    public void onDestroy() {
        // Removes the pending rotation step so it stops re-posting itself once the activity is
        // gone.
        if (animateLoopHandler != null)
            animateLoopHandler.removeCallbacks(animateCallback);
        super.onDestroy();
    }
}
