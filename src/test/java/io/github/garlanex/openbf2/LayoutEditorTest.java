package io.github.garlanex.openbf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layout editor as the player reaches it: the drawer's EDIT HUD cell on the game screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LayoutEditorTest {
    private static final String HEAD = "openbf2-touch-layout 1\n";
    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(context.getFilesDir(), "touch-layout.txt");
    private GameActivity game;
    private FpsPad pad;
    private float w, h;

    /** Starts the game in a state (pw ww sw cw), then opens the drawer and taps EDIT HUD. */
    private void open(int... states) {
        game = Game.start();
        Game.state(game, 1, 0, -1, states);
        Game.poll();
        pad = Game.pad(game);
        w = pad.getWidth();
        h = pad.getHeight();
        tap(0.065f, 0.085f);
        tap(0.39f, 0.865f);
        Game.poll();
        assertTrue(pad.editing());
    }

    private void tap(float x, float y) {
        Game.touch(pad, MotionEvent.ACTION_DOWN, x * w, y * h);
        Game.touch(pad, MotionEvent.ACTION_UP, x * w, y * h);
    }

    private void drag(float x0, float y0, float x1, float y1) {
        Game.touch(pad, MotionEvent.ACTION_DOWN, x0 * w, y0 * h);
        Game.touch(pad, MotionEvent.ACTION_MOVE, x1 * w, y1 * h);
        Game.touch(pad, MotionEvent.ACTION_UP, x1 * w, y1 * h);
    }

    /** A cell of the toolbar, which stays on top here: three rows, each split evenly. */
    private void bar(int row, int col, int cols) {
        float[] b = TouchLayout.toolbarRect(true, w, h);
        tap((b[0] + (col + 0.5f) * (b[2] - b[0]) / cols) / w, (b[1] + (row + 0.5f) * (b[3] - b[1]) / 3) / h);
    }

    private void back() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void write(String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** What the live overlay sends the engine for one tap. */
    private String live(float x, float y) {
        for (int i = 0; i < 5; i++) Game.poll();
        SDLActivity.events.clear();
        tap(x, y);
        for (int i = 0; i < 5; i++) Game.poll();
        return SDLActivity.events.toString();
    }

    @Test public void savedEditsReachTheFileAndTheLiveOverlay() throws Exception {
        open(0x800A, 0, 0, 0x2000);     // on foot, JUMP showing
        drag(0.82f, 0.62f, 0.5f, 0.6f); // FIRE
        tap(0.715f, 0.8f);              // RELOAD: +, then COPY
        bar(1, 1, 6);
        bar(1, 3, 6);
        tap(0.93f, 0.725f);             // JUMP: HIDE
        bar(1, 2, 6);
        tap(0.3f, 0.45f);               // nothing there: ADD, then MAP from the picker
        bar(1, 0, 4);
        tap(0.25f, 0.06f);
        bar(2, 0, 2);
        assertFalse(pad.editing());
        assertEquals(HEAD
                + "add foot.soldier +map#1 x=0.6600 y=0.3000\n"
                + "copy foot.soldier reload#1 x=0.2850 y=0.8000\n"
                + "set foot.soldier fire x=0.5000 y=0.6000\n"
                + "set foot.soldier jump hide=1\n"
                + "set foot.soldier reload size=110\n", read());

        assertTrue(live(0.5f, 0.6f).contains("mouse 1 0"));
        assertTrue(live(0.715f, 0.895f).contains("keyDown 46"));  // past the old reach of RELOAD
        assertTrue(live(0.285f, 0.8f).contains("keyDown 46"));
        assertTrue(live(0.66f, 0.3f).contains("keyDown 41"));
        assertEquals("[]", live(0.93f, 0.725f));
    }

    @Test public void aControlUnderTheToolbarIsPickedByADragAndATapStillReachesTheToolbar() throws Exception {
        open(0x800A, 0, 0, 0x2000);     // in a squad: TALK under the toolbar
        tap(0.32f, 0.085f);             // a tap there is ADD: MAP from the picker
        tap(0.25f, 0.06f);
        drag(0.32f, 0.085f, 0.5f, 0.45f);
        bar(2, 0, 2);
        assertEquals(HEAD + "add foot.soldier +map#1 x=0.6600 y=0.3000\nset foot.soldier talk x=0.5000 y=0.4500\n", read());
    }

    @Test public void backAsksOnceThenDiscards() throws Exception {
        String before = HEAD + "set foot fire size=150\n";
        write(before);
        open(0xA, 0, 0, 0);
        drag(0.82f, 0.62f, 0.5f, 0.6f);
        back();                         // drops the selection
        back();                         // asks
        assertTrue(pad.editing());
        back();
        assertFalse(pad.editing());
        assertEquals(before, read());
    }

    @Test public void pedalsFollowTheLiveSituation() throws Exception {
        open(0xA, 0, 0, 0);
        TouchLayout.Sample tank = TouchLayout.sample("tank.driver", 0);
        Game.state(game, 1, tank.map, -1, tank.pw, tank.ww, tank.sw, tank.cw);
        Game.poll();                    // now ALL, TANK, DRIVER
        bar(1, 1, 4);                   // PEDALS on: GAS shows and is moved
        drag(0.81f, 0.885f, 0.5f, 0.75f);
        bar(2, 0, 2);
        assertEquals(HEAD + "set tank.driver gas x=0.5000 y=0.7500\nopt tank.driver pedals=1\n", read());
    }

    @Test public void screensAreReachedThroughThePickerAndTheArrowsMoveAsOne() throws Exception {
        open(0xA, 0, 0, 0);
        bar(0, 3, 4);                   // OTHER: fourteen rows, the first ends with the screens
        tap(4.5f / 18, 0.5f / 14);      // COMMANDER SCREEN
        drag(0.885f, 0.66f, 0.5f, 0.5f);
        bar(2, 0, 2);
        assertEquals(HEAD
                + "set screen.cmdr h.down x=0.5000 y=0.7000\n"
                + "set screen.cmdr h.left x=0.4500 y=0.6000\n"
                + "set screen.cmdr h.right x=0.5500 y=0.6000\n"
                + "set screen.cmdr h.up x=0.5000 y=0.5000\n", read());
    }

    @Test public void snapsBackToTheInheritedPlaceAndKeepsTheLimits() throws Exception {
        open(0xE00A, 0, 0, 0);
        bar(0, 0, 4);                   // ALL: FIRE moves
        drag(0.82f, 0.62f, 0.5f, 0.6f);
        bar(0, 2, 4);                   // SOLDIER: away, then back within 2% of the height
        drag(0.5f, 0.6f, 0.3f, 0.6f);
        drag(0.3f, 0.6f, 0.505f, 0.6f);
        tap(0.065f, 0.085f);            // MORE holds EDIT HUD: HIDE is refused
        bar(1, 2, 6);
        for (float[] at : new float[][]{{0.5f, 0.6f}, {0.715f, 0.8f}, {0.93f, 0.725f}, {0.928f, 0.465f},
                {0.745f, 0.345f}}) {
            tap(at[0], at[1]);          // nine COPY taps: eight copies, and 32 in all
            for (int i = 0; i < 9; i++) bar(1, 3, 6);
        }
        bar(2, 0, 2);
        String saved = read();
        assertTrue(saved.startsWith(HEAD));
        assertEquals(32, saved.split("\ncopy foot.soldier ").length - 1);
        assertEquals(8, saved.split(" fire#").length - 1);
        assertTrue(saved.endsWith("\nset all fire x=0.5000 y=0.6000\n"));
        assertFalse(saved.contains("spot#") || saved.contains("more") || saved.contains("set foot"));

        // Records below ALL mark it as touched; screens are not below it.
        TouchLayout tank = TouchLayout.parse(HEAD + "set tank fire size=120\n");
        assertTrue(tank.touches("all"));
        assertFalse(tank.touches("screen"));
    }

    @Test public void aNewerFileIsKeptAndDroppedLinesAreToldFirst() throws Exception {
        String newer = "openbf2-touch-layout 2\nset all fire size=150\n";
        write(newer);
        open(0xA, 0, 0, 0);
        drag(0.82f, 0.62f, 0.5f, 0.6f);
        bar(2, 0, 2);                   // SAVE is refused
        assertTrue(pad.editing());
        bar(2, 1, 2);                   // DISCARD
        assertFalse(pad.editing());
        assertEquals(newer, read());

        write(HEAD + "set all fire size=150\nnonsense here\n");
        open(0xA, 0, 0, 0);
        drag(0.82f, 0.62f, 0.5f, 0.6f);
        bar(2, 0, 2);                   // the first SAVE tells of the skipped line
        assertTrue(pad.editing());
        bar(2, 0, 2);
        assertEquals(HEAD + "set all fire size=150\nset foot.soldier fire x=0.5000 y=0.6000\n", read());
    }
}
