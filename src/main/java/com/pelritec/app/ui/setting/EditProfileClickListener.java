/*
 * Sends a click to a static EditProfileActivity method chosen by the mode given at construction.
 * Mode 0 goes to onAvatarClicked, and any other value goes to onSaveClicked.
 */
package com.pelritec.app.ui.setting;

public final class EditProfileClickListener implements android.view.View.OnClickListener {
    public final int mode;

    public final EditProfileActivity activity;

    public EditProfileClickListener(EditProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View view) {
        switch (mode) {
            case 0:
                EditProfileActivity.onAvatarClicked(activity, view);
                break;
            default:
                EditProfileActivity.onSaveClicked(activity, view);
                break;
        }
    }
}
