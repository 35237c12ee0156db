/*
 * A plain record of one puzzle. Its state is changed in place, for example by
 * UIApplication.readCategoryPuzzleStates, which uses the id as the puzzle's index.
 */
package com.cydelin.dolphins.jigsaw.puzzle.modelview;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;

/**
 * One picture of a pack: its index in the pack, the pack, its asset path and its state.
 */
public class PuzzleGame {
    public int puzzleGameID;
    public Category puzzleGameCategory;
    public String puzzleGameLocation;
    public PuzzleGameState puzzleGameState;

    public PuzzleGame(int id, Category category, String location, PuzzleGameState state) {
        puzzleGameID = id;
        puzzleGameCategory = category;
        puzzleGameLocation = location;
        puzzleGameState = state;
    }
}
