/*
 * Overlays touch and gamepad controls on the game view and turns them into engine key presses,
 * mouse buttons and camera motion. The game pushes four packed state words, plus height and
 * attitude. poll() decodes them into a mode (menu, HUD or play) and a debounced situation, picks
 * every button's role in logicalLayout() and places each button from the layout file's tier chain.
 * Each finger becomes a Track routed to a button, the move stick, a look or rate zone, the HUD
 * pointer or a drawer cell. Every press goes through a Key, whose owner bits, tap window and
 * timing gates pump() resolves into keyDown/keyUp calls. service() runs the timers, stick rates
 * and retries and re-posts itself every animation frame while anything is busy; while the layout
 * editor is open it takes all input and drawing.
 */
package io.github.garlanex.openbf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Touch and gamepad controls laid over the game view. Fingers are tracked one by one and
 * turned into key holds and mouse motion for the engine.
 */
public class FpsPad extends View {

    /**
     * Button size setting as a factor (settings.size / 100); previewRadius multiplies every button
     * radius by it.
     */
    private final float scale;

    /**
     * Same code the CONSOLE drawer cell passes to chat().
     */
    private static final int GRAVE = 68;
    /**
     * Button roles stored in Btn.act and Track.act. buttonDown, buttonUp, holdTimers, move and
     * drawButton switch on the bare numbers, so any renumbering here has to be repeated in every
     * one of those case labels.
     */
    private static final int A_NONE = 0, A_TAP = 1, A_KEYS = 2, A_FIRE = 3, A_LFIRE = 4,
            A_CHUTE = 5, A_AIM = 6, A_RMB = 7, A_LALT = 8,
            A_JUMP = 9, A_LETGO = 10, A_RELOAD = 11, A_CROUCH = 12, A_DUCK = 13,
            A_LOOK = 14, A_EXIT = 15, A_SEAT = 16, A_ENTER = 17, A_ON_LIFT = 18,
            A_ROSE = 19, A_WPN = 20, A_TAG = 21, A_MORE = 22, A_RCLICK = 23,
            A_WHEEL = 24, A_HOLD = 25, A_PEDAL = 26, A_CELL = 27;
    /**
     * Move-stick flavours; stickMode() returns these values as plain numbers, and stickMap() and
     * drawGhost() branch on them the same way.
     */
    private static final int SM_NONE = 0, SM_MOVE = 1, SM_FREE = 2, SM_GLIDE = 3,
            SM_CLIMB = 4, SM_DRIVE = 5, SM_JET = 6, SM_HELI = 7;
    /**
     * Per-frame turn rates. sticks() and padLookRate() multiply the same values, written as
     * literals, by fps, so at 30 fps a full land-vehicle deflection asks for 33.3 × 30 ≈ 1000
     * units per second before the user's turret setting.
     */
    private static final float TICK_JET = 19.6f, TICK_HELI = 11.1f, TICK_LAND = 33.3f;
    /**
     * Track.kind values: 0 inert (a parked stick or held-back finger), 1 button, 2 move stick, 3
     * zone, 4 HUD pointer, 5 drawer cell. move() and up() dispatch on them.
     */
    private static final int T_IGNORE = 0, T_BUTTON = 1, T_STICK = 2, T_ZONE = 3,
            T_POINT = 4, T_CELL = 5;
    /**
     * Track.drag values: 1 direct look by delta, 2 turret rate stick, 3 flight stick, 4 rose
     * buffer, 5 flick stick from the LOOK button. drag(), sticks() and drawSticks() read them.
     */
    private static final int D_NONE = 0, D_LOOK = 1, D_AIM = 2, D_FLIGHT = 3, D_ROSE = 4,
            D_CAM = 5;
    /**
     * lock holds one of these and also indexes LOCK_LABELS for the TAG button; lockKind() returns
     * the one the stick notch would latch.
     */
    private static final int LOCK_NONE = 0, LOCK_RUN = 1, LOCK_CRUISE = 2, LOCK_THR = 3;
    private static final String[] LOCK_LABELS = {"", "RUN", "CRUISE", "THR"};
    // Sector keys in clockwise order from north: forward, forward-right, right, backward-right,
    // backward, backward-left, left, forward-left.
    private static final int[] SECTOR_KEYS = {1, 9, 8, 12, 4, 6, 2, 3};
    // weapon petal offsets as view fractions, indexed by slot 1..8; index 0 is unused
    private static final float[] PETAL_X = {0f, .164f, .228f, .292f, .164f, .228f, .292f, .356f, .356f};
    /**
     * Slots 1-3 and 7 form the upper row, 4-6 and 8 the lower; petalX and petalY add the anchor's
     * offset from bUpper's default to these.
     */
    private static final float[] PETAL_Y = {0f, .354f, .354f, .354f, .506f, .506f, .506f, .354f, .506f};
    /**
     * roseStep values, advanced by roseLift and roseService.
     */
    private static final int ROSE_IDLE = 0, ROSE_WAIT = 1, ROSE_CLICK = 2, ROSE_LET_GO = 3;
    /**
     * Indexed by weapon slot 1..8; the drawer and fan show the name beneath the digit.
     */
    private static final String[] SLOT_NAMES = {"", "KNIFE", "PISTOL", "MAIN", "SPECIAL", "ITEM", "TOOL", "7", "8"};
    /**
     * Labels indexed by number, so drawing needs no number-to-string conversion.
     */
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Indexed by seat number 0..7 and shown one-based.
     */
    private static final String[] SEAT_LABELS = {"SEAT 1", "SEAT 2", "SEAT 3", "SEAT 4", "SEAT 5", "SEAT 6", "SEAT 7", "SEAT 8"};
    /**
     * Same numbers as MODE_MENU, MODE_HUD and MODE_PLAY, which the rest of the class compares mode
     * with.
     */
    private static final int G_MENU = 0, G_HUD = 1, G_PLAY = 2;
    /**
     * Changes only in poll() and briefly inside preview(), which restores it.
     */
    private int mode = G_MENU;
    /**
     * Turns pixel motion into density-independent look and rose deltas.
     */
    private final float density;
    /**
     * View size in pixels. Both are zero until onSizeChanged, and onTouchEvent and startEditor do
     * nothing while either is zero.
     */
    private float w, h;
    /**
     * The three paints are shared by every draw helper. Each helper sets colour or text size
     * before drawing, so none may rely on what a previous helper left.
     */
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    // drawer grid centres as view fractions: 5 columns, 6 rows
    /**
     * Five columns by six rows give 30 grid points, spaced 0.075 across and 0.125 down.
     * These are fractions of the view width, with 5 columns across the drawer.
     */
    private static final float CELL_X[] = {0.090f, 0.165f, 0.240f, 0.315f, 0.390f};
    /**
     * Rows are 0.125 of the height apart, while cellAt accepts 0.05 either side of a centre, so a
     * touch between two rows can miss every cell.
     */
    private static final float CELL_Y[] = {0.240f, 0.365f, 0.490f, 0.615f, 0.740f, 0.865f};
    /**
     * Indexed by cell id; cellLabel and drawDrawer replace the labels of the chat cells and of
     * cell 11 with context wording.
     */
    private static final String[] CELL_LABELS = new String[]{"", "MENU", "MAP", "MAP ZM", "3D MAP", "SCORE", "ALL", "TEAM", "SQUAD", "KEYS", "ENTER", "CMDR", "NEW SQD", "SQ ROSE", "YES", "NO", "NEXT", "HORN", "DROP", "RELOAD", "CONSOLE", "RAMP UP", "RAMP DN", "EDIT HUD"};
    /**
     * Ids returned by cell(). Slot cells are 30 + slot (31..38) and seat cells 40 + seat (40..47),
     * which cellAct and cellLabel decode by range.
     */
    private static final int CL_MENU = 1, CL_MAP = 2, CL_MAP_ZOOM = 3, CL_3D = 4, CL_SCORE = 5,
            CL_ALL = 6, CL_TEAM = 7, CL_SQUAD = 8, CL_KEYS = 9, CL_ENTER = 10, CL_CMDR = 11,
            CL_NEW_SQUAD = 12, CL_SQ_ROSE = 13, CL_YES = 14, CL_NO = 15, CL_NEXT = 16,
            CL_HORN = 17, CL_DROP = 18, CL_RELOAD = 19, CL_CONSOLE = 20, CL_RAMP_UP = 21,
            CL_RAMP_DOWN = 22, CL_EDIT = 23, CL_SLOT = 30, CL_SEAT = 40;
    /**
     * Loaded once in the constructor; only the shown tips are written back, through saveTips.
     */
    private final TouchSettings settings;

    /**
     * Stick and zone geometry as fractions of the view. zoneDown, rezone, buttonDown and sticks
     * use the same numbers as literals, so retuning means changing those sites together.
     */
    private static final float ZONE_X = 0.45f, BAR_Y = 0.20f, AIM_R = 0.140f, AIM_SPAN = 0.115f, AIM_DEAD = 0.025f;
    /**
     * FLIGHT_R matches the 0.16 flight stick radius in sticks and tiltCommand; STICK_R matches the
     * 0.15 move stick radius in stickMap and drawSticks.
     */
    private static final float FLIGHT_R = 0.16f, STICK_R = 0.15f, TAP_MOVE = 0.025f, LOOK_SPEED = 0.55f;
    /**
     * Gamepad dead zone used by padDeflected and padCurve, and the base on-foot pad look rate in
     * padLookRate.
     */
    private static final float PAD_DEAD = 0.12f, PAD_LOOK = 700f;
    /**
     * Special results of padKeyFor: -1 sends the wheel event, -2 toggles sprint.
     */
    private static final int PAD_WHEEL = -1, PAD_SPRINT = -2;
    private static final float tiltSignP = -1.0f, tiltSignR = 1.0f;

    /**
     * Delay between spending the buffered rose motion and sending the confirming click.
     */
    private static final long ROSE_SETTLE = 100L;
    /** Where a sub-pixel remainder of camera motion waits for the next frame. */
    private float restX, restY;

    /**
     * Pseudo key codes for the mouse buttons; send() turns them into bits 1 and 2 of mouseMask
     * instead of key events.
     */
    private static final int LMB = 256, RMB = 257;
    private static final int KEY_SLOTS = 258;
    /**
     * Bits of stickMask and padWasd; setStickKeys and padLeftStick map them, in this order, to KW
     * (51), KA (29), KS (47), KD (32) and SHIFT (59).
     */
    private static final int K_W = 1, K_A = 2, K_S = 4, K_D = 8, K_SHIFT = 16;
    /**
     * Key codes handed to GameActivity.keyDown and keyUp. Much of the class writes them as bare
     * numbers, for example 51 for KW, 59 SHIFT, 62 SPACE, 113 CTRL, 46 KR, 33 KE and 34 KF.
     */
    private static final int TAB = 61, INSERT = 124, PG_UP = 92, PG_DN = 93, SHIFT = 59, ALT = 57;
    private static final int CTRL = 113, CAPS = 115;
    private static final int SPACE = 62, ENTER = 66, ESC = 111;
    private static final int UP = 19, DOWN = 20;
    private static final int KA = 29, KB = 30, KC = 31, KD = 32, KE = 33, KF = 34, KG = 35,
            KJ = 38, KK = 39, KL = 40, KM = 41, KN = 42, KQ = 45, KR = 46, KS = 47,
            KT = 48, KV = 50, KW = 51, KX = 52, KZ = 54;

    // Player situations; SIT_NAMES is indexed by these.
    private static final int FOOT = 3, SKYDIVE = 4, CANOPY = 5, LADDER = 6, DEAD = 7,
            TANK = 8, CAR = 9, GUNNER = 10, JET = 12, HELI = 13, BOAT = 14;
    /**
     * changeSituation indexes this for situations from TANK up, after checking the length.
     */
    private static final String[] SIT_NAMES = {"none", "1", "2", "foot", "skydive", "canopy", "ladder", "dead", "tank",
            "car", "gunner", "passenger", "jet", "helicopter", "boat"};
    /**
     * eCheck values for the enter and exit confirmation in checksPoll.
     */
    private static final int E_ENTER = 1, E_EXIT = 2;

    /** One on-screen button. */
    private static final class Btn {
        // Fingers currently on the button.
        int act, cell, fingers, key;
        /**
         * fr is the radius as a fraction of the height, set by show(); x, y and r are the pixel
         * centre and radius that placeOne derives.
         */
        float fr, r, x, y;
        /**
         * off hides the button this frame but keeps its role; layout() sets it from tierHide or
         * !on, and tierHide comes from the layout tier.
         */
        boolean off, tierHide;
        /**
         * Uptime of the last show(); hide() uses it for the 500 ms linger.
         */
        long seen;
        Btn src;   // button this one was copied from, if any
        /**
         * Size multiplier from the layout, 1 meaning default; previewRadius clamps the scaled
         * radius.
         */
        float size = 1.0f;
        /**
         * Base buttons stay on; applyLayout switches copies and added cells on from the tier's
         * exists flag.
         */
        boolean on = true;
        /**
         * show() and hide() recurse into these, so a copy always takes its source's role, key and
         * label.
         */
        Btn[] copies = FpsPad.NO_BTNS;
        String label = "";
        /**
         * hZoomOut has a null id, which keeps it out of byId, layout resolution, the exclusion
         * rects and the editor preview.
         */
        final String id;
        /**
         * 0 menu, 1 HUD, 2 play. Copies inherit the source's group; added cells use 2.
         */
        final int group;
        final float fx, fy;     // default position, as fractions of the view
        /**
         * Lets hide() keep the role for 500 ms after the button was last shown.
         */
        final boolean linger;
        float px, py;           // current position, as fractions of the view

        /**
         * px and py start at the defaults; applyLayout overwrites them from the layout file.
         */
        Btn(String id, int group, float fx, float fy, boolean linger) {
            this.id = id;
            this.group = group;
            this.fx = fx;
            this.fy = fy;
            this.linger = linger;
            px = fx;
            py = fy;
        }
    }

    /**
     * One shared empty array, so buttons without copies need no allocation.
     * This shared empty array lets a Btn without copies be iterated with no null check.
     */
    private static final Btn[] NO_BTNS = new Btn[0];

    /** Everything known about one finger, from touch-down to lift. */
    private static final class Track {
        /**
         * act and key are copied from the button at touch-down, so a later relayout does not
         * change what this finger does on lift.
         */
        int id, kind, drag, act;
        /**
         * The button under the finger; up() and forget() decrement its fingers count.
         */
        Btn btn;
        // Current position.
        // Live screen position.
        float x, y;
        // Where it went down and what was beneath it.
        float x0, y0;
        // Anchor the drag is measured from.
        // Stick base position.
        float ax, ay;
        // Previous sample, for per-event deltas.
        float lx, ly;
        // Look motion collected until it is sent.
        float bufX, bufY, travel;
        /**
         * done marks a hold action already taken; stale means the situation changed under the
         * finger, so buttonUp skips its lift action; passed means passThrough already ran;
         * heldBack parks a finger while the rose is up; mini marks a touch-down on the minimap;
         * fireCut marks fire dropped for a reload.
         */
        boolean done, stale, passed, zoomedAtDown, heldBack, mini, fireCut;
        /**
         * Set when the button also steers the camera by sliding; rezone uses it to pick a new drag
         * kind.
         */
        boolean slideAims;
        /**
         * t0 is the touch-down time, owner is the bit 1 << pointer id used for every key the
         * finger holds, and holdUntil is the deadline holdTimers acts on (0 for none).
         */
        long t0, owner, holdUntil;
        int key;
    }

    /**
     * Current forward lock; unlock() drops its KW and SHIFT owners.
     */
    private int lock = LOCK_NONE;

    /**
     * Mouse buttons currently down, as bit 1 (left) and bit 2 (right), kept by send().
     */
    private int mouseMask;
    /**
     * Set while heliCollective itself holds KW or KS, so it drops them once when altitude hold
     * ends.
     */
    private boolean altHeld;
    /**
     * serviceQueued stops service() posting serviceRun twice before it runs; backToEditor pairs a
     * claimed back DOWN with its UP.
     */
    private boolean crouchLatch, backToEditor, serviceQueued;
    /**
     * Start of the current enter or exit attempt, for the retry timing in checksPoll.
     */
    private long eAt;
    /**
     * eCheck is 0, E_ENTER or E_EXIT; eSeat is the seat held when exit was pressed; eTries counts
     * 1 or 2 presses.
     */
    private int eCheck, eSeat, eTries;
    private long slotAt, seatAt;
    /**
     * Seat awaiting confirmation, -1 for none; seatTries counts the presses sent.
     */
    private int seatTries, seatCheck = -1;
    /**
     * Bits of settings.tips marking hints already shown.
     */
    private static final int TIP_SPOT = 1, TIP_CROUCH = 2, TIP_MAP = 4, TIP_LOCK = 8;
    /**
     * Shared with editorNote, which shows a note for 2.5 s.
     */
    private String tipText;
    private long tipUntil;
    /**
     * Set by overlays() when the rose closes, so poll() wakes held-back touches only after the new
     * layout exists.
     */
    private boolean wakeHeldBack;

    private static final int MODE_MENU = 0;
    private static final int MODE_HUD = 1;
    private static final int MODE_PLAY = 2;
    /**
     * Pushed by the game. It is passed to TouchLayout.situation, and the RAMP cells appear when it
     * is 4.
     */
    private int controlMap;

    // Key codes 256 and 257 stand for the left and right mouse buttons.
    /**
     * This array is indexed directly by code, so every code stored here must stay below KEY_SLOTS.
     * Codes 256 and 257 carry the fire and aim presses, so the table needs 258 entries.
     */
    private final Key[] keys = new Key[KEY_SLOTS];
    /**
     * The same Key objects in creation order, so loops over live keys skip the 258 mostly empty
     * slots.
     */
    private final List<Key> keyList = new ArrayList<>();

    /** State of one key. */
    private static final class Key {
        final int code;
        // Bit mask of the touches holding the key.
        // Owner bits that asked for the key while it was already down with no owner.
        long owners, queuedHold, fresh, tapUntil;
        /**
         * sent is the state last told to the game; queued marks a tap still to be sent.
         */
        boolean sent, queued;
        /**
         * upAt starts far in the past, so the time since the last release is already large before
         * the first press.
         * Starts far before any uptime reading, so a key never released counts as released long
         * ago.
         */
        long upAt = -100000L, downAt, notBefore;

        Key(int code) {
            this.code = code;
        }

        /**
         * A key is idle only when it is neither sent nor queued and has no owners, tap deadline or
         * fresh bits.
         * A key counts as busy while it is sent, queued, owned by any finger, in a tap or marked
         * fresh.
         * A key counts as busy while it is sent, queued, owned, inside a tap window, or fresh.
         */
        boolean busy() {
            // Busy covers queued taps too.
            // A key counts as busy while any send, queue, owner, tap window or fresh mark remains
            // set.
            return sent || queued || owners != 0 || tapUntil != 0 || fresh != 0;
        }
    }

    // Owner bits above the 32 per-touch bits.
    private static final long OWN_STICK = 1L << 32;
    /**
     * Owners from bit 32 up cannot collide with touch owners, since down() only tracks pointer ids
     * 0..31. hold() never parks these owners in fresh.
     */
    private static final long OWN_LOCK = 1L << 33;
    private static final long OWN_CROUCH = 1L << 34;
    private static final long OWN_SCORE = 1L << 35;
    private static final long OWN_ROSE = 1L << 36;
    private static final long OWN_HUD = 1L << 37;
    private static final long OWN_ALT = 1L << 38;
    private static final long OWN_PAD = 1L << 39;
    private static final long OWN_PEDAL = 1L << 40;

    /**
     * Same 500 ms that hudPointService waits before a still press becomes a right click.
     */
    private static final long HUD_LONG_MS = 500L;
    /**
     * Same 0.08 of the height by which the HUD pointer is lifted above an aiming finger.
     */
    private static final float HUD_AIM_OFFSET = 0.08f;
    /**
     * Menu-mode buttons, group 0, with positions as fractions of width and height.
     */
    private final Btn mEsc = new Btn("m.esc", 0, 0.065f, 0.09f, false),
            mKeys = new Btn("m.keys", 0, 0.935f, 0.09f, false);
    /**
     * HUD-mode buttons, group 1. hCmdr and hZoomOut sit close together, and logicalLayout shows
     * only one of them per screen group.
     */
    private final Btn hEsc = new Btn("h.esc", 1, 0.065f, 0.10f, false),
            hYes = new Btn("h.yes", 1, 0.065f, 0.30f, false),
            hNo = new Btn("h.no", 1, 0.065f, 0.44f, false),
            hKeys = new Btn("h.keys", 1, 0.065f, 0.58f, false),
            hEnter = new Btn("h.enter", 1, 0.935f, 0.10f, false),
            hRclick = new Btn("h.rclick", 1, 0.935f, 0.24f, false),
            hZoomIn = new Btn("h.zoom", 1, 0.935f, 0.38f, false),
            hZoomOut = new Btn(null, 1, 0.935f, 0.58f, false),
            hCmdr = new Btn("h.cmdr", 1, 0.935f, 0.52f, false),
            hTalk = new Btn("h.talk", 1, 0.065f, 0.72f, false),
            hUp = new Btn("h.up", 1, 0.885f, 0.66f, false),
            hLeftArrow = new Btn("h.left", 1, 0.835f, 0.76f, false),
            hRightArrow = new Btn("h.right", 1, 0.935f, 0.76f, false),
            hDown = new Btn("h.down", 1, 0.885f, 0.86f, false);

    /**
     * Play buttons, group 2. Some pairs share a default spot: bLow and bGas, bReload and bThrUp,
     * bBrake and bThrDown. If both of a pair show there at once, hit() takes the later one in all,
     * since an equal distance replaces the best.
     */
    private final Btn bMore = new Btn("more", 2, 0.065f, 0.085f, false),
            bOrders = new Btn("orders", 2, 0.150f, 0.085f, false),
            bCmdr = new Btn("cmdr", 2, 0.235f, 0.085f, false),
            bTalk = new Btn("talk", 2, 0.320f, 0.085f, false),
            bLeaders = new Btn("leaders", 2, 0.405f, 0.085f, false),
            bFire = new Btn("fire", 2, 0.820f, 0.62f, false),
            bRmb = new Btn("rmb", 2, 0.928f, 0.465f, false),
            bJump = new Btn("jump", 2, 0.930f, 0.725f, true),
            bReload = new Btn("reload", 2, 0.715f, 0.800f, true),
            bLow = new Btn("low", 2, 0.810f, 0.885f, false),
            bCorner = new Btn("exit", 2, 0.930f, 0.865f, false),
            bSeat = new Btn("seat", 2, 0.745f, 0.065f, true),
            bCam = new Btn("cam", 2, 0.745f, 0.195f, true),
            bSpot = new Btn("spot", 2, 0.745f, 0.345f, false),
            bEnter = new Btn("enter", 2, 0.690f, 0.470f, true),
            bUpper = new Btn("upper", 2, 0.090f, 0.430f, true),
            bLeft = new Btn("left", 2, 0.150f, 0.680f, false),
            bTag = new Btn("tag", 2, 0.090f, 0.860f, false),
            bYes = new Btn("yes", 2, 0.440f, 0.270f, false),
            bNo = new Btn("no", 2, 0.560f, 0.270f, false),
            bGas = new Btn("gas", 2, 0.810f, 0.885f, false),
            bBrake = new Btn("brake", 2, 0.620f, 0.880f, false),
            bThrUp = new Btn("thrup", 2, 0.715f, 0.800f, false),
            bThrDown = new Btn("thrdown", 2, 0.620f, 0.880f, false),
            bBoost = new Btn("boost", 2, 0.620f, 0.700f, false);
    /**
     * Every built-in button; the constructor puts those with an id into byId.
     */
    private final Btn[] base = {mEsc, mKeys, hEsc, hYes, hNo, hKeys, hEnter,
            hRclick, hZoomIn, hZoomOut, hCmdr, hTalk, hUp, hLeftArrow, hRightArrow, hDown,
            bMore, bOrders, bCmdr, bTalk, bLeaders, bFire, bRmb, bJump, bReload, bLow, bCorner,
            bSeat, bCam, bSpot, bEnter, bUpper, bLeft, bTag, bYes, bNo,
            bGas, bBrake, bThrUp, bThrDown, bBoost};

