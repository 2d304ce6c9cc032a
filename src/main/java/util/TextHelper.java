package util;

import android.widget.EditText;

public final class TextHelper {
    private TextHelper() {}

    /** The field's text without leading and trailing blanks. */
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /** head, body and tail joined, as a page is built around its content. */
    public static String wrap(String head, String body, String tail) {
        return head + body + tail;
    }
}
