/*
 * One listener object for MyHomeActivity's pull-to-refresh and its NestedScrollView scrolling.
 * Each callback passes its arguments unchanged to the matching static handler and supplies the
 * stored activity as the first argument.
 */
package com.pelritec.app.ui.user;

import androidx.core.widget.NestedScrollView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

// Forward refresh and NestedScrollView scroll callbacks to MyHome handlers.
public final class MyHomeListener implements SwipeRefreshLayout.OnRefreshListener, NestedScrollView.OnScrollChangeListener {
    public final MyHomeActivity activity;

    public MyHomeListener(MyHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        MyHomeActivity.handleSearchRefresh(this.activity);
    }

    @Override
    public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MyHomeActivity.handleScrollChange(this.activity, view, scrollX, scrollY, oldScrollX, oldScrollY);
    }
}