    /**
     * Either base alone, or, after buildCustom, base followed by layout copies and added cell
     * buttons; every per-button loop walks this.
     */
    private Btn[] all = base;

    /**
     * Lets layout copies find their source by id.
     */
    private final HashMap<String, Btn> byId = new HashMap<>();
    private final Btn[] menuButtons = {mEsc, mKeys};
    private final Btn[] hudButtons = {hEsc, hYes, hNo, hKeys, hEnter,
            hRclick, hZoomIn, hZoomOut, hCmdr, hTalk, hUp, hLeftArrow, hRightArrow, hDown};

    private final Btn[] playBase = {bMore, bOrders, bCmdr, bTalk, bLeaders,
            bFire, bRmb, bJump, bReload, bLow, bCorner,
            bSeat, bCam, bSpot, bEnter, bUpper, bLeft, bTag, bYes, bNo,
            bGas, bBrake, bThrUp, bThrDown, bBoost};
    /**
     * extras holds only the added cell buttons, which extraControls shows or hides on each layout
     * pass.
     */
    private Btn[] playButtons = playBase, extras = NO_BTNS;
    private final Btn[] cluster = {bFire, bRmb, bJump, bReload, bLow, bCorner,
            bSeat, bCam, bSpot, bEnter, bUpper, bLeft, bTag,
            bGas, bBrake, bThrUp, bThrDown, bBoost};
    /**
     * chainSig is the context code the chain was built for, and -1 forces the first build.
     * tierPedals is the tier's pedal setting, -1 when the tier sets none.
     */
    private int chainSig = -1, tierPedals = -1;
    /**
     * Layout tier keys passed to model.resolve and model.pedals; the log line names the last one.
     */
    private String[] chain;
    /**
     * The one finger steering the HUD pointer. While it is set, other fingers that land away from
     * buttons in HUD mode are ignored.
     */
    private Track hudTrack;
    /**
     * hudRight makes the next HUD click a right click; hudLong marks a long press already clicked;
     * hudPressed and hudLifted track the pending hudBtn press; hudAiming is set once the pointer
     * finger has travelled.
     */
    private boolean hudRight, hudLifted, hudLong, hudPressed, hudAiming;
    private int hudBtn;
    private long hudDownAt;
    private long hudPressAt;
    /**
     * -1 until the game reports a HUD mode. poll() treats a positive value, or 0 with the
     * scoreboard latched, as the HUD unless it is a rose code.
     */
    private int hudMode = -1;
    /**
     * The zoom state the aim controls want; aimReconcile presses RMB until zoomed agrees.
     */
    private boolean aimWish;
    /**
     * aimClearMs is the earliest time the next reconcile press may go out.
     */
    private long aimClearMs, aimSince;
    /**
     * aimPresses counts reconcile presses toward the current wish, at most 2.
     */
    private int aimPresses, aimSlot;
    /** Active finger tracks. */
    private final SparseArray<Track> tracks = new SparseArray<>();
    /**
     * When the second haptic tick of doubleTick is due, 0 for none.
     */
    private long secondTickAt;

    /**
     * Latest gamepad axes, roughly -1..1; the right stick comes from Z/RZ or from RX/RY.
     */
    private float padLX, padLY, padRX, padRY;
    /**
     * Menu cursor position in pixels; -1 means not placed yet, and padPointer then starts it at
     * the centre.
     */
    private float padCurX = -1f, padCurY = -1f;
    /**
     * Climb wanted from the pad's left stick under altitude hold.
     */
    private float padClimb;
    /**
     * Trigger states with hysteresis, and the left-stick sprint toggle.
     */
    private boolean padLtDown, padRtDown, padSprint;
    /**
     * Last hat directions, so only edges reach padButton.
     */
    private boolean padHatU, padHatD, padHatL, padHatR;
    /** Changes the labels of the stick ghost hint. */
    private boolean pedalMode;
    // gamepad-held walk keys (bit0 W,1 A,2 S,3 D, 0x10 shift)
    private int padWasd, pedalWaits;
    /**
     * Time of the last pad pointer step; 0 makes the next step use a dt of 0.
     */
    private long padPointerAt;
    /**
     * Maps a gamepad key code to the key it holds, so the UP releases the same key even if the
     * mode changed since the DOWN.
     */
    private final SparseIntArray padHeld = new SparseIntArray();

    /**
     * slotTries counts the presses sent for the pending slot change.
     */
    private int slotTries;
    /**
     * curSlot is the last soldier slot seen selected and prevSlot the one before, used by wpnTap;
     * slotCheck is the slot awaiting confirmation, 0 for none.
     */
    private int curSlot, slotCheck;
    /**
     * zoomSlot is the slot last seen zoomed, for rezoom after firing; lastPolledSlot spots slot
     * changes in weaponPoll.
     */
    private int zoomSlot = -1, lastPolledSlot = -1;
    /** Per-slot magazine reference that {@link #lowAmmo()} compares against. */
    private final int[] maxRounds = new int[16];

    /**
     * heliClimb is the stick's climb axis under altitude hold, heliClimbWant is the target logged
     * in tiltCommand, and pedalClimb is the pedals' share.
     */
    private float heliClimb, heliClimbWant, pedalClimb;
    /**
     * Time of the last heli log line.
     */
    private long heliLogAt;

    /**
     * Last attitude in degrees and its smoothed rates in degrees per second, from setAttitude.
     */
    private float attPitch, attPitchRate, attRoll, attRollRate;
    private long attAt;
    /**
     * rateActive marks that sticks() has a time base; tiltGaveUp suspends tilt steering after a
     * lean past 60 degrees.
     */
    private boolean attValid, rateActive, tiltGaveUp;
    /**
     * Height in metres and smoothed vertical speed in m/s, from setHeight.
     */
    private float heightM, vSpeed;
    private long heightAt;
    private boolean heightValid;

    /**
     * skydiveSince times the skydive debounce; the reload fields drive the KR retries in
     * weaponPoll; carryAt stamps when a rate or flight finger lifted.
     */
    private long skydiveSince, reloadNext, reloadSince, carryAt;
    private int reloadSlot, reloadPresses, prevSlot, carryDrag;
    /**
     * The fingers holding the WPN fan or the seat chips open; their positions pick the petal or
     * chip.
     */
    private Track chipsTrack, fanTrack;
    // the one touch driving the directional stick, if any
    private Track stick;
    /**
     * Anchor offset of the last lifted rate or flight finger. A new slide-aim finger within 250 ms
     * continues from it.
     */
    private float carryDx, carryDy;
    /**
     * sprintBlocked keeps SHIFT off the stick until it returns under 0.8 deflection; zoomed
     * mirrors ww bit 2; reloadReq marks a KR retry in progress.
     */
    private boolean sprintBlocked, zoomed, reloadReq, wasReloading;
    /**
     * stickMask is the key bits the stick last held; sector is the current eight-way sector, -1
     * when centred.
     */
    private int stickMask, sector = -1;

    /**
     * chuteState is 0 idle, 1 armed, 2 pressed; chutePresses counts SPACE taps.
     */
    private int chuteState, chutePresses;
    private long chuteArmedAt, chuteCheckAt;

    /**
     * lastStick is the time base of sticks(); peripheralAt is when a gamepad or mouse was first
     * used in auto touch mode; keyboardAt is when chat opens the keyboard.
     */
    private long lastStick, peripheralAt, keyboardAt;
    /**
     * lastFirePress feeds the rezoom window, lastSmartRmb spaces fire after a reconcile press, and
     * emptySince times the auto-reload delay.
     */
    private long lastFirePress, lastPoll, lastSmartRmb, emptySince;
    /** Time until which the stick ghost hint stays drawn. */
    private long ghostUntil;
    /** Current time, read by {@link #exitProgress(Btn)}. */
    private long now;
    /**
     * When the current question (cw bit 10) was first seen. Opening the drawer clears
     * questionShown, so YES and NO stay away until the next question.
     */
    private long questionSeen;
    private boolean questionShown;
    /** Shows "TAP MAP" on the right-click button while set. */
    private boolean rclickArmed;
    /** Lights the SCORE cell and puts a dot on the drawer button while set. */
    private boolean scoreLatched;
    /**
     * Whether the current menu gesture started on a button; later events of the gesture return it.
     */
    private boolean menuGesture;
    /**
     * Draw helpers that animate set animating, so onDraw asks for another frame. backstopFired
     * stops the auto reload repeating until the empty-magazine condition ends.
     */
    private boolean animating, backstopFired, drawerOpen;
    /**
     * sit is the active situation, 0 before the first play poll; pendingSit and pendingCount
     * debounce a change.
     */
    private int sit, pendingSit, pendingCount;
    // The state words pushed by the game: pw player, ww weapon, sw seats and
    // frame counter, cw carried items and pose.
    private int cw, pw, sw, ww;

    /**
     * Start time and frame counter of the current fps sample.
     */
    private long fpsT0;
    private int fpsC0;
    /**
     * Assumed to be 30 until the first sample, then clamped to 10..60.
     */
    private float fps = 30f;
    /**
     * roseOpen follows the game's HUD mode; roseOverlay keeps the previous poll's value, to spot
     * the rose closing.
     */
    private boolean roseOpen, roseOverlay;
    /**
     * roseAt is the deadline of the current rose step; roseFreeSince is not read by the rose logic
     * here.
     */
    private long roseAt, roseFreeSince;
    /**
     * Look motion collected before the rose opened, spent once it shows.
     */
    private float roseBufX, roseBufY;
    /**
     * roseStep is one of the ROSE_ values; roseWaitKey is the rose key held by OWN_ROSE, 0 when
     * none.
     */
    private int roseStep, roseWaitKey;

    /**
     * Index of "passenger" in SIT_NAMES.
     */
    private static final int PASSENGER = 11;
    /**
     * Rects last sent to setSystemGestureExclusionRects, kept to skip repeats.
     */
    private final List<Rect> exclusion = new ArrayList<>();
    /**
     * Layout file in the app's files directory, loaded here and by startEditor and written by
     * stopEditor.
     */
    private final File layoutFile;
    /**
     * Current layout; stopEditor replaces it with a saved one.
     */
    private TouchLayout model;
    private LayoutEditor editor;    // Non-null swallows all input for mapping.
    /**
     * Set by setPlaying; false puts the overlay in menu mode.
     */
    private boolean inGame;
    /**
     * service() posts this through postOnAnimation. Clearing serviceQueued first lets this run
     * queue the next frame.
     */
    private final Runnable serviceRun = new Runnable() {
        @Override public void run() {
            serviceQueued = false;
            now = SystemClock.uptimeMillis();
            service();
        }
    };

    /**
     * Settings are read before scale is computed, and byId is filled before buildCustom, which
     * looks up copy sources there. Positions wait for onSizeChanged.
     */
    public FpsPad(Context context) {
        super(context);
        settings = TouchSettings.load(context);
        density = context.getResources().getDisplayMetrics().density;
        scale = settings.size / 100f;
        layoutFile = new File(context.getFilesDir(), "touch-layout.txt");
        model = TouchLayout.load(layoutFile);
        for (Btn b : base) {
            if (b.id != null) byId.put(b.id, b);
        }
        buildCustom();
        if (!"none".equals(model.note())) {
            GameActivity.log("[touch] layout file: " + model.note() + ", " + model.summary());
        }
        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        setHapticFeedbackEnabled(true);
    }

    /**
     * Fingers are dropped because their positions no longer match the new size. releaseAll(false)
     * clears owners and lets pump lift held keys once their minimum hold has passed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        this.w = w;
        this.h = h;
        for (Btn b : all) placeOne(b);
        ring.setStrokeWidth(Math.max(2f, this.h * 0.004f));
        updateExclusion(true);
        now = SystemClock.uptimeMillis();
        releaseAll(false);
        layout();
        if (editor != null) editor.sizeChanged();
        invalidate();
    }

    // Keeps the system back gesture off the edge strips beside the controls,
    // and off the edges wherever a moved button reaches them.
    private void updateExclusion(boolean force) {
        // Gesture exclusion rects exist from API 29 on. Each rect is capped at 200 dp tall, for
        // example 525 px at density 2.625.
        if (Build.VERSION.SDK_INT < 29 || w <= 0) return;
        float reach = 200f * density;
        int x2 = (int) w;
        List<Rect> next = new ArrayList<>();
        // Left strip covers the outer 6% of the width from mid-height down. For example, with h
        // 1080 and a reach of 525 it runs from 540 to 1065.
        next.add(new Rect(0, (int) (h * 0.500f), (int) (w * 0.06f),
                (int) Math.min(h * 0.987f, h * 0.500f + reach)));
        // Right strip covers the outer 6% of the width from 41% of the height, capped at 89.7% or
        // by the reach.
        next.add(new Rect((int) (w * 0.94f), (int) (h * 0.410f), x2,
                (int) Math.min(h * 0.897f, h * 0.410f + reach)));
        // Moved, copied or added buttons near either edge get their own band at their height.
        for (Btn b : all) {
            if (b.id == null || !b.on || b.tierHide || !customised(b)) continue;
            float cx = b.px * w, cy = b.py * h;
            // Uses a fixed 0.169 of the height rather than the button's own fr, times scale and
            // size, so the band covers any role the button takes.
            float r = h * 0.16899998f * scale * b.size;
            int top = (int) Math.max(0f, cy - r), bot = (int) Math.min(h, cy + r);
            if (cx - r < w * 0.06f)
                next.add(new Rect(0, top, (int) (w * 0.06f), bot));
            if (cx + r > w * 0.94f)
                next.add(new Rect((int) (w * 0.94f), top, x2, bot));
        }
        // Rect.equals compares by value, so an unchanged set skips the system call unless forced.
        if (!force && next.equals(exclusion)) return;
        exclusion.clear();
        exclusion.addAll(next);
        setSystemGestureExclusionRects(next);
    }

    /**
     * Read by situation() and cell().
     */
    void setControlMap(int v) { controlMap = v; }

    /**
     * poll() picks up the new value on its next run.
     */
    void setHud(int v) { hudMode = v; }

    // Height in tenths; Integer.MIN_VALUE marks it unknown. The vertical
    // speed is smoothed over samples less than half a second apart.
    void setHeight(int dm) {
        // heightAt still holds the previous sample's time at this point.
        long t = SystemClock.uptimeMillis();
        if (dm == Integer.MIN_VALUE) { heightValid = false; return; }
        float cur = dm / 10f;
        float dt = (t - heightAt) / 1000f;
        // Example: 120.0 m then 121.0 m 200 ms later gives 5 m/s, and vSpeed moves half way toward
        // it.
        if (heightValid && dt > 0.01f && dt < 0.5f) {
            float inst = (cur - heightM) / dt;
            vSpeed += (inst - vSpeed) * 0.5f;
        } else {
            // The first sample, or a gap of 0.5 s or more, resets the speed instead of smoothing.
            vSpeed = 0f;
        }
        heightM = cur;
        heightAt = t;
        heightValid = true;
    }

    // Two signed 16-bit values in tenths: pitch low, roll high.
    // 0x80008000 marks the attitude unknown.
    void setAttitude(int packed) {
        long t = SystemClock.uptimeMillis();
        // The unknown marker leaves the previous angles and rates in place.
        if (packed == 0x80008000) { attValid = false; return; }
        // The short casts sign-extend each half; for example, a low half of 0xFF9C reads -100,
        // which is -10.0 degrees.
        float p = (short) (packed & 0xFFFF) / 10f;
        float r = (short) (packed >> 16) / 10f;
        float dt = (t - attAt) / 1000f;
        // Rates smooth like vSpeed: half way to each new instantaneous value, and a reset after a
        // gap of 0.5 s or more.
        if (attValid && dt > 0.01f && dt < 0.5f) {
            float ip = (p - attPitch) / dt, ir = (r - attRoll) / dt;
            attPitchRate += (ip - attPitchRate) * 0.5f;
            attRollRate += (ir - attRollRate) * 0.5f;
        } else {
            attRollRate = attPitchRate = 0f;
        }
        attPitch = p;
        attRoll = r;
        attAt = t;
        attValid = true;
    }

    // The four shared state words.
    void setState(int pw, int ww, int sw, int cw) {
        // Only stores the words; they are decoded on the next poll().
        this.pw = pw; this.ww = ww; this.sw = sw; this.cw = cw;
    }

    /**
     * Polls at once, so the mode switches without waiting.
     */
    void setPlaying(boolean on) {
        inGame = on;
        poll();
    }

    /**
     * pw bits 0-2. checksPoll treats kind 3 as a completed enter, and the seat cells and seat
     * checks require it.
     */
    private int kind() { return pw & 0x7; }

    /**
     * pw bits 16-19, the zero-based seat.
     */
    private int seat() { return (pw >>> 16) & 0xF; }

    /**
     * ww bits 24-27; slot 0 is never stored in curSlot.
     */
    private int slot() { return (ww >>> 24) & 0xF; }

    /**
     * ww bits 8-15; 255 means no count.
     */
    private int rounds() { return (ww >>> 8) & 0xFF; }

    /**
     * cw bits 14-15. crouchDown treats 2 as prone, and drawButton lights CROUCH for 1 or 2.
     */
    private int pose() { return (cw >>> 14) & 0x3; }

    /**
     * pw bit 3 set and bit 4 clear.
     */
    private boolean alive() { return bit(pw, 3) && !bit(pw, 4); }

    /**
     * pw bits 24-26 as a category. Categories 2 and 3 count as airborne for EJECT, FLARES and the
     * longer exit hold.
     */
    private boolean air() { int c = (pw >>> 24) & 7; return c == 2 || c == 3; }

    /**
     * sw bit s marks the seat present and bit s + 8 marks it taken; the own seat never counts as
     * free.
     */
    private boolean free(int s) { return bit(sw, s) && !bit(sw, s + 8)
            && s != seat(); }

    // The next free seat after the current one, wrapping around; -1 if none.
    private int nextFreeSeat() {
        // Example: from seat 6 it tries 7, 0, 1, … 5, and finally 6 itself on i = 8, which free()
        // rejects.
        for (int i = 1; i <= 8; i++) {
            int s = (seat() + i) % 8;
            if (free(s)) return s;
        }
        return -1;
    }

    private int itemsCarried() {
        // Counts cw bits 1-8, one per carried slot; WPN appears from two.
        int n = 0;
        for (int i = 1; i <= 8; i++) if (bit(cw, i)) n++;
        return n;
    }

    private boolean soldierWeapon() {
        // Kinds 2, 4 and 5, or kind 3 with pw bit 8, carry a soldier weapon; this gates passenger
        // FIRE and slot tracking.
        int k = kind();
        return k == 2 || k == 4 || k == 5 || (k == 3 && bit(pw, 8));
    }

    private boolean handGun() {
        // Situations where fire is cut during a reload and auto reload applies.
        return sit == FOOT || sit == CANOPY || sit == LADDER || sit == PASSENGER;
    }

    // The situation selection lives in TouchLayout.
    private int situation() {
        return TouchLayout.situation(pw, cw, controlMap);
    }

    // Frame rate from the game's frame counter, sampled at least 500 ms apart.
    private void measureFps() {
        // The frame counter is the high half of sw. Masking the difference handles wrap: from
        // 65530 to 20 gives 26 frames. Zero frames fall back to 30, and the rate is clamped to
        // 10..60.
        int f = (sw >>> 16) & 0xFFFF;
        if (fpsT0 == 0) { fpsT0 = now; fpsC0 = f; return; }
        long dt = now - fpsT0;
        if (dt < 500) return;
        int n = (f - fpsC0) & 0xFFFF;
        fps = n == 0 ? 30f : Math.max(10f, Math.min(60f, n * 1000f / dt));
        fpsT0 = now; fpsC0 = f;
    }

    // A press lasts at least two frames, and no less than the set minimum.
    private long minHold() {
        // Example: at 30 fps, ceil(66.7) = 67 ms unless settings.minPress is longer; at 10 fps,
        // 200 ms.
        return Math.max(settings.minPress, (long) Math.ceil(2000f / fps));
    }

    // Gaps between injected presses scale with fps.
    private long gapOf(Key k) {
        // Example: at 60 fps a frame is 17 ms, so the 70 ms floor applies. KW (51) on foot, or in
        // a jet with pedals, waits at least 220 ms between a release and the next press.
        long gap = Math.max(70L, (long) Math.ceil(1000f / fps));
        if (k.code == 51
                && (sit == FOOT || (sit == JET && pedalMode))) {
            gap = Math.max(gap, 220L);
        }
        return gap;
    }

    private long aimQuiet() {
        // Example: at 30 fps, 66 + 270 = 336, so the 350 ms floor applies.
        return Math.max(350L, (long) (2000f / fps) + 270L);
    }

    private void poll() {
        // Order matters: weapon state first, then retries, situation, aim, overlays and tips, then
        // layout, the held-back wake, and service.
        now = SystemClock.uptimeMillis();
        measureFps();
        // While editing, only the editor's live preview refreshes; mode and situation stay as they
        // were.
        if (editor != null) {
            lastPoll = now;
            editor.livePoll();
            service();
            return;
        }
        // hudMode 0 with the scoreboard latched still counts as HUD, so TAB held from the drawer
        // keeps HUD controls; rose codes stay in play.
        boolean hud = (hudMode > 0 || (hudMode == 0 && scoreLatched)) && !isRose(hudMode);
        int next = !inGame ? MODE_MENU : hud ? MODE_HUD : MODE_PLAY;
        // A mode change drops every finger and resets sit, so the first play poll adopts the
        // situation at once.
        if (next != mode) {
            releaseAll(false);
            mode = next;
            sit = 0;
            pendingSit = 0;
        }
        if (mode == MODE_PLAY) {
            weaponPoll();
            checksPoll();
            int situation = situation();
            // A new situation has to be seen on two polls in a row; situation 7
            // switches at once, situation 4 after 400 ms.
            if (sit == 0) {
                changeSituation(situation);
            } else if (situation == sit) {
                pendingSit = 0;
            } else if (situation == DEAD) {
                changeSituation(situation);
            } else if (situation == SKYDIVE) {
                if (pendingSit != SKYDIVE) {
                    pendingSit = SKYDIVE;
                    pendingCount = 1;
                    skydiveSince = now;
                } else if (now - skydiveSince >= 400L) {
                    changeSituation(situation);
                }
            } else if (situation == pendingSit) {
                // Example: a new situation seen once sets pendingCount to 1; seen again on the
                // next poll it reaches 2 and switches. Anything else in between restarts the
                // count.
                if (++pendingCount >= 2) changeSituation(situation);
            } else {
                pendingSit = situation;
                pendingCount = 1;
            }
            // The chain is refreshed only once the situation has settled, so a one-poll flicker
            // does not rebuild it.
            if (situation == sit) updateChain();
            aimPoll();
            backstopPoll();
            overlays();
            tips();
        } else {
            questionShown = false;
            roseOverlay = false;
            roseOpen = false;
            updateChain();
        }
        layout();
        // Waking after layout() lets hit() see the buttons of the layout without the rose.
        if (wakeHeldBack) {
            wakeHeldBack = false;
            if (mode == MODE_PLAY && !roseOverlay) wakeTouches();
        }
        lastPoll = now;
        service();
        invalidate();
    }

