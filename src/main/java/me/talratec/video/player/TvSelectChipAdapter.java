/*
 * Drives a row of text chips from a list of strings and keeps one selected position. A click does
 * not change the selection: the listener gets the position and text, and the caller decides
 * whether to call setSelectedPosition, which redraws only the old and new chips. submit clears the
 * selection, so callers set it again after each new list.
 */
package me.talratec.video.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.talratec.video.R;

/**
 * A row of focusable text chips with one marked as selected. The item layout must hold a TextView
 * with the id tv_chip_text.
 */
public class TvSelectChipAdapter extends RecyclerView.Adapter<TvSelectChipAdapter.ChipHolder> {

    /**
     * Receives the clicked chip's position (-1 when the holder is no longer bound) and its text.
     */
    public interface OnChipClickListener {
        void onChipClick(int position, String item);
    }

    private final List<String> items = new ArrayList<>();
    private final OnChipClickListener listener;
    /**
     * Layout inflated for every chip; the one-argument constructor passes item_tv_select_chip.
     */
    private final int itemLayout;
    private int selectedPosition = RecyclerView.NO_POSITION;

    public TvSelectChipAdapter(OnChipClickListener listener) {
        this(listener, R.layout.item_tv_select_chip);
    }

    public TvSelectChipAdapter(OnChipClickListener listener, @LayoutRes int itemLayout) {
        this.listener = listener;
        this.itemLayout = itemLayout;
    }

    /**
     * Replaces all chips. The new list starts with no chip selected.
     */
    public void submit(List<String> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    /**
     * Accepts any value, even out of range, but only in-range positions are redrawn; e.g. moving
     * from 2 to 5 redraws chips 2 and 5, and setting 3 while 3 is selected redraws chip 3 once.
     */
    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        if (old >= 0 && old < items.size()) {
            notifyItemChanged(old);
        }
        // The check against old keeps an unchanged chip from being notified twice.
        if (position >= 0 && position < items.size() && position != old) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        ChipHolder holder = new ChipHolder(view);
        view.setOnClickListener(v -> {
            // Without a listener clicks do nothing, and the selection never moves on its own.
            if (listener == null) {
                return;
            }
            int position = holder.getBindingAdapterPosition();
            // The text is null whenever the position is out of range, which includes the -1 of an
            // unbound holder.
            String item = position >= 0 && position < items.size() ? items.get(position) : null;
            listener.onChipClick(position, item);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        holder.textView.setText(items.get(position));
        // Reset on every bind so a reused view does not keep another chip's selected state.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ChipHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        ChipHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_chip_text);
        }
    }
}
