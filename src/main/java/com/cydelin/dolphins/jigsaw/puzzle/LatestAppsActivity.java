/*
 * Shows a grid of other apps read from a latest-apps XML, a play button that opens MainActivity,
 * and a rotating AdMob native ad. onCreate starts DownloadLatestApps, which loads previews for the
 * first two puzzle categories and parses the XML off the UI thread. onPostExecute then fills the
 * grid, fades the play button in, and asks LatestAppsParser to save the XML on a separate thread.
 * AdHelper's nativeLoaded and nativeFailed callbacks start a Handler loop in animateNative that
 * cycles through the loaded ads, and onDestroy stops that loop. Two flags, one cleared by the
 * download and one cleared by onResume, control whether the play button reacts.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsGridAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsParser;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.cydelin.dolphins.jigsaw.puzzle.start.ConsentAds;
import com.cydelin.dolphins.jigsaw.puzzle.start.StartActivity;
import com.nineoldandroids.view.ViewHelper;

import java.io.IOException;
import java.net.MalformedURLException;

public class LatestAppsActivity extends Activity implements AdHelper.AdsListener, ConsentAds.ConsentListener {

	Context mContext = this;

	GridView latestAppsGrid;
	LatestAppsGridAdapter laga;
	ImageButton btnPlay, btnPlayNo;
	RelativeLayout rlRoot;

	/**
	 * Filled by either catch block. The failure branch of onPostExecute logs it.
	 */
	String errorMessage = "";

	LatestAppsParser lap;

	/**
	 * Set before the task starts and cleared inside doInBackground once the previews are loaded.
	 * Only the success path's play listener checks it.
	 */
	boolean lockedForDownloadMoreApps = false;
	/**
	 * Set on the first play tap so repeated taps start MainActivity only once. onResume clears it
	 * so the player can start again after coming back.
	 */
	boolean lockForPressing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_latest_apps);

		rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);

		latestAppsGrid = (GridView) findViewById(R.id.latestAppsGrid);

		((UIApplication) getApplicationContext()).setCustomFontText((TextView) findViewById(R.id.txtAppTitle), true);
		((UIApplication) getApplicationContext()).setCustomFontText((TextView) findViewById(R.id.txtLatestAppsInfo),
				true);

		// initialize AdMob native ads
		AdHelper.getInstance(this).initializeAdMobNative(this, this.getResources().getInteger(R.integer.nativeNo));

		// parse latest apps list & load puzzle previews
		lockedForDownloadMoreApps = true;
		// Running the task before btnPlay is assigned is harmless. onPostExecute runs on the UI
		// thread only after onCreate has returned, so the button field is set by then.
		new DownloadLatestApps().execute();
		Log.e("TEST", "DownloadLatest Apps !");
		// Find button play
		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnPlayNo = (ImageButton) findViewById(R.id.btnPlayNo);
		// Starts fully transparent. onPostExecute fades it in while btnPlayNo fades out.
		ViewHelper.setAlpha(btnPlay, 0);

		adjustPrivacyPolicyText();

		// Adjust play dimensions play button
		btnPlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Integer division. For screenWidth 1080, the size is 432 px by default, 360 px
				// below 6 inches, and 270 px above 7 inches.
				int playDimension = UIApplication.screenWidth * 2 / 5;
				if (UIApplication.screenInches < 6) {
					playDimension = UIApplication.screenWidth * 2 / 6;
				}
				else if (UIApplication.screenInches > 7) {
					playDimension = UIApplication.screenWidth * 2 / 8;
				}
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(playDimension, playDimension);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				lp.topMargin = UIApplication.convertDipToPixels(5, getApplicationContext());
				btnPlay.setLayoutParams(lp);
				btnPlayNo.setLayoutParams(lp);

				// Removing the listener makes the sizing run once. setLayoutParams triggers
				// another layout pass, which would otherwise call this again every time. The SDK
				// check picks whichever removal method the platform provides.
				ViewTreeObserver obs = btnPlay.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	@Override
	public void onResume(){
		super.onResume();
		lockForPressing = false;
		if(rlRoot!=null){
			((UIApplication)getApplicationContext()).loadTiledBackground(rlRoot, false);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
	}

	@Override
	public void onStop(){
		// Forwards the stop to AdHelper before the activity's own stop.
		AdHelper.getInstance(this).onStop();
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// The ad rotation loop ends with the screen.
		if(animateLoopHandler != null){
			animateLoopHandler.removeCallbacks(animateCallback);
		}
		super.onDestroy();
	}


	// Download latest apps list from server
	class DownloadLatestApps extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Holds parseXML's return value. The XML is saved only when this equals 1. If parseXML
		 * throws, it stays null, but the -1 result keeps that check from being reached.
		 */
		Integer parseResult;

		@Override
		protected Integer doInBackground(Integer... params) {
			// load puzzle previews of the first two categories
			UIApplication.puzzleCategories.get(0).loadPuzzlePreviewsByCategory();
			UIApplication.puzzleCategories.get(1).loadPuzzlePreviewsByCategory();

			// Cleared before parsing, so the play button is unblocked even if the parse then
			// fails.
			lockedForDownloadMoreApps = false;

			// parse XML
			lap = new LatestAppsParser(getApplicationContext(), listenerILoadInterstitialImage);
			try {
				parseResult = lap.parseXML(getApplicationContext());
				// Success means only that parseXML did not throw. Its return value is judged
				// separately through parseResult.
				return 1;
			} catch (Exception e) {
				// Prefers the exception's own message and falls back to a type label when the
				// message is null.
				if(e.getMessage()!=null){ errorMessage = e.getMessage(); }
				else if ( e instanceof NullPointerException ){ errorMessage = "NullPointerException"; }
				else if( e instanceof IOException ) { errorMessage = "IOException"; }
				else if( e instanceof MalformedURLException ) { errorMessage = "MalformedURLException"; }
				else errorMessage = "Exception";
				return -1;
			}

		}

		protected void onPostExecute(Integer result) {
			// App icon & titles
			if (result == 1) {
				if( lap!=null && lap.appTitles!=null ){
					// Grid layout
					try{
						// The three lists are parallel, so a grid position indexes all of them
						// alike.
						laga = new LatestAppsGridAdapter(getApplicationContext(), lap.appTitles, lap.appIconLinks, lap.appMarketLinks);

						//Add Animation
						AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(laga);
						animationAdapter.setAbsListView(latestAppsGrid);
						latestAppsGrid.setAdapter(animationAdapter);

						// show grid
						findViewById(R.id.latestAppsGrid).setVisibility(View.VISIBLE);
						// Click listener
						if(latestAppsGrid!=null && lap!=null && lap.appMarketLinks!=null && lap.appIconLinks.size()>0){
							latestAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick( AdapterView<?> parent, View v , int position, long id) {
									if(lap.appMarketLinks.get(position)!=null){
										Intent intent = new Intent(Intent.ACTION_VIEW);
										// Opens the market link of the tapped cell with
										// ACTION_VIEW.
										intent.setData(Uri.parse(lap.appMarketLinks.get(position)));
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(getApplicationContext(), getString(R.string.gp_error), Toast.LENGTH_SHORT).show();
											Log.e("PUZZLE_LOGic", getString(R.string.gp_error) );
										}
									}
		                    	}
							});
						}
					}catch( Exception e ){
						if(e.getMessage()!=null){ errorMessage = e.getMessage(); }
						else if ( e instanceof NullPointerException ){ errorMessage = "NullPointerException"; }
						else if( e instanceof IOException ) { errorMessage = "IOException"; }
						else if( e instanceof MalformedURLException ) { errorMessage = "MalformedURLException"; }
						else errorMessage = "Exception";
						Log.e("PUZZLE_LOGic", errorMessage );
					}

				} else {
					Log.e("PUZZLE_LOGic", "Titles list null");
				}
				// Animate Play button
				ObjectAnimator fadeIn =  ObjectAnimator.ofFloat(btnPlay, "alpha",  0f, 1f).setDuration(1000); 
				ObjectAnimator fadeOut =  ObjectAnimator.ofFloat(btnPlayNo, "alpha",  1f, 0f).setDuration(1000);

				AnimatorSet set = new AnimatorSet();
				set.play(fadeIn).with(fadeOut);
				set.start();
				// The listener is added after start(), yet it still receives the end event because
				// the fade lasts 1000 ms.
				set.addListener(new Animator.AnimatorListener(){ 
		             @Override public void onAnimationCancel(Animator animation) {}
		             @Override public void onAnimationRepeat(Animator animation) {}
		             @Override public void onAnimationStart(Animator animation) {}
		             @Override
		             public void onAnimationEnd(Animator animation) {
		            	 btnPlayNo.setVisibility(View.GONE);
		            	 // The play click listener is attached only once the fade ends, so taps
		            	 // during the fade do nothing.
		            	 btnPlay.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The success path also waits for lockedForDownloadMoreApps to
									// clear.
									if(!lockedForDownloadMoreApps && !lockForPressing){
										lockForPressing = true;
										startActivity(new Intent(LatestAppsActivity.this, MainActivity.class));
									}
								}
							});
		             }
		        });

				// Saving runs on its own thread so the UI thread is not blocked. Failures are only
				// logged.
				if(parseResult==1){
					// Save the new XML
					new Thread(){
						public void run(){
							try {
								LatestAppsParser.saveXMLFromServer(getApplicationContext(), LatestAppsParser.serverXMLLocation, LatestAppsParser.file);
							} catch (Exception e) {
								Log.e("PUZZLE_LOGic", e.toString());
							}
						}
					}.start();
				}
			} else {
				// Animate Play button
				ObjectAnimator fadeIn =  ObjectAnimator.ofFloat(btnPlay, "alpha",  0f, 1f).setDuration(1000); 
				ObjectAnimator fadeOut =  ObjectAnimator.ofFloat(btnPlayNo, "alpha",  1f, 0f).setDuration(1000);

				AnimatorSet set = new AnimatorSet();
				set.play(fadeIn).with(fadeOut);
				set.start();
				set.addListener(new Animator.AnimatorListener(){ 
		             @Override public void onAnimationCancel(Animator animation) {}
		             @Override public void onAnimationRepeat(Animator animation) {}
		             @Override public void onAnimationStart(Animator animation) {}
		             @Override
		             public void onAnimationEnd(Animator animation) {
		            	 btnPlayNo.setVisibility(View.GONE);
		            	 btnPlay.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The failure path checks only lockForPressing, since the
									// download flag no longer matters here.
									if(!lockForPressing){
										lockForPressing = true;
										startActivity(new Intent(LatestAppsActivity.this, MainActivity.class));
									}
								}
							});
		             }
		        });
				Log.e("PUZZLE_LOGic", errorMessage);
			}
		}
	}

	/**
	 * An empty callback handed to the parser, so image-load events are ignored.
	 */
	public LatestAppsParser.ILoadImage listenerILoadInterstitialImage = new LatestAppsParser.ILoadImage(){
		@Override
		public void onImageLoaded() {
		}
	};

	// ADMOB NATIVE !!!
	Runnable animateCallback; // necessary for animation
	/**
	 * Stays null until the rotation loop starts. animateNative uses this to start the loop once,
	 * and onDestroy uses it to know whether there is anything to cancel.
	 */
	Handler animateLoopHandler;

	/**
	 * Advances by one each tick and wraps to 0 at nativeNo.
	 */
	private int nativeIndex = 0;  // index to get native ad items

	private void nativeAdsSetup( View adView, int index ) {
		// Skips indexes beyond the list AdHelper currently holds.
		if(index>=AdHelper.getInstance(this).getAdMobNativeAds().size()){ // just in case
			return;
		}

		ImageView adIcon = (ImageView)adView.findViewById(R.id.adIcon);
		TextView adButton = (TextView)adView.findViewById(R.id.adButton);
		TextView adBody = (TextView)adView.findViewById(R.id.adBody);
		TextView adTitle = (TextView)adView.findViewById(R.id.adTitle);
		UnifiedNativeAdView adHolder = (UnifiedNativeAdView) adView.findViewById(R.id.adHolder);

		// The icon view is registered first because the icon drawable below is set through
		// getIconView.
		adHolder.setIconView(adIcon);

		UnifiedNativeAd nativeAd = AdHelper.getInstance(this).getAdMobNativeAds().get(index);
		// Set the text view.
		adTitle.setText(nativeAd.getHeadline());

		// Set the call to action.
		adButton.setText(nativeAd.getCallToAction());

		// Set the body of the ad.
		adBody.setText(nativeAd.getBody());

		// Set the icon (image).
		if (nativeAd.getIcon() != null) {
			((ImageView) adHolder.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
		}

		// Assign native ad object to the native view.
		adHolder.setHeadlineView(adTitle);
		adHolder.setBodyView(adBody);
		adHolder.setCallToActionView(adButton);
		// Binding the ad comes after all asset views are registered.
		adHolder.setNativeAd(nativeAd);

		// Only the first filled ad reveals the view and hides the spinner. Later rotations find it
		// already visible.
		if(adView.getVisibility()==View.INVISIBLE){
			adView.setVisibility(View.VISIBLE);
			findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Each call inflates and adds a fresh, invisible ad view, but only the first call creates the
	 * loop, which stays bound to that first view. The first ad appears one delay after the call,
	 * not at once.
	 */
	public void animateNative( final int nativeNo, final long scrollItemTimeInMillisec ) {
		final RelativeLayout layout = (RelativeLayout) findViewById( R.id.nativeAdContainer );
		final View view = View.inflate(LatestAppsActivity.this, R.layout.native_main, null);
		view.setVisibility(View.INVISIBLE);
		layout.addView(view);

		if(animateLoopHandler == null) {
			animateCallback = new Runnable() {
				@Override
				public void run() {
					// Wraps around the ads. With nativeNo 3 the indexes shown are 0, 1, 2, 0, and
					// so on.
					if(nativeIndex>=nativeNo){
						nativeIndex = 0;
					}
					nativeAdsSetup( view, nativeIndex );
					nativeIndex++;
					// Reposts itself, so the rotation continues until onDestroy removes the
					// callback.
					animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);
				}
			};
			animateLoopHandler = new Handler();

			animateLoopHandler.postDelayed(animateCallback, scrollItemTimeInMillisec);
		}
	}

	@Override
	public void nativeLoaded() {
		// when the last native is loaded, animateNative() is called
		final int nativeNo = AdHelper.getInstance(this).getAdMobNativeAds().size();
		// Rotation starts only once the loaded count reaches the configured nativeNo. The banner
		// is added on every call.
		if(nativeNo==getResources().getInteger(R.integer.nativeNo)){
			animateNative( nativeNo, getResources().getInteger(R.integer.nativeScrollTime) );
		}
		AdHelper.getInstance(this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
	}

	@Override
	public void nativeFailed() {
		final int nativeNo = AdHelper.getInstance(this).getAdMobNativeAds().size();
		// If some ads loaded before the failure, those are rotated. Otherwise the spinner is
		// hidden and a banner is shown on the UI thread.
		if(nativeNo>0){
			animateNative( nativeNo, getResources().getInteger(R.integer.nativeScrollTime) );
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.nativeProgress).setVisibility(View.INVISIBLE);
					AdHelper.getInstance(LatestAppsActivity.this).addAdMobBanner((RelativeLayout) findViewById(R.id.rlAdViewHolder));
				}
			});
		}
	}

	private void adjustPrivacyPolicyText() {
		final TextView privacyPolicyText = (TextView) findViewById(R.id.privacyPolicyText);

		// OR-ing in the flag keeps the text's existing paint flags while adding the underline.
		privacyPolicyText.setPaintFlags(privacyPolicyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// set click listener
		privacyPolicyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// load dialog for consent
				new ConsentAds(LatestAppsActivity.this).showMyConsentDialog(true);
			}
		});

	}

	@Override
	public void consentUpdated() {
		// activity restart to start new ads
		finish();
		startActivity(new Intent(LatestAppsActivity.this, StartActivity.class));
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
