/*
 * Starts PopActivity under Robolectric, with the engine shadows, and checks what it passes to the
 * engine. This covers the environment variables, the library list and the arguments built from
 * pop_settings.properties, the rewritten pop_user.toml, the copied texture overrides, the fixed
 * surface size, and the surface and focus changes. Each test writes its settings file before
 * calling start. RecordingSurfaceView stands in for SurfaceView's shadow so that a fixed size and
 * a chosen Surface can be seen. Its static fields are shared by every SurfaceView and are reset
 * before each test.
 */
package com.dalmenix.pop;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.system.Os;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dalmenix.pop.engine.Engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

// No test finishes the activity: its onDestroy would end the test process.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PopActivityTest.RecordingSurfaceView.class)
public class PopActivityTest {

    /** Robolectric's fake holder ignores setFixedSize and has no surface; this one keeps both. */
    @Implements(SurfaceView.class)
    public static class RecordingSurfaceView extends ShadowSurfaceView {
        /**
         * Static, so a test can read the size whichever SurfaceView set it; 0 means setFixedSize
         * was never called, which the 1280x720 case relies on.
         */
        static int fixedWidth, fixedHeight;
        /**
         * What getSurface hands out; null until a test assigns a Surface.
         */
        static Surface surface;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public void setFixedSize(int width, int height) {
                fixedWidth = width;
                fixedHeight = height;
            }
            @Override public Surface getSurface() {
                return surface;
            }
        };
        @Implementation @Override protected SurfaceHolder getHolder() {
            return holder;
        }
        /**
         * Returns the same holder, so the callbacks that holder() reaches through shadowOf are the
         * ones the activity registered.
         */
        @Override public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    /**
     * Kept by start so the focus test can drive pause, resume and destroy on the same activity.
     */
    private ActivityController<PopActivity> controller;

    @Before
    public void clearSurface() {
        // Without this reset, a size or surface left by an earlier start could satisfy an
        // assertion such as fixedWidth == 0.
        RecordingSurfaceView.fixedWidth = RecordingSurfaceView.fixedHeight = 0;
        RecordingSurfaceView.surface = null;
    }

    /**
     * The external files directory, where the tests expect the settings file, pop_user.toml and
     * the user and cache folders.
     */
    private static File ext() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private static void settings(String... lines) throws IOException {
        // Files.write with a list writes each string followed by a line separator and truncates
        // any earlier file.
        Files.write(new File(ext(), "pop_settings.properties").toPath(), Arrays.asList(lines));
    }

    private PopActivity start() {
        // setup runs create, start, resume and visible; the SDLActivity stub's onCreate calls
        // nativeRunMain, so Engine.main records the libraries and arguments.
        controller = Robolectric.buildActivity(PopActivity.class).setup();
        return controller.get();
    }

    private ShadowSurfaceView.FakeSurfaceHolder holder(PopActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Content child 0 is the FrameLayout built in SDLActivity's onCreate, with the SurfaceView
        // at index 0; the overlay is content child 1.
        SurfaceView view = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return shadowOf(view).getFakeSurfaceHolder();
    }

    @Test
    public void startPutsSettingsInEnvironmentRunsMainAndLaysOverlay() throws IOException {
        // fps_idx=1 is expected to set the frame cap to 45.
        settings("fps_idx=1");
        PopActivity activity = start();
        assertEquals("45", Os.getenv("REX_ANDROID_FPS_CAP"));
        assertEquals("0", Os.getenv("SDL_ACCELEROMETER_AS_JOYSTICK"));
        assertEquals(new File(activity.getFilesDir(), "tex_override").getAbsolutePath(),
            Os.getenv("REX_POP_OVR_DIR"));
        assertEquals(new File(activity.getFilesDir(), "vk_pipeline_cache.bin").getAbsolutePath(),
            Os.getenv("REX_POP_VKCACHE_PATH"));
        // Order matters here: assertArrayEquals checks each position, so the libraries are
        // expected in this load order.
        assertArrayEquals(new String[] { "c++_shared", "SDL3", "touchpad", "rexgpu-xenos-vulkan", "main" },
            Engine.libraries);
        // A second call to getArguments is expected to give the same content as the array handed
        // to main while the settings are unchanged.
        assertArrayEquals(activity.getArguments(), Engine.arguments);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
        assertTrue(content.getChildAt(1) instanceof TouchOverlayView);
    }

