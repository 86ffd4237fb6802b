package fetch;

import android.net.Uri;

/**
 * A font a provider returned: its result code (0 ok, 1 not found, 2 unavailable, 3 malformed
 * query) and where to read it.
 */
public final class FetchedFont {

    public final int resultCode;
    public final Uri uri;

    public FetchedFont(int resultCode, Uri uri) {
        this.resultCode = resultCode;
        this.uri = uri;
    }
}
