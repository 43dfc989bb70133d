/*
 * Shows the on-screen search keyboard as a grid of key labels and sends each tapped label to a
 * listener. submit replaces all keys, and null clears them, then redraws the whole grid. Each
 * bound key gets a click handler that holds its own label. With a null listener, taps are ignored.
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
 * 搜索键盘适配器
 */
public class TvSearchKeyboardAdapter extends RecyclerView.Adapter<TvSearchKeyboardAdapter.KeyHolder> {

    private final List<String> keys = new ArrayList<>();
    private final OnKeyClickListener listener;

    public interface OnKeyClickListener {
        void onKeyClick(String key);
    }

    public TvSearchKeyboardAdapter(OnKeyClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the labels into the adapter's own list, so later changes to the caller's list appear
     * only after the next submit.
     */
    public void submit(List<String> newKeys) {
        keys.clear();
        if (newKeys != null) {
            keys.addAll(newKeys);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public KeyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tv_search_keyboard_key, parent, false);
        return new KeyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull KeyHolder holder, int position) {
        String key = keys.get(position);
        holder.keyView.setText(key);
        // Rebinding a recycled holder replaces its click handler, so a tap always reports the
        // label the key shows now.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onKeyClick(key);
            }
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class KeyHolder extends RecyclerView.ViewHolder {
        private final TextView keyView;

        KeyHolder(@NonNull View itemView) {
            super(itemView);
            // The key layout must contain tv_keyboard_key. Otherwise keyView is null and binding
            // fails.
            keyView = itemView.findViewById(R.id.tv_keyboard_key);
        }
    }
}
