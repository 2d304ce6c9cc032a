/*
 * Click listener that forwards to UserHomeActivity's static handlers. initListeners attaches it to
 * the back icon and to the send message label, and the mode passed there picks which handler runs.
 */
package com.pelritec.app.ui.user;

import android.view.View;

// Mode 0 goes back; any other mode opens the send message screen.
public final class UserHomeClickListener implements View.OnClickListener {
    public final int mode;
    public final UserHomeActivity activity;

    public UserHomeClickListener(UserHomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                UserHomeActivity.handleBackClick(activity, view);
                break;
            }
            default: {
                UserHomeActivity.handleSendMessageClick(activity, view);
                break;
            }
        }
    }
}
