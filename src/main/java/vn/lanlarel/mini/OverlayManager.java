/*
 * Draws floating views over other apps and keeps them in step with state served by NodeService. A
 * background thread long-polls "/api/ov/wait" with the last seen sequence number and posts each
 * parsed snapshot to the main thread. There, apply adds or removes the round bubble and the song
 * label, and queues toast events that nextToast shows one at a time through the toastBusy flag.
 * Touches on the bubble post skip, pause or resume commands to "/api/ctl", and a delayed Runnable
 * shrinks the bubble when it is idle. Every view field, the queue and the flags are touched only
 * on the main thread; only running is shared with the polling thread.
 */
package vn.lanlarel.mini;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vẽ các lớp nổi lên trên ứng dụng khác bằng WindowManager
 * (TYPE_APPLICATION_OVERLAY từ Android 8, TYPE_PHONE trước đó).
 *
 *   • Nút nổi tròn logo: chấm đỏ = số mục đang chờ; chạm = bỏ qua bài, chạm đôi = menu
 *     nhanh, giữ = tạm dừng/tiếp tục; tự thu nhỏ sau một lúc không chạm.
 *   • Lớp tên bài đang phát.
 *   • Thông báo (quà, donate, theo dõi, chia sẻ, chào).
 *
 * Lớp phủ chỉ HIỆN được khi người dùng cấp quyền "Hiển thị trên ứng dụng khác".
 * Luồng nền chờ NodeService gửi trạng thái mới rồi vẽ lại.
 */
final class OverlayManager {

    private static final String TAG = "vsm-noi";
    private static final float NHO_SCALE = 0.45f;   // cỡ nút khi thu nhỏ
    private static final float NHO_AN    = 0.55f;   // độ mờ khi thu nhỏ hoặc tạm dừng
    /**
     * Idle time in milliseconds before lichThuNho shrinks the bubble; the timer restarts after
     * every touch release and every call to phongTo.
     */
    private static final int THU_NHO_MS  = 3000;

    private final Context ctx;
    private final WindowManager wm;
    /**
     * Every view change, timer and animation runs through this main-thread handler, so fields
     * other than running need no locking.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Volatile because stop() clears it on one thread while loop() reads it on the polling thread;
     * the loop only sees it at the top of its next pass, after a pending request or sleep returns.
     */
    private volatile boolean running = true;

    /**
     * Replaced whole by every snapshot in apply and never null, so the optX lookups elsewhere
     * always fall back to their defaults when a key is absent.
     */
    private JSONObject cfg = new JSONObject();
    private boolean paused = false;

    private View bubble, song, toastView;
    private TextView badge, songText;

    /**
     * Pending toast events, oldest first; apply caps it at six entries by dropping from the head.
     */
    private final ArrayDeque<JSONObject> toastQ = new ArrayDeque<>();
    /**
     * True from the moment nextToast takes an event until its removal callback runs, which keeps
     * toasts strictly one at a time; removeAll also resets it.
     */
    private boolean toastBusy = false;

    private long lastTap = 0;                 // lần chạm trước, để nhận chạm đôi
    private static final int DOUBLE_TAP_MS = 280;
    private final MenuNhanh menu;             // menu nhanh, mở bằng chạm đôi

    /**
     * The quick menu gets the same WindowManager and main-thread handler, so its windows and
     * callbacks share this class's thread.
     */
    OverlayManager(Context ctx) {
        this.ctx = ctx;
        this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.menu = new MenuNhanh(ctx, wm, ui);
    }

    /**
     * Runs loop() on its own thread so the blocking NodeService.get call never stalls the UI;
     * calling start twice would create two polling threads.
     */
    void start() { new Thread(this::loop, "vsm-noi").start(); }
    /**
     * Views are removed on the main thread because WindowManager calls must come from the thread
     * that added them.
     */
    void stop()  { running = false; ui.post(this::removeAll); }

    static boolean allowed(Context c) { return Settings.canDrawOverlays(c); }

