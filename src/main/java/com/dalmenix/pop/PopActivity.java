/*
 * Hosts a native app on SDL's activity and feeds it settings. Before the superclass starts,
 * onCreate reads a properties file through loadCfg, cfgInt and cfgBool, exports some values as
 * environment variables and copies texture override assets to internal storage. SDLActivity then
 * uses getLibraries and getArguments, and getArguments writes a TOML config and also passes the
 * same values as flags. After startup, two recursive walks of the view tree find each SurfaceView:
 * one forwards its Surface to native code through create, change and destroy, and the other may
 * fix its buffer at 720 lines. The focus and lifecycle callbacks report unfocused state to native
 * code.
 */
package com.dalmenix.pop;

import android.os.Bundle;
import android.system.Os;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.libsdl.app.SDLActivity;

public class PopActivity extends SDLActivity {

    // Values selected by the fps_idx and af_idx settings.
    private static final double[] FPS_CAPS = {30.0, 45.0, 60.0, 0.0};
    /**
     * Indexes read from settings are clamped to 0..length-1 before use, so af_idx 9 selects 5 and
     * -1 selects 0.
     */
    private static final int[] AF_VALUES = {0, 2, 3, 5};

    /**
     * Implemented by the loaded native libraries; passing null, as surfaceDestroyed and onDestroy
     * do, means no surface is available.
     */
    private static native void nativeSetSurface(Surface surface);
    private static native void nativeSetUnfocused(boolean unfocused);

    // Errors from the native side are swallowed so lifecycle callbacks never crash.
    private static void setUnfocusedSafe(boolean unfocused) {
        try { nativeSetUnfocused(unfocused); } catch (Throwable ignored) {}
    }

    /**
     * Same pattern as setUnfocusedSafe, so a missing native method or a native-side throw cannot
     * escape surface callbacks.
     */
    private static void setSurfaceSafe(Surface surface) {
        try { nativeSetSurface(surface); } catch (Throwable ignored) {}
    }

