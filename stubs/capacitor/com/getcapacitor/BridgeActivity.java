/*
 * Stand-in for Capacitor's BridgeActivity, the web host: an Activity that creates each registered
 * plugin with itself as context, and lets the host side call a @PluginMethod by plugin and method
 * name, as the web layer would, returning what the call resolved (null if it did not resolve).
 */
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> type) {
        try {
            Plugin plugin = type.getDeclaredConstructor().newInstance();
            plugin.context = this;
            plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
    }

    public JSObject callPlugin(String pluginName, String methodName) throws Exception {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            throw new IllegalArgumentException("no plugin " + pluginName);
        }
        java.lang.reflect.Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException("not a plugin method: " + methodName);
        }
        PluginCall call = new PluginCall();
        method.invoke(plugin, call);
        return call.resolved;
    }
}