    private void changeSituation(int next) {
        // Entering a helicopter gives tilt steering a fresh chance.
        if (next == HELI && sit != HELI) tiltGaveUp = false;
        if (next >= TANK && next < SIT_NAMES.length) {
            GameActivity.log("[touch] " + SIT_NAMES[next] + " controls: seat " + (seat() + 1) + " of "
                    + ((pw >>> 20) & 0xF) + ", control map " + controlMap + ", vehicle category "
                    + ((pw >>> 24) & 7) + ", weapons fire/alt/flares " + (bit(pw, 9) ? 1 : 0) + "/"
                    + (bit(pw, 10) ? 1 : 0) + "/" + (bit(pw, 11) ? 1 : 0) + ", hud mode " + hudMode);
        }
        sit = next;
        pendingSit = 0;
        unlock();
        setCrouchLatch(false);
        scoreUp();
        // Taps queued for the old controls are dropped; keys already held stay with their owners.
        for (Key k : keyList) k.queued = false;
        cancelSmart();
        drawerOpen = false;
        fanTrack = null;
        chipsTrack = null;
        // Buttons not under a finger start the new situation fresh.
        for (Btn b : all) {
            // Clearing seen ends any linger, so old roles vanish at once unless a finger still
            // holds the button.
            if (b.fingers == 0) {
                b.act = 0;
                b.seen = 0L;
            }
        }
        // Live fingers are reinterpreted before the chain and pedal mode change, and stickMap then
        // re-derives the stick keys.
        for (int i = 0; i < tracks.size(); i++) rezone(tracks.valueAt(i));
        updateChain();
        updatePedalMode();
        pedals(false);
        stickMap();
        // With hints on, the ghost stick shows for 3 s after every situation change.
        ghostUntil = settings.hints ? now + 3000L : 0L;
    }

    // Rebuilds the layout chain only when the context code changes.
    private void updateChain() {
        // The context code folds together mode, HUD mode, situation and state bits; an equal code
        // keeps the current chain.
        int sig = TouchLayout.contextCode(mode, hudMode, sit, pw, cw);
        if (sig == chainSig) return;
        chainSig = sig;
        chain = TouchLayout.chain(TouchLayout.contextKey(sig));
        applyLayout();
    }

    /**
     * The counts feed only the log line; placed counts base buttons moved from their default.
     */
    private void applyLayout() {
        int placed = 0;
        int sized = 0;
        int hidden = 0;
        int copies = 0;
        int added = 0;
        for (Btn btn : all) {
            if (btn.id != null) {
                TouchLayout.Look look = model.resolve(chain, chain.length, btn.id);
                btn.px = look.hasPlace ? look.x : btn.fx;
                btn.py = look.hasPlace ? look.y : btn.fy;
                btn.size = look.size / 100.0F;
                btn.tierHide = look.hide;
                // Base buttons keep on = true; copies and added cells exist only where the tier
                // says so.
                if (btn.src == null && btn.cell == 0) {
                    if (btn.px != btn.fx || btn.py != btn.fy) {
                        placed++;
                    }
                } else {
                    btn.on = look.exists;
                    if (btn.on && btn.src != null) {
                        copies++;
                    } else if (btn.on) {
                        added++;
                    }
                }
                if (btn.size != 1.0F) {
                    sized++;
                }
                if (btn.tierHide) {
                    hidden++;
                }
            }
        }
        // A tier may force pedals on or off; updatePedalMode applies it.
        tierPedals = model.pedals(chain, chain.length);
        updatePedalMode();
        updateExclusion(false);
        // Logs only when a layout file is in use or pedals are on.
        if (!model.isEmpty() || pedalMode) {
            GameActivity.log("[touch] layout " + chain[chain.length - 1] + ": " + placed + " placed, "
                    + sized + " sized, " + hidden + " hidden, " + copies + " copies, "
                    + added + " added, pedals " + (pedalMode ? "on" : "off"));
        }
    }

    private void updatePedalMode() {
        boolean on;
        // Only drivable situations can use pedals.
        if (TouchLayout.drivable(sit)) {
            // A layout tier setting decides; without one the user's default for the family does.
            on = tierPedals >= 0 ? tierPedals == 1 : pedalDefault(sit);
        } else {
            on = false;
        }
        if (on == pedalMode) {
            return;
        }
        pedalMode = on;
        // CRUISE and THR locks belong to the stick-driven vehicle controls, so toggling pedals
        // ends them.
        if (lock == 2 || lock == 3) {
            unlock();
        }
        // Turning pedals off re-anchors a held stick at the finger, so its current offset does not
        // become a sudden deflection.
        if (!on && stick != null) {
            stick.ax = stick.x;
            stick.ay = stick.y;
            sector = -1;
        }
        stickMap();
        pedals(false);
        GameActivity.log("[touch] pedals " + (on ? "on" : "off") + " ("
                + TouchLayout.contextKey(chainSig) + ")");
    }

    boolean pedalDefault(int situation) {
        // settings.pedals is a bit set of vehicle families.
        return (TouchLayout.pedalFamily(situation) & settings.pedals) != 0;
    }

    private void buildCustom() {
        // Resetting copies first stops a rebuild after editing from stacking duplicates.
        for (Btn btn : base) {
            btn.copies = NO_BTNS;
        }
        List<Btn> copyList = new ArrayList<>();
        List<Btn> cellList = new ArrayList<>();
        for (TouchLayout.Def def : model.allDefs()) {
            if (def.copy()) {
                Btn source = byId.get(def.source());
                if (source == null) {
                    continue;
                }
                // A copy takes its source's group and linger and starts off until applyLayout
                // finds it in the tier.
                Btn copy = new Btn(def.id, source.group, def.x, def.y, source.linger);
                copy.src = source;
                copy.on = false;
                // Grows the source's copies by one, so show() and hide() reach the new copy.
                source.copies = Arrays.copyOf(source.copies, source.copies.length + 1);
                source.copies[source.copies.length - 1] = copy;
                copyList.add(copy);
                continue;
            }
            int cellId = TouchLayout.cellId(def.action());
            // Actions that are not drawer cells add no button.
            if (cellId == 0) {
                continue;
            }
            // Added cells are play buttons that linger.
            Btn btn = new Btn(def.id, 2, def.x, def.y, true);
            btn.cell = cellId;
            btn.on = false;
            cellList.add(btn);
        }
        extras = cellList.toArray(NO_BTNS);
        // Without customisation the shared base arrays are used.
        if (copyList.isEmpty() && extras.length == 0) {
            all = base;
            playButtons = playBase;
            return;
        }
        List<Btn> allList = new ArrayList<>(Arrays.asList(base));
        allList.addAll(copyList);
        allList.addAll(cellList);
        all = allList.toArray(NO_BTNS);
        List<Btn> playList = new ArrayList<>(Arrays.asList(playBase));
        playList.addAll(cellList);
        playButtons = playList.toArray(NO_BTNS);
    }

    private void cancelSmart() {
        // Setting the wish to the reported zoom stops aimReconcile from pressing.
        aimWish = zoomed;
        aimPresses = 0;
        reloadReq = false;
        chuteState = 0;
        eCheck = 0;
        seatCheck = -1;
        slotCheck = 0;
        emptySince = 0L;
    }

    // Re-evaluates what a live touch does after the situation changed.
    private void rezone(Track track) {
        // A button finger keeps its key owners but loses its lift action. A slide-aim finger
        // re-anchors at its current point with the new situation's drag kind, and a rose drag (4)
        // keeps going.
        if (track.kind == 1) {
            track.stale = true;
            track.fireCut = false;
            if (track.slideAims) {
                track.drag = rightDrag();
                track.ax = track.x;
                track.ay = track.y;
            } else if (track.drag != 4) {
                track.drag = 0;
            }
            // Cell buttons holding HORN (17), RAMP UP (21) or RAMP DN (22) let go; for A_CELL
            // buttons, Btn.key holds the cell id.
            if (track.act == 27 && (track.key == 17 || track.key == 21 || track.key == 22)) {
                dropOwner(track.owner);
            }
        } else if (track.kind == 5) {
            track.stale = true;
        } else if (track.kind == 3) {
            // A zone finger that went down in the left area becomes the move stick if the new
            // situation has one and none is held; it is anchored where the finger is now.
            boolean leftZone = track.x0 < w * 0.45F && track.y0 > h * 0.2F && sit != SKYDIVE;
            if (leftZone && stickMode() != 0 && stick == null) {
                track.kind = 2;
                track.drag = 0;
                stick = track;
                track.ax = track.x;
                track.ay = track.y;
                sector = -1;
            } else {
                int drag = 0;
                // Other zone fingers on the left stay inert, unless the seat looks from both
                // sides.
                if (!leftZone || sit == GUNNER || sit == PASSENGER) {
                    drag = rightDrag();
                }
                track.drag = drag;
                track.ax = track.x;
                track.ay = track.y;
            }
        }
    }

    /**
     * Returns 1 for look, 2 for the turret rate stick (or 1 with vehicleDrag), 3 for the flight
     * stick, 0 for nothing; when DEAD with kind 1 it still looks.
     */
    private int rightDrag() {
        switch (sit) {
            case FOOT:
            case SKYDIVE:
            case CANOPY:
            case LADDER:
            case PASSENGER:
                return 1;
            case DEAD:
                return kind() == 1 ? 1 : 0;
            case TANK:
            case CAR:
            case GUNNER:
            case BOAT:
                return !settings.vehicleDrag ? 2 : 1;
            case JET:
            case HELI:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * 0 means no move stick; other values are the SM_ flavours.
     */
    private int stickMode() {
        switch (sit) {
            case FOOT:
                return 1;
            case CANOPY:
                return 3;
            case LADDER:
                return 4;
            case DEAD:
                return kind() == 1 ? 2 : 0;
            case TANK:
            case CAR:
            case BOAT:
                return 5;
            case JET:
                return 6;
            case HELI:
                return 7;
            default:
                return 0;
        }
    }

    /**
     * RUN on foot; THR for stick-driven jets; CRUISE for stick-driven boats, tanks and cars; none
     * otherwise.
     */
    private int lockKind() {
        if (sit == FOOT) {
            return 1;
        }
        if (sit == JET) {
            return pedalMode ? 0 : 3;
        }
        if (sit != BOAT && sit != TANK && sit != CAR) {
            return 0;
        }
        return !pedalMode ? 2 : 0;
    }

    private Key key(int code) {
        // Keys are created on first use and never removed.
        Key key = keys[code];
        if (key == null) {
            key = new Key(code);
            keys[code] = key;
            keyList.add(key);
        }
        return key;
    }

    private boolean isDown(int code) {
        Key key = keys[code];
        return key != null && key.sent;
    }

    /**
     * notBefore only ever rises, so an earlier call cannot undo a later gate.
     */
    private void hold(int code, long owner, long notBefore) {
        Key key = key(code);
        if (notBefore > key.notBefore) {
            key.notBefore = notBefore;
        }
        // A touch that arrives while the key is down with no owner, as during a tap, waits in
        // fresh. pump moves it to owners once the key is up, so it becomes its own press.
        if (key.sent && key.owners == 0L && owner < 4294967296L) {
            key.fresh = owner | key.fresh;
        } else {
            key.owners = owner | key.owners;
        }
        pump(key);
    }

    private void release(int code, long owner) {
        Key key = keys[code];
        if (key == null) {
            return;
        }
        // Lifting before a parked press ran still produces a tap of it.
        if ((key.fresh & owner) != 0L) {
            key.fresh = ~owner & key.fresh;
            key.queued = true;
            key.queuedHold = 0L;
            pump(key);
            return;
        }
        if ((key.owners & owner) == 0L) {
            return;
        }
        // Example: a finger taps within one frame. hold queues the key behind its gap, the lift
        // clears the owner before it is sent, and the check below turns it into a queued tap so
        // the game still sees a press.
        key.owners = ~owner & key.owners;
        // A hold released before the press went out still becomes a tap.
        if (key.owners == 0L && !key.sent && key.tapUntil == 0L && !key.queued) {
            key.queued = true;
            key.queuedHold = 0L;
        }
        pump(key);
    }

    private void drop(int code, long owner) {
        Key key = keys[code];
        // Removes the owner without queuing a tap: a press never sent is lost, and a sent one goes
        // up after the minimum hold.
        if (key != null && ((key.owners | key.fresh) & owner) != 0L) {
            long mask = ~owner;
            key.owners = key.owners & mask;
            key.fresh = mask & key.fresh;
            pump(key);
        }
    }

    private void tap(int code, long queuedHold) {
        Key key = key(code);
        // A second tap while one is queued merges into it.
        if (key.queued) {
            return;
        }
        key.queued = true;
        key.queuedHold = queuedHold;
        pump(key);
    }

    private void tapAt(int code, long notBefore) {
        Key key = key(code);
        if (notBefore > key.notBefore) {
            key.notBefore = notBefore;
        }
        tap(code, 0L);
    }

    private void releaseOwner(long owner) {
        for (int i = 0; i < keyList.size(); i++) {
            release(keyList.get(i).code, owner);
        }
    }

    private void dropOwner(long owner) {
        for (int i = 0; i < keyList.size(); i++) {
            drop(keyList.get(i).code, owner);
        }
    }

    // Moves a key toward its wanted state, honouring the gap after release and the minimum hold.
    private void pump(Key key) {
        // Order: expire the tap window, move waiting fresh owners in once the key is up, then
        // decide.
        if (key.tapUntil != 0L && now >= key.tapUntil) {
            key.tapUntil = 0L;
        }
        if (key.fresh != 0L && !key.sent) {
            key.owners |= key.fresh;
            key.fresh = 0L;
        }
        // Wanted while any owner holds the key, a tap window is open, or a queued tap has not gone
        // out.
        boolean wanted = !(key.owners == 0L && key.tapUntil == 0L && (!key.queued || key.sent));
        if (wanted && !key.sent) {
            // Example: released at 1000 with a 70 ms gap, the key cannot go down before 1070, nor
            // before notBefore. Nothing is scheduled here; service() pumps again while keysBusy()
            // is true.
            if (now < Math.max(key.upAt + gapOf(key), key.notBefore)) {
                return;
            }
            if (key.owners == 0L && key.tapUntil == 0L) {
                key.queued = false;
                // A tap opens its window; for example, max(67, 150) = 150 ms for LET GO.
                key.tapUntil = now + Math.max(minHold(), key.queuedHold);
            }
            send(key, true);
        } else if (!wanted && key.sent) {
            // A key never goes up before it has been down for minHold().
            if (now < key.downAt + minHold()) {
                return;
            }
            send(key, false);
        }
    }

    private void pumpAll() {
        // Runs at the end of every service() and releaseAll().
        for (int i = 0; i < keyList.size(); i++) {
            pump(keyList.get(i));
        }
    }

    private boolean keysBusy() {
        // Keeps service() posting frames until every key has settled.
        for (int i = 0; i < keyList.size(); i++) {
            if (keyList.get(i).busy()) {
                return true;
            }
        }
        return false;
    }

    private void send(Key key, boolean sent) {
        key.sent = sent;
        if (sent) {
            key.downAt = now;
        } else {
            key.upAt = now;
        }
        // The mouse pseudo keys update mouseMask and go out as a mouse event; every other code
        // goes out as a key event.
        if (key.code != 256 && key.code != 257) {
            if (sent) {
                GameActivity.keyDown(key.code);
            } else {
                GameActivity.keyUp(key.code);
            }
        } else {
            int button = key.code == 256 ? 1 : 2;
            int mask = sent ? button | mouseMask : ~button & mouseMask;
            mouseMask = mask;
            GameActivity.mouse(mask, !sent ? 1 : 0, 0.0F, 0.0F, true);
        }
        // When SHIFT goes down on foot, the aim wish follows the reported zoom and the rezoom
        // window closes, so weaponPoll does not try to zoom back in.
        if (sent && key.code == 59 && sit == FOOT) {
            aimWish = zoomed;
            lastFirePress = 0L;
        }
        invalidate();
    }

    /**
     * With sendUps, every held key goes up now, ignoring the minimum hold. Without it, owners and
     * taps are cleared and pumpAll lifts keys once allowed.
     */
    private void releaseAll(boolean sendUps) {
        tracks.clear();
        stick = null;
        fanTrack = null;
        chipsTrack = null;
        for (Btn btn : all) {
            btn.fingers = 0;
        }
        hudBtn = 0;
        hudPressed = false;
        hudTrack = null;
        rclickArmed = false;
        drawerOpen = false;
        scoreLatched = false;
        crouchLatch = false;
        lock = 0;
        roseWaitKey = 0;
        roseStep = ROSE_IDLE;
        keyboardAt = 0L;
        padWasd = 0;
        padSprint = false;
        padRtDown = false;
        padLtDown = false;
        padHeld.clear();
        stickMask = 0;
        sector = -1;
        sprintBlocked = false;
        restY = 0.0F;
        restX = 0.0F;
        pedalClimb = 0.0F;
        pedalWaits = 0;
        cancelSmart();
        for (int i = 0; i < keyList.size(); i++) {
            Key key = keyList.get(i);
            key.owners = 0L;
            key.fresh = 0L;
            key.queued = false;
            key.tapUntil = 0L;
            if (sendUps && key.sent) {
                send(key, false);
            }
        }
        pumpAll();
        invalidate();
    }

    private void weaponPoll() {
        // zoomed and aimWish are updated before the slot, reload and retry steps that read them.
        int slot = slot();
        boolean zoomBit = bit(ww, 2);
        boolean reloading = bit(ww, 4);
        int rounds = rounds();
        // With ww bit 6 set the count is a magazine; maxRounds keeps the largest count seen per
        // slot as lowAmmo's reference.
        if (bit(ww, 6) && rounds != 255) {
            if (rounds > maxRounds[slot]) {
                maxRounds[slot] = rounds;
            }
        }
        boolean wasZoomed = zoomed;
        if (zoomBit != wasZoomed) {
            zoomed = zoomBit;
            // The zoom reached the wish; a double tick confirms it when reconcile presses were
            // needed.
            if (aimWish == zoomBit) {
                if (aimPresses > 0) {
                    doubleTick();
                }
                aimPresses = 0;
            } else if (aimWish == wasZoomed) {
                // Zoom dropped by itself: re-zoom if it was lost right after firing.
                if (wasZoomed && settings.rezoom && !reloading && slot == zoomSlot) {
                    // Example: zoom lost 900 ms after the last fire press, on the slot last zoomed
                    // and while not reloading, restarts the wish; a loss at 1600 ms is accepted.
                    if (lastFirePress != 0L && now - lastFirePress <= 1500L) {
                        startAimWish(true);
                    } else {
                        aimWish = zoomBit;
                    }
                } else {
                    aimWish = zoomBit;
                }
            }
        }
        if (zoomBit) {
            zoomSlot = slot;
        }
        // A slot change resets the wish to the reported zoom.
        if (slot != lastPolledSlot) {
            lastPolledSlot = slot;
            aimWish = zoomed;
        }
        // ww bit 0 gates slot tracking; prevSlot keeps the last nonzero slot before the current
        // one.
        if (soldierWeapon() && bit(ww, 0)) {
            if (slot != curSlot && slot != 0) {
                if (curSlot != 0) {
                    prevSlot = curSlot;
                }
                curSlot = slot;
            }
        }
        // A reload starting confirms a pending KR request and resets the aim wish.
        if (reloading && !wasReloading) {
            aimWish = zoomed;
            if (reloadReq) {
                doubleTick();
                reloadReq = false;
            }
            if (handGun()) {
                // Fire held through a reload is cut, and restored once the reload ends.
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.valueAt(i);
                    if ((track.act == 3 || track.act == 4) && track.kind == 1) {
                        Key fire = keys[256];
                        if (fire != null && (track.owner & fire.owners) != 0L) {
                            drop(256, track.owner);
                            track.fireCut = true;
                        }
                    }
                }
            }
        } else if (!reloading && wasReloading) {
            // Fingers whose fire was cut hold it again once the reload ends.
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.valueAt(i);
                if (track.fireCut) {
                    track.fireCut = false;
                    hold(256, track.owner, 0L);
                }
            }
        }
        wasReloading = reloading;
        // Example: a request at 0 taps at 0, 450, 850, 1250, 1650 and 2050, six presses in all,
        // and the next step buzzes. It stops silently once reloadWant() fails or the slot changes.
        if (reloadReq) {
            if (reloadWant() && slot == reloadSlot) {
                if (now >= reloadNext) {
                    if (reloadPresses < 6 && now - reloadSince < 3000L) {
                        tap(46, 0L);
                        reloadPresses++;
                        reloadNext = now + 400L;
                    } else {
                        reloadReq = false;
                        buzz();
                    }
                }
            } else {
                reloadReq = false;
            }
        }
    }

    private boolean reloadWant() {
        // With ww bit 6, bit 3 says a reload is due; without it, an empty count does. Neither
        // applies while bit 4 shows a reload in progress.
        return (bit(ww, 6) ? bit(ww, 3) : rounds() == 0) && !bit(ww, 4);
    }

    private void reloadStart() {
        // One KR tap is sent in every case; the retry loop starts only when the game says a reload
        // is due.
        tap(46, 0L);
        if (reloadWant()) {
            reloadReq = true;
            reloadSince = now;
            reloadPresses = 1;
            reloadNext = now + 450L;
            reloadSlot = slot();
        }
    }

    private boolean emptyMagazine() {
        // A magazine weapon at 0 rounds that needs a reload and is not doing one.
        return bit(ww, 6) && rounds() == 0 && bit(ww, 3) && !bit(ww, 4);
    }

    // Starts a reload once the magazine has stayed empty for a short while.
    private void backstopPoll() {
        // Example: empty from 0 ms, the reload starts at the first poll at or after 400 ms;
        // backstopFired then keeps it from repeating until the condition ends.
        if (settings.autoReload && handGun() && emptyMagazine()) {
            if (emptySince == 0L) {
                emptySince = now;
            } else if (!backstopFired && !reloadReq && now - emptySince >= 400L) {
                backstopFired = true;
                reloadStart();
            }
            return;
        }
        emptySince = 0L;
        backstopFired = false;
    }

    // Confirms pending enter, seat and slot requests, retrying once before giving up with a buzz.
    private void checksPoll() {
        int kind = kind();
        // Enter succeeds when the kind turns 3.
        if (eCheck == E_ENTER) {
            if (kind == 3) {
                eCheck = 0;
                doubleTick();
            } else if (eTries == 1 && now - eAt >= 1100L) {
                // A retry needs a kind that can enter and pw bit 13 still set; otherwise one buzz
                // ends the check.
                if ((kind != 2 && kind != 4) || !bit(pw, 13)) {
                    eCheck = 0;
                    buzz();
                } else {
                    tap(33, 0L);
                    eTries = 2;
                    eAt = now;
                }
            } else if (eTries == 2 && now - eAt >= 1200L) {
                eCheck = 0;
                buzz();
            }
        } else if (eCheck == E_EXIT) {
            // Exit is confirmed by leaving that seat; a kind change or a different seat ends the
            // check quietly.
            if (kind == 3 && seat() == eSeat) {
                if (eTries == 1 && now - eAt >= 1100L) {
                    if (bit(pw, 13)) {
                        tap(33, 0L);
                        eTries = 2;
                        eAt = now;
                    } else {
                        eCheck = 0;
                        buzz();
                    }
                } else if (eTries == 2 && now - eAt >= 1200L) {
                    eCheck = 0;
                    buzz();
                }
            } else {
                eCheck = 0;
            }
        }
        if (seatCheck >= 0) {
            // Example: seat key sent at 0. Seated by 700 ms gives a double tick; otherwise there
            // is one retry if the seat is still free, then a buzz 700 ms later.
            if (kind == 3 && seat() == seatCheck) {
                seatCheck = -1;
                doubleTick();
            } else if (now - seatAt >= 700L) {
                if (seatTries == 1 && kind == 3 && free(seatCheck)) {
                    tap(seatCheck + 131, 0L);
                    seatTries = 2;
                    seatAt = now;
                } else {
                    seatCheck = -1;
                    buzz();
                }
            }
        }
        if (slotCheck != 0) {
            // Slot confirmation allows 500 ms per try, with one retry while the slot is still
            // carried (cw bit slot).
            if (slot() == slotCheck) {
                slotCheck = 0;
            } else if (now - slotAt >= 500L) {
                if (slotTries == 1) {
                    if (slot() != slotCheck && bit(cw, slotCheck)) {
                        tap(slotCheck + 7, 0L);
                        slotTries = 2;
                        slotAt = now;
                    } else {
                        slotCheck = 0;
                        buzz();
                    }
                } else {
                    slotCheck = 0;
                    buzz();
                }
            }
        }
        chuteService();
    }