    // Nút nổi tự thu nhỏ sau THU_NHO_MS không chạm; đang chạm hoặc menu đang mở
    // thì hẹn lại lần sau.
    private boolean nho = false;
    private boolean dangCham = false;               // đang chạm/kéo nút
    /**
     * Pending-item count read from the "wait" field of each snapshot; shown on the badge only
     * while it is above zero and the bubble is full size.
     */
    private int soCho = 0;
    /**
     * Held in a field so the same instance can be passed to removeCallbacks; a fresh method
     * reference would not match the posted one.
     */
    private final Runnable lichThuNho = this::thuNhoNgay;
    /**
     * Removing before posting means at most one shrink is ever pending, and each call pushes the
     * deadline to a full THU_NHO_MS from now.
     */
    private void henThuNho() {
        ui.removeCallbacks(lichThuNho);
        ui.postDelayed(lichThuNho, THU_NHO_MS);
    }
    private void thuNhoNgay() {
        if (bubble == null) return;
        if (dangCham || menu.isOpen()) { henThuNho(); return; }   // đang chạm hoặc menu mở thì chưa thu
        nho = true;
        veBong();
        capNhatBadge();
    }
    /**
     * Restores full size, redraws, and arms a fresh shrink timer; the touch handler removes that
     * timer again at once, so the bubble cannot shrink while a finger is down.
     */
    private void phongTo() {
        nho = false;
        veBong();
        capNhatBadge();
        henThuNho();
    }
    /**
     * Scale and alpha come only from nho and paused, so it can be called at any time to bring the
     * bubble in line with the current state.
     */
    private void veBong() {
        if (bubble == null) return;
        // Example: shrunk gives scale 0.45 and alpha 0.55; full size while paused gives scale 1
        // with alpha 0.55; otherwise both are 1.
        float s = nho ? NHO_SCALE : 1f, a = (nho || paused) ? NHO_AN : 1f;
        bubble.animate().scaleX(s).scaleY(s).alpha(a).setDuration(nho ? 250 : 150).start();
    }
    private void capNhatBadge() {
        if (badge == null) return;
        badge.setText(String.valueOf(soCho));
        // The badge is hidden while shrunk even when soCho is above zero, and it reappears through
        // phongTo's call here.
        badge.setVisibility(soCho > 0 && !nho ? View.VISIBLE : View.GONE);
    }

    /** Không có quyền thì gỡ hết lớp nổi, 4 giây sau kiểm tra lại. */
    private void loop() {
        // Starts at 0 for the first request; afterwards it echoes the "seq" of the last parsed
        // snapshot so the server can answer only with newer state.
        long seq = 0;
        while (running) {
            if (!allowed(ctx)) { ui.post(this::removeAll); sleep(4000); continue; }
            // A null or empty reply (for example on timeout or failure) waits two seconds and
            // retries with the same seq.
            String body = NodeService.get("/api/ov/wait?seq=" + seq, 30000);
            if (body == null || body.isEmpty()) { sleep(2000); continue; }
            try {
                JSONObject ov = new JSONObject(body);
                // A missing "seq" resets the counter to 0 for the next request.
                seq = ov.optLong("seq", 0);
                // The parsed object is handed off whole to the main thread; the polling thread
                // keeps no reference to views.
                ui.post(() -> apply(ov));
            } catch (Exception e) { Log.w(TAG, "đọc lớp nổi lỗi", e); sleep(1500); }
        }
    }

    /* ----------------------------------------------------------- dựng -- */

    private void apply(JSONObject ov) {
        try {
            // optJSONObject returns null when "cfg" is missing or is not an object, hence the
            // fallback to an empty config.
            cfg = ov.optJSONObject("cfg");
            if (cfg == null) cfg = new JSONObject();
            paused = ov.optBoolean("paused", false);

            // nút nổi
            if (cfg.optBoolean("bubble", false)) {
                // The bubble is created only on the first snapshot that enables it; later
                // snapshots just refresh the count and alpha.
                if (bubble == null) addBubble();
                soCho = ov.optInt("wait", 0);
                capNhatBadge();
                // Set directly without animation, so a change in paused takes effect at once,
                // while scale stays whatever veBong last animated.
                bubble.setAlpha((nho || paused) ? NHO_AN : 1f);
            } else if (bubble != null) {
                // Cancels the pending shrink and clears the touch flags before removing the view,
                // so no later callback works on a removed bubble.
                ui.removeCallbacks(lichThuNho); nho = false; dangCham = false;
                remove(bubble); bubble = null;
            }

            // tên bài
            String s = ov.optString("song", "");
            if (!s.isEmpty()) {
                if (song == null) addSong();
                songText.setText(s);
            } else if (song != null) { remove(song); song = null; }

            // thông báo
            JSONArray ts = ov.optJSONArray("toasts");
            if (ts != null && cfg.optBoolean("toast", true)) {
                // Toasts are queued only while "toast" is not false in cfg; when it is disabled,
                // incoming events are dropped rather than kept for later.
                for (int i = 0; i < ts.length(); i++) toastQ.add(ts.getJSONObject(i));
                while (toastQ.size() > 6) toastQ.poll();      // đừng để đọng quá lâu
                nextToast();
            }
        } catch (Exception e) { Log.w(TAG, "vẽ lớp nổi lỗi", e); }
    }

