/*
 * Waits for a view's size on each pre-draw pass and hands it to the callbacks queued on a
 * SizeDeterminer. Once getDimension yields a usable width and height, it notifies a copy of the
 * callback list, unregisters itself and clears the list. Otherwise it keeps listening.
 */
package viewtarget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Held weakly so the registration does not keep the determiner alive; once the determiner is
     * collected, onPreDraw does nothing.
     */
    public final WeakReference<SizeDeterminer> target;

    public PreDrawListener(SizeDeterminer sizeDeterminer) {
        this.target = new WeakReference<>(sizeDeterminer);
    }

    @Override
    public final boolean onPreDraw() {
        if (Log.isLoggable("ViewTarget", Log.VERBOSE)) {
            Log.v("ViewTarget", "OnGlobalLayoutListener called attachStateListener=" + this);
        }
        SizeDeterminer sizeDeterminer = this.target.get();
        if (sizeDeterminer != null) {
            ArrayList<SizeReadyCallback> callbacks = sizeDeterminer.callbacks;
            View view = sizeDeterminer.view;
            if (!callbacks.isEmpty()) {
                int horizontalPadding = view.getPaddingLeft() + view.getPaddingRight();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                int layoutWidth = layoutParams != null ? layoutParams.width : 0;
                int width = sizeDeterminer.getDimension(view.getWidth(), layoutWidth, horizontalPadding);
                int verticalPadding = view.getPaddingBottom() + view.getPaddingTop();
                int layoutHeight = layoutParams != null ? layoutParams.height : 0;
                int height = sizeDeterminer.getDimension(view.getHeight(), layoutHeight, verticalPadding);
                // A dimension counts as ready when it is positive or exactly Integer.MIN_VALUE;
                // zero or any other negative leaves the callbacks waiting for a later pass.
                if ((width > 0 || width == Integer.MIN_VALUE) && (height > 0 || height == Integer.MIN_VALUE)) {
                    // Iterating over a copy keeps a callback that changes the list from breaking
                    // this loop.
                    Iterator<SizeReadyCallback> it = new ArrayList<>(callbacks).iterator();
                    while (it.hasNext()) {
                        it.next().onSizeReady(width, height);
                    }
                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                    // removeOnPreDrawListener throws on an observer that is no longer alive, which
                    // is why it is checked first.
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnPreDrawListener(sizeDeterminer.preDrawListener);
                    }
                    sizeDeterminer.preDrawListener = null;
                    callbacks.clear();
                }
            }
        }
        // Returning true lets the current draw proceed whether or not the size was ready.
        return true;
    }
}
