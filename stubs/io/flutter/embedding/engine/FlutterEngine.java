// Stand-in for the Flutter engine class io.flutter.embedding.engine.FlutterEngine.
package io.flutter.embedding.engine;

import android.content.Context;

import engine.EngineMessenger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The engine: its messenger to the Dart side and its plugin registry.
 */
public class FlutterEngine {
    private final EngineMessenger dartExecutor = new EngineMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }

    /** The native side of the engine's messenger; its dart() side is where Dart handlers go. */
    public EngineMessenger getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin. */
    public void destroy() {
        plugins.removeAll();
    }

    /** The engine's plugins, one per plugin class, in the order they were added. */
    public static final class PluginRegistry {
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final LinkedHashMap<Class<?>, FlutterPlugin> plugins = new LinkedHashMap<>();

        PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        /** Attaches plugin. A second plugin of a class already added is ignored. */
        public void add(FlutterPlugin plugin) {
            if (plugins.containsKey(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
        }

        /** Detaches the plugin of pluginClass, if one was added. */
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = plugins.remove(pluginClass);
            if (plugin != null) {
                plugin.onDetachedFromEngine(binding);
            }
        }

        public void removeAll() {
            for (Class<?> pluginClass : new ArrayList<>(plugins.keySet())) {
                remove(pluginClass.asSubclass(FlutterPlugin.class));
            }
        }
    }
}
