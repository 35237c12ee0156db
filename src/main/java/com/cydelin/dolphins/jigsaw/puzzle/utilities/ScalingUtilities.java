/*
 * Decodes asset images in two passes. The first pass reads only the image size; the second decodes
 * with a sample size chosen from that size. The result then goes to
 * ScalingPhotos.scaleBitmapToDimension for the exact fit.
 */
package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ScalingUtilities {

    public enum ScalingLogic {
        FIT
    }

    /**
     * Decodes an asset picture, subsampled while it stays at least the asked size, then scaled to
     * fit inside dstWidth x dstHeight with its aspect ratio kept.
     */
    public static Bitmap createScaledBitmapFromAsset(Context context, String asset, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this pass the decoder fills only outWidth and outHeight and returns no bitmap, so the
        // return value is ignored.
        options.inJustDecodeBounds = true;
        decodeAsset(context, asset, options);
        options.inJustDecodeBounds = false;
        // The ratios use integer division: a 1600 x 1200 asset asked for at 400 x 400 gives min(4,
        // 3) = 3. Neither side is subsampled below the box, and the fit then yields 400 x 300.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / dstWidth, options.outHeight / dstHeight));
        Bitmap unscaled = decodeAsset(context, asset, options);
        Bitmap scaled = ScalingPhotos.scaleBitmapToDimension(context, unscaled, dstWidth, dstHeight);
        // createScaledBitmap can return its source when the size already matches, and recycling it
        // then would destroy the result.
        if (scaled != unscaled) {
            unscaled.recycle();
        }
        return scaled;
    }

    static Bitmap decodeAsset(Context context, String asset, BitmapFactory.Options options) {
        try (InputStream in = context.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // A missing or unreadable asset surfaces as an unchecked IllegalArgumentException that
            // carries the IOException.
            throw new IllegalArgumentException("cannot read asset " + asset, e);
        }
    }
}