    /** px từ dp */
    private int dp(float v) {
        // Example: on a display with density 2.0, dp(56) gives 112 pixels.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    private float scale() {
        // Unknown or missing "size" values fall back to 1. Example: "lon" makes song text 13 × 1.3
        // = 16.9 sp.
        switch (cfg.optString("size", "vua")) {
            case "nho": return 0.8f;
            case "lon": return 1.3f;
            case "ratlon": return 1.6f;
            default: return 1f;
        }
    }

    /** touchable=true cho nút nổi (phải nhận chạm); các lớp khác NOT_TOUCHABLE để chạm
     *  xuyên xuống ứng dụng bên dưới. Mọi lớp đều NOT_FOCUSABLE nên không giành phím. */
    private WindowManager.LayoutParams lp(boolean touchable) {
        // TYPE_PHONE is used only below API 26, where TYPE_APPLICATION_OVERLAY does not exist.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_LAYOUT_IN_SCREEN lets x and y be measured from the screen edges rather than from
        // any inset area.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | (touchable ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, flags, PixelFormat.TRANSLUCENT);
    }

    /**
     * Builds a filled rectangle whose corner radius is given in dp, used as the background of the
     * badge, the song label and the toasts.
     */
    private GradientDrawable pill(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    /* -------------------------------------------------------- nút nổi -- */

    @SuppressLint("ClickableViewAccessibility")
    private void addBubble() {
        // The bubble is a FrameLayout so the badge can sit over the top-end corner of the 56 dp
        // icon.
        FrameLayout f = new FrameLayout(ctx);

        ImageView ico = new ImageView(ctx);
        ico.setImageResource(R.mipmap.ic_launcher_round);   // logo tròn
        f.addView(ico, new FrameLayout.LayoutParams(dp(56), dp(56)));

        badge = new TextView(ctx);                          // số mục đang chờ
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(11);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(pill(0xFFD21F2A, 10));
        badge.setPadding(dp(5), 0, dp(5), 0);
        badge.setMinWidth(dp(20));
        // The width wraps its content, so the badge widens for multi-digit counts but never drops
        // below its 20 dp minimum width.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, dp(20));
        bp.gravity = Gravity.TOP | Gravity.END;
        f.addView(badge, bp);

        WindowManager.LayoutParams p = lp(true);
        p.gravity = Gravity.TOP | Gravity.START;
        // The initial position is 8 dp from the left and 160 dp from the top; dragging changes
        // these same params in place.
        p.x = dp(8); p.y = dp(160);

        // One-element arrays let the touch lambda change values captured from this method; down
        // stores the raw finger position and window position at ACTION_DOWN.
        final float[] down = new float[4];    // rx, ry, x0, y0
        final boolean[] dragged = new boolean[1];
        final boolean[] datTruocNho = new boolean[1];   // chạm lúc đang thu nhỏ: chỉ phóng to
        // Reads paused when it fires, so it sends whichever command flips the last state received
        // from the server.
        final Runnable hold = () -> {          // giữ 650ms = tạm dừng/tiếp tục
            dragged[0] = true;                 // nuốt nốt cú nhả (khỏi đổi bài)
            NodeService.post("/api/ctl", paused ? "{\"cmd\":\"resume\"}" : "{\"cmd\":\"pause\"}");
        };
        // Posted 280 ms after a single tap and removed again if a second tap arrives first, so one
        // tap skips and two taps open the menu instead.
        final Runnable singleTapAction = () -> NodeService.post("/api/ctl", "{\"cmd\":\"skip\"}");
        f.setOnTouchListener((v, e) -> {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = e.getRawX(); down[1] = e.getRawY();
                    // The window origin at touch-down is kept so a drag adds the finger's offset
                    // to it instead of compounding movement.
                    down[2] = p.x; down[3] = p.y;
                    dragged[0] = false;
                    ui.removeCallbacks(lichThuNho);     // đang chạm thì hoãn thu nhỏ
                    dangCham = true;
                    datTruocNho[0] = nho;               // nho=true: chạm = phóng to, không đổi bài/tạm dừng
                    // Clearing lastTap stops this waking tap from pairing with the next one as a
                    // double tap.
                    if (nho) { phongTo(); lastTap = 0; ui.removeCallbacks(lichThuNho); }
                    // The hold timer is armed only when the bubble was already full size, so a
                    // touch that merely wakes a shrunk bubble can never pause.
                    if (!datTruocNho[0]) ui.postDelayed(hold, 650);   // giữ = tạm dừng/tiếp tục
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - down[0], dy = e.getRawY() - down[1];
                    // Movement under 6 dp in both axes counts as a tap, which absorbs small finger
                    // jitter; once past it the drag cancels the hold.
                    if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) {
                        ui.removeCallbacks(hold);   // kéo dở = huỷ tạm dừng
                        dragged[0] = true;
                        p.x = (int) (down[2] + dx);
                        p.y = (int) (down[3] + dy);
                        // Failures are ignored, such as the view having been removed while the
                        // drag is in progress.
                        try { wm.updateViewLayout(f, p); } catch (Exception ignored) {}
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    ui.removeCallbacks(hold);          // tay rời = huỷ giữ, hẹn thu lại
                    dangCham = false;
                    henThuNho();
                    // A drag, a finished hold, or a waking touch all leave no tap action.
                    if (!dragged[0] && !datTruocNho[0]) {  // chỉ chạm khi nút đã mở mới hành động
                        long nowUp = SystemClock.uptimeMillis();
                        // Example: a first release at 1000 ms sets lastTap to 1000; a second
                        // release at 1200 ms is within 280 ms, so the pending skip is cancelled
                        // and the menu toggles at the bubble's position.
                        if (nowUp - lastTap <= DOUBLE_TAP_MS) {  // chạm đôi = menu nhanh
                            lastTap = 0;
                            ui.removeCallbacks(singleTapAction);
                            // The menu also receives the current "toast" setting from cfg right
                            // after toggling.
                            menu.toggle(p.x, p.y);
                            menu.datThongBao(cfg.optBoolean("toast", true));
                        } else {
                            // chạm đơn = bỏ qua bài, đợi xem có chạm thứ hai không
                            lastTap = nowUp;
                            ui.postDelayed(singleTapAction, DOUBLE_TAP_MS);
                        }
                    }
                    return true;
                }
                // Covers ACTION_CANCEL and other actions: clears the hold and touch flag like a
                // release, but never fires a tap action.
                default:
                    ui.removeCallbacks(hold);
                    dangCham = false;
                    henThuNho();
                    return true;
            }
        });

