package com.pelritec.app.ui.user;

import com.pelritec.app.model.Diary;

// Holds a MyHomeActivity together with a diary.
public final class ActivityDiaryPair {
    /**
     * Both fields are set once in the constructor and are not checked for null.
     */
    public final MyHomeActivity activity;
    public final Diary diary;

    public ActivityDiaryPair(MyHomeActivity activity, Diary diary) {
        this.activity = activity;
        this.diary = diary;
    }
}
