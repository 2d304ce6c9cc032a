/*
 * Tests the moment tab, a list of users reached through the main screen's bottom bar: paging, the
 * list and grid toggle, the search dialog and the user card. openTab sets the main and list fields
 * that the other helpers and the tests read, so it must run first in every test. tab looks up the
 * fragment's root view again on each call, and header reads its heading text.
 */
package com.pelritec.app.ui.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.ApiService;
import com.pelritec.app.ui.main.MainActivity;
import com.pelritec.app.ui.user.UserHomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class MomentFragmentTest extends AppTestBase {
    private MainActivity main;
    private RecyclerView list;

    private void openTab() {
        main = launch(MainActivity.class, null);
        click(main, R.id.nav_moment);
        list = tab().findViewById(R.id.recycler_view);
        // Waits for both adapter data and laid-out children, because later steps tap view holders
        // or read child layout params.
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    private View tab() {
        return tabView(main, MomentFragment.class);
    }

    private String header() {
        return ((TextView) tab().findViewById(R.id.tv_header)).getText().toString();
    }

    private Dialog search(String keyword) {
        tab().findViewById(R.id.iv_search).performClick();
        // The search icon opens a dialog, and the latest dialog is the one it just showed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_keyword)).setText(keyword);
        dialog.findViewById(R.id.btn_search).performClick();
        return dialog;
    }

    @Test
    public void listsUsersAndPagesOnScroll() throws Exception {
        ApiService api = ApiClient.getService();
        // Registers ten extra users. Each verification code comes from the stub's last log line,
        // with everything up to its last colon and space dropped, since the regex is greedy.
        for (int i = 0; i < 10; i++) {
            String email = "user" + i + "@example.com";
            api.sendCode(email).execute();
            List<String> log = stub.log();
            String code = log.get(log.size() - 1).replaceAll(".*: ", "");
            assertTrue(api.register(email, "secret1", "secret1", code).execute().body().isSuccess());
        }
        openTab();
        // The 3 seeded users plus 10 registered ones make 13; the first page shows 10, and a long
        // scroll loads the other 3 and then reports that there are no more.
        assertTrue(header().contains("13位心友"));
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 5000);
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertEquals("没有更多了", toast());
    }

    @Test
    public void viewModeIconTogglesListAndGrid() {
        openTab();
        tab().findViewById(R.id.iv_view_mode).performClick();
        waitFor(() -> list.getLayoutManager() instanceof GridLayoutManager && list.getChildCount() > 0);
        assertTrue(list.getChildAt(0).getLayoutParams() instanceof GridLayoutManager.LayoutParams);
        tab().findViewById(R.id.iv_view_mode).performClick();
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void searchFindsUsersAndBackResets() {
        openTab();
        // A blank keyword is refused with a toast and leaves the dialog open, and cancel then
        // closes it.
        Dialog dialog = search(" ");
        assertEquals("请输入搜索关键词", toast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());

        // A real keyword closes the dialog, and the header reports the single match while a back
        // icon appears. Back restores the full list of 3 and hides the icon again.
        assertFalse(search("coffee").isShowing());
        waitFor(() -> header().equals("搜索 \"coffee\" 找到 1 位心友"));
        assertEquals(1, list.getAdapter().getItemCount());
        View back = tab().findViewById(R.id.iv_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        waitFor(() -> header().contains("3位心友"));
        assertEquals(View.GONE, back.getVisibility());
    }

    @Test
    public void userCardShowsCountsAndVisitsOnlyPublicUsers() {
        openTab();
        // Position 2 is a public user with id 3 and position 1 is a private one; only the public
        // user's visit button dismisses the card and opens that user's home.
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // Carol
        Dialog card = ShadowDialog.getLatestDialog();
        assertEquals("Carol", ((TextView) card.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals("公开", ((TextView) card.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("2", ((TextView) card.findViewById(R.id.tv_diary_count)).getText().toString());
        card.findViewById(R.id.btn_visit_home).performClick();
        assertFalse(card.isShowing());
        assertEquals(3, follow(main, UserHomeActivity.class).getIntent().getIntExtra("user_id", 0));

        list.findViewHolderForAdapterPosition(1).itemView.performClick(); // Bob, private
        card = ShadowDialog.getLatestDialog();
        assertEquals("私密", ((TextView) card.findViewById(R.id.tv_status)).getText().toString());
        card.findViewById(R.id.btn_visit_home).performClick();
        assertEquals("该用户隐私设置了自己可见", toast());
        // On the private user's card the visit button gives a toast and starts nothing.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
