package com.pelritec.app.ui.diary;

// Forwards a click to one of the DiaryHolder handlers, passing the bound Diary.
public final class DiaryHolderClickListener implements android.view.View.OnClickListener {
    public final int caseIndex;
    public final PublicDiaryFragment.DiaryAdapter.DiaryHolder holder;
    public final com.pelritec.app.model.Diary diary;

    /**
     * Argument order differs from ViewHolderClickListener: holder and diary come first, and
     * caseIndex comes last.
     */
    public DiaryHolderClickListener(PublicDiaryFragment.DiaryAdapter.DiaryHolder holder,
                                    com.pelritec.app.model.Diary diary, int caseIndex) {
        this.caseIndex = caseIndex;
        this.holder = holder;
        this.diary = diary;
    }

    @Override
    public final void onClick(android.view.View v) {
        // Only 0 selects the main diary click. Every other caseIndex, negative included, goes to
        // the avatar handler.
        switch (caseIndex) {
            case 0:
                PublicDiaryFragment.DiaryAdapter.DiaryHolder.onDiaryClick(holder, diary, v); return;
            default:
                PublicDiaryFragment.DiaryAdapter.DiaryHolder.onAvatarClick(holder, diary, v); return;
        }
    }
}
