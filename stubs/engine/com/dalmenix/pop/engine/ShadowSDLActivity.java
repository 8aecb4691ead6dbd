/*
 * Stand-in for SDL's native side: starting the game's main (see Engine).
 */
package com.dalmenix.pop.engine;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {

    @Implementation
    protected static void nativeRunMain(String[] libraries, String[] arguments) {
        Engine.main(libraries, arguments);
    }
}
