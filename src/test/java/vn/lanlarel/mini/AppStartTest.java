package vn.lanlarel.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Device device;

    public AppStartTest() throws Exception {
        device = new Device();
    }

    @After
    public void end() {
        device.end();
    }

    @Test
    public void launchStartsServiceAndCoreAndShowsEarlierCrash() throws Exception {
        CrashReport.save(device.app, "Lõi dừng, mã 3", "");
        device.launch();
        device.waitFor("crash dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Lõi dừng, mã 3"));
        assertEquals("Cho chạy nền", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.tick();
        assertEquals("", CrashReport.collect(device.app));

        Notification n = shadowOf(device.app.getSystemService(NotificationManager.class))
                .getNotification(7979);
        assertEquals("Vie Studio Mini · đang chạy",
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_vsm, n.getSmallIcon().getResId());
        device.waitForCore();
        assertEquals("Vie Studio Mini", device.app.getString(R.string.app_name));
        File stamp = device.files("vsm-data/ma-goi.txt");
        device.waitFor("package stamp", stamp::exists);
        assertEquals(ApkCode.sha256(new File(System.getProperty("resourceApk"))),
                Files.readAllLines(stamp.toPath()).get(1));
    }

    @Test
    public void reportJoinsJavaCrashWithCoreLogTail() throws Exception {
        Files.write(device.files(CrashReport.NODE_LOG).toPath(), "lỗi lõi cuối\n".getBytes("UTF-8"));
        assertEquals("", CrashReport.collect(device.app));
        CrashReport.saveJava(device.app, new Thread("vsm-thu"), new IllegalStateException("hỏng"));
        String report = CrashReport.collect(device.app);
        assertTrue(report.contains("Lỗi Java, luồng vsm-thu"));
        assertTrue(report.contains("IllegalStateException: hỏng"));
        assertTrue(report.endsWith("--- Nhật ký lỗi (đoạn cuối) ---\nlỗi lõi cuối"));
    }

    @Test
    public void pluginAnswersOverlayBatteryAndKeyCalls() throws Exception {
        BridgeActivity web = device.launch().activity.get();
        assertFalse(web.callPlugin("VsmNative", "overlayState").getBoolean("ok"));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(web.callPlugin("VsmNative", "overlayState").getBoolean("ok"));
        assertNotNull(web.callPlugin("VsmNative", "overlayAsk"));
        Intent ask = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals("package:vn.lanlarel.mini", ask.getDataString());

        assertFalse(web.callPlugin("VsmNative", "batteryState").getBoolean("ok"));
        web.callPlugin("VsmNative", "batteryAsk");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(device.app).getNextStartedActivity().getAction());
        shadowOf(device.app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("vn.lanlarel.mini", true);
        assertTrue(web.callPlugin("VsmNative", "batteryState").getBoolean("ok"));

        assertFalse(web.callPlugin("VsmNative", "installState").getBoolean("updated"));
        device.waitForCore();
        assertEquals(LocalKey.read(device.app.getFilesDir()),
                web.callPlugin("VsmNative", "localKey").getString("key"));
    }
}
