/*
 * Exposes native checks to the Capacitor web layer: whether the app is exempt from battery
 * optimisation, a way to ask for that exemption, whether this install is an update, and a key read
 * from app storage. Each method builds a JSObject and resolves the call, handing battery work to
 * BackgroundAccess and key reading to LocalKey.
 */
package vn.lanlarel.mini;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The JavaScript side reaches these methods through this registered name.
 */
@CapacitorPlugin(name = "VsmNative")
public class VsmNative extends Plugin {

    /** Có được whitelist pin chưa? */
    @PluginMethod
    public void batteryState(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", BackgroundAccess.ok(getContext()));
        call.resolve(r);
    }

    /** Xin whitelist pin. */
    @PluginMethod
    public void batteryAsk(PluginCall call) {
        BackgroundAccess.ask(getContext());
        // Resolves at once with no data, so the result of the request has to be read afterwards
        // through batteryState.
        call.resolve();
    }

    /**
     * App vừa được cập nhật (lastUpdateTime > firstInstallTime) hay cài mới?
     * Đo bằng PackageManager; lỗi thì coi như chưa cập nhật.
     */
    @PluginMethod
    public void installState(PluginCall call) {
        boolean updated = false;
        try {
            PackageInfo info =
                    getContext().getPackageManager()
                            .getPackageInfo(getContext().getPackageName(), 0);
            // A fresh install has both times equal, giving false; after an update lastUpdateTime
            // is later, giving true.
            updated = info.lastUpdateTime > info.firstInstallTime;
        } catch (Exception ignored) {}
        JSObject r = new JSObject();
        r.put("updated", updated);
        call.resolve(r);
    }

    /** Khoá cục bộ đọc từ thư mục files của app. */
    @PluginMethod
    public void localKey(PluginCall call) {
        JSObject r = new JSObject();
        r.put("key", LocalKey.read(getContext().getFilesDir()));
        call.resolve(r);
    }

    /** Có quyền overlay (hiển thị trên ứng dụng khác) chưa? */
    @PluginMethod
    public void overlayState(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", OverlayManager.allowed(getContext()));
        call.resolve(r);
    }

    /** Mở màn hình cấp quyền overlay cho app. */
    @PluginMethod
    public void overlayAsk(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}