    // The zoom the aim controls want; aimReconcile presses toward it.
    private void startAimWish(boolean wish) {
        // Resetting presses allows two new attempts.
        aimWish = wish;
        aimPresses = 0;
    }

    // Right-clicks while the reported zoom differs from the wish: two presses at most, each given
    // aimQuiet() to show in the zoom bit, and none while the right button is in other use.
    private void aimReconcile() {
        if (aimWish == zoomed || aimPresses >= 2 || now < aimClearMs) return;
        Key key = keys[RMB];
        // No press goes out while RMB is held, queued or inside a tap, so it never fights a manual
        // aim or alt-fire press.
        if (key != null && key.busy()) return;
        tap(RMB, 0L);
        aimPresses++;
        // The RMB tap may be gated past now; the later of the two times marks when it really goes
        // out.
        lastSmartRmb = Math.max(now, keys[RMB].notBefore);
        aimClearMs = now + aimQuiet();
    }

    // The wish is given up once the last press has had its quiet time and the zoom still differs.
    private void aimPoll() {
        // Example: at 30 fps the second press gets 350 ms; if zoomed still differs after that, the
        // wish is dropped with a buzz.
        if (aimWish != zoomed && aimPresses >= 2 && now >= aimClearMs) {
            aimWish = zoomed;
            aimPresses = 0;
            buzz();
        }
    }

    // CHUTE arms the chute; chuteService presses it at once if the game lets it open.
    private void chuteTap() {
        // A CHUTE tap while already armed or pressed only runs the service step.
        if (chuteState == 0) {
            chuteState = 1;
            chutePresses = 0;
        }
        chuteService();
    }

    // State 1 waits for pw bit 6 (the chute can open), state 2 has pressed: three presses 500 ms
    // apart at most while skydiving. The canopy confirms; any other end of the skydive drops it.
    private void chuteService() {
        if (chuteState == 0) return;
        int situation = situation();
        if (situation != SKYDIVE) {
            if (situation == CANOPY && chutePresses > 0) doubleTick();
            chuteState = 0;
        } else if (chuteState == 2 && now >= chuteCheckAt && chutePresses >= 3) {
            chuteState = 0;
            buzz();
        } else if (bit(pw, 6) && (chuteState == 1 || now >= chuteCheckAt)) {
            // Example: allowed at 0, SPACE taps at 0, 500 and 1000; at 1500, still skydiving, it
            // gives up with a buzz. Reaching CANOPY after any press gives a double tick.
            tap(SPACE, 0L);
            chutePresses++;
            chuteState = 2;
            chuteCheckAt = now + 500L;
        }
    }

    // The rose overlay follows the game's HUD mode, and held-back touches wake once when it goes.
    // YES/NO come up once per question (cw bit 10), so the drawer can dismiss them.
    private void overlays() {
        // roseOverlay still holds the previous poll's value here, so a change from true to false
        // marks the rose closing.
        roseOpen = isRose(hudMode);
        if (roseOverlay && !roseOpen) wakeHeldBack = true;
        roseOverlay = roseOpen;
        // Once the drawer dismisses YES and NO, they stay hidden until cw bit 10 clears and a new
        // question sets it.
        if (!bit(cw, 10)) {
            questionSeen = 0L;
            questionShown = false;
        } else if (questionSeen == 0L) {
            questionSeen = now;
            questionShown = true;
        }
    }

    // With hints on, each hint shows once ever, one at a time, when its control is on screen. The
    // shown ones are kept in settings.tips.
    private void tips() {
        // No other tip starts while one is up. Each tip is saved as shown the moment it appears.
        if (!settings.hints || tipText != null && now < tipUntil) return;
        int tip;
        if ((settings.tips & TIP_SPOT) == 0 && bSpot.act == A_ROSE && !bSpot.tierHide) {
            tip = TIP_SPOT;
            tipText = "HOLD SPOT, SLIDE TO AN ORDER AND LIFT";
        } else if ((settings.tips & TIP_CROUCH) == 0 && bLow.act == A_CROUCH && !bLow.tierHide) {
            tip = TIP_CROUCH;
            tipText = "DRAG CROUCH DOWN TO GO PRONE";
        } else if ((settings.tips & TIP_MAP) == 0) {
            // The map tip needs no control on screen, so it shows whenever the spot and crouch
            // tips are done or not eligible at that moment.
            tip = TIP_MAP;
            tipText = "TAP THE MINIMAP TO OPEN THE MAP";
        } else if ((settings.tips & TIP_LOCK) == 0 && settings.forwardLock && lockKind() != LOCK_NONE) {
            tip = TIP_LOCK;
            tipText = "PUSH THE STICK FAR UP AND LIFT TO LOCK " + LOCK_LABELS[lockKind()];
        } else {
            return;
        }
        tipUntil = now + 4000L;
        settings.tips |= tip;
        settings.saveTips(getContext());
    }

    private void pedalControls() {
        // Pedal buttons use A_PEDAL with the key they stand for: KW (51) forward, KS (47) back,
        // SHIFT (59) for AB. pedals() reads t.key.
        if (!pedalMode) return;
        // Only JET and HELI swap gas and brake for throttle buttons, and only JET adds the AB
        // button.
        if (sit != JET && sit != HELI) {
            show(bGas, 26, 51, "GAS", 0.07F);
            show(bBrake, 26, 47, "BRAKE", 0.065F);
        } else {
            show(bThrUp, 26, 51, sit == JET ? "THR+" : "UP", 0.07F);
            show(bThrDown, 26, 47, sit == JET ? "THR-" : "DOWN", 0.065F);
            if (sit == JET) show(bBoost, 26, 59, "AB", 0.06F);
        }
    }

    private void extraControls() {
        for (Btn btn : extras) {
            // An added cell shows only while its cell exists in the drawer grid for the current
            // state, and it uses the drawer's label.
            if (btn.on && cellShown(btn.cell)) show(btn, 27, btn.cell, cellLabel(btn.cell), 0.055F);
            else hide(btn);
        }
    }

    private void seatControls(boolean canEject) {
        // EXIT becomes EJECT only when canEject is set and the vehicle category is airborne.
        boolean eject = canEject && air();
        if (bit(pw, 13)) show(bCorner, 15, 33, eject ? "EJECT" : "EXIT", 0.05F);
        int seat = nextFreeSeat();
        // SEAT names the seat a tap would move to; with no free seat it stays hidden.
        if (seat >= 0) show(bSeat, 16, 0, SEAT_LABELS[seat], 0.045F);
        show(bCam, 1, 31, "CAM", 0.048F);
        if (alive()) show(bSpot, 19, 45, "SPOT", 0.06F);
    }

    private void rmbSlot(boolean allowAim) {
        // No weapon info (ww 0) gives a plain RMB hold; alt fire (ww bit 5) gives a hold, labelled
        // THROW in slot 4; a zoomable weapon (bit 1) gives the smart AIM that reconciles zoom.
        if (allowAim && ww == 0) {
            show(bRmb, 7, 257, "AIM", 0.075F);
        } else if (bit(ww, 5)) {
            show(bRmb, 7, 257, slot() == 4 ? "THROW" : "ALT", 0.075F);
        } else if (bit(ww, 1)) {
            show(bRmb, 6, 257, "AIM", 0.075F);
        }
    }

    private boolean footReload() {
        // Magazine weapons show RELOAD when one is due or in progress; other weapons only when
        // zoomable without alt fire and empty or reloading.
        return bit(ww, 6) && (bit(ww, 3) || bit(ww, 4))
                || !bit(ww, 6) && !bit(ww, 5) && bit(ww, 1) && (bit(ww, 4) || rounds() == 0);
    }

    private void reloadSlotOrPlain() {
        // Without weapon info, RELOAD is a plain KR tap rather than the retrying reload.
        if (ww == 0) show(bReload, 1, 46, "RELOAD", 0.07F);
        else if (footReload()) show(bReload, 11, 46, "RELOAD", 0.07F);
    }

    // Decides each button's role, then places every button on the screen.
    private void layout() {
        // Roles are decided first, so off and placement use this pass's state.
        logicalLayout();
        for (Btn b : all) {
            // Hidden by the layout file, or a copy or added button absent at this tier. The role
            // stays, so the editor's preview still counts the control as shown.
            b.off = b.tierHide || !b.on;
            placeOne(b);
        }
    }

    private void placeOne(Btn b) {
        // Pixel centre and radius; onSizeChanged calls this before layout() runs.
        b.x = b.px * w;
        b.y = b.py * h;
        b.r = previewRadius(b.fr, Math.round(b.size * 100f));
    }

    // A moved button, a copy or an added button, which the fixed exclusion strips do not cover.
    private boolean customised(Btn b) {
        // Base buttons at their defaults are covered by the fixed strips in updateExclusion.
        return b.src != null || b.cell != 0 || b.px != b.fx || b.py != b.fy;
    }

    // A button under a finger keeps its role until the finger lifts; copies follow their source.
    private void show(Btn b, int act, int key, String label, float fr) {
        // Example: FIRE held while the situation changes keeps its act and key until lift, while
        // an untouched button takes its new role.
        if (b.fingers == 0) {
            b.act = act;
            b.key = key;
            b.label = label;
            b.fr = fr;
            b.seen = now;
        }
        for (Btn c : b.copies) show(c, act, key, label, fr);
    }

    private void hide(Btn b) {
        // A lingering play button stays 500 ms after it was last shown, so a tap aimed at it
        // still lands; not under the open drawer or the rose, which leave it off.
        if (b.fingers == 0 && !(b.linger && mode == MODE_PLAY && !drawerOpen && !roseOverlay
                && now - b.seen < 500L)) b.act = A_NONE;
        for (Btn c : b.copies) hide(c);
    }

