/*
 * Stand-in for the engine's side of PopActivity's native methods: surface and focus (see Engine).
 */
package com.dalmenix.pop.engine;

import android.view.Surface;

import com.dalmenix.pop.PopActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(PopActivity.class)
public class ShadowPopActivity extends ShadowActivity {

    @Implementation
    protected static void nativeSetSurface(Surface surface) {
        Engine.setSurface(surface);
    }

    @Implementation
    protected static void nativeSetUnfocused(boolean unfocused) {
        Engine.setUnfocused(unfocused);
    }
}
