/*
 * Shows a floating quick-settings panel as an overlay window, with three sliders, five on/off
 * chips and two command buttons, each of which posts a small JSON body through NodeService. open
 * builds the view tree, places it beside the touch point and starts the auto-close timer. It then
 * fetches /api/state and /api/music on a worker thread and hands both replies back through the ui
 * Handler to nap, which fills the controls. All view changes and the auto-close timer run on that
 * Handler, and close cancels the timer and removes the window.
 */
package vn.lanlarel.mini;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Menu chỉnh nhanh nổi: ba thanh trượt, các chip bật/tắt và hai nút lệnh.
 */
final class MenuNhanh {

    // Tự đóng sau một lúc không chạm; mỗi lần chạm vào menu lại kéo dài thêm.
    private static final int TU_DONG_MS = 7000;
    /** Độ trễ gửi giá trị thanh trượt khi đang kéo. */
    private static final int TRE_GUI_MS = 250;

    private final Context ctx;
    private final WindowManager wm;
    private final Handler ui;

    /**
     * Non-null exactly while the overlay is attached; isOpen, toggle, open and nap all use it as
     * the open flag.
     */
    private View panel;
    /**
     * Created by open and left set after close; before the first open they are null.
     */
    private SeekBar sbRate, sbVoice, sbMusic;
    private Chip cChat, cTen, cNhac, cTenBai, cTb;
    private TextView tvRate, tvVoice, tvMusic;
    // Đang nạp trạng thái thì KHÔNG gửi lệnh xuống máy.
    private boolean dangNap = false;

    MenuNhanh(Context ctx, WindowManager wm, Handler ui) {
        this.ctx = ctx;
        this.wm = wm;
        this.ui = ui;
    }

    boolean isOpen() { return panel != null; }

    void toggle(int rawX, int rawY) {
        if (panel != null) { close(); return; }
        open(rawX, rawY);
    }

    /**
     * panel is cleared before removeView, so a second call (auto-close firing after an outside
     * touch, for example) finds null and returns. Failures from removeView are ignored.
     */
    void close() {
        ui.removeCallbacks(dong);
        View p = panel;
        panel = null;
        if (p == null) return;
        try { wm.removeView(p); } catch (Exception ignored) {}
    }

    /**
     * One shared instance, so removeCallbacks in hen and close can cancel the pending auto-close.
     */
    private final Runnable dong = this::close;

    /**
     * Restarts the countdown: every slider move, chip click, button press and touch inside the
     * panel pushes closing back another 7 s.
     */
    private void hen() {
        ui.removeCallbacks(dong);
        ui.postDelayed(dong, TU_DONG_MS);
    }

    // ─────────────────── dựng giao diện ───────────────────
    private int dp(float dp) {
        // Converts dp to whole pixels, rounded; for example 288 dp at density 3 gives 864 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, ctx.getResources().getDisplayMetrics()));
    }

