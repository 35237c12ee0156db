/*
 * Shows one puzzle category, chosen by the "selectedCategoryIndex" intent extra, as a two-column
 * grid of images, and works out which puzzles are locked from the notification counter in
 * UIApplication. onCreate runs initElements, which runs listFiles. listFiles restores the counter,
 * then either seeds a hidden ".data.txt" JSON state file for both categories or reads saved states
 * for the selected one; either way the path arrays and game list the grid needs are filled.
 * Tapping an open puzzle starts PuzzleConfigActivity. Tapping a locked one offers a rewarded
 * video, and completing it unlocks the puzzle and sets UIApplication.puzzleUpdated. onResume then
 * rebuilds the grid. Static flags on this class and UIApplication carry state between screens.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.CategoryType;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for native-ad results, grid taps and rewarded-video completion, so all
 * three callbacks work on the same fields.
 */
public class PuzzlesByCategory extends Activity implements AdHelper.AdsListener, GridViewImageAdapter.OnItemClickListener, AdHelper.RewardListener {
    GridLayoutManager gridLayout;
    public RecyclerView gridView;
    TextView txtCategoryTitle;
    TextView txtCategoryInfo;
    TextView txtCategoryTitleShadow;
    /**
     * Position of the last tapped cell; it picks the asset path and PuzzleGame to open and the
     * scroll position after a rebuild.
     */
    int clickedItemIndex = 0;
    String categoryLocationPathInAssetFolder;
    /**
     * Asset paths of the selected category's puzzles, in the same order as the grid cells; filled
     * only while the selected category is loaded.
     */
    String[] currentSelectedPuzzlePathInAssetFolder;
    /**
     * Scratch paths for whichever category is being loaded, so loading the other category reuses
     * and overwrites it.
     */
    String[] tempPuzzlePathInAssetFolder;
    String categoryUILLocation;
    CategoryType categoryType;
    View leftOfGrid;
    View rightOfGrid;
    RelativeLayout rlRoot;
    ArrayList<PuzzleGame> listOfPuzzleGamesInCurrentCategory = new ArrayList<PuzzleGame>();
    Category selectedCategory;
    PuzzleGameState[] puzzleGameStates;
    /**
     * Image locations for the selected category, handed to the grid adapter; indexed like the
     * grid.
     */
    String[] puzzleImageLocationsForUIL;
    GridViewImageAdapter gridViewImageAdapter;
    boolean alarmStarted = false;
    boolean lockForBackPressed = false;


