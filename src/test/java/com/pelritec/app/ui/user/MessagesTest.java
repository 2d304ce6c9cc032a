/*
 * Drives the three message screens against the stub: the board for writing to one user, Alice's
 * received list and Alice's sent list. Each test logs in, opens a screen, waits for its
 * asynchronous load, and then checks both the views and the messages the stub holds.
 */
package com.pelritec.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The message board (SendMessageActivity), received messages and sent messages. */
public class MessagesTest extends AppTestBase {

    @Test
    public void boardShowsSendsWarnsAndCuts() throws Exception {
        login("carol@example.com", "carol123");
        // Carol (id 3) opens the board for Alice (id 1). The board lists the messages sent to
        // Alice, which are the seeded notes from Carol and Bob.
        SendMessageActivity board = launch(SendMessageActivity.class,
                new Intent().putExtra(SendMessageActivity.EXTRA_TO_USER_ID, 1));
        waitFor(() -> texts(board).containsAll(java.util.List.of("Nice run!", "See you Monday")));
        EditText content = board.findViewById(R.id.et_content);
        // With the field empty, sending only sets an error on the field.
        click(board, R.id.btn_send);
        assertEquals("请输入留言内容", content.getError().toString());

        // The 260 characters are cut to 250, the most the stub accepts, and the counter shows the
        // limit.
        content.setText("x".repeat(260));
        assertEquals(250, content.length());
        assertEquals("250/250", ((TextView) board.findViewById(R.id.tv_count)).getText().toString());
        content.setText("Hello Alice");
        click(board, R.id.btn_send);
        // The test waits both for the new row and for the success toast, since they arrive
        // together after the reply.
        waitFor(() -> texts(board).contains("Hello Alice") && "留言成功".equals(toast()));
        // The counter back at 0/250 shows the field was cleared after a successful send.
        assertEquals("0/250", ((TextView) board.findViewById(R.id.tv_count)).getText().toString());
        assertTrue(stub.read(s -> s.messages().stream().anyMatch(m -> m.fromId == 3 && m.toId == 1 && m.content.equals("Hello Alice"))));
        click(board, R.id.iv_back);
        assertTrue(board.isFinishing());
    }

    @Test
    public void receivedMessagesAreMarkedReadAndOpenTheSender() throws Exception {
        login("alice@example.com", "alice123");
        MessageListActivity received = fromMine(R.id.tv_received, MessageListActivity.class);
        RecyclerView list = received.findViewById(R.id.rv_messages);
        // Alice has two received messages in the seed data.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(texts(list).containsAll(java.util.List.of("Carol", "Nice run!", "Bob", "See you Monday")));
        // Opening the list marks every message addressed to Alice as read on the stub.
        waitFor(() -> stub.read(s -> s.messages().stream().filter(m -> m.toId == 1).allMatch(m -> m.read)));
        // Row 0 is Carol's, an hour old, ahead of Bob's day-old message, because the list is
        // newest first. So the tap opens user 3.
        list.getChildAt(0).performClick();
        assertEquals(3, follow(received, UserHomeActivity.class).getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void sentMessagesOpenTheTargetAndDeleteAfterConfirming() throws Exception {
        login("alice@example.com", "alice123");
        // These two calls go straight through the API, giving Alice three sent messages: these two
        // and the seeded "Thanks for the tip", all to Carol.
        ApiClient.getService().sendMessage(3, "Second").execute();
        ApiClient.getService().sendMessage(3, "Third").execute();
        MyMessagesActivity sent = fromMine(R.id.tv_sent, MyMessagesActivity.class);
        RecyclerView list = sent.findViewById(R.id.rv_messages);
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(texts(list).containsAll(java.util.List.of("Carol", "Thanks for the tip")));
        list.getChildAt(0).performClick();
        assertEquals(3, follow(sent, UserHomeActivity.class).getIntent().getIntExtra("user_id", 0));

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the dialog, and nothing is deleted.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Two deletions confirmed before either answer comes each take their own row.
        for (int row = 0; row < 2; row++) {
            list.getChildAt(row).findViewById(R.id.iv_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // After both deletions only the oldest, seeded message should remain. The test waits on
        // both the adapter count and the child count so the rows have been laid out again.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertTrue(texts(list).contains("Thanks for the tip"));
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last message shows the empty layout instead of the list.
        waitFor(() -> sent.findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        assertTrue(stub.read(s -> s.messages().stream().noneMatch(m -> m.fromId == 1)));
    }
}
