/*
 * Stand-in for SDL3's Android Java layer, which no package registry serves. It holds only what
 * PopActivity calls or overrides, and SDL's part of onCreate: it takes the libraries, puts SDL's
 * SurfaceView into the content view and starts the game's main with getArguments(), handing both
 * to the native side (the engine).
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {

    // Loads the libraries and runs the game's main with the arguments.
    private static native void nativeRunMain(String[] libraries, String[] arguments);

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new SurfaceView(this));
        setContentView(layout);
        nativeRunMain(getLibraries(), getArguments());
    }
}
