/*
 * Plays background music on the device according to commands pulled from NodeService, and reports
 * playback back to it. One thread long-polls /api/music/want, and apply matches the MediaPlayer to
 * the wanted track key, URL, play state, loop flag, volume and start position. A second thread
 * posts the position every 5 s while playing, and the player listeners post prepared, ended and
 * error reports. mp, curKey, prepared, wantPlay and vol are shared under lock; start launches both
 * threads, and stop ends them after their current wait and releases the player.
 */
package vn.lanlarel.mini;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import org.json.JSONObject;

/**
 * Phát nhạc nền trên máy theo lệnh lấy từ NodeService, báo vị trí định kỳ.
 */
final class MusicPlayer {
    private static final String TAG = "vsm-nhac";

    private MediaPlayer mp;
    private final Object lock = new Object();
    /**
     * Volatile so both worker threads see stop's write.
     */
    private volatile boolean running = true;

    /** Khóa bài đang cầm; -1 là chưa có. */
    private long curKey = -1;
    private boolean prepared = false;
    private boolean wantPlay = false;
    /**
     * Gain from 0 to 1; it is stored so the prepared listener applies the latest value, not the
     * one present when the track opened.
     */
    private float vol = 0.12f;

    void start() {
        new Thread(this::loop, "vsm-nhac").start();
        new Thread(this::reportLoop, "vsm-nhac-bao").start();
    }

    void stop() {
        running = false;
        synchronized (lock) { release(); }
    }

    /**
     * Chờ lệnh nhạc (mỗi lần chờ tối đa 30 giây) rồi áp dụng.
     */
    private void loop() {
        // Each request sends the seq from the previous reply, starting at 0; it drops to 0 if a
        // reply omits it.
        long seq = 0;
        while (running) {
            String body = NodeService.get("/api/music/want?seq=" + seq, 30_000);
            // No reply or an empty one: wait 2 s before polling again.
            if (body == null || body.isEmpty()) { sleep(2000); continue; }
            try {
                JSONObject w = new JSONObject(body);
                seq = w.optLong("seq", 0);
                apply(w);
            } catch (Exception e) {
                Log.w(TAG, "đọc lệnh lỗi", e);
                sleep(1500);
            }
        }
    }

    private void apply(JSONObject w) {
        long key = w.optLong("key", 0);
        String url = w.optString("url", "");
        boolean playing = w.optBoolean("playing", false);
        boolean loop = w.optBoolean("loop", false);
        // Percent to gain, clamped: 12 gives 0.12 and 150 gives 1.
        float nVol = Math.max(0f, Math.min(1f, w.optInt("vol", 12) / 100f));
        int pos = Math.max(0, w.optInt("pos", 0));

        synchronized (lock) {
            // A command that a poll brings back after stop opens nothing.
            if (!running) return;
            vol = nVol;
            wantPlay = playing;
            // On a new key the old player is released and the key recorded even when url is empty,
            // so repeated commands for that silent key do not reopen anything.
            if (key != curKey) {
                // Bài mới: đổi, hoặc nghỉ (url = "" là nghỉ).
                release();
                curKey = key;
                if (url.isEmpty()) return;
                open(key, url, loop, pos);
                return;
            }
            // Cùng bài: chỉ chỉnh khi player đã sẵn sàng.
            if (mp == null || !prepared) return;
            try {
                mp.setVolume(nVol, nVol);
                mp.setLooping(loop);
                if (playing && !mp.isPlaying()) mp.start();
                else if (!playing && mp.isPlaying()) mp.pause();
            } catch (Exception e) {
                Log.w(TAG, "điều khiển lỗi", e);
            }
        }
    }

    /**
     * Called with lock held. mp is set before prepareAsync so the prepared listener can tell
     * whether this player is still current.
     */
    private void open(long key, String url, boolean loop, int pos) {
        MediaPlayer p = new MediaPlayer();
        mp = p;
        prepared = false;
        try {
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            p.setDataSource(url);
            p.setLooping(loop);
            p.setOnPreparedListener(x -> {
                synchronized (lock) {
                    // Đổi bài giữa chừng thì player này đã bị thay; bỏ qua.
                    if (mp != x) return;
                    prepared = true;
                    try {
                        x.setVolume(vol, vol);
                        // Seeks only inside the track; pos 90000 on a 60000 ms track is ignored.
                        if (pos > 0 && pos < x.getDuration()) x.seekTo(pos);
                        if (wantPlay) x.start();
                    } catch (Exception e) {
                        Log.w(TAG, "mở bài lỗi", e);
                    }
                }
                report(key, false, false);
            });
            p.setOnCompletionListener(x -> {
                // Đang lặp thì không báo hết bài.
                if (!x.isLooping()) report(key, true, false);
            });
            // Returning true marks the error handled, so MediaPlayer does not go on to call the
            // completion listener.
            p.setOnErrorListener((x, what, extra) -> {
                Log.w(TAG, "không phát được " + what + "/" + extra);
                report(key, false, true);
                return true;
            });
            p.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "không mở được bài", e);
            // A synchronous failure, such as a bad data source, is reported as an error; mp stays
            // as this unprepared player until the next key change.
            report(key, false, true);
        }
    }

    /**
     * Caller must hold lock.
     */
    private void release() {
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
        }
        mp = null;
        prepared = false;
    }

    /**
     * Position and duration are read only for the current, prepared track, otherwise both are 0;
     * for example {"key":7,"pos":0,"dur":0,"error":true}. Duration is floored at 0 because
     * MediaPlayer can return −1 when it is unknown.
     */
    private void report(long key, boolean ended, boolean error) {
        int pos = 0, dur = 0;
        synchronized (lock) {
            if (mp != null && prepared && key == curKey) {
                try { pos = mp.getCurrentPosition(); dur = mp.getDuration(); }
                catch (Exception ignored) {}
            }
        }
        String body = "{\"key\":" + key + ",\"pos\":" + pos + ",\"dur\":" + Math.max(0, dur)
                + (ended ? ",\"ended\":true" : "")
                + (error ? ",\"error\":true" : "") + "}";
        NodeService.post("/api/music/report", body);
    }

    /** Mỗi 5 giây báo vị trí khi đang phát; trạng thái đọc dưới khóa. */
    private void reportLoop() {
        // The first report comes 5 s after start; key and play state are captured together under
        // lock, and the post happens outside it.
        while (running) {
            sleep(5000);
            long key; boolean alive;
            synchronized (lock) {
                key = curKey;
                alive = mp != null && prepared && isPlaying();
            }
            if (alive) report(key, false, false);
        }
    }

    /**
     * Needs lock held and mp non-null; a player in an illegal state counts as not playing.
     */
    private boolean isPlaying() {
        try { return mp.isPlaying(); } catch (Exception e) { return false; }
    }

    /**
     * Interrupts are swallowed, so the loops stop only through running.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
