/*
 * Runs once per process. onCreate loads preferences, screen metrics, the unlock counter, the sound
 * setting, the packs found in assets/categories, the sound pool and, on Android 8 and later, the
 * notification channel. Most of this state sits in static fields that activities read and write
 * directly, so onCreate must run before any of them is used. Progress is kept in files: each pack
 * folder's .data.txt holds a JSON state for each puzzle id, saves/ holds one file per game under
 * way, and the counter file holds the unlock counter. readText and writeText handle all of this
 * file access.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydelin.dolphins.jigsaw.puzzle.enums.CategoryType;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleGame;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.TreeSet;

/**
 * State shared by every screen: preferences, screen size, the packs, the unlock counter, sound,
 * fonts, tiled backgrounds and the files that keep the puzzles' states.
 */
public class UIApplication extends Application {
    // with 10 pictures a pack, puzzles 0..4 of each pack start open
    public static final int FIRST_INDEX_OF_LOCKED_PUZZLE = 5;
    public static final String DEFAULT_FB_INTERSTITIAL_ON_START = "yes";
    public static final String DEFAULT_FB_INTERSTITIAL_ON_EXIT = "yes";
    static final String COUNTER_FILE = ".counter.txt";
    /**
     * loadTiledBackground cycles through these using the stored index.
     */
    static final int[] TILED_BACKGROUNDS = {R.drawable.bg_tile1, R.drawable.bg_tile2, R.drawable.bg_tile3};
    // sound codes and the raw sounds they play
    static final int[][] SOUNDS = {{111, R.raw.click}, {112, R.raw.click}, {113, R.raw.open}, {114, R.raw.locked},
            {115, R.raw.open}, {116, R.raw.solved}, {121, R.raw.click}};

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
    public static int screenWidth, screenHeight;
    public static float screenInches, screenDensity;
    public static ArrayList<Category> puzzleCategories = new ArrayList<Category>();
    public static int totalNumOfPuzzles;
    /**
     * Starts at FIRST_INDEX_OF_LOCKED_PUZZLE and is replaced by the "Brojac" preference in
     * onCreate.
     */
    public static int brojacNotifikacija = FIRST_INDEX_OF_LOCKED_PUZZLE;
    public static PuzzleGame selectedPuzzleGame;
    public static ArrayList<PuzzleGame> listofSelectedPuzzleGames;
    public static Bitmap puzzleGameImage, bluredBitmap;
    public static int puzzleDim;
    public static int numOfMoves;
    public static boolean puzzleUpdated;

    public boolean soundOn;
    SoundPool soundPool;
    SparseIntArray soundIds = new SparseIntArray();

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;
        // Diagonal in inches from pixel size over dots per inch. For example, 1080×1920 at 420 dpi
        // on both axes gives about 5.2 inches.
        screenInches = (float) Math.hypot(screenWidth / metrics.xdpi, screenHeight / metrics.ydpi);
        brojacNotifikacija = prefs.getInt("Brojac", FIRST_INDEX_OF_LOCKED_PUZZLE);
        soundOn = prefs.getBoolean("soundOn", true);

        puzzleCategories = new ArrayList<Category>();
        totalNumOfPuzzles = 0;
        try {
            // each folder of assets/categories is a pack (some hosts list the folders' files as "pack1/00.jpg")
            TreeSet<String> packNames = new TreeSet<String>();
            for (String entry : getAssets().list("categories")) {
                // Keeps the part before the first slash, so "pack1" and "pack1/00.jpg" both give
                // "pack1". The TreeSet drops the duplicates and orders packs by name.
                packNames.add(entry.split("/")[0]);
            }
            for (String name : packNames) {
                Category category = new Category(this, name, CategoryType.FREE_PACK);
                puzzleCategories.add(category);
                // The total counts every file in each pack's folder.
                totalNumOfPuzzles += getAssets().list(category.categoryLocationInAssetFolder).length;
            }
        } catch (IOException e) {
            // Rethrowing stops startup instead of continuing with an empty pack list.
            throw new IllegalStateException("the packs can't be listed", e);
        }

