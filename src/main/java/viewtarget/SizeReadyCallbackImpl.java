package viewtarget;

/** A size-ready callback that keeps the width and height it was given. */
public class SizeReadyCallbackImpl implements SizeReadyCallback {
    public int width;
    public int height;

    @Override
    public void onSizeReady(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
