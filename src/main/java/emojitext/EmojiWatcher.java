package emojitext;

import android.text.Editable;
import android.text.Selection;
import android.widget.EditText;

/**
 * Emoji processing state of one edit text. Processing is on until it is turned off; initCallback
 * is the callback still registered with the EmojiRegistry, if any.
 */
public final class EmojiWatcher {

    public final EditText editText;
    public boolean enabled = true;
    public Runnable initCallback;

    public EmojiWatcher(EditText editText) {
        this.editText = editText;
    }

    /**
     * Once the emoji font is loaded (state 1) the text is drawn again and the selection is put back
     * where it was. Any other state leaves the text alone.
     */
    public static void updateSelection(EditText editText, int loadState) {
        if (loadState != 1 || editText == null) {
            return;
        }
        Editable text = editText.getEditableText();
        int start = Selection.getSelectionStart(text);
        int end = Selection.getSelectionEnd(text);
        editText.invalidate();
        if (start >= 0 && end >= 0) {
            Selection.setSelection(text, start, end);
        } else if (start >= 0) {
            Selection.setSelection(text, start);
        } else if (end >= 0) {
            Selection.setSelection(text, end);
        }
    }
}
