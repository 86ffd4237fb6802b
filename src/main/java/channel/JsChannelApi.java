package channel;

import app.channel.InstanceManagerApi;

/**
 * The pigeon side of JavaScript channels: the registrar their messages are sent through.
 */
public final class JsChannelApi {
    public final InstanceManagerApi registrar;

    public JsChannelApi(InstanceManagerApi registrar) {
        this.registrar = registrar;
    }
}
