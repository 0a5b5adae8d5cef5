package io.github.garlanex.openbf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Aim, parachute, rose, question and hints on the game screen, driven by the engine stand-in's state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FpsPadActionsTest {
    // pw: on foot and alive (kind 2, bit 3); skydiving adds bit 5, bit 6 lets the chute open;
    // the canopy is kind 4; dead is kind 1.
    private static final int FOOT = 0x0A, SKYDIVE = 0x2A, READY = 0x40, CANOPY = 0x0C, DEAD = 0x01;
    // ww bit 1: the weapon can aim; bit 2: the game reports the zoom. cw bit 10: a question.
    private static final int AIMS = 0x02, ZOOM = 0x04, QUESTION = 1 << 10;
    /**
     * count matches these strings exactly, so any change to the event format makes the counts
     * zero.
     */
    private static final String RMB_DOWN = "mouse 2 0 0.0 0.0 true", CHUTE = "keyDown 62";

    private final Context context = RuntimeEnvironment.getApplication();
    private FpsPad pad;

    private void start(int pw, int ww, int cw) {
        // Fixed values are in game 1, control map 1 and hud -1. The states are pw, ww, a zero
        // third state and cw.
        Game.state(context, 1, 1, -1, pw, ww, 0, cw);
        GameActivity game = Game.start();
        Game.poll();
        pad = Game.pad(game);
        // Clearing here leaves the start command and anything sent during the first poll out of
        // every later count.
        SDLActivity.events.clear();
    }

    private void state(int hud, int pw, int ww, int cw) {
        // Keeps in game and control map at 1 but takes a hud value. The poll lets the pad read the
        // rewritten state.
        Game.state(context, 1, 1, hud, pw, ww, 0, cw);
        Game.poll();
    }

    // In steps, so the 50 ms polls and the frames between them run on time.
    private static void idle(long ms) {
        // idle(1000) runs 100 steps of 10 ms. A duration that is not a multiple of 10 rounds up,
        // so idle(15) runs two steps, or 20 ms.
        for (long t = 0; t < ms; t += 10) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private void touch(int action, float fx, float fy) {
        // Positions are fractions of the pad size, so a control is hit at the same relative place
        // whatever the pixel size.
        Game.touch(pad, action, fx * pad.getWidth(), fy * pad.getHeight());
    }

    private void tap(float fx, float fy) {
        touch(MotionEvent.ACTION_DOWN, fx, fy);
        touch(MotionEvent.ACTION_UP, fx, fy);
    }

    /**
     * Only exact matches count, so a key with another code or a mouse event with other values is
     * not counted.
     */
    private static long count(String event) {
        synchronized (SDLActivity.events) {
            return SDLActivity.events.stream().filter(event::equals).count();
        }
    }

    private static long looks() {
        synchronized (SDLActivity.events) {
            // Counts every event that starts with "mouse 0 2 ", whatever the values that follow.
            return SDLActivity.events.stream().filter(e -> e.startsWith("mouse 0 2 ")).count();
        }
    }

    // The hint line: text the overlay draws along its bottom edge, or null.
    private String hint() {
        // Draws into an off-screen bitmap. Under LEGACY graphics mode, ShadowCanvas records each
        // drawText call, so the drawn text can be read back without looking at pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            // Returns the first text whose y lies below 90% of the pad height. On a 400-pixel-high
            // pad, that means y above 360.
            if (drawn.getDrawnTextEvent(i).y > pad.getHeight() * 0.9f) return drawn.getDrawnTextEvent(i).text;
        }
        return null;
    }

    @Test
    public void aimToggleTapZoomsAndSecondTapUnzooms() {
        start(FOOT, AIMS, 0);
        tap(0.928f, 0.465f);
        assertEquals(1, count(RMB_DOWN));
        // The game now reports the zoom, and a second of idling adds no retry press.
        state(-1, FOOT, AIMS | ZOOM, 0);
        idle(1000);
        assertEquals("the zoom came: no more presses", 1, count(RMB_DOWN));
        // With the zoom on, the same tap sends the same press again, this time to leave the zoom.
        tap(0.928f, 0.465f);
        assertEquals(2, count(RMB_DOWN));
        state(-1, FOOT, AIMS, 0);
        idle(1000);
        assertEquals(2, count(RMB_DOWN));
    }

    @Test
    public void aimHoldEndsOnRelease() {
        // The hold mode is saved before start so that the pad is created with it.
        TouchSettings settings = TouchSettings.load(context);
        settings.aimMode = TouchSettings.AIM_HOLD;
        settings.save(context);
        start(FOOT, AIMS, 0);
        touch(MotionEvent.ACTION_DOWN, 0.928f, 0.465f);
        assertEquals(1, count(RMB_DOWN));
        state(-1, FOOT, AIMS | ZOOM, 0);
        idle(500);
        assertEquals(1, count(RMB_DOWN));
        // In hold mode the release itself sends the second press, the same string as the first.
        touch(MotionEvent.ACTION_UP, 0.928f, 0.465f);
        assertEquals(2, count(RMB_DOWN));
        state(-1, FOOT, AIMS, 0);
        idle(1000);
        assertEquals(2, count(RMB_DOWN));
    }

    @Test
    public void aimPressesTwiceAtMostThenGivesUp() {
        start(FOOT, AIMS, 0);
        tap(0.928f, 0.465f);
        idle(400);
        assertEquals("the game never zooms: one press and one retry", 2, count(RMB_DOWN));
        // Past the retry's quiet time, before a poll could give up, a touch elsewhere runs the
        // overlay: still no third press.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // A tap away from the aim control, at the middle of the pad.
        tap(0.6f, 0.5f);
        idle(100);
        assertEquals(2, count(RMB_DOWN));
        tap(0.928f, 0.465f);
        idle(100);
        assertEquals("given up, so a new tap presses again", 3, count(RMB_DOWN));
    }

    @Test
    public void chuteWaitsUntilItCanOpenAndStopsOnTheCanopy() {
        start(SKYDIVE, 0, 0);
        // The chute control is tapped while the state does not yet allow the chute to open.
        tap(0.82f, 0.62f);
        idle(300);
        assertEquals(0, count(CHUTE));
        state(-1, SKYDIVE | READY, 0, 0);
        // Checked with no idle, so the chute key goes out in the very poll that first sees READY.
        assertEquals(1, count(CHUTE));
        state(-1, CANOPY, 0, 0);
        // Once the canopy kind shows, two seconds bring no further sends.
        idle(2000);
        assertEquals(1, count(CHUTE));
    }

    @Test
    public void chuteRetriesTwiceThenStops() {
        start(SKYDIVE | READY, 0, 0);
        tap(0.82f, 0.62f);
        idle(3000);
        // With READY and no canopy, one press plus two retries gives three.
        assertEquals(3, count(CHUTE));
    }

    @Test
    public void questionShowsYesAndNo() {
        start(FOOT, AIMS, QUESTION);
        // The two question buttons sit side by side at the same height, and each sends its own
        // key.
        tap(0.44f, 0.27f);
        tap(0.56f, 0.27f);
        idle(300);
        assertEquals(1, count("keyDown 92"));
        assertEquals(1, count("keyDown 93"));
    }

    @Test
    public void roseHoldsNewTouchesBackAndWakesThemWhenItCloses() {
        start(FOOT, AIMS, 0);
        // hud 3 comes in a later poll than the start, so the pad changes screen while running.
        state(3, FOOT, AIMS, 0);
        touch(MotionEvent.ACTION_DOWN, 0.6f, 0.5f);
        touch(MotionEvent.ACTION_MOVE, 0.65f, 0.55f);
        assertEquals("under the rose a new touch does not look", 0, looks());
        state(-1, FOOT, AIMS, 0);
        touch(MotionEvent.ACTION_MOVE, 0.7f, 0.6f);
        assertNotEquals("woken when the rose closes", 0, looks());
    }

    @Test
    public void hintShowsOnceAndNotAgainAfterSettingsSaveAndRestart() {
        start(DEAD, 0, 0);
        // The DEAD state shows a hint on the first start.
        assertNotNull(hint());
        TouchSettings settings = TouchSettings.load(context);
        // Any saved settings change will do here. The hint must stay gone across the save and the
        // restart.
        settings.look = 150;
        settings.save(context);
        start(DEAD, 0, 0);
        idle(500);
        assertNull(hint());
    }

    @Test
    public void aHintWaitsUntilItsControlShows() throws Exception {
        // The layout hides the spot and low controls before start.
        Game.layoutFile(context, "set foot spot hide=1", "set foot low hide=1");
        start(FOOT, 0, 0);
        assertEquals("TAP THE MINIMAP TO OPEN THE MAP", hint());
        // After 4.5 seconds, the hint text moves on to the next one.
        idle(4500);
        assertEquals("PUSH THE STICK FAR UP AND LIFT TO LOCK RUN", hint());
    }
}
