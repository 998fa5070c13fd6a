/*
 * Runs as a foreground media-playback service that starts an embedded Node core once per process,
 * then drives speech and controls for it over HTTP on the loopback address. Two worker threads
 * long-poll the core. playLoop takes the next item, plays it from a URL with MediaPlayer, and
 * falls back to the device TextToSpeech. ctlLoop receives commands and the paused state, and cuts
 * the current item when told to. The shared fields currentId, cancelledId, player and playing let
 * either thread, or a notification button, stop whatever is sounding by releasing the latch the
 * play thread waits on. A start counter in SharedPreferences stops relaunching a core that keeps
 * dying, and stopAll or the core exiting ends the whole process.
 */
package vn.lanlarel.mini;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start it through start(Context): onCreate calls startForeground straight away, which a
 * startForegroundService launch requires.
 */
public class NodeService extends Service {

    private static final String CH = "vsm-chay-nen";
    private static final int NID = 7979;
    static final String API = "http://127.0.0.1:7979";
    static final String A_SKIP = "vn.lanlarel.mini.SKIP";
    static final String A_PAUSE = "vn.lanlarel.mini.PAUSE";
    static final String A_STOP = "vn.lanlarel.mini.STOP";
    static final String CHU_TAT_HAN = "Rời app (về màn hình chính, sang TikTok) thì Mini vẫn chạy để đọc quà."
            + " Muốn tắt hẳn, vuốt app khỏi danh sách ứng dụng gần đây hoặc bấm Tắt ở thông báo.";
    /**
     * Set at the top of onCreate and read by the static get and post helpers on other threads;
     * before any instance is created it is null when passed to LocalKey.open.
     */
    private static volatile File filesDir;

    private static volatile boolean nodeStarted; // lõi chỉ khởi động 1 lần/tiến trình

    private volatile boolean running = true;  // vòng âm thanh
    private volatile boolean paused = false;
    /**
     * Holds a player only while playUrl has a prepared one, so stopCurrent on another thread can
     * stop it.
     */
    private volatile MediaPlayer player;
    /**
     * This is the latch the play thread is waiting on, from playUrl or speakTts; stopCurrent
     * counts it down to end that wait early, and it is null between items.
     */
    private volatile CountDownLatch playing;
    /**
     * Lets only the first of a Tắt press and a task swipe run the shutdown in stopAll.
     */
    private final java.util.concurrent.atomic.AtomicBoolean dangTat =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    private final MusicPlayer music = new MusicPlayer();
    private final GiuLuongAm luongAm = new GiuLuongAm();
    private android.speech.tts.TextToSpeech tts;
    private volatile boolean ttsReady = false;
    /**
     * This is empty when idle; notifyNow picks the notification wording from it.
     */
    private String nowText = "";
    /**
     * This is empty between items; stopCurrent copies it into cancelledId, and cancelled()
     * compares the two.
     */
    private volatile String currentId = "";
    private volatile String cancelledId = "";
    private OverlayManager overlay;
    private volatile boolean coreOk = false;  // đã kết nối lõi lần nào chưa

    // Vòng lặp chống treo: lõi chết quá 3 lần trong 3 phút -> dừng, không tự dựng lại nữa.
    private static final int LOOP_MAX = 3;
    private static final long LOOP_WINDOW = 3 * 60 * 1000L;

    @Override public void onCreate() {
        super.onCreate();
        // Must come first, because the worker threads started below call get and post, which need
        // this directory.
        filesDir = getFilesDir();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when absent, so later onCreate calls skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch =
                    new NotificationChannel(CH, "Vie Studio Mini đang chạy",
                            NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        Notification n = build("Đang chuẩn bị…");
        // The three-argument startForeground with a service type exists from API 29; older levels
        // use the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NID, n);
        }

        // ttsReady turns true only on a successful init; speakTts waits briefly for it and skips
        // speech if it never arrives.
        tts = new android.speech.tts.TextToSpeech(this, s -> {
            if (s == android.speech.tts.TextToSpeech.SUCCESS) {
                tts.setLanguage(new java.util.Locale("vi", "VN"));
                ttsReady = true;
            }
        });

        // The poll threads may start before the core answers; they retry every 1.5 s until it
        // does.
        startNodeOnce();
        writeApkCode();
        new Thread(this::playLoop, "vsm-play").start();
        new Thread(this::ctlLoop,  "vsm-ctl").start();
        music.start();
        luongAm.bat();
        overlay = new OverlayManager(this);
        overlay.start();
    }

