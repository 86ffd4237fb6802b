package dispatcher;

import android.content.Context;
import android.content.Intent;

/**
 * Hands push intents to the intent service over a bound connection, binding on first use.
 */
public final class BinderDispatcher {

    public final IntentServiceChannel channel;

    public BinderDispatcher(IntentServiceChannel channel) {
        this.channel = channel;
    }

    /**
     * The intent must name its service. action, when given, becomes the intent's action.
     */
    public void dispatch(String action, Intent intent) {
        if (action != null) {
            intent.setAction(action);
        }
        synchronized (channel) {
            if (channel.service != null) {
                channel.send(intent);
                return;
            }
            channel.pending.add(intent);
            if (!channel.binding) {
                channel.binding = true;
                Intent bind = new Intent().setComponent(intent.getComponent());
                if (!channel.context.bindService(bind, channel, Context.BIND_AUTO_CREATE)) {
                    channel.binding = false;
                    channel.pending.clear();
                    throw new IllegalStateException("cannot bind " + intent.getComponent());
                }
            }
        }
    }
}
