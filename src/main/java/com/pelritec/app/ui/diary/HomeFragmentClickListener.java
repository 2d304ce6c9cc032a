package com.pelritec.app.ui.diary;

// Forwards a click to one of HomeFragment's handlers, chosen by caseIndex.
public final class HomeFragmentClickListener implements android.view.View.OnClickListener {
    public final HomeFragment fragment;
    public final int caseIndex;

    public HomeFragmentClickListener(HomeFragment fragment, int caseIndex) {
        this.caseIndex = caseIndex;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (caseIndex) {
            case 0:
                HomeFragment.onArticleTabClick(fragment, v); return;
            case 1:
                HomeFragment.onDiaryTabClick(fragment, v); return;
            // Any caseIndex other than 0 or 1, negative values included, goes to the user tab
            // handler. No index is rejected.
            default:
                HomeFragment.onUserTabClick(fragment, v); return;
        }
    }
}
