/*
 * One click listener shared by three screens: kind chooses which static handler gets the click,
 * and target is cast to the type that handler expects, so a kind paired with the wrong target
 * throws ClassCastException on click.
 */
package com.pelritec.app.ui.diary;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                DiarySearchAdapter.handleItemClick((com.pelritec.app.model.Diary) target, v);
                break;
            }
            case 1: {
                PublicDiaryFragment.handleWriteClick((PublicDiaryFragment) target, v);
                break;
            }
            // Every kind other than 0 and 1 lands here; SearchDiaryActivity uses kind 2.
            default: {
                SearchDiaryActivity.handleSearchClick((SearchDiaryActivity) target, v);
                break;
            }
        }
    }
}
