package com.pelritec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelritec.app.api.ApiClient;
import com.pelritec.app.api.TokenManager;
import com.pelritec.app.model.User;
import com.pelritec.app.ui.main.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.ApiStub;

/**
 * Every app test runs under Robolectric against the stand-in server. Retrofit hands its callbacks
 * to the main looper only when java.vm.name is "Dalvik", so that is set while the tests run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static ApiStub stub;
    private static String vmName;

    @BeforeClass
    public static void startStub() {
        vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        if (stub == null) {
            stub = new ApiStub();
            System.setProperty("pelritec.base_url", stub.start());
        }
    }

    @AfterClass
    public static void restoreVmName() {
        System.setProperty("java.vm.name", vmName);
    }

    @Before
    public void resetStub() {
        stub.reset();
    }

    /** Lets the answers still on their way reach this test's screens, not the next test's. */
    @After
    public void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
            quiet = stub.busy() ? 0 : quiet + 1;
        }
    }

    /** Opens the screen and closes it while the server still holds back its first answers. */
    protected void closeBeforeReply(Class<? extends Activity> screen, Intent intent) throws InterruptedException {
        stub.read(s -> Robolectric.buildActivity(screen, intent).setup().destroy());
        settle();
    }

    /** Logs in the way LoginActivity does: the server's answer kept by TokenManager. */
    protected static User login(String account, String password) throws Exception {
        User u = ApiClient.getService().login(account, password).execute().body().data;
        TokenManager.saveLoginInfo(u.token, u.userId, u.nickname, u.thumbnail);
        return u;
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that the activity started last, asserted to be of the given class, started. */
    protected static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return launch(screen, next);
    }

    /** The screen behind one of the Mine tab's entries, reached the way a user does. */
    protected static <T extends Activity> T fromMine(int entry, Class<T> screen) {
        MainActivity main = launch(MainActivity.class, null);
        click(main, R.id.nav_mine);
        click(main, entry);
        return follow(main, screen);
    }

    /** Pulls to refresh: runs the listener the screen registered on the layout. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** The view of MainActivity's tab fragment of the given class. */
    protected static View tabView(MainActivity main, Class<?> tab) {
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(tab::isInstance).findFirst().get().requireView();
    }

    /** Clicks the view of the given id, then lets the main looper run. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the latest toast is the given text. */
    protected static void waitForToast(String text) {
        waitFor(() -> text.equals(toast()));
    }

    /** The texts of all shown TextViews under the view. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
