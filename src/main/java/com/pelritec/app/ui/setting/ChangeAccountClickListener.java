/*
 * Sends a click to one of three static ChangeAccountActivity handlers, chosen by the mode fixed at
 * construction, so one listener class can serve several buttons.
 */
package com.pelritec.app.ui.setting;

public final class ChangeAccountClickListener implements android.view.View.OnClickListener {
    public final int mode;

    public final ChangeAccountActivity activity;

    public ChangeAccountClickListener(ChangeAccountActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        // Mode 0 goes to onBackClicked and 1 goes to onSendCodeClicked; any other value, negative
        // ones included, goes to onSubmitClicked.
        switch (mode) {
            case 0:
                ChangeAccountActivity.onBackClicked(activity, view);
                break;
            case 1:
                ChangeAccountActivity.onSendCodeClicked(activity, view);
                break;
            default:
                ChangeAccountActivity.onSubmitClicked(activity, view);
                break;
        }
    }
}
