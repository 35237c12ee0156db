/*
 * onSizeChanged builds two bitmaps for the view's size, a solid circle mask and the picture
 * centred on a transparent canvas, then passes the view once to the AnimationSetupCallback. onDraw
 * paints the scaled and moved mask into an offscreen layer and then draws the picture with SRC_IN,
 * so only pixels under the circle show. Each setter redraws, which lets ObjectAnimators drive the
 * spot. The bitmaps are static, so every instance draws those of the view sized most recently.
 */
package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

/**
 * Shows the solved picture, centred in the view, only inside a round spot centred at maskX, maskY and sized by
 * maskScale. ObjectAnimators set these three by name.
 */
public class SpotlightView extends View {
    static final int MASK_SIZE = 100;

    public static Bitmap maskBitmap, scaledBitmap, mTargetBitmap;

    public interface AnimationSetupCallback {
        void onSetupAnimation(SpotlightView spotlight);
    }

    /**
     * A maskScale of 1 draws the circle at its full 100-pixel size.
     */
    private float maskX, maskY, maskScale = 1;
    private final Matrix maskMatrix = new Matrix();
    private final Paint targetPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private AnimationSetupCallback animationSetupCallback;

    public SpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // SRC_IN keeps the picture only where the layer already holds mask alpha.
        targetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public void setAnimationSetupCallback(AnimationSetupCallback callback) {
        animationSetupCallback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before layout, or with no puzzle chosen, nothing is built, and onDraw then draws nothing
        // unless earlier bitmaps remain.
        if (w == 0 || h == 0 || UIApplication.selectedPuzzleGame == null) {
            return;
        }
        maskBitmap = Bitmap.createBitmap(MASK_SIZE, MASK_SIZE, Bitmap.Config.ALPHA_8);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        new Canvas(maskBitmap).drawCircle(MASK_SIZE / 2f, MASK_SIZE / 2f, MASK_SIZE / 2f, maskPaint);
        mTargetBitmap = ScalingUtilities.createScaledBitmapFromAsset(getContext(), UIApplication.selectedPuzzleGame.puzzleGameLocation,
                w, h, ScalingUtilities.ScalingLogic.FIT);
        scaledBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Centres the FIT-scaled picture; for example, a 600-pixel-wide result in an 800-pixel
        // view sits 100 pixels in.
        new Canvas(scaledBitmap).drawBitmap(mTargetBitmap, (w - mTargetBitmap.getWidth()) / 2f, (h - mTargetBitmap.getHeight()) / 2f, null);
        if (animationSetupCallback != null) {
            // The callback is cleared before it is called, so it runs once even if the size
            // changes later.
            AnimationSetupCallback callback = animationSetupCallback;
            animationSetupCallback = null;
            callback.onSetupAnimation(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scaledBitmap == null || maskBitmap == null) {
            return;
        }
        // The layer isolates the mask, so SRC_IN combines with it and not with whatever lies
        // behind the view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        maskMatrix.setScale(maskScale, maskScale);
        // Scales about the origin, then moves the circle so its centre lands on maskX, maskY. For
        // example, at scale 3 it is 300 pixels wide with its left edge at maskX - 150.
        maskMatrix.postTranslate(maskX - MASK_SIZE * maskScale / 2, maskY - MASK_SIZE * maskScale / 2);
        canvas.drawBitmap(maskBitmap, maskMatrix, null);
        canvas.drawBitmap(scaledBitmap, 0, 0, targetPaint);
        canvas.restoreToCount(layer);
    }

    /**
     * The scale at which the spot spans size pixels.
     */
    public float computeMaskScale(float size) {
        // For example, a size of 250 gives 2.5, since the mask is 100 pixels wide.
        return size / MASK_SIZE;
    }

    public float getMaskX() {
        return maskX;
    }

    public void setMaskX(float maskX) {
        this.maskX = maskX;
        invalidate();
    }

    public float getMaskY() {
        return maskY;
    }

    public void setMaskY(float maskY) {
        this.maskY = maskY;
        invalidate();
    }

    public float getMaskScale() {
        return maskScale;
    }

    public void setMaskScale(float maskScale) {
        this.maskScale = maskScale;
        invalidate();
    }
}
