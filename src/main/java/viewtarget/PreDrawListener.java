package viewtarget;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import viewtarget.SizeReadyCallbackImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    /**
     * Held weakly so a listener left registered on the view does not keep the size determiner
     * alive.
     */
    public final WeakReference<SizeDeterminer> target;

    public PreDrawListener(SizeDeterminer sizeDeterminer) {
        this.target = new WeakReference<>(sizeDeterminer);
    }

    @Override // android.view.ViewTreeObserver.OnPreDrawListener
    public final boolean onPreDraw() {
        if (Log.isLoggable("ViewTarget", 2)) {
            Log.v("ViewTarget", "OnGlobalLayoutListener called attachStateListener=" + this);
        }
        SizeDeterminer sizeDeterminer = this.target.get();
        if (sizeDeterminer != null) {
            ArrayList arrayList = sizeDeterminer.callbacks;
            View view = sizeDeterminer.view;
            if (!arrayList.isEmpty()) {
                int paddingLeft = view.getPaddingLeft() + view.getPaddingRight();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                int layoutWidth = layoutParams != null ? layoutParams.width : 0;
                // Layout width falls back to 0 when the view has no layout params. Horizontal
                // padding is passed so getDimension can account for it.
                int dimension = sizeDeterminer.getDimension(view.getWidth(), layoutWidth, paddingLeft);
                int paddingTop = view.getPaddingBottom() + view.getPaddingTop();
                ViewGroup.LayoutParams layoutParams2 = view.getLayoutParams();
                int layoutHeight = layoutParams2 != null ? layoutParams2.height : 0;
                int dimension2 = sizeDeterminer.getDimension(view.getHeight(), layoutHeight, paddingTop);
                // Dispatch only once both sides are positive or Integer.MIN_VALUE. Otherwise
                // nothing is cleared and a later pre-draw pass tries again.
                if ((dimension > 0 || dimension == Integer.MIN_VALUE) && (dimension2 > 0 || dimension2 == Integer.MIN_VALUE)) {
                    // Iterating a copy lets a callback add or remove callbacks without a
                    // concurrent modification error on the live list.
                    Iterator it = new ArrayList(arrayList).iterator();
                    while (it.hasNext()) {
                        ((SizeReadyCallbackImpl) ((SizeReadyCallback) it.next())).onSizeReady(dimension, dimension2);
                    }
                    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
                    // Removing from an observer that is no longer alive throws, so it is checked
                    // first.
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnPreDrawListener(sizeDeterminer.preDrawListener);
                    }
                    sizeDeterminer.preDrawListener = null;
                    arrayList.clear();
                }
            }
        }
        // Always true, so this listener never cancels the pending draw.
        return true;
    }
}
