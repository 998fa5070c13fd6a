/*
 * Records failures to files under the "loi" folder in app storage and later gathers them into one
 * text report shown in a dialog. save and saveJava write one file per event with time, process
 * name and device line. collect reads those files in name order, adds abnormal process exits newer
 * than the last one reported (API 30+), and appends the end of the node log. showIfAny runs
 * collect off the UI thread and shows the result. Its copy and skip buttons call clear, while
 * collect itself marks exit records as seen.
 */
package vn.lanlarel.mini;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

final class CrashReport {

    /**
     * A log file in the files folder; its last 5000 bytes are added to any non-empty report.
     */
    static final String NODE_LOG = "node-out.log";

    private CrashReport() {
    }

    /**
     * Creates the folder on each call so callers can write or list at once; a failed mkdirs is not
     * checked.
     */
    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "loi");
        d.mkdirs();
        return d;
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, between
     * the crash and report threads; it uses the device's default time zone.
     */
    private static String fmt(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US).format(new Date(millis));
    }

    static String proc() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        // Arguments in /proc/self/cmdline are separated by NUL bytes, so removing them joins them;
        // any failure gives "?".
        try (BufferedReader r = new BufferedReader(
                new FileReader("/proc/self/cmdline"))) {
            String s = r.readLine();
            return s == null ? "?" : s.replace("\0", "").trim();
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * If a lookup fails, version stays "?" and RAM stays 0 instead of failing the whole line.
     */
    static String device(Context c) {
        String version = "?";
        try {
            version = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception ignore) {
        }
        long ram = 0;
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(
                    Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting by 20 turns bytes into MiB, e.g. 4294967296 becomes 4096.
            ram = mi.totalMem >> 20;
        } catch (Exception ignore) {
        }
        return "Máy: " + Build.MANUFACTURER + " " + Build.MODEL
                + " · Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")"
                + " · " + TextUtils.join(",", Build.SUPPORTED_ABIS)
                + " · RAM " + ram + " MB · app " + version;
    }

    static void save(Context c, String what, String stack) {
        // Names carry the time in millis, so they sort by time while the digit count stays the
        // same; two saves in the same millisecond write to the same file.
        File f = new File(dir(c), "loi-" + System.currentTimeMillis() + ".txt");
        try (Writer w = new OutputStreamWriter(
                new FileOutputStream(f), StandardCharsets.UTF_8)) {
            // The time is read again here, so the header can be a few milliseconds later than the
            // file name.
            w.write(fmt(System.currentTimeMillis()) + " · " + what
                    + " · tiến trình " + proc() + "\n"
                    + device(c) + "\n"
                    + (stack == null ? "" : stack) + "\n");
        } catch (Exception ignore) {
        }
    }

    static void saveJava(Context c, Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String s = sw.toString();
        // The trace is cut to 8000 characters before it is saved.
        if (s.length() > 8000) {
            s = s.substring(0, 8000);
        }
        save(c, "Lỗi Java, luồng " + t.getName(), s);
    }

    private static String read(File f, int max) {
        StringBuilder s = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            // max is checked before each line, so the result can exceed max by up to one line; on
            // a read error the text read so far is returned.
            while ((line = r.readLine()) != null && s.length() < max) {
                s.append(line).append('\n');
            }
        } catch (Exception ignore) {
        }
        return s.toString();
    }

    /**
     * Reads the last bytes of a file, e.g. for 12000 bytes and a limit of 5000 it seeks to 7000
     * and reads 5000; the int cast holds because len - start is at most bytes. A cut in the middle
     * of a UTF-8 character decodes as a replacement character.
     */
    private static String tail(File f, int bytes) {
        if (!f.exists()) {
            return "";
        }
        try (RandomAccessFile ra = new RandomAccessFile(f, "r")) {
            long len = ra.length();
            long start = Math.max(0, len - bytes);
            byte[] buf = new byte[(int) (len - start)];
            ra.seek(start);
            ra.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static String reason(int code) {
        // ApplicationExitInfo exists only from API 30, so older devices get the raw number.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return String.valueOf(code);
        }
        switch (code) {
            case ApplicationExitInfo.REASON_ANR:
                return "treo, không phản hồi";
            case ApplicationExitInfo.REASON_CRASH:
                return "lỗi Java";
            case ApplicationExitInfo.REASON_CRASH_NATIVE:
                return "lỗi lõi (native)";
            case ApplicationExitInfo.REASON_EXIT_SELF:
                return "tự thoát";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return "khởi động thất bại";
            case ApplicationExitInfo.REASON_LOW_MEMORY:
                return "hệ thống thiếu RAM";
            default:
                return "mã " + code;
        }
    }

    static String collect(Context c) {
        StringBuilder out = new StringBuilder();
        File d = dir(c);
        // Arrays.sort orders files by path name, which is time order while the millis have the
        // same digit count.
        File[] files = d.listFiles((dir, name) -> name.startsWith("loi-"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                out.append(read(f, 9000)).append('\n');
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // "exitSeen" holds the newest exit timestamp already handled, so each exit appears in
            // only one report.
            SharedPreferences sp = c.getSharedPreferences("vsm-loi", Context.MODE_PRIVATE);
            long seen = sp.getLong("exitSeen", 0);
            long last = seen;
            try {
                ActivityManager am = (ActivityManager) c.getSystemService(
                        Context.ACTIVITY_SERVICE);
                // Asks for up to 10 recent exits of any process of this package (pid 0 means all).
                for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(
                        c.getPackageName(), 0, 10)) {
                    if (e.getTimestamp() <= seen) {
                        continue;
                    }
                    // last moves forward for every newer record, including those filtered out
                    // below, so normal exits are not examined again.
                    last = Math.max(last, e.getTimestamp());
                    int r = e.getReason();
                    // A self exit counts only with a nonzero status; other reasons, such as user
                    // requests, are skipped.
                    boolean abnormal = (r == ApplicationExitInfo.REASON_CRASH
                            || r == ApplicationExitInfo.REASON_CRASH_NATIVE
                            || r == ApplicationExitInfo.REASON_ANR
                            || r == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
                            || r == ApplicationExitInfo.REASON_LOW_MEMORY
                            || (r == ApplicationExitInfo.REASON_EXIT_SELF
                            && e.getStatus() != 0));
                    if (!abnormal) {
                        continue;
                    }
                    out.append(fmt(e.getTimestamp()))
                            .append(" · đóng: ").append(reason(r))
                            .append(" · mã ").append(e.getStatus())
                            .append(" · tiến trình ").append(e.getProcessName())
                            .append(" · RAM dùng ").append(e.getPss() >> 10)
                            .append(" MB");
                    if (e.getDescription() != null) {
                        out.append(" · ").append(e.getDescription());
                    }
                    out.append('\n');
                }
            } catch (Exception ignore) {
            }
            // Saved even if an exception stopped the loop early, and it covers the records handled
            // before that.
            if (last > seen) {
                sp.edit().putLong("exitSeen", last).apply();
            }
        }
        if (out.length() > 0) {
            // Each crash file already holds a device line, so one is added only when the report
            // comes from exit records alone.
            if (files == null || files.length == 0) {
                out.insert(0, device(c) + "\n");
            }
            // The log tail is added only when something else was found, so the log alone never
            // produces a report.
            String tail = tail(new File(c.getFilesDir(), NODE_LOG), 5000);
            if (!tail.isEmpty()) {
                out.append("--- Nhật ký lỗi (đoạn cuối) ---\n").append(tail);
            }
        }
        // An empty result means there is nothing to show.
        return out.toString().trim();
    }

    /**
     * Only "loi-" files are removed; exitSeen and the node log are left as they are.
     */
    static void clear(Context c) {
        File[] files = dir(c).listFiles((dir, name) -> name.startsWith("loi-"));
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    static void showIfAny(Activity a) {
        // collect does file and system-service work, so it runs on its own named thread, and the
        // dialog is built on the UI thread.
        new Thread(() -> {
            String r = CrashReport.collect(a);
            if (r.isEmpty()) {
                return;
            }
            a.runOnUiThread(() -> {
                // The activity may have finished during collect, so no dialog is shown then.
                if (a.isFinishing()) {
                    return;
                }
                // The dialog shows at most 1200 characters plus an ellipsis, but the copy button
                // puts the full report on the clipboard.
                String hien = r.length() > 1200 ? r.substring(0, 1200) + "…" : r;
                AlertDialog.Builder b = new AlertDialog.Builder(a)
                        .setTitle("Lần trước app gặp sự cố")
                        .setMessage("Bấm Chép báo lỗi rồi dán vào tin nhắn gửi"
                                + " đội VIE để được sửa nhanh.\n\n" + hien)
                        .setPositiveButton("Chép báo lỗi", (d, w) -> {
                            try {
                                ClipboardManager cb = (ClipboardManager)
                                        a.getSystemService(Context.CLIPBOARD_SERVICE);
                                cb.setPrimaryClip(
                                        ClipData.newPlainText("Vie Studio Mini", r));
                                Toast.makeText(a,
                                        "Đã chép. Dán vào tin nhắn gửi đội VIE nhé",
                                        Toast.LENGTH_LONG).show();
                            } catch (Exception ignore) {
                            }
                            // clear runs even if copying failed, so those files are gone either
                            // way.
                            clear(a);
                        })
                        .setNegativeButton("Bỏ qua", (d, w) -> clear(a))
                        .setCancelable(false);
                if (!BackgroundAccess.ok(a)) {
                    b.setNeutralButton("Cho chạy nền",
                            (d, w) -> BackgroundAccess.ask(a));
                }
                b.show();
            });
        }, "vsm-loi").start();
    }
}
