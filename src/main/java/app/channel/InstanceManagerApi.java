package app.channel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * The pigeon registrar of the webview glue: the messenger its messages cross, the instance
 * manager that names native objects for Dart, and the codec that writes those objects.
 */
public final class InstanceManagerApi {
    public final BinaryMessenger messenger;
    public final InstanceManager instanceManager;

    public InstanceManagerApi(BinaryMessenger messenger) {
        this.messenger = messenger;
        this.instanceManager = new InstanceManager(this);
    }

    public MessageCodec<Object> codec() {
        return new InstanceCodec(instanceManager);
    }

    /**
     * The standard codec, plus type 128: a native object written as its identifier. An object
     * the manager does not know yet is added to it first. Reading type 128 gives the object back.
     */
    public static final class InstanceCodec extends StandardMessageCodec {
        public final InstanceManager manager;

        public InstanceCodec(InstanceManager manager) {
            this.manager = manager;
        }

        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value == null || value instanceof Boolean || value instanceof Number || value instanceof CharSequence
                    || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                    || value instanceof float[] || value instanceof double[] || value instanceof List
                    || value instanceof Map) {
                super.writeValue(stream, value);
                return;
            }
            Long identifier = manager.identifiers.get(value);
            if (identifier == null) {
                identifier = manager.addHostCreatedInstance(value);
            } else {
                // Dart now holds the object, so it stays alive until Dart releases it.
                manager.strongInstances.put(identifier, value);
            }
            stream.write(128);
            super.writeValue(stream, identifier);
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            if ((type & 0xff) == 128) {
                Object identifier = readValue(buffer);
                return manager.getInstance(((Number) identifier).longValue());
            }
            return super.readValueOfType(type, buffer);
        }
    }
}
