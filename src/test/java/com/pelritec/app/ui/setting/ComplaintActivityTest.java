/*
 * Checks the complaint screen. It waits for the contact text to load, refuses a submit with no
 * reason, then submits with a chosen type and a reason and finishes; the stub keeps it as its
 * first stored complaint.
 */
package com.pelritec.app.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;

import org.junit.Test;

import java.util.Map;

public class ComplaintActivityTest extends AppTestBase {

    @Test
    public void showsChannelsRequiresAReasonAndSubmits() throws Exception {
        login("alice@example.com", "alice123");
        ComplaintActivity page = fromMine(R.id.tv_complaint, ComplaintActivity.class);
        waitFor(() -> texts(page).stream().anyMatch(t -> t.startsWith("投诉渠道：")));
        String contact = texts(page).stream().filter(t -> t.startsWith("投诉渠道：")).findFirst().get();
        assertEquals("投诉渠道：\n邮箱：support@pelritec.example\n电话：400-000-0000\n微信：pelritec\n我们将在3个工作日内处理", contact);

        click(page, R.id.btn_submit);
        assertEquals("请填写投诉原因", toast());
        ((Spinner) page.findViewById(R.id.sp_type)).setSelection(2);
        ((EditText) page.findViewById(R.id.et_reason)).setText("App crashes");
        // Spinner position 2 is sent as the type bug; the mapping from position to value is
        // checked only through what the stub stored.
        click(page, R.id.btn_submit);
        waitFor(page::isFinishing);
        assertEquals("投诉已提交", toast());
        Map<String, Object> stored = stub.read(s -> s.complaints().get(0));
        assertEquals("bug", stored.get("type"));
        assertEquals("App crashes", stored.get("reason"));
        assertTrue(page.isFinishing());
    }
}
