/*
 * Drives the change-password and change-account screens, both opened from the Mine tab after
 * login. type writes an EditText by id, and error reads its error, or null when the field has
 * none. The account test sends a code, waits for the button's countdown label to start, then calls
 * endCountdown so that its thread cannot touch later tests; the code itself is read from the
 * stub's log.
 */
package com.pelritec.app.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.ui.auth.LoginActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Changing the password and the account (e-mail). */
public class AccountSettingsTest extends AppTestBase {

    private static void type(android.app.Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String error(android.app.Activity page, int id) {
        CharSequence error = ((EditText) page.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Ends the countdown's thread, so that none of its label updates reaches a later test: each
     * interrupt cuts one of its one-second sleeps short.
     */
    private static void endCountdown() throws InterruptedException {
        // Finds the countdown thread by a method named countdownLoop on its stack, since the test
        // holds no reference to the thread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getMethodName().equals("countdownLoop"))) {
                // One interrupt cuts only one sleep short, so interrupting repeats, with 5 ms
                // joins in between, until the thread has ended.
                while (thread.isAlive()) {
                    thread.interrupt();
                    thread.join(5);
                }
            }
        }
    }

    @Test
    public void passwordChecksRunInOrderThenSave() throws Exception {
        login("alice@example.com", "alice123");
        ChangePasswordActivity page = fromMine(R.id.tv_change_password, ChangePasswordActivity.class);
        // Each save stops at the first failing check and puts the error on the field concerned, in
        // this order: old password empty, new password empty, new under 6 characters, confirmation
        // different, new equal to old.
        click(page, R.id.btn_save);
        assertEquals("请输入旧密码", error(page, R.id.et_old_password));
        type(page, R.id.et_old_password, "alice123");
        click(page, R.id.btn_save);
        assertEquals("请输入新密码", error(page, R.id.et_new_password));
        type(page, R.id.et_new_password, "abc");
        click(page, R.id.btn_save);
        assertEquals("密码至少6位", error(page, R.id.et_new_password));
        type(page, R.id.et_new_password, "alice123");
        type(page, R.id.et_confirm_password, "alice124");
        click(page, R.id.btn_save);
        assertEquals("两次输入的密码不一致", error(page, R.id.et_confirm_password));
        type(page, R.id.et_confirm_password, "alice123");
        click(page, R.id.btn_save);
        assertEquals("新密码不能与旧密码相同", error(page, R.id.et_new_password));
        type(page, R.id.et_new_password, "wonderland");
        type(page, R.id.et_confirm_password, "wonderland");
        click(page, R.id.btn_save);
        waitFor(page::isFinishing);
        assertEquals("密码修改成功", toast());
        // The server now accepts the new password, so the change was saved and not only checked on
        // the screen.
        assertTrue(ApiClient.getService().login("alice@example.com", "wonderland").execute().body().isSuccess());
    }

    @Test
    public void accountChangeChecksSendsACodeCountsDownAndLogsOut() throws Exception {
        login("alice@example.com", "alice123");
        ChangeAccountActivity page = fromMine(R.id.tv_change_account, ChangeAccountActivity.class);
        // The email checks report through toasts, not field errors: empty first, then the format.
        click(page, R.id.btn_send_code);
        assertEquals("请输入新邮箱", toast());
        type(page, R.id.et_email, "not-an-email");
        click(page, R.id.btn_send_code);
        assertEquals("请输入正确的邮箱格式", toast());

        type(page, R.id.et_email, "alice@new.example");
        click(page, R.id.btn_send_code);
        Button send = page.findViewById(R.id.btn_send_code);
        // The label goes from 60 to 59 seconds with the button disabled. endCountdown then stops
        // the count, and the button gets its send label back, enabled.
        waitFor(() -> "60秒".equals(send.getText().toString()));
        assertFalse(send.isEnabled());
        waitFor(() -> "59秒".equals(send.getText().toString()));
        endCountdown();
        waitFor(() -> "发送".equals(send.getText().toString()) && send.isEnabled());
        List<String> log = stub.log();
        // The code is whatever follows the new address and a colon on the stub's last log line.
        String code = log.get(log.size() - 1).replaceAll(".*alice@new.example: ", "");

        click(page, R.id.btn_submit);
        assertEquals("请输入验证码", toast());
        type(page, R.id.et_code, code);
        click(page, R.id.btn_submit);
        assertEquals("请输入当前密码", toast());
        type(page, R.id.et_password, "alice123");
        click(page, R.id.btn_submit);
        waitFor(page::isFinishing);
        assertFalse(TokenManager.isLogin());
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // After the change the app logs out and opens login with the task cleared, so no screen
        // from the old session stays on the back stack.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // users().get(1) is the account changed here, now holding the new address, and logging in
        // with it and the old password confirms the change.
        assertEquals("alice@new.example", stub.read(s -> s.users().get(1).account));
        login("alice@new.example", "alice123");
        ChangeAccountActivity again = launch(ChangeAccountActivity.class, null);
        assertFalse(again.isFinishing());
        click(again, R.id.iv_back);
        assertTrue(again.isFinishing());
    }
}
