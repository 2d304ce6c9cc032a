/*
 * Click listener for SendMessageActivity that forwards a click to a static handler chosen by mode.
 * Mode 0 goes back and every other value sends, so an unexpected mode triggers a send.
 */
package com.pelritec.app.ui.user;

import android.view.View;

// Dispatch SendMessage clicks to the activity callbacks by mode.
public final class SendMessageClickListener implements View.OnClickListener {
    public final int mode;
    public final SendMessageActivity activity;

    public SendMessageClickListener(SendMessageActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                SendMessageActivity.onBackClicked(activity, view);
                break;
            }
            default: {
                SendMessageActivity.onSendClicked(activity, view);
                break;
            }
        }
    }
}
