/*
 * Fills a RecyclerView with a fixed number of copies of one placeholder layout. The count is set
 * once at construction and never changes, and binding does nothing, so every cell looks the same
 * and has no data or click handling.
 */
package me.talratec.video.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import me.talratec.video.R;

/**
 * Shows a fixed number of placeholder cells while a grid is loading.
 */
public class TvSkeletonAdapter extends RecyclerView.Adapter<TvSkeletonAdapter.SkeletonHolder> {

    private final int count;

    public TvSkeletonAdapter(int count) {
        this.count = count;
    }

    @NonNull
    @Override
    public SkeletonHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tv_home_skeleton, parent, false);
        return new SkeletonHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SkeletonHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return count;
    }

    static class SkeletonHolder extends RecyclerView.ViewHolder {
        SkeletonHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