    /**
     * Depth-first search of the view tree; each SurfaceView found gets a callback, and other leaf
     * views are ignored.
     */
    private void attachSurfaceLifecycleCallback(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            Surface existing = holder.getSurface();
            // A surface that already exists is forwarded now instead of waiting for a callback
            // that may not come for it.
            if (existing != null && existing.isValid()) {
                PopActivity.setSurfaceSafe(existing);
            }
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    PopActivity.setSurfaceSafe(holder.getSurface());
                }
                // Resends the holder's surface after a format or size change, such as one caused
                // by setFixedSize.
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    PopActivity.setSurfaceSafe(holder.getSurface());
                }
                @Override public void surfaceDestroyed(SurfaceHolder holder) {
                    PopActivity.setSurfaceSafe(null);
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachSurfaceLifecycleCallback(group.getChildAt(i));
            }
        }
    }

    /**
     * Uses max and min of the display size so the landscape aspect ratio comes out the same in
     * portrait or landscape.
     */
    private void applyFixed720pSurface(View view) {
        if (view instanceof SurfaceView) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int landscapeW = Math.max(dm.widthPixels, dm.heightPixels);
            int landscapeH = Math.min(dm.widthPixels, dm.heightPixels);
            // Only displays taller than 720 lines get a fixed-size surface.
            if (landscapeH > 720) {
                // Example: 2340x1080 gives 720*2340/1080 = 1560, then (1560+15)&~15 = 1568, so the
                // buffer is 1568x720; 2400x1080 gives 1600, already a multiple of 16.
                int w = Math.round(720f * landscapeW / landscapeH);
                // Round the width up to a multiple of 16.
                w = (w + 15) & ~15;
                ((SurfaceView) view).getHolder().setFixedSize(w, 720);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFixed720pSurface(group.getChildAt(i));
            }
        }
    }

    /**
     * Reads from the external files dir, or the internal one when external storage is unavailable;
     * a missing or unreadable file yields empty Properties, so every setting takes its default.
     */
    private Properties loadCfg() {
        Properties p = new Properties();
        File ext = getExternalFilesDir(null);
        File f = new File(ext != null ? ext : getFilesDir(), "pop_settings.properties");
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception ignored) {
            }
        }
        return p;
    }

    /**
     * A missing key uses def; a non-numeric value such as "abc" makes parseInt throw, and def is
     * returned.
     */
    private int cfgInt(Properties p, String key, int def) {
        try { return Integer.parseInt(p.getProperty(key, String.valueOf(def))); }
        catch (Exception e) { return def; }
    }

    private boolean cfgBool(Properties p, String key, boolean def) {
        // parseBoolean is true only for "true" in any case, so a present value like "1" or "yes"
        // reads as false; only a missing key uses def.
        return Boolean.parseBoolean(p.getProperty(key, String.valueOf(def)));
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order.
        return new String[] { "c++_shared", "SDL3", "touchpad", "rexgpu-xenos-vulkan", "main" };
    }

    @Override
    protected String[] getArguments() {
        Properties cfg = loadCfg();
        double fpsCap = FPS_CAPS[Math.max(0, Math.min(FPS_CAPS.length - 1, cfgInt(cfg, "fps_idx", 0)))];
        int aniso = AF_VALUES[Math.max(0, Math.min(AF_VALUES.length - 1, cfgInt(cfg, "af_idx", 0)))];
        boolean vsync = cfgBool(cfg, "vsync", true);
        // Read but currently unused.
        cfgBool(cfg, "fast_boot", true);
        List<String> list = new ArrayList<>();

        File ext = getExternalFilesDir(null);
        // With no external files dir, no paths or config file are passed, and only the flags added
        // below apply.
        if (ext != null) {
            ext.mkdirs();
            File user = new File(ext, "user");
            File cache = new File(ext, "cache");
            user.mkdirs();
            cache.mkdirs();

            String extPath = ext.getAbsolutePath();

            File savedConfig = new File(ext, "pop_user.toml");
            // Rewritten on every launch, so manual edits to pop_user.toml are overwritten; vsync
            // off enables mailbox and immediate present modes, while vsync on disables all three
            // non-FIFO modes listed.
            String androidConfig =
                "[ui]\n" +
                "video_mode_width = 1280\n" +
                "video_mode_height = 720\n" +
                "\n" +
                "[gpu]\n" +
                "vsync = " + vsync + "\n" +
                "frame_limit = 0.0\n" +
                "anisotropic_override = " + aniso + "\n" +
                "\n" +
                "[gpu.xenos]\n" +
                "native_2x_msaa = true\n" +
                "readback_resolve = \"none\"\n" +
                "readback_memexport = false\n" +
                "occlusion_query_enable = false\n" +
                "depth_transfer_not_equal_test = false\n" +
                "texture_cache_memory_limit_soft = 256\n" +
                "texture_cache_memory_limit_hard = 512\n" +
                "texture_cache_memory_limit_soft_lifetime = 60\n" +
                "clear_memory_page_state = false\n" +
                "gamma_render_target_as_unorm16 = false\n" +
                "snorm16_render_target_full_range = false\n" +
                "store_shaders = true\n" +
                "\n" +
                "[gpu.vulkan]\n" +
                "pipeline_creation_threads = 2\n" +
                "dynamic_rendering = false\n" +
                "submit_on_primary_buffer_end = false\n" +
                "sparse_shared_memory = false\n" +
                "cube_map_edge_filtering_off = true\n" +
                "render_pass_clear = true\n" +
                "readback_resolve = false\n" +
                "readback_memexport = false\n" +
                "async_skip_incomplete_frames = true\n" +
                "allow_present_mode_mailbox = " + !vsync + "\n" +
                "allow_present_mode_fifo_relaxed = false\n" +
                "allow_present_mode_immediate = " + !vsync + "\n";
            // A write failure is ignored, and the --config_file flag below still names the path.
            try (FileOutputStream out = new FileOutputStream(savedConfig)) {
                out.write(androidConfig.getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }

            // The external dir serves as both the app root and the game data root.
            list.add("--app.root=" + extPath);
            list.add("--config_file=" + savedConfig.getAbsolutePath());
            list.add("--game_data_root=" + extPath);
            list.add("--user_data_root=" + user.getAbsolutePath());
            list.add("--cache_root=" + cache.getAbsolutePath());
        }

        // The config file's values are repeated as flags, so they are supplied even when ext is
        // null or the file write failed.
        list.add("--ui.video_mode_width=1280");
        list.add("--ui.video_mode_height=720");
        list.add("--gpu.vsync=" + vsync);
        list.add("--gpu.frame_limit=0.0");
        list.add("--gpu.anisotropic_override=" + aniso);
        list.add("--gpu.xenos.native_2x_msaa=true");
        list.add("--gpu.xenos.readback_resolve=none");
        list.add("--gpu.xenos.readback_memexport=false");
        list.add("--gpu.xenos.occlusion_query_enable=false");
        list.add("--gpu.xenos.depth_transfer_not_equal_test=false");
        list.add("--gpu.xenos.texture_cache_memory_limit_soft=256");
        list.add("--gpu.xenos.texture_cache_memory_limit_hard=512");
        list.add("--gpu.xenos.texture_cache_memory_limit_soft_lifetime=60");
        list.add("--gpu.xenos.clear_memory_page_state=false");
        list.add("--gpu.xenos.gamma_render_target_as_unorm16=false");
        list.add("--gpu.xenos.snorm16_render_target_full_range=false");
        list.add("--gpu.xenos.store_shaders=true");
        list.add("--gpu.vulkan.pipeline_creation_threads=2");
        list.add("--gpu.vulkan.dynamic_rendering=false");
        list.add("--gpu.vulkan.submit_on_primary_buffer_end=false");
        list.add("--gpu.vulkan.sparse_shared_memory=false");
        list.add("--gpu.vulkan.cube_map_edge_filtering_off=true");
        list.add("--gpu.vulkan.render_pass_clear=true");
        list.add("--gpu.vulkan.readback_resolve=false");
        list.add("--gpu.vulkan.readback_memexport=false");
        list.add("--gpu.vulkan.async_skip_incomplete_frames=true");
        list.add("--gpu.vulkan.allow_present_mode_mailbox=" + !vsync);
        list.add("--gpu.vulkan.allow_present_mode_fifo_relaxed=false");
        list.add("--gpu.vulkan.allow_present_mode_immediate=" + !vsync);

        return list.toArray(new String[0]);
    }

    // Copies assets/tex_override/*.raw into internal storage, overwriting
    // existing files, and returns the target directory. The first failure
    // stops the copy.
    private File extractTexOverrides() {
        File dir = new File(getFilesDir(), "tex_override");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            String[] names = getAssets().list("tex_override");
            // The directory is returned even when nothing was copied, so the caller always gets a
            // path to export.
            if (names == null) {
                return dir;
            }
            byte[] buf = new byte[4096];
            for (String name : names) {
                // Only .raw files are copied; other asset names are skipped.
                if (!name.endsWith(".raw")) {
                    continue;
                }
                try (InputStream in = getAssets().open("tex_override/" + name);
                        FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    int n;
                    // read returns -1 at end of stream; the > 0 test also stops on a zero-length
                    // read.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return dir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are handed to the native side through environment variables.
        Properties cfg = loadCfg();
        // Same clamped lookup as getArguments; the (int) cast below turns 45.0 into "45" and the
        // uncapped 0.0 entry into "0".
        double fpsCap = FPS_CAPS[Math.max(0, Math.min(FPS_CAPS.length - 1, cfgInt(cfg, "fps_idx", 0)))];
        try {
            // All four setenv calls share one try, so if one throws, the variables after it are
            // not set.
            Os.setenv("REX_ANDROID_FPS_CAP", String.valueOf((int) fpsCap), true);
            // Keep SDL from exposing the accelerometer as a joystick.
            Os.setenv("SDL_ACCELEROMETER_AS_JOYSTICK", "0", true);
            // Extraction runs here on the calling thread and finishes before the variable is set.
            Os.setenv("REX_POP_OVR_DIR", extractTexOverrides().getAbsolutePath(), true);
            // Location of the persisted Vulkan pipeline cache.
            Os.setenv("REX_POP_VKCACHE_PATH",
                new File(getFilesDir(), "vk_pipeline_cache.bin").getAbsolutePath(), true);
        } catch (Exception ignored) {
        }
        // Called after the environment is prepared, so the variables exist before SDLActivity
        // starts any native code.
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which builds the SDL view hierarchy these walks search.
        attachSurfaceLifecycleCallback(getWindow().getDecorView());
        applyFixed720pSurface(getWindow().getDecorView());
        // Touch controls drawn over the SDL surface.
        addContentView(new TouchOverlayView(this),
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Tell the native side whenever the window loses or regains focus.
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss sets unfocused to true, and regaining focus clears it.
        setUnfocusedSafe(!hasFocus);
    }
    @Override protected void onPause() {
        // Marked unfocused before the superclass pauses.
        setUnfocusedSafe(true);
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        // Cleared only after the superclass has resumed.
        setUnfocusedSafe(false);
    }
    @Override protected void onDestroy() {
        setUnfocusedSafe(true);
        // Native code is told there is no surface before the superclass tears the activity down.
        setSurfaceSafe(null);
        super.onDestroy();
        // End the process when the activity is finishing.
        if (isFinishing()) {
            // System.exit ends every thread of the process, native ones included.
            System.exit(0);
        }
    }
}
