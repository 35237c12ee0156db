/*
 * Runs one jigsaw game. onCreate cuts UIApplication.puzzleGameImage into puzzleDimension² pieces
 * over a blurred hint, then either restores a save or scatters the pieces. onTouch drags a piece,
 * and placePiece locks it when it is released near its cell; once placedPieces reaches the piece
 * count, puzzleSolved passes the time to PuzzleSolvedActivity. onStop saves positions, moves and
 * elapsed time to saveFile unless the puzzle is solved, and onRestart starts the clock again from
 * elapsedMillis. The move count lives in the shared UIApplication.numOfMoves.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Random;

/**
 * The game: the picture cut into n x n pieces that start scattered; a piece released near its own
 * place snaps there. Leaving unsolved keeps the pieces, the moves and the time for Resume.
 */
public class PlayPuzzleActivity extends Activity implements View.OnTouchListener {
    /**
     * Values of the "puzzleGameMode" extra; any value other than MODE_RESUME starts a fresh game.
     */
    static final int MODE_NEW = 100;
    static final int MODE_RESUME = 101;
    // a piece released within this fraction of its size from its place snaps there
    static final float SNAP_FRACTION = 0.25f;

    RelativeLayout rlRoot;
    Chronometer chronometer;
    ImageView[] pieces;
    /**
     * placedPieces counts locked pieces and equals pieces.length only when all are placed.
     * boardLeft and boardTop are the board's top-left corner in root-layout pixels.
     */
    int puzzleDimension, pieceWidth, pieceHeight, boardLeft, boardTop, placedPieces;
    String puzzleGameLocation;
    File saveFile;
    long elapsedMillis;
    boolean solved = false;
    float touchDx, touchDy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_puzzle);

        puzzleDimension = getIntent().getIntExtra("puzzleDimension", 4);
        puzzleGameLocation = getIntent().getStringExtra("puzzleGameLocation");
        saveFile = new File(((UIApplication) getApplicationContext()).path(puzzleGameLocation, puzzleDimension));
        rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        ((UIApplication) getApplicationContext()).loadTiledBackground(rlRoot, false);

        Bitmap picture = UIApplication.puzzleGameImage;
        // Integer division drops leftover pixels. For example, a 1001-pixel-wide picture at
        // dimension 4 gives 250-pixel pieces and a 1000-pixel board.
        pieceWidth = picture.getWidth() / puzzleDimension;
        pieceHeight = picture.getHeight() / puzzleDimension;
        // Centres the board horizontally and leaves the top tenth of the screen above it.
        boardLeft = (UIApplication.screenWidth - pieceWidth * puzzleDimension) / 2;
        boardTop = UIApplication.screenHeight / 10;

        // the blurred picture shows where the pieces go
        ImageView imgHint = (ImageView) findViewById(R.id.imgHint);
        RelativeLayout.LayoutParams hintLp = new RelativeLayout.LayoutParams(pieceWidth * puzzleDimension, pieceHeight * puzzleDimension);
        hintLp.leftMargin = boardLeft;
        hintLp.topMargin = boardTop;
        imgHint.setLayoutParams(hintLp);
        imgHint.setImageBitmap(UIApplication.bluredBitmap);

        pieces = new ImageView[puzzleDimension * puzzleDimension];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new ImageView(this);
            // Piece i takes column i % n and row i / n, so with n = 4 piece 6 is column 2, row 1.
            // Its tag keeps i so that targetX and targetY can find its home.
            pieces[i].setImageBitmap(Bitmap.createBitmap(picture, (i % puzzleDimension) * pieceWidth, (i / puzzleDimension) * pieceHeight, pieceWidth, pieceHeight));
            pieces[i].setTag(i);
            pieces[i].setOnTouchListener(this);
            rlRoot.addView(pieces[i], new RelativeLayout.LayoutParams(pieceWidth, pieceHeight));
        }

        // A resume whose save is missing, the wrong length or unreadable falls back to a new game,
        // and any leftover save is deleted first.
        if (getIntent().getIntExtra("puzzleGameMode", MODE_NEW) != MODE_RESUME || !restoreGame()) {
            saveFile.delete();
            scatterPieces();
            UIApplication.numOfMoves = 0;
            elapsedMillis = 0;
        }
        // elapsedMillis is 0 for a new game and the saved time for a resume, so the clock
        // continues where it stopped.
        startClock();
    }

    float targetX(int piece) {
        return boardLeft + (piece % puzzleDimension) * pieceWidth;
    }

    float targetY(int piece) {
        return boardTop + (piece / puzzleDimension) * pieceHeight;
    }

    boolean nearItsPlace(View piece) {
        int index = (Integer) piece.getTag();
        // Both axes must be within a quarter of a piece. For example, 200-pixel-wide pieces snap
        // when they are within 50 pixels horizontally.
        return Math.abs(piece.getX() - targetX(index)) <= pieceWidth * SNAP_FRACTION
                && Math.abs(piece.getY() - targetY(index)) <= pieceHeight * SNAP_FRACTION;
    }

    void scatterPieces() {
        Random random = new Random();
        for (ImageView piece : pieces) {
            // Random top-left corners keep the piece wholly on screen and above the bottom tenth.
            // A spot that would already count as placed is drawn again, so no piece starts solved.
            do {
                piece.setX(random.nextInt(UIApplication.screenWidth - pieceWidth + 1));
                piece.setY(random.nextInt(UIApplication.screenHeight * 9 / 10 - pieceHeight + 1));
            } while (nearItsPlace(piece));
        }
    }

    void placePiece(View piece) {
        int index = (Integer) piece.getTag();
        piece.setX(targetX(index));
        piece.setY(targetY(index));
        // Removing the listener locks the piece: it can't be dragged again or counted twice.
        piece.setOnTouchListener(null);
        placedPieces++;
    }

    @Override
    public boolean onTouch(View piece, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The offset between piece and finger keeps the grab point under the finger while
                // dragging, and bringToFront draws the dragged piece above the others.
                touchDx = piece.getX() - event.getRawX();
                touchDy = piece.getY() - event.getRawY();
                piece.bringToFront();
                return true;
            case MotionEvent.ACTION_MOVE:
                piece.setX(event.getRawX() + touchDx);
                piece.setY(event.getRawY() + touchDy);
                return true;
            case MotionEvent.ACTION_UP:
                piece.setX(event.getRawX() + touchDx);
                piece.setY(event.getRawY() + touchDy);
                // Every release counts as a move, whether or not the piece snaps.
                UIApplication.numOfMoves++;
                if (nearItsPlace(piece)) {
                    placePiece(piece);
                    ((UIApplication) getApplicationContext()).playSound(112);
                    if (placedPieces == pieces.length) {
                        puzzleSolved();
                    }
                }
                return true;
        }
        return false;
    }

    void puzzleSolved() {
        solved = true;
        chronometer.stop();
        ((UIApplication) getApplicationContext()).playSound(116);
        Intent intent = new Intent(this, PuzzleSolvedActivity.class);
        // The solved screen shows the chronometer's text, read after it has stopped.
        intent.putExtra("elapsedChrono", chronometer.getText().toString());
        startActivity(intent);
        // solved is already true, so the onStop that follows finish skips saving.
        setResult(RESULT_OK);
        finish();
    }

    void startClock() {
        // Moving the base back by elapsedMillis makes the chronometer show the time already
        // played.
        chronometer.setBase(SystemClock.elapsedRealtime() - elapsedMillis);
        chronometer.start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        startClock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Set on every stop, solved or not.
        UIApplication.puzzleUpdated = true;
        if (!solved) {
            // The time is measured before stopping, so the paused interval until onRestart is not
            // counted.
            elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
            chronometer.stop();
            saveGame();
        }
    }

    void saveGame() {
        try {
            JSONArray places = new JSONArray();
            for (ImageView piece : pieces) {
                // Positions are stored flat as x0, y0, x1, y1 and so on in piece order;
                // restoreGame reads them back at 2i and 2i+1.
                places.put(piece.getX()).put(piece.getY());
            }
            JSONObject game = new JSONObject();
            game.put("moves", UIApplication.numOfMoves);
            game.put("time", elapsedMillis);
            game.put("pieces", places);
            UIApplication.writeText(saveFile, game.toString());
        } catch (Exception e) {
            // Deleting the file on a failed save leaves no partial or stale save to resume.
            saveFile.delete();
        }
    }

    /**
     * Puts the pieces, the moves and the time back as they were saved; false when there is no save.
     */
    boolean restoreGame() {
        try {
            JSONObject game = new JSONObject(UIApplication.readText(saveFile));
            JSONArray places = game.getJSONArray("pieces");
            // A save whose length doesn't match this piece count is rejected, and the caller then
            // starts a new game.
            if (places.length() != 2 * pieces.length) {
                return false;
            }
            for (int i = 0; i < pieces.length; i++) {
                pieces[i].setX((float) places.getDouble(2 * i));
                pieces[i].setY((float) places.getDouble(2 * i + 1));
                // Pieces saved exactly at home are locked again, which rebuilds placedPieces.
                // Exact equality holds because placePiece set those same values.
                if (pieces[i].getX() == targetX(i) && pieces[i].getY() == targetY(i)) {
                    placePiece(pieces[i]);
                }
            }
            UIApplication.numOfMoves = game.getInt("moves");
            elapsedMillis = game.getLong("time");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
