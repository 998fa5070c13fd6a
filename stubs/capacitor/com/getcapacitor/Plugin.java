/*
 * Stand-in for Capacitor's Plugin (the web host is not served as a jar): only the context that
 * BridgeActivity hands the plugin it creates.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    Context context;

    public Context getContext() {
        return context;
    }
}
