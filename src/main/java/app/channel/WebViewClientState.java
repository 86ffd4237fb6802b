package app.channel;

/**
 * The pigeon side of one WebViewClient: the registrar its callbacks are sent through.
 */
public final class WebViewClientState {
    public final InstanceManagerApi registrar;

    public WebViewClientState(InstanceManagerApi registrar) {
        this.registrar = registrar;
    }
}
