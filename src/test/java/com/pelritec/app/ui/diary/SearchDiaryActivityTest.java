/*
 * Checks the diary search screen opened from the Mine tab. An empty keyword is refused with a
 * toast, a keyword that matches only another user's diary finds nothing, and a keyword that
 * matches one of the logged-in user's diaries lists it and opens its detail screen with id 2.
 */
package com.pelritec.app.ui.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;

import org.junit.Test;

public class SearchDiaryActivityTest extends AppTestBase {

    @Test
    public void findsOwnDiariesByKeywordAndOpensThem() throws Exception {
        login("alice@example.com", "alice123");
        SearchDiaryActivity search = fromMine(R.id.tv_search, SearchDiaryActivity.class);
        EditText keyword = search.findViewById(R.id.et_keyword);
        RecyclerView list = search.findViewById(R.id.recycler_view);

        click(search, R.id.btn_search);
        assertEquals("请输入搜索关键词", toast());

        keyword.setText("Nobody"); // Bob's diary: not Alice's to find
        click(search, R.id.btn_search);
        waitForToast("未找到相关日记");

        keyword.setText("report");
        click(search, R.id.btn_search);
        waitFor(() -> texts(search).contains("Work notes"));
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(2, follow(search, DiaryDetailActivity.class).getIntent().getIntExtra("diary_id", 0));
        // The row click started exactly the one detail screen that was followed and nothing after
        // it.
        assertNull(shadowOf(search).getNextStartedActivity());
    }
}
