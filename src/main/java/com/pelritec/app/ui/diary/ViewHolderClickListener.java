/*
 * One listener class serves clicks on three HomeFragment list holders and on WriteDiaryActivity
 * tags. The caseIndex picks the handler. The untyped holder and item are cast to that handler's
 * types only when a click arrives.
 */
package com.pelritec.app.ui.diary;

import com.pelritec.app.model.Article;
import com.pelritec.app.model.Diary;
import com.pelritec.app.model.User;

// Forwards a click to the handler of the stored holder or activity, passing the stored item.
public final class ViewHolderClickListener implements android.view.View.OnClickListener {
    public final int caseIndex;
    /**
     * This is declared Object so one class fits every case. The constructor checks nothing, so a
     * holder or item that doesn't match caseIndex fails with ClassCastException on click, not at
     * construction.
     */
    public final Object holder;
    public final Object item;

    public ViewHolderClickListener(int caseIndex, Object holder, Object item) {
        this.caseIndex = caseIndex;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (caseIndex) {
            case 0:
                HomeFragment.ArticleAdapter.ArticleHolder.onArticleClick(
                        (HomeFragment.ArticleAdapter.ArticleHolder) holder, (Article) item, v); return;
            case 1:
                HomeFragment.DiaryAdapter.DiaryHolder.onDiaryClick(
                        (HomeFragment.DiaryAdapter.DiaryHolder) holder, (Diary) item, v); return;
            case 2:
                HomeFragment.UserAdapter.UserHolder.onUserClick(
                        (HomeFragment.UserAdapter.UserHolder) holder, (User) item, v); return;
            // Any index other than 0, 1 or 2, negative included, is treated as a tag click whose
            // item must be a String.
            default:
                WriteDiaryActivity.handleTagClick((WriteDiaryActivity) holder, (String) item, v); return;
        }
    }
}
