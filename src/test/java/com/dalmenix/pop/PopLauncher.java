/*
 * The start: launches PopActivity under Robolectric, the app's host here, on a 2340x1080 landscape
 * display, runs it for a number of simulated seconds with the log shown, saves the screen as
 * target/screen.png, then finishes it, which ends the process (see README).
 */
package com.dalmenix.pop;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopLauncher {

    /** Arguments: [settings file] [simulated seconds, 4 by default: a little past boot]. */
    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("pop.settings", args[0]);
        if (args.length > 1) System.setProperty("pop.seconds", args[1]);
        // Robolectric needs its JUnit runner. A launch that finishes ends the process in onDestroy.
        Result result = JUnitCore.runClasses(PopLauncher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(1);
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String settings = System.getProperty("pop.settings");
        if (settings != null) {
            File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            Files.copy(Paths.get(settings), new File(dir, "pop_settings.properties").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        }
        ActivityController<PopActivity> controller =
            Robolectric.buildActivity(PopActivity.class).create().start().resume().visible();
        double seconds = Double.parseDouble(System.getProperty("pop.seconds", "4"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));

        View decor = controller.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller.get().finish();
        controller.pause().stop().destroy();
    }
}