    @Test
    public void argumentsFollowSettingsAndRewriteUserConfig() throws IOException {
        settings("af_idx=2", "vsync=false");
        File toml = new File(ext(), "pop_user.toml");
        // Content written in advance, to show that start replaces the file rather than keeping a
        // user's edit.
        Files.write(toml.toPath(), "edited".getBytes(UTF_8));
        start();
        List<String> args = Arrays.asList(Engine.arguments);
        assertTrue(args.contains("--config_file=" + toml.getAbsolutePath()));
        assertTrue(args.contains("--user_data_root=" + new File(ext(), "user").getAbsolutePath()));
        // Worked case: af_idx=2 becomes an anisotropic override of 3.
        assertTrue(args.contains("--gpu.anisotropic_override=3"));
        assertTrue(args.contains("--gpu.vsync=false"));
        // With vsync=false the immediate present mode is also expected to be allowed.
        assertTrue(args.contains("--gpu.vulkan.allow_present_mode_immediate=true"));
        assertTrue(new File(ext(), "user").isDirectory() && new File(ext(), "cache").isDirectory());
        String config = new String(Files.readAllBytes(toml.toPath()), UTF_8);
        assertTrue(config.startsWith("[ui]\n"));
        assertTrue(config.contains("vsync = false\n") && config.contains("anisotropic_override = 3\n"));
    }

    @Test
    public void settingsClampOrFallBackToDefaults() throws IOException {
        PopActivity activity = start();
        List<String> none = Arrays.asList(activity.getArguments());
        // With no settings written in this test, the defaults expected are vsync on and
        // anisotropic override 0.
        assertTrue(none.contains("--gpu.vsync=true") && none.contains("--gpu.anisotropic_override=0"));
        // getArguments is called again after each rewrite, so the file is expected to be reread on
        // each call.
        settings("af_idx=9");
        // An index above the range clamps: 9 gives 5.
        assertTrue(Arrays.asList(activity.getArguments()).contains("--gpu.anisotropic_override=5"));
        settings("af_idx=-1");
        assertTrue(Arrays.asList(activity.getArguments()).contains("--gpu.anisotropic_override=0"));
        // A non-numeric index falls back to 0, and any vsync value other than "true" (here "yes")
        // counts as false.
        settings("af_idx=two", "vsync=yes");
        List<String> malformed = Arrays.asList(activity.getArguments());
        assertTrue(malformed.contains("--gpu.anisotropic_override=0"));
        assertTrue(malformed.contains("--gpu.vsync=false"));
    }

    @Test
    public void texOverridesAreCopiedToFiles() throws IOException {
        File dir = new File(start().getFilesDir(), "tex_override");
        // stone.raw is expected to arrive byte for byte, while readme.txt is not copied.
        assertArrayEquals("RAW0".getBytes(UTF_8), Files.readAllBytes(new File(dir, "stone.raw").toPath()));
        assertFalse(new File(dir, "readme.txt").exists());
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
    public void surfaceIsFixedTo720LinesOnTallerDisplays() {
        start();
        // Expected fixed size on that display: 1568x720.
        assertEquals(1568, RecordingSurfaceView.fixedWidth);
        assertEquals(720, RecordingSurfaceView.fixedHeight);
        // Cleared first, so a width of 0 after the second start can only mean setFixedSize was not
        // called.
        clearSurface();
        // 1280x720 px at mdpi is no taller than 720 lines, so no fixed size is expected.
        RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-mdpi");
        start();
        assertEquals(0, RecordingSurfaceView.fixedWidth);
    }

    @Test
    public void surfaceGoesToEngine() {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(start());
        Surface surface = new Surface(new SurfaceTexture(false));
        RecordingSurfaceView.surface = surface;
        // The callbacks are fired directly, to hand over the surface that getSurface now returns.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        assertSame(surface, Engine.surface);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        assertNull(Engine.surface);
        // A surface change after the destroy is expected to hand the surface back to the engine.
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 1568, 720);
        assertSame(surface, Engine.surface);
    }

    @Test
    public void focusPauseResumeAndDestroyReachEngine() {
        PopActivity activity = start();
        activity.onWindowFocusChanged(false);
        assertTrue(Engine.unfocused);
        activity.onWindowFocusChanged(true);
        assertFalse(Engine.unfocused);
        // Pausing is expected to mark the engine unfocused, just as losing window focus does.
        controller.pause();
        assertTrue(Engine.unfocused);
        controller.resume();
        assertFalse(Engine.unfocused);
        // Gives the engine a surface first, so that clearing it on destroy can be seen.
        RecordingSurfaceView.surface = new Surface(new SurfaceTexture(false));
        holder(activity).emitSurfaceChanged(PixelFormat.RGBX_8888, 1568, 720);
        controller.pause().stop().destroy();
        assertNull(Engine.surface);
        assertTrue(Engine.unfocused);
    }
}
