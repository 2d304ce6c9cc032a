/*
 * Swipe-to-refresh listener serving two fragments: kind 0 casts owner to HomeFragment and triggers
 * its load, any other kind casts it to PublicDiaryFragment and refreshes it, so owner must match
 * the kind or the cast fails.
 */
package com.pelritec.app.ui.diary;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final int kind;
    public final Fragment owner;

    public RefreshListener(Fragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public final void onRefresh() {
        switch (kind) {
            case 0: HomeFragment.triggerLoadData((HomeFragment) owner); break;
            default: PublicDiaryFragment.handleRefresh((PublicDiaryFragment) owner); break;
        }
    }
}