        // At most four sounds play at once.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        // codes that share a raw sound share its one load
        SparseIntArray loadedSounds = new SparseIntArray();
        for (int[] sound : SOUNDS) {
            // A 0 from get is taken to mean the sound is not loaded yet. Codes 111, 112 and 121
            // all name R.raw.click, so it is loaded once and all three share its id.
            if (loadedSounds.get(sound[1]) == 0) {
                loadedSounds.put(sound[1], soundPool.load(this, sound[1], 1));
            }
            soundIds.put(sound[0], loadedSounds.get(sound[1]));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("NOTIF", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // the channel plays the sound that AlarmReceiver names
            channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    public static int convertDipToPixels(int dip, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public void playSound(int code) {
        // Unknown codes give 0 and play nothing, and nothing plays while soundOn is false.
        if (soundOn && soundIds.get(code) != 0) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            soundPool.play(soundIds.get(code), 1, 1, 1, 0, 1);
        }
    }

    /**
     * Shows whether sound is on and remembers it for the next start.
     */
    public void setSoundImage(ImageView image) {
        image.setImageResource(soundOn ? R.drawable.sound_on : R.drawable.sound_off);
        // The caller changes soundOn first; this method only shows and stores the value, and
        // commit writes it at once.
        editor.putBoolean("soundOn", soundOn).commit();
    }

    public void setCustomFontText(TextView text, boolean withShadow) {
        text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        if (withShadow) {
            text.setShadowLayer(3, 1, 1, Color.WHITE);
        }
    }

    /**
     * Tiles the remembered background picture behind the layout; next moves to the following one
     * and remembers it.
     */
    public void loadTiledBackground(RelativeLayout layout, boolean next) {
        // The modulo keeps any stored index in range. With three tiles, stored 2 and next set
        // gives (2 + 1) % 3 = 0, wrapping to the first.
        int index = prefs.getInt("tiledBackground", 0) % TILED_BACKGROUNDS.length;
        if (next) {
            index = (index + 1) % TILED_BACKGROUNDS.length;
            editor.putInt("tiledBackground", index).commit();
        }
        BitmapDrawable tile = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), TILED_BACKGROUNDS[index]));
        tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        layout.setBackground(tile);
    }

    /**
     * The folder that holds a pack's .data.txt state file.
     */
    public String path(String categoryName) {
        return getFilesDir() + File.separator + categoryName;
    }

    /**
     * The saved progress of one picture at one size; it exists only while such a game is under way.
     */
    public String path(String puzzleGameLocation, int dim) {
        // An asset-style location such as "categories/pack1/00.jpg" at dim 4 becomes
        // saves/categories/pack1/00.jpg_4, and its slashes become nested folders that writeText
        // creates.
        return getFilesDir() + File.separator + "saves" + File.separator + puzzleGameLocation + "_" + dim;
    }

    /**
     * Rewrites the state of puzzle id in path/.data.txt.
     */
    public void savePuzzleGameState(Context context, String path, int id, PuzzleGameState state) {
        try {
            File dataFile = new File(path, ".data.txt");
            // Reads the whole array, changes the entries with a matching id and writes it all
            // back; an id not found leaves the content unchanged. Any failure, including a missing
            // file, shows the storage-error toast.
            JSONArray states = new JSONArray(readText(dataFile));
            for (int i = 0; i < states.length(); i++) {
                if (states.getJSONObject(i).getInt("id") == id) {
                    states.getJSONObject(i).put("puzzle_state", state.toString());
                }
            }
            writeText(dataFile, states.toString());
        } catch (Exception e) {
            Toast.makeText(context, context.getText(R.string.sdcard_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Puts the states of path/.data.txt on the pack's puzzles; throws when the file can't be read.
     */
    public void readCategoryPuzzleStates(Context context, String path, ArrayList<PuzzleGame> puzzleGames) throws Exception {
        JSONArray states = new JSONArray(readText(new File(path, ".data.txt")));
        for (int i = 0; i < states.length(); i++) {
            JSONObject state = states.getJSONObject(i);
            // Ids are used as indexes into puzzleGames, so the list must cover every id in the
            // file. A name that is not a PuzzleGameState throws.
            puzzleGames.get(state.getInt("id")).puzzleGameState = PuzzleGameState.valueOf(state.getString("puzzle_state"));
        }
    }

    public PuzzleGameState[] arrayOfPuzzleStates() {
        // listofSelectedPuzzleGames must already be set, and the states come out in its order.
        PuzzleGameState[] states = new PuzzleGameState[listofSelectedPuzzleGames.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = listofSelectedPuzzleGames.get(i).puzzleGameState;
        }
        return states;
    }

    public ArrayList<Category> getCategories() {
        return puzzleCategories;
    }

    /**
     * Keeps the unlock counter and the number of puzzles as "counter+total", e.g. "7+20".
     */
    public void writeToFile(String data) {
        try {
            writeText(new File(getFilesDir(), COUNTER_FILE), data);
        } catch (IOException e) {
            Toast.makeText(this, getText(R.string.sdcard_error), Toast.LENGTH_LONG).show();
        }
    }

    public int[] readFromFile() throws IOException {
        // For example, "7+20\n" trims to "7+20" and splits on the literal plus into 7 and 20. A
        // missing or malformed file throws.
        String[] parts = readText(new File(getFilesDir(), COUNTER_FILE)).trim().split("\\+");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
    }

    static String readText(File file) throws IOException {
        try (Scanner scanner = new Scanner(new FileInputStream(file), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next returns the whole
            // file; an empty file gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    static void writeText(File file, String text) throws IOException {
        // Creates missing parent folders, which the nested saves paths need.
        file.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(file, "UTF-8")) {
            writer.write(text);
            // PrintWriter doesn't throw on write errors, so checkError is the only way to find
            // one.
            if (writer.checkError()) {
                throw new IOException("cannot write " + file);
            }
        }
    }
}