    public static boolean refreshOnBack = false;
    /**
     * Set when an open puzzle is tapped; while it stays true, further taps on open puzzles do
     * nothing.
     */
    public static boolean lockedForPressedCategory = false;
    int selectedCategoryIndex;
    boolean puzzleUnlocked = false;
    /**
     * Raised just before PuzzleConfigActivity is started.
     */
    public static boolean firePuzzleInterstitial = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzles_by_category);
        refreshOnBack = false;

        AdHelper.getInstance(this).initializeAdMobNative(this, getResources().getInteger(R.integer.nativeNo));

        initElements();

        gridView = findViewById(R.id.grid_recycler_view);
        // The grid gets an adapter only when the selected category produced at least one puzzle;
        // otherwise it stays empty and no rewarded video is prepared.
        if (UIApplication.listofSelectedPuzzleGames != null && UIApplication.listofSelectedPuzzleGames.size() > 0) {
            //inicijalizacija GridViewImageAdapter
            gridViewImageAdapter = new GridViewImageAdapter(this, puzzleImageLocationsForUIL, ((UIApplication)getApplicationContext()).arrayOfPuzzleStates(), selectedCategory, this);
            gridView.setAdapter(gridViewImageAdapter);
            gridLayout = new GridLayoutManager(this, 2);
            gridView.setLayoutManager(gridLayout);
            gridView.setItemViewCacheSize(20);
            gridView.setDrawingCacheEnabled(true);
            gridView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            AdHelper.getInstance(this).initAdMobRewardedVideo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        lockForBackPressed = false;
        if (rlRoot != null) {
            ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);
        }
        if(gridView != null) {
            // Set by unlockPuzzle after a reward; the adapter is rebuilt from fresh states so the
            // unlocked cell redraws.
            if (UIApplication.puzzleUpdated) {
                //ako je jedan puzzle promenio stanje, mogu da se azuriraju svi puzzle-ovi, samo je jedan promenio stanje i to je vec upisano u fajl koji predstavlja skup stanja svih elemenata jedne kategorije
                puzzleGameStates = ((UIApplication) getApplicationContext()).arrayOfPuzzleStates();
                gridViewImageAdapter = new GridViewImageAdapter(PuzzlesByCategory.this, puzzleImageLocationsForUIL, puzzleGameStates, selectedCategory, this);
                gridView.setAdapter(null);
                gridView.setAdapter(gridViewImageAdapter);
                // Cleared so the grid is rebuilt only once per change; scrolling then brings back
                // the cell the user tapped.
                UIApplication.puzzleUpdated = false;
                gridView.scrollToPosition(clickedItemIndex);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.getInstance(this).onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    void initElements() {
        // Defaults to the first category when the extra is missing.
        selectedCategoryIndex = getIntent().getIntExtra("selectedCategoryIndex", 0);
        selectedCategory = ((UIApplication)getApplicationContext()).getCategories().get(selectedCategoryIndex);
        categoryUILLocation = selectedCategory.categoryUILLocation;
        categoryType = selectedCategory.categoryType;
        categoryLocationPathInAssetFolder = selectedCategory.categoryLocationInAssetFolder;
        rlRoot = findViewById(R.id.rlRoot);
        leftOfGrid = findViewById(R.id.leftOfGrid);
        rightOfGrid = findViewById(R.id.rightOfGrid);

        //textviews
        txtCategoryTitle = findViewById(R.id.txtCategoryTitle);
        txtCategoryInfo = findViewById(R.id.txtInfo);
        ((UIApplication)getApplicationContext()).setCustomFontText(txtCategoryTitle, true);
        // Only indices 0 and 1 set title and description text; any other index keeps the layout's
        // own text.
        if(selectedCategoryIndex == 0) {txtCategoryTitle.setText(getString(R.string.catPack1Title)); txtCategoryInfo.setText(getString(R.string.catPackDesc));}
        else if(selectedCategoryIndex == 1) {txtCategoryTitle.setText(getString(R.string.catPack2Title)); txtCategoryInfo.setText(getString(R.string.catPackDesc));}

        SharedPreferences prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        // Defaults to true when the key is absent, so the very first launch always starts the
        // alarm below.
        alarmStarted = prefs.getBoolean("alarmStarted", true);
        int savedVersionCode = prefs.getInt("versionCode", 1);

        //Kod prvog pokretanja apl, ali alarm servis jos nije upaljen, AlarmService se pokrece sa aktivnosti
        if (alarmStarted || (!alarmStarted && savedVersionCode < BuildConfig.VERSION_CODE && UIApplication.brojacNotifikacija <= UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE - 1)) {
            AlarmService alarmService = new AlarmService(this);
            alarmService.startAlarm();
            alarmStarted = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("alarmStarted", false);
            // Storing false and VERSION_CODE keeps later launches out of this branch.
            editor.putInt("versionCode", BuildConfig.VERSION_CODE);
            editor.commit();
            editor.apply();
        }
        // Must run after selectedCategory and selectedCategoryIndex are set, because loading
        // compares each category index with the selected one.
        listFiles(categoryLocationPathInAssetFolder);
    }

    void openAnotherActivity() {
        firePuzzleInterstitial = true;
        Intent mIntent = new Intent(this, PuzzleConfigActivity.class);
        // Relies on currentSelectedPuzzlePathInAssetFolder having been filled for the selected
        // category during loading.
        mIntent.putExtra("puzzleGameLocationInAssetFolder", currentSelectedPuzzlePathInAssetFolder[clickedItemIndex]);
        // Publishes the tapped game so the next screen can find it through UIApplication.
        UIApplication.selectedPuzzleGame = listOfPuzzleGamesInCurrentCategory.get(clickedItemIndex);
        startActivity(mIntent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    boolean gameStatesFileExists() {
        // True only when both the first and second category have a state file; if either is
        // missing, listFiles seeds them again.
        File data = new File(((UIApplication)getApplicationContext()).path(UIApplication.puzzleCategories.get(0).categoryName) + "/.data.txt");
        File data1 = new File(((UIApplication)getApplicationContext()).path(UIApplication.puzzleCategories.get(1).categoryName) + "/.data.txt");
        return data.exists() && data1.exists();
    }

    //preuzimanje stanja notifikacija
    boolean succesfullyReadFromSDCard;

    /**
     * Restores UIApplication.brojacNotifikacija from the file read by readFromFile, falling back
     * to the "Brojac" preference, then writes the chosen value back as "counter+total".
     */
    void readNotifFromSDCard() {
        succesfullyReadFromSDCard = false;
        try {
            succesfullyReadFromSDCard = true;

            //ako je broj notifikacija veci od ukupnog broja puzzla oduzev pocetni index tj. pocetni broj zakljucanog puzzla
            //ili paznija brojacNotifikacija od pocetnog brojaca koriscenog pri inicijalizaciji
            if (UIApplication.brojacNotifikacija > UIApplication.totalNumOfPuzzles - UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE + 1 || UIApplication.brojacNotifikacija < UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE) {
                // With 20 puzzles and a first locked index of 5, a counter outside 5 to 16 is
                // replaced by the saved preference before the file is consulted.
                UIApplication.brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE);
                Log.v("PUZZLE_LOGic", "\nSpecijalan slucaj-> probijen neki od uslova");
            }

            // Index 0 holds the saved counter and index 1 the puzzle total it was written for.
            int[] sadrzajFajla = ((UIApplication) getApplicationContext()).readFromFile();

            // The file's counter is used only when both values are positive and the total matches
            // the current one, so a file written for a different puzzle count is ignored.
            if(sadrzajFajla[0] > 0 && sadrzajFajla[1] > 0 && UIApplication.totalNumOfPuzzles == sadrzajFajla[1]) {
                UIApplication.brojacNotifikacija = sadrzajFajla[0];
            }
            else {
                //oporavlja se trenutno stanje iz SharedPreferences
                UIApplication.brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE);
            }
            //AKO NE POSTOJI BROJAC U SharedPreferences i dalje brojacNotifikacija = (preconfig const) FIRST_INDEX_OF_LOCKED_PUZZLE koji je vec u memoriji ucitan
            ((UIApplication) getApplicationContext()).writeToFile(UIApplication.brojacNotifikacija + "+" + UIApplication.totalNumOfPuzzles);
        } catch (Exception e) {
            // Any failure falls back to the preference value; a second write failure is only
            // logged.
            UIApplication.brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE);
            try{((UIApplication) getApplicationContext()).writeToFile(UIApplication.brojacNotifikacija + "+" + UIApplication.totalNumOfPuzzles);}catch(Exception exc1){Log.v("PUZZLE_LOGic", "\nVerovatno nema mesta da upise");}
        }
    }

    //Da li vec postoji datoteka sa stanjima u sd kartici, ova metode se poziva ako ne postoji
    void saveListGamePuzzleStates(Context cont, String location, ArrayList<PuzzleGame> puzzleGames) {
        // Writes the initial JSON state array for one category, but only when its file does not
        // exist yet; an existing file is left untouched.
        if(location == null) return;
        File dataFile = new File(location + "/.data.txt");
        if (!dataFile.exists()) {
            File dir = new File(location);
            dir.mkdirs();
            try{
                // A failed create is only printed; the PrintWriter below then reports a missing
                // file with a toast.
                dataFile.createNewFile();
            }catch (IOException e){
                e.printStackTrace();
            }

            // Each entry is {"id": puzzleGameID, "puzzle_state": puzzleGameState}, one per game in
            // list order.
            JSONArray jsonArrayGamePuzzleStates = new JSONArray();
            //prolaz kroz gamePuzzleStateList...
            for(int i = 0; i < puzzleGames.size(); i++) {
                PuzzleGame puzzleGame = puzzleGames.get(i);
                JSONObject jsonObjectGameState = new JSONObject();
                try {
                    jsonObjectGameState.put("id", puzzleGame.puzzleGameID);
                    jsonObjectGameState.put("puzzle_state", puzzleGame.puzzleGameState);
                } catch (JSONException e) {
                    // A JSON failure is rethrown unchecked and aborts the whole save.
                    throw new RuntimeException(e);
                }
                jsonArrayGamePuzzleStates.put(jsonObjectGameState);
            }
            String data = jsonArrayGamePuzzleStates.toString();
            PrintWriter writer;
            try {
                writer = new PrintWriter(new File(location + "/.data.txt"));
                writer.write(data);
                writer.close();
            } catch (FileNotFoundException e) {
                Toast.makeText(cont, cont.getText(R.string.sdcard_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a PuzzleGame for every asset in the category folder, with its lock state derived from
     * the notification counter. For the selected category it also fills the grid and opening path
     * arrays and publishes the list to UIApplication and this activity.
     */
    ArrayList<PuzzleGame> loadPuzzleGameStatesDependingNotifications(int categoryIndex) {
        ArrayList<PuzzleGame> categoryPuzzleGames = new ArrayList<PuzzleGame>();
        Category currentCategory = UIApplication.puzzleCategories.get(categoryIndex);
        AssetManager assets = getAssets();
        //sve puzzle igre ove kategorije
        String[] puzzleGames = null;
        try {
            // Entries come back as names within the folder; full paths are joined below.
            puzzleGames = assets.list(currentCategory.categoryLocationInAssetFolder);
            if(puzzleGames != null && puzzleGames.length > 0) {
                tempPuzzlePathInAssetFolder = new String[puzzleGames.length];
                // The path arrays used by the grid and when opening a puzzle are allocated only
                // when the loaded category is the selected one.
                if(selectedCategoryIndex == categoryIndex) {
                    puzzleImageLocationsForUIL = new String[puzzleGames.length];
                    currentSelectedPuzzlePathInAssetFolder = new String[puzzleGames.length];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        for(int j = 0; j < puzzleGames.length; j++) {
            tempPuzzlePathInAssetFolder[j] = (currentCategory.categoryLocationInAssetFolder + File.separatorChar + puzzleGames[j]);
            if(selectedCategoryIndex == categoryIndex)
                puzzleImageLocationsForUIL[j] = ((currentCategory.categoryUILLocation + "/" + puzzleGames[j]));
            if(selectedCategoryIndex == categoryIndex && currentSelectedPuzzlePathInAssetFolder!=null)
                currentSelectedPuzzlePathInAssetFolder[j] = (currentCategory.categoryLocationInAssetFolder + File.separatorChar + puzzleGames[j]);
            // First category: every index below the counter is open. With a counter of 5, puzzles
            // 0 to 4 are NONE and 5 onward LOCKED.
            if(categoryIndex == 0) {
                if(j >= UIApplication.brojacNotifikacija) //ukoliko je j veci(krecem se od 0) od indexa podataka za pocetni locked index, pr ima 10 item-a lockedIndexPraga = 5--> {0,...,9}
                    categoryPuzzleGames.add(new PuzzleGame(j, currentCategory, tempPuzzlePathInAssetFolder[j], PuzzleGameState.LOCKED));
                else categoryPuzzleGames.add(new PuzzleGame(j, currentCategory, tempPuzzlePathInAssetFolder[j], PuzzleGameState.NONE));
            }
            else //categoryIndex == 1
            {
                // Second category, while the counter is below half the total: only the first
                // FIRST_INDEX_OF_LOCKED_PUZZLE puzzles are open. With 20 puzzles, a first locked
                // index of 5 and a counter of 7, puzzles 0 to 4 are NONE.
                if(UIApplication.brojacNotifikacija < UIApplication.totalNumOfPuzzles/2) {
                    if(j <= UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE-1) categoryPuzzleGames.add(new PuzzleGame(j, currentCategory, tempPuzzlePathInAssetFolder[j], PuzzleGameState.NONE));
                    else
                    categoryPuzzleGames.add(new PuzzleGame(j, currentCategory, tempPuzzlePathInAssetFolder[j], PuzzleGameState.LOCKED));
                }
                else {
                    // Once the counter reaches half, the last open index wraps modulo half the
                    // total. With a counter of 12, a first locked index of 5 and 20 puzzles, (12 +
                    // 5 - 1) % 10 = 6, so puzzles 0 to 6 are open.
                    if(j <= (UIApplication.brojacNotifikacija + UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE - 1) % (UIApplication.totalNumOfPuzzles/2)) categoryPuzzleGames.add(new PuzzleGame(j, currentCategory, tempPuzzlePathInAssetFolder[j], PuzzleGameState.NONE));
                    else categoryPuzzleGames.add(new PuzzleGame(j, currentCategory, tempPuzzlePathInAssetFolder[j], PuzzleGameState.LOCKED));
                }
            }
        }
        // Only the selected category's list becomes the one the grid and click handlers read.
        if(selectedCategoryIndex == categoryIndex) {
            UIApplication.listofSelectedPuzzleGames = categoryPuzzleGames;
            listOfPuzzleGamesInCurrentCategory = categoryPuzzleGames;
        }
        return categoryPuzzleGames;
    }

    /**
     * Restores the counter first, because every lock state computed afterwards depends on it.
     */
    private void listFiles(String location){
        readNotifFromSDCard();
        // Both categories are loaded and seeded even though only one is shown, so the pair of
        // state files is created together.
        if(!gameStatesFileExists()) {
            ArrayList<PuzzleGame> pack1Games = loadPuzzleGameStatesDependingNotifications(0);
            saveListGamePuzzleStates(getApplicationContext(), ((UIApplication) getApplicationContext()).path("pack1"), pack1Games);
            ArrayList<PuzzleGame> pack2Games = loadPuzzleGameStatesDependingNotifications(1);
            saveListGamePuzzleStates(getApplicationContext(), ((UIApplication) getApplicationContext()).path("pack2"), pack2Games);
        }
        else {
            // readCategoryPuzzleStates receives a freshly computed list for the selected category,
            // loaded from the same counter.
            try {
                ((UIApplication) getApplicationContext()).readCategoryPuzzleStates(
                        getApplicationContext(),
                        ((UIApplication) getApplicationContext()).path(selectedCategory.categoryName),
                        loadPuzzleGameStatesDependingNotifications(selectedCategoryIndex)
                );
            }
            catch (Exception e) {
                //Re init...
                ArrayList<PuzzleGame> pack1Games = loadPuzzleGameStatesDependingNotifications(0);
                saveListGamePuzzleStates(getApplicationContext(), ((UIApplication) getApplicationContext()).path("pack1"), pack1Games);
                ArrayList<PuzzleGame> pack2Games = loadPuzzleGameStatesDependingNotifications(1);
                saveListGamePuzzleStates(getApplicationContext(), ((UIApplication) getApplicationContext()).path("pack2"), pack2Games);
            }
        }
    }

    @Override
    public void nativeLoaded() {
        // On a loaded native ad the adapter inserts ads and a banner is added; on failure only the
        // banner is added.
        gridViewImageAdapter.setNativeAds();
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout)findViewById(R.id.rlAdViewHolder));
    }

    @Override
    public void nativeFailed() {
        AdHelper.getInstance(this).addAdMobBanner((RelativeLayout)findViewById(R.id.rlAdViewHolder));
    }

    @Override
    public void onItemClick(int index) {
        clickedItemIndex = index;
        PuzzleGameState puzzleGameState = ((UIApplication)getApplicationContext()).arrayOfPuzzleStates()[clickedItemIndex];
        if(selectedCategory.categoryType == CategoryType.FREE_PACK) {
            if(puzzleGameState == PuzzleGameState.LOCKED) {
                ((UIApplication)getApplicationContext()).playSound(114);
                if(AdHelper.getInstance(this).isVideoReady()) {
                    // Stored before the video is shown so unlockPuzzle knows which game the reward
                    // is for.
                    UIApplication.selectedPuzzleGame = listOfPuzzleGamesInCurrentCategory.get(clickedItemIndex);
                    AdHelper.getInstance(this).showRewardedVideo();
                }
                else
                    Toast.makeText(this, getText(R.string.video_unavailable), Toast.LENGTH_SHORT).show();
            }

            else if(puzzleGameState == PuzzleGameState.NONE || puzzleGameState == PuzzleGameState.PAUSED || puzzleGameState == PuzzleGameState.SOLVED) {
                if(!lockedForPressedCategory) {
                    // The static lock is taken before opening, so rapid repeated taps start only
                    // one puzzle screen.
                    lockedForPressedCategory = true;
                    ((UIApplication)getApplicationContext()).playSound(113);
                    openAnotherActivity();
                }
            }
        }
    }

    @Override
    public void onRewardCompleted() {
        unlockPuzzle();
    }

    /**
     * Changes only a LOCKED selected game to NONE and saves it under its category path and ID. A
     * repeated callback finds NONE and does nothing.
     */
    public void unlockPuzzle() {
        if(UIApplication.selectedPuzzleGame != null) {
            if(UIApplication.selectedPuzzleGame.puzzleGameState == PuzzleGameState.LOCKED) {
                UIApplication.selectedPuzzleGame.puzzleGameState = PuzzleGameState.NONE;
                ((UIApplication) getApplicationContext()).savePuzzleGameState(this, ((UIApplication) getApplicationContext()).path(UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName), UIApplication.selectedPuzzleGame.puzzleGameID, PuzzleGameState.NONE);
                // Makes onResume rebuild the grid from the saved states so the cell shows as open.
                UIApplication.puzzleUpdated = true;
                Toast.makeText(this, getString(R.string.unlocked), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
