package emoji;

import delegates.DelegateHolder;
import emojitext.EmojiWatcher;
import widget.CompatEditText;

/**
 * Emoji support of one edit text: helper holds the text watcher that keeps emoji processing on or
 * off for it.
 */
public final class EmojiEditHelper {

    public final DelegateHolder helper;

    public EmojiEditHelper(CompatEditText editText) {
        this.helper = new DelegateHolder(new EmojiWatcher(editText));
    }
}
