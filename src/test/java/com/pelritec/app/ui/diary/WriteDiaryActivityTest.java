/*
 * Covers the writing screen. A logged-out launch is refused and closes. A logged-in launch,
 * reached from My Home, loads tag suggestions, fills the tag field from a tapped tag, requires a
 * title and publishes to the stub, which then holds the new diary last.
 */
package com.pelritec.app.ui.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.ui.user.MyHomeActivity;

import org.junit.Test;

public class WriteDiaryActivityTest extends AppTestBase {

    @Test
    public void loggedOutUsersAreTurnedAway() {
        WriteDiaryActivity write = launch(WriteDiaryActivity.class, null);
        assertEquals("请先登录", toast());
        assertTrue(write.isFinishing());
    }

    @Test
    public void suggestsTagsWarnsAnEmptyTitleAndPublishes() throws Exception {
        login("alice@example.com", "alice123");
        MyHomeActivity home = fromMine(R.id.tv_my_home, MyHomeActivity.class);
        click(home, R.id.iv_write);
        WriteDiaryActivity write = follow(home, WriteDiaryActivity.class);
        LinearLayout tags = write.findViewById(R.id.layout_tags);
        // Tag suggestions arrive asynchronously; three are expected, and the second one is tapped.
        waitFor(() -> tags.getChildCount() == 3);
        TextView work = (TextView) tags.getChildAt(1);
        assertEquals("工作", work.getText().toString());
        work.performClick();
        assertEquals("工作", ((EditText) write.findViewById(R.id.et_tag)).getText().toString());
        int white = ContextCompat.getColor(write, R.color.text_white);
        // The tapped tag is drawn in white while the others keep a different colour, which marks
        // it as selected.
        assertEquals(white, work.getCurrentTextColor());
        assertTrue(((TextView) tags.getChildAt(0)).getCurrentTextColor() != white);

        ((EditText) write.findViewById(R.id.et_content)).setText("Planned the sprint.");
        click(write, R.id.btn_publish);
        // A missing title is reported as an error on the title field itself rather than as a
        // toast.
        assertEquals("请输入标题", ((EditText) write.findViewById(R.id.et_title)).getError().toString());
        ((EditText) write.findViewById(R.id.et_title)).setText("Monday");
        click(write, R.id.btn_publish);
        waitFor(write::isFinishing);
        assertEquals("发布成功", toast());
        assertEquals("工作", stub.read(s -> s.diaries().get(s.diaries().size() - 1).tag));
        assertEquals("Monday", stub.read(s -> s.diaries().get(s.diaries().size() - 1).title));

        WriteDiaryActivity again = launch(WriteDiaryActivity.class, null);
        click(again, R.id.iv_back);
        assertTrue(again.isFinishing());
    }
}
