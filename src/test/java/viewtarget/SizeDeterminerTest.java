/*
 * Tests that a size request made before a view is laid out waits for a pre-draw pass. It checks
 * that the waiting callback is answered once with the view's size less padding, and that a request
 * made later is answered at once.
 */
package viewtarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import com.pelritec.app.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SizeDeterminerTest extends AppTestBase {

    /**
     * The subclass counts calls on top of the width and height the parent records, so the test can
     * spot a repeated answer.
     */
    static class Counting extends SizeReadyCallbackImpl {
        int calls;

        @Override
        public void onSizeReady(int width, int height) {
            super.onSizeReady(width, height);
            calls++;
        }
    }

    @Test
    public void reportsTheSizeLessPaddingOnceTheViewIsLaidOut() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setPadding(5, 6, 7, 8);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SizeDeterminer determiner = new SizeDeterminer(view);
        Counting waiting = new Counting();
        determiner.getSize(waiting);
        // The view has not been measured yet, so the request must wait.
        assertEquals(0, waiting.calls);

        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 80);
        view.getViewTreeObserver().dispatchOnPreDraw();
        // The second pre-draw must not answer again, as the assertion of one call shows.
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(1, waiting.calls);
        // 100 minus left 5 and right 7 gives 88; 80 minus top 6 and bottom 8 gives 66.
        assertEquals(88, waiting.width);
        assertEquals(66, waiting.height);
        // After answering, the pre-draw listener field is cleared.
        assertNull(determiner.preDrawListener);

        Counting late = new Counting();
        determiner.getSize(late);
        // The size is already known, so the late request is answered inside getSize.
        assertEquals(1, late.calls);
        assertEquals(88, late.width);
    }
}
