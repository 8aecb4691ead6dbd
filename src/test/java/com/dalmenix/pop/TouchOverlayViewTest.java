/*
 * Drives TouchOverlayView inside PopActivity under Robolectric, against the Engine shadow's
 * simulated boot and gamepad. start writes the settings and builds the activity, and boot also
 * idles past READY_AT. idle advances the main looper clock, which both Engine's boot phases and
 * the overlay's posted polling and ticking follow. Touches are one-pointer MotionEvents placed at
 * fractions of the overlay's width and height. draw renders into a Recorder, so tests can read the
 * texts and circle colours. Assertions check the button codes, the axis values and the text that
 * Engine and the overlay show.
 */
package com.dalmenix.pop;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.dalmenix.pop.engine.Engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A 2340x1080 landscape display; no test finishes the activity (its onDestroy ends the process).
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class TouchOverlayViewTest {

    /** Keeps each text and circle drawn, with the colour its paint had then. */
    private static class Recorder extends Canvas {
        /**
         * Keyed by text: a text drawn twice keeps its first position but takes the later colour.
         */
        final Map<String, Integer> texts = new LinkedHashMap<>();
        /**
         * Each entry holds cx, cy, radius and the paint colour, all stored as floats.
         */
        final List<float[]> circles = new ArrayList<>();

        Recorder() {
            // Calls other than the two overridden draws fall through to this small bitmap and are
            // not recorded.
            super(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.put(text, paint.getColor());
        }

        @Override public void drawCircle(float cx, float cy, float r, Paint paint) {
            circles.add(new float[] { cx, cy, r, paint.getColor() });
        }

        String text(String part) {
            // Returns the first text drawn that contains part, or null when there is none.
            for (String text : texts.keySet()) if (text.contains(part)) return text;
            return null;
        }

        /** The colour of the first circle drawn around x, y. */
        int circleAt(float x, float y) {
            // Matches within 1 px on both axes; the first circle matched wins.
            for (float[] c : circles) if (Math.abs(c[0] - x) < 1 && Math.abs(c[1] - y) < 1) return (int) c[3];
            throw new AssertionError("no circle at " + x + ", " + y);
        }
    }

    private TouchOverlayView overlay;
    /**
     * The overlay's laid-out size in px, 2340x1080 under the class qualifiers, from which every
     * touch point is derived.
     */
    private float w, h;

    private void start(String... settings) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // An empty argument list writes an empty file, so the defaults apply.
        Files.write(new File(dir, "pop_settings.properties").toPath(), Arrays.asList(settings));
        // setup lays the views out, so the overlay's width and height are non-zero afterwards.
        ViewGroup content = Robolectric.buildActivity(PopActivity.class).setup().get()
            .findViewById(android.R.id.content);
        overlay = (TouchOverlayView) content.getChildAt(1);
        w = overlay.getWidth();
        h = overlay.getHeight();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void boot(String... settings) throws IOException {
        start(settings);
        // The overlay polls the engine every 60 ms.
        idle(Engine.READY_AT + 60);
    }

    /**
     * Each event carries one pointer, so the action stays DOWN, MOVE or UP, never POINTER_DOWN;
     * several fingers are modelled as separate events with distinct ids. Returns whether the
     * overlay consumed the event.
     */
    private boolean touch(int action, int id, float x, float y) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.id = id;
        pointer.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        long now = SystemClock.uptimeMillis();
        return overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1,
            new MotionEvent.PointerProperties[] { pointer }, new MotionEvent.PointerCoords[] { coords },
            0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    private void tap(int id, float x, float y) {
        touch(ACTION_DOWN, id, x, y);
        touch(ACTION_UP, id, x, y);
    }

    private Recorder draw() {
        Recorder canvas = new Recorder();
        overlay.draw(canvas);
        return canvas;
    }

    private static void assertAxes(int... values) {
        // Checks only as many axes as given. In these tests axes 0-1 are the left stick, 2-3 the
        // right stick and 4-5 the triggers.
        for (int i = 0; i < values.length; i++) assertEquals("axis " + i, values[i], Engine.axes[i]);
    }

    @Test
    public void bootScreenShowsProgressAndSwallowsTouchesUntilReady() throws IOException {
        start();
        assertNotNull(draw().text("Initializing Engine"));
        // During the boot the touch is consumed, yet neither a gamepad nor a button press reaches
        // Engine.
        assertTrue(touch(ACTION_DOWN, 0, .885f * w, .545f * h));
        touch(ACTION_UP, 0, .885f * w, .545f * h);
        assertFalse(Engine.gamepad);
        assertTrue(Engine.buttons.isEmpty());

        // Midway through the shader phase: 400 + (2800 - 400) / 2 = 1600 ms. Engine then reports
        // (1600 - 400) * 480 / 2400 = 240 done. The overlay's 60 ms polling can lag behind this,
        // so only the range and the percentage are checked.
        idle(Engine.SHADERS_AT + (Engine.STARTING_AT - Engine.SHADERS_AT) / 2);
        Matcher progress = Pattern.compile("Precompiling Shaders  (\\d+) / " + Engine.SHADER_TOTAL + "  \\((\\d+)%\\)")
            .matcher(draw().text("Precompiling"));
        assertTrue(progress.matches());
        int done = Integer.parseInt(progress.group(1));
        assertTrue(done > 0 && done < Engine.SHADER_TOTAL);
        assertEquals(Math.round(100f * done / Engine.SHADER_TOTAL), Integer.parseInt(progress.group(2)));
        // Brings the clock to 100 ms before READY_AT (3100 ms), which is in the "Starting Game"
        // phase.
        idle(Engine.READY_AT - Engine.SHADERS_AT - (Engine.STARTING_AT - Engine.SHADERS_AT) / 2 - 100);
        assertNotNull(draw().text("Starting Game"));

        // Reaches 3260 ms, past READY_AT by more than one 60 ms poll.
        idle(160);
        Recorder ready = draw();
        assertNull(ready.text("Starting Game"));
        assertNotNull(ready.text("JUMP"));
        touch(ACTION_DOWN, 0, .885f * w, .545f * h);
        assertEquals(Set.of(0), Engine.buttons);
    }

    private void assertFps(int rate, String colour) {
        Recorder canvas = draw();
        String text = canvas.text(" FPS");
        // Allows ±1, since the rate is worked out from the frames presented over the elapsed time.
        assertEquals(rate, Integer.parseInt(text.replace(" FPS", "")), 1);
        assertEquals(Color.parseColor(colour), (int) canvas.texts.get(text));
    }

    @Test
    public void fpsCounterShowsRateInThreeColours() throws IOException {
        // fps_idx=1 gives a cap of 45, which Engine.main turns into 45 presented frames a second;
        // idling 1000 ms gives the counter a full second to measure.
        boot("fps_idx=1");
        idle(1000);
        assertFps(45, "#8EF56E");
        Engine.fps = 20;
        idle(1000);
        assertFps(20, "#FFD966");
        Engine.fps = 10;
        idle(1000);
        assertFps(10, "#FF6B6B");

        // A second boot runs Engine.main again, which resets the gamepad, the axes and the frame
        // rate.
        boot("show_fps=false");
        idle(1000);
        assertNull(draw().text(" FPS"));
    }

    @Test
    public void buttonsPressAndReleaseGamepadButtonsAndTriggers() throws IOException {
        boot();
        // Each row is {button code, x fraction, y fraction}.
        float[][] plain = { { 0, .885f, .545f }, { 1, .775f, .805f }, { 2, .885f, .785f }, { 3, .775f, .575f },
            { 4, .415f, .135f }, { 6, .585f, .135f }, { 9, .085f, .190f }, { 10, .905f, .190f } };
        for (float[] b : plain) {
            touch(ACTION_DOWN, 0, b[1] * w, b[2] * h);
            assertEquals(Set.of((int) b[0]), Engine.buttons);
            touch(ACTION_UP, 0, b[1] * w, b[2] * h);
            assertTrue(Engine.buttons.isEmpty());
        }
        touch(ACTION_DOWN, 0, .175f * w, .190f * h);
        // A trigger press drives axis 4 to full, 32767.
        assertAxes(0, 0, 0, 0, 32767, 0);
        touch(ACTION_DOWN, 1, .790f * w, .200f * h);
        touch(ACTION_UP, 0, .175f * w, .190f * h);
        // Releasing a trigger sets its rest value of -32768, not 0, while the other trigger, held
        // by pointer 1, reads full.
        assertAxes(0, 0, 0, 0, -32768, 32767);
        touch(ACTION_UP, 1, .790f * w, .200f * h);
        assertAxes(0, 0, 0, 0, -32768, -32768);

        int idle = draw().circleAt(.885f * w, .545f * h);
        touch(ACTION_DOWN, 0, .885f * w, .545f * h);
        Recorder pressed = draw();
        // A pressed button is drawn in a colour other than its idle one, with its "A" label.
        assertNotEquals(idle, pressed.circleAt(.885f * w, .545f * h));
        assertTrue(pressed.texts.containsKey("A"));
    }

    @Test
    public void leftStickDrivesAxesClampedToRing() throws IOException {
        boot();
        // The left stick's centre; a 1 px move gives a partial value, and a move of w/4 (585 px)
        // lies past the ring and clamps to full.
        float cx = .135f * w, cy = .72f * h;
        touch(ACTION_DOWN, 0, cx, cy);
        touch(ACTION_MOVE, 0, cx + 1, cy);
        assertTrue(Engine.axes[0] > 0 && Engine.axes[0] < 32767);
        touch(ACTION_MOVE, 0, cx + w / 4, cy);
        assertAxes(32767, 0);
        touch(ACTION_MOVE, 0, cx + w / 4, cy - w / 4);
        // On the diagonal the value is clamped to the ring: 32767 / √2 ≈ 23169 on each axis, with
        // y negative for upward.
        assertEquals(23169, Engine.axes[0], 2);
        assertEquals(-23169, Engine.axes[1], 2);
        touch(ACTION_UP, 0, cx + w / 4, cy - w / 4);
        assertAxes(0, 0);
    }

    @Test
    public void cameraDragDrivesRightStickThroughTicker() throws IOException {
        boot();
        // A drag from the left side (.2w) is not expected to move the right stick, even after two
        // 16 ms ticks.
        touch(ACTION_DOWN, 0, .2f * w, .45f * h);
        touch(ACTION_MOVE, 0, .2f * w + 50, .45f * h);
        idle(32);
        assertAxes(0, 0, 0, 0);
        touch(ACTION_UP, 0, .2f * w + 50, .45f * h);

        touch(ACTION_DOWN, 0, .6f * w, .5f * h);
        touch(ACTION_MOVE, 0, .6f * w + 50, .5f * h - 50);
        // Camera drags reach the axes only on the ticker, so nothing changes until idle advances
        // the clock.
        assertAxes(0, 0, 0, 0);
        idle(16);
        // A drag rightward and upward gives positive x and negative y.
        assertTrue(Engine.axes[2] > 0 && Engine.axes[3] < 0);
        touch(ACTION_UP, 0, .6f * w + 50, .5f * h - 50);
        assertAxes(0, 0, 0, 0);
    }

    @Test
    public void cameraCurveHasDeadZoneFloorSmoothingAndSnap() throws IOException {
        boot();
        float x = .6f * w, y = .5f * h;
        touch(ACTION_DOWN, 0, x, y);
        // A 0.05 px move falls inside the dead zone and gives 0.
        touch(ACTION_MOVE, 0, x += .05f, y);
        idle(16);
        assertEquals(0, Engine.axes[2]);
        touch(ACTION_MOVE, 0, x += 1, y);
        idle(16);
        short slow = Engine.axes[2];
        // A 1 px move still gives at least the 28% floor, scaled by smoothing: .28 * .82 * 32767 ≈
        // 7523.
        assertTrue("28% floor after smoothing", slow > .28f * .82f * 32767);
        touch(ACTION_MOVE, 0, x += 200, y);
        idle(16);
        short fast = Engine.axes[2];
        assertTrue(fast > slow && fast < 32767);
        idle(16);
        // With no movement, the next tick decays but stays positive, and the tick after it snaps
        // both axes to 0.
        assertTrue(Engine.axes[2] > 0 && Engine.axes[2] < fast);
        idle(16);
        assertEquals(0, Engine.axes[2]);
        assertEquals(0, Engine.axes[3]);
    }

    @Test
    public void hudToggleHidesControlsButItselfAndRestsAxes() throws IOException {
        boot();
        touch(ACTION_DOWN, 0, .135f * w, .72f * h);
        touch(ACTION_MOVE, 0, .135f * w + 100, .72f * h);
        // Holding both sticks first means the toggle's return to rest can be seen.
        touch(ACTION_DOWN, 1, .6f * w, .5f * h);
        touch(ACTION_MOVE, 1, .6f * w + 50, .5f * h);
        idle(16);
        assertNotEquals(0, Engine.axes[0]);
        assertNotEquals(0, Engine.axes[2]);

        // The toggle at .5w, .165h is tapped with a fresh pointer id.
        tap(2, .5f * w, .165f * h);
        assertAxes(0, 0, 0, 0);
        Recorder hidden = draw();
        assertNull(hidden.text("JUMP"));
        // circleAt throws if no circle is there, so this checks that the toggle is still drawn
        // while the controls are hidden.
        hidden.circleAt(.5f * w, .165f * h);
        touch(ACTION_DOWN, 3, .885f * w, .545f * h);
        touch(ACTION_DOWN, 4, .135f * w, .72f * h);
        touch(ACTION_MOVE, 4, .135f * w + 100, .72f * h);
        assertTrue(Engine.buttons.isEmpty());
        assertAxes(0, 0, 0, 0);

        // A second tap brings the controls back, and buttons work again.
        tap(5, .5f * w, .165f * h);
        assertNotNull(draw().text("JUMP"));
        touch(ACTION_DOWN, 6, .885f * w, .545f * h);
        assertEquals(Set.of(0), Engine.buttons);
    }

    @Test
    public void cancelReleasesEveryButtonAndRestsSticks() throws IOException {
        boot();
        touch(ACTION_DOWN, 0, .885f * w, .545f * h);
        touch(ACTION_DOWN, 1, .175f * w, .190f * h);
        touch(ACTION_DOWN, 2, .135f * w, .72f * h);
        touch(ACTION_MOVE, 2, .135f * w + 100, .72f * h);
        touch(ACTION_DOWN, 3, .6f * w, .5f * h);
        touch(ACTION_MOVE, 3, .6f * w + 50, .5f * h);
        idle(16);
        // One cancel event is expected to release everything. Axis 4 gets the trigger rest value
        // of -32768, while the untouched axis 5 keeps main's 0.
        touch(ACTION_CANCEL, 0, 0, 0);
        assertTrue(Engine.buttons.isEmpty());
        assertAxes(0, 0, 0, 0, -32768, 0);
    }

    @Test
    public void layoutPlacesControlsForViewSize() throws IOException {
        boot();
        // After a new layout the controls are placed by fractions of the new size. 300 px lies
        // past the stick's ring, so the stick reads full.
        overlay.layout(0, 0, 1280, 720);
        touch(ACTION_DOWN, 0, .885f * 1280, .545f * 720);
        assertEquals(Set.of(0), Engine.buttons);
        touch(ACTION_DOWN, 1, .135f * 1280, .72f * 720);
        touch(ACTION_MOVE, 1, .135f * 1280 + 300, .72f * 720);
        assertAxes(32767, 0);
    }
}
