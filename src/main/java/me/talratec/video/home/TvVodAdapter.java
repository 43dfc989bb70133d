/*
 * Backs a video grid with a list of TvVodItem cells that callers replace with submit or extend
 * with append. Each cell uses one layout; banner items get a different background, chosen by view
 * type when the holder is created, so a recycled holder never switches between the two looks.
 * Clicks and focus changes resolve the holder's current position at event time and report to the
 * listeners set on the adapter.
 */
package me.talratec.video.home;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.talratec.video.R;

/**
 * Video grid adapter shared by home, search, history and favourites. Cells are focusable and show
 * the name and remark; banner cells use their own look.
 */
public class TvVodAdapter extends RecyclerView.Adapter<TvVodAdapter.VodHolder> {

    /**
     * Separate view types matter because holders are pooled per type, which is what keeps a banner
     * background from reaching a normal cell.
     */
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_BANNER = 1;

    public interface OnVodClickListener {
        void onVodClick(TvVodItem item);
    }

    public interface OnVodFocusListener {
        void onVodFocused(int position);
    }

    private final List<TvVodItem> items = new ArrayList<>();
    private final OnVodClickListener clickListener;
    /**
     * Not final: it is set after construction, and focus changes before that are not reported.
     */
    private OnVodFocusListener focusListener;

    public TvVodAdapter(OnVodClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnVodFocusListener(OnVodFocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Replaces all cells. Null empties the grid.
     */
    public void submit(List<TvVodItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // Full refresh, as the old and new lists are unrelated.
        notifyDataSetChanged();
    }

    /**
     * Adds cells after the current ones.
     */
    public void append(List<TvVodItem> moreItems) {
        // Null or empty adds nothing and sends no change event.
        if (moreItems == null || moreItems.isEmpty()) {
            return;
        }
        int start = items.size();
        items.addAll(moreItems);
        // Announces only the new range, so existing cells are not rebound; e.g. 20 cells plus 10
        // more inserts positions 20 to 29.
        notifyItemRangeInserted(start, moreItems.size());
    }

    /**
     * Out-of-range positions, including NO_POSITION, count as not a banner.
     */
    public boolean isBannerAt(int position) {
        return position >= 0 && position < items.size() && items.get(position).isBanner();
    }

    @Override
    public int getItemViewType(int position) {
        return isBannerAt(position) ? TYPE_BANNER : TYPE_NORMAL;
    }

    @NonNull
    @Override
    public VodHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tv_home_vod, parent, false);
        if (viewType == TYPE_BANNER) {
            // Set at creation rather than in bind, so it lasts for the holder's whole life within
            // the banner pool.
            view.setBackgroundResource(R.drawable.bg_tv_home_banner_cell);
        }
        VodHolder holder = new VodHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            // Ignores clicks while the holder is unbound or after the list has shrunk.
            if (clickListener != null && position != RecyclerView.NO_POSITION && position < items.size()) {
                clickListener.onVodClick(items.get(position));
            }
        });
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && focusListener != null) {
                // The position passed on can be NO_POSITION (-1) if focus arrives while the holder
                // is unbound, so the listener must accept it.
                focusListener.onVodFocused(holder.getBindingAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VodHolder holder, int position) {
        TvVodItem item = items.get(position);
        holder.nameView.setText(item.getVodName());
        String remark = item.getRemark();
        holder.remarkView.setText(remark);
        // Hidden when the remark is null or empty and shown again otherwise, since a reused view
        // may carry the previous cell's visibility.
        holder.remarkView.setVisibility(TextUtils.isEmpty(remark) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class VodHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView remarkView;

        VodHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_vod_name);
            remarkView = itemView.findViewById(R.id.tv_vod_remark);
        }
    }
}
