// Stand-in for LRecyclerView (com.github.jdsjlzx): called when a pull-to-refresh starts.
package com.github.jdsjlzx.interfaces;

public interface OnRefreshListener {
    void onRefresh();
}
