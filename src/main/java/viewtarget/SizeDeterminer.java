package viewtarget;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Finds the usable size of a view (its size less padding) for callbacks. When the size is known
 * the callback hears at once; otherwise it waits, and a PreDrawListener on the view's
 * ViewTreeObserver reports to every waiting callback once both sides are known.
 */
public final class SizeDeterminer {
    public final View view;
    public final ArrayList<SizeReadyCallback> callbacks = new ArrayList<>();
    public PreDrawListener preDrawListener;

    public SizeDeterminer(View view) {
        this.view = view;
    }

    public void getSize(SizeReadyCallback callback) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = getDimension(view.getWidth(), params != null ? params.width : 0,
                view.getPaddingLeft() + view.getPaddingRight());
        int height = getDimension(view.getHeight(), params != null ? params.height : 0,
                view.getPaddingTop() + view.getPaddingBottom());
        if (width > 0 && height > 0) {
            callback.onSizeReady(width, height);
            return;
        }
        if (!callbacks.contains(callback)) callbacks.add(callback);
        if (preDrawListener == null) {
            ViewTreeObserver observer = view.getViewTreeObserver();
            preDrawListener = new PreDrawListener(this);
            observer.addOnPreDrawListener(preDrawListener);
        }
    }

    /**
     * The usable size on one side: a fixed layout-param size, else the laid-out size, each less
     * the padding; 0 while neither is known.
     */
    public int getDimension(int viewSize, int paramSize, int paddingSize) {
        if (paramSize > 0 && paramSize - paddingSize > 0) return paramSize - paddingSize;
        if (viewSize > 0 && !view.isLayoutRequested() && viewSize - paddingSize > 0) return viewSize - paddingSize;
        return 0;
    }
}
