/*
 * Each test drives ApiService with execute and checks the message, success flags and data maps of
 * the answers. Calls earlier in a test change later answers: mailed codes, check-ins, read marks
 * and complaints. The order of calls inside each test therefore matters, while AppTestBase resets
 * the server before each test. login switches the token between users partway through.
 */
package com.pelritec.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelritec.app.AppTestBase;

import org.junit.Test;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** The calls that no screen makes, answered by the stand-in from what was sent. */
public class ApiServiceTest extends AppTestBase {
    private final ApiService api = ApiClient.getService();

    /**
     * Takes the stub's last log line and cuts everything up to the last ": " (the .* is greedy),
     * giving the code just sent. It must run right after the send call, before anything else is
     * logged.
     */
    private static String lastCode() {
        List<String> log = stub.log();
        return log.get(log.size() - 1).replaceAll(".*: ", "");
    }

    @Test
    public void registerAndResetPasswordTakeTheMailedCode() throws Exception {
        assertEquals("该邮箱已注册", api.sendCode("alice@example.com").execute().body().msg);
        assertTrue(api.sendCode("dave@example.com").execute().body().isSuccess());
        String code = lastCode();
        // A wrong code is reported as such; with the right code, unequal passwords get their own
        // message, and only the matching pair registers.
        assertEquals("验证码错误", api.register("dave@example.com", "davepass", "davepass", "000000x").execute().body().msg);
        assertEquals("两次输入的密码不一致", api.register("dave@example.com", "davepass", "other", code).execute().body().msg);
        assertTrue(api.register("dave@example.com", "davepass", "davepass", code).execute().body().isSuccess());
        assertTrue(api.login("dave@example.com", "davepass").execute().body().isSuccess());

        assertFalse(api.sendResetCode("nobody@example.com").execute().body().isSuccess());
        api.sendResetCode("dave@example.com").execute();
        String reset = lastCode();
        assertTrue(api.resetPassword("dave@example.com", "newpass1", reset).execute().body().isSuccess());
        // A reset code works once: the second reset with it is refused, and the password stays
        // newpass1, as the logins below show.
        assertFalse(api.resetPassword("dave@example.com", "again12", reset).execute().body().isSuccess());
        assertFalse(api.login("dave@example.com", "davepass").execute().body().isSuccess());
        assertTrue(api.login("dave@example.com", "newpass1").execute().body().isSuccess());
    }

    @Test
    public void checkInOnceADay() throws Exception {
        assertTrue(api.checkin().execute().body().isUnLogin());
        login("alice@example.com", "alice123");
        // Untyped map values come back as doubles (see the 1.0, 0.0 and 2.0 compared in this
        // class), so they are read through Number.
        assertEquals(0, ((Number) api.getCheckinInfo().execute().body().data.get("checked_today")).intValue());
        Map<String, Integer> first = api.checkin().execute().body().data;
        assertEquals(1, (int) first.get("continuous_days"));
        assertEquals("今天已经签到过了", api.checkin().execute().body().msg);
        assertEquals(1, ((Number) api.getCheckinInfo().execute().body().data.get("checked_today")).intValue());
        LocalDate today = LocalDate.now();
        List<?> days = (List<?>) api.getCheckinDays(today.getYear(), today.getMonthValue()).execute().body().data.get("days");
        // After one check-in, the month's list holds only today's day, as a double.
        assertEquals(List.of((double) today.getDayOfMonth()), days);
        // Month 13 is refused rather than answered with an empty list.
        assertFalse(api.getCheckinDays(today.getYear(), 13).execute().body().isSuccess());
    }

    @Test
    public void configPolicyAndPermissions() throws Exception {
        assertEquals("初心日志", api.getAppConfig().execute().body().data.get("app_name"));
        assertEquals(1.0, api.checkUpdate("0.9.5").execute().body().data.get("has_update"));
        assertEquals(0.0, api.checkUpdate("1.0.0").execute().body().data.get("has_update"));
        assertEquals("隐私政策", api.getPolicy("privacy").execute().body().data.get("title"));
        assertFalse(api.getPolicy("other").execute().body().isSuccess());
        assertEquals(2, ((List<?>) api.getPermissionList().execute().body().data.get("permissions")).size());
    }

    @Test
    public void complaintsAndUnreadCountAreTheUsersOwn() throws Exception {
        login("alice@example.com", "alice123");
        assertEquals(2, (int) api.getUnreadCount().execute().body().data.get("unread_count"));
        api.markMessagesRead().execute();
        assertEquals(0, (int) api.getUnreadCount().execute().body().data.get("unread_count"));
        // alice files a complaint against target 2 with reason "Spam" and empty details.
        api.submitComplaint("user", 2, "Spam", "").execute();
        login("carol@example.com", "carol123");
        // carol sees none of alice's complaints, and her unread count of 1 is her own, untouched
        // by alice marking hers read.
        assertTrue(api.myComplaints().execute().body().data.isEmpty());
        assertEquals(1, (int) api.getUnreadCount().execute().body().data.get("unread_count"));
        login("alice@example.com", "alice123");
        List<Map<String, Object>> mine = api.myComplaints().execute().body().data;
        assertEquals("Spam", mine.get(0).get("reason"));
        // The target id comes back as a double, as the other untyped values do.
        assertEquals(2.0, mine.get(0).get("target_id"));
    }
}
