/*
 * Shows the chosen puzzle image and lets the player pick a grid size, then start, restart or
 * resume a game. onCreate reads the last size from shared preferences and loads a scaled copy and
 * a blurred copy of the asset image into static fields of UIApplication. It also wires the buttons
 * and the slider. resolveButtonsState switches between Play and Restart/Resume depending on
 * whether a temporary file exists for this image and size. Play and Resume launch
 * PlayPuzzleActivity with request code 11, and onActivityResult treats RESULT_OK as a solved
 * puzzle. The shared bitmaps are recycled when leaving and reloaded in onResume if they are null.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingPhotos;
import com.cydelin.dolphins.jigsaw.puzzle.utilities.ScalingUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PuzzleConfigActivity extends Activity {

	RelativeLayout rlRoot;
	TextView txtSettingsTitle, txtPuzzleDimension;
	ImageView imgBgd, btnClose, imgPreview;
	SeekBar seekBar;
	Button btnPlay, btnResume;

	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Grid side length, so 4 means a 4 x 4 board. It is kept in step with UIApplication.puzzleDim
	 * and saved under "lastPuzzleDimensionPlayed" whenever the slider moves.
	 */
	int lastPuzzleDimensionPlayed;
	
	/**
	 * Asset path taken from the launching intent. It keys the image loads, the temporary game path
	 * and the extras sent to PlayPuzzleActivity.
	 */
	String puzzleGameLocation = "";

	public PuzzleConfigActivity() {
	}
	
	// preluam imaginea dupa nume din Asset-uri
	Bitmap getBitmapFromAsset(String strName) {
	    // Returns null when the asset cannot be opened, because the IOException is only printed. A
	    // stream that is not a decodable image also leaves null.
	    AssetManager assetManager = getAssets();
	    InputStream istr;
	    Bitmap bitmap = null;
	    try {
	        istr = assetManager.open(strName);
	        bitmap = BitmapFactory.decodeStream(istr);
	        istr.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return bitmap;
	}
	 
	void resolveButtonsState(String puzzleGameLocationInAssetFolder, int puzzleDim) {

		// The cast requires the application object to be a UIApplication. The returned path
		// depends on both the asset location and the dimension, so each grid size has its own
		// in-progress state.
		String puzzleTmpPath = ((UIApplication)getApplicationContext()).path(
				puzzleGameLocationInAssetFolder, puzzleDim);

		File f = new File(puzzleTmpPath);
		// A saved game at this size turns Play into Restart and shows Resume. Without one, only
		// Play is shown.
		if (f.exists()) { // jocul e inceput
			btnResume.setVisibility(View.VISIBLE);
			btnPlay.setBackgroundResource(R.drawable.btn_restart_selector);
		} else { // jocul nu exista, asa ca butonul "restart" nu are rost
			btnPlay.setBackgroundResource(R.drawable.btn_play_selector);
			btnResume.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_puzzle_config);
		
		PuzzlesByCategory.refreshOnBack = true;
		
		// persistenta
		prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// citim ultima dimensiune salvata (implicit 4)
		lastPuzzleDimensionPlayed = prefs.getInt("lastPuzzleDimensionPlayed", 4);
		// With no saved value the default 4 applies, which puts the slider at progress 1 below.
		UIApplication.puzzleDim = lastPuzzleDimensionPlayed;
		
		// resetam la default valoarea 'lock de la apasarea pe Category'
		PuzzlesByCategory.lockedForPressedCategory = false;
		// resetam la default valoarea 'fire Puzzle Interstitial'
		PuzzlesByCategory.firePuzzleInterstitial = false;
	    
	    // May be null if the intent lacks the extra. onResume checks for that before resolving the
	    // buttons.
	    puzzleGameLocation = getIntent().getStringExtra("puzzleGameLocationInAssetFolder");
	    
		rlRoot = (RelativeLayout)findViewById(R.id.rlRoot);
		
		imgBgd = (ImageView)findViewById(R.id.imgBgd);
		
		// Buttons
		btnPlay = (Button)findViewById(R.id.btnPlay);
		btnResume = (Button)findViewById(R.id.btnResume);
		btnClose = (ImageView)findViewById(R.id.btnClose);
		imgPreview = (ImageView) findViewById(R.id.imgPreview);
		
		// Settings texts
		txtSettingsTitle = (TextView) findViewById(R.id.txtSettingsTitle);
		((UIApplication)getApplicationContext()).setCustomFontText(txtSettingsTitle, true);

		txtPuzzleDimension = (TextView) findViewById(R.id.txtPuzzleDimension);
		// With dimension 4 the text reads the dimension label, then "4 x 4 = 16", then the pieces
		// label.
		txtPuzzleDimension.setText(getString(R.string.txt_puzzle_dim)
		+ " "
		+ String.format("%d x %d = %d " + getString(R.string.txt_puzzle_pieces),
			lastPuzzleDimensionPlayed,
			lastPuzzleDimensionPlayed,
			lastPuzzleDimensionPlayed * lastPuzzleDimensionPlayed));

		// Settings bar
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// The slider holds dimension minus 3, so progress 0 is a 3 x 3 grid. onProgressChanged
		// adds the 3 back.
		seekBar.setProgress(lastPuzzleDimensionPlayed - 3);
		
		// Both images are sized from the screen width with integer math. For a width of 1080,
		// (1080*70)/100 = 756 and (1080*70)/10 = 7560.
		try {
			// rezolvam bitmap-ul pentru joc in mod scalat !
			UIApplication.puzzleGameImage = ScalingUtilities
				.createScaledBitmapFromAsset(getApplicationContext(),
					puzzleGameLocation,
					(UIApplication.screenWidth * 70) / 100,
					(UIApplication.screenWidth * 70) / 10, ScalingUtilities.ScalingLogic.FIT);
			
				UIApplication.bluredBitmap = ScalingPhotos.readBlurryImage(
						getApplicationContext(), puzzleGameLocation,
						(UIApplication.screenWidth * 70) / 100,
						(UIApplication.screenWidth * 70) / 10);
			} catch (Exception ex) {
		
			// If the scaled asset load throws, the image is read through ScalingPhotos instead and
			// the blurred copy is loaded again.
			UIApplication.puzzleGameImage = ScalingPhotos.readImage(
					getApplicationContext(), puzzleGameLocation,
					(UIApplication.screenWidth * 70) / 100,
					(UIApplication.screenWidth * 70) / 10);

			UIApplication.bluredBitmap = ScalingPhotos.readBlurryImage(getApplicationContext(),
				puzzleGameLocation,
				(UIApplication.screenWidth * 70) / 100,
				(UIApplication.screenWidth * 70) / 10);
		}

		// set imagine in view
		if (UIApplication.puzzleGameImage != null) {
			imgPreview.setImageBitmap(UIApplication.puzzleGameImage);
		}
		
		// Must run after btnPlay and btnResume are found, since it changes their background and
		// visibility.
		resolveButtonsState(puzzleGameLocation, lastPuzzleDimensionPlayed);
		
		
		// butonul PLAY / RESTART
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// daca jocul e NOU sau vine din state-ul de 'video watched',
				// il marcam ca PAUSED
				if (UIApplication.selectedPuzzleGame != null
						&& (UIApplication.selectedPuzzleGame.puzzleGameState == PuzzleGameState.NONE ||
						UIApplication.selectedPuzzleGame.puzzleGameState == PuzzleGameState.VIDEO_WATCHED)) {
					
					// Only NONE and VIDEO_WATCHED games move to PAUSED. The new state is written
					// to the category's games file, so a game that is already PAUSED or SOLVED
					// keeps its state.
					UIApplication.selectedPuzzleGame.puzzleGameState = PuzzleGameState.PAUSED;
					
					// scriem in fisierul de puzzle games noul state
					((UIApplication)getApplicationContext()).savePuzzleGameState(
							PuzzleConfigActivity.this,
							((UIApplication)getApplicationContext()).path(UIApplication.selectedPuzzleGame.puzzleGameCategory.categoryName),
							UIApplication.selectedPuzzleGame.puzzleGameID, PuzzleGameState.PAUSED);
				}
		
				// Play doubles as Restart, so MODE_NEW is sent even when a saved game exists for
				// this size.
				Intent intent = new Intent(PuzzleConfigActivity.this, PlayPuzzleActivity.class);
				
				// Without a loaded image nothing starts. MODE_NEW is used for play or restart and
				// MODE_RESUME for resume.
				if (UIApplication.puzzleGameImage != null) {
			
					intent.putExtra("puzzleDimension", lastPuzzleDimensionPlayed);
					intent.putExtra("puzzleGameLocation", puzzleGameLocation);
					intent.putExtra("puzzleGameMode", PlayPuzzleActivity.MODE_NEW);

					// Request code 11 is the one onActivityResult checks.
					startActivityForResult(intent, 11);
				
					((UIApplication) getApplicationContext()).playSound(115);
				}
			}
		});
		
		// pe background
		imgBgd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tapping the background calls loadTiledBackground with true. onResume calls it
				// with false.
				if (rlRoot != null) {
					((UIApplication) getApplicationContext())
							.loadTiledBackground(rlRoot, true);
				}
			}
		});

		// butonul RESUME
		btnResume.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// Same extras as Play, except for the mode, so the game resumes at the currently
				// selected dimension.
				Intent intent = new Intent(PuzzleConfigActivity.this, PlayPuzzleActivity.class);
				
				if (UIApplication.puzzleGameImage != null) {
				
					intent.putExtra("puzzleDimension", lastPuzzleDimensionPlayed);
					intent.putExtra("puzzleGameLocation", puzzleGameLocation);
					intent.putExtra("puzzleGameMode", PlayPuzzleActivity.MODE_RESUME);

					startActivityForResult(intent, 11 // requestCode
					);
				
					((UIApplication) getApplicationContext()).playSound(115);
				}
			}
		});


		// butonul CLOSE
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Routing Close through onBackPressed makes it recycle the blurred bitmap before
				// finishing.
				onBackPressed();
			}
		});

		// settings slider bar for puzzle config
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
		
				((UIApplication) getApplicationContext()).playSound(111);
		
				// round the progress to the closest of the previously defined gradations
				int round1 = Math.round(progress / 1) * 1; 
				// Calling setProgress with the current value does not change the progress, so this
				// listener is not fired again.
				seekBar.setProgress(round1);

				// Progress 2 gives a 5 x 5 grid and the label "5 x 5 = 25". The static puzzleDim
				// is updated alongside the field.
				lastPuzzleDimensionPlayed = round1 + 3;
				UIApplication.puzzleDim = lastPuzzleDimensionPlayed;
		
				// update the editor
				editor.putInt("lastPuzzleDimensionPlayed",
						lastPuzzleDimensionPlayed);
				// commit changes
				editor.commit();
				// The dimension is stored so the next opening of this screen starts at it. The
				// buttons are then re-resolved, because a saved game may exist for some sizes and
				// not for others.
				editor.apply();

				// set text from seek bar
				txtPuzzleDimension.setText(getString(R.string.txt_puzzle_dim)
					+ " "
					+ String.format(
					"%d x %d = %d " + getString(R.string.txt_puzzle_pieces),
							lastPuzzleDimensionPlayed,
							lastPuzzleDimensionPlayed,
							lastPuzzleDimensionPlayed
									* lastPuzzleDimensionPlayed));

				// rezolvam butoanele
				resolveButtonsState(puzzleGameLocation, lastPuzzleDimensionPlayed);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// Only results from the Play and Resume launches, both sent with code 11, are handled. Any
		// other result code leaves this screen open.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
	
				/**** Rezultat din PlayPuzzleActivity ****/
				if (UIApplication.selectedPuzzleGame != null) {
		
					// The state is written only when it changes, so a puzzle that is already
					// solved is not saved again.
					if (UIApplication.selectedPuzzleGame.puzzleGameState != PuzzleGameState.SOLVED) {
		
						// marcam jocul ca SOLVED
						UIApplication.selectedPuzzleGame.puzzleGameState = PuzzleGameState.SOLVED;
		
						// scriem in fisierul de puzzle games noul state
						((UIApplication) getApplicationContext()).savePuzzleGameState(this,
							((UIApplication) getApplicationContext()).path(
							UIApplication.selectedPuzzleGame.puzzleGameCategory
							.categoryName),
							UIApplication.selectedPuzzleGame.puzzleGameID,
							PuzzleGameState.SOLVED);
					}
					
					// stergem fisierele temporare ale jocului rezolvat
					File f = new File(((UIApplication)getApplicationContext()).path(
							puzzleGameLocation, lastPuzzleDimensionPlayed));
					 
					// The temporary files are deleted only for the dimension last selected here.
					if (f.exists()) {
						deleteRecursive(f);
					}
				}
	
				// Finishes whenever RESULT_OK comes back, even if no game is selected.
				finish();
			}
		}
	}

	void deleteRecursive(File fileOrDirectory) {
		// Children are removed first because File.delete fails on a directory that still has
		// entries.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
	
		fileOrDirectory.delete();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Re-checks the temporary file on return, since the game screen may have created or
		// removed it.
		if (puzzleGameLocation != null) {
			resolveButtonsState(puzzleGameLocation, lastPuzzleDimensionPlayed);
		}
		
		if (rlRoot != null) {
			// implicit punem tiled background pe RELATIVE LAYOUT
			((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);
		}
		
		// onStop nulls this image when the activity finishes, so it is rebuilt here if something
		// cleared it.
		if (UIApplication.puzzleGameImage == null) {
			// rezolvam bitmap-ul pentru joc in mod scalat !
			UIApplication.puzzleGameImage = ScalingUtilities
				.createScaledBitmapFromAsset(getApplicationContext(),
					puzzleGameLocation,
					(UIApplication.screenWidth * 70) / 100,
					(UIApplication.screenWidth * 70) / 10, ScalingUtilities.ScalingLogic.FIT);
		}
		
		// The blurred copy is nulled by onBackPressed and onDestroy, so it is reloaded here
		// whenever it is missing.
		if (UIApplication.bluredBitmap == null) {
			UIApplication.bluredBitmap = ScalingPhotos.readBlurryImage(
					getApplicationContext(), puzzleGameLocation,
					(UIApplication.screenWidth * 70) / 100,
					(UIApplication.screenWidth * 70) / 10);
		}
	}

	@Override
	public void onStop() {
	
		super.onStop();
	
		// The game image is released only when the activity is finishing, not when it is merely
		// hidden behind PlayPuzzleActivity.
		if (isFinishing()) {
			if (UIApplication.puzzleGameImage != null && !UIApplication.puzzleGameImage.isRecycled()) {
		 		UIApplication.puzzleGameImage.recycle();
			}
		
			UIApplication.puzzleGameImage = null;
		}
	
	}

	@Override
	public void onBackPressed() {

		// The isRecycled check stops the bitmap from being recycled twice. onDestroy runs the same
		// release after this.
		if (UIApplication.bluredBitmap != null && !UIApplication.bluredBitmap.isRecycled()) {
			UIApplication.bluredBitmap.recycle();
		}
		
		UIApplication.bluredBitmap = null;
		
		finish();
	}

	@Override
	public void onDestroy() {
	
	    super.onDestroy();
	    
	    // The bitmap is also released here for exits that do not go through onBackPressed.
	    if (UIApplication.bluredBitmap != null && !UIApplication.bluredBitmap.isRecycled()) {
			UIApplication.bluredBitmap.recycle();
		}
		
		UIApplication.bluredBitmap = null;
	}

}
