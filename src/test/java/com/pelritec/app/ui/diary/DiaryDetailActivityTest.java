/*
 * Drives the diary detail screen against the stub server through its launch intent. One test
 * checks the Markdown rendering in the WebView, one the like toggle with its optimistic count and
 * its rollback, and one the handling of a bad or hidden id. Each page comes from open, which puts
 * the diary id in the intent extra, and likes reads the like count back as the text on screen.
 */
package com.pelritec.app.ui.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;

import org.junit.Test;

public class DiaryDetailActivityTest extends AppTestBase {

    /**
     * Each call launches a fresh activity, so a test that opens two diaries holds two separate
     * instances.
     */
    private static DiaryDetailActivity open(int diaryId) {
        Intent intent = new Intent().putExtra(DiaryDetailActivity.EXTRA_DIARY_ID, diaryId);
        return launch(DiaryDetailActivity.class, intent);
    }

    private static String likes(DiaryDetailActivity page) {
        return ((TextView) page.findViewById(R.id.tv_like_count)).getText().toString();
    }

    @Test
    public void rendersTheMarkdownPageWithItsImage() throws Exception {
        DiaryDetailActivity page = open(3);
        waitFor(() -> texts(page).contains("A quiet Sunday"));
        assertTrue(texts(page).containsAll(java.util.List.of("# 生活", "Alice")));
        String html = shadowOf((WebView) page.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<img src=\"http://127.0.0.1/cover.png\" alt=\"cover\">"));
        assertFalse(((WebView) page.findViewById(R.id.web_content)).getSettings().getJavaScriptEnabled());
        // The user is still logged out here, so the like control is expected to be hidden; the
        // login comes only later in this test.
        assertEquals(View.GONE, page.findViewById(R.id.layout_like).getVisibility());
        click(page, R.id.iv_back);
        assertTrue(page.isFinishing());

        login("alice@example.com", "alice123");
        // Posts a diary with a fenced code block through the API as the logged-in user, then takes
        // its id as the last diary the stub holds.
        ApiClient.getService().addDiary("Code", "Two lines\nof text\n```\nwrite();\n```", "").execute();
        int id = stub.read(s -> s.diaries().get(s.diaries().size() - 1).id);
        DiaryDetailActivity code = open(id);
        waitFor(() -> texts(code).contains("Code"));
        html = shadowOf((WebView) code.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
        // Newlines outside the fence become br tags, and lines inside the fence stay inside pre
        // and code, also joined by br.
        assertTrue(html, html.contains("Two lines<br>of text<pre><code><br>write();<br></code></pre>"));
        closeBeforeReply(DiaryDetailActivity.class, code.getIntent());
    }

    @Test
    public void likesUnlikesAndRollsBackWhenRefused() throws Exception {
        login("carol@example.com", "carol123");
        DiaryDetailActivity page = open(1);
        waitFor(() -> "0".equals(likes(page)));
        click(page, R.id.layout_like);
        // The count changes at once, before the server answers, and the next wait confirms that
        // the server recorded the like by user 3.
        assertEquals("1", likes(page));
        waitFor(() -> stub.read(s -> s.diary(1).likes.contains(3)));
        click(page, R.id.layout_like);
        waitFor(() -> stub.read(s -> s.diary(1).likes.isEmpty()));
        assertEquals("0", likes(page));

        stub.read(s -> s.diary(1).likes.add(3)); // liked elsewhere meanwhile
        // The server already lists user 3 while the page still shows 0, so the page tries to like
        // again, the server refuses, and the shown count must fall back to 0.
        click(page, R.id.layout_like);
        waitForToast("已经点过赞了");
        assertEquals("0", likes(page));
    }

    @Test
    public void badIdsAreRefused() {
        DiaryDetailActivity page = open(0);
        // Id 0 is refused without any wait: the toast is already there and the page is finishing.
        assertEquals("参数错误", toast());
        assertTrue(page.isFinishing());
        DiaryDetailActivity hidden = open(4); // Bob's diary, Bob is private
        TextView tip = hidden.findViewById(R.id.tv_empty_tip);
        waitFor(() -> "日记不存在或未公开".equals(tip.getText().toString()));
    }
}