    // What each button is now, from the mode and the game state. It writes buttons only through
    // show and hide, since preview() runs it on a sample state.
    private void logicalLayout() {
        // Everything starts hidden, so roles left over from the last pass fade through hide()'s
        // linger.
        for (Btn b : all) hide(b);
        if (mode == MODE_MENU) {
            // The menu offers only ESC and the keyboard.
            show(mEsc, A_TAP, ESC, "ESC", 0.055f);
            show(mKeys, A_KEYS, 0, "KEYS", 0.055f);
            return;
        }
        if (mode == MODE_HUD) {
            show(hEsc, A_TAP, ESC, "ESC", 0.055f);
            show(hYes, A_TAP, PG_UP, "YES", 0.055f);
            show(hNo, A_TAP, PG_DN, "NO", 0.055f);
            show(hKeys, A_KEYS, 0, "KEYS", 0.055f);
            show(hEnter, A_TAP, ENTER, "ENTER", 0.055f);
            show(hRclick, A_RCLICK, 0, "R-CLICK", 0.055f);
            show(hTalk, A_HOLD, KB, "TALK", 0.055f);
            // The commander screen's map zooms and pans. CMDR would sit on ZOOM -, so it shows
            // on the other screens only.
            if (TouchLayout.screenGroup(hudMode) == 1) {
                show(hZoomIn, A_WHEEL, 1, "ZOOM +", 0.055f);
                show(hZoomOut, A_WHEEL, -1, "ZOOM -", 0.055f);
                show(hUp, A_HOLD, UP, "UP", 0.05f);
                show(hLeftArrow, A_HOLD, 21, "LEFT", 0.05f);
                show(hRightArrow, A_HOLD, 22, "RIGHT", 0.05f);
                show(hDown, A_HOLD, DOWN, "DOWN", 0.05f);
            } else {
                show(hCmdr, A_TAP, CAPS, "CMDR", 0.055f);
            }
            return;
        }
        // The top row by role: cw bit 11 commander, 12 squad leader, 13 in a squad.
        boolean leader = bit(cw, 11) || bit(cw, 12);
        show(bMore, A_MORE, 0, "MORE", 0.045f);
        if (leader && alive()) show(bOrders, A_ROSE, KT, "ORDERS", 0.045f);
        if (bit(cw, 11)) show(bCmdr, A_TAP, CAPS, "CMDR", 0.045f);
        if (bit(cw, 13)) show(bTalk, A_HOLD, KB, "TALK", 0.045f);
        if (leader) show(bLeaders, A_HOLD, KV, "LEADERS", 0.045f);
        // YES and NO come before the drawer and rose check; opening the drawer hides them by
        // clearing questionShown.
        if (questionShown) {
            show(bYes, A_ON_LIFT, PG_UP, "YES", 0.055f);
            show(bNo, A_ON_LIFT, PG_DN, "NO", 0.055f);
        }
        // Added cells come before the drawer check, so they stay usable while it is open.
        extraControls();
        // The open drawer and the commo rose leave the rest of the controls off.
        if (drawerOpen || roseOverlay) return;
        // The TAG button shows the lock name, and tapping it unlocks.
        if (lock != LOCK_NONE) show(bTag, A_TAG, 0, LOCK_LABELS[lock], 0.045f);
        // Pedal buttons are shown before the situation's own roles.
        pedalControls();
        switch (sit) {
            case FOOT: case CANOPY: case LADDER:
                show(bFire, A_FIRE, LMB, "FIRE", 0.10f);
                rmbSlot(true);
                reloadSlotOrPlain();
                if (itemsCarried() >= 2) show(bUpper, A_WPN, 0, "WPN", 0.065f);
                // pw bit 13: enter usable, 14: a kit in reach, 15: jump or let go.
                if (bit(pw, 13)) show(bEnter, A_ENTER, KE, "ENTER", 0.065f);
                // PICKUP takes the CAM spot and taps KG on lift.
                if (sit == FOOT && bit(pw, 14)) show(bCam, A_ON_LIFT, KG, "PICKUP", 0.048f);
                if (sit == FOOT && bit(pw, 15)) show(bJump, A_JUMP, SPACE, "JUMP", 0.075f);
                if (sit == LADDER && bit(pw, 15)) show(bJump, A_LETGO, 0, "LET GO", 0.075f);
                if (sit == FOOT) show(bLow, A_CROUCH, CTRL, "CROUCH", 0.07f);
                if (alive()) show(bSpot, A_ROSE, KQ, "SPOT", 0.06f);
                break;
            case SKYDIVE:
                // Both CHUTE buttons arm the same chute request.
                show(bFire, A_CHUTE, 0, "CHUTE", 0.10f);
                show(bLeft, A_CHUTE, 0, "CHUTE", 0.075f);
                break;
            case DEAD:
                // When dead, FIRE becomes a SPAWN tap of the left button.
                show(bFire, A_TAP, LMB, "SPAWN", 0.10f);
                break;
            case PASSENGER:
                seatControls(false);
                // A passenger without a soldier weapon keeps only the seat controls.
                if (!soldierWeapon()) break;
                show(bFire, A_FIRE, LMB, "FIRE", 0.10f);
                if (settings.leftFire) show(bLeft, A_LFIRE, LMB, "FIRE", 0.075f);
                rmbSlot(true);
                reloadSlotOrPlain();
                if (itemsCarried() >= 2) show(bUpper, A_WPN, 0, "WPN", 0.065f);
                break;
            case TANK: case CAR: case GUNNER: case JET: case HELI: case BOAT: {
                // Pilots can eject, and they get LOOK on the crouch spot.
                boolean pilot = sit == JET || sit == HELI;
                seatControls(pilot);
                // pw bits 9, 10 and 11: main weapon, alternate weapon, flares or smoke; bit 12:
                // more weapons to switch to. A car's main weapon is the horn, in the drawer.
                if (bit(pw, 9) && sit != CAR) show(bFire, A_FIRE, LMB, "FIRE", 0.10f);
                // The vehicle class name picks the label of the alternate weapon below.
                String v = TouchLayout.CLASSES[TouchLayout.vehicleClass(pw, cw)];
                // The alternate weapon by vehicle: a gunner's first, then a driver's or a pilot's.
                String alt = sit == GUNNER
                        ? v.equals("heli") ? "GUIDED" : v.equals("jet") ? "CAMERA" : "ALT"
                        : v.equals("tank") ? "MG" : v.equals("apc") ? "TOW" : v.equals("jet") ? "MSL/BMB"
                        : v.equals("aa") || v.equals("heli") ? "MISSILE" : "ALT";
                // A vehicle without an alternate weapon falls back to the soldier RMB roles,
                // without the plain AIM.
                if (bit(pw, 10)) show(bRmb, A_RMB, RMB, alt, 0.075f);
                else rmbSlot(false);
                // More vehicle weapons turn the jump spot into a KF tap.
                if (bit(pw, 12)) show(bJump, A_TAP, KF, "WPN", 0.075f);
                if (bit(pw, 11)) {
                    if (pilot) show(bUpper, A_TAP, KX, "FLARES", 0.065f);
                    else if (sit == TANK) show(bReload, A_TAP, KX, "SMOKE", 0.07f);
                    else if (sit == GUNNER) show(bReload, A_TAP, KX, air() ? "FLARES" : "SMOKE", 0.07f);
                }
                if (pilot) show(bLow, A_LOOK, CTRL, "LOOK", 0.07f);
                if (sit == GUNNER) {
                    if (settings.leftFire && bit(pw, 9)) show(bLeft, A_LFIRE, LMB, "FIRE", 0.075f);
                    if (bit(pw, 10)) show(bUpper, A_LALT, RMB, "ALT", 0.065f);
                    show(bLow, A_DUCK, CTRL, "DUCK", 0.07f);
                }
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Without a size there are no button positions yet, so the event is not consumed.
        if (w <= 0 || h <= 0) return false;
        if (editor != null) return editor.touch(e);
        // Mouse input is left to the views below and hides the overlay in auto touch mode.
        if (e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE || e.isFromSource(InputDevice.SOURCE_MOUSE)) {
            peripheralUsed();
            return false;
        }
        if (settings.touchMode == TouchSettings.TOUCH_HIDDEN) return false;
        // The first touch after a peripheral brings the overlay back.
        if (peripheralAt != 0 && e.getActionMasked() == MotionEvent.ACTION_DOWN) { peripheralAt = 0; invalidate(); }
        now = SystemClock.uptimeMillis();
        int action = e.getActionMasked();
        if (mode == MODE_MENU) return menuTouch(e, action);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++) {
                    move(e.getPointerId(i), e.getX(i), e.getY(i));
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                // A new ACTION_DOWN while tracks remain means their UPs were never seen, so they
                // are forgotten without lift taps.
                if (action == MotionEvent.ACTION_DOWN && tracks.size() > 0) forgetFingers();
                int idx = e.getActionIndex();
                // Only the pointer that changed is handled; the others arrive with the next MOVE.
                down(e.getPointerId(idx), e.getX(idx), e.getY(idx));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int idx = e.getActionIndex();
                int id = e.getPointerId(idx);
                // The final position is applied first, so the lift acts on where the finger ended.
                move(id, e.getX(idx), e.getY(idx));
                Track t = tracks.get(id);
                if (t != null) up(t);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                releaseAll(false);
                break;
        }
        // Every event relayouts, runs service and redraws, so timers and keys settle without
        // waiting for a poll.
        layout();
        service();
        invalidate();
        return true;
    }

    private boolean menuTouch(MotionEvent e, int action) {
        // Only presses are judged; other events report whether the gesture was claimed.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN)
            return menuGesture;
        int idx = e.getActionIndex();
        Btn b = hit(e.getX(idx), e.getY(idx));
        // The first finger decides: a gesture starting off the buttons is passed on, along with
        // its later fingers.
        if (action == MotionEvent.ACTION_DOWN) menuGesture = b != null;
        if (b == null || !menuGesture) return menuGesture;
        haptic();
        if (b.act == 2) keyboard();
        else tap(b.key, 0);
        service();
        invalidate();
        return true;
    }

    // Closest active button whose scaled distance stays within 1.3 radii.
    private Btn hit(float x, float y) {
        Btn best = null;
        // Distance is measured in units of each button's radius. Example: 1.2 radii from A and 0.9
        // from B picks B; beyond 1.3 nothing is hit.
        float bestDist = 1.3F;
        for (Btn b : all) {
            if (b.act != 0 && !b.off && b.r > 0) {
                float ex = x - b.x, ey = y - b.y;
                float t = (float) Math.sqrt(ex * ex + ey * ey) / b.r;
                if (t <= bestDist) { best = b; bestDist = t; }
            }
        }
        return best;
    }

    private void down(int pointerId, float rawX, float rawY) {
        // Ids above 31 are ignored, since owner bits from 32 up belong to the non-touch owners.
        if (pointerId < 0 || pointerId > 31) return;
        Track stale = tracks.get(pointerId);
        // A leftover track with the same id is forgotten first, without lift actions.
        if (stale != null) forget(stale);
        Track tr = new Track();
        tr.id = pointerId;
        tr.owner = 1L << pointerId;
        tr.ax = tr.lx = tr.x = tr.x0 = rawX;
        tr.ay = tr.ly = tr.y = tr.y0 = rawY;
        tr.t0 = now;
        tracks.put(pointerId, tr);
        // In HUD mode a finger either presses a button or, if it is the first free finger and no
        // click is pending, steers the pointer.
        if (mode == MODE_HUD) {
            Btn b = hit(rawX, rawY);
            if (b != null) buttonDown(tr, b);
            else if (hudTrack == null && hudBtn == 0) hudPointDown(tr);
            return;
        }
        // With the scoreboard latched, any touch only releases it and then stays inert.
        if (scoreLatched) { scoreUp(); return; }
        if (drawerOpen) {
            int cell = cellAt(rawX, rawY);
            if (cell != 0) { cellDown(tr, cell); return; }
            // Touches on the drawer panel between cells do nothing; touches in the left area
            // outside it close the drawer.
            if (rawX >= w * 0.045F && rawX <= w * 0.435F && rawY >= h * 0.185F && rawY <= h * 0.925F) return;
            if (rawX < w * 0.45f && rawY > h * 0.2f) {
                setDrawer(false);
                return;
            }
        } else {
            // A second finger can pick from the fan or the chips opened by a held WPN or SEAT.
            if (fanTrack != null) {
                int petal = petalAt(rawX, rawY);
                if (petal > 0) {
                    haptic();
                    pickSlot(petal);
                    fanTrack = null;
                    return;
                }
            }
            if (chipsTrack != null) {
                int seat = chipAt(rawX, rawY);
                if (seat >= 0) {
                    haptic();
                    pickSeat(seat);
                    chipsTrack = null;
                    return;
                }
            }
        }
        Btn b = hit(rawX, rawY);
        if (b != null) buttonDown(tr, b);
        else zoneDown(tr);
    }

    private void move(int pointerId, float rawX, float rawY) {
        Track tr = tracks.get(pointerId);
        if (tr == null) return;
        tr.x = rawX;
        tr.y = rawY;
        // travel keeps the largest distance from the touch-down point, so moving back does not
        // reduce it.
        float dxPress = rawX - tr.x0, dyPress = rawY - tr.y0;
        float dist = (float) Math.sqrt(dxPress * dxPress + dyPress * dyPress);
        if (dist > tr.travel) tr.travel = dist;
        switch (tr.kind) {
            case 1:
                // An ENTER or on-lift finger that slides 2.5% of the height becomes a zone finger,
                // so its lift sends nothing.
                if (!tr.stale && !tr.passed
                        && (tr.act == 17 || tr.act == 18)
                        && tr.travel >= h * 0.025F) {
                    passThrough(tr);
                } else {
                    // Dragging CROUCH down 6% of the height goes prone once.
                    if (tr.act == 12 && !tr.stale && !tr.done
                            && rawY - tr.y0 >= h * 0.06F) {
                        prone(tr);
                    }
                    drag(tr);
                }
                break;
            case 2: stickMove(tr); break;
            case 3: case 5: drag(tr); break;
            case 4: hudPointMove(tr); break;
        }
        // lx and ly keep this sample for the next delta, after the handlers have used the previous
        // one.
        tr.lx = rawX;
        tr.ly = rawY;
    }

    private void up(Track tr) {
        // Removing the track first keeps later lookups, such as pedals(), from counting this
        // finger.
        tracks.remove(tr.id);
        switch (tr.kind) {
            case 1: buttonUp(tr); break;
            case 2: stickUp(tr); break;
            // Example: a minimap touch lifted within 300 ms and with under 2.5% of the height of
            // travel taps KM (41).
            case 3:
                // A short tap on the minimap
                if (tr.mini && tr.travel < h * 0.025F
                        && now - tr.t0 <= 300L) tap(41, 0);
                break;
            case 4: hudPointUp(tr); break;
        }
        // A rose drag that was not stale keeps its key down through OWN_ROSE after the finger
        // lifts.
        if (tr.act == 19 && !tr.stale) roseLift(tr);
        // A lifted rate or flight finger leaves its offset for a slide-aim finger that starts
        // within 250 ms.
        if (tr.drag == 2 || tr.drag == 3) {
            carryAt = now;
            carryDx = tr.x - tr.ax;
            carryDy = tr.y - tr.ay;
            carryDrag = tr.drag;
        }
        if (tr.btn != null && tr.btn.fingers > 0) tr.btn.fingers--;
        if (fanTrack == tr) fanTrack = null;
        if (chipsTrack == tr) chipsTrack = null;
        // Release, not drop, so holds whose press never went out still become taps.
        releaseOwner(tr.owner);
        // Pedals are re-evaluated without this finger, releasing with tap semantics.
        if (tr.act == 26) pedals(true);
    }

    /**
     * forget() removes each track, so index 0 moves on until none remain.
     */
    private void forgetFingers() {
        while (tracks.size() > 0) forget(tracks.valueAt(0));
    }

    private void forget(Track tr) {
        // Unlike up(), this drops owners, runs no lift actions and never turns a hold into a tap.
        tracks.remove(tr.id);
        if (tr.btn != null && tr.btn.fingers > 0) tr.btn.fingers--;
        if (tr.kind == 4 && tr == hudTrack) hudTrack = null;
        if (tr == stick) { stick = null; setStickKeys(0, false); }
        if (fanTrack == tr) fanTrack = null;
        if (chipsTrack == tr) chipsTrack = null;
        dropOwner(tr.owner);
        if (tr.act == 26) pedals(false);
    }

    private void zoneDown(Track tr) {
        float x0 = tr.x0;
        float y0 = tr.y0;
        boolean left = x0 < w * 0.45F;
        // While the rose is up, only a stick finger starts; other fingers wait in heldBack until
        // wakeTouches.
        if (roseOverlay) {
            if (left && y0 > h * 0.2F && stickMode() != 0) stickDown(tr);
            else tr.heldBack = true;
            return;
        }
        // While skydiving, the whole screen looks, left side included, and no stick is offered.
        if (this.sit == SKYDIVE) {
            zone(tr, 1);
            tr.mini = onMinimap(x0, y0);
            return;
        }
        if (left) {
            // The top 20% of the left side, above the stick area, does nothing.
            if (y0 <= h * 0.2F) return;
            if (stickMode() != 0) {
                stickDown(tr);
            } else {
                // Without a stick, the left side is inert except for gunners and passengers, who
                // look from it too.
                if (sit != GUNNER && sit != PASSENGER) zone(tr, 0);
                else zone(tr, rightDrag());
            }
            return;
        }
        zone(tr, rightDrag());
        tr.mini = onMinimap(x0, y0);
    }

    private void zone(Track tr, int drag) {
        tr.kind = 3;
        tr.drag = drag;
        tr.ax = tr.x;
        tr.ay = tr.y;
        tr.lx = tr.x;
        tr.ly = tr.y;
    }

    private boolean onMinimap(float x, float y) {
        return x >= w * 0.8F && y <= h * 0.38F;
    }

    // Turns a button finger that slid away into a plain zone finger.
    private void passThrough(Track tr) {
        // Runs zoneDown as if from the touch-down point, then replays the current position into
        // the new kind.
        tr.passed = true;
        float x = tr.x;
        float y = tr.y;
        tr.kind = 0;
        tr.act = 0;
        tr.x = tr.x0;
        tr.y = tr.y0;
        zoneDown(tr);
        tr.x = x;
        tr.y = y;
        if (tr.kind == 2) stickMove(tr);
        else if (tr.kind == 3) drag(tr);
    }

    private void buttonDown(Track tr, Btn btn) {
        // Button fingers hold keys under their own owner bit, released on lift through
        // releaseOwner.
        tr.kind = 1;
        tr.btn = btn;
        tr.act = btn.act;
        tr.key = btn.key;
        btn.fingers++;
        haptic();
        switch (btn.act) {
            case 1: tap(btn.key, 0L); break;
            case 2: keyboard(); break;
            case 3: fireDown(tr); break;
            case 4: hold(256, tr.owner, 0L); break;
            case 5: chuteTap(); break;
            case 6: aimDown(tr); break;
            case 7:
            case 8:
                // On foot, RMB waits for sprint to go up first.
                hold(257, tr.owner, sit == FOOT ? stopSprint() : 0L);
                break;
            case 9: jumpDown(tr); break;
            // LET GO taps KE when cw bits 20-21 equal 1 and SPACE otherwise, holding it 150 ms.
            case 10: tap((cw >>> 20 & 3) == 1 ? 33 : 62, 150L); break;
            case 11: reloadStart(); break;
            case 12: crouchDown(tr); break;
            case 13:
                if (settings.crouchToggle) setCrouchLatch(!crouchLatch);
                else hold(113, tr.owner, 0L);
                break;
            case 14:
                hold(113, tr.owner, 0L);
                tr.drag = 5;
                break;
            case 15:
                // A zero exit hold exits at touch-down; otherwise holdTimers fires at the
                // deadline.
                tr.holdUntil = now + exitHold();
                if (now >= tr.holdUntil) exitNow(tr);
                break;
            // SEAT held for 300 ms opens the seat chips; a tap moves to the next free seat on
            // lift.
            case 16: tr.holdUntil = now + 300L; break;
            case 19:
                hold(btn.key, tr.owner, 0L);
                tr.drag = 4;
                break;
            // WPN held for 250 ms opens the fan; a tap switches weapons on lift.
            case 20: tr.holdUntil = now + 250L; break;
            case 21: unlock(); break;
            case 22: setDrawer(!drawerOpen); break;
            case 23:
                rclickArmed ^= true;
                GameActivity.log("[touch] R-CLICK " + (rclickArmed ? "waits for a tap" : "off")
                        + " on HUD mode " + hudMode);
                break;
            case 24: GameActivity.mouse(0, 8, 0.0F, btn.key, false); break;
            case 25: hold(tr.key, tr.owner, 0L); break;
            case 26: pedals(true); break;
            case 27:
                // A cell action that completes closes the drawer if it is open.
                if (cellAct(tr, btn.key) && drawerOpen) setDrawer(false);
                break;
            default: break;
        }
        // Fire, aim, RMB and alt buttons also aim by sliding, and so do pedals everywhere except
        // the helicopter.
        boolean slideAims = btn.act == 3 || btn.act == 6 || btn.act == 7 || btn.act == 8
                || btn.act == 26 && sit != HELI;
        // Buttons over the left stick area do not aim by sliding
        if (slideAims && btn.x < w * 0.45F && btn.y > h * 0.2F && stickMode() != 0) slideAims = false;
        tr.slideAims = slideAims;
        if (slideAims) {
            tr.drag = rightDrag();
            // Continue the drag a just-lifted finger left off
            if ((tr.drag == 2 || tr.drag == 3) && tr.drag == carryDrag && now - carryAt <= 250L) {
                tr.ax = tr.x - carryDx;
                tr.ay = tr.y - carryDy;
                carryAt = 0L;
            }
        }
    }

    private void buttonUp(Track tr) {
        // Stale fingers skip every lift action.
        if (tr.stale) return;
        switch (tr.act) {
            case 6: aimUp(tr); break;
            case 16:
                if (!tr.done) {
                    int seat = nextFreeSeat();
                    if (seat >= 0) selectSeat(seat);
                } else if (chipsTrack == tr) {
                    // A held SEAT lifted over a chip picks that seat.
                    int seat = chipAt(tr.x, tr.y);
                    if (seat >= 0) pickSeat(seat);
                }
                break;
            case 17: enterTap(); break;
            case 18: tap(tr.key, 0L); break;
            case 20:
                if (!tr.done) {
                    wpnTap();
                } else if (fanTrack == tr) {
                    int petal = petalAt(tr.x, tr.y);
                    if (petal > 0) pickSlot(petal);
                }
                break;
            default: break;
        }
    }

    private void holdTimers() {
        for (int i = 0; i < tracks.size(); i++) {
            Track tr = tracks.valueAt(i);
            // Each hold fires once: done stops a repeat, and stale fingers never fire.
            if (tr.kind == 1 && !tr.stale && !tr.done && tr.holdUntil != 0L && now >= tr.holdUntil) {
                invalidate();
                switch (tr.act) {
                    case 12:
                        if (settings.crouchToggle) prone(tr);
                        break;
                    case 15: exitNow(tr); break;
                    case 16:
                        // With the drawer open, the fan and chips stay closed.
                        if (!drawerOpen) {
                            tr.done = true;
                            chipsTrack = tr;
                            haptic();
                        }
                        break;
                    case 20:
                        if (!drawerOpen) {
                            tr.done = true;
                            fanTrack = tr;
                            haptic();
                        }
                        break;
                }
            }
        }
    }

    private void fireDown(Track tr) {
        long stopSprint = sit == FOOT ? stopSprint() : 0L;
        long lastSmartRmb = this.lastSmartRmb;
        // Keep the press apart from a recent smart right-click
        long notBefore = lastSmartRmb != 0L && now - lastSmartRmb < 220L ? Math.max(stopSprint, lastSmartRmb + 220L)
                : stopSprint;
        // Example: a reconcile RMB press at 1000 and fire at 1100 give a notBefore of 1220.
        hold(256, tr.owner, notBefore);
        lastFirePress = now;
        // Firing on an empty magazine starts the reload at once and marks the backstop as used.
        if (settings.autoReload && handGun() && emptyMagazine() && !reloadReq) {
            backstopFired = true;
            reloadStart();
        }
    }

    // Ends sprinting; returns the earliest time the next press may go out, or 0.
    private long stopSprint() {
        Key key = keys[59];
        boolean sprinting = key != null && key.sent;
        // Example: SHIFT down at 1000 with a 67 ms minimum and now 1030. SHIFT can go up at 1067,
        // and the next press waits until 1127.
        long releaseAt = sprinting ? Math.max(now, key.downAt + minHold()) : 0L;
        unlockRun();
        Track stick = this.stick;
        // A stick still pushed past 0.8 stays blocked from sprint until it falls back under 0.8.
        if (stick != null && stickDeflection(stick) >= 0.8F) sprintBlocked = true;
        stickMap();
        return sprinting ? releaseAt + 60L : 0L;
    }

    private void aimDown(Track tr) {
        long stopSprint = sit == FOOT ? stopSprint() : 0L;
        // The sprint release gates the RMB key itself, since aimReconcile taps it rather than
        // holding it.
        if (stopSprint > 0L) {
            Key key = key(257);
            if (stopSprint > key.notBefore) key.notBefore = stopSprint;
        }
        tr.zoomedAtDown = zoomed;
        // Hold mode always wants zoom; the other modes toggle from the reported state.
        boolean wantAim = settings.aimMode == TouchSettings.AIM_HOLD || !zoomed;
        boolean aimWish = this.aimWish;
        // A wish already being pursued in the same direction keeps its press count.
        if (wantAim != aimWish || aimWish == zoomed) startAimWish(wantAim);
        aimReconcile();
    }

    private void aimUp(Track tr) {
        // Hold mode unzooms on every lift; peek mode unzooms only after a hold of at least 400 ms
        // that started unzoomed.
        if (settings.aimMode == TouchSettings.AIM_HOLD || settings.aimMode == TouchSettings.AIM_PEEK && !tr.zoomedAtDown && now - tr.t0 >= 400L) {
            if (aimWish) startAimWish(false);
            aimReconcile();
        }
    }

    private void jumpDown(Track tr) {
        long notBefore;
        // With crouch latched, the jump waits until 60 ms after CTRL can go up.
        if (crouchLatch) {
            notBefore = ctrlUpTime() + 60L;
            setCrouchLatch(false);
        } else {
            notBefore = 0L;
        }
        hold(62, tr.owner, notBefore);
    }

    private long ctrlUpTime() {
        Key key = keys[113];
        return key != null && key.sent ? Math.max(now, key.downAt + minHold()) : now;
    }

    private void crouchDown(Track tr) {
        unlockRun();
        // In pose 2, CROUCH only taps KZ and marks the finger done, so drag-to-prone cannot also
        // run.
        if (pose() == 2) {
            tap(54, 0L);
            tr.done = true;
            return;
        }
        if (settings.crouchToggle) {
            setCrouchLatch(!crouchLatch);
            // In toggle mode, a 400 ms hold also goes prone through holdTimers.
            tr.holdUntil = now + 400L;
        } else {
            hold(113, tr.owner, 0L);
        }
    }

    private void prone(Track tr) {
        tr.done = true;
        // The prone tap follows CTRL's release by 60 ms only when CTRL was down.
        boolean down = isDown(113);
        long afterCtrl = ctrlUpTime() + 60L;
        setCrouchLatch(false);
        drop(113, tr.owner);
        tapAt(54, down ? afterCtrl : 0L);
        haptic();
    }

    private void setCrouchLatch(boolean crouchLatch) {
        // Does nothing when unchanged; while latched, OWN_CROUCH holds CTRL.
        if (crouchLatch == this.crouchLatch) {
            return;
        }
        this.crouchLatch = crouchLatch;
        if (crouchLatch) {
            hold(113, OWN_CROUCH, 0L);
        } else {
            drop(113, OWN_CROUCH);
        }
    }

    private long exitHold() {
        // Airborne exits need 100 ms more hold.
        return settings.exitHold + (air() ? 100 : 0);
    }

    private void exitNow(Track track) {
        // done stops holdTimers firing again; the check expects the player to leave eSeat.
        track.done = true;
        haptic();
        tap(33, 0L);
        eCheck = E_EXIT;
        eTries = 1;
        eAt = now;
        eSeat = seat();
    }

    private void enterTap() {
        // checksPoll confirms by the kind becoming 3 and retries once.
        tap(33, 0L);
        eCheck = E_ENTER;
        eTries = 1;
        eAt = now;
    }

    private void selectSeat(int seatCheck) {
        // Seat keys are the seat index plus 131.
        tap(seatCheck + 131, 0L);
        this.seatCheck = seatCheck;
        seatTries = 1;
        seatAt = now;
    }

    private void pickSeat(int index) {
        // Taken or absent seats are ignored.
        if (free(index)) {
            selectSeat(index);
        }
    }

    private void wpnTap() {
        // Nothing is sent while a slot change is still being confirmed.
        if (slotCheck != 0) {
            return;
        }
        int prevSlot = this.prevSlot;
        // Switches back to the previous slot when it is still carried and not current, unless
        // settings.wpnNext asks for the KF tap instead.
        if (!settings.wpnNext && prevSlot >= 1 && prevSlot <= 8 && bit(cw, prevSlot) && prevSlot != slot()) {
            selectSlot(prevSlot);
        } else {
            tap(34, 0L);
        }
    }

    private void selectSlot(int slotCheck) {
        // Slot keys are the slot number plus 7.
        tap(slotCheck + 7, 0L);
        this.slotCheck = slotCheck;
        slotTries = 1;
        slotAt = now;
    }

    private void pickSlot(int index) {
        // Picking the current slot presses its key again; the fan and drawer label it MODE.
        if (index == slot()) {
            tap(index + 7, 0L);
        } else {
            selectSlot(index);
        }
    }

    private void roseLift(Track track) {
        // A different rose key still waiting is ended first.
        int roseWaitKey = this.roseWaitKey;
        if (roseWaitKey != 0 && roseWaitKey != track.key) {
            roseEnd();
        }
        // The key stays held by OWN_ROSE after the finger lifts, and the rose has 400 ms to open.
        hold(track.key, OWN_ROSE, 0L);
        this.roseWaitKey = track.key;
        roseStep = ROSE_WAIT;
        roseAt = now + 400L;
        roseBufX = track.bufX;
        roseBufY = track.bufY;
        track.bufY = 0f;
        track.bufX = 0f;
    }

    // steps: 1 waits for the rose to open, 2 spends the buffered look, 3 waits out the click
    private void roseService() {
        if (roseWaitKey == 0) {
            return;
        }
        // Example: lift at 0. Once roseOpen is seen the buffered look goes out, 100 ms later a
        // left tap clicks, and the key is released minHold + 100 ms after that.
        int roseStep = this.roseStep;
        if (roseStep != ROSE_WAIT) {
            if (roseStep != ROSE_CLICK) {
                if (now >= roseAt) {
                    roseEnd();
                }
            } else if (now >= roseAt) {
                if (!roseOpen) {
                    roseEnd();
                } else {
                    tap(256, 0L);
                    this.roseStep = ROSE_LET_GO;
                    roseAt = now + minHold() + 100L;
                }
            }
        } else if (roseOpen) {
            look(roseBufX, roseBufY);
            roseBufY = 0f;
            roseBufX = 0f;
            this.roseStep = ROSE_CLICK;
            roseAt = now + ROSE_SETTLE;
        } else if (now >= roseAt) {
            roseEnd();
        }
    }

    private void roseEnd() {
        int roseWaitKey = this.roseWaitKey;
        if (roseWaitKey != 0) {
            // Release rather than drop, so a press not yet sent still taps.
            release(roseWaitKey, OWN_ROSE);
        }
        this.roseWaitKey = 0;
        roseStep = ROSE_IDLE;
    }

    // restarts touches that were held back, as fresh presses at their current position
    private void wakeTouches() {
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.valueAt(i);
            // Only fingers parked by zoneDown restart.
            if (track.heldBack && track.kind == 0) {
                track.heldBack = false;
                // Position and timing reset, so the wake counts as a fresh touch-down at the
                // current point.
                float x = track.x;
                track.ax = x;
                track.lx = x;
                track.x0 = x;
                float y = track.y;
                track.ay = y;
                track.ly = y;
                track.y0 = y;
                track.t0 = now;
                track.travel = 0f;
                Btn btn = hit(track.x, track.y);
                if (btn != null) {
                    buttonDown(track, btn);
                } else {
                    zoneDown(track);
                }
            }
        }
    }

    private void scoreUp() {
        // Clearing the latch also ends the HUD mode that poll() derives from it when hudMode is 0.
        if (!scoreLatched) {
            return;
        }
        scoreLatched = false;
        release(61, OWN_SCORE);
    }

    private void setDrawer(boolean drawerOpen) {
        // Opening the drawer parks the stick finger, drops its keys without taps, closes the fan
        // and chips, and hides YES and NO.
        if (drawerOpen == this.drawerOpen) {
            return;
        }
        this.drawerOpen = drawerOpen;
        if (drawerOpen) {
            Track stick = this.stick;
            if (stick != null) {
                stick.kind = 0;
                this.stick = null;
            }
            setStickKeys(0, false);
            fanTrack = null;
            chipsTrack = null;
            questionShown = false;
        }
        // Relayouts at once, so the drawer's hidden roles apply to the next touch.
        layout();
    }

    private void keyboard() {
        Context context = getContext();
        // Works only when the view is hosted by GameActivity.
        if (context instanceof GameActivity) {
            ((GameActivity) context).showKeyboard();
        }
    }

    private void chat(int key) {
        tap(key, 0L);
        // The keyboard opens 60 ms after the chat key's tap can end.
        keyboardAt = now + minHold() + 60L;
    }

    // drawer cell id at a grid position: 31..38 weapon slots, 40..47 seats, 0 empty
    private int cell(int col, int row) {
        // Slot cells need a soldier-weapon kind; seat cells need kind 3 without pw bit 8.
        int kind = kind();
        boolean slotCells = kind == 2 || kind == 4 || (kind == 3 && bit(pw, 8));
        boolean seatCells = kind == 3 && !bit(pw, 8);
        // Row 0 holds cells 1-5. Row 1 holds 6-10, with SQUAD (8) only when cw bit 13 is set. Row
        // 2 holds 11-15: NEW SQD is hidden with cw bit 11 or 13, and SQ ROSE needs a role bit and
        // life. Rows 3-4 hold slots or seats plus NEXT/HORN and DROP/RELOAD. Row 5 holds CONSOLE,
        // RAMP with control map 4, and EDIT.
        if (row != 0) {
            if (row != 1) {
                if (row != 2) {
                    if (row != 3 && row != 4) {
                        if (row != 5) {
                            return 0;
                        }
                        if (col == 0) {
                            return 20;
                        }
                        int controlMap = this.controlMap;
                        if (controlMap == 4 && col == 1) {
                            return 21;
                        }
                        if (controlMap == 4 && col == 2) {
                            return 22;
                        }
                        if (col == 4) {
                            return 23;
                        }
                        return 0;
                    }
                    if (row == 4 && col == 3) {
                        if (kind != 2 && kind != 4 && !bit(pw, 8)) {
                            return sit == CAR && bit(pw, 9) ? 17 : 0;
                        }
                        return 16;
                    }
                    if (row == 4 && col == 4) {
                        if (kind == 2 && !bit(pw, 14)) {
                            return 18;
                        }
                        return seatCells && bit(ww, 3) ? 19 : 0;
                    }
                    // Row 3 covers grid indexes 0-4 and row 4 indexes 5-7; index i is slot i + 1
                    // or seat i.
                    if (row != 3) {
                        col += 5;
                    }
                    if (slotCells && bit(cw, col + 1)) {
                        col += 31;
                        return col;
                    }
                    if (seatCells && bit(sw, col)) {
                        col += 40;
                        return col;
                    }
                    return 0;
                }
                if (col == 1 && (bit(cw, 13) || bit(cw, 11))) {
                    return 0;
                }
                if (col == 2 && (!bit(cw, 13) && !bit(cw, 12) && !bit(cw, 11) || !alive())) {
                    return 0;
                }
                return col + 11;
            }
            return col != 2 || bit(cw, 13) ? col + 6 : 0;
        }
        return col + 1;
    }

    private int cellAt(float x, float y) {
        int row = 0;
        while (true) {
            if (row >= CELL_Y.length) {
                return 0;
            }
            // Example: with h 1000, a touch at y 300 is 60 from row 0 (240) and 65 from row 1
            // (365), so it misses both.
            if (!(Math.abs(y - CELL_Y[row] * h) > h * 0.05f)) {
                int col = 0;
                while (true) {
                    if (col >= CELL_X.length) {
                        break;
                    }
                    // Columns are 0.075 of the width apart, with 0.033 accepted each side; the
                    // first match wins.
                    if (Math.abs(x - CELL_X[col] * w) <= w * 0.033f) {
                        return cell(col, row);
                    }
                    col++;
                }
            }
            row++;
        }
    }

