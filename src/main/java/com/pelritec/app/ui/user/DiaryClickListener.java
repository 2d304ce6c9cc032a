/*
 * Click listener that keeps a list row's holder and diary and, on click, passes both and the
 * clicked view to a diary holder's static handler. Mode 0 reaches MyHomeActivity's holder; every
 * other mode reaches UserHomeActivity's.
 */
package com.pelritec.app.ui.user;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.model.Diary;

// Hold one holder reference plus the click mode to distinguish the two holder callbacks.
public final class DiaryClickListener implements View.OnClickListener {
    public final int mode;
    public final RecyclerView.ViewHolder holder;
    public final Diary diary;

    public DiaryClickListener(RecyclerView.ViewHolder holder, Diary diary, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.diary = diary;
    }

    @Override
    public final void onClick(View view) {
        // The holder is cast to the type that matches the mode, so passing the other screen's
        // holder throws ClassCastException.
        switch (mode) {
            case 0: {
                MyHomeActivity.DiaryAdapter.DiaryHolder.handleItemClick((MyHomeActivity.DiaryAdapter.DiaryHolder)holder, diary, view);
                break;
            }
            default: {
                UserHomeActivity.DiaryAdapter.DiaryHolder.handleItemClick((UserHomeActivity.DiaryAdapter.DiaryHolder)holder, diary, view);
                break;
            }
        }
    }
}
