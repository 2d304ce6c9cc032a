package viewtarget;

/** Told the usable width and height of a view once both are known. */
public interface SizeReadyCallback {
    void onSizeReady(int width, int height);
}