    private boolean cellShown(int cellId) {
        for (int row = 0; row < CELL_Y.length; row++) {
            for (int col = 0; col < CELL_X.length; col++) {
                // Scans all 30 positions against the current state.
                if (cell(col, row) == cellId) {
                    return true;
                }
            }
        }
        return false;
    }

    private String cellLabel(int cellId) {
        // The current slot reads MODE, matching the fan.
        if (cellId > 30 && cellId <= 38) {
            int slot = cellId - 30;
            return slot == slot() ? "MODE" : SLOT_NAMES[slot];
        }
        if (cellId >= 40 && cellId < 48) {
            return SEAT_LABELS[cellId - 40];
        }
        if (cellId != 6) {
            if (cellId != 7) {
                if (cellId != 8) {
                    if (cellId != 11) {
                        if (cellId > 0) {
                            if (cellId < CELL_LABELS.length) {
                                return CELL_LABELS[cellId];
                            }
                        }
                        return "";
                    }
                    return bit(cw, 11) ? CELL_LABELS[cellId] : "SQUADS";
                }
                return "SQD CHAT";
            }
            return "TEAM CHAT";
        }
        return "ALL CHAT";
    }

    private void cellDown(Track track, int cellId) {
        track.kind = 5;
        haptic();
        if (cellAct(track, cellId)) {
            setDrawer(false);
        }
    }

    // performs a drawer cell; returns whether the drawer should close
    private boolean cellAct(Track track, int cellId) {
        // Taps close the drawer. Held cells (HORN 17, RAMP 21 and 22) return false and keep it
        // open while the finger holds the key.
        boolean close = true;
        if (cellId > 30 && cellId <= 38) {
            pickSlot(cellId - 30);
        } else if (cellId >= 40 && cellId < 48) {
            pickSeat(cellId - 40);
        } else {
            switch (cellId) {
                case 1:
                    tap(111, 0L);
                    return close;
                case 2:
                    tap(41, 0L);
                    return close;
                case 3:
                    tap(42, 0L);
                    return close;
                case 4:
                    tap(57, 0L);
                    return close;
                case 5:
                    // TAB stays held by OWN_SCORE until scoreUp runs on the next play touch or
                    // situation change, or releaseAll clears it.
                    hold(61, OWN_SCORE, 0L);
                    scoreLatched = true;
                    return close;
                case 6:
                    chat(38);
                    return close;
                case 7:
                    chat(39);
                    return close;
                case 8:
                    chat(40);
                    return close;
                case 9:
                    keyboard();
                    return close;
                case 10:
                    tap(66, 0L);
                    return close;
                case 11:
                    tap(115, 0L);
                    return close;
                case 12:
                    tap(124, 0L);
                    return close;
                case 13:
                    // SQ ROSE turns the finger into a rose drag, with KT (48) held by it.
                    hold(48, track.owner, 0L);
                    track.act = 19;
                    track.key = 48;
                    track.drag = 4;
                    return close;
                case 14:
                    tap(92, 0L);
                    return close;
                case 15:
                    tap(93, 0L);
                    return close;
                case 16:
                    tap(34, 0L);
                    return close;
                case 17:
                    hold(256, track.owner, 0L);
                    break;
                case 18:
                    tap(35, 0L);
                    return close;
                case 19:
                    tap(46, 0L);
                    return close;
                case 20:
                    chat(68);
                    return close;
                case 21:
                    hold(19, track.owner, 0L);
                    break;
                case 22:
                    hold(20, track.owner, 0L);
                    break;
                case 23:
                    // Posted so the editor starts after this touch event has finished.
                    post(this::startEditor);
                    return close;
                default:
                    return close;
            }
            close = false;
        }
        return close;
    }

    private Btn fanAnchor() {
        // Falls back to bUpper when the fan's finger has no button.
        return fanTrack != null && fanTrack.btn != null ? fanTrack.btn : bUpper;
    }

    // petals mirror to the left when the anchor sits on the right half
    private float petalX(int petal) {
        Btn btn = fanAnchor();
        // Example: with the anchor at bUpper's default, petal 1 lands at 0.164 of the width. When
        // the anchor is moved to the right half, petals are mirrored across it instead of offset.
        if (btn.x <= 0.5f * w) {
            return PETAL_X[petal] * w + (btn.x - bUpper.fx * w);
        }
        return btn.x - (PETAL_X[petal] * w - bUpper.fx * w);
    }

    private float petalY(int petal) {
        Btn btn = fanAnchor();
        float fy = PETAL_Y[petal];
        // The anchor's vertical offset from bUpper's default is clamped to -0.29..0.43 of the
        // height.
        return fy * h + Math.max(-0.29f * h, Math.min(h * 0.43f, btn.y - bUpper.fy * h));
    }

    private int petalAt(float x, float y) {
        // Petals of uncarried slots are skipped; the first petal within 1.3 radii wins.
        float radius = h * 0.05f * 1.3f;
        for (int petal = 1; petal <= 8; petal++) {
            if (bit(cw, petal)) {
                float dx = x - petalX(petal);
                float dy = y - petalY(petal);
                if (dx * dx + dy * dy <= radius * radius) {
                    return petal;
                }
            }
        }
        return 0;
    }

    private Btn chipAnchor() {
        return chipsTrack != null && chipsTrack.btn != null ? chipsTrack.btn : bSeat;
    }

    // chips mirror to the right when the anchor sits on the left side
    private float chipX(int chip) {
        Btn btn = chipAnchor();
        // Example: with bSeat at its default 0.745, chip k sits at (0.685 - 0.05k) of the width,
        // so seat 0 is at 0.685 and seat 7 at 0.335.
        if (btn.x >= 0.45f * w) {
            return (0.685f - chip * 0.05f) * w + (btn.x - bSeat.fx * w);
        }
        return btn.x + (bSeat.fx * w - (0.685f - chip * 0.05f) * w);
    }

    private float chipY() {
        Btn btn = chipAnchor();
        // Clamped to 4.5%..95.5% of the height.
        return Math.max(0.045f * h, Math.min(0.955f * h, h * 0.065f + (btn.y - bSeat.fy * h)));
    }

    private int chipAt(float x, float y) {
        // Same 1.3-radius reach as hit() and petalAt.
        float radius = h * 0.045f * 1.3f;
        for (int chip = 0; chip < 8; chip++) {
            if (bit(sw, chip)) {
                float dx = x - chipX(chip);
                float dy = y - chipY();
                if (dx * dx + dy * dy <= radius * radius) {
                    return chip;
                }
            }
        }
        return -1;
    }

    private void placeHud(float x, float y) {
        // Normalised to 0..1; the max guards against a zero size.
        GameActivity.placeHudPointer(x / Math.max(1f, w), y / Math.max(1f, h));
    }

    private void hudPointDown(Track hudTrack) {
        hudTrack.kind = 4;
        this.hudTrack = hudTrack;
        placeHud(hudTrack.x, hudTrack.y);
        // An armed right click applies to this touch only.
        hudRight = rclickArmed;
        rclickArmed = false;
        hudAiming = false;
        hudLong = false;
        hudDownAt = now;
    }

    private void hudPointMove(Track track) {
        if (track != hudTrack) {
            return;
        }
        // Moving 2.5% of the height starts aiming, which also rules out the long press.
        if (!hudAiming && track.travel >= h * 0.025f) {
            hudAiming = true;
        }
        // while aiming, the pointer sits above the finger so it stays visible
        if (hudAiming) {
            placeHud(track.x, Math.max(0f, track.y - h * 0.08f));
        } else {
            placeHud(track.x, track.y);
        }
    }

    private void hudPointUp(Track track) {
        if (track != hudTrack) {
            return;
        }
        hudTrack = null;
        boolean hudLong = this.hudLong;
        // A long press has already right-clicked. Lifting without dragging adds nothing; dragging
        // after it adds a left click.
        if (hudLong && !hudAiming) {
            return;
        }
        // A right click when armed, otherwise a left click, pressed 90 ms after the lift.
        hudClick(!hudLong && hudRight ? 257 : 256, 90L);
    }

    private void hudClick(int hudBtn, long delay) {
        // Only one HUD click is pending at a time; extra ones are dropped.
        if (this.hudBtn != 0) {
            return;
        }
        if (hudBtn == 257) {
            GameActivity.log("[touch] right click on HUD mode " + hudMode);
        }
        this.hudBtn = hudBtn;
        hudPressed = false;
        hudLifted = true;
        hudPressAt = now + delay;
    }

    private void hudPointService() {
        // a still press held long enough becomes a right click
        if (hudTrack != null && !hudLong && !hudAiming && hudBtn == 0 && now - hudDownAt >= 500L) {
            // Example: a finger held still for 500 ms right-clicks at once and rebases its travel,
            // so later motion is measured from here.
            hudLong = true;
            haptic();
            hudClick(257, 0L);
            hudTrack.x0 = hudTrack.x;
            hudTrack.y0 = hudTrack.y;
            hudTrack.travel = 0f;
        }
        if (hudBtn != 0 && !hudPressed && now >= hudPressAt) {
            hudPressed = true;
            // hudRightClick can take the right click itself, and then no key goes out.
            if (hudBtn == 257 && GameActivity.hudRightClick()) {
                hudBtn = 0;
                return;
            }
            // Holding and then releasing through the Key path makes a tap with the usual minimum
            // hold.
            hold(hudBtn, OWN_HUD, 0L);
            if (hudLifted) {
                release(hudBtn, OWN_HUD);
                hudBtn = 0;
            }
        }
    }

    private float stickDeflection(Track track) {
        // Measured in stick radii of 0.15 of the height, so 1 is the ring edge.
        float radius = h * 0.15f;
        float dx = (track.x - track.ax) / radius;
        float dy = (track.y - track.ay) / radius;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void stickDown(Track stick) {
        Track previous = this.stick;
        // The previous stick finger goes inert. The stick keys belong to OWN_STICK, so stickMap
        // below re-derives them from the new finger.
        if (previous != null && previous != stick) {
            previous.kind = 0;
        }
        unlockRun();
        this.stick = stick;
        stick.kind = 2;
        stick.ax = stick.x;
        stick.ay = stick.y;
        sector = -1;
        stickMap();
    }

    private void stickMove(Track track) {
        // The anchor trails the finger at 1.6 radii at most.
        slide(track, h * 0.24000001f);
        if (track == stick) {
            stickMap();
        }
    }

    private void stickUp(Track track) {
        if (track != stick) {
            return;
        }
        int lockKind = lockKind();
        // Lifting in the notch latches the lock, which keeps KW held by OWN_LOCK after the stick's
        // own owner lets go.
        if (lockKind != 0 && settings.forwardLock && inNotch(track)) {
            latch(lockKind);
        }
        stick = null;
        stickMap();
    }

    // the lock notch sits straight above the stick anchor
    private boolean inNotch(Track track) {
        float radius = h * 0.15f;
        float dx = track.x - track.ax;
        float dy = track.y - (track.ay - 1.4f * radius);
        // Example: with h 1000 the notch centre is 210 px above the anchor and accepts 52.5 px
        // around it.
        return dx * dx + dy * dy <= radius * 0.35f * 0.35f * radius;
    }

    private void stickMap() {
            Track st = stick;
            int flavour = stickMode();
            int keep = stickMask;
            int mask = 0;
            if (st != null && !drawerOpen && flavour != 0) {
                float radius = h * 0.15f;
                float dx = (st.x - st.ax) / radius;
                float dy = (st.ay - st.y) / radius;
                float mag = (float) Math.sqrt(dx * dx + dy * dy);
                // atan2(dx, dy) with dy pointing up gives 0 at north and 90 at east, matching
                // SECTOR_KEYS' clockwise order.
                float degrees = (float) Math.toDegrees(Math.atan2(dx, dy));

                if (mag < 0.8f) sprintBlocked = false;

                switch (flavour) {
                    case 1: case 2: case 3:
                        mask = sectorKeys(mag, degrees);
                        if (flavour == 1 && !sprintBlocked && (mask & 1) != 0
                                && fullForward(keep, mag, degrees)) mask |= 16;
                        break;
                    case 4:
                        // Ladder: up and down only, with SHIFT added on a strong pull down past
                        // 0.95.
                        if (axis(keep,  1, dy, 0.25f, 0.20f)) mask |= 1;
                        if (axis(keep,  4, -dy, 0.25f, 0.20f)) mask |= 4;
                        if ((mask & 4) != 0 && axis(keep, 16, -dy, 0.95f, 0.88f)) mask |= 16;
                        break;
                    case 5:
                        // Each axis engages at 0.30 and lets go under 0.24.
                        if (axis(keep,  1, dy, 0.30f, 0.24f)) mask |= 1;
                        if (axis(keep,  4, -dy, 0.30f, 0.24f)) mask |= 4;
                        if (axis(keep,  2, -dx, 0.30f, 0.24f)) mask |= 2;
                        if (axis(keep,  8, dx, 0.30f, 0.24f)) mask |= 8;
                        break;
                    case 6:
                        // Jet forward engages earlier, at 0.22, and full forward adds SHIFT.
                        if (axis(keep,  1, dy, 0.22f, 0.18f)) mask |= 1;
                        if (axis(keep,  4, -dy, 0.30f, 0.24f)) mask |= 4;
                        if (axis(keep,  2, -dx, 0.30f, 0.24f)) mask |= 2;
                        if (axis(keep,  8, dx, 0.30f, 0.24f)) mask |= 8;
                        if ((mask & 1) != 0 && fullForward(keep, mag, degrees)) mask |= 16;
                        break;
                    case 7:
                        // With pedals, the vertical axis belongs to the pedals.
                        if (pedalMode) dy = 0f;

                        // Snap to the dominant axis.
                        if (Math.abs(dx) > Math.abs(dy) * 1.8f) dy = 0f;
                        else if (Math.abs(dy) > Math.abs(dx) * 1.8f) dx = 0f;

                        // Under altitude hold, the vertical axis becomes a climb rate for
                        // heliCollective instead of keys.
                        if (altitudeHold()) {
                            heliClimb = dy;
                        } else if (heliPulse(dy, 0.25f, 0)) {
                            mask = dy > 0 ? 1 : 4;
                        }
                        // The 210 ms phase keeps the yaw pulses out of step with the climb pulses.
                        if (heliPulse(dx, 0.30f, 210)) {
                            mask |= dx > 0 ? 8 : 2;
                        }
                        break;
                    default:
                        break;
                }

                // Pedal mode leaves KW, KS and SHIFT (bits 1, 4 and 16) to the pedals.
                if (pedalMode && (flavour == 5 || flavour == 6)) mask &= ~21;
            } else {
                sector = -1;
                heliClimb = 0f;
            }

            // Pulling back ends a cruise or throttle lock.
            if ((mask & 4) != 0 && (lock == 2 || lock == 3)) unlock();
            // Starting to sprint on foot ends the crouch latch.
            if ((mask & 16) != 0 && (keep & 16) == 0 && sit == FOOT) setCrouchLatch(false);

            setStickKeys(mask, true);
    }

    /** Pulses a key for partial deflection: the further past the threshold, the longer the key stays down. */
    private boolean heliPulse(float value, float threshold, long phase) {
        float magnitude = Math.abs(value);
        if (magnitude < threshold) return false;
        // Example: threshold 0.25 and value 0.55 give a fill of 0.5, so the key is down 210 ms of
        // every 420. From a fill of about 0.81 on, the key stays down.
        float fill = Math.min(1f, (magnitude - threshold) / (0.85f - threshold));
        long period = 420;
        long on = Math.max(minHold() + 20, (long) (period * fill));
        if (fill >= 0.999f || on >= period - 80) return true;
        return (now + phase) % period < on;
    }

    private int sectorKeys(float mag, float degrees) {
        // Center dead zone with hysteresis: leaving a sector needs less travel than entering.
        float threshold = sector >= 0 ? 0.18f : 0.22f;
        // Example: with no sector, 0.20 deflection stays centred; once in a sector, the stick
        // holds it until it drops under 0.18.
        if (mag < threshold) {
            sector = -1;
            return 0;
        }

        // The sector changes only when the angle drifts more than 28.5° from its centre. Sector 1
        // (45°) holds to 73.5°, while a fresh pick would switch at 67.5°.
        if (sector < 0 || Math.abs(angleDiff(degrees, sector * 45f)) > 28.5f) {
            // Rounds, then wraps into 0..7; for example, -170° rounds to -4 and wraps to 4,
            // backward.
            sector = (Math.round(degrees / 45f) % 8 + 8) % 8;
        }
        return SECTOR_KEYS[sector];
    }

    private static boolean fullForward(int keep, float mag, float degrees) {
        // Engaging needs 0.95 within 30° of north; staying needs 0.88 within 36°.
        return (keep & 16) != 0 ? mag >= 0.88f && Math.abs(degrees) <= 36f
                : mag >= 0.95f && Math.abs(degrees) <= 30f;
    }

    private void setStickKeys(int mask, boolean scheduled) {
        // Bits map to KW, KA, KS, KD and SHIFT under OWN_STICK.
        stickKey(51, (mask & 1) != 0, scheduled);
        stickKey(29, (mask & 2) != 0, scheduled);
        stickKey(47, (mask & 4) != 0, scheduled);
        stickKey(32, (mask & 8) != 0, scheduled);
        stickKey(59, (mask & 16) != 0, scheduled);
        stickMask = mask;
    }

    private void stickKey(int vk, boolean down, boolean scheduled) {
        // Scheduled changes release, so a brief push still taps; unscheduled ones drop with no
        // tap.
        if (down) hold(vk, OWN_STICK, 0);
        else if (scheduled) release(vk, OWN_STICK);
        else drop(vk, OWN_STICK);
    }

    private void latch(int which) {
        // RUN also holds SHIFT and ends the crouch latch.
        lock = which;
        hold(51, OWN_LOCK, 0);
        if (which == 1) {
            setCrouchLatch(false);
            hold(59, OWN_LOCK, 0);
        }
        haptic();
    }

    private void unlock() {
        // Drops both lock owners; SHIFT was held only for RUN.
        if (lock == 0) return;
        lock = 0;
        drop(51, OWN_LOCK);
        drop(59, OWN_LOCK);
    }

    private void unlockRun() {
        if (lock == 1) unlock();
    }

    /**
     * The pedal buttons: live only while alive with the pedal layout in mode 2. In seat 13
     * with altitude hold they drive the climb rate instead of keys.
     */
    private void pedals(boolean free) {
        // Pedal keys need play mode with no editor, pedals on, kind 3, pw bit 7, and a live
        // player.
        boolean active = editor == null && mode == MODE_PLAY && pedalMode && kind() == 3
                && bit(pw, 7) && alive();
        boolean fwd = false, back = false, sprint = false;
        for (int i = 0; active && i < tracks.size(); i++) {
            Track t = tracks.valueAt(i);
            if (t.kind != 1 || t.act != 26 || t.stale) continue;
            if (t.key == 51) fwd = true;
            else if (t.key == 47) back = true;
            else if (t.key == 59) sprint = true;
        }

        // Under altitude hold in the helicopter, the pedals set pedalClimb and press no keys.
        boolean colDown = active && sit == HELI && altitudeHold() && !drawerOpen;
        pedalClimb = colDown ? TouchLayout.pedalClimb(fwd, back) : 0f;
        int mask = active && !colDown ? TouchLayout.pedalKeys(
                sit == JET ? 1 : sit == HELI ? 2 : 0, fwd, back, sprint) : 0;
        free = free && active && !colDown;

        // Forward is dropped rather than released while back is held, so no queued forward tap
        // fires.
        pedalKey(51, 1, mask, free && !back);
        pedalKey(47, 4, mask, free);
        pedalKey(59, 16, mask, free);
    }

    private void pedalKey(int vk, int bit, int mask, boolean free) {
        Key k = keys[vk];
        if ((mask & bit) != 0) {
            hold(vk, OWN_PEDAL, 0);
        } else if (free) {
            // Remember a pedal press that has not reached the engine yet.
            if (k != null && (k.owners & OWN_PEDAL) != 0 && !k.sent) pedalWaits |= bit;
            // A pedal press still waiting for its gap is remembered, so a later drop can cancel
            // the tap this release queues.
            release(vk, OWN_PEDAL);
        } else {
            // Cancels the tap that release() queued for a pedal press that never went out.
            if ((pedalWaits & bit) != 0 && k != null) k.queued = false;
            drop(vk, OWN_PEDAL);
        }

        k = keys[vk];
        if (k == null || !k.queued) pedalWaits &= ~bit;
    }

    /** Applies one finger's motion according to the kind of drag it drives. */
    private void drag(Track track) {
        int drag = track.drag;
        if (drag == 1) {
            if (!roseOverlay) {
                // Example: look 100 at density 2.625 gives 0.55 × 2.625 / 2.625 = 0.55 of a unit
                // per pixel; when zoomed, zoomLook scales it further.
                float scale = settings.look * 0.55f / 100f * 2.625f / density;
                if (bit(ww, 2)) scale = scale * settings.zoomLook / 100f;
                look((track.x - track.lx) * scale, (track.y - track.ly) * scale);
            }
        } else if (drag == 2 || drag == 5) {
            slide(track, h * 0.196f);
        } else if (drag == 3) {
            slide(track, h * 0.24f);
        } else if (drag == 4) {
            // Rose motion is buffered until the rose is open, then goes out at once.
            float scale = 1.44375f / density;
            track.bufX += (track.x - track.lx) * scale;
            track.bufY += (track.y - track.ly) * scale;
            if (roseOpen) {
                look(track.bufX, track.bufY);
                track.bufY = 0f;
                track.bufX = 0f;
            }
        }
    }

    /** Drags the anchor along so it never lies further than {@code max} from the finger. */
    private static void slide(Track track, float max) {
        float dx = track.x - track.ax;
        float dy = track.y - track.ay;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d > max) {
            track.ax = track.x - dx * max / d;
            track.ay = track.y - dy * max / d;
        }
    }

    private static void look(float dx, float dy) {
        // Zero deltas send nothing.
        if (dx != 0f || dy != 0f) {
            GameActivity.mouse(0, 2, dx, dy, true);
        }
    }

