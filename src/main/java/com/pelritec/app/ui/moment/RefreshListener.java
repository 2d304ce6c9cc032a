package com.pelritec.app.ui.moment;

import d1.j_2;

/**
 * Restarts the moment list from page 1 whenever a() is called.
 */
public final class RefreshListener implements j_2 {

    public final MomentFragment fragment;

    public RefreshListener(MomentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void a() {
        MomentFragment.onRefreshRequested(fragment);
    }
}
