/*
 * One callback object that serves two listener interfaces, each forwarding the stored target to a
 * static handler. Scroll changes go to UserHomeActivity and bottom navigation selections go to
 * MainActivity.
 */
package com.pelritec.app.ui.user;

import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.core.widget.NestedScrollView;

import com.pelritec.app.ui.main.MainActivity;
import com.google.android.material.navigation.NavigationBarView;

// One callback object shared by two listener interfaces: UserHomeActivity's scroll and MainActivity's bottom bar.
public final class MixedCallbackAdapter implements NestedScrollView.OnScrollChangeListener, NavigationBarView.OnItemSelectedListener {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback, which both activities implement. Each callback casts it, so only
     * the matching activity can be used for each role.
     */
    public final KeyEvent.Callback target;

    public MixedCallbackAdapter(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        UserHomeActivity.handleScrollChange((UserHomeActivity)target, view, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The returned boolean goes back to NavigationBarView and decides whether the tapped item
        // is shown as selected.
        return MainActivity.handleNavItemSelected((MainActivity)target, item);
    }
}
