/*
 * The app's start here: Robolectric is the phone. It opens MainActivity as the launcher would,
 * runs the service it starts with the core, and prints what the app shows and does (notification,
 * overlay windows, speech, dialogs, logs) while a person feeds the core input. Media files play as
 * one-minute tracks, as the device's decoder has no stand-in. Run it with the README's start
 * command; it ends after -Dminutes (default 30) or with Ctrl-C.
 */
package vn.lanlarel.mini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Device device = new Device().launch();
        System.out.println("App mở: " + device.activity.get().getTitle());
        device.waitForCore();
        String key = LocalKey.read(device.app.getFilesDir());
        System.out.println("Lõi trả lời trên " + NodeService.API + ". Gửi sự kiện, ví dụ:\n  curl -H '"
                + LocalKey.HEADER + ": " + key + "' -d '{\"type\":\"comment\",\"user\":\"Lan\","
                + "\"text\":\"xin chào\"}' " + NodeService.API + "/api/feed");
        NotificationManager nm = device.app.getSystemService(NotificationManager.class);
        String shownNote = "", shownOverlay = "";
        int spoken = 0;
        Dialog dialog = null;
        long end = System.currentTimeMillis() + Long.getLong("minutes", 30) * 60000;
        while (System.currentTimeMillis() < end) {
            Device.tick();
            Notification n = shadowOf(nm).getNotification(7979);
            String note = n == null ? "(không có)" : n.extras.getString(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!note.equals(shownNote)) System.out.println("Thông báo: " + (shownNote = note));
            StringBuilder overlay = new StringBuilder();
            for (View v : device.overlays()) overlay.append(" [").append(texts(v)).append(']');
            if (!overlay.toString().equals(shownOverlay)) {
                System.out.println("Lớp nổi:" + (shownOverlay = overlay.toString()));
            }
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            List<String> said = tts == null ? List.of() : shadowOf(tts).getSpokenTextList();
            for (; spoken < said.size(); spoken++) System.out.println("Đọc (TTS): " + said.get(spoken));
            if (ShadowDialog.getLatestDialog() != dialog) {
                dialog = ShadowDialog.getLatestDialog();
                System.out.println("Hộp thoại: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        device.end();
    }

    /** The texts a view shows, or its kind when it shows none. */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) {
                    s.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return s.length() > 0 ? s.toString() : v.getClass().getSimpleName() + " ";
    }
}
