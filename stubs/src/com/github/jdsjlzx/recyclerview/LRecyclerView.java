// Stand-in for LRecyclerView (com.github.jdsjlzx): a RecyclerView with pull-to-refresh at the top
// and load-more at the end; both show a spinner row when its adapter is an LRecyclerViewAdapter.
package com.github.jdsjlzx.recyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;

public class LRecyclerView extends RecyclerView {
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean pullRefreshEnabled = true, loadMoreEnabled = true;
    private boolean refreshing, loadingData, noMore;
    private final int spinnerHeight;
    private final View refreshRow, loadMoreRow;
    private float lastY = -1, pulled;

    public LRecyclerView(Context context) { this(context, null); }

    public LRecyclerView(Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }

    public LRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        spinnerHeight = (int) (48 * getResources().getDisplayMetrics().density);
        refreshRow = spinnerRow(context);
        loadMoreRow = spinnerRow(context);
    }

    private View spinnerRow(Context context) {
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        int size = spinnerHeight * 2 / 3;
        row.addView(new ProgressBar(context), new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return row;
    }

    private static void setRowHeight(View row, int height) {
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            row.setLayoutParams(lp);
        }
    }

    @Override public void setAdapter(@Nullable Adapter adapter) {
        if (adapter instanceof LRecyclerViewAdapter) ((LRecyclerViewAdapter) adapter).setRows(refreshRow, loadMoreRow);
        super.setAdapter(adapter);
    }

    public void setOnRefreshListener(OnRefreshListener listener) { refreshListener = listener; }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) { loadMoreListener = listener; }

    public void setPullRefreshEnabled(boolean enabled) { pullRefreshEnabled = enabled; }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        if (!enabled) {
            loadingData = false;
            setRowHeight(loadMoreRow, 0);
        }
    }

    /** Picks the look of the load-more spinner; this stand-in has one look only. */
    public void setLoadingMoreProgressStyle(int style) { }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loadingData = false;
        setRowHeight(loadMoreRow, 0);
    }

    /** Starts a refresh as if the list had been pulled down. */
    public void refresh() {
        if (!pullRefreshEnabled || refreshListener == null || refreshing) return;
        scrollToPosition(0);
        animateRefreshRow(spinnerHeight);
        refreshing = true;
        noMore = false;
        refreshListener.onRefresh();
    }

    /** Ends the current refresh or load-more. */
    public void refreshComplete(int pageSize) {
        if (refreshing) animateRefreshRow(0);
        refreshing = false;
        loadingData = false;
        setRowHeight(loadMoreRow, 0);
    }

    /** As refreshComplete(pageSize); once the inner adapter holds total (> 0) items, there is no more to load. */
    public void refreshComplete(int pageSize, int total) {
        refreshComplete(pageSize);
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof LRecyclerViewAdapter) adapter = ((LRecyclerViewAdapter) adapter).getInnerAdapter();
        if (total > 0 && adapter != null && adapter.getItemCount() >= total) noMore = true;
    }

    private void animateRefreshRow(int to) {
        ValueAnimator anim = ValueAnimator.ofInt(refreshRow.getLayoutParams().height, to);
        anim.addUpdateListener(a -> setRowHeight(refreshRow, (Integer) a.getAnimatedValue()));
        anim.start();
    }

    private boolean atTop() { return !canScrollVertically(-1); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        boolean canPull = pullRefreshEnabled && refreshListener != null && !refreshing;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) lastY = e.getRawY();
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                if (canPull && atTop() && (dy > 0 || pulled > 0)) {
                    pulled = Math.max(0, pulled + dy / 2);
                    setRowHeight(refreshRow, (int) pulled);
                    if (pulled > 0) return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pulled > 0) {
                    boolean start = canPull && pulled >= spinnerHeight;
                    pulled = 0;
                    if (start) {
                        refresh();
                    } else {
                        animateRefreshRow(0);
                    }
                }
                break;
            default:
                lastY = e.getRawY();
        }
        return super.onTouchEvent(e);
    }

    @Override public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LayoutManager lm = getLayoutManager();
        if (state != SCROLL_STATE_IDLE || lm == null || loadMoreListener == null || !loadMoreEnabled
                || refreshing || loadingData || noMore) return;
        // The end is reached when the last row above the (empty) load-more row is fully on screen.
        View last = lm.findViewByPosition(lm.getItemCount() - (getAdapter() instanceof LRecyclerViewAdapter ? 2 : 1));
        if (last != null && last.getBottom() <= getHeight() - getPaddingBottom() && lm.getItemCount() > lm.getChildCount()) {
            loadingData = true;
            setRowHeight(loadMoreRow, spinnerHeight);
            loadMoreListener.onLoadMore();
        }
    }
}
