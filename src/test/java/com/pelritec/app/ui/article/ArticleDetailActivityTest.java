/*
 * Opens article 1 and drives the screen by clicks, checking both the views and the server's state.
 * A like needs a login; once accepted, the count shows at once and the server records it. The
 * comments dialog lists, validates, adds and deletes the user's own comments. Replies reach the
 * main looper asynchronously, so the checks go through waitFor.
 */
package com.pelritec.app.ui.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ArticleDetailActivityTest extends AppTestBase {

    private static ArticleDetailActivity open() {
        ArticleDetailActivity page = launch(ArticleDetailActivity.class,
                new Intent().putExtra(ArticleDetailActivity.EXTRA_ARTICLE_ID, 1));
        // The title text appears only after the detail reply has been bound, so the page is fully
        // loaded when this returns.
        waitFor(() -> texts(page).contains("Why keep a diary"));
        return page;
    }

    /** The article as the server now has it, liked by the logged-in user. */
    private static boolean liked(int articleId) {
        try {
            // Asks the server directly, as the logged-in user, whether the article is liked.
            return ApiClient.getService().getArticleDetail(articleId).execute().body().data.isLiked == 1;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsThePageAndLikesIt() throws Exception {
        ArticleDetailActivity page = open();
        String html = shadowOf((WebView) page.findViewById(R.id.web_content)).getLastLoadDataWithBaseURL().data;
        // The HTML handed to the WebView keeps the heading line as text and turns line breaks into
        // br tags and the bold span into strong.
        assertTrue(html, html.contains("# Why<br>A diary keeps <strong>what matters</strong>."));
        assertTrue(html, html.contains("<pre><code><br>write();<br></code></pre>"));
        click(page, R.id.layout_like);
        assertEquals("请先登录", toast());

        // Logs in while the page stays open; the second click on the same page is then accepted.
        login("alice@example.com", "alice123");
        click(page, R.id.layout_like);
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_like_count)).getText().toString());
        // The like count updates before the like request need be finished, so the server's state
        // is polled.
        waitFor(() -> liked(1));
    }

    @Test
    public void commentsAreListedAddedAndOwnOnesDeleted() throws Exception {
        login("carol@example.com", "carol123");
        // carol's comment is made through the API before alice opens the page, so the one listed
        // row belongs to someone else and hides its delete icon.
        ApiClient.getService().addComment(1, "First!").execute();
        login("alice@example.com", "alice123");
        ArticleDetailActivity page = open();
        click(page, R.id.layout_comment);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv_comments);
        // Waits for bound rows as well as the adapter count, since getChildAt reads laid-out
        // children.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_delete).getVisibility());

        EditText input = dialog.findViewById(R.id.et_comment);
        dialog.findViewById(R.id.btn_send).performClick();
        // An empty send only sets a field error.
        assertEquals("请输入评论内容", input.getError().toString());
        input.setText("Well said");
        dialog.findViewById(R.id.btn_send).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
        assertEquals("2", ((TextView) page.findViewById(R.id.tv_comment_count)).getText().toString());
        assertTrue(texts(list).contains("Well said"));

        // alice's new comment is the row at index 0, so its delete icon shows.
        View own = list.getChildAt(0).findViewById(R.id.iv_delete);
        assertEquals(View.VISIBLE, own.getVisibility());
        own.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Reads the server's state: only carol's comment remains.
        assertEquals(1, (int) stub.read(s -> s.comments().size()));
        assertEquals("First!", stub.read(s -> s.comments().get(0).content));
    }
}
