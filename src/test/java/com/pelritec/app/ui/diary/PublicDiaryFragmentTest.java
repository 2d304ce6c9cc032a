/*
 * Exercises the public diary tab of the main screen: how ad rows are mixed into the list according
 * to the server's ad config, and how the list pages, refreshes and opens diaries, authors and the
 * writing screen. openTab reaches the tab through the bottom bar and waits for the first page, and
 * adRows counts the rows of view type 1, the type the assertions treat as an ad. The ad config
 * lives in the AdConfigManager singleton, so each change is reloaded from the stub before the test
 * relies on it.
 */
package com.pelritec.app.ui.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.manager.AdConfigManager;
import com.pelritec.app.ui.main.MainActivity;
import com.pelritec.app.ui.user.UserHomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PublicDiaryFragmentTest extends AppTestBase {

    /** The public diary tab, reached through the bottom bar, with its first page loaded. */
    private static RecyclerView openTab(MainActivity main) {
        click(main, R.id.nav_diary);
        RecyclerView list = tabView(main, PublicDiaryFragment.class).findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * Walks every adapter position, so the count also covers rows that are not bound to views.
     */
    private static int adRows(RecyclerView list) {
        int ads = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) ads++;
        }
        return ads;
    }

    @Test
    public void adRowsFollowTheServersConfig() throws Exception {
        stub.setAdConfig(true, 2);
        // The app asked for the config at its start too, and that answer may come last.
        for (int tries = 0; tries < 5 && !AdConfigManager.getInstance().isAdAppDiaryEnabled(); tries++) {
            AdConfigManager.getInstance().loadConfig(RuntimeEnvironment.getApplication());
            settle();
        }
        assertTrue(AdConfigManager.getInstance().isAdAppDiaryEnabled());
        MainActivity main = launch(MainActivity.class, null);
        RecyclerView list = openTab(main);
        // Five public diaries, an ad after every two: D D A D D A D.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals(1, list.getAdapter().getItemViewType(2));
        assertEquals(1, list.getAdapter().getItemViewType(5));
        assertEquals(2, adRows(list));
        list.scrollToPosition(2);
        waitFor(() -> texts(main).contains("广告"));

        // After the reload and a notify, the same list reports 5 rows and no ads, with no new
        // diary fetch in between.
        stub.setAdConfig(false, 2);
        AdConfigManager.getInstance().loadConfig(RuntimeEnvironment.getApplication());
        waitFor(() -> !AdConfigManager.getInstance().isAdAppDiaryEnabled());
        list.getAdapter().notifyDataSetChanged();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(0, adRows(list));
    }

    @Test
    public void pagesRefreshesAndOpensDiaryAuthorAndWriting() throws Exception {
        login("alice@example.com", "alice123");
        // The 5 seeded public diaries plus these 8 make 13, so a first page of 10 leaves a second
        // page of 3.
        for (int i = 1; i <= 8; i++) ApiClient.getService().addDiary("Note " + i, "Text " + i, "").execute();
        MainActivity main = launch(MainActivity.class, null);
        RecyclerView list = openTab(main);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(texts(main).contains("共 13 篇公开日记"));
        // A page that the server fails is asked for again by the next scroll.
        stub.down = true;
        // Scrolling far down reaches the end and asks for the second page, which fails while the
        // stub is down.
        list.scrollBy(0, 5000);
        waitForToast("网络错误");
        stub.down = false;
        // Scrolling up and then down again triggers the load once more, and the retry brings the
        // count from 10 to 13.
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        waitFor(() -> list.getAdapter().getItemCount() == 13);

        // A failed refresh keeps the pages it had, so the next scroll fetches none of them again.
        stub.down = true;
        ShadowToast.reset();
        pullToRefresh(swipe);
        waitForToast("网络错误");
        stub.down = false;
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        // settle lets any fetch the scroll might have started finish, so a count of 13 shows that
        // nothing was appended twice.
        settle();
        assertEquals(13, list.getAdapter().getItemCount());

        ApiClient.getService().addDiary("Fresh one", "New", "").execute();
        pullToRefresh(swipe);
        waitFor(() -> texts(main).contains("共 14 篇公开日记"));
        // A successful refresh goes back to the first page: 14 diaries in total, but only 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        // The top row is checked only by its id being above 100, not by an exact value.
        assertTrue(follow(main, DiaryDetailActivity.class).getIntent().getIntExtra("diary_id", 0) > 100);
        row.findViewById(R.id.iv_avatar).performClick();
        assertEquals(1, follow(main, UserHomeActivity.class).getIntent().getIntExtra("user_id", 0));

        click(main, R.id.fab_write);
        follow(main, WriteDiaryActivity.class);
        // With the token cleared, the write button shows a toast and starts no activity.
        TokenManager.clear();
        click(main, R.id.fab_write);
        assertEquals("请先登录", toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
