/*
 * Routes clicks for DiaryDetailActivity: kind 0 calls the back handler and any other kind calls
 * the like handler, each given the activity and the clicked view.
 */
package com.pelritec.app.ui.diary;

import android.view.View;

public final class DetailClickListener implements View.OnClickListener {
    public final int kind;
    public final DiaryDetailActivity activity;

    public DetailClickListener(DiaryDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: DiaryDetailActivity.handleBackClick(activity, v); break;
            default: DiaryDetailActivity.handleLikeClick(activity, v); break;
        }
    }
}
