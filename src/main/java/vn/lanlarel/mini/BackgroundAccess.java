/*
 * Checks whether the app is exempt from battery optimizations and, if not, opens a system screen
 * to ask for it. ask tries the per-package request first and falls back to the general
 * optimization settings list when that start throws; a second failure is ignored.
 */
package vn.lanlarel.mini;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

final class BackgroundAccess {

    private BackgroundAccess() {
    }

    static boolean ok(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // Gives false when the power service is unavailable.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    static void ask(Context c) {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + c.getPackageName()));
            // NEW_TASK lets this start from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            try {
                Intent l = new Intent(
                        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                l.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(l);
            } catch (Exception ignore) {
            }
        }
    }
}
