/*
 * The app's start: the Capacitor host activity, which registers the native plugin, starts the
 * background service and shows a crash report left by an earlier run.
 */
package vn.lanlarel.mini;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VsmNative.class);
        super.onCreate(savedInstanceState);
        NodeService.start(this);
        CrashReport.showIfAny(this);
    }
}
