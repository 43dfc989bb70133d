/*
 * Shows search keywords as a list and reports the tapped keyword to a listener. submit replaces
 * the whole list, and null clears it, then redraws every row. Each row gets a click handler that
 * holds its own keyword. The listener may be null, in which case taps do nothing.
 */
package me.talratec.video;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史适配器
 */
public class TvSearchHistoryAdapter extends RecyclerView.Adapter<TvSearchHistoryAdapter.HistoryHolder> {

    interface OnHistoryClickListener {
        void onHistoryClick(String keyword);
    }

    private final List<String> items = new ArrayList<>();
    private final OnHistoryClickListener listener;

    TvSearchHistoryAdapter(OnHistoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list only
     * show after the next submit.
     */
    void submit(List<String> keywords) {
        items.clear();
        if (keywords != null) {
            items.addAll(keywords);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tv_search_history, parent, false);
        return new HistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
        String keyword = items.get(position);
        holder.titleView.setText(keyword);
        // The handler holds the keyword bound at this time. When a recycled holder is bound again,
        // its handler is replaced, so a tap reports the row's current text.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onHistoryClick(keyword);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HistoryHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        HistoryHolder(@NonNull View itemView) {
            super(itemView);
            // The row layout must contain tv_history_keyword. Otherwise titleView is null and
            // setText fails during binding.
            titleView = itemView.findViewById(R.id.tv_history_keyword);
        }
    }
}
