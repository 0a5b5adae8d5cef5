/*
 * Starts GameActivity on an engine state, reads the pad's buttons by reflection, taps at fractions
 * of the pad size, and checks the SDLActivity event log. settle runs eight 60 ms polls after each
 * state change or release so that the pad catches up. down polls once, so a key sent on press can
 * be checked while the finger stays down. shown reads the private fields all, act, off, r and
 * label by name, so renaming any of them in FpsPad breaks these tests.
 */
package io.github.garlanex.openbf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Which overlay controls show, where, and what they send. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class FpsPadLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FpsPad pad;

    // On foot: kind 2, alive, E usable (13), a kit in reach (14), can jump (15); a rifle with 30
    // rounds that can aim (ww bits 0, 1, 3, 6); four items carried, in a squad, no vehicle type.
    private static final int FOOT_PW = 0xE00A, FOOT_WW = 0x03001E4B, FOOT_CW = 0xF201E;
    // A tank driver in seat 1 of 3: kind 3, alive, E usable, driving (7), weapons 9-12.
    private static final int TANK_PW = 0x0030208B | 0x1E00, TANK_SW = 0x107;

    private void start(int inGame, int map, int hud, int... states) {
        // The state file is written before start, so the first poll already sees it.
        Game.state(context, inGame, map, hud, states);
        pad = Game.pad(Game.start());
        settle();
    }

    private void state(int inGame, int map, int hud, int... states) {
        Game.state(context, inGame, map, hud, states);
        settle();
    }

    private static void settle() {
        // Eight polls advance about 480 ms of looper time.
        for (int i = 0; i < 8; i++) Game.poll();
    }

    private void down(float fx, float fy) {
        Game.touch(pad, MotionEvent.ACTION_DOWN, fx * pad.getWidth(), fy * pad.getHeight());
        // One poll after the press puts the press's key in the log before any release.
        Game.poll();
    }

    private void up(float fx, float fy) {
        Game.touch(pad, MotionEvent.ACTION_UP, fx * pad.getWidth(), fy * pad.getHeight());
        settle();
    }

    private void tap(float fx, float fy) {
        down(fx, fy);
        up(fx, fy);
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so each named field must be
        // declared there and not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The labels of the buttons on screen, in the pad's order. */
    private String shown() throws Exception {
        StringBuilder out = new StringBuilder();
        for (Object b : (Object[]) get(pad, "all")) {
            // A button counts as shown only if it has a non-zero act, is not off and has a
            // positive radius. Labels are joined with commas, with no trailing comma.
            if ((int) get(b, "act") != 0 && !(boolean) get(b, "off") && (float) get(b, "r") > 0)
                out.append(out.length() == 0 ? "" : ",").append(get(b, "label"));
        }
        return out.toString();
    }

    private static boolean sent(String event) {
        // Only start clears the log, so contains also finds events sent earlier in the same test.
        return SDLActivity.events.contains(event);
    }

    @Test public void menuShowsEscAndKeysAndEscReachesTheEngine() throws Exception {
        start(0, 0, -1);
        // Out of game with hud -1, only these two buttons show.
        assertEquals("ESC,KEYS", shown());
        tap(0.065f, 0.09f);
        // A tap sends both key down and key up for ESC.
        assertTrue(sent("keyDown 111"));
        assertTrue(sent("keyUp 111"));
        tap(0.935f, 0.09f);
        // The KEYS button sends at least one textInput event.
        assertTrue(SDLActivity.events.stream().anyMatch(e -> e.startsWith("textInput ")));
    }

    @Test public void hudScreensShowTheirButtonsAndTheCommanderMapItsArrowPad() throws Exception {
        start(1, 0, 15);
        assertEquals("ESC,YES,NO,KEYS,ENTER,R-CLICK,ZOOM +,ZOOM -,TALK,UP,LEFT,RIGHT,DOWN", shown());
        down(0.885f, 0.66f);
        assertTrue(sent("keyDown 19"));
        // The arrow key stays down while the finger does.
        assertFalse(sent("keyUp 19"));
        up(0.885f, 0.66f);
        assertTrue(sent("keyUp 19"));
        tap(0.935f, 0.38f);
        assertTrue(sent("mouse 0 8 0.0 1.0 false"));

        // state does not clear the log, so later asserts only prove that a send happened at some
        // point in this test.
        state(1, 0, 1);
        assertEquals("ESC,YES,NO,KEYS,ENTER,R-CLICK,CMDR,TALK", shown());
        tap(0.935f, 0.52f);
        assertTrue(sent("keyDown 115"));
        tap(0.065f, 0.30f);
        assertTrue(sent("keyDown 92"));
    }

    @Test public void onFootTheControlsShowAndSendTheirKeys() throws Exception {
        start(1, 0, -1, FOOT_PW, FOOT_WW, 0, FOOT_CW);
        assertEquals("MORE,TALK,FIRE,AIM,JUMP,RELOAD,CROUCH,PICKUP,SPOT,ENTER,WPN", shown());
        tap(0.82f, 0.62f);
        assertTrue(sent("mouse 1 0 0.0 0.0 true"));
        tap(0.928f, 0.465f);
        assertTrue(sent("mouse 2 0 0.0 0.0 true"));
        tap(0.93f, 0.725f);
        assertTrue(sent("keyDown 62"));
        tap(0.81f, 0.885f);
        assertTrue(sent("keyDown 113"));
        tap(0.715f, 0.80f);
        assertTrue(sent("keyDown 46"));
        tap(0.09f, 0.43f);
        assertTrue(sent("keyDown 34"));
        tap(0.745f, 0.345f);
        assertTrue(sent("keyDown 45"));
    }

    @Test public void inAVehicleSeatExitSeatCameraAndTheSeatsWeaponsShow() throws Exception {
        // Control map 1, with states pw, ww 3, sw and cw 0.
        start(1, 1, -1, TANK_PW, 3, TANK_SW, 0);
        assertEquals("MORE,FIRE,MG,WPN,SMOKE,EXIT,SEAT 2,CAM,SPOT", shown());
        tap(0.745f, 0.195f);
        assertTrue(sent("keyDown 31"));
        tap(0.745f, 0.065f);
        assertTrue(sent("keyDown 132"));
        tap(0.715f, 0.80f);
        assertTrue(sent("keyDown 52"));
        down(0.93f, 0.865f);
        // Further polls run while the finger stays down, so a key sent only after a delay still
        // shows up here.
        settle();
        assertTrue(sent("keyDown 33"));
        up(0.93f, 0.865f);
    }

    @Test public void pedalsShowForTheVehicleFamily() throws Exception {
        // Sets all three pedal bits, 7, in the preferences named touch before start, so the new
        // screen loads them.
        context.getSharedPreferences("touch", Context.MODE_PRIVATE).edit().putInt("pedals", 7).commit();
        start(1, 1, -1, TANK_PW, 3, TANK_SW, 0);
        assertEquals("MORE,FIRE,MG,WPN,SMOKE,EXIT,SEAT 2,CAM,SPOT,GAS,BRAKE", shown());
        down(0.81f, 0.885f);
        assertTrue(sent("keyDown 51"));
        up(0.81f, 0.885f);

        // A jet pilot: kind 2 in bits 24-26, control map 2.
        state(1, 2, -1, TANK_PW | 0x2000000, 3, TANK_SW, 0x40000);
        // The same seat state, in control map 2 with another cw, gives a different button set.
        // Since pedals are on for every family, the jet's pedal buttons show too.
        assertEquals("MORE,FIRE,MSL/BMB,WPN,LOOK,EJECT,SEAT 2,CAM,SPOT,FLARES,THR+,THR-,AB", shown());
    }

    @Test public void aLayoutFileMovesSizesHidesCopiesAndAdds() throws Exception {
        // Four kinds of line: a moved and grown FIRE, a hidden SPOT, a copy of JUMP and an added
        // map button.
        Game.layoutFile(context, "set foot fire x=0.03 y=0.5 size=150", "set foot spot hide=1",
                "copy foot jump#1 x=0.3 y=0.4", "add foot +map#1 x=0.6 y=0.15");
        start(1, 0, -1, FOOT_PW, FOOT_WW, 0, FOOT_CW);
        // The hidden SPOT is gone, and the copy and the added button come last.
        assertEquals("MORE,TALK,FIRE,AIM,JUMP,RELOAD,CROUCH,PICKUP,ENTER,WPN,JUMP,MAP", shown());
        // 1.2 radii of the grown button from its new centre.
        tap(0.03f + 1.2f * 0.15f * pad.getHeight() / pad.getWidth(), 0.5f);
        assertTrue(sent("mouse 1 0 0.0 0.0 true"));
        tap(0.3f, 0.4f);
        assertTrue(sent("keyDown 62"));
        tap(0.6f, 0.15f);
        assertTrue(sent("keyDown 41"));
        // The moved button reaches the left edge, which gets its own gesture exclusion strip.
        List<Rect> rects = pad.getSystemGestureExclusionRects();
        assertEquals(3, rects.size());
        assertEquals(0, rects.get(2).left);
    }

    @Test public void aHiddenControlCannotBeHit() throws Exception {
        Game.layoutFile(context, "set foot spot hide=1");
        // No E usable: ENTER has no role.
        start(1, 0, -1, FOOT_PW & ~0x2000, FOOT_WW, 0, FOOT_CW);
        tap(0.745f, 0.345f);
        tap(0.69f, 0.47f);
        // Neither tap sends its key, so a hidden control and a control without a role both ignore
        // hits.
        assertFalse(sent("keyDown 45"));
        assertFalse(sent("keyDown 33"));
    }

    @Test public void theOpenDrawerLeavesTheOtherControlsOffAtOnce() throws Exception {
        start(1, 0, -1, FOOT_PW, FOOT_WW, 0, FOOT_CW);
        // Raw touches with no poll in between, so the drawer's effect is checked before any poll
        // could run.
        Game.touch(pad, MotionEvent.ACTION_DOWN, 0.065f * pad.getWidth(), 0.085f * pad.getHeight());
        Game.touch(pad, MotionEvent.ACTION_UP, 0.065f * pad.getWidth(), 0.085f * pad.getHeight());
        assertEquals("MORE,TALK", shown());
        Game.touch(pad, MotionEvent.ACTION_DOWN, 0.93f * pad.getWidth(), 0.725f * pad.getHeight());
        assertFalse(sent("keyDown 62"));
    }

    @Test public void aButtonUnderAFingerKeepsItsRoleAcrossASituationChange() throws Exception {
        start(1, 1, -1, FOOT_PW, FOOT_WW, 0, FOOT_CW);
        // The finger stays on JUMP while the state switches to a tank seat.
        down(0.93f, 0.725f);
        assertTrue(sent("keyDown 62"));
        state(1, 1, -1, TANK_PW, 3, TANK_SW, 0);
        // Still held, the button keeps its JUMP label where the tank's WPN would be, and no key up
        // is sent.
        assertEquals("MORE,FIRE,MG,JUMP,SMOKE,EXIT,SEAT 2,CAM,SPOT", shown());
        assertFalse(sent("keyUp 62"));
        up(0.93f, 0.725f);
        assertTrue(sent("keyUp 62"));
        // After the release, the button takes on the tank seat's role.
        assertEquals("MORE,FIRE,MG,WPN,SMOKE,EXIT,SEAT 2,CAM,SPOT", shown());
    }
}
