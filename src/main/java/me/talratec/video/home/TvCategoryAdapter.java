/*
 * Shows the home screen's category tabs in a RecyclerView and tracks which one is selected. submit
 * replaces the list and resets the selection to the first tab; a click moves the selection,
 * redraws just the old and new tabs, and then tells the listener. onBindViewHolder marks a tab
 * selected by comparing its position with selectedPosition, the adapter's only selection state.
 */
package me.talratec.video.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.zalrotor.library_network.bean.HomeCategoryListBean;
import me.talratec.video.R;

/**
 * Category tab row of the home screen. Tabs are focusable; the chosen one is marked selected.
 */
public class TvCategoryAdapter extends RecyclerView.Adapter<TvCategoryAdapter.CategoryHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(HomeCategoryListBean item, int position);
    }

    private final List<HomeCategoryListBean> items = new ArrayList<>();
    private final OnCategoryClickListener listener;
    /**
     * Stays NO_POSITION until a non-empty list is submitted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public TvCategoryAdapter(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the tabs and selects the first one (none for an empty list).
     */
    public void submit(List<HomeCategoryListBean> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selectedPosition = items.isEmpty() ? RecyclerView.NO_POSITION : 0;
        // Full refresh, since both the items and the selection may have changed.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tv_home_category, parent, false);
        CategoryHolder holder = new CategoryHolder(view);
        view.setOnClickListener(v -> {
            // The position is read at click time rather than captured at creation, because the
            // holder is reused for other tabs.
            int position = holder.getBindingAdapterPosition();
            // Drops clicks that land while the holder is unbound or after the list has shrunk.
            if (position == RecyclerView.NO_POSITION || position >= items.size()) {
                return;
            }
            int previous = selectedPosition;
            selectedPosition = position;
            // Clicking the already selected tab redraws nothing but still reaches the listener
            // below.
            if (previous != position) {
                if (previous != RecyclerView.NO_POSITION) {
                    notifyItemChanged(previous);
                }
                notifyItemChanged(position);
            }
            if (listener != null) {
                listener.onCategoryClick(items.get(position), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        holder.nameView.setText(items.get(position).getTypeName());
        // Set on every bind, because a recycled view may still be marked selected from the tab it
        // showed before.
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;

        CategoryHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_category_name);
        }
    }
}
