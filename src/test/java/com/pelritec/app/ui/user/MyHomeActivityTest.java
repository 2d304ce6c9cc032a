/*
 * Tests Alice's own home page: the tag row and keyword search that filter her diaries, paging on
 * pull-to-refresh and scroll, and the row tap and long-press menu that open or delete a diary.
 * `open` logs in, goes there from the Mine screen and waits for the header count and nickname. It
 * leaves `home` and `list` set for the tests and helpers.
 */
package com.pelritec.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.ui.diary.DiaryDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MyHomeActivityTest extends AppTestBase {
    private MyHomeActivity home;
    private RecyclerView list;

    private void open() throws Exception {
        login("alice@example.com", "alice123");
        home = fromMine(R.id.tv_my_home, MyHomeActivity.class);
        list = home.findViewById(R.id.rv_diaries);
        // Alice has three seeded diaries, so the header count reads 3.
        waitFor(() -> texts(home).contains("共 3 篇日记") && texts(home).contains("Alice"));
    }

    private void waitForTitles(String... titles) {
        // The count must equal the number of titles and every title must be present, so with
        // distinct titles the list holds exactly these.
        waitFor(() -> list.getAdapter().getItemCount() == titles.length && texts(list).containsAll(java.util.List.of(titles)));
    }

    /** The menu that a long press on the row opens. */
    private ListView longPressMenu(int row) {
        list.getChildAt(row).performLongClick();
        // The long press records a popup window in Robolectric. Its content is a list in which
        // item 0 views the diary and item 1 deletes it.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void filtersByTagAndKeywordAndClears() throws Exception {
        open();
        assertTrue(texts(home).contains("Write a little every day."));
        LinearLayout tags = home.findViewById(R.id.layout_tags);
        // The row holds an "all" chip plus Alice's three tags, newest diary first: 运动, 工作, 生活.
        // That puts 工作 at index 2.
        waitFor(() -> tags.getChildCount() == 4);
        // The refresh is still pending when the tag is tapped, so the next wait checks that the
        // list ends up filtered, not replaced by the refreshed full page.
        pullToRefresh(home.findViewById(R.id.swipe_refresh));
        tags.getChildAt(2).performClick(); // 工作, tapped while the pull's page is on its way
        waitForTitles("Work notes");

        tags.getChildAt(0).performClick(); // 全部
        waitForTitles("Morning run", "Work notes", "A quiet Sunday");
        EditText search = home.findViewById(R.id.et_search);
        search.setText("run");
        // The search action runs the keyword search. "run" matches only the title "Morning run";
        // the content's "Ran" does not contain it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForTitles("Morning run");
        click(home, R.id.iv_clear_search);
        waitForTitles("Morning run", "Work notes", "A quiet Sunday");
        // Clearing the search also empties the field, not only the filter.
        assertEquals("", search.getText().toString());
    }

    @Test
    public void refreshesPagesAndOpensOrDeletesOnLongPress() throws Exception {
        open();
        // Nine more diaries make twelve, more than one page of ten.
        for (int i = 1; i <= 9; i++) ApiClient.getService().addDiary("Day " + i, "Text", "").execute();
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh);
        pullToRefresh(swipe);
        waitFor(() -> texts(home).contains("共 12 篇日记") && list.getAdapter().getItemCount() == 10);
        NestedScrollView scroll = home.findViewById(R.id.scroll_view);
        // Scrolling far past the end loads the second page, which brings the list to all twelve.
        scroll.scrollTo(0, 100_000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        // This is the last diary added to the stub's list, which the test expects to appear in row
        // 0.
        int newest = stub.read(s -> s.diaries().get(s.diaries().size() - 1).id);
        list.getChildAt(0).performClick();
        assertEquals(newest, follow(home, DiaryDetailActivity.class).getIntent().getIntExtra("diary_id", 0));
        longPressMenu(0).performItemClick(null, 0, 0); // 查看
        assertEquals(newest, follow(home, DiaryDetailActivity.class).getIntent().getIntExtra("diary_id", 0));
        // Item 1 asks for confirmation. After the positive button, the count drops to 11 and the
        // stub no longer holds the diary.
        longPressMenu(0).performItemClick(null, 1, 1); // 删除
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(home).contains("共 11 篇日记"));
        assertNull(stub.read(s -> s.diary(newest)));

        click(home, R.id.iv_back);
        assertTrue(home.isFinishing());
        closeBeforeReply(MyHomeActivity.class, home.getIntent());
    }
}
