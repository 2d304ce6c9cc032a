/*
 * Click listener that keeps a list row's holder and adapter position and forwards a click to a
 * message holder's static handler. Mode 0 reaches MessageListActivity's holder; any other mode
 * reaches MyMessagesActivity's holder.
 */
package com.pelritec.app.ui.user;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// Hold one holder reference plus the click mode to distinguish the two holder callbacks.
public final class HolderClickListener implements View.OnClickListener {
    public final int mode;
    public final RecyclerView.ViewHolder holder;
    /**
     * The position is fixed when the listener is built, so whoever builds it must create a new one
     * when the row's position changes.
     */
    public final int position;

    public HolderClickListener(RecyclerView.ViewHolder holder, int position, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                MessageListActivity.MessageAdapter.MessageHolder.onItemClick((MessageListActivity.MessageAdapter.MessageHolder) holder, position, view);
                break;
            }
            default: {
                MyMessagesActivity.MyMessageAdapter.MyMessageHolder.onUserClicked((MyMessagesActivity.MyMessageAdapter.MyMessageHolder) holder, position, view);
                break;
            }
        }
    }
}
