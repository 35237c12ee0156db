/*
 * Adapts CustomPuzzleGridAdapter, which gives a cell count and a view for each position, to
 * RecyclerView. Each holder is an empty FrameLayout that gets a fresh cell view on every bind. A
 * tap on a cell that is not an ad turns the adapter position into a puzzle index through
 * cells.getPosition and passes it to the listener. setNativeAds changes which cells exist, so it
 * always ends with a full refresh.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Category;

/**
 * The puzzle list's RecyclerView adapter: CustomPuzzleGridAdapter draws each cell, puzzles and ad
 * cells alike, and a tap on a puzzle reports the puzzle's index.
 */
public class GridViewImageAdapter extends RecyclerView.Adapter<GridViewImageAdapter.CellHolder> {

    public interface OnItemClickListener {
        void onItemClick(int puzzleIndex);
    }

    final CustomPuzzleGridAdapter cells;
    final OnItemClickListener listener;

    public GridViewImageAdapter(Context context, String[] imageLocations, PuzzleGameState[] puzzleGameStates, Category category, OnItemClickListener listener) {
        cells = new CustomPuzzleGridAdapter(context, imageLocations, puzzleGameStates, category, null);
        this.listener = listener;
    }

    public void setNativeAds() {
        cells.setNativeAds();
        // Ad cells change how many cells there are and which positions hold puzzles, so every
        // bound holder must be rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cells.getCount();
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CellHolder(cell);
    }

    @Override
    public void onBindViewHolder(final CellHolder holder, int position) {
        holder.cell.removeAllViews();
        // No old view is offered for reuse, and removing the previous child first keeps exactly
        // one cell per holder.
        holder.cell.addView(cells.getView(position, null, holder.cell));
        final boolean adCell = cells.isAdCell(position);
        holder.cell.setOnClickListener(adCell ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position is read when the tap happens, so the index stays right
                // after items shift.
                listener.onItemClick(cells.getPosition(holder.getAdapterPosition()));
            }
        });
    }

    static class CellHolder extends RecyclerView.ViewHolder {
        final FrameLayout cell;

        CellHolder(FrameLayout cell) {
            super(cell);
            this.cell = cell;
        }
    }
}
