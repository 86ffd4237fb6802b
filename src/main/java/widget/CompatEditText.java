package widget;

import android.content.Context;
import android.widget.EditText;

/**
 * The app's edit text; its emoji support is a ChannelDispatcher built on it.
 */
public class CompatEditText extends EditText {

    public CompatEditText(Context context) {
        super(context);
    }
}