    @Override public int onStartCommand(Intent i, int f, int s) {
        // Null intents come from a START_STICKY restart and fall through every branch.
        String a = i != null ? i.getAction() : null;
        if (A_SKIP.equals(a)) {
            // The id is captured before stopCurrent, so the skip sent to the core names the item
            // that was playing even if the play thread clears currentId meanwhile.
            String c = currentId;
            stopCurrent();
            post("/api/ctl", "{\"cmd\":\"skip\",\"id\":" + JSONObject.quote(c) + "}");
        } else if (A_PAUSE.equals(a)) {
            // The toggle is chosen from the local paused flag, which changes only when ctlLoop
            // hears the new state back from the core.
            post("/api/ctl", paused ? "{\"cmd\":\"resume\"}" : "{\"cmd\":\"pause\"}");
        } else if (A_STOP.equals(a)) {
            stopAll("bấm Tắt ở thông báo");
        }
        return START_STICKY; // hệ thống dựng lại dịch vụ nếu bị đuổi
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        // The loops notice this on their next check; a thread parked in a long poll may first wait
        // out its 30 s read timeout.
        running = false;
        stopCurrent();
        music.stop();
        luongAm.tat();
        if (overlay != null) overlay.stop();
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    // Vuốt app khỏi danh sách gần đây -> tắt hẳn.
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopAll("vuốt khỏi danh sách ứng dụng gần đây");
    }

