/*
 * Stand-in for the native engine (the game, SDL's native side, the GPU driver and the touch pad
 * library), which can't be had here. The shadows beside it give the app's native methods this
 * plain working body on Robolectric's clock; tests read its state.
 */
package com.dalmenix.pop.engine;

import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import android.view.Surface;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public final class Engine {

    // Boot, in ms from main's start: shader state 0 until SHADERS_AT, 1 until STARTING_AT while
    // SHADER_TOTAL shaders compile at a steady rate, 2 until READY_AT, then ready.
    public static final long SHADERS_AT = 400;
    public static final long STARTING_AT = 2800;
    public static final long READY_AT = 3200;
    public static final int SHADER_TOTAL = 480;

    private static final String TAG = "Engine";
    private static final String[] ENV = {
        "REX_ANDROID_FPS_CAP", "SDL_ACCELEROMETER_AS_JOYSTICK", "REX_POP_OVR_DIR", "REX_POP_VKCACHE_PATH"
    };
    private static final String[] PHASES = {
        "initializing", "compiling " + SHADER_TOTAL + " shaders", "starting the game", "ready"
    };

    public static String[] libraries;
    public static String[] arguments;
    public static Surface surface;
    public static boolean unfocused;
    public static boolean gamepad;
    public static final short[] axes = new short[6];
    public static final Set<Integer> buttons = new TreeSet<>();
    // Frames presented a second once booted: REX_ANDROID_FPS_CAP from main on, 60 where it is 0 or
    // unset; a test may lower it, as a slow GPU would.
    public static int fps;

    private static long startMs = -1;
    private static int loggedPhase;

    private Engine() {}

    /** The game's main: a new run of the engine, as in a new process. */
    static void main(String[] libs, String[] args) {
        libraries = libs;
        arguments = args;
        surface = null;
        unfocused = false;
        gamepad = false;
        Arrays.fill(axes, (short) 0);
        buttons.clear();
        startMs = SystemClock.uptimeMillis();
        loggedPhase = -1;
        Log.i(TAG, "libraries: " + String.join(" ", libs));
        Log.i(TAG, "arguments: " + String.join(" ", args));
        for (String name : ENV) {
            Log.i(TAG, name + "=" + Os.getenv(name));
        }
        String cap = Os.getenv("REX_ANDROID_FPS_CAP");
        fps = cap == null || cap.equals("0") ? 60 : Integer.parseInt(cap);
    }

    private static long elapsed() {
        return SystemClock.uptimeMillis() - startMs;
    }

    /** 0 initializing, 1 compiling shaders, 2 starting the game, 3 ready; -1 before main. */
    private static int phase() {
        if (startMs < 0) return -1;
        long t = elapsed();
        int phase = t < SHADERS_AT ? 0 : t < STARTING_AT ? 1 : t < READY_AT ? 2 : 3;
        if (phase != loggedPhase) {
            loggedPhase = phase;
            Log.i(TAG, "boot: " + PHASES[phase]);
        }
        return phase;
    }

    static boolean isBootReady() {
        return phase() == 3;
    }

    static int shaderState() {
        return Math.max(0, Math.min(2, phase()));
    }

    static int shaderTotal() {
        return phase() >= 1 ? SHADER_TOTAL : 0;
    }

    static int shaderDone() {
        int phase = phase();
        if (phase != 1) return phase > 1 ? SHADER_TOTAL : 0;
        return (int) ((elapsed() - SHADERS_AT) * SHADER_TOTAL / (STARTING_AT - SHADERS_AT));
    }

    static long presentedFrames() {
        if (phase() != 3) return 0;
        return (elapsed() - READY_AT) * fps / 1000;
    }

    static void ensureGamepad() {
        if (!gamepad) {
            gamepad = true;
            Log.i(TAG, "gamepad created");
        }
    }

    static void setAxis(int axis, short value) {
        if (gamepad && axes[axis] != value) {
            axes[axis] = value;
            Log.i(TAG, "axis " + axis + " = " + value);
        }
    }

    static void setButton(int code, boolean down) {
        if (gamepad && (down ? buttons.add(code) : buttons.remove(code))) {
            Log.i(TAG, "button " + code + (down ? " down" : " up"));
        }
    }

    static void setSurface(Surface s) {
        if (s != surface) {
            surface = s;
            Log.i(TAG, "surface " + s);
        }
    }

    static void setUnfocused(boolean u) {
        if (u != unfocused) {
            unfocused = u;
            Log.i(TAG, u ? "unfocused" : "focused");
        }
    }
}
