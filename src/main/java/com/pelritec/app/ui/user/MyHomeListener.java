package com.pelritec.app.ui.user;

import androidx.core.widget.NestedScrollView;

import d1.j_2;

// Forward refresh and NestedScrollView scroll callbacks to MyHome handlers.
public final class MyHomeListener implements j_2, l0.k_2 {
    /**
     * One instance can serve as both listeners. Both callbacks act on this same activity.
     */
    public final MyHomeActivity activity;

    public MyHomeListener(MyHomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        MyHomeActivity.handleSearchRefresh(this.activity);
    }

    @Override
    public void e(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MyHomeActivity.handleScrollChange(this.activity, view, scrollX, scrollY, oldScrollX, oldScrollY);
    }
}
