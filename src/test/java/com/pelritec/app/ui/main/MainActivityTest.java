/*
 * Tests the main screen's bottom bar and its tabs against the seeded stub data. It covers what
 * each tab shows, the home tab's article, diary and user lists with refresh and row taps, and the
 * Mine tab's login, entry buttons, logout and survival of a recreation. Taps go through the shared
 * click helper, and opened screens are read from the started intent or followed.
 */
package com.pelritec.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.ui.article.ArticleDetailActivity;
import com.pelritec.app.ui.article.ArticleFragment;
import com.pelritec.app.ui.auth.LoginActivity;
import com.pelritec.app.ui.diary.DiaryDetailActivity;
import com.pelritec.app.ui.diary.HomeFragment;
import com.pelritec.app.ui.diary.SearchDiaryActivity;
import com.pelritec.app.ui.setting.ChangeAccountActivity;
import com.pelritec.app.ui.setting.ChangePasswordActivity;
import com.pelritec.app.ui.setting.ComplaintActivity;
import com.pelritec.app.ui.setting.SettingActivity;
import com.pelritec.app.ui.user.MessageListActivity;
import com.pelritec.app.ui.user.MyHomeActivity;
import com.pelritec.app.ui.user.MyMessagesActivity;
import com.pelritec.app.ui.user.UserHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * findViewById returns the first view with this id in the hierarchy, so this reaches the home
     * tab's list only while that list comes first.
     */
    private static void clickRow(MainActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void eachTabShowsItsData() {
        MainActivity main = launch(MainActivity.class, null);
        waitFor(() -> texts(main).contains("Why keep a diary"));
        click(main, R.id.nav_moment);
        waitFor(() -> texts(main).contains("Carol"));
        assertTrue(texts(main).contains("Bob"));
        click(main, R.id.nav_diary);
        waitFor(() -> texts(main).contains("共 5 篇公开日记"));
        assertFalse(texts(main).contains("Secret plans"));
        click(main, R.id.nav_article);
        waitFor(() -> texts(main).contains("Writing habits"));
        View articles = tabView(main, ArticleFragment.class);
        ((RecyclerView) articles.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        // getChildAt(1) is the second bound row of the article list, and it opens article 2.
        assertEquals(2, follow(main, ArticleDetailActivity.class).getIntent().getIntExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, 0));
        click(main, R.id.nav_mine);
        assertTrue(texts(main).contains("登录"));
    }

    @Test
    public void homeTabsSwitchRefreshAndOpenTheirRows() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        waitFor(() -> texts(main).contains("Why keep a diary"));
        clickRow(main, 0);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1, article.getIntExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, 0));

        // Switching to the diary sub-tab swaps the list, so row 0 is now a diary, id 5.
        click(main, R.id.tv_tab_diary);
        waitFor(() -> texts(main).contains("Fresh beans"));
        assertFalse(texts(main).contains("Secret plans"));
        clickRow(main, 0);
        assertEquals(5, follow(main, DiaryDetailActivity.class).getIntent().getIntExtra("diary_id", 0));

        // Logging in as user 3, posting through the API and then pulling to refresh shows the new
        // diary without reopening the tab.
        login("carol@example.com", "carol123");
        ApiClient.getService().addDiary("Rainy day", "Stayed in.", "").execute();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh);
        pullToRefresh(swipe);
        waitFor(() -> texts(main).contains("Rainy day"));

        click(main, R.id.tv_tab_user);
        waitFor(() -> texts(main).contains("Alice"));
        // The user sub-tab must include one seeded user and leave out the other named here, and
        // its first row opens user 3.
        assertFalse(texts(main).contains("Bob"));
        clickRow(main, 0);
        assertEquals(3, follow(main, UserHomeActivity.class).getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void mineLogsInOpensItsEntriesAndLogsOut() {
        // A controller is used instead of launch so that the test can later pause, resume and
        // recreate this same activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(main, R.id.nav_mine);
        click(main, R.id.btn_login);
        LoginActivity login = follow(main, LoginActivity.class);
        ((android.widget.EditText) login.findViewById(R.id.et_account)).setText("alice@example.com");
        ((android.widget.EditText) login.findViewById(R.id.et_password)).setText("alice123");
        click(login, R.id.btn_login);
        waitFor(login::isFinishing);
        controller.pause().resume();
        assertTrue(texts(main).contains("Alice"));

        // Entries and screens are parallel: the i-th button must start the i-th activity, so both
        // lists have to change together.
        int[] entries = {R.id.tv_my_home, R.id.tv_received, R.id.tv_sent, R.id.tv_search, R.id.tv_setting,
                R.id.tv_change_password, R.id.tv_change_account, R.id.tv_complaint};
        List<Class<?>> screens = List.of(MyHomeActivity.class, MessageListActivity.class, MyMessagesActivity.class,
                SearchDiaryActivity.class, SettingActivity.class, ChangePasswordActivity.class,
                ChangeAccountActivity.class, ComplaintActivity.class);
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            assertEquals(screens.get(i).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // Logout clears the token and puts the login button back on the Mine tab at once.
        click(main, R.id.btn_logout);
        assertFalse(TokenManager.isLogin());
        assertTrue(texts(main).contains("登录"));
        assertFalse(texts(main).contains("Alice"));

        // Recreated, the activity keeps one fragment a tab and the tab that was shown.
        controller.recreate();
        MainActivity back = controller.get();
        // Counting HomeFragment instances catches a recreated activity that adds a second copy
        // beside the restored one.
        assertEquals(1, back.getSupportFragmentManager().getFragments().stream().filter(HomeFragment.class::isInstance).count());
        assertTrue(texts(back).contains("登录"));
        click(back, R.id.nav_home);
        // Tapping home after the recreation brings its list back, and the login text from Mine is
        // no longer on screen.
        waitFor(() -> texts(back).contains("Why keep a diary"));
        assertFalse(texts(back).contains("登录"));
    }
}
