// Stand-in for LRecyclerView (com.github.jdsjlzx): wraps an adapter with the refresh header row,
// header views, the inner items, footer views and the load-more row, in that order.
package com.github.jdsjlzx.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_REFRESH = 10000, TYPE_LOAD_MORE = 10001, TYPE_HEADER = 10002, TYPE_FOOTER = 20000;

    @SuppressWarnings("rawtypes")
    private final RecyclerView.Adapter inner;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private View refreshRow, loadMoreRow;

    public LRecyclerViewAdapter(@SuppressWarnings("rawtypes") RecyclerView.Adapter inner) {
        this.inner = inner;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { notifyDataSetChanged(); }
            @Override public void onItemRangeChanged(int start, int count) { notifyItemRangeChanged(start + top(), count); }
            @Override public void onItemRangeChanged(int start, int count, Object payload) { notifyItemRangeChanged(start + top(), count, payload); }
            @Override public void onItemRangeInserted(int start, int count) { notifyItemRangeInserted(start + top(), count); }
            @Override public void onItemRangeRemoved(int start, int count) { notifyItemRangeRemoved(start + top(), count); }
            @Override public void onItemRangeMoved(int from, int to, int count) { notifyDataSetChanged(); }
        });
    }

    @SuppressWarnings("rawtypes")
    public RecyclerView.Adapter getInnerAdapter() { return inner; }

    public void addHeaderView(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footers.add(view);
        notifyDataSetChanged();
    }

    /** Rows owned by LRecyclerView: the pull-to-refresh indicator and the load-more indicator. */
    void setRows(View refresh, View loadMore) {
        refreshRow = refresh;
        loadMoreRow = loadMore;
        notifyDataSetChanged();
    }

    /** True for positions of the inner adapter's items. */
    public boolean isContentItem(int position) {
        int p = position - top();
        return p >= 0 && p < inner.getItemCount();
    }

    private int top() { return (refreshRow != null ? 1 : 0) + headers.size(); }

    @Override public int getItemCount() {
        return top() + inner.getItemCount() + footers.size() + (loadMoreRow != null ? 1 : 0);
    }

    @Override public int getItemViewType(int position) {
        if (refreshRow != null && position-- == 0) return TYPE_REFRESH;
        if (position < headers.size()) return TYPE_HEADER + position;
        position -= headers.size();
        if (position < inner.getItemCount()) return inner.getItemViewType(position);
        position -= inner.getItemCount();
        return position < footers.size() ? TYPE_FOOTER + position : TYPE_LOAD_MORE;
    }

    @Override public long getItemId(int position) {
        return isContentItem(position) ? inner.getItemId(position - top()) : RecyclerView.NO_ID;
    }

    private static boolean own(int type) { return type >= TYPE_REFRESH; }

    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        if (!own(type)) return inner.onCreateViewHolder(parent, type);
        View v = type == TYPE_REFRESH ? refreshRow : type == TYPE_LOAD_MORE ? loadMoreRow
                : type >= TYPE_FOOTER ? footers.get(type - TYPE_FOOTER) : headers.get(type - TYPE_HEADER);
        if (v.getLayoutParams() == null) {
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return new RecyclerView.ViewHolder(v) { };
    }

    @SuppressWarnings("unchecked")
    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (isContentItem(position)) inner.onBindViewHolder(holder, position - top(), payloads);
    }

    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    @Override public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (!own(holder.getItemViewType())) inner.onViewRecycled(holder);
    }

    @SuppressWarnings("unchecked")
    @Override public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (!own(holder.getItemViewType())) inner.onViewAttachedToWindow(holder);
    }

    @SuppressWarnings("unchecked")
    @Override public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (!own(holder.getItemViewType())) inner.onViewDetachedFromWindow(holder);
    }
}
