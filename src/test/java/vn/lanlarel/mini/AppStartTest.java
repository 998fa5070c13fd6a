package vn.lanlarel.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

        Notification n = shadowOf(device.app.getSystemService(NotificationManager.class))
                .getNotification(7979);
        assertEquals("Vie Studio Mini · đang chạy",
                n.extras.getString(Notification.EXTRA_TITLE));
        device.waitForCore();
        assertEquals("Vie Studio Mini", device.app.getString(R.string.app_name));
    }
}
