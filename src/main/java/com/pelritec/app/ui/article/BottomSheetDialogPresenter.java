package com.pelritec.app.ui.article;

import android.app.Dialog;
import android.view.View;

import com.pelritec.app.ui.moment.MomentFragment;

/**
 * Click listener on a dialog's button; kind 1 is the search dialog's cancel.
 */
public final class BottomSheetDialogPresenter implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public BottomSheetDialogPresenter(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 1) {
            MomentFragment.onSearchCancel(dialog, view);
        }
    }
}
