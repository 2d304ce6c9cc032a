/*
 * Fills LoginActivity's fields, clicks login and checks the field errors, the toasts, what
 * TokenManager keeps and where the screen goes. The taskRoot flag, set through the shadow, decides
 * which exit is checked. Over MainActivity the screen just finishes and starts nothing. As the
 * root of a task it starts MainActivity.
 */
package com.pelritec.app.ui.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.pelritec.app.AppTestBase;
import com.pelritec.app.R;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.ui.main.MainActivity;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

    /** Logs in from a LoginActivity opened over MainActivity, or on a cleared task (taskRoot). */
    private static LoginActivity fill(String account, String password, boolean taskRoot) {
        LoginActivity login = launch(LoginActivity.class, null);
        shadowOf(login).setIsTaskRoot(taskRoot);
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void emptyFieldsAreWarnedAndNothingIsSent() {
        // An account of only a space gets the account error, as an empty one would.
        LoginActivity login = fill(" ", "x", false);
        assertEquals("请输入账号", ((EditText) login.findViewById(R.id.et_account)).getError().toString());
        login = fill("alice@example.com", "", false);
        assertEquals("请输入密码", ((EditText) login.findViewById(R.id.et_password)).getError().toString());
        // After either error the button stays enabled and no login is stored.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertFalse(TokenManager.isLogin());
    }

    @Test
    public void wrongPasswordShowsTheRefusal() {
        LoginActivity login = fill("alice@example.com", "wrong", false);
        waitForToast("账号或密码错误");
        assertFalse(TokenManager.isLogin());
        // A refused login leaves the screen open for another try.
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginKeepsTheUserAndReturnsToMain() {
        LoginActivity login = fill("bob@example.com", "bob123", false);
        waitFor(login::isFinishing);
        assertTrue(TokenManager.isLogin());
        // The stored id and nickname are the ones in bob's server reply.
        assertEquals(2, TokenManager.getUserId());
        assertEquals("Bob", TokenManager.getNickname());
        // Opened over MainActivity, the screen only finishes and starts nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        // Opened on a cleared task (after a change of account): a new MainActivity comes up.
        LoginActivity root = fill("bob@example.com", "bob123", true);
        waitFor(root::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }
}
