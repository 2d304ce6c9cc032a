/*
 * Calls ApiService synchronously against the server that AppTestBase starts. A diary page asked
 * for while logged out reports no login. After login, alice's three diaries come back in order
 * across pages. A wrong password gets a refusal that is not a login error.
 */
package com.pelritec.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.model.Diary;
import com.pelritec.app.model.PageData;
import com.pelritec.app.model.User;

import org.junit.Test;

public class ApiClientTest extends AppTestBase {

    @Test
    public void loginSendsTokenAndPagesAreRead() throws Exception {
        ApiService api = ApiClient.getService();
        assertTrue(api.getMyDiaries(1, 10).execute().body().isUnLogin());

        User alice = login("alice@example.com", "alice123");
        assertEquals("Alice", alice.nickname);

        ApiResponse<PageData<Diary>> first = api.getMyDiaries(1, 2).execute().body();
        assertTrue(first.isSuccess());
        assertEquals(3, first.data.total);
        assertEquals(2, first.data.list.size());
        assertEquals("Morning run", first.data.list.get(0).title);
        // Page 1 of size 2 shows 2 of the 3 diaries, so more remain.
        assertTrue(first.data.hasMore());
        PageData<Diary> last = api.getMyDiaries(2, 2).execute().body().data;
        assertEquals(1, last.list.size());
        assertFalse(last.hasMore());
        // Page 3 of size 2 starts past the total of 3 (pages hold 2, then 1), so it is empty.
        assertTrue(api.getMyDiaries(3, 2).execute().body().data.isEmpty());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        ApiResponse<User> res = ApiClient.getService().login("alice@example.com", "nope").execute().body();
        assertFalse(res.isSuccess());
        assertFalse(res.isUnLogin());
        assertEquals("账号或密码错误", res.msg);
    }
}