    private void sticks() {
        // The helicopter stick is re-evaluated every service frame, since heliPulse depends on the
        // time.
        if (sit == HELI && stick != null && !drawerOpen) stickMap();

        heliCollective();

        boolean flick = false;
        boolean dragging = false;
        Track flight = null;
        for (int i = 0; i < tracks.size(); i++) {
            int drag = tracks.valueAt(i).drag;
            if (drag == 5) flick = true;
            if (drag == 3) flight = tracks.valueAt(i);
            if (drag == 2 || drag == 5 || drag == 3) dragging = true;
        }

        boolean tilting = heliTilt();
        boolean pad = padDeflected(padRX, padRY);
        // Over the rose, only the pad still turns the camera.
        if ((pad || dragging || tilting) && (!roseOverlay || pad)) {
            // The first active frame only sets the time base, so the first dt is not the whole
            // time since the last use.
            if (!rateActive) {
                rateActive = true;
                lastStick = now;
                return;
            }
            // dt is capped at 0.1 s, so a stalled frame cannot send a large jump.
            float dt = Math.min(0.1f, Math.max(0f, (now - lastStick) / 1000f));
            lastStick = now;
            float yaw = 0, pitchRate = 0;
            for (int i = 0; i < tracks.size() && !roseOverlay; i++) {
                Track t = tracks.valueAt(i);
                if (t.drag == 2 || t.drag == 5) {
                    float rate = t.drag == 2 ? 33.3f : sit == HELI ? 11.1f : 19.6f;
                    float degPS = rate * fps * settings.turret / 100f;
                    float ox = t.x - t.ax, oy = t.y - t.ay;
                    float d = (float) Math.sqrt(ox * ox + oy * oy);
                    // Dead zone near the anchor, then a mostly quadratic ramp.
                    float deflection = (d - 0.025f * h) / (h * 0.115f);
                    // Example: an offset of 0.07 of the height gives (0.07 - 0.025) / 0.115 ≈
                    // 0.39, and the curve yields 0.15 × 0.39 + 0.85 × 0.15 ≈ 0.19 of the full
                    // rate.
                    float curve = Math.max(0f, Math.min(1f, deflection));
                    if (curve > 0 && d > 0) {
                        float out = (0.15f * curve + 0.85f * curve * curve) * degPS / d;
                        yaw += ox * out;
                        pitchRate += oy * out * settings.turretVertical / 100f;
                    }
                } else if (t.drag == 3 && !flick && !tilting) {
                    // Flight fingers give way to a flick stick or to tilt steering.
                    float degPS = (sit == HELI ? 11.1f : 19.6f) * fps * settings.flight / 100f;
                    float radius = h * 0.16f;
                    float fx = (t.x - t.ax) / radius, fy = (t.y - t.ay) / radius;
                    float len = (float) Math.sqrt(fx * fx + fy * fy);
                    // Deflection beyond the ring counts as full.
                    if (len > 1) { fx /= len; fy /= len; }
                    yaw += flightCurve(fx) * degPS;
                    pitchRate += (settings.invertFlight ? -1f : 1f) * (flightCurve(fy) * degPS)
                            * (sit == HELI ? -1f : 1f);
                }
            }
            if (tilting && !flick && !roseOverlay) {
                float[] tilt = tiltCommand(flight, dt);
                yaw += tilt[0];
                pitchRate += tilt[1];
            } else if (pad) {
                float[] look = padLookRate();
                yaw += look[0];
                pitchRate += look[1];
            }
            // Fractional motion carries over; whole steps go out.
            float wantX = restX + yaw * dt, wantY = restY + pitchRate * dt;
            // Example: 2.7 units this frame sends 2 and keeps 0.7, which the next frame adds to.
            int stepX = (int) wantX, stepY = (int) wantY;
            restX = wantX - stepX; restY = wantY - stepY;
            if (stepX != 0 || stepY != 0) {
                GameActivity.mouse(0, 2, stepX, stepY, true);
            }
            return;
        }
        rateActive = false;
        restY = 0;
        restX = 0;
    }

    /**
     * Whether the phone's attitude steers the helicopter. Leaning past 60 degrees gives up
     * until the phone is back within 15 degrees of level.
     */
    private boolean heliTilt() {
        if (sit != HELI || !settings.heliTilt || !attValid || !bit(pw, 7)) return false;
        if (tiltGaveUp) {
            if (Math.abs(attPitch) < 15 && Math.abs(attRoll) < 15) tiltGaveUp = false;
            return false;
        }
        if (Math.abs(attPitch) > 60 || Math.abs(attRoll) > 60) tiltGaveUp = true;
        else return true;
        return false;
    }

    /**
     * Turns the wanted lean (from the held stick or the pad's right stick) into camera rates:
     * the lean error sets a wanted turn rate, the rate error sets the command.
     */
    private float[] tiltCommand(Track flight, float dt) {
        // heliTiltMax is the lean in degrees at full stick.
        float maxLean = settings.heliTiltMax;

        float wantPitch, wantRoll;
        if (flight != null) {
            float radius = h * 0.16f;
            float dx = (flight.x - flight.ax) / radius, dy = (flight.y - flight.ay) / radius;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len > 1) { dx /= len; dy /= len; }
            wantRoll = tiltCurve(dx) * maxLean;
            wantPitch = tiltCurve(dy) * maxLean * (settings.invertFlight ? -1f : 1f);
        } else if (padDeflected(padRX, padRY)) {
            wantRoll = tiltCurve(padRX) * maxLean;
            wantPitch = tiltCurve(padRY) * maxLean * (settings.invertFlight ? -1f : 1f);
        } else {
            wantPitch = wantRoll = 0;
        }

        float scale = settings.flight / 100f;
        // Example: wanting 10° with 4° measured gives a wanted rate of 12°/s; with 3°/s measured
        // and flight at 100, the command is 9 / 45 = 0.2, within the 0.8 limit.
        float pitchRateWant = clampAbs((wantPitch - attPitch) * 2.0f, 35f);
        float rollRateWant = clampAbs((wantRoll - attRoll) * 2.0f, 35f);
        float pitchCommand = clampAbs((pitchRateWant - attPitchRate) / 45f * scale, 0.8f);
        float rollCommand = clampAbs((rollRateWant - attRollRate) / 45f * scale, 0.8f);

        // Logs at most once per second.
        if (now - heliLogAt >= 1000) {
            heliLogAt = now;
            GameActivity.log(String.format(Locale.ROOT,
                    "[heli] lean %.1f/%.1f want %.1f/%.1f rate %.1f/%.1f input %.2f/%.2f climb %.1f m/s (want %.1f) stick %s",
                    attPitch, attRoll, wantPitch, wantRoll,
                    attPitchRate, attRollRate, pitchCommand,
                    rollCommand, vSpeed, heliClimbWant,
                    flight != null ? "held" : "free"));
        }

