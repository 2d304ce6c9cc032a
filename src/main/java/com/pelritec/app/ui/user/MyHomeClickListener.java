/*
 * Click listener that routes a MyHomeActivity view click to one of its static handlers. The action
 * id given at construction picks the handler: 0 back, 1 write, 2 avatar.
 */
package com.pelritec.app.ui.user;

import android.view.View;

// Route MyHome click events to their handlers by action id.
public final class MyHomeClickListener implements View.OnClickListener {
    public final int action;
    public final MyHomeActivity activity;

    public MyHomeClickListener(MyHomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                MyHomeActivity.handleBackClick(activity, view);
                break;
            }
            case 1: {
                MyHomeActivity.handleWriteClick(activity, view);
                break;
            }
            case 2: {
                MyHomeActivity.handleAvatarClick(activity, view);
                break;
            }
            // Any action id other than 0 to 2, including negative values, ends up clearing the
            // search.
            default: {
                MyHomeActivity.handleClearSearchClick(activity, view);
            }
        }
    }
}
