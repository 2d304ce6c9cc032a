package com.pelritec.app.ui.diary;

// Forwards a click to one of WriteDiaryActivity's handlers, chosen by caseIndex.
public final class WriteDiaryClickListener implements android.view.View.OnClickListener {
    public final int caseIndex;
    public final WriteDiaryActivity activity;

    public WriteDiaryClickListener(WriteDiaryActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (caseIndex) {
            case 0:
                WriteDiaryActivity.handlePublishClick(activity, v); return;
            // Any caseIndex except 0, negative included, runs the back handler.
            default:
                WriteDiaryActivity.handleBackClick(activity, v); return;
        }
    }
}
