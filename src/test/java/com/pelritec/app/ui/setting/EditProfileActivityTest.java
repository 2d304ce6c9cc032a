/*
 * Tests the profile editor reached from My Home: saving a nickname and motto, refusing a blank
 * nickname, and uploading a picked image as the avatar. open logs in, walks from Mine to My Home
 * and builds My Home with a controller kept in the home field, so that a test can pause and resume
 * it later. It then taps the avatar and waits for the editor to show the current nickname.
 */
package com.pelritec.app.ui.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.ui.main.MainActivity;
import com.pelritec.app.ui.user.MyHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class EditProfileActivityTest extends AppTestBase {
    private ActivityController<MyHomeActivity> home;

    /** MyHomeActivity from the Mine tab, then its avatar opens the editor. */
    private EditProfileActivity open() throws Exception {
        login("alice@example.com", "alice123");
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.nav_mine);
        click(main, R.id.tv_my_home);
        // The intent that MainActivity started is handed to the controller, so My Home gets the
        // same extras as in a normal launch.
        home = Robolectric.buildActivity(MyHomeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        click(home.get(), R.id.iv_avatar);
        EditProfileActivity edit = follow(home.get(), EditProfileActivity.class);
        waitFor(() -> "Alice".equals(((EditText) edit.findViewById(R.id.et_nickname)).getText().toString()));
        return edit;
    }

    @Test
    public void savedProfileComesBackThroughMyHome() throws Exception {
        EditProfileActivity edit = open();
        ((EditText) edit.findViewById(R.id.et_nickname)).setText("Alicia");
        ((EditText) edit.findViewById(R.id.et_motto)).setText("One line a day");
        click(edit, R.id.btn_save);
        waitFor(edit::isFinishing);
        assertEquals("资料已保存", toast());
        assertEquals("Alicia", TokenManager.getNickname());
        // Pausing and resuming My Home makes it show the saved nickname and motto, while
        // TokenManager already held the new nickname right after the save.
        home.pause().resume();
        TextView nickname = home.get().findViewById(R.id.tv_nickname);
        waitFor(() -> nickname.getText().toString().equals("Alicia"));
        assertEquals("One line a day", ((TextView) home.get().findViewById(R.id.tv_signature)).getText().toString());
    }

    @Test
    public void emptyNicknameIsRefused() throws Exception {
        EditProfileActivity edit = open();
        ((EditText) edit.findViewById(R.id.et_nickname)).setText("  ");
        // A nickname of only spaces counts as empty: the field shows an error, the page stays open
        // and the stub keeps the old nickname.
        click(edit, R.id.btn_save);
        assertEquals("请输入昵称", ((EditText) edit.findViewById(R.id.et_nickname)).getError().toString());
        assertFalse(edit.isFinishing());
        assertEquals("Alice", stub.read(s -> s.users().get(1).nickname));
        closeBeforeReply(EditProfileActivity.class, edit.getIntent());
    }

    @Test
    public void pickedImageIsUploadedAndServed() throws Exception {
        EditProfileActivity edit = open();
        click(edit, R.id.iv_avatar);
        // The avatar tap asks the system for content. The test answers that request itself by
        // registering the bytes under a content URI and returning the URI as the result.
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5};
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(edit.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload is asynchronous, so the test waits for TokenManager's avatar to become
        // non-empty; the URL is the same one the stub stores for the user.
        waitFor(() -> !TokenManager.getAvatar().isEmpty());
        String url = TokenManager.getAvatar();
        assertTrue(url.contains("/uploads/"));
        assertEquals(url, stub.read(s -> s.users().get(1).thumbnail));
        // Fetching that URL over HTTP must return exactly the bytes that were picked.
        byte[] served = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().bytes();
        assertArrayEquals(image, served);
    }
}