        // bubble is assigned only after addView succeeds, so a failed add leaves it null and the
        // next snapshot tries again.
        try {
            wm.addView(f, p);
            bubble = f;
            nho = false;               // mới thêm thì hiện cỡ đầy đủ
            henThuNho();
        } catch (Exception e) { Log.w(TAG, "không thêm được nút nổi", e); }
    }

    /* --------------------------------------------------------- tên bài -- */

    private void addSong() {
        TextView t = new TextView(ctx);
        t.setTextColor(Color.WHITE);
        // The scale is read once here, so a later change to "size" affects the label only after it
        // is removed and created again.
        t.setTextSize(13 * scale());
        t.setSingleLine(true);
        t.setMaxWidth(dp(260));
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        t.setBackground(pill(0xB80F0F12, 20));
        t.setPadding(dp(12), dp(6), dp(12), dp(6));
        t.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_nhac, 0, 0, 0);
        t.setCompoundDrawablePadding(dp(8));
        WindowManager.LayoutParams p = lp(false);
        p.gravity = Gravity.BOTTOM | Gravity.START;
        p.x = dp(10); p.y = dp(90);
        // song and songText point to the same TextView; both are set only when the add succeeds.
        try { wm.addView(t, p); song = t; songText = t; }
        catch (Exception e) { Log.w(TAG, "không thêm được tên bài", e); }
    }

    /* ------------------------------------------------------ thông báo -- */

    private void nextToast() {
        // Called after every snapshot and after each toast is removed; returns at once while a
        // toast is on screen or nothing is queued.
        if (toastBusy || toastQ.isEmpty()) return;
        JSONObject ev = toastQ.poll();
        toastBusy = true;
        String kind = ev.optString("kind");
        // Style "gon" is the default: smaller text and no sub line; "the" and "top" get tighter
        // corners.
        String style = cfg.optString("style", "gon");
        float s = scale();
        View box;

        if ("gift".equals(kind)) {
            box = theQua(ev, s);          // thẻ quà
        } else {
            LinearLayout b = new LinearLayout(ctx);
            b.setOrientation(LinearLayout.VERTICAL);
            // Donate uses its own colour; "join" gets a distinct colour only in the "top" style;
            // every other kind uses the default.
            b.setBackground(pill("donate".equals(kind) ? 0xEE7A1F1F
                            : "join".equals(kind) && "top".equals(style) ? 0xEE5B4210 : 0xE6141418,
                    "the".equals(style) || "top".equals(style) ? 14 : 22));
            b.setPadding(dp(14 * s), dp(8 * s), dp(14 * s), dp(8 * s));

            TextView line = new TextView(ctx);
            line.setText(ev.optString("text"));
            line.setTextColor(Color.WHITE);
            line.setTypeface(Typeface.DEFAULT_BOLD);
            // Example: style "gon" with size "nho" gives 14 × 0.8 = 11.2 sp; other styles with
            // size "lon" give 16 × 1.3 = 20.8 sp.
            line.setTextSize(("gon".equals(style) ? 14 : 16) * s);
            line.setMaxWidth(dp(300 * s));

            LinearLayout head = new LinearLayout(ctx);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            int ic = iconFor(kind);
            if (ic != 0) {
                ImageView iv = new ImageView(ctx);
                iv.setImageResource(ic);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(18 * s), dp(18 * s));
                ip.setMarginEnd(dp(8 * s));
                head.addView(iv, ip);
            }
            head.addView(line);
            b.addView(head);

            String sub = ev.optString("sub", "");
            // The gold sub line appears only when "sub" is non-empty and the style is not "gon".
            if (!sub.isEmpty() && !"gon".equals(style)) {
                TextView st = new TextView(ctx);
                st.setText(sub);
                st.setTextColor(0xFFF5D06B);
                st.setTextSize(13 * s);
                st.setMaxWidth(dp(300 * s));
                b.addView(st);
            }
            box = b;
        }

        WindowManager.LayoutParams p = lp(false);
        String pos = cfg.optString("pos", "tl");
        switch (pos) {
            case "tc": p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL; break;
            case "tr": p.gravity = Gravity.TOP | Gravity.END; break;
            case "bl": p.gravity = Gravity.BOTTOM | Gravity.START; break;
            case "bc": p.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; break;
            case "br": p.gravity = Gravity.BOTTOM | Gravity.END; break;
            case "tl": default: p.gravity = Gravity.TOP | Gravity.START; break;
        }
        // The two-letter "pos" code is read by its letters: a leading "t" means top, and a
        // trailing "r" means the right side.
        boolean isTop = pos.startsWith("t");
        // x is 12 dp from whichever side the gravity anchors to; y is 70 dp at the top and 150 dp
        // at the bottom.
        p.x = dp(12); p.y = dp(isTop ? 70 : 150);
        boolean endSide = pos.endsWith("r");
        // Right-side toasts move to the right and all others to the left, both on entry and exit;
        // centred positions count as left.
        float slideDir = endSide ? 1f : -1f;
        try {
            wm.addView(box, p);
            toastView = box;
            box.setAlpha(0f);
            if ("gift".equals(kind)) {   // trượt vào + hiện dần + phóng nhẹ từ mép
                // The gift card starts 40 dp toward its edge at 85% size and transparent, then
                // slides to rest over 250 ms.
                box.setTranslationX(slideDir * dp(40));
                box.setScaleX(0.85f); box.setScaleY(0.85f);
                box.animate().alpha(1f).translationX(0).scaleX(1f).scaleY(1f)
                        .setDuration(250).start();
            } else {
                box.animate().alpha(1f).setDuration(200).start();
            }
        } catch (Exception e) { Log.w(TAG, "không hiện được thông báo", e); toastBusy = false; return; }

        // Display time is clamped to 2–15 seconds. Example: "sec" 20 gives 15 s, "sec" 1 gives 2
        // s, and a missing key gives 4 s.
        int sec = Math.max(2, Math.min(15, cfg.optInt("sec", 4)));
        final View shown = box;
        ui.postDelayed(() -> {
            // If removeAll or a newer toast has replaced toastView, this stale timer does nothing;
            // removeAll has already reset toastBusy.
            if (toastView != shown) return;
            shown.animate().alpha(0f).translationX(slideDir * dp(24)).setDuration(200).start();
            ui.postDelayed(() -> {
                // Stops any gift border animation before the view goes, so the animator does not
                // keep running after its view is removed.
                tatSang();                 // chắc chắn nhả vòng lặp sáng trước khi gỡ
                remove(shown);
                if (toastView == shown) toastView = null;
                toastBusy = false;
                // A 150 ms gap separates consecutive toasts; with defaults one toast takes about
                // 4000 + 220 + 150 ms before the next appears.
                ui.postDelayed(this::nextToast, 150);
            }, 220);
        }, sec * 1000L);
    }

    // thẻ quà: cấp bậc theo số xu, ảnh quà lấy từ bộ nhớ đệm
    private ValueAnimator sang;
    /**
     * Only one border animation exists at a time; cancelling and nulling it keeps tatSang
     * idempotent.
     */
    private void tatSang() { if (sang != null) { sang.cancel(); sang = null; } }

    private View theQua(JSONObject ev, float s) {
        long xu = ev.optLong("xu", 0);
        // Example: xu 2500 gives tier 1, xu 10000 gives tier 2, and a missing "xu" gives tier 0.
        int tier = xu >= 10_000 ? 2 : xu >= 1_000 ? 1 : 0;
        // The quantity shown is never below 1, even when "sl" is 0, negative or absent.
        int sl = Math.max(1, ev.optInt("sl", 1));

        // Example: tier 1 with size "lon" gives (int)(44 × 1.3) = 57, used directly as the image's
        // width and height.
        int hAnh = (int) ((tier == 2 ? 52 : tier == 1 ? 44 : 36) * s);
        LinearLayout b = new LinearLayout(ctx);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable bg = pill(tier == 2 ? 0xF0221A05 : 0xE6141418, 26);
        // Only tiers 1 and 2 get a border, and tier 2's border is thicker.
        if (tier >= 1) bg.setStroke(dp(tier == 2 ? 2.5f : 1.5f),
                tier == 2 ? 0xFFF5B301 : 0x99F5B301);
        b.setBackground(bg);
        b.setPadding(dp(16 * s), dp(6 * s), dp(18 * s), dp(6 * s));

        TextView sln = new TextView(ctx);            // × số lượng
        sln.setText("× " + sl);
        sln.setTextColor(tier == 0 ? Color.WHITE : 0xFFF5D06B);
        sln.setTypeface(Typeface.DEFAULT_BOLD);
        sln.setTextSize((tier == 2 ? 34 : tier == 1 ? 28 : 22) * s);
        b.addView(sln);

        ImageView anh = new ImageView(ctx);          // ảnh quà, không có thì dùng ảnh mặc định
        anh.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Bitmap bm = anhDem(ev.optString("anh", ""));
        if (bm != null) anh.setImageBitmap(bm);
        else anh.setImageResource(R.drawable.ic_qua);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(hAnh, hAnh);
        ap.setMargins(dp(10 * s), 0, dp(10 * s), 0);
        b.addView(anh, ap);

        LinearLayout cot = new LinearLayout(ctx);
        cot.setOrientation(LinearLayout.VERTICAL);
        String ten = ev.optString("ten", ""), qua = ev.optString("qua", "");
        TextView tn = new TextView(ctx);
        tn.setText(ten.isEmpty() ? ev.optString("text") : ten);
        tn.setTextColor(Color.WHITE);
        tn.setTypeface(Typeface.DEFAULT_BOLD);
        tn.setTextSize(14 * s);
        tn.setSingleLine(true);
        tn.setMaxWidth(dp(170 * s));
        tn.setEllipsize(android.text.TextUtils.TruncateAt.END);
        TextView tq = new TextView(ctx);
        tq.setText((qua.isEmpty() ? "" : qua + "  ") + ev.optString("sub"));
        tq.setTextColor(0xFFF5D06B);
        tq.setTextSize(12 * s);
        tq.setSingleLine(true);
        tq.setMaxWidth(dp(170 * s));
        tq.setEllipsize(android.text.TextUtils.TruncateAt.END);
        cot.addView(tn);
        cot.addView(tq);
        b.addView(cot);

        if (tier == 2) {                 // quà lớn nhất: viền vàng nhấp nháy
            tatSang();
            // The animated value runs from 0x66 up to 0xFF and back every 700 ms, repeating until
            // tatSang cancels it.
            sang = ValueAnimator.ofInt(0x66, 0xFF);
            sang.setDuration(700);
            sang.setRepeatMode(ValueAnimator.REVERSE);
            sang.setRepeatCount(ValueAnimator.INFINITE);
            sang.addUpdateListener(av -> bg.setStroke(dp(2.5f),
                    ((int) av.getAnimatedValue()) << 24 | 0xF5B301));
            sang.start();
        }
        return b;
    }

    // ảnh quà đệm trong vsm-data/anh-qua; thu nhỏ theo lũy thừa 2 sao cho cạnh còn
    // ít nhất 160px. Không có hoặc lỗi → null.
    private Bitmap anhDem(String key) {
        // Only a key of exactly 20 lowercase hex characters is accepted, which also keeps the key
        // from adding path separators to the file name.
        if (key == null || !key.matches("[a-f0-9]{20}")) return null;
        try {
            java.io.File f = new java.io.File(new java.io.File(ctx.getFilesDir(),
                    "vsm-data/anh-qua"), key + ".img");
            if (!f.isFile()) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            if (o.outWidth <= 0 || o.outHeight <= 0) return null;
            int samp = 1;
            while (o.outWidth / (samp * 2) >= 160 && o.outHeight / (samp * 2) >= 160) samp *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = samp;
            // A second decode reads the pixels at the chosen sample size; a null result falls back
            // to the default gift icon in the caller.
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "không đọc được ảnh quà", e);
            return null;
        }
    }

    private static int iconFor(String kind) {
        // Unknown kinds, including the empty string from a missing "kind", return 0, and the
        // caller then adds no icon.
        switch (kind) {
            case "gift": return R.drawable.ic_qua;
            case "donate": return R.drawable.ic_donate;
            case "share": return R.drawable.ic_chiase;
            case "follow": return R.drawable.ic_theodoi;
            case "join": return R.drawable.ic_chao;
            default: return 0;
        }
    }

    /* ----------------------------------------------------------- chung -- */

    private void remove(View v) {
        if (v == null) return;
        // Errors such as the view no longer being attached are swallowed, so removing twice does
        // no harm.
        try { wm.removeView(v); } catch (Exception ignored) {}
    }

    /**
     * Called from stop and, while overlay permission is missing, every 4 seconds from the loop;
     * with all fields already null, repeated calls change nothing.
     */
    private void removeAll() {
        ui.removeCallbacks(lichThuNho);
        nho = false; dangCham = false;
        tatSang();
        menu.close();
        remove(bubble);  bubble  = null;
        remove(song);    song    = null;
        remove(toastView); toastView = null;
        toastQ.clear();  toastBusy = false;
    }

    /**
     * Interruption is ignored, so only the running flag ends the polling loop.
     */
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
}
