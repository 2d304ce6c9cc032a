/*
 * One click listener serves two dialog buttons in MomentFragment and a tag view in MyHomeActivity.
 * It picks the handler by kind and casts the three stored objects to the types that handler takes.
 * Kind 0 opens a user's home from the detail dialog, kind 1 confirms a search, and any other kind
 * goes to MyHomeActivity.handleTagClick.
 */
package com.pelritec.app.ui.moment;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelritec.app.model.User;
import com.pelritec.app.ui.user.MyHomeActivity;

public final class DialogClickListener implements View.OnClickListener {

    public final Object first;
    public final Object owner;

    public final Object second;

    public final int kind;

    public DialogClickListener(MomentFragment owner, EditText first, Dialog second) {
        kind = 1;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    /**
     * Callers pass owner, second, first in that order, so MomentFragment's (this, dialog, user, 0)
     * puts the dialog in second and the user in first, as kind 0's casts expect.
     */
    public DialogClickListener(Object owner, Object second, Object first, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.second = second;
        this.first = first;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MomentFragment.onVisitHomeClick((MomentFragment) owner, (Dialog) second, (User) first, view);
                return;
            case 1:
                MomentFragment.onSearchConfirm((MomentFragment) owner, (EditText) first, (Dialog) second, view);
                return;
            default:
                MyHomeActivity.handleTagClick((MyHomeActivity) owner, (String) second, (TextView) first, view);
                return;
        }
    }
}
