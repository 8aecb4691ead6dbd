/*
 * Stand-in for the engine's side of TouchOverlayView's native methods: the touch pad library's
 * gamepad, the presented frames and the boot (see Engine).
 */
package com.dalmenix.pop.engine;

import com.dalmenix.pop.TouchOverlayView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

/**
 * Each method forwards unchanged to Engine; axis and button calls change nothing until
 * nativeEnsureGamepad has run.
 */
@Implements(TouchOverlayView.class)
public class ShadowTouchOverlayView extends ShadowView {

    @Implementation
    protected static void nativeSetAxis(int axis, short value) {
        Engine.setAxis(axis, value);
    }

    @Implementation
    protected static void nativeSetButton(int buttonCode, boolean down) {
        Engine.setButton(buttonCode, down);
    }

    @Implementation
    protected static void nativeEnsureGamepad() {
        Engine.ensureGamepad();
    }

    @Implementation
    protected static long nativeGetPresentedFrames() {
        return Engine.presentedFrames();
    }

    @Implementation
    protected static boolean nativeIsBootReady() {
        return Engine.isBootReady();
    }

    @Implementation
    protected static int nativeGetShaderState() {
        return Engine.shaderState();
    }

    @Implementation
    protected static int nativeGetShaderDone() {
        return Engine.shaderDone();
    }

    @Implementation
    protected static int nativeGetShaderTotal() {
        return Engine.shaderTotal();
    }
}
