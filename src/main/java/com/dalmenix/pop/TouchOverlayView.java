/*
 * Draws an on-screen gamepad over the game and turns touches into controller input through native
 * calls. Until the native side reports boot ready, a polling runnable keeps redrawing a loading
 * screen with shader progress, and touches are swallowed. After that, a virtual left stick, a
 * right-side camera drag area and a set of round buttons feed axes and buttons. Positions and
 * sizes come from onSizeChanged, so every control has zero centre and radius until the first size
 * change. Three runnables posted to this view (boot polling, FPS sampling, camera smoothing) share
 * fields with onDraw and onTouchEvent, and all three are removed on detach.
 */
package com.dalmenix.pop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class TouchOverlayView extends View {

    /**
     * Icon ids used only as the switch keys in drawIcon; each Btn carries one, and drawBootOverlay
     * also borrows ICON_ELIKA for its centre emblem.
     */
    private static final int ICON_JUMP   = 1;
    private static final int ICON_CLAW   = 2;
    private static final int ICON_SWORD  = 3;
    private static final int ICON_ELIKA  = 4;
    private static final int ICON_GRIP   = 5;
    private static final int ICON_LIGHT  = 6;
    private static final int ICON_TALK   = 7;
    private static final int ICON_LOOK   = 8;
    private static final int ICON_MAP    = 9;
    private static final int ICON_PAUSE  = 10;
    private static final int ICON_HUD    = 11;

    /**
     * Bridges into native code. Axis values are signed 16-bit: sticks use -32767..32767 around 0,
     * and the two trigger axes use -32768 for released and 32767 for pressed.
     */
    static native void nativeSetAxis(int axis, short value);
    static native void nativeSetButton(int buttonCode, boolean down);
    static native void nativeEnsureGamepad();
    static native long nativeGetPresentedFrames();
    /**
     * Boot and shader-progress queries used only while the loading screen is drawn. A shader state
     * of 1 means counting progress and 2 means finished; any other value is shown as engine
     * initialisation.
     */
    private static native boolean nativeIsBootReady();
    private static native int nativeGetShaderState();
    private static native int nativeGetShaderDone();
    private static native int nativeGetShaderTotal();

    /**
     * One round on-screen button. A code of 0 or more is passed to nativeSetButton, -1 and -2
     * drive trigger axes, and -99 is the HUD toggle, which never reaches native code.
     */
    private static class Btn {
        String caption;
        float cx, cy, r;
        int code;
        int iconType;
        int fillColor;
        int glowColor;
        /**
         * Set by sendBtn and read by the drawing code to switch to the glow fill and dark icon
         * ink.
         */
        boolean pressed;
        /**
         * Primary buttons get four small diamonds on their rim.
         */
        boolean primary;

        Btn(String caption, int code, int iconType, int fillColor, int glowColor, boolean primary) {
            this.caption = caption;
            this.code = code;
            this.iconType = iconType;
            this.fillColor = fillColor;
            this.glowColor = glowColor;
            this.primary = primary;
        }
    }

    /**
     * Virtual stick: (cx, cy, r) is the base circle and (kx, ky) the knob, which rests at the
     * centre when no finger owns the stick.
     */
    private static class Stick {
        float cx, cy, kx, ky, r;
        /**
         * Id of the pointer driving the stick, or -1 when free. Only one finger can own it at a
         * time.
         */
        int pointerId = -1;
        int axisX, axisY;

        Stick(int axisX, int axisY) {
            this.axisX = axisX;
            this.axisY = axisY;
        }
    }

    private final Paint barFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Btn> buttons = new ArrayList<>();
    /**
     * Left stick drives native axes 0 (X) and 1 (Y).
     */
    private final Stick leftStick = new Stick(0, 1);
    /**
     * Maps pointer id to the button that finger pressed, so the matching up event releases the
     * right button even when several fingers are down.
     */
    private final SparseArray<Btn> activeBtns = new SparseArray<>();
    /**
     * When true, only the HUD toggle is drawn and hit-tested, and the stick and camera area ignore
     * touches.
     */
    private boolean hidden = false;

    /**
     * Camera drag state. camLast is the previous position used for deltas, camCur is where the
     * touch marker is drawn, camAccum holds motion gathered since the last camTicker run, and
     * camSmooth is the smoothed right-stick output.
     */
    private int camPointerId = -1;
    private float camLastX = 0f;
    private float camLastY = 0f;
    private float camCurX = 0f;
    private float camCurY = 0f;
    private float camAccumDx = 0f;
    private float camAccumDy = 0f;
    private float camSmoothX = 0f;
    private float camSmoothY = 0f;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goldOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goldInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fpsBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fpsBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fpsTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF fpsRect = new RectF();
    private final RectF tmpRect = new RectF();
    private final Path iconPath = new Path();

    /**
     * FPS sampling state for fpsTicker. lastTimeMs stays 0 until the first sample, which is how
     * the first run is recognised.
     */
    private long lastFrames = 0;
    private long lastTimeMs = 0;
    private int currentFps = 0;
    private boolean bootComplete = false;
    private long bootStartMs = 0;
    private long bootBaseFrames = 0;
    private final boolean showFps;

    /**
     * Polls the native boot flag every 60 ms. Each poll also redraws, which animates the spinner
     * and the elapsed-time text. Once boot is ready it sets bootComplete and stops reposting, so
     * onDraw switches to the controls and onTouchEvent starts accepting input.
     */
    private final Runnable bootTicker = new Runnable() {
        @Override
        public void run() {
            if (nativeIsBootReady()) {
                bootComplete = true;
                invalidate();
                return;
            }
            invalidate();
            postDelayed(this, 60);
        }
    };

    /**
     * Samples presented frames every 500 ms and turns the difference into frames per second. For
     * example, 15 new frames over 500 ms gives round(15 * 1000 / 500) = 30. The first run only
     * records a baseline, and a frame count that went backwards shows 0 instead of a negative
     * rate.
     */
    private final Runnable fpsTicker = new Runnable() {
        @Override
        public void run() {
            long nowMs = SystemClock.elapsedRealtime();
            long frames = nativeGetPresentedFrames();

            // The nowMs > lastTimeMs check keeps the division away from a zero interval.
            if (lastTimeMs > 0 && nowMs > lastTimeMs) {
                long dFrames = frames - lastFrames;
                long dMs = nowMs - lastTimeMs;
                currentFps = dFrames >= 0 ? (int) Math.round(dFrames * 1000.0 / dMs) : 0;
            }

            lastFrames = frames;
            lastTimeMs = nowMs;
            invalidate();
            postDelayed(this, 500);
        }
    };

    /**
     * Runs about every 16 ms while a camera finger is down and writes right-stick axes 2 and 3.
     * With no camera finger it zeroes any leftover output once and stops reposting itself.
     */
    private final Runnable camTicker = new Runnable() {
        @Override
        public void run() {
            if (camPointerId == -1) {
                if (camSmoothX != 0f || camSmoothY != 0f) {
                    camSmoothX = 0f;
                    camSmoothY = 0f;
                    nativeSetAxis(2, (short) 0);
                    nativeSetAxis(3, (short) 0);
                }
                return;
            }

            // Turn the finger motion gathered since the last tick into a right-stick
            // deflection with a minimum response and light smoothing.
            float viewW = Math.max(getWidth(), 1280);
            // Despite its name, this is the finger travel per tick that gives full deflection, not
            // a threshold. The width is floored at 1280, so on a 1280-wide view it is 6.656 px and
            // wider screens need proportionally more travel.
            float deadZone = viewW * 0.0052f;

            // Accumulated motion is used once per tick and then cleared, so the output follows
            // speed, not distance from the touch-down point.
            float dx = clamp(camAccumDx / deadZone, -1f, 1f);
            float dy = clamp(camAccumDy / deadZone, -1f, 1f);
            camAccumDx = 0f;
            camAccumDy = 0f;

            // Any motion above 1.5 percent is lifted to at least 28 percent deflection, and full
            // input still maps to exactly 1. For example, 3.3 px on a 1280-wide view gives dx of
            // about 0.5, which becomes 0.28 + 0.36 = 0.64.
            if (Math.abs(dx) > 0.015f) {
                dx = Math.signum(dx) * (0.28f + Math.abs(dx) * 0.72f);
            } else {
                dx = 0f;
            }
            if (Math.abs(dy) > 0.015f) {
                dy = Math.signum(dy) * (0.28f + Math.abs(dy) * 0.72f);
            } else {
                dy = 0f;
            }

            // Exponential smoothing that keeps 18 percent of the last output. From rest, 0.64
            // gives 0.5248, sent as (short) (0.5248 * 32767) = 17196. The result stays within
            // -1..1 because it mixes two values in that range, so the short cast cannot overflow.
            camSmoothX = camSmoothX * 0.18f + dx * 0.82f;
            camSmoothY = camSmoothY * 0.18f + dy * 0.82f;

            // Snaps small residues to zero so the camera stops after the finger stops, instead of
            // decaying forever.
            if (Math.abs(camSmoothX) < 0.04f) camSmoothX = 0f;
            if (Math.abs(camSmoothY) < 0.04f) camSmoothY = 0f;

            nativeSetAxis(2, (short) (camSmoothX * 32767));
            nativeSetAxis(3, (short) (camSmoothY * 32767));

            postDelayed(this, 16);
        }
    };

    /**
     * Reads the show_fps flag from pop_settings.properties in the app's external files directory,
     * or the internal files directory when external storage is unavailable. A missing file, a
     * missing key, or any exception while reading leaves FPS display on.
     */
    public TouchOverlayView(Context context) {
        super(context);
        boolean fps = true;
        try {
            File dir = context.getExternalFilesDir(null);
            if (dir == null) dir = context.getFilesDir();
            File settings = new File(dir, "pop_settings.properties");
            if (settings.isFile()) {
                Properties p = new Properties();
                try (FileInputStream fis = new FileInputStream(settings)) {
                    p.load(fis);
                }
                // Boolean.parseBoolean treats anything other than a case-insensitive "true" as
                // false.
                fps = Boolean.parseBoolean(p.getProperty("show_fps", "true"));
            }
        } catch (Exception ignored) {
        }
        showFps = fps;

        goldOuterPaint.setStyle(Paint.Style.STROKE);
        goldOuterPaint.setStrokeWidth(3.6f);
        goldOuterPaint.setColor(Color.argb(215, 212, 175, 55));

        goldInnerPaint.setStyle(Paint.Style.STROKE);
        goldInnerPaint.setStrokeWidth(1.5f);
        goldInnerPaint.setColor(Color.argb(135, 250, 232, 160));

        iconFillPaint.setStyle(Paint.Style.FILL);
        iconFillPaint.setColor(Color.argb(245, 255, 244, 214));

        iconStrokePaint.setStyle(Paint.Style.STROKE);
        iconStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        iconStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        iconStrokePaint.setColor(Color.argb(245, 255, 244, 214));

        captionPaint.setColor(Color.argb(220, 245, 222, 165));
        captionPaint.setTextAlign(Paint.Align.CENTER);
        captionPaint.setTypeface(Typeface.SERIF);
        captionPaint.setFakeBoldText(true);

        fpsBgPaint.setColor(Color.argb(175, 22, 15, 10));
        fpsBorderPaint.setStyle(Paint.Style.STROKE);
        fpsBorderPaint.setStrokeWidth(2f);
        fpsBorderPaint.setColor(Color.argb(180, 212, 175, 55));

        fpsTextPaint.setColor(Color.parseColor("#8EF56E"));
        fpsTextPaint.setTypeface(Typeface.MONOSPACE);
        fpsTextPaint.setFakeBoldText(true);
        fpsTextPaint.setTextSize(32f);

        // The caption, code and icon of each button are fixed here, but positions are assigned
        // later in onSizeChanged by matching codes, so each code must appear once. List order is
        // also hit-test order in onTouchEvent.
        buttons.add(new Btn("JUMP",   0, ICON_JUMP,   Color.argb(150, 18, 68, 52), Color.argb(215, 76, 209, 148), true));
        buttons.add(new Btn("CLAW",   1, ICON_CLAW,   Color.argb(150, 82, 22, 24), Color.argb(215, 231, 96, 80), true));
        buttons.add(new Btn("SWORD",  2, ICON_SWORD,  Color.argb(150, 22, 46, 86), Color.argb(215, 92, 172, 245), true));
        buttons.add(new Btn("ELIKA",  3, ICON_ELIKA,  Color.argb(155, 96, 68, 16), Color.argb(225, 255, 214, 92), true));
        buttons.add(new Btn("GRIP",   -2, ICON_GRIP,   Color.argb(145, 52, 36, 24), Color.argb(215, 230, 178, 96), true));

        buttons.add(new Btn("LIGHT",  10, ICON_LIGHT, Color.argb(140, 30, 62, 72), Color.argb(215, 130, 235, 240), false));
        buttons.add(new Btn("TALK",   -1, ICON_TALK,  Color.argb(140, 42, 46, 76), Color.argb(215, 170, 195, 255), false));
        buttons.add(new Btn("LOOK",   9, ICON_LOOK, Color.argb(140, 48, 36, 28), Color.argb(215, 225, 195, 130), false));
        buttons.add(new Btn("MAP",    4, ICON_MAP,   Color.argb(135, 36, 26, 18), Color.argb(205, 215, 180, 105), false));
        buttons.add(new Btn("PAUSE",  6, ICON_PAUSE, Color.argb(135, 36, 26, 18), Color.argb(205, 215, 180, 105), false));

        // Code -99 is the HUD show/hide toggle.
        buttons.add(new Btn("", -99, ICON_HUD, Color.argb(120, 32, 22, 16), Color.argb(200, 212, 175, 55), false));

        // Records when the loading screen started, so the boot overlay can show elapsed seconds
        // and drive its spinner and pulse.
        bootStartMs = SystemClock.elapsedRealtime();
        bootBaseFrames = nativeGetPresentedFrames();
        // Boot polling starts at once, while the first FPS sample waits 500 ms and runs only when
        // FPS display is enabled.
        post(bootTicker);

        if (showFps) {
            postDelayed(fpsTicker, 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops all three self-reposting runnables, so none keeps calling native code or
        // invalidating after the view leaves the window.
        removeCallbacks(fpsTicker);
        removeCallbacks(camTicker);
        removeCallbacks(bootTicker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Base radius from the shorter side. A 1920x1080 view gives br = 91.8, a stick radius of
        // about 135.9 and FPS text of max(22, 28.5) = 28.5 px.
        float br = Math.min(w, h) * 0.085f;
        fpsTextPaint.setTextSize(Math.max(22f, br * 0.31f));

        leftStick.cx = w * 0.135f;
        leftStick.cy = h * 0.720f;
        leftStick.r = br * 1.48f;
        // The knob is re-centred on every resize, so a stick held through a size change jumps back
        // to rest until the next move.
        leftStick.kx = leftStick.cx;
        leftStick.ky = leftStick.cy;

        // Right cluster: X largest at the bottom right, A above it, Y and B to the left, and the
        // left-trigger GRIP higher up.
        setBtn(2, w * 0.885f, h * 0.785f, br * 0.96f);
        setBtn(0, w * 0.885f, h * 0.545f, br * 0.76f);
        setBtn(3, w * 0.775f, h * 0.575f, br * 0.68f);
        setBtn(1, w * 0.775f, h * 0.805f, br * 0.68f);
        setBtn(-2, w * 0.790f, h * 0.200f, br * 0.62f);

        setBtn(9, w * 0.085f, h * 0.190f, br * 0.62f);
        setBtn(-1, w * 0.175f, h * 0.190f, br * 0.62f);
        setBtn(10, w * 0.905f, h * 0.190f, br * 0.62f);

        // Top centre row: BACK, the HUD toggle, then START.
        setBtn(4, w * 0.415f, h * 0.135f, br * 0.48f);
        setBtn(-99, w * 0.500f, h * 0.165f, br * 0.40f);
        setBtn(6, w * 0.585f, h * 0.135f, br * 0.48f);
    }

    /**
     * Places the first button whose code matches. An unknown code is ignored, leaving that button
     * at zero size, where it can never be hit.
     */
    private void setBtn(int code, float cx, float cy, float r) {
        for (Btn b : buttons) {
            if (b.code == code) {
                b.cx = cx;
                b.cy = cy;
                b.r = r;
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until boot completes, the loading screen replaces everything, including the FPS box.
        if (!bootComplete) {
            drawBootOverlay(canvas);
            return;
        }

        if (showFps) {
            // FPS is colour-coded: green at 25 and above, yellow from 15 to 24, red below 15. The
            // box stays visible even when the HUD is hidden.
            String fpsText = currentFps + " FPS";
            if (currentFps >= 25) {
                fpsTextPaint.setColor(Color.parseColor("#8EF56E"));
            } else if (currentFps >= 15) {
                fpsTextPaint.setColor(Color.parseColor("#FFD966"));
            } else {
                fpsTextPaint.setColor(Color.parseColor("#FF6B6B"));
            }
            float textWidth = fpsTextPaint.measureText(fpsText);
            float textH = fpsTextPaint.getTextSize();
            float pad = 14f;
            float left = (getWidth() - (textWidth + 2 * pad)) * 0.5f;
            float top = 10f;
            fpsRect.set(left, top, left + textWidth + 2 * pad, top + textH + pad);
            canvas.drawRoundRect(fpsRect, 12f, 12f, fpsBgPaint);
            canvas.drawRoundRect(fpsRect, 12f, 12f, fpsBorderPaint);
            // The baseline works out to top + textH + 1, which sits the text inside a box that is
            // textH + pad tall.
            canvas.drawText(fpsText, left + pad, top + pad + textH - pad + 1f, fpsTextPaint);
        }

        if (!hidden) {
            drawPersianStick(canvas, leftStick);
            // A translucent ring marks the live camera finger. goldInnerPaint is put back to its
            // normal colour afterwards, because the medallions drawn next share it.
            if (camPointerId != -1) {
                fillPaint.setColor(Color.argb(45, 255, 220, 120));
                canvas.drawCircle(camCurX, camCurY, 44f, fillPaint);
                goldInnerPaint.setColor(Color.argb(150, 245, 212, 115));
                canvas.drawCircle(camCurX, camCurY, 44f, goldInnerPaint);
                goldInnerPaint.setColor(Color.argb(135, 250, 232, 160));
            }
        }

        // When hidden, only the HUD toggle is drawn, so the player can still bring the controls
        // back.
        for (Btn b : buttons) {
            if (hidden && b.code != -99) continue;
            drawPersianMedallion(canvas, b);
        }
    }

    private void drawBootOverlay(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Returns early on a zero-sized view, where the layout maths below would place everything
        // at degenerate sizes.
        if (w <= 0 || h <= 0) return;

        canvas.drawColor(Color.rgb(14, 10, 7));

        long now = SystemClock.elapsedRealtime();
        long elapsed = Math.max(0, now - bootStartMs);
        float elapsedSec = elapsed / 1000f;

        int shaderState = nativeGetShaderState();
        int shaderDone = nativeGetShaderDone();
        int shaderTotal = nativeGetShaderTotal();

        float cx = w * 0.5f;
        float cy = h * 0.39f;
        float lr = Math.min(w, h) * 0.11f;

        goldInnerPaint.setColor(Color.argb(90, 212, 175, 55));
        canvas.drawCircle(cx, cy, lr, goldInnerPaint);

        goldOuterPaint.setStrokeWidth(5f);
        goldOuterPaint.setColor(Color.argb(235, 232, 192, 85));
        tmpRect.set(cx - lr, cy - lr, cx + lr, cy + lr);
        // Spins at 0.22 degrees per millisecond (220 degrees per second), drawing two 110-degree
        // arcs half a turn apart.
        float spin = (elapsed * 0.22f) % 360f;
        canvas.drawArc(tmpRect, spin, 110f, false, goldOuterPaint);
        canvas.drawArc(tmpRect, spin + 180f, 110f, false, goldOuterPaint);

        drawIcon(canvas, ICON_ELIKA, cx, cy, lr * 0.52f, false);

        captionPaint.setTextSize(Math.max(36f, Math.min(w, h) * 0.048f));
        captionPaint.setColor(Color.argb(245, 245, 216, 138));
        canvas.drawText("PRINCE OF PERSIA", cx, cy + lr + Math.min(w, h) * 0.095f, captionPaint);

        String status;
        float progress = -1f;

        // Shows counted progress only when the total is known. done is clamped to the total, so
        // 120 of 480 shows 25 percent and an over-count never shows more than 100.
        if (shaderState == 1 && shaderTotal > 0) {
            int done = Math.min(shaderDone, shaderTotal);
            progress = (float) done / shaderTotal;
            int pct = Math.min(100, Math.round(progress * 100f));
            status = String.format(Locale.US, "Precompiling Shaders  %d / %d  (%d%%)", done, shaderTotal, pct);
        } else if (shaderState == 2) {
            progress = 1f;
            status = String.format(Locale.US, "Starting Game...  %.1fs", elapsedSec);
        } else {
            status = String.format(Locale.US, "Initializing Engine...  %.1fs", elapsedSec);
        }

        captionPaint.setTextSize(Math.max(24f, Math.min(w, h) * 0.03f));
        captionPaint.setColor(Color.argb(235, 238, 224, 190));
        canvas.drawText(status, cx, cy + lr + Math.min(w, h) * 0.155f, captionPaint);

        float barW = Math.min(w * 0.52f, 760f);
        float barH = Math.max(12f, Math.min(w, h) * 0.015f);
        float barX = cx - barW * 0.5f;
        float barY = cy + lr + Math.min(w, h) * 0.185f;

        goldOuterPaint.setStrokeWidth(2.5f);
        goldOuterPaint.setColor(Color.argb(170, 226, 186, 92));
        tmpRect.set(barX, barY, barX + barW, barY + barH);
        canvas.drawRoundRect(tmpRect, barH * 0.5f, barH * 0.5f, goldOuterPaint);

        // Without a known progress the bar pulses.
        if (progress < 0f) {
            // The pulse swings between 0.05 and 0.25, which is always above the 0.01 cutoff below,
            // so an indeterminate bar is always drawn.
            progress = 0.15f + 0.10f * (float) Math.sin(elapsed * 0.004);
        }
        if (progress > 0.01f) {
            // The fill is at least barH wide, so its rounded ends still form a full cap at small
            // progress.
            float fillW = Math.max(barH, barW * progress);
            tmpRect.set(barX + 2f, barY + 2f, barX + fillW - 2f, barY + barH - 2f);
            barFillPaint.setStyle(Paint.Style.FILL);
            barFillPaint.setColor(Color.argb(235, 226, 186, 86));
            canvas.drawRoundRect(tmpRect, barH * 0.5f, barH * 0.5f, barFillPaint);
        }

        captionPaint.setTextSize(Math.max(18f, Math.min(w, h) * 0.022f));
        captionPaint.setColor(Color.argb(165, 200, 185, 155));
        canvas.drawText("Audio muted until shader cache finishes compiling",
            cx, barY + barH + Math.min(w, h) * 0.048f, captionPaint);

        // Restores the normal colour of the shared goldInnerPaint, which this method changed for
        // the emblem ring and which the medallions use unchanged.
        goldInnerPaint.setColor(Color.argb(135, 250, 232, 160));
    }

    /**
     * Draws the stick base, two gold rings, eight tick marks every 45 degrees (every second one
     * longer inward), and the knob at its current offset. The knob brightens while a finger owns
     * the stick.
     */
    private void drawPersianStick(Canvas canvas, Stick s) {
        fillPaint.setColor(Color.argb(115, 24, 16, 11));
        canvas.drawCircle(s.cx, s.cy, s.r, fillPaint);

        goldOuterPaint.setStrokeWidth(3.8f);
        canvas.drawCircle(s.cx, s.cy, s.r, goldOuterPaint);
        canvas.drawCircle(s.cx, s.cy, s.r * 0.87f, goldInnerPaint);

        iconStrokePaint.setStrokeWidth(2.2f);
        iconStrokePaint.setColor(Color.argb(160, 235, 200, 110));
        // Even indices start at 0.72 r and odd ones at 0.80 r, so the four compass ticks are
        // longer than the four diagonal ones.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * i / 4.0;
            float r0 = (i % 2 == 0) ? s.r * 0.72f : s.r * 0.80f;
            float r1 = s.r * 0.94f;
            canvas.drawLine(s.cx + (float) Math.cos(a) * r0,
                            s.cy + (float) Math.sin(a) * r0,
                            s.cx + (float) Math.cos(a) * r1,
                            s.cy + (float) Math.sin(a) * r1,
                            iconStrokePaint);
        }

        boolean active = s.pointerId != -1;
        float knobR = s.r * 0.39f;
        fillPaint.setColor(active ? Color.argb(210, 236, 190, 82) : Color.argb(165, 196, 152, 68));
        canvas.drawCircle(s.kx, s.ky, knobR, fillPaint);
        goldOuterPaint.setStrokeWidth(2.6f);
        canvas.drawCircle(s.kx, s.ky, knobR, goldOuterPaint);
        fillPaint.setColor(Color.argb(190, 255, 244, 205));
        canvas.drawCircle(s.kx, s.ky, knobR * 0.36f, fillPaint);
    }

    /**
     * Draws one button: fill, gold rings that thicken when pressed, rim diamonds for primary
     * buttons, icon, caption and key badge. Every shared paint it changes is set here first, since
     * other buttons leave different values.
     */
    private void drawPersianMedallion(Canvas canvas, Btn b) {
        float cx = b.cx;
        float cy = b.cy;
        float r = b.r;

        fillPaint.setColor(b.pressed ? b.glowColor : b.fillColor);
        canvas.drawCircle(cx, cy, r, fillPaint);

        goldOuterPaint.setStrokeWidth(b.pressed ? 4.8f : 3.4f);
        goldOuterPaint.setColor(b.pressed ? Color.argb(255, 255, 238, 155) : Color.argb(215, 212, 175, 55));
        canvas.drawCircle(cx, cy, r, goldOuterPaint);
        canvas.drawCircle(cx, cy, r * 0.86f, goldInnerPaint);

        if (b.primary) {
            iconFillPaint.setColor(Color.argb(220, 238, 205, 110));
            float d = r * 0.085f;
            drawDiamond(canvas, cx, cy - r, d);
            drawDiamond(canvas, cx, cy + r, d);
            drawDiamond(canvas, cx - r, cy, d);
            drawDiamond(canvas, cx + r, cy, d);
        }

        boolean hasCaption = b.caption != null && !b.caption.isEmpty();
        // With a caption the icon moves up by 0.11 r and shrinks to 0.44 r to leave room for the
        // text at 0.66 r below centre. The caption-less HUD toggle keeps a centred 0.48 r icon.
        float iconCy = hasCaption ? cy - r * 0.11f : cy;
        float iconR = hasCaption ? r * 0.44f : r * 0.48f;
        drawIcon(canvas, b.iconType, cx, iconCy, iconR, b.pressed);

        if (hasCaption) {
            captionPaint.setTextSize(r * 0.27f);
            captionPaint.setColor(b.pressed ? Color.argb(255, 30, 18, 8) : Color.argb(230, 248, 228, 175));
            canvas.drawText(b.caption, cx, cy + r * 0.66f, captionPaint);
        }

        drawKeyBadgeCircle(canvas, b, cx, cy, r);
    }

    /**
     * Controller label shown on each badge. The -1 and -2 trigger codes are labelled LB and LT,
     * and unlisted codes such as the -99 HUD toggle get an empty label, which means no badge.
     */
    private String getMappedKeyLabel(Btn b) {
        switch (b.code) {
            case -2: return "LT";
            case -1: return "LB";
            case 0: return "A";
            case 1: return "B";
            case 2: return "X";
            case 3: return "Y";
            case 4: return "BACK";
            case 6: return "START";
            case 9: return "RB";
            case 10: return "RT";
            default: return "";
        }
    }

    private void drawKeyBadgeCircle(Canvas canvas, Btn b, float cx, float cy, float r) {
        String label = getMappedKeyLabel(b);
        if (label == null || label.isEmpty()) return;

        // Badge radius is a third of the button radius clamped to 17..34 px. For r = 88 it is
        // 29.9, centred 0.66 r up and to the right of the button centre.
        float badgeR = Math.max(17f, Math.min(r * 0.34f, 34f));
        float bx = cx + r * 0.66f;
        float by = cy - r * 0.66f;

        fillPaint.setColor(b.pressed ? Color.argb(250, 250, 224, 120) : Color.argb(238, 16, 11, 7));
        canvas.drawCircle(bx, by, badgeR, fillPaint);

        goldOuterPaint.setStrokeWidth(Math.max(2.4f, badgeR * 0.14f));
        goldOuterPaint.setColor(b.pressed ? Color.argb(255, 255, 242, 180) : Color.argb(245, 238, 198, 88));
        canvas.drawCircle(bx, by, badgeR, goldOuterPaint);

        // Four- and five-letter labels (BACK, START) use a smaller font so they fit inside the
        // badge.
        boolean longLabel = label.length() > 2;
        captionPaint.setTextSize(badgeR * (longLabel ? 0.72f : 1.05f));
        captionPaint.setColor(b.pressed ? Color.argb(255, 25, 15, 6) : Color.argb(255, 255, 242, 185));

        Paint.FontMetrics fm = captionPaint.getFontMetrics();
        // ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and centres the glyphs vertically on by.
        float textY = by - (fm.ascent + fm.descent) * 0.5f;
        canvas.drawText(label, bx, textY, captionPaint);
    }

    /**
     * Small filled diamond with half-diagonal d. It reuses iconPath and iconFillPaint, so the
     * caller sets the colour first.
     */
    private void drawDiamond(Canvas canvas, float cx, float cy, float d) {
        iconPath.reset();
        iconPath.moveTo(cx, cy - d);
        iconPath.lineTo(cx + d, cy);
        iconPath.lineTo(cx, cy + d);
        iconPath.lineTo(cx - d, cy);
        iconPath.close();
        canvas.drawPath(iconPath, iconFillPaint);
    }

    /**
     * Draws one icon at centre (cx, cy) with half-size s. Pressed buttons use dark ink over their
     * bright glow fill. Stroke width scales with s but never drops below 2.6 px.
     */
    private void drawIcon(Canvas canvas, int type, float cx, float cy, float s, boolean pressed) {
        int c = pressed ? Color.argb(255, 28, 18, 10) : Color.argb(245, 255, 245, 218);
        iconFillPaint.setColor(c);
        iconStrokePaint.setColor(c);
        iconStrokePaint.setStrokeWidth(Math.max(2.6f, s * 0.14f));
        // iconPath is shared by every shape, so each case starts from an empty path, and
        // multi-part cases reset it between parts.
        iconPath.reset();

        switch (type) {
            case ICON_JUMP:
                iconPath.moveTo(cx - s * 0.68f, cy + s * 0.38f);
                iconPath.quadTo(cx - s * 0.05f, cy - s * 0.58f, cx + s * 0.72f, cy - s * 0.36f);
                iconPath.quadTo(cx + s * 0.08f, cy - s * 0.18f, cx - s * 0.42f, cy + s * 0.62f);
                iconPath.close();
                canvas.drawPath(iconPath, iconFillPaint);
                iconPath.reset();
                iconPath.moveTo(cx + s * 0.28f, cy - s * 0.68f);
                iconPath.lineTo(cx + s * 0.80f, cy - s * 0.38f);
                iconPath.lineTo(cx + s * 0.44f, cy + s * 0.06f);
                canvas.drawPath(iconPath, iconStrokePaint);
                break;

            case ICON_CLAW:
                // Three slanted claw marks 0.42 s apart, with slightly different vertical offsets.
                for (int i = 0; i < 3; i++) {
                    float ox = (i - 1) * s * 0.42f;
                    float oy = i == 0 ? s * 0.10f : (i == 1 ? -s * 0.05f : s * 0.12f);
                    iconPath.reset();
                    iconPath.moveTo(cx + ox - s * 0.26f, cy + oy - s * 0.52f);
                    iconPath.quadTo(cx + ox + s * 0.14f, cy + oy - s * 0.04f, cx + ox + s * 0.22f, cy + oy + s * 0.62f);
                    iconPath.quadTo(cx + ox - s * 0.02f, cy + oy + s * 0.06f, cx + ox - s * 0.34f, cy + oy - s * 0.36f);
                    iconPath.close();
                    canvas.drawPath(iconPath, iconFillPaint);
                }
                break;

            case ICON_SWORD:
                iconPath.moveTo(cx - s * 0.72f, cy + s * 0.48f);
                iconPath.quadTo(cx + s * 0.20f, cy + s * 0.35f, cx + s * 0.78f, cy - s * 0.72f);
                iconPath.quadTo(cx + s * 0.38f, cy - s * 0.02f, cx - s * 0.48f, cy + s * 0.24f);
                iconPath.close();
                canvas.drawPath(iconPath, iconFillPaint);
                canvas.drawLine(cx - s * 0.66f, cy + s * 0.08f, cx - s * 0.24f, cy + s * 0.56f, iconStrokePaint);
                canvas.drawLine(cx - s * 0.48f, cy + s * 0.34f, cx - s * 0.80f, cy + s * 0.68f, iconStrokePaint);
                break;

            case ICON_ELIKA:
                iconPath.moveTo(cx, cy - s * 0.88f);
                iconPath.quadTo(cx + s * 0.14f, cy - s * 0.14f, cx + s * 0.88f, cy);
                iconPath.quadTo(cx + s * 0.14f, cy + s * 0.14f, cx, cy + s * 0.88f);
                iconPath.quadTo(cx - s * 0.14f, cy + s * 0.14f, cx - s * 0.88f, cy);
                iconPath.quadTo(cx - s * 0.14f, cy - s * 0.14f, cx, cy - s * 0.88f);
                iconPath.close();
                canvas.drawPath(iconPath, iconFillPaint);
                canvas.drawCircle(cx, cy, s * 0.28f, iconStrokePaint);
                break;

            case ICON_GRIP:
                iconPath.moveTo(cx, cy - s * 0.78f);
                iconPath.lineTo(cx + s * 0.66f, cy - s * 0.42f);
                iconPath.quadTo(cx + s * 0.62f, cy + s * 0.32f, cx, cy + s * 0.82f);
                iconPath.quadTo(cx - s * 0.62f, cy + s * 0.32f, cx - s * 0.66f, cy - s * 0.42f);
                iconPath.close();
                canvas.drawPath(iconPath, iconStrokePaint);
                canvas.drawLine(cx, cy - s * 0.56f, cx, cy + s * 0.56f, iconStrokePaint);
                canvas.drawCircle(cx, cy - s * 0.06f, s * 0.18f, iconFillPaint);
                break;

            case ICON_LIGHT:
                // Eight rays alternating between long (0.82 s) and short (0.48 s), then a solid
                // centre dot.
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4.0;
                    float l = i % 2 == 0 ? s * 0.82f : s * 0.48f;
                    canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * l, cy + (float) Math.sin(a) * l, iconStrokePaint);
                }
                canvas.drawCircle(cx, cy, s * 0.24f, iconFillPaint);
                break;

            case ICON_TALK:
                tmpRect.set(cx - s * 0.66f, cy - s * 0.54f, cx + s * 0.66f, cy + s * 0.34f);
                canvas.drawRoundRect(tmpRect, s * 0.28f, s * 0.28f, iconStrokePaint);
                iconPath.moveTo(cx - s * 0.26f, cy + s * 0.34f);
                iconPath.lineTo(cx - s * 0.48f, cy + s * 0.70f);
                iconPath.lineTo(cx + s * 0.06f, cy + s * 0.34f);
                canvas.drawPath(iconPath, iconStrokePaint);
                canvas.drawCircle(cx - s * 0.24f, cy - s * 0.10f, s * 0.09f, iconFillPaint);
                canvas.drawCircle(cx, cy - s * 0.10f, s * 0.09f, iconFillPaint);
                canvas.drawCircle(cx + s * 0.24f, cy - s * 0.10f, s * 0.09f, iconFillPaint);
                break;

            case ICON_LOOK:
                iconPath.moveTo(cx - s * 0.78f, cy);
                iconPath.quadTo(cx, cy - s * 0.68f, cx + s * 0.78f, cy);
                iconPath.quadTo(cx, cy + s * 0.68f, cx - s * 0.78f, cy);
                iconPath.close();
                canvas.drawPath(iconPath, iconStrokePaint);
                canvas.drawCircle(cx, cy, s * 0.26f, iconFillPaint);
                break;

            case ICON_MAP:
                tmpRect.set(cx - s * 0.64f, cy - s * 0.46f, cx + s * 0.64f, cy + s * 0.46f);
                canvas.drawRoundRect(tmpRect, s * 0.14f, s * 0.14f, iconStrokePaint);
                canvas.drawLine(cx - s * 0.36f, cy - s * 0.14f, cx + s * 0.36f, cy - s * 0.14f, iconStrokePaint);
                canvas.drawLine(cx - s * 0.36f, cy + s * 0.14f, cx + s * 0.20f, cy + s * 0.14f, iconStrokePaint);
                break;

            case ICON_PAUSE:
                tmpRect.set(cx - s * 0.44f, cy - s * 0.56f, cx - s * 0.14f, cy + s * 0.56f);
                canvas.drawRoundRect(tmpRect, s * 0.08f, s * 0.08f, iconFillPaint);
                tmpRect.set(cx + s * 0.14f, cy - s * 0.56f, cx + s * 0.44f, cy + s * 0.56f);
                canvas.drawRoundRect(tmpRect, s * 0.08f, s * 0.08f, iconFillPaint);
                break;

            case ICON_HUD:
                iconPath.moveTo(cx - s * 0.72f, cy);
                iconPath.quadTo(cx, cy - s * 0.56f, cx + s * 0.72f, cy);
                iconPath.quadTo(cx, cy + s * 0.56f, cx - s * 0.72f, cy);
                iconPath.close();
                canvas.drawPath(iconPath, iconStrokePaint);
                canvas.drawCircle(cx, cy, s * 0.22f, iconFillPaint);
                // The HUD eye is crossed out while the controls are hidden, matching the toggle
                // state.
                if (hidden) {
                    canvas.drawLine(cx - s * 0.64f, cy + s * 0.56f, cx + s * 0.64f, cy - s * 0.56f, iconStrokePaint);
                }
                break;
        }
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // Codes -1 and -2 drive axes 4 and 5; other non-negative codes are plain buttons.
    private void sendBtn(Btn b, boolean down) {
        b.pressed = down;
        if (b.code == -1) {
            nativeSetAxis(4, (short) (down ? 32767 : -32768));
        } else if (b.code == -2) {
            nativeSetAxis(5, (short) (down ? 32767 : -32768));
        } else if (b.code >= 0) {
            nativeSetButton(b.code, down);
        }
    }

    /**
     * Clamps the touch to the base radius while keeping its direction, then sends each component
     * scaled to -32767..32767. With r = 100, a touch 150 px right sends 32767. A touch 50 px right
     * and 30 px up sends 16383 and -9830, because the short cast truncates toward zero.
     */
    private void updateStick(Stick s, float x, float y) {
        float dx = x - s.cx;
        float dy = y - s.cy;
        float dist = (float) Math.hypot(dx, dy);

        if (dist > s.r) {
            dx = dx / dist * s.r;
            dy = dy / dist * s.r;
        }

        s.kx = s.cx + dx;
        s.ky = s.cy + dy;
        nativeSetAxis(s.axisX, (short) ((dx / s.r) * 32767));
        nativeSetAxis(s.axisY, (short) ((dy / s.r) * 32767));
    }

    /**
     * Frees the stick, re-centres the knob and zeroes both axes, so the game never sees a stale
     * deflection.
     */
    private void resetStick(Stick s) {
        s.pointerId = -1;
        s.kx = s.cx;
        s.ky = s.cy;
        nativeSetAxis(s.axisX, (short) 0);
        nativeSetAxis(s.axisY, (short) 0);
    }

    /**
     * Clears all camera state and zeroes axes 2 and 3 at once, rather than waiting for camTicker
     * to notice the lifted finger.
     */
    private void resetCameraTouch() {
        camPointerId = -1;
        camAccumDx = 0f;
        camAccumDy = 0f;
        camSmoothX = 0f;
        camSmoothY = 0f;
        removeCallbacks(camTicker);
        removeCallbacks(bootTicker);
        nativeSetAxis(2, (short) 0);
        nativeSetAxis(3, (short) 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed but ignored while the loading screen shows.
        if (!bootComplete) return true;

        // Called on every event before any input is sent, so the native gamepad exists before the
        // first axis or button call.
        nativeEnsureGamepad();

        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // For down and up actions, only the pointer at the action index changed, so its id and
        // position are what this event is about.
        int id = event.getPointerId(index);
        float x = event.getX(index);
        float y = event.getY(index);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                for (Btn b : buttons) {
                    if (hidden && b.code != -99) continue;
                    // Buttons accept touches up to 1.22 times their drawn radius, and the first
                    // match in list order wins.
                    if (Math.hypot(x - b.cx, y - b.cy) <= b.r * 1.22f) {
                        if (b.code == -99) {
                            hidden = !hidden;
                            // Hiding the HUD releases the stick and camera so their axes return to
                            // zero.
                            if (hidden) {
                                resetStick(leftStick);
                                resetCameraTouch();
                            }
                            invalidate();
                            return true;
                        }
                        // Buttons are bound to the finger that pressed them and ignore later
                        // movement. Only that finger's up event releases them.
                        activeBtns.put(id, b);
                        sendBtn(b, true);
                        invalidate();
                        return true;
                    }
                }

                if (!hidden) {
                    // The stick takes a new finger only when free, and catches it up to 1.45 times
                    // its radius, so a touch just outside the ring still grabs it and snaps the
                    // knob to the edge.
                    if (leftStick.pointerId == -1 && Math.hypot(x - leftStick.cx, y - leftStick.cy) <= leftStick.r * 1.45f) {
                        leftStick.pointerId = id;
                        updateStick(leftStick, x, y);
                        invalidate();
                        return true;
                    }

                    // Any remaining touch on the right 72 percent of the screen becomes the camera
                    // finger if none is active. Pending ticks are removed before a new one is
                    // posted, so only one camTicker chain runs.
                    if (camPointerId == -1 && x >= getWidth() * 0.28f) {
                        camPointerId = id;
                        camLastX = x;
                        camLastY = y;
                        camCurX = x;
                        camCurY = y;
                        camAccumDx = 0f;
                        camAccumDy = 0f;
                        removeCallbacks(camTicker);
                        removeCallbacks(bootTicker);
                        postDelayed(camTicker, 16);
                        invalidate();
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                boolean handled = false;
                // A move event carries every pointer, so all are checked. The stick updates right
                // away, while camera motion is only summed here and sent on the next camTicker
                // run.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pid = event.getPointerId(i);
                    if (pid == leftStick.pointerId) {
                        updateStick(leftStick, event.getX(i), event.getY(i));
                        handled = true;
                    } else if (pid == camPointerId) {
                        float mx = event.getX(i);
                        float my = event.getY(i);

                        camAccumDx += mx - camLastX;
                        camAccumDy += my - camLastY;

                        camLastX = mx;
                        camLastY = my;
                        camCurX = mx;
                        camCurY = my;
                        handled = true;
                    }
                }
                if (handled) invalidate();
                // Returns false when no tracked finger moved, leaving the event unconsumed.
                return handled;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // The order matters only for clarity, since one pointer id owns at most one role:
                // a button, the stick or the camera.
                Btn active = activeBtns.get(id);
                if (active != null) {
                    sendBtn(active, false);
                    activeBtns.remove(id);
                    invalidate();
                    return true;
                }
                if (id == leftStick.pointerId) {
                    resetStick(leftStick);
                    invalidate();
                    return true;
                }
                if (id == camPointerId) {
                    resetCameraTouch();
                    invalidate();
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel releases every held button and resets the stick and camera, so no input
                // stays stuck after the gesture is taken away.
                for (int i = 0; i < activeBtns.size(); i++) {
                    sendBtn(activeBtns.valueAt(i), false);
                }
                activeBtns.clear();
                resetStick(leftStick);
                resetCameraTouch();
                invalidate();
                return true;
        }

        return false;
    }
}
