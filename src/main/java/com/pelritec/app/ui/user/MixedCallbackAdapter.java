package com.pelritec.app.ui.user;

import android.content.ClipData;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.f;
import androidx.core.view.h1_2;
import androidx.core.widget.NestedScrollView;

import com.pelritec.app.ui.main.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;

import i0.a0_2;
import i0.s_2;

// One callback object shared by several listener interfaces; the kind selects the canvas operation.
public final class MixedCallbackAdapter implements l0.k_2, a0_2, CanvasCompat.CanvasOperation, NavigationBarView.OnItemSelectedListener {
    /**
     * The real type of target depends on which interface this instance is registered for. Each
     * callback casts it, so a mismatched target throws ClassCastException.
     */
    public final int kind;
    public final KeyEvent.Callback target;

    public MixedCallbackAdapter(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Passes content from the input method to the view held in target. On API 25 and later, when
     * bit 1 of flags is set, a failure of the guarded call is logged and false is returned without
     * inserting anything.
     */
    public boolean a(a0.k_2 contentInfo, int flags, Bundle opts) {
        androidx.appcompat.widget.a0_2 connection = (androidx.appcompat.widget.a0_2)this.target;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                ((k0.g_2)contentInfo.b).e();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable linkUri = (Parcelable)((k0.g_2)contentInfo.b).c();
            // opts is copied, or a new Bundle is made when it is null, so the caller's Bundle
            // never gets the extra.
            Bundle newOpts = opts == null ? new Bundle() : new Bundle(opts);
            newOpts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", linkUri);
            opts = newOpts;
        }
        ClipData clip = new ClipData(((k0.g_2)contentInfo.b).a(), new ClipData.Item(((k0.g_2)contentInfo.b).d()));
        androidx.core.view.e_2 builder;
        // API 31 and later use the platform-backed builder. Older releases fill the compat
        // builder's fields directly, with the same ClipData and value 2.
        if (sdkInt >= 31) {
            builder = new a0.k_2(clip, 2);
        } else {
            f compatBuilder = new f();
            builder = compatBuilder;
            compatBuilder.b = clip;
            compatBuilder.c = 2;
        }
        builder.m(((k0.g_2)contentInfo.b).f());
        builder.setExtras(opts);
        return h1_2.n(connection, builder.build()) == null;
    }

    @Override
    public void e(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        UserHomeActivity.handleScrollChange((UserHomeActivity)target, view, scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return MainActivity.handleNavItemSelected((MainActivity)target, item);
    }

    @Override
    public boolean perform(View view, s_2 event) {
        return BottomSheetDragHandleView.c((BottomSheetDragHandleView)target, view);
    }

    @Override
    public void run(Canvas canvas) {
        // Only kind 2 reaches MaskableFrameLayout. Every other kind, including the 0 that
        // UserHomeActivity passes, goes to NavigationView.
        switch (kind) {
            case 2: {
                MaskableFrameLayout.b((MaskableFrameLayout)target, canvas);
                return;
            }
            default: {
                NavigationView.a((NavigationView)target, canvas);
                return;
            }
        }
    }
}