    // Một đường duy nhất tắt hẳn, dùng cho cả nút Tắt lẫn vuốt app. Dùng cờ để không
    // chạy hai lần.
    private void stopAll(String ly) {
        if (!dangTat.compareAndSet(false, true)) return;

        Log.i(TAG, "tắt hẳn: " + ly);
        running = false;

        stopCurrent();
        music.stop();
        luongAm.tat();
        if (overlay != null) overlay.stop();
        closeUi();

        // Bỏ file buổi.
        new File(getFilesDir(), "vsm-data/buoi.json").delete();

        // killProcess comes last, after the notification is removed and the service stopped; it
        // also ends the thread blocked in startNode.
        stopForeground(true);
        stopSelf();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Đóng luôn các cửa sổ giao diện của app.
    private void closeUi() {
        try {
            android.app.ActivityManager am = getSystemService(android.app.ActivityManager.class);
            // Every task of this app is finished and removed, not only the one in front.
            for (android.app.ActivityManager.AppTask t : am.getAppTasks()) {
                t.finishAndRemoveTask();
            }
        } catch (Exception ignored) {
            // không tắt được giao diện thì thôi, dịch vụ vẫn xử lý việc tắt ở trên
        }
    }

    private void startNodeOnce() {
        // The class lock and static flag make this run once per process, even if the service
        // instance is recreated while the process survives.
        synchronized (NodeService.class) {
            if (nodeStarted) return;
            nodeStarted = true;
        }
        // Vòng lặp chống treo: ghi giờ đếm trước, lõi chết quá 3 lần trong 3 phút thì không chạy lại nữa.
        android.content.SharedPreferences sp =
                getSharedPreferences("vsm-core", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long t0 = sp.getLong("t0", 0);
        int n = sp.getInt("n", 0);
        // The window runs from the first start, not sliding. Example: with starts at 0 s, 40 s, 90
        // s and 150 s, n goes 1, 2, 3, 4 and the fourth is refused. A start more than 3 min after
        // t0 resets it to a new t0 with n = 1.
        if (now - t0 > LOOP_WINDOW) { t0 = now; n = 0; }
        n++;
        sp.edit().putLong("t0", t0).putInt("n", n).commit(); // commit: ghi xong mới chạy, lỡ sập thì con số đã lưu

        // markCoreOk resets only n, so a core that answered once counts from zero again inside the
        // same window.
        if (n > LOOP_MAX) {
            CrashReport.save(this,
                    "Lõi dừng " + (n - 1) + " lần trong 3 phút, tạm không chạy lại", "");
            running = false;
            stopForeground(true);
            stopSelf();
            return;
        }

        final File proj = new File(getFilesDir(), "nodejs-project");
        final File data = new File(getFilesDir(), "vsm-data");
        final String log = new File(getFilesDir(), "node-out.log").getAbsolutePath();
        final String heap = "--max-old-space-size=" + heapMb();
        // Native startNode blocks for the core's whole life, so it gets its own thread with a 16L
        // << 20 = 16,777,216 byte stack.
        new Thread(null, () -> {
            int code = -1;
            try {
                System.loadLibrary("vienode");
                // The project files are refreshed before each launch only when the package
                // changed.
                copyProjectIfNew(proj);
                code = startNode(new String[]{"node",
                        new File(proj, "boot.cjs").getAbsolutePath(),
                        new File(proj, "main.mjs").getAbsolutePath(),
                        data.getAbsolutePath()}, log);
            } catch (Throwable t) {
                CrashReport.saveJava(this, Thread.currentThread(), t);
                code = -1;
            }
            // startNode() trả về = V8 đã dừng
            CrashReport.save(this, "Lõi dừng, mã " + code, "");
            // Reaching here means the core exited or failed to load. Killing the process clears
            // nodeStarted, and the stored count decides whether a later start may run the core
            // again.
            running = false;
            stopForeground(true);
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "vsm-node", 16L << 20).start();
    }

    // Tính mã kiểm gói và ghi ra file, trong một luồng riêng.
    private void writeApkCode() {
        new Thread(() -> {
            try {
                android.content.pm.PackageInfo pi = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                // Takes the installed package file, an output under vsm-data and lastUpdateTime;
                // failures are only logged and do not affect the rest of the service.
                ApkCode.write(new File(getApplicationInfo().sourceDir),
                        new File(getFilesDir(), "vsm-data/ma-goi.txt"),
                        String.valueOf(pi.lastUpdateTime));
            } catch (Exception e) {
                Log.w(TAG, "không tính được mã kiểm gói", e);
            }
        }, "vsm-ma-goi").start();
    }

    // Cấp heap (MB) theo RAM máy, tối đa 320 MB.
    private int heapMb() {
        long ram;
        try {
            android.app.ActivityManager.MemoryInfo mi =
                    new android.app.ActivityManager.MemoryInfo();
            getSystemService(android.app.ActivityManager.class).getMemoryInfo(mi);
            // totalMem is in bytes, so shifting right by 20 divides by 1,048,576. For example,
            // 4,294,967,296 bytes becomes 4096 MB, falls in the middle band and returns 224.
            ram = mi.totalMem >> 20; // MB
        } catch (Exception e) {
            // 192 MB is used when memory info cannot be read.
            return 192;
        }
        if (ram < 3072) return 160;   // dưới 3 GB
        if (ram < 6144) return 224;   // 3–6 GB
        return 320;                   // 6 GB trở lên
    }

    // Lõi trả lời được thì đặt lại bộ đếm chống treo. Chỉ ghi một lần, không động
    // đĩa mỗi lần gọi.
    private void markCoreOk() {
        // coreOk is per service instance, so the reset is written once per instance, the first
        // time playLoop gets any answer.
        if (coreOk) return;
        coreOk = true;
        // apply writes asynchronously; if this write is lost, the count is simply higher at the
        // next start.
        getSharedPreferences("vsm-core", MODE_PRIVATE)
                .edit().putInt("n", 0).apply();
    }

    private void copyProjectIfNew(File dest) throws Exception {
        // Chỉ chép lại dự án khi gói được cập nhật (so lastUpdateTime với file .ban).
        android.content.pm.PackageManager pm = getPackageManager();
        android.content.pm.PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
        File mark = new File(dest, ".ban");
        String ban = String.valueOf(pi.lastUpdateTime);
        // read returns an empty string on failure, which never equals a timestamp, so an
        // unreadable mark forces a full copy.
        if (mark.exists() && ban.equals(read(mark))) return;

        AssetManager am = getAssets();
        dest.mkdirs();
        // Only the top level of the asset folder is listed; each name is opened as a file and
        // overwrites any existing copy.
        for (String name : am.list("nodejs-project")) {
            try (InputStream in = am.open("nodejs-project/" + name);
                 OutputStream out = new FileOutputStream(new File(dest, name))) {
                byte[] buf = new byte[65536];
                int len;
                while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            }
        }
        // The mark is written after all the files, so a copy cut short leaves the old mark or none
        // and is redone on the next launch.
        try (OutputStream out = new FileOutputStream(mark)) {
            out.write(ban.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void playLoop() {
        while (running) {
            // This is a long poll: the core may hold the request up to the 30 s read timeout.
            String body = get("/api/speak/next", 30000);
            if (body == null) {           // lõi bận/đang khởi động
                sleep(1500);
                continue;
            }
            markCoreOk();                 // lõi trả lời được: không phải vòng chết
            if (body.isEmpty()) continue; // hết thời gian chờ, hỏi tiếp
            try {
                JSONObject s = new JSONObject(body);
                String id = s.optString("id"), text = s.optString("text");
                String url = s.optString("url");
                // Volume and rate arrive as percentages and are clamped: vol 150 becomes 1.0, rate
                // 30 becomes 0.3 and then 0.5, and rate 250 becomes 2.0.
                float vol = Math.max(0f, Math.min(1f, s.optInt("vol", 100) / 100f));
                float rate = Math.max(0.5f, Math.min(2f, s.optInt("rate", 100) / 100f));
                // Set before the start report, so a skip or control command arriving now can
                // already match this item.
                currentId = id;
                // Báo lõi câu bắt đầu đọc, ở đây chứ không qua callback onStart của TTS.
                JSONObject st = new JSONObject();
                st.put("state", "start");
                st.put("id", id);
                st.put("text", text);
                st.put("kind", s.optString("kind"));
                post("/api/speak/now", st.toString());
                nowText = text; notifyNow();

                boolean ok = false;
                // A cut that lands while the start report is being sent skips both the URL and the
                // TTS attempt.
                if (!url.isEmpty() && !cancelled()) {
                    ok = playUrl(url, vol, rate);
                }
                // ok is true when playUrl completed, was cut before starting, or hit its 60 s
                // limit; only an error or exception leads to TTS.
                if (!ok && !cancelled()) {
                    // Không có/không phát được âm thật -> TTS máy
                    speakTts(text, vol, rate);
                }
                // Cleared before the end report, so later stop commands no longer match this item.
                currentId = "";
                post("/api/speak/now", "{\"state\":\"end\",\"id\":"
                        + JSONObject.quote(id) + "}");
                nowText = ""; notifyNow();
                sleep(350); // nghỉ giữa hai câu
            } catch (Exception e) {
                Log.w(TAG, "đọc lỗi", e);
            }
        }
    }

    private boolean playUrl(String url, float vol, float rate) {
        // The latch is released by completion, error or stopCurrent; ok is an array so the error
        // lambda can clear it.
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] ok = {true};
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            mp.setDataSource(url);
            mp.setOnCompletionListener(p -> latch.countDown());
            // Returning true marks the error handled, so the completion listener is not called as
            // well.
            mp.setOnErrorListener((p, a, b) -> { ok[0] = false; latch.countDown(); return true; });
            // prepare is synchronous, so a remote URL is fetched on the play thread before
            // anything sounds.
            mp.prepare();
            mp.setVolume(vol, vol);
            // These are published only after prepare; a cut during prepare is caught by the
            // cancelled check just below.
            player = mp;
            playing = latch;
            if (cancelled()) return true; // đã bị cắt trước khi kịp phát
            // Vào bằng dốc 40ms cho êm, tránh tiếng phụt lúc bắt đầu
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    android.media.VolumeShaper sh = mp.createVolumeShaper(
                            new android.media.VolumeShaper.Configuration.Builder()
                                    .setDuration(40)
                                    .setCurve(new float[]{0f, 1f}, new float[]{0f, 1f})
                                    .setInterpolatorType(
                                            android.media.VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                                    .build());
                    sh.apply(android.media.VolumeShaper.Operation.PLAY);
                } catch (Throwable ignored) { } // máy không hỗ trợ thì cứ phát như cũ
            }
            mp.start();
            // Speed changes only when it differs from 1 by more than 0.01, which leaves
            // normal-rate items untouched.
            if (Math.abs(rate - 1f) > 0.01f) {
                try { mp.setPlaybackParams(new android.media.PlaybackParams().setSpeed(rate).setPitch(1f)); }
                catch (Exception ignored) { }
            }
            // Waits at most 60 s; a longer clip is then cut off by the release in finally.
            latch.await(60, TimeUnit.SECONDS);
            return ok[0];
        } catch (Exception e) {
            return false;
        } finally {
            // The fields are cleared before release, so later stopCurrent calls find nothing to
            // stop.
            player = null; playing = null;
            try { mp.release(); } catch (Exception ignored) { }
        }
    }

    private void speakTts(String text, float vol, float rate) {
        // Waits up to 20 × 150 ms = 3 s for the engine to initialise.
        for (int i = 0; i < 20 && !ttsReady; i++) sleep(150);
        if (!ttsReady || text.isEmpty()) return;
        final CountDownLatch latch = new CountDownLatch(1);
        // The listener is replaced on every call; each callback releases the latch, so the wait
        // ends when the engine finishes, fails or is stopped.
        tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
            @Override public void onStart(String id) { } // tiến độ báo ở playLoop
            @Override public void onDone(String id) { latch.countDown(); }
            @Override public void onError(String id) { latch.countDown(); }
            @Override public void onStop(String id, boolean i) { latch.countDown(); }
        });
        tts.setSpeechRate(rate);
        Bundle a = new Bundle();
        a.putFloat(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_VOLUME, vol);
        playing = latch;
        // A cut while the engine was starting found no latch to release; the item is dropped here.
        if (cancelled()) { playing = null; return; }
        // QUEUE_FLUSH drops anything still queued in the engine; the fixed utterance id means the
        // listener does not tell calls apart.
        tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, a, "vsm");
        try { latch.await(60, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
        playing = null;
    }

    /**
     * An empty currentId never counts as cancelled, so a stop between items does not block the
     * next one.
     */
    private boolean cancelled() { return !currentId.isEmpty() && currentId.equals(cancelledId); }

    private void stopCurrent() {
        // Marks the item as cut before stopping, so the play thread's checks see it even if
        // nothing was sounding yet; both the player and TTS are stopped, whichever is in use.
        cancelledId = currentId;
        MediaPlayer mp = player;
        if (mp != null) { try { mp.stop(); } catch (Exception ignored) { } }
        if (tts != null) { try { tts.stop(); } catch (Exception ignored) { } }
        CountDownLatch l = playing;
        if (l != null) l.countDown();
    }

    private void ctlLoop() {
        // seq is sent with each wait and taken from the core's last reply; a reply without seq
        // keeps the old value.
        long seq = -1;
        while (running) {
            String body = get("/api/ctl/wait?seq=" + seq, 30000);
            if (body == null) { sleep(1500); continue; }
            if (body.isEmpty()) continue;
            try {
                JSONObject o = new JSONObject(body);
                // The reported state is read before the commands so a pause in the same reply can
                // use it; if the field is absent, the local value stands.
                boolean st = o.optBoolean("paused", paused);
                JSONArray cmds = o.optJSONArray("cmds");
                for (int i = 0; cmds != null && i < cmds.length(); i++) {
                    JSONObject c = cmds.getJSONObject(i);
                    String cmd = c.optString("cmd"), id = c.optString("id");
                    // pause chỉ cắt câu khi lõi báo đang tạm dừng.
                    if ((!"pause".equals(cmd) || st) && CtlRules.stops(cmd, id, currentId)) {
                        stopCurrent();
                    }
                }
                seq = o.optLong("seq", seq);
                // The notification is rebuilt only when the state flips.
                if (st != paused) { paused = st; notifyNow(); }
            } catch (Exception e) { Log.w(TAG, "đọc lệnh lỗi", e); sleep(1500); }
        }
    }

    private static final String TAG = "VSM";

    static String get(String path, int readMs) {
        HttpURLConnection c = null;
        try {
            c = LocalKey.open(API + path, filesDir);
            c.setConnectTimeout(3000);
            c.setReadTimeout(readMs);
            int code = c.getResponseCode();
            // Callers rely on three outcomes: an empty string for 204, null for any other status
            // or failure, and the body otherwise.
            if (code == HttpURLConnection.HTTP_NO_CONTENT) return "";       // hết thời gian chờ phía lõi
            if (code != HttpURLConnection.HTTP_OK) return null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    c.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = r.readLine()) != null) sb.append(ln);
                return sb.toString();
            }
        } catch (Exception e) {
            return null; // lõi chưa dậy/đã tắt
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static void post(String path, String json) {
        // Each call runs on a new thread and errors are swallowed, so separate calls are not
        // ordered with respect to each other.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = LocalKey.open(API + path, filesDir);
                c.setConnectTimeout(3000);
                c.setReadTimeout(5000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code completes the request and waits for the core to
                // answer.
                c.getResponseCode();
            } catch (Exception ignored) { } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    private PendingIntent act(String action) {
        Intent i = new Intent(this, NodeService.class).setAction(action);
        // The request code is derived from the action string.
        return PendingIntent.getService(this, action.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification build(String text) {
        // Bấm vào thông báo -> mở lại app
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The title and the middle button label follow paused, so a change to paused needs
        // notifyNow to rebuild the notification.
        return new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_stat_vsm)
                .setContentTitle(paused ? "Vie Studio Mini · đang tạm dừng"
                        : "Vie Studio Mini · đang chạy")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text + "\n" + CHU_TAT_HAN))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(pi)
                .addAction(0, "Bỏ qua", act(A_SKIP))
                .addAction(0, paused ? "Đọc tiếp" : "Tạm dừng", act(A_PAUSE))
                .addAction(0, "Tắt", act(A_STOP))
                .build();
    }

    private synchronized void notifyNow() {
        // While an item plays, its text is shown; when idle, the wording depends on paused.
        String text = nowText.isEmpty()
                ? (paused ? "Bấm Đọc tiếp để đọc lại" : "Đang chờ câu đọc")
                : "Đang đọc: " + nowText;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Posting under NID again replaces the foreground notification instead of adding a new
        // one.
        nm.notify(NID, build(text));
    }

    private static String read(File f) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            // Reads only the first line, which matches the single timestamp that copyProjectIfNew
            // writes.
            return r.readLine();
        } catch (Exception e) {
            return "";
        }
    }

    private static void sleep(long ms) {
        // Interrupts are swallowed, so an interrupt cannot wake the loops early.
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    static void start(Context c) {
        Intent i = new Intent(c, NodeService.class);
        // From API 26 the service must be started as a foreground service; onCreate meets that by
        // calling startForeground immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    /**
     * Blocks until the core stops and returns its code; args follow argv order, with the program
     * name first.
     */
    public static native int startNode(String[] args, String stdoutLogPath);
}
