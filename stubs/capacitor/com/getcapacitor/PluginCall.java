/*
 * Stand-in for Capacitor's PluginCall: keeps what a plugin method resolved, for the host to read.
 */
package com.getcapacitor;

public class PluginCall {

    JSObject resolved;

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        resolved = data;
    }
}
