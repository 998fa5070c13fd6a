package vn.lanlarel.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Device device;

    public JobsTest() throws Exception {
        device = new Device();
    }

    @After
    public void end() {
        device.end();
    }

    private static void track(String url, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private void comment(String text, String url) throws Exception {
        assertEquals(200, device.feed("{\"type\":\"comment\",\"user\":\"Lan\",\"text\":\"" + text
                + "\",\"url\":\"" + url + "\"}"));
    }

    private void command(String action) {
        device.service.get().onStartCommand(new Intent(action), 0, 2);
    }

    private String title() {
        return device.notification().extras.getString(Notification.EXTRA_TITLE);
    }

    /** The first view in the overlay windows that passes the test, waiting for it to show. */
    private View find(String what, Predicate<View> test) throws InterruptedException {
        View[] found = new View[1];
        device.waitFor(what, () -> (found[0] = find(device.overlays(), test)) != null);
        return found[0];
    }

    private static View find(List<View> views, Predicate<View> test) {
        for (View v : views) {
            if (test.test(v)) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View r = find(List.of(g.getChildAt(i)), test);
                    if (r != null) return r;
                }
            }
        }
        return null;
    }

    private static Predicate<View> text(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    private static int iconOf(View v) {
        return v instanceof ImageView && ((ImageView) v).getDrawable() != null
                ? shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void speechPlaysUrlOrSpeaksTextAndShowsItInNotification() throws Exception {
        track("/sdcard/chao.mp3", 3000);
        device.launch().waitForCore();
        comment("có tiếng", "/sdcard/chao.mp3");
        device.waitForNote("Đang đọc: Lan nói: có tiếng");
        device.waitForNote("Đang chờ câu đọc");
        comment("chỉ chữ", "");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        device.waitFor("speech", () -> shadowOf(tts).getSpokenTextList().contains("Lan nói: chỉ chữ"));
        assertEquals(List.of("Lan nói: chỉ chữ"), shadowOf(tts).getSpokenTextList());
        assertEquals(new Locale("vi", "VN"), shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void notificationSkipPauseResumeAndClearAct() throws Exception {
        track("/sdcard/dai.mp3", 60000);
        device.launch().waitForCore();
        comment("một", "/sdcard/dai.mp3");
        comment("hai", "/sdcard/dai.mp3");
        device.waitForNote("Đang đọc: Lan nói: một");
        command(NodeService.A_SKIP);
        device.waitForNote("Đang đọc: Lan nói: hai");

        // Pausing cuts the item; the core gives it again after resume.
        command(NodeService.A_PAUSE);
        device.waitForNote("Bấm Đọc tiếp để đọc lại");
        assertEquals("Vie Studio Mini · đang tạm dừng", title());
        comment("ba", "/sdcard/dai.mp3");
        command(NodeService.A_PAUSE);
        device.waitForNote("Đang đọc: Lan nói: hai");
        assertEquals("Vie Studio Mini · đang chạy", title());

        NodeService.post("/api/ctl", "{\"cmd\":\"clear\"}");
        device.waitForCore("/api/ov/wait?seq=0", "\"wait\":0");
        command(NodeService.A_SKIP);
        device.waitForNote("Đang chờ câu đọc");
    }

    @Test
    public void stopEndsServiceOverlayAndSession() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        device.launch().waitForCore();
        device.feed("{\"type\":\"join\",\"user\":\"Hà\"}");
        find("bubble", v -> iconOf(v) == R.mipmap.ic_launcher_round);
        assertTrue(device.files("vsm-data/buoi.json").exists());

        command(NodeService.A_STOP);
        device.waitFor("overlay gone", () -> device.overlays().isEmpty());
        assertFalse(device.files("vsm-data/buoi.json").exists());
        assertTrue(shadowOf(device.service.get()).isStoppedBySelf());
        assertNull(device.notification());
    }

    /** Launches the app and plays a 3 s song out; the player then holds the silent want. */
    private void playShortSong() throws Exception {
        track("/sdcard/bai1.mp3", 3000);
        device.launch().waitForCore();
        device.feed("{\"type\":\"song\",\"name\":\"Bài một\",\"url\":\"/sdcard/bai1.mp3\"}");
        device.waitForCore("/api/music/want?seq=-1", "\"url\":\"\"");
        Thread.sleep(1000);
    }

    @Test
    public void musicFollowsCoreAndReportsPosition() throws Exception {
        track("/sdcard/bai2.mp3", 60000);
        playShortSong();
        device.feed("{\"type\":\"song\",\"name\":\"Bài hai\",\"url\":\"/sdcard/bai2.mp3\"}");
        device.waitFor("position report", () -> String.valueOf(NodeService.get(
                "/api/music/want?seq=-1", 3000)).matches(".*bai2.*\"pos\":[1-9].*"));
    }

    @Test
    public void musicStaysOffAfterServiceStops() throws Exception {
        track("/sdcard/bai2.mp3", 3000);
        playShortSong();
        command(NodeService.A_STOP);
        // The player's last poll is still waiting; the song it brings back is not played out.
        device.feed("{\"type\":\"song\",\"name\":\"Bài hai\",\"url\":\"/sdcard/bai2.mp3\"}");
        for (int i = 0; i < 50; i++) Device.tick();
        assertTrue(NodeService.get("/api/music/want?seq=-1", 3000).contains("bai2"));
    }

    @Test
    public void overlayShowsBubbleSongAndGiftTierWithCachedImage() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        track("/sdcard/bai.mp3", 60000);
        File picture = device.files("hoa.png");
        Files.copy(getClass().getResourceAsStream("/hoa.png"), picture.toPath());
        device.launch().waitForCore();
        device.feed("{\"type\":\"song\",\"name\":\"Bài một\",\"url\":\"/sdcard/bai.mp3\"}");
        device.feed("{\"type\":\"gift\",\"user\":\"Minh\",\"gift\":\"Hoa\",\"count\":5,\"coins\":3000,"
                + "\"image\":\"" + picture + "\"}");
        device.feed("{\"type\":\"join\",\"user\":\"Hà\"}");

        find("bubble", v -> iconOf(v) == R.mipmap.ic_launcher_round);
        TextView song = (TextView) find("song label", text("Bài một"));
        assertEquals(R.drawable.ic_nhac,
                shadowOf(song.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        // 15000 coins in all: the top tier, with the cached picture beside the count.
        TextView count = (TextView) find("gift card", text("× 5"));
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 34,
                count.getResources().getDisplayMetrics()), count.getTextSize(), 0.01f);
        ViewGroup card = (ViewGroup) count.getParent();
        assertTrue(((ImageView) card.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
        assertEquals(1, device.files("vsm-data/anh-qua").list().length);

        TextView hello = (TextView) find("join toast", text("Chào Hà"));
        assertEquals(R.drawable.ic_chao, iconOf(((ViewGroup) hello.getParent()).getChildAt(0)));
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    private static void awake(View bubble) {
        if (bubble.getScaleX() < 1f) tap(bubble);
    }

    @Test
    public void bubbleTapSkipsDoubleTapOpensMenuAndHoldPauses() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        track("/sdcard/dai.mp3", 60000);
        device.launch().waitForCore();
        comment("một", "/sdcard/dai.mp3");
        device.waitForNote("Đang đọc: Lan nói: một");
        View bubble = find("bubble", v -> iconOf(v) == R.mipmap.ic_launcher_round).getRootView();
        device.waitFor("shrink", () -> bubble.getScaleX() < 1f);
        tap(bubble); // a shrunk bubble only wakes
        tap(bubble);
        device.waitForNote("Đang chờ câu đọc");

        awake(bubble);
        tap(bubble);
        tap(bubble);
        find("menu loaded", text("100%"));
        find("chip", text("Đọc bình luận")).performClick();
        device.waitForCore("/api/state", "\"on\":false");
        find("chip", text("Nhạc nền")).performClick();
        device.waitForCore("/api/music", "\"on\":false");

        awake(bubble);
        touch(bubble, MotionEvent.ACTION_DOWN);
        device.waitFor("pause", () -> title().endsWith("tạm dừng"));
        touch(bubble, MotionEvent.ACTION_UP);
    }

    @Test
    public void coreExitIsReportedAndRepeatedExitsStopRelaunching() throws Exception {
        device.launch().waitForCore();
        Device.killCore();
        device.waitFor("crash report", () -> CrashReport.collect(device.app).contains("Lõi dừng, mã 137"));
        device.end();

        device.app.getSharedPreferences("vsm-core", 0).edit()
                .putLong("t0", System.currentTimeMillis()).putInt("n", 3).commit();
        Device again = new Device().launch();
        assertTrue(CrashReport.collect(device.app).contains("Lõi dừng 3 lần trong 3 phút"));
        assertEquals(0, ProcessHandle.current().children().count());
        again.end();
    }

    @Test
    public void coreCallsCarryTheKeyAndAreRefusedWithout() throws Exception {
        device.launch().waitForCore();
        assertNotNull(NodeService.get("/api/state", 3000));
        assertTrue(device.files("vsm-data/cong.key").delete());
        assertNull(NodeService.get("/api/state", 3000));
    }

    @Test
    public void keepAlivePlaysSilenceUntilTurnedOff() throws Exception {
        GiuLuongAm keep = new GiuLuongAm();
        java.lang.reflect.Field track = GiuLuongAm.class.getDeclaredField("audioTrack");
        track.setAccessible(true);
        keep.bat();
        for (int i = 0; i < 50 && track.get(keep) == null; i++) Device.tick();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ((AudioTrack) track.get(keep)).getPlayState());
        keep.tat();
        assertNull(track.get(keep));
    }
}
