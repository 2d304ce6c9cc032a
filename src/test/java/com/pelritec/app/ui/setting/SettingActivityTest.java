/*
 * Checks that the settings page shows the privacy code and visit scope stored for user 1 as
 * checked radio buttons, and that each button writes its own value back to the stub server. `open`
 * changes the stored values under the stub's lock before logging in as Alice, so the page loads
 * them fresh when it is reached from the Mine screen.
 */
package com.pelritec.app.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;

import org.junit.Test;

public class SettingActivityTest extends AppTestBase {

    /**
     * Sets user 1 (Alice) before login, so the page opened afterwards reads these values in its
     * first load.
     */
    private static SettingActivity open(int privacy, int scope) throws Exception {
        stub.read(s -> {
            s.users().get(1).privacy = privacy;
            s.users().get(1).visitScope = scope;
            return null;
        });
        login("alice@example.com", "alice123");
        return fromMine(R.id.tv_setting, SettingActivity.class);
    }

    private static void showsChecked(SettingActivity page, int privacyButton, int scopeButton) {
        // The page fills in after an asynchronous load, so the test waits on the privacy button.
        // It then checks the scope button without waiting, which means one load must set both.
        waitFor(() -> ((RadioButton) page.findViewById(privacyButton)).isChecked());
        assertTrue(((RadioButton) page.findViewById(scopeButton)).isChecked());
    }

    @Test
    public void showsEachPrivacyCodeAndScope() throws Exception {
        // Privacy codes 0, 1 and 2 map to private, friends and public. Scope 0 to 3 maps to all,
        // three days, half a month and one year. Each call opens a new page.
        showsChecked(open(0, 1), R.id.rb_private, R.id.rb_scope_three_days);
        showsChecked(open(1, 2), R.id.rb_friends, R.id.rb_scope_half_month);
        showsChecked(open(2, 3), R.id.rb_public, R.id.rb_scope_one_year);
        showsChecked(open(2, 0), R.id.rb_public, R.id.rb_scope_all);
    }

    @Test
    public void eachButtonSavesItsValue() throws Exception {
        SettingActivity page = open(2, 0);
        showsChecked(page, R.id.rb_public, R.id.rb_scope_all);
        // The index equals the privacy code, so clicking privacyButtons[code] must store code.
        int[] privacyButtons = {R.id.rb_private, R.id.rb_friends, R.id.rb_public};
        for (int code = 0; code < 3; code++) {
            click(page, privacyButtons[code]);
            // The lambda needs an effectively final copy of the loop variable.
            int expected = code;
            waitFor(() -> stub.read(s -> s.users().get(1).privacy) == expected);
        }
        int[] scopeButtons = {R.id.rb_scope_all, R.id.rb_scope_three_days, R.id.rb_scope_half_month, R.id.rb_scope_one_year};
        // The loop counts down from 3 because the page opened at scope 0, so every click changes
        // the stored value. Starting at 0 would let the first wait pass without any save.
        for (int scope = 3; scope >= 0; scope--) {
            click(page, scopeButtons[scope]);
            int expected = scope;
            waitFor(() -> stub.read(s -> s.users().get(1).visitScope) == expected);
        }
        // The last toast is the save confirmation.
        assertEquals("已保存", toast());
    }
}
