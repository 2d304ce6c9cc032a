/*
 * Opens a user's home page by user id and checks three cases: what a logged-in visitor sees, what
 * the owner sees, and how a private user is refused.
 */
package com.pelritec.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.ui.diary.DiaryDetailActivity;

import org.junit.Test;

public class UserHomeActivityTest extends AppTestBase {

    private static UserHomeActivity open(int userId) {
        return launch(UserHomeActivity.class, new Intent().putExtra(UserHomeActivity.EXTRA_USER_ID, userId));
    }

    @Test
    public void visitorSeesTheScopeAndCanLeaveAMessage() throws Exception {
        login("alice@example.com", "alice123");
        UserHomeActivity carol = open(3);
        // Carol's visit scope is 1 (three days), so only her two-hour-old diary shows, not the one
        // from thirty days ago.
        waitFor(() -> texts(carol).contains("最近三天 · 展示 1 篇"));
        assertTrue(texts(carol).containsAll(java.util.List.of("Carol", "Coffee and notes", "Fresh beans")));
        RecyclerView list = carol.findViewById(R.id.rv_diaries);
        list.getChildAt(0).performClick();
        // Diary 5 is Carol's "Fresh beans", the only row.
        assertEquals(5, follow(carol, DiaryDetailActivity.class).getIntent().getIntExtra("diary_id", 0));
        click(carol, R.id.tv_send_message);
        assertEquals(3, follow(carol, SendMessageActivity.class).getIntent().getIntExtra("to_user_id", 0));
        click(carol, R.id.iv_back);
        assertTrue(carol.isFinishing());

        UserHomeActivity self = open(1);
        // On her own page Alice sees all three diaries, and the send-message button is hidden.
        waitFor(() -> texts(self).contains("共 3 篇"));
        assertEquals(View.GONE, self.findViewById(R.id.tv_send_message).getVisibility());
        closeBeforeReply(UserHomeActivity.class, carol.getIntent());
    }

    @Test
    public void privateUsersAreRefused() {
        // No one logs in here, and Bob is private, so the page shows a refusal toast and finishes.
        UserHomeActivity bob = open(2);
        waitForToast("该用户设置了隐私权限，无法查看");
        assertTrue(bob.isFinishing());
    }
}
