/*
 * Feeds a grid of puzzle previews for one category and can mix in native ads, one in every third
 * cell. getView picks an ad cell or a puzzle cell through isAdCell. For puzzle cells, getPosition
 * turns the grid position into a puzzle index, and that index selects the game state for the
 * overlay and the preview file name. Ads appear only after setNativeAds, which fetches them,
 * enlarges count and redraws. A second loading path, loadBitmap with BitmapWorkerTask, decodes
 * scaled previews off the main thread into a shared LruCache.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CustomPuzzleGridAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Number of grid cells: the puzzle count at first, then that plus one per native ad after
     * setNativeAds.
     */
    int count = 0;

    ArrayList<UnifiedNativeAd> listOfNativeAds;
    /**
     * Stays false until setNativeAds; while it is false, every position is a puzzle and
     * getPosition returns it unchanged.
     */
    boolean nativeAds = false;
    boolean rewardReady = false;

    /**
     * Indexed by puzzle index, which is the grid position after getPosition, not by the raw grid
     * position.
     */
    PuzzleGameState[] puzzleGameStates;
    /**
     * Names listed from the category folder; the same names are appended to the previews folder
     * path, so both folders are addressed by the same puzzle index.
     */
    String[] fileList;
    String[] arrayOfImageLocations;
    Category currentCategory;

    LayoutInflater mInflater;

    /**
     * Cache of decoded previews keyed by the string passed to loadBitmap; its size is counted in
     * kilobytes.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    public CustomPuzzleGridAdapter(Context c, String[] arrImageLocations, PuzzleGameState[] puzzleGameStates, Category current, ArrayList<NativeAd> list) {
        mContext = c;
        arrayOfImageLocations = arrImageLocations;
        this.puzzleGameStates = puzzleGameStates;
        count = arrayOfImageLocations.length;
        nativeAds = false;
        currentCategory = current;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The cache gets one eighth of the heap limit in kilobytes. For example, a 256 MB limit is
        // 262144 KB, which gives a 32768 KB cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Entries are measured in kilobytes to match the capacity. Older platforms compute
                // the size from row bytes times height, because getByteCount is not available
                // there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }

                return bitmap.getByteCount() / 1024;
            }
        };
        AssetManager assetManager = mContext.getAssets();
        fileList = null;
        try {
            // If listing fails, fileList stays null and any later preview lookup on it throws.
            fileList = assetManager.list(current.categoryLocationInAssetFolder);
        } catch (IOException e) {
            // fileList stays null when the folder can't be listed
        }
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PuzzleGridItemHolder puzzleGridItemHolder = null;
        NativeItemHolder nativeItemHolder = null;
        View grid;

        // A new view is inflated on every call and convertView is never reused, so each cell
        // starts from its layout defaults. The holder is stored as a tag but not read back here.
        if (isAdCell(position)) {
            grid = mInflater.inflate(R.layout.native_grid, null);
            nativeItemHolder = new NativeItemHolder();
            nativeItemHolder.nativeAdTitle = (TextView) grid.findViewById(R.id.nativeAdTitle);
            nativeItemHolder.nativeAdButton = (Button) grid.findViewById(R.id.nativeAdButton);
            nativeItemHolder.nativeAdCover = (MediaView) grid.findViewById(R.id.nativeAdCover);
            nativeItemHolder.nativeAdHolder = grid.findViewById(R.id.rlNativeAdRoot);
            grid.setTag(nativeItemHolder);

        } else {
            grid = mInflater.inflate(R.layout.puzzle_grid_item, null);

            puzzleGridItemHolder = new PuzzleGridItemHolder();
            puzzleGridItemHolder.rlCategoryPreviewHolder = grid.findViewById(R.id.rlCategoryPreviewHolder);
            puzzleGridItemHolder.puzzlePreview = grid.findViewById(R.id.puzzlePreview);
            puzzleGridItemHolder.puzzleState = grid.findViewById(R.id.puzzleState);
            puzzleGridItemHolder.puzzleLockedLeyer = grid.findViewById(R.id.puzzleLockedLeyer);
            puzzleGridItemHolder.txtPuzzleLocked = grid.findViewById(R.id.txtPuzzleLocked);
            grid.setTag(puzzleGridItemHolder);
        }
        if (isAdCell(position)) {
            // Ad cells sit at positions 2, 5, 8 and so on, so position / 3 gives the ad index:
            // position 5 shows ad 1.
            nativeItemHolder.nativeAdTitle.setText(listOfNativeAds.get(position / 3).getHeadline());
            nativeItemHolder.nativeAdButton.setText(listOfNativeAds.get(position / 3).getCallToAction());
            nativeItemHolder.nativeAdHolder.setHeadlineView(nativeItemHolder.nativeAdTitle);
            nativeItemHolder.nativeAdHolder.setCallToActionView(nativeItemHolder.nativeAdButton);
            nativeItemHolder.nativeAdHolder.setMediaView(nativeItemHolder.nativeAdCover);
            nativeItemHolder.nativeAdHolder.setNativeAd(listOfNativeAds.get(position / 3));
        } else {
            // Cell sizes scale with screen width in the ratio 328/676 for the frame and 326/676
            // for the image. On a 1080 px screen that is 524 px and 520 px after integer division.
            puzzleGridItemHolder.rlCategoryPreviewHolder.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.screenWidth * 328 / 676, UIApplication.screenWidth * 328 / 676));
            puzzleGridItemHolder.puzzlePreview.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.screenWidth * 326 / 676, UIApplication.screenWidth * 326 / 676));
            puzzleGridItemHolder.puzzleLockedLeyer.setLayoutParams(new RelativeLayout.LayoutParams(UIApplication.screenWidth * 326 / 676, UIApplication.screenWidth * 326 / 676));

            // Both overlays start fully transparent, and only the LOCKED state below makes them
            // visible.
            ViewHelper.setAlpha(puzzleGridItemHolder.txtPuzzleLocked, 0f);
            ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, 0f);

            if (puzzleGameStates[getPosition(position)] == PuzzleGameState.PAUSED) {
                puzzleGridItemHolder.puzzlePreview.setBackgroundColor(mContext.getResources().getColor(R.color.puzzle_grid_item_paused));
                puzzleGridItemHolder.puzzleState.setVisibility(View.VISIBLE);
                puzzleGridItemHolder.puzzleState.setImageResource(R.drawable.puzzlepaused);
                ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, 0f);
            } else if (puzzleGameStates[getPosition(position)] == PuzzleGameState.SOLVED) {
                puzzleGridItemHolder.puzzlePreview.setBackgroundColor(mContext.getResources().getColor(R.color.puzzle_grid_item_solved));
                puzzleGridItemHolder.puzzleState.setVisibility(View.VISIBLE);
                puzzleGridItemHolder.puzzleState.setImageResource(R.drawable.puzzlesolved);
                ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, 0f);
            } else if (puzzleGameStates[getPosition(position)] == PuzzleGameState.NONE || puzzleGameStates[getPosition(position)] == PuzzleGameState.VIDEO_WATCHED) {
                puzzleGridItemHolder.puzzlePreview.setBackgroundColor(Color.WHITE);
                puzzleGridItemHolder.puzzleState.setVisibility(View.INVISIBLE);
                ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, 0f);
            } else if (puzzleGameStates[getPosition(position)] == PuzzleGameState.LOCKED) {
                puzzleGridItemHolder.puzzlePreview.setBackgroundColor(Color.WHITE);
                puzzleGridItemHolder.puzzleState.setVisibility(View.INVISIBLE);
                puzzleGridItemHolder.puzzleLockedLeyer.setVisibility(View.VISIBLE);
                ViewHelper.setAlpha(puzzleGridItemHolder.puzzleLockedLeyer, 0.7f);
                ViewHelper.setAlpha(puzzleGridItemHolder.txtPuzzleLocked, 0.5f);
            }
            try {
                // Glide loads the preview straight from the asset folder by file URI. If it
                // throws, the catch makes the same call once more.
                Uri imgUri = Uri.parse("file:///android_asset/" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[getPosition(position)]);
                Glide.with(mContext).load(imgUri).into(puzzleGridItemHolder.puzzlePreview);
            } catch (Exception e) {

                Uri imgUri = Uri.parse("file:///android_asset/" + currentCategory.categoryPreviewsLocationInAssetFolder + "/" + fileList[getPosition(position)]);
                Glide.with(mContext)
                        .load(imgUri)
                        .into(puzzleGridItemHolder.puzzlePreview);
            }
        }
        return grid;
    }

    /**
     * Starts a background decode unless the same key is already loading for this view.
     */
    public void loadBitmap(String data, ImageView imageView, int position) {
        if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView, position);
            task.execute(data);
        }
    }

    /**
     * Returns false only when the view's current task is loading the same key (case-insensitive).
     * A task for a different key is cancelled, and true is returned so a new one can start.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            // If bitmapData differs from the new data
            if (!bitmapData.equalsIgnoreCase(data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }

        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * A task is found only when the view's drawable is an AsyncDrawable; any other drawable, or a
     * null view, yields null.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Decodes one preview at the cell size, using the cache first. It holds the view weakly so a
     * scrolled-away cell can be collected before the task finishes.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        int position = 0;
        public String data = "";

        public BitmapWorkerTask(ImageView imageView, int position) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The key is recorded on the task so cancelPotentialWork can compare it with a later
            // request.
            data = params[0];
            Bitmap bitmap = getBitmapFromMemCache(params[0]);
            if (bitmap == null) {
                try {
                    bitmap = ScalingPhotos.readImage(mContext, currentCategory.categoryPreviewsLocationInAssetFolder + File.separatorChar + fileList[position], UIApplication.screenWidth * 326 / 676, UIApplication.screenWidth * 326 / 676);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed decode is retried once with the same arguments; if that also
                    // throws, the exception leaves the task.
                    bitmap = ScalingPhotos.readImage(mContext, currentCategory.categoryPreviewsLocationInAssetFolder + File.separatorChar + fileList[position], UIApplication.screenWidth * 326 / 676, UIApplication.screenWidth * 326 / 676);
                }
                addBitmapToMemoryCache(params[0], bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is set only if both the result and the view still exist.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Placeholder drawable that links a view to its loading task, through a weak reference, so
     * getBitmapWorkerTask can find it.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    public class PuzzleGridItemHolder {
        ImageView puzzlePreview;
        ImageView puzzleState;
        ImageView puzzleLockedLeyer;
        RelativeLayout rlCategoryPreviewHolder;
        TextView txtPuzzleLocked;
    }

    private class NativeItemHolder {
        TextView nativeAdTitle;
        UnifiedNativeAdView nativeAdHolder;
        MediaView nativeAdCover;
        Button nativeAdButton;
    }

    /**
     * The first bitmap stored for a key is kept; later puts for that key are ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void setNativeAds() {
        // The context must be an Activity for this cast. Each ad adds one cell, and
        // notifyDataSetChanged makes the grid ask again for count and views.
        listOfNativeAds = AdHelper.getInstance((Activity) mContext).getAdMobNativeAds();
        count = count + listOfNativeAds.size();
        nativeAds = true;
        refreshView();
    }

    public void refreshView() {
        notifyDataSetChanged();
    }

    /**
     * Every third cell shows an ad while there is one left for it.
     */
    boolean isAdCell(int position) {
        // Three conditions must all hold: the position is every third cell, ads are enabled, and
        // an ad exists for index position / 3. With two ads, positions 2 and 5 are ads and
        // position 8 is a puzzle.
        return (position + 1) % 3 == 0 && nativeAds && position / 3 < listOfNativeAds.size();
    }

    /**
     * Subtracts the ad cells at or before the position, capped at the number of ads. For example,
     * position 4 maps to puzzle 3, and position 6 maps to puzzle 4; with only one ad, position 6
     * maps to puzzle 5.
     */
    public int getPosition(int position) {
        if (nativeAds && position > 2)
            return position - Math.min((position + 1) / 3, listOfNativeAds.size());
        else
            return position;
    }
}
