package com.pelritec.app.ui.moment;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Restarts the moment list from page 1 whenever onRefresh() is called.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final MomentFragment fragment;

    public RefreshListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onRefresh() {
        MomentFragment.onRefreshRequested(fragment);
    }
}
