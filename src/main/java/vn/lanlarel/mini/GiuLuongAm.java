/*
 * Keeps an AudioTrack playing silence on a daemon thread between bat and tat. bat starts the
 * thread only while chay is false. lap builds a 24 kHz mono 16-bit stream track, publishes it in
 * audioTrack and writes zero-filled blocks until chay clears or a write fails. tat clears chay,
 * releases the track and waits briefly for the thread. giaiPhong clears the field under the lock
 * before stopping, so each track is released once, whichever thread calls it.
 */
package vn.lanlarel.mini;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Phát liên tục một luồng âm im lặng qua AudioTrack cho tới khi gọi tat().
 */
final class GiuLuongAm {

    private static final String TAG = "VsmGiuLuong";

    private static final int HZ = 24000;

    /**
     * volatile lets the loop see tat's change without taking the lock.
     */
    private volatile boolean chay = false;

    private Thread luong;

    private AudioTrack audioTrack;

    synchronized void bat() {
        if (chay) {
            return;
        }
        chay = true;
        luong = new Thread(this::lap, "vsm-luong-am");
        luong.setDaemon(true);
        luong.start();
    }

    /**
     * The lock is held only to swap the fields; joining outside it lets lap's finally enter the
     * synchronized giaiPhong instead of waiting for the timeout.
     */
    void tat() {
        Thread t;
        synchronized (this) {
            chay = false;
            t = luong;
            luong = null;
        }
        giaiPhong();
        if (t != null) {
            try {
                // Waits at most 500 ms, so the thread may still be running after this returns.
                t.join(500);
            } catch (InterruptedException bo) {
            }
        }
    }

    private synchronized void giaiPhong() {
        AudioTrack t = audioTrack;
        audioTrack = null;
        if (t == null) {
            return;
        }
        try {
            // stop throws on a track that never played; that is ignored so release still runs.
            t.stop();
        } catch (Throwable chuaPlay) {
        }
        try {
            t.release();
        } catch (Throwable loi) {
        }
    }

    private void lap() {
        try {
            int chan = AudioFormat.CHANNEL_OUT_MONO;
            int enc = AudioFormat.ENCODING_PCM_16BIT;
            int min = AudioTrack.getMinBufferSize(HZ, chan, enc);
            // At least 200 ms of buffer: 4800 samples of 2 bytes give 9600 bytes.
            int bufSize = Math.max(min, HZ / 5 * 2);
            AudioTrack track = new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    new AudioFormat.Builder()
                            .setSampleRate(HZ)
                            .setChannelMask(chan)
                            .setEncoding(enc)
                            .build(),
                    bufSize,
                    AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            // On a failed setup the track is released and the thread ends; finally still clears
            // chay so a later bat can start again.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                try {
                    track.release();
                } catch (Throwable loi2) {
                }
                return;
            }
            // If tat ran before this point, this thread is no longer luong: the track is released
            // here and never published, so a newer run's track stays in place.
            synchronized (this) {
                if (luong != Thread.currentThread()) {
                    track.release();
                    return;
                }
                audioTrack = track;
            }
            track.play();
            // One block is 100 ms of silence: 2400 samples of 2 bytes give 4800 zero bytes.
            byte[] im = new byte[HZ / 10 * 2];
            // A negative write result is an error; the loop stops and finally releases the track.
            while (chay && track.write(im, 0, im.length) >= 0) {
            }
        } catch (Throwable loi) {
            Log.w(TAG, "luồng âm im lặng dừng", loi);
        } finally {
            // Only the current thread clears chay and the track, which lets the next bat start a
            // fresh thread; one left over from an earlier tat leaves a newer run alone.
            synchronized (this) {
                if (luong == Thread.currentThread()) {
                    chay = false;
                    giaiPhong();
                }
            }
        }
    }
}
