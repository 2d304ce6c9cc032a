/*
 * Routes clicks on the moment screen's three header icons to MomentFragment by index. Index 0
 * opens the search dialog, 1 clears the search and reloads, and any other index toggles between
 * list and grid layout.
 */
package com.pelritec.app.ui.moment;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {

    public final int index;
    public final MomentFragment fragment;

    public ViewClickListener(MomentFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                MomentFragment.onSearchClick(fragment, view);
                return;
            case 1:
                MomentFragment.onResetSearchClick(fragment, view);
                return;
            default:
                MomentFragment.onViewModeClick(fragment, view);
                return;
        }
    }
}
