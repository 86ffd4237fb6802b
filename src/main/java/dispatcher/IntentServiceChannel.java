package dispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The bound channel to the push intent service. Intents sent before the service is connected wait
 * in pending and go out, in order, once it is.
 */
public final class IntentServiceChannel implements ServiceConnection {

    public final Context context;
    public Messenger service;
    public boolean binding;
    public final List<Intent> pending = new ArrayList<>();

    public IntentServiceChannel(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        binding = false;
        if (binder == null) {
            return;
        }
        service = new Messenger(binder);
        for (Intent intent : pending) {
            send(intent);
        }
        pending.clear();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
        binding = false;
    }

    /**
     * Sends the intent as the obj of a Message; a dead service is dropped so the next intent binds
     * again.
     */
    public synchronized void send(Intent intent) {
        try {
            service.send(Message.obtain(null, 0, intent));
        } catch (RemoteException e) {
            Log.e("IntentServiceChannel", "push intent not delivered: " + e);
            service = null;
        }
    }
}
