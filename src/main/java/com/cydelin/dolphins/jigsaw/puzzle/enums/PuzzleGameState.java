/*
 * The states a puzzle can be in, stored by name in each pack's .data.txt.
 */
package com.cydelin.dolphins.jigsaw.puzzle.enums;

public enum PuzzleGameState {
    NONE, PAUSED, SOLVED, LOCKED, VIDEO_WATCHED
}