    /** Nền bo tròn. */
    private GradientDrawable nen(int mau, float bk) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(mau);
        g.setCornerRadius(dp(bk));
        return g;
    }

    private TextView chu(String s, float sp, int mau, boolean dam) {
        TextView v = new TextView(ctx);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(mau);
        if (dam) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /** Một hàng nhãn + phần trăm trên cùng, slider ngay dưới. */
    private SeekBar thanh(LinearLayout vo, String nhan, int min, int max,
                          TextView[] holder, Runnable gui) {
        // Builds a row with a label and a percent text, plus a slider under it. The slider runs
        // from 0 to max − min and shows progress + min. For the rate slider (50..200) the max is
        // 150, so progress 50 reads "100%". holder[0] passes the percent TextView back to the
        // caller.
        LinearLayout hang = new LinearLayout(ctx);
        hang.setOrientation(LinearLayout.HORIZONTAL);
        TextView tvN = chu(nhan, 13, 0xFFE6E6EA, false);
        TextView tvP = chu("", 13, 0xFFF5D06B, true);
        hang.addView(tvN, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        hang.addView(tvP);
        holder[0] = tvP;

        SeekBar sb = new SeekBar(ctx);
        sb.setMax(max - min);
        sb.setProgressTintList(ColorStateList.valueOf(0xFFF5B301));
        sb.setThumbTintList(ColorStateList.valueOf(0xFFF5B301));
        sb.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF3A3D46));
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar b, int p, boolean user) {
                tvP.setText((p + min) + "%");
                // Only user drags are sent, and they are debounced: each change cancels the
                // pending send and re-posts it 250 ms later, so a steady drag sends once after a
                // pause. setProgress from nap has user == false and sends nothing.
                if (user) { ui.removeCallbacks(gui); ui.postDelayed(gui, TRE_GUI_MS); hen(); }
            }
            @Override public void onStartTrackingTouch(SeekBar b) { hen(); }
            @Override public void onStopTrackingTouch(SeekBar b) {
                // Thả tay là gửi ngay, không đợi trễ.
                ui.removeCallbacks(gui);
                // Runs on the calling (UI) thread right away, so the final position is sent even
                // if the drag stopped under 250 ms ago.
                gui.run();
                hen();
            }
        });
        vo.addView(hang);
        vo.addView(sb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        return sb;
    }

    /** Một con chip bật/tắt. */
    private final class Chip {
        final TextView v;
        boolean on;
        final String nhan;
        final Consumer<Boolean> gui;

        Chip(String nhan, Consumer<Boolean> gui) {
            this.nhan = nhan;
            this.gui = gui;
            v = new TextView(ctx);
            v.setText(nhan);
            v.setTextSize(13);
            v.setGravity(Gravity.CENTER);
            v.setSingleLine(true);
            v.setPadding(dp(8), dp(8), dp(8), dp(8));
            v.setTypeface(Typeface.DEFAULT_BOLD);
            v.setOnClickListener(x -> {
                set(!on);
                if (!dangNap) gui.accept(on);
                hen();
            });
            set(false);
        }

        /**
         * Changes state and colours only, with no send; nap and datThongBao rely on this.
         */
        void set(boolean b) {
            on = b;
            v.setTextColor(b ? 0xFF14161C : 0xFFCFD3DC);
            v.setBackground(nen(b ? 0xFFF5B301 : 0xFF2A2C33, 8));
        }
    }

    void open(int rawX, int rawY) {
        if (panel != null) return;
        // ACTION_OUTSIDE is delivered only because FLAG_WATCH_OUTSIDE_TOUCH is set on the window
        // below.
        LinearLayout vo = new LinearLayout(ctx) {
            @Override public boolean dispatchTouchEvent(MotionEvent me) {
                // Chạm ra ngoài menu thì đóng; chạm trong menu thì hoãn tự đóng.
                if (me.getAction() == MotionEvent.ACTION_OUTSIDE) { close(); return true; }
                hen();
                return super.dispatchTouchEvent(me);
            }
        };
        vo.setOrientation(LinearLayout.VERTICAL);
        vo.setBackground(nen(0xF0141418, 8));
        vo.setPadding(dp(12), dp(8), dp(12), dp(10));

        // Đầu menu: nhãn + nút đóng.
        LinearLayout dau = new LinearLayout(ctx);
        dau.setOrientation(LinearLayout.HORIZONTAL);
        dau.setGravity(Gravity.CENTER_VERTICAL);
        dau.addView(chu("Chỉnh nhanh", 14, Color.WHITE, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView nutDong = new ImageView(ctx);
        nutDong.setImageResource(R.drawable.ic_dong);
        nutDong.setPadding(dp(8), dp(4), dp(4), dp(4));
        nutDong.setOnClickListener(x -> close());
        dau.addView(nutDong, new LinearLayout.LayoutParams(dp(34), dp(30)));
        vo.addView(dau);

        // Ba thanh trượt.
        TextView[] val = new TextView[1];
        sbRate = thanh(vo, "Tốc độ đọc", 50, 200, val, guiRate);
        tvRate = val[0];
        sbVoice = thanh(vo, "Âm lượng giọng", 0, 100, val, guiVoice);
        tvVoice = val[0];
        sbMusic = thanh(vo, "Âm lượng nhạc nền", 0, 100, val, guiMusic);
        tvMusic = val[0];

        // Lưới chip, hai cột.
        cChat = new Chip("Đọc bình luận", on -> NodeService.post("/api/voice",
                "{\"chat\":{\"on\":" + on + "}}"));
        // Each chip posts its boolean in a fixed JSON literal; for example, switching "Đọc tên"
        // off sends {"chat":{"withName":false}} to /api/voice.
        cTen = new Chip("Đọc tên", on -> NodeService.post("/api/voice",
                "{\"chat\":{\"withName\":" + on + "}}"));
        cNhac = new Chip("Nhạc nền", on -> NodeService.post("/api/music",
                "{\"on\":" + on + "}"));
        cTenBai = new Chip("Hiện tên bài", on -> NodeService.post("/api/music",
                "{\"showName\":" + on + "}"));
        cTb = new Chip("Thông báo", on -> NodeService.post("/api/ov",
                "{\"toast\":" + on + "}"));
        // Three rows of two; the null leaves the last row with only cTb, which then takes the full
        // width through its weight of 1.
        Chip[][] luoi = {{cChat, cTen}, {cNhac, cTenBai}, {cTb, null}};
        for (Chip[] c : luoi) {
            LinearLayout h = new LinearLayout(ctx);
            h.setOrientation(LinearLayout.HORIZONTAL);
            for (Chip x : c) if (x != null) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                p.setMargins(dp(2), dp(3), dp(2), dp(3));
                h.addView(x.v, p);
            }
            vo.addView(h);
        }

        // Hai nút lệnh nhanh.
        LinearLayout h = new LinearLayout(ctx);
        h.setOrientation(LinearLayout.HORIZONTAL);
        // Each pair is label and command; pressing "Bỏ câu" posts {"cmd":"skip"} to /api/ctl.
        String[][] lenh = {{"Bỏ câu", "skip"}, {"Xóa hàng chờ", "clear"}};
        for (String[] l : lenh) {
            TextView b = chu(l[0], 13, 0xFFF5B301, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(dp(8), dp(8), dp(8), dp(8));
            b.setBackground(nen(0xFF1F1B0D, 8));
            String cmd = l[1];
            b.setOnClickListener(x -> {
                NodeService.post("/api/ctl", "{\"cmd\":\"" + cmd + "\"}");
                hen();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            p.setMargins(dp(2), dp(6), dp(2), 0);
            h.addView(b, p);
        }
        vo.addView(h);

        // TYPE_APPLICATION_OVERLAY from Android O onward, TYPE_PHONE on older versions.
        int kieu = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE keeps key input with other windows, NOT_TOUCH_MODAL lets touches outside
        // pass through to what lies behind, and WATCH_OUTSIDE_TOUCH reports them here as
        // ACTION_OUTSIDE.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                dp(288), ViewGroup.LayoutParams.WRAP_CONTENT, kieu,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        int w = ctx.getResources().getDisplayMetrics().widthPixels;
        int cao = ctx.getResources().getDisplayMetrics().heightPixels;
        // Đặt cạnh điểm chạm, lệch sang phải, giữ trong màn hình.
        lp.x = Math.max(dp(8), Math.min(rawX + dp(64), w - dp(288) - dp(8)));
        // Kept between 40 dp from the top and 400 dp above the bottom; on a short screen the max
        // wins and the panel sits at 40 dp.
        lp.y = Math.max(dp(40), Math.min(rawY, cao - dp(400)));
        // panel is set only after addView succeeds; on failure the method returns with no timer
        // and no state fetch.
        try { wm.addView(vo, lp); panel = vo; } catch (Exception e) { return; }
        hen();

        // Nạp trạng thái hiện tại.
        new Thread(() -> {
            String a = NodeService.get("/api/state", 3000);
            String b = NodeService.get("/api/music", 3000);
            ui.post(() -> nap(a, b));
        }, "vsm-menu").start();
    }

    /**
     * Returns if the panel closed while fetching. Rate progress is rate − 50 clamped to 0..150
     * (rate 120 gives 70). A missing chat object turns both chat chips on, and music defaults to
     * vol 50, off, name shown. Parse errors are ignored, and the finally clears dangNap.
     */
    private void nap(String json, String nhacJson) {
        if (panel == null) return;
        dangNap = true;
        try {
            if (json != null) {
                JSONObject vs = new JSONObject(json)
                        .optJSONObject("voice");
                if (vs != null) {
                    sbRate.setProgress(Math.max(0, Math.min(150, vs.optInt("rate", 100) - 50)));
                    sbVoice.setProgress(Math.max(0, Math.min(100, vs.optInt("vol", 100))));
                    JSONObject ch = vs.optJSONObject("chat");
                    cChat.set(ch == null || ch.optBoolean("on", true));
                    cTen.set(ch == null || ch.optBoolean("withName", true));
                }
            }
            if (nhacJson != null) {
                JSONObject mu = new JSONObject(nhacJson);
                sbMusic.setProgress(Math.max(0, Math.min(100, mu.optInt("vol", 50))));
                cNhac.set(mu.optBoolean("on", false));
                cTenBai.set(mu.optBoolean("showName", true));
            }
            // Set explicitly because setProgress to an unchanged value (0 on a fresh slider) fires
            // no change callback, which would leave the label blank.
            tvRate.setText((sbRate.getProgress() + 50) + "%");
            tvVoice.setText(sbVoice.getProgress() + "%");
            tvMusic.setText(sbMusic.getProgress() + "%");
        } catch (Exception ignored) {
        } finally {
            dangNap = false;
        }
    }

    /** Đồng bộ chip thông báo mà không gửi lệnh. */
    void datThongBao(boolean bat) {
        // cTb exists only after the first open; set only repaints, so nothing is posted.
        if (cTb != null) { dangNap = true; cTb.set(bat); dangNap = false; }
    }

    /**
     * Reads progress when it runs, so a delayed send carries the latest slider value.
     */
    private final Runnable guiVoice = () -> NodeService.post("/api/voice",
            "{\"vol\":" + sbVoice.getProgress() + "}");

    private final Runnable guiMusic = () -> NodeService.post("/api/music",
            "{\"vol\":" + sbMusic.getProgress() + "}");

    /**
     * Adds back the 50 offset: progress 70 posts {"rate":120}.
     */
    private final Runnable guiRate = () -> NodeService.post("/api/voice",
            "{\"rate\":" + (sbRate.getProgress() + 50) + "}");
}
