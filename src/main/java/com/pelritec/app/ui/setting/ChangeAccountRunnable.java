/*
 * Runs one of two static ChangeAccountActivity methods, chosen by a mode fixed at construction,
 * and passes each the activity and the AtomicInteger this runnable holds.
 */
package com.pelritec.app.ui.setting;

import java.util.concurrent.atomic.AtomicInteger;

public final class ChangeAccountRunnable implements Runnable {
    public final int mode;

    public final AtomicInteger counter;

    public final ChangeAccountActivity activity;

    public ChangeAccountRunnable(ChangeAccountActivity activity, AtomicInteger counter, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.counter = counter;
    }

    @Override
    public final void run() {
        // Mode 0 calls runCountdownLoop; any other value calls updateCountdownText with the same
        // counter object.
        switch (mode) {
            case 0:
                ChangeAccountActivity.runCountdownLoop(activity, counter);
                break;
            default:
                ChangeAccountActivity.updateCountdownText(activity, counter);
                break;
        }
    }
}