        float rate = fps * 11.1f;
        // sticks() adds the roll command to yaw and the negated pitch command to the pitch rate.
        return new float[] { rollCommand * rate, -pitchCommand * rate };
    }

    /** Whether the touch overlay is hidden: always in touch mode 2, after a peripheral was used in mode 1. */
    boolean hidden() {
        return settings.touchMode == TouchSettings.TOUCH_HIDDEN || (settings.touchMode == TouchSettings.TOUCH_AUTO && peripheralAt != 0);
    }

    /** Records the first use of a peripheral in touch mode 1. */
    void peripheralUsed() {
        if (peripheralAt != 0 || settings.touchMode != TouchSettings.TOUCH_AUTO) return;
        peripheralAt = SystemClock.uptimeMillis();
        invalidate();
    }

    private static boolean padDeflected(float x, float y) {
        // 0.12 is PAD_DEAD.
        return Math.abs(x) > 0.12f || Math.abs(y) > 0.12f;
    }

    /** Stick response: dead zone of 0.12, then a blend of linear and cubic. */
    private static float padCurve(float v) {
        float a = Math.abs(v);
        if (a < 0.12f) return 0;
        // Example: 0.56 gives p = 0.5, and 0.15 + 0.0875 ≈ 0.24.
        float p = Math.min(1, (a - 0.12f) / 0.88f);
        return Math.signum(v) * (0.3f * p + 0.7f * p * p * p);
    }

    /** Look rates from the pad's right stick, by seat. */
    private float[] padLookRate() {
        float degPS;
        float vExtra = -1f;
        // Vehicles use the turret rate, jets and helicopters the flight rate with their own
        // vertical sign, and foot the look rate.
        switch (sit) {
            case TANK: case CAR: case GUNNER: case PASSENGER: case BOAT:
                degPS = fps * 33.3f * settings.turret / 100f;
                vExtra = settings.turretVertical / 100f;
                break;
            case JET:
                degPS = fps * 19.6f * settings.flight / 100f;
                vExtra = settings.invertFlight ? -1f : 1f;
                break;
            case HELI:
                degPS = fps * 11.1f * settings.flight / 100f;
                vExtra = settings.invertFlight ? 1f : -1f;
                break;
            default:
                degPS = settings.look * 700f / 100f;
                if (bit(ww, 2)) degPS = degPS * settings.zoomLook / 100f;
                vExtra = 1f;
                break;
        }
        // Over the rose overlay a fixed rate applies.
        if (roseOverlay) {
            degPS = 700f;
            vExtra = 1f;
        }
        return new float[] { padCurve(padRX) * degPS, padCurve(padRY) * degPS * vExtra };
    }

    boolean gamepadMotion(MotionEvent ev) {
        // While editing, the event is claimed and ignored.
        if (editor != null) return true;
        now = SystemClock.uptimeMillis();
        peripheralUsed();

        padLX = ev.getAxisValue(MotionEvent.AXIS_X);
        padLY = ev.getAxisValue(MotionEvent.AXIS_Y);
        // Right stick: Z/RZ, or RX/RY where those stay at rest.
        float rx = ev.getAxisValue(MotionEvent.AXIS_Z);
        float ry = ev.getAxisValue(MotionEvent.AXIS_RZ);
        // A pad that reports its right stick only on RX/RY leaves Z and RZ at exactly 0.
        if (rx == 0f && ry == 0f) {
            rx = ev.getAxisValue(MotionEvent.AXIS_RX);
            ry = ev.getAxisValue(MotionEvent.AXIS_RY);
        }
        padRX = rx;
        padRY = ry;
        // Each trigger uses whichever of its two axes is larger.
        padTrigger(false, Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                ev.getAxisValue(MotionEvent.AXIS_BRAKE)));
        padTrigger(true, Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                ev.getAxisValue(MotionEvent.AXIS_GAS)));
        float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
        padHat(hx < -0.5f, KeyEvent.KEYCODE_DPAD_LEFT);
        padHat(hx > 0.5f, KeyEvent.KEYCODE_DPAD_RIGHT);
        padHat(hy < -0.5f, KeyEvent.KEYCODE_DPAD_UP);
        padHat(hy > 0.5f, KeyEvent.KEYCODE_DPAD_DOWN);
        padLeftStick();

        service();

        invalidate();
        return true;
    }

    /** Turns a hat axis into D-pad button edges. */
    private void padHat(boolean on, int code) {
        // Only edges reach padButton, so a held hat does not repeat.
        if (on == (code == 21 ? padHatL : code == 22 ? padHatR
                : code == 19 ? padHatU : padHatD)) return;
        if (code == 21) padHatL = on; else if (code == 22) padHatR = on;
        else if (code == 19) padHatU = on; else padHatD = on;
        padButton(code, on);
    }

    private void padTrigger(boolean right, float value) {
        boolean was = right ? padRtDown : padLtDown;
        // Hysteresis: a trigger engages past 0.5 and lets go under 0.35.
        boolean down = was ? value > 0.35f : value > 0.5f;
        // Example: rising to 0.45 does nothing; past 0.5 fire holds; it lets go only once back
        // under 0.35.
        if (down == was) return;
        if (right) padRtDown = down;
        else padLtDown = down;
        int vk = right ? 256 : 257;
        if (down) hold(vk, OWN_PAD, 0);
        else release(vk, OWN_PAD);
    }

    boolean gamepadKey(KeyEvent event) {
        if (editor != null) return true; // the editor owns the controls
        int act = event.getAction();
        // Key repeats are swallowed, so a held button stays one press.
        if (act != KeyEvent.ACTION_DOWN && act != KeyEvent.ACTION_UP) return true;
        if (act == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) return true;
        now = SystemClock.uptimeMillis();
        peripheralUsed();
        padButton(event.getKeyCode(), act == KeyEvent.ACTION_DOWN);
        service();
        invalidate();
        return true;
    }

    private void padButton(int code, boolean down) {
        if (!down) {
            // The UP releases whatever the DOWN stored, even if padKeyFor would now give something
            // else.
            int vk = padHeld.get(code, 0);
            padHeld.delete(code);
            if (vk > 0) release(vk, OWN_PAD);
            return;
        }
        int vk = padKeyFor(code);
        if (vk == -1) {
            // The wheel event is sent on DOWN only; nothing is held.
            GameActivity.mouse(0, 8, 0f, -1f, false);
        } else if (vk == -2) {
            padSprint = !padSprint;
            padLeftStick();
        } else if (vk > 0) {
            padHeld.put(code, vk);
            hold(vk, OWN_PAD, 0);
        }
    }

    // A positive result is a key to hold; -1 sends a mouse event, -2 toggles sprint.
    private int padKeyFor(int code) {
        boolean game = mode == MODE_PLAY;
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_A: return game ? 62 : 256;
            case KeyEvent.KEYCODE_BUTTON_B: return game ? 113 : 111;
            case KeyEvent.KEYCODE_BUTTON_X: return game ? 46 : 66;
            case KeyEvent.KEYCODE_BUTTON_Y: return game ? 33 : 257;
            case KeyEvent.KEYCODE_DPAD_UP: return game ? 54 : 19;
            case KeyEvent.KEYCODE_DPAD_DOWN: return game ? 35 : 20;
            case KeyEvent.KEYCODE_DPAD_LEFT: return game ? 48 : 21;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return game ? 41 : 22;
            case KeyEvent.KEYCODE_BUTTON_L1: return game ? 45 : 0;
            case KeyEvent.KEYCODE_BUTTON_R1: return game ? (sit == FOOT ? -1 : 34) : 0;
            case KeyEvent.KEYCODE_BUTTON_L2: return 257;
            case KeyEvent.KEYCODE_BUTTON_R2: return 256;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return game ? -2 : 0;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return game ? 31 : 0;
            case KeyEvent.KEYCODE_BUTTON_START: return 111;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 61;
        }
        return 0;
    }

    private void padLeftStick() {
        padClimb = 0f;
        int bits = 0;
        // Outside play, or with the drawer open, every pad WASD key is released.
        if (mode == MODE_PLAY && !drawerOpen) {
            // A held direction lets go a little nearer the centre than it engages.
            float minY = (padWasd & 0x01) != 0 ? -0.3f : -0.4f;
            // Example: KW engages when Y passes -0.4 (up is negative on the Y axis) and releases
            // only above -0.3.
            float minX = (padWasd & 0x02) != 0 ? -0.3f : -0.4f;
            float maxY = (padWasd & 0x04) != 0 ? 0.3f : 0.4f;
            float maxX = (padWasd & 0x08) != 0 ? 0.3f : 0.4f;
            if (sit == HELI && altitudeHold()) {
                // Altitude hold: the stick's Y sets the climb, X still strafes.
                padClimb = -padLY;
                // Pushing up gives a positive climb, and X still strafes past 0.4.
                bits |= Math.abs(padLX) > 0.4f ? (padLX > 0f ? 8 : 2) : 0;
            } else {
                bits |= padLY < minY ? 1 : 0;
                bits |= padLY > maxY ? 4 : 0;
                bits |= padLX < minX ? 2 : 0;
                bits |= padLX > maxX ? 8 : 0;
                // Sprint only exists ahead; it falls away with the push.
                if ((bits & 0x01) != 0 && padSprint && sit == FOOT)
                    bits |= 0x10;
            }
        }
        // The sprint toggle ends when the push does.
        if ((bits & 0xf) == 0) padSprint = false;
        int[] bitTab = {0x01, 0x02, 0x04, 0x08, 0x10};
        int[] keyTab = {51, 29, 47, 32, 59};
        // Only changes are sent, by comparing the wanted bits with padWasd.
        for (int i = 0; i < 5; i++) {
            boolean want = (bits & bitTab[i]) != 0;
            boolean have = (padWasd & bitTab[i]) != 0;
            if (want && !have) hold(keyTab[i], OWN_PAD, 0);
            else if (!want && have) release(keyTab[i], OWN_PAD);
        }
        padWasd = bits;
    }

    private void padPointer() {
        // Whichever stick is deflected further wins; right stick does ties.
        float rx = Math.abs(padRX) > Math.abs(padLX) ? padRX : padLX;
        float ry = Math.abs(padRY) > Math.abs(padLY) ? padRY : padLY;
        if (!padDeflected(rx, ry)) {
            padPointerAt = 0;
            return;
        }
        // The first deflected frame moves nothing and only starts the time base.
        float dt = padPointerAt == 0 ? 0f : Math.min(0.1f, (now - padPointerAt) / 1000f);
        padPointerAt = now;
        // Full deflection moves 0.9 of the height per second, with dt capped at 0.1 s.
        float yawPx = padCurve(rx) * 0.9f * h * dt;
        float pitchPx = padCurve(ry) * 0.9f * h * dt;
        if (mode == MODE_MENU) {
            // The menu cursor starts at the centre, is clamped to the view and is sent as an
            // absolute position.
            if (padCurX < 0) {
                padCurX = w / 2;
                padCurY = h / 2;
            }
            padCurX = Math.max(0, Math.min(w - 1, padCurX + yawPx));
            padCurY = Math.max(0, Math.min(h - 1, padCurY + pitchPx));
            GameActivity.mouse(0, 2, padCurX, padCurY, false);
        } else if (yawPx != 0 || pitchPx != 0) {
            GameActivity.mouse(0, 2, yawPx, pitchPx, true);
        }
    }

    private boolean altitudeHold() {
        // Altitude hold needs a valid height and active tilt steering.
        return heightValid && heliTilt();
    }

    private void heliCollective() {
        if (editor == null && altitudeHold() && mode == MODE_PLAY && !drawerOpen) {
            altHeld = true;
            // With pedals, a pedal climb takes priority over the pad; without pedals, a held stick
            // decides.
            float rawClimb = pedalMode ? (pedalClimb != 0f ? pedalClimb : padClimb)
                    : stick != null ? heliClimb : padClimb;
            // Deadband, then a linear ramp to full climb.
            float climb = 0f;
            // Example: 0.55 gives (0.55 - 0.25) / 0.6 = 0.5, a target of 4 m/s. With vSpeed at 1,
            // the duty (4 - 1) / 2 = 1.5 clamps to 1, and KW stays down.
            if (!(Math.abs(rawClimb) < 0.25f))
                climb = Math.signum(rawClimb) * Math.min(1f,
                        (Math.abs(rawClimb) - 0.25f) / 0.6f);
            float target = climb * 8f;
            heliClimbWant = target;
            // Proportional on the measured vertical speed.
            float climbDuty = clampAbs((target - vSpeed) / 2f, 1f);
            // Between -0.08 and 0.08 both keys stay up.
            boolean up = climbDuty > 0.08f && duty(climbDuty, 0);
            boolean down = climbDuty < -0.08f && duty(-climbDuty, 0);
            if (up) hold(51, OWN_ALT, 0); else release(51, OWN_ALT);
            if (down) hold(47, OWN_ALT, 0); else release(47, OWN_ALT);
        } else if (altHeld) {
            // Drop, not release, so no trailing taps follow altitude hold.
            drop(51, OWN_ALT);
            drop(47, OWN_ALT);
            altHeld = false;
        }
    }

    // Pulse-width keying on a 420ms period: true while the key should be down.
    private boolean duty(float mag, long offset) {
        // Example: 0.5 holds 210 ms of every 420. From 340 ms on, a duty of about 0.81, the key
        // stays down.
        long on = Math.max(minHold() + 20, (long) (420f * mag));
        return mag >= 0.85f || on >= 340 || (now + offset) % 420 < on;
    }

    private static float tiltCurve(float tilt) {
        float mag = Math.abs(tilt);
        // Dead zone of 0.06, then 40% linear and 60% quadratic; full tilt returns 1.
        if (mag < 0.06f) return 0f;
        mag = (mag - 0.06f) / 0.94f;
        return Math.signum(tilt) * (0.4f * mag + 0.6f * mag * mag);
    }

    private static float clampAbs(float v, float max) {
        return Math.max(-max, Math.min(max, v));
    }

    private static float flightCurve(float value) {
        float a = Math.abs(value);
        // Example: 0.54 gives a = 0.5, and 0.125 + 0.1875 ≈ 0.31.
        if (a < 0.08f) return 0f;
        a = (a - 0.08f) / 0.92f;
        return Math.signum(value) * (0.25f * a + 0.75f * a * a);
    }

    private void service() {
        // Timers run first, then aim, pedals and sticks, then the pad, and pumpAll last, so every
        // request made in this pass reaches the game.
        holdTimers();
        hudPointService();
        roseService();
        if (keyboardAt != 0 && now >= keyboardAt) {
            keyboardAt = 0;
            keyboard();
        }
        if (secondTickAt != 0 && now >= secondTickAt) {
            secondTickAt = 0;
            haptic();
        }
        if (mode == MODE_PLAY) {
            aimReconcile();
            pedals(true);
            sticks();
        } else {
            // Outside play, the pad moves a pointer instead.
            padPointer();
        }
        if (padLX != 0 || padLY != 0 || padWasd != 0)
            padLeftStick();
        pumpAll();
        // Keep polling only while something still needs it.
        boolean busy = tracks.size() > 0 || keysBusy() || hudBtn != 0
                || roseWaitKey != 0 || keyboardAt != 0 || secondTickAt != 0
                || aimWish != zoomed || sit == HELI && mode == MODE_PLAY && heliTilt() || altHeld
                || padDeflected(padRX, padRY) || padDeflected(padLX, padLY);
        // Only one serviceRun is in flight at a time; it reruns service on the next animation
        // frame until nothing needs polling.
        if (busy && !serviceQueued) {
            serviceQueued = true;
            postOnAnimation(serviceRun);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus drops every held key.
        if (!hasFocus) {
            now = SystemClock.uptimeMillis();
            releaseAll(true);
            layout();
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback and clearing the flag lets a re-attached view post again.
        removeCallbacks(serviceRun);
        serviceQueued = false;
        super.onDetachedFromWindow();
    }

    private void haptic() {
        if (settings.haptics) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // One tick now and a second one 100ms later from service().
    private void doubleTick() {
        // secondTickAt keeps service() running until the second tick.
        haptic();
        secondTickAt = now + 100;
    }

    private void buzz() {
        if (settings.haptics) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    boolean editing() {
        return editor != null;
    }

    void editorBack() {
        LayoutEditor editor = this.editor;
        if (editor != null) editor.back();
    }

    // A back DOWN claimed while editing leaves a flag so the matching UP is claimed too.
    boolean editorBackKey(int action) {
        // Only a DOWN while editing starts a claim. The UP that ends it is claimed even if the
        // editor closed meanwhile, and it runs editorBack.
        if (!backToEditor && (editor == null || action != KeyEvent.ACTION_DOWN))
            return false;
        if (action == KeyEvent.ACTION_DOWN) backToEditor = true;
        else if (action == KeyEvent.ACTION_UP) {
            backToEditor = false;
            editorBack();
        }
        return true;
    }

    void startEditor() {
        if (editor != null) return;
        if (w <= 0 || h <= 0) return;
        now = SystemClock.uptimeMillis();
        // Sends every key up now, so nothing stays held while editing.
        releaseAll(true);
        lastFirePress = 0;
        padClimb = 0f;
        padRY = 0; padRX = 0; padLY = 0; padLX = 0;
        tipText = null;
        // The editor opens on the live scene's context.
        int contextCode = liveContextCode();
        try {
            editor = new LayoutEditor(this, TouchLayout.load(layoutFile), contextCode);
        } catch (RuntimeException e) {
            // A bug in the editor must not take the overlay with it.
            editor = null;
            GameActivity.log("[touch] layout editor error: " + LayoutEditor.describe(e));
            for (Btn b : all) { b.act = 0; b.seen = 0; } // let poll bring them back
            poll();
            return;
        }
        GameActivity.log("[touch] layout editor opened in " + TouchLayout.contextKey(contextCode));
        service();
        invalidate();
    }

    // Called by the editor on exit: a non-null layout is saved first, null
    // discards the session's edits.
    boolean stopEditor(TouchLayout saved) {
        if (editor == null) return true;
        if (saved != null) {
            try {
                // A failed save keeps the editor open and shows the error.
                saved.save(layoutFile);
            } catch (IOException e) {
                // Keep editing; the note stays on the canvas.
                GameActivity.log("[touch] layout save failed: " + e.getMessage());
                editor.say("SAVE FAILED: " + e.getMessage());
                return false;
            }
            model = saved;
            GameActivity.log("[touch] layout saved: " + model.summary());
        } else {
            GameActivity.log("[touch] layout editor closed without saving");
        }
        editor = null;
        now = SystemClock.uptimeMillis();
        // Fingers and keys reset before the customisations and roles are rebuilt.
        releaseAll(false);
        buildCustom();
        for (Btn b : all) { b.act = 0; b.seen = 0; }
        // The chain is reapplied only if one was built before.
        if (chain != null) applyLayout();
        poll(); // re-arm immediately
        return true;
    }

    void editorNote(String note) {
        tipText = note;
        tipUntil = SystemClock.uptimeMillis() + 2500;
    }

    // The live HUD scene as a layout context code.
    int liveContextCode() {
        // Unlike poll(), this does not count the scoreboard latch as HUD.
        boolean suspended = inGame && hudMode > 0 && !isRose(hudMode);
        int liveMode = !inGame ? MODE_MENU : suspended ? MODE_HUD : MODE_PLAY;
        return TouchLayout.contextCode(liveMode, hudMode,
                liveMode == MODE_PLAY ? situation() : 0, pw, cw);
    }

    int liveRoleBits() {
        // cw bits 11-13: commander, squad leader, in a squad.
        return cw & 0x3800;
    }

    // Visibility for the editor's preview, computed over a sample context.
    // The live state is saved and put back afterwards.
    TouchLayout.Preview preview(TouchLayout.Sample s, boolean drivable) {
        // Every field logicalLayout reads is saved and put back in finally, even if it throws.
        // Button roles keep the sample's values, and stopEditor clears them before polling.
        int keepPage = pw, keepWeapon = ww, keepChip = sw,
                keepCell = cw, keepMap = controlMap;
        int keepHud = hudMode, keepMode = mode, keepSit = sit, keepLock = lock;
        boolean keepQuestion = questionShown, keepDrawer = drawerOpen,
                keepRose = roseOverlay, keepPedal = pedalMode;
        try {
            pw = s.pw;
            ww = s.ww;
            sw = s.sw;
            cw = s.cw;
            controlMap = s.map;
            hudMode = s.hud;
            mode = s.mode;
            sit = mode == MODE_PLAY ? situation() : 0;
            pedalMode = drivable && TouchLayout.drivable(sit);
            roseOverlay = false;
            drawerOpen = false;
            // The sample shows YES and NO in play, and a lock TAG where the stick can lock.
            questionShown = mode == MODE_PLAY;
            lock = settings.forwardLock ? lockKind() : 0;
            for (Btn b : all) { b.act = 0; b.seen = 0; }
            logicalLayout();
            int optional = 0;
            // Counts the 40 base buttons that have an id; hZoomOut is left out.
            for (Btn b : base) if (b.id != null) optional++;
            TouchLayout.Preview out = new TouchLayout.Preview();
            out.ids = new String[optional];
            out.fx = new float[optional];
            out.fy = new float[optional];
            out.shown = new boolean[optional];
            out.labels = new String[optional];
            out.fr = new float[optional];
            int i = 0;
            for (Btn b : base) {
                if (b.id == null) continue;
                out.ids[i] = b.id;
                out.fx[i] = b.fx;
                out.fy[i] = b.fy;
                out.shown[i] = b.act != 0;
                out.labels[i] = b.label;
                out.fr[i] = b.fr;
                i++;
            }
            for (int c = 1; c < out.cellShown.length; c++) {
                out.cellShown[c] = cellShown(c);
                out.cellLabels[c] = cellLabel(c);
            }
            out.sit = sit;
            out.stick = stickMode() != 0;
            return out;
        } finally {
            pw = keepPage;
            ww = keepWeapon;
            sw = keepChip;
            cw = keepCell;
            controlMap = keepMap;
            hudMode = keepHud;
            mode = keepMode;
            sit = keepSit;
            lock = keepLock;
            questionShown = keepQuestion;
            drawerOpen = keepDrawer;
            roseOverlay = keepRose;
            pedalMode = keepPedal;
        }
    }

    // The fraction -> pixel radius the layout uses, exposed so the
    // editor's preview scales exactly like the live screen.
    float previewRadius(float fraction, int size) {
        float r = fraction * h * scale;
        // Example: fr 0.10, h 1080 and scale 1 give 108 px; size 150 makes 162, clamped to 27..270
        // px.
        if (size != 100) r = Math.max(0.025f * h, Math.min(h * 0.25f, r * (size / 100f)));
        return r;
    }

    float buttonScale() { return scale; }

    void editorHaptic() {
        haptic();
    }

    private int alpha(int base) {
        return alphaAt(base, settings.opacity);
    }

    private static int alphaAt(int base, int opacity) {
        // Example: base 160 at opacity 50 gives 80; results are clamped to 0..255.
        return Math.max(0, Math.min(255, base * opacity / 100));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LayoutEditor ed = editor;
        if (ed != null) {
            ed.draw(canvas);
            return;
        }
        // Hidden mode, or auto mode after a peripheral, draws nothing; in auto mode the next
        // touch-down shows the overlay again.
        if (hidden()) return;
        long now = SystemClock.uptimeMillis();
        // Reset here and set again by any helper that animates, so a new frame is requested only
        // while something still animates.
        animating = false;
        if (mode == MODE_PLAY) {
            drawGhost(canvas, now);
            drawSticks(canvas);
        }
        // Buttons with no role, or turned off, are not drawn.
        for (Btn b : all) if (b.act != 0 && !b.off) drawButton(canvas, b, now);
        if (mode == MODE_PLAY) {
            if (drawerOpen) drawDrawer(canvas);
            else {
                if (fanTrack != null) drawFan(canvas);
                if (chipsTrack != null) drawChips(canvas);
            }
            if (tipText != null && now < tipUntil) drawTip(canvas);
        }
        if (animating) postInvalidateOnAnimation();
    }

    private static boolean bit(int word, int index) {
        return ((word >>> index) & 1) != 0;
    }

    private void drawButton(Canvas canvas, Btn b, long now) {
        boolean on;
        boolean dim = false;
        // Spinning arc while the wished aim state and the reported zoom disagree.
        boolean spinning = false;
        // Progress ring of the EXIT hold. Negative hides it.
        float exitFraction = -1f;
        // Pulsing outer ring.
        boolean warn = false;
        switch (b.act) {
            // CHUTE is lit while armed and dimmed while pw bit 6 says the chute cannot open.
            case 5: on = chuteState != 0 || b.fingers > 0; dim = !bit(pw, 6); break;
            // AIM lights with the reported zoom and spins while a wish is pending.
            case 6: on = zoomed; spinning = aimWish != zoomed; break;
            case 11: on = bit(ww, 4) || b.fingers > 0; warn = lowAmmo(); break;
            case 12: on = pose() == 1 || pose() == 2; break;
            case 13: on = crouchLatch || b.fingers > 0; break;
            case 15: exitFraction = exitProgress(b); on = b.fingers > 0; break;
            case 19: on = b.fingers > 0 || roseWaitKey == b.key; break;
            case 21: on = true; break;
            case 22: on = drawerOpen; break;
            case 23: on = rclickArmed; break;
            case 27: on = b.fingers > 0 || (b.key == 5 && scoreLatched); break;
            default: on = b.fingers > 0; break;
        }
        // A copy checks against the button it was made from.
        Btn lead = b.src != null ? b.src : b;
        // YES and NO pulse while a question is open.
        if (lead == hYes || lead == hNo) { if (bit(cw, 10)) warn = true; }
        int opacity = dim ? 45 : 100;
        fill.setColor(on ? Color.argb(alpha(140 * opacity / 100), 200, 160, 64)
                              : Color.argb(alpha(70 * opacity / 100), 20, 20, 20));
        canvas.drawCircle(b.x, b.y, b.r, fill);
        ring.setColor(Color.argb(alpha(160 * opacity / 100), 200, 160, 64));
        canvas.drawCircle(b.x, b.y, b.r, ring);

        if (warn) {
            // Outer ring expanding and fading, period 900ms.
            float phase = (now % 900) / 900f;
            // Example: 450 ms into the period, the ring is 1.125 radii wide at half of 200 alpha.
            ring.setColor(Color.argb(alpha((int) ((1f - phase) * 200)), 255, 210, 100));
            canvas.drawCircle(b.x, b.y, b.r * (1.0f + 0.25f * phase), ring);
            animating = true;
        }
        if (spinning) {
            rect.set(b.x - b.r * 1.12f, b.y - b.r * 1.12f,
                    b.x + b.r * 1.12f, b.y + b.r * 1.12f);
            ring.setColor(Color.argb(alpha(220), 255, 210, 100));
            // One revolution per second: 0.36° per ms.
            canvas.drawArc(rect, (now % 1000) * 0.36f, 90f, false, ring);
            animating = true;
        }
        if (exitFraction >= 0f) {
            // Arc filling clockwise from the top as the hold goes on.
            rect.set(b.x - b.r * 1.15f, b.y - b.r * 1.15f,
                    b.x + b.r * 1.15f, b.y + b.r * 1.15f);
            ring.setColor(Color.argb(alpha(230), 255, 210, 100));
            canvas.drawArc(rect, -90f, exitFraction * 360f, false, ring);
            animating = true;
        }
        drawLabel(canvas, (b.act == 23 && rclickArmed) ? "TAP MAP" : b.label, b.x, b.y, b.r, opacity);
        if (b.act == 22 && scoreLatched) {
            // Corner dot while the scoreboard latch is set.
            fill.setColor(Color.argb(alpha(230), 255, 210, 100));
            canvas.drawCircle(b.x + b.r * 0.7f, b.y - b.r * 0.7f, b.r * 0.18f, fill);
        }
    }

    // Draws a button at the given position, at no less than full opacity.
    void drawPreviewButton(Canvas c, float x, float y, float r, String label, int opacity) {
        // The preview never drops below full opacity, even when the setting is lower.
        int max = Math.max(100, settings.opacity);
        fill.setColor(Color.argb(alphaAt(opacity * 70 / 100, max), 20, 20, 20));
        c.drawCircle(x, y, r, fill);
        ring.setColor(Color.argb(alphaAt(opacity * 160 / 100, max), 200, 160, 64));
        c.drawCircle(x, y, r, ring);
        labelText(c, label, x, y, r, alphaAt(opacity * 230 / 100, max));
    }

    /**
     * True when the magazine is empty, or, with bit 6 of {@code ww} set, down to a quarter of the
     * slot's reference. 255 means no value and never warns.
     */
    private boolean lowAmmo() {
        int left = rounds();
        // 255 means no count, so there is no warning.
        if (left == 0xFF) return false;
        if (left == 0) return true;
        if (!bit(ww, 6)) return false;
        return left * 4 <= maxRounds[slot()];      // low = 25% of capacity left
    }

    /** Fraction of the EXIT button's hold done, 0..1, or -1 when it is not held. */
    private float exitProgress(Btn b) {
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.valueAt(i);
            if (t.btn != b || t.kind != 1 || t.act != 15 || t.stale) continue;
            if (t.done) return 1f;
            // Example: a 600 ms hold that is 300 ms in returns 0.5; the max guards against a zero
            // window.
            long window = Math.max(1, t.holdUntil - t.t0);
            return Math.max(0f, Math.min(1f, (float) (now - t.t0) / window));
        }
        return -1f;
    }

    private void drawLabel(Canvas canvas, String label, float cx, float cy, float radius, int opacity) {
        labelText(canvas, label, cx, cy, radius, alpha(230 * opacity / 100));
    }

    private void labelText(Canvas canvas, String label, float cx, float cy, float radius, int a) {
        // Example: radius 60 px and h 1080 give min(36.7, 33) = 33 px; a label wider than 102 px
        // shrinks to fit.
        float size = Math.min(h * 0.034f, radius * 0.55f);
        text.setTextSize(size);
        float width = text.measureText(label);
        if (width > radius * 1.7f) {
            size *= radius * 1.7f / width;
            text.setTextSize(size);
        }
        text.setColor(Color.argb(a, 255, 230, 160));
        canvas.drawText(label, cx, cy + size * 0.35f, text);
    }

    private void drawSmall(Canvas canvas, String label, float cx, float cy, float maxWidth, int a) {
        // Small text starts at 2.6% of the height and shrinks to maxWidth.
        float size = h * 0.026f;
        text.setTextSize(size);
        float width = text.measureText(label);
        if (width > maxWidth) {
            size *= maxWidth / width;
            text.setTextSize(size);
        }
        text.setColor(Color.argb(alpha(a), 255, 230, 160));
        canvas.drawText(label, cx, cy + size * 0.35f, text);
    }

    private void drawSticks(Canvas canvas) {
        Track move = stick;
        // The stick ring is drawn at the anchor, with the knob clamped to its edge.
        if (move != null && stickMode() != 0 && !drawerOpen) {
            float r = h * 0.15f;
            fill.setColor(Color.argb(alpha(50), 20, 20, 20));
            canvas.drawCircle(move.ax, move.ay, r, fill);
            ring.setColor(Color.argb(alpha(160), 200, 160, 64));
            canvas.drawCircle(move.ax, move.ay, r, ring);
            // The lock ring sits where inNotch() tests.
            if (lockKind() != 0 && settings.forwardLock) {
                // Small circle above the base marking the forward lock.
                ring.setColor(Color.argb(alpha(110), 200, 160, 64));
                canvas.drawCircle(move.ax, move.ay - r * 1.4f, r * 0.35f, ring);
            }
            knob(canvas, move, r, 200, 160, 64);
        }
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.valueAt(i);
            // While the rose is open only drag kind 4 is drawn.
            if (roseOverlay && t.drag != 4) continue;
            if (t.drag == 2 || t.drag == 5) {
                float r = h * 0.14f;
                fill.setColor(Color.argb(alpha(40), 20, 20, 20));
                canvas.drawCircle(t.ax, t.ay, r, fill);
                ring.setColor(Color.argb(alpha(170), 230, 170, 40));
                canvas.drawCircle(t.ax, t.ay, r, ring);
                knob(canvas, t, r, 230, 170, 40);
                if (sit == CAR && t.kind == 3) {
                    // In a car, a LOOK caption marks the rate zone.
                    drawSmall(canvas, "LOOK", t.ax, t.ay - r - h * 0.03f, r, 160);
                }
            } else if (t.drag == 3) {
                float r = h * 0.16f;
                fill.setColor(Color.argb(alpha(40), 20, 20, 20));
                canvas.drawCircle(t.ax, t.ay, r, fill);
                ring.setColor(Color.argb(alpha(160), 120, 200, 255));
                canvas.drawCircle(t.ax, t.ay, r, ring);
                knob(canvas, t, r, 120, 200, 255);
            } else if (t.drag == 4) {
                // Eight spokes around the point where the finger went down.
                ring.setColor(Color.argb(alpha(90), 255, 230, 160));
                float inner = h * 0.02f, outer = h * 0.07f;
                for (int k = 0; k < 8; k++) {
                    double a = k * Math.PI / 4;
                    float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                    canvas.drawLine(t.x0 + ca * inner, t.y0 + sa * inner,
                            t.x0 + ca * outer, t.y0 + sa * outer, ring);
                }
            }
        }
    }

    private void knob(Canvas canvas, Track t, float radius, int r, int g, int b) {
        float dx = t.x - t.ax, dy = t.y - t.ay, d = (float) Math.sqrt(dx * dx + dy * dy);
        // The knob stays on the ring even when the finger is beyond it.
        if (d > radius) { dx = dx * radius / d; dy = dy * radius / d; }
        fill.setColor(Color.argb(alpha(120), r, g, b));
        canvas.drawCircle(t.ax + dx, t.ay + dy, radius * 0.4f, fill);
    }

    /**
     * Faint hint of the move stick, drawn while no stick is held. Stays up in sit states 12 and 13,
     * otherwise only until {@link #ghostUntil}.
     */
    private void drawGhost(Canvas canvas, long now) {
        if (!settings.hints || stick != null || roseOverlay || drawerOpen) return;
        int flavour = stickMode();
        if (flavour == 0) return;
        // Jets and helicopters keep the ghost while no stick is held.
        boolean neverFades = sit == JET || sit == HELI;
        if (!neverFades && now >= ghostUntil) return;
        float x = w * 0.17f, y = h * 0.70f;
        float r = h * 0.15f;
        float gap = h * 0.03f;
        fill.setColor(Color.argb(alpha(25), 20, 20, 20));
        canvas.drawCircle(x, y, r, fill);
        ring.setColor(Color.argb(alpha(70), 200, 160, 64));
        canvas.drawCircle(x, y, r, ring);
        // Hinge dot where the finger goes.
        fill.setColor(Color.argb(alpha(45), 200, 160, 64));
        canvas.drawCircle(x, y, r * 0.4f, fill);
        if (flavour == 6 || flavour == 7) {
            // Axis labels around the ring.
            if (!pedalMode) {
                drawSmall(canvas, flavour == 6 ? "THR+" : "UP", x, y - r - gap, r, 150);
                drawSmall(canvas, flavour == 6 ? "THR-" : "DOWN", x, y + r + gap, r, 150);
            }
            float side = gap * 1.6f;
            drawSmall(canvas, "YAW", x - r - side, y, r, 150);
            drawSmall(canvas, "YAW", x + r + side, y, r, 150);
            return;
        }
        // Flavour 5 reads STEER with pedals and DRIVE without; 3 reads GLIDE, 4 CLIMB, the rest
        // MOVE.
        String main = pedalMode ? "STEER" : "DRIVE";
        if (flavour == 3) main = "GLIDE";
        else if (flavour == 4) main = "CLIMB";
        else if (flavour != 5) main = "MOVE";
        drawSmall(canvas, main, x, y, r * 0.75f, 150);
    }

    private void drawDrawer(Canvas canvas) {
        // The panel rect matches the area down() treats as the drawer.
        rect.set(w * 0.045f, h * 0.185f, w * 0.435f, h * 0.925f);
        fill.setColor(Color.argb(alpha(170), 10, 12, 10));
        canvas.drawRoundRect(rect, h * 0.03f, h * 0.03f, fill);
        float hw = w * 0.033f, hh = h * 0.05f;
        int slot = slot(), seat = seat();
        for (int row = 0; row < CELL_Y.length; row++) {
            for (int col = 0; col < CELL_X.length; col++) {
                int code = cell(col, row);
                if (code == 0) continue;
                float x = CELL_X[col] * w, y = CELL_Y[row] * h;
                boolean on = false, grey = false;
                String label, sub = null;
                if (code > 30 && code <= 38) {
                    int k = code - 30;
                    // The current slot reads MODE, with its slot name below.
                    label = k == slot ? "MODE" : DIGITS[k]; sub = SLOT_NAMES[k]; on = false; grey = false;
                } else if (code >= 40 && code < 48) {
                    int k = code - 40;
                    label = SEAT_LABELS[k]; on = k == seat;
                    grey = !on && bit(sw, 8 + k); // the current seat is never greyed
                } else {
                    // Cell 11 reads "SQUADS" while bit 11 of cw is clear.
                    label = code == 11 && !bit(cw, 11) ? "SQUADS" : CELL_LABELS[code];
                    // SCORE lights while the latch holds TAB.
                    on = code == 5 && scoreLatched;
                }
                int opacity = grey ? 45 : 100;
                rect.set(x - hw, y - hh, x + hw, y + hh);
                fill.setColor(on ? Color.argb(alpha(150 * opacity / 100), 200, 160, 64)
                                      : Color.argb(alpha(90 * opacity / 100), 30, 30, 30));
                canvas.drawRoundRect(rect, hh, hh, fill);
                ring.setColor(Color.argb(alpha(150 * opacity / 100), 200, 160, 64));
                canvas.drawRoundRect(rect, hh, hh, ring);
                if (sub == null) {
                    drawSmall(canvas, label, x, y, hw * 1.7f, 230 * opacity / 100);
                } else {
                    drawSmall(canvas, label, x, y - h * 0.015f, hw * 1.7f, 230 * opacity / 100);
                    drawSmall(canvas, sub, x, y + h * 0.022f, hw * 1.6f, 160 * opacity / 100);
                }
            }
        }
    }

    private void drawFan(Canvas canvas) {
        Track f = fanTrack;
        int slot = slot();
        float r = h * 0.05f;
        float hit = r * 1.3f;
        for (int k = 1; k <= 8; k++) {
            if (!bit(cw, k)) continue;
            float x = petalX(k), y = petalY(k);
            float dx = f.x - x, dy = f.y - y;
            // A petal lights when the finger is within its 1.3-radius reach, the same test as
            // petalAt.
            boolean lit = dx * dx + dy * dy <= hit * hit;
            fill.setColor(lit ? Color.argb(alpha(160), 200, 160, 64) : Color.argb(alpha(110), 20, 20, 20));
            canvas.drawCircle(x, y, r, fill);
            ring.setColor(Color.argb(alpha(170), 200, 160, 64));
            canvas.drawCircle(x, y, r, ring);
            drawLabel(canvas, k == slot ? "MODE" : DIGITS[k], x, y, r, 100);
            drawSmall(canvas, SLOT_NAMES[k], x, y + r + h * 0.02f, w * 0.06f, 200);
        }
    }

    private void drawChips(Canvas canvas) {
        Track c = chipsTrack;
        int seat = seat();
        float r = h * 0.045f;
        float hit = r * 1.3f;
        float y = chipY();
        for (int k = 0; k < 8; k++) {
            if (!bit(sw, k)) continue;
            float x = chipX(k);
            float dx = c.x - x, dy = c.y - y;
            // Only free seats light; taken seats are greyed, and the current seat gets an extra
            // ring.
            boolean lit = dx * dx + dy * dy <= hit * hit && free(k);
            boolean grey = bit(sw, 8 + k) && k != seat;
            int opacity = grey ? 45 : 100;
            fill.setColor(lit ? Color.argb(alpha(160), 200, 160, 64) : Color.argb(alpha(110 * opacity / 100), 20, 20, 20));
            canvas.drawCircle(x, y, r, fill);
            ring.setColor(Color.argb(alpha(170 * opacity / 100), 200, 160, 64));
            canvas.drawCircle(x, y, r, ring);
            if (k == seat) canvas.drawCircle(x, y, r * 1.18f, ring);
            drawLabel(canvas, DIGITS[k + 1], x, y, r, opacity);
        }
    }

    private void drawTip(Canvas canvas) {
        float size = h * 0.03f;
        float maxWidth = w * 0.5f;
        text.setTextSize(size);
        float width = text.measureText(tipText);
        if (width > maxWidth) {
            size *= maxWidth / width;
            text.setTextSize(size);
            width = maxWidth;
        }
        // Centred near the bottom edge and no wider than half the view.
        float cx = w * 0.5f, cy = h * 0.955f;
        rect.set(cx - width / 2 - h * 0.02f, cy - size,
                cx + width / 2 + h * 0.02f, cy + size * 0.6f);
        fill.setColor(Color.argb(alpha(170), 10, 12, 10));
        canvas.drawRoundRect(rect, size * 0.5f, size * 0.5f, fill);
        text.setColor(Color.argb(alpha(240), 255, 230, 160));
        canvas.drawText(tipText, cx, cy + size * 0.3f, text);
    }

    /** Signed difference a - b in degrees, folded into [-180, 180]. */
    private static float angleDiff(float a, float b) {
        // Example: 350 - 10 = 340 folds to -20.
        float d = a - b;
        while (d > 180) d -= 360;
        while (d < -180) d += 360;
        return d;
    }

    /** Compares px with neg when mask shares a bit with flag, else with pos. */
    private static boolean axis(int mask, int flag, float px, float pos, float neg) {
        // Hysteresis: a flag already held stays on above neg, while an idle flag needs pos.
        return (mask & flag) != 0 ? px > neg : px > pos;
    }

    /** Whether a code belongs to the rose. */
    private static boolean isRose(int code) {
        // HUD modes counted as the commo rose, which stay in play mode with the rose overlay.
        return (code >= 3 && code <= 8) || code == 30 || code == 31;
    }
}
