/*
 * Holds a pack's asset paths, all built from its name in the constructor, and, once
 * loadPuzzlePreviewsByCategory has run, its preview drawables. UIApplication creates one for each
 * folder of assets/categories.
 */
package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.enums.CategoryType;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.IOException;

/**
 * A pack of pictures: assets/categories/NAME holds the pictures, assets/thumbnails/NAME their
 * thumbnails under the same file names.
 */
public class Category {
    public String categoryName;
    public String categoryLocationInAssetFolder;
    public String categoryPreviewsLocationInAssetFolder;
    public String categoryUILLocation;
    public CategoryType categoryType;
    public BitmapDrawable[] arrayOfPuzzlePreviewsByCategory;
    Context context;

    public Category(Context context, String categoryName, CategoryType categoryType) {
        this.context = context;
        this.categoryName = categoryName;
        this.categoryType = categoryType;
        categoryLocationInAssetFolder = "categories/" + categoryName;
        categoryPreviewsLocationInAssetFolder = "thumbnails/" + categoryName;
        categoryUILLocation = "file:///android_asset/" + categoryPreviewsLocationInAssetFolder;
    }

    /**
     * Loads the first two thumbnails of the pack, sized for the main menu's previews.
     */
    public void loadPuzzlePreviewsByCategory() {
        // Previews are 312 pixels square on a 720-pixel-wide screen and grow with the width, for
        // example 468 on a 1080-pixel screen.
        int size = UIApplication.screenWidth * 312 / 720;
        try {
            String[] names = context.getAssets().list(categoryPreviewsLocationInAssetFolder);
            // Holds at most two previews: fewer when the folder has fewer files, and an empty
            // array when it has none. Files are taken in the order AssetManager lists them.
            BitmapDrawable[] previews = new BitmapDrawable[Math.min(2, names.length)];
            for (int i = 0; i < previews.length; i++) {
                previews[i] = new BitmapDrawable(context.getResources(), ScalingUtilities.createScaledBitmapFromAsset(context,
                        categoryPreviewsLocationInAssetFolder + "/" + names[i], size, size, ScalingUtilities.ScalingLogic.FIT));
            }
            arrayOfPuzzlePreviewsByCategory = previews;
        } catch (IOException e) {
            // null, not an empty array, marks a folder that couldn't be listed.
            arrayOfPuzzlePreviewsByCategory = null;
        }
    }
}
