/*
 * Reads asset pictures scaled to fit a box, optionally blurred, and rescales bitmaps already in
 * memory. Decoding and subsampling happen in ScalingUtilities, which calls back into
 * scaleBitmapToDimension for the exact fit.
 */
package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.graphics.Bitmap;

public class ScalingPhotos {

    public static Bitmap readImage(Context context, String asset, int width, int height) {
        return ScalingUtilities.createScaledBitmapFromAsset(context, asset, width, height, ScalingUtilities.ScalingLogic.FIT);
    }

    /**
     * The same picture as readImage, blurred by shrinking it eight times and stretching it back.
     */
    public static Bitmap readBlurryImage(Context context, String asset, int width, int height) {
        Bitmap image = readImage(context, asset, width, height);
        // Math.max(1, ...) keeps very small images valid: a 100 x 60 picture shrinks to 12 x 7 and
        // is stretched back to 100 x 60 with filtering, which smears its detail.
        Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / 8), Math.max(1, image.getHeight() / 8), true);
        Bitmap blurry = Bitmap.createScaledBitmap(small, image.getWidth(), image.getHeight(), true);
        // Both intermediate bitmaps are recycled, so the caller owns only the returned one.
        small.recycle();
        image.recycle();
        return blurry;
    }

    /**
     * Scales the bitmap to fit inside width x height, keeping its aspect ratio.
     */
    public static Bitmap scaleBitmapToDimension(Context context, Bitmap bitmap, int width, int height) {
        // The smaller ratio wins so that both sides fit: 1000 x 500 into 400 x 400 gives min(0.4,
        // 0.8) = 0.4, which makes 400 x 200.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
