package io.github.garlanex.openbf2;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FpsPad extends View {

    private final float scale;

    private static final int GRAVE = 68;
    private static final int A_NONE = 0, A_TAP = 1, A_KEYS = 2, A_FIRE = 3, A_LFIRE = 4,
            A_CHUTE = 5, A_AIM = 6, A_RMB = 7, A_LALT = 8,
            A_JUMP = 9, A_LETGO = 10, A_RELOAD = 11, A_CROUCH = 12, A_DUCK = 13,
            A_LOOK = 14, A_EXIT = 15, A_SEAT = 16, A_ENTER = 17, A_ON_LIFT = 18,
            A_ROSE = 19, A_WPN = 20, A_TAG = 21, A_MORE = 22, A_RCLICK = 23,
            A_WHEEL = 24, A_HOLD = 25, A_PEDAL = 26, A_CELL = 27;
    private static final int SM_NONE = 0, SM_MOVE = 1, SM_FREE = 2, SM_GLIDE = 3,
            SM_CLIMB = 4, SM_DRIVE = 5, SM_JET = 6, SM_HELI = 7;
    private static final float TICK_JET = 19.6f, TICK_HELI = 11.1f, TICK_LAND = 33.3f;
    private static final int T_IGNORE = 0, T_BUTTON = 1, T_STICK = 2, T_ZONE = 3,
            T_POINT = 4, T_CELL = 5;
    private static final int D_NONE = 0, D_LOOK = 1, D_AIM = 2, D_FLIGHT = 3, D_ROSE = 4,
            D_CAM = 5;
    private static final int LOCK_NONE = 0, LOCK_RUN = 1, LOCK_CRUISE = 2, LOCK_THR = 3;
    /**
     * This is indexed by the LOCK_ values, so LOCK_NONE maps to an empty label.
     */
    private static final String[] LOCK_LABELS = {"", "RUN", "CRUISE", "THR"};
    /**
     * Each entry ORs the K_ direction bits for one of eight sectors, going round as W, W+D, D,
     * D+S, S, S+A, A, A+W. For example, 9 is K_W | K_D. Reordering the entries breaks that circle.
     */
    private static final int[] SECTOR_KEYS = {1, 9, 8, 12, 4, 6, 2, 3};
    /**
     * Both arrays have nine entries to line up with SLOT_NAMES, and they must stay the same
     * length. Entry 0 is (0,0). Slots 1..3 and 7 share y .354, while slots 4..6 and 8 share y
     * .506.
     */
    private static final float[] PETAL_X = {0f, .164f, .228f, .292f, .164f, .228f, .292f, .356f, .356f};
    private static final float[] PETAL_Y = {0f, .354f, .354f, .354f, .506f, .506f, .506f, .354f, .506f};
    private static final int ROSE_IDLE = 0, ROSE_WAIT = 1, ROSE_CLICK = 2, ROSE_LET_GO = 3;
    private static final String[] SLOT_NAMES = {"", "KNIFE", "PISTOL", "MAIN", "SPECIAL", "ITEM", "TOOL", "7", "8"};
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static final String[] SEAT_LABELS = {"SEAT 1", "SEAT 2", "SEAT 3", "SEAT 4", "SEAT 5", "SEAT 6", "SEAT 7", "SEAT 8"};
    /**
     * These hold the same values as MODE_MENU, MODE_HUD and MODE_PLAY.
     */
    private static final int G_MENU = 0, G_HUD = 1, G_PLAY = 2;
    private int mode = G_MENU;
    private final float density;
    private float w, h;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * Five columns by six rows give 30 grid points, spaced 0.075 across and 0.125 down.
     */
    private static final float CELL_X[] = {0.090f, 0.165f, 0.240f, 0.315f, 0.390f};
    private static final float CELL_Y[] = {0.240f, 0.365f, 0.490f, 0.615f, 0.740f, 0.865f};
    private static final String[] CELL_LABELS = new String[]{"", "MENU", "MAP", "MAP ZM", "3D MAP", "SCORE", "ALL", "TEAM", "SQUAD", "KEYS", "ENTER", "CMDR", "NEW SQD", "SQ ROSE", "YES", "NO", "NEXT", "HORN", "DROP", "RELOAD", "CONSOLE", "RAMP UP", "RAMP DN", "EDIT HUD"};
    /**
     * Codes 1..23 index CELL_LABELS, whose 24 entries must keep this order. CL_SLOT and CL_SEAT
     * start above 23, so they never land on a label index.
     */
    private static final int CL_MENU = 1, CL_MAP = 2, CL_MAP_ZOOM = 3, CL_3D = 4, CL_SCORE = 5,
            CL_ALL = 6, CL_TEAM = 7, CL_SQUAD = 8, CL_KEYS = 9, CL_ENTER = 10, CL_CMDR = 11,
            CL_NEW_SQUAD = 12, CL_SQ_ROSE = 13, CL_YES = 14, CL_NO = 15, CL_NEXT = 16,
            CL_HORN = 17, CL_DROP = 18, CL_RELOAD = 19, CL_CONSOLE = 20, CL_RAMP_UP = 21,
            CL_RAMP_DOWN = 22, CL_EDIT = 23, CL_SLOT = 30, CL_SEAT = 40;
    private final TouchSettings settings;

    private static final float ZONE_X = 0.45f, BAR_Y = 0.20f, AIM_R = 0.140f, AIM_SPAN = 0.115f, AIM_DEAD = 0.025f;
    private static final float FLIGHT_R = 0.16f, STICK_R = 0.15f, TAP_MOVE = 0.025f, LOOK_SPEED = 0.55f;
    private static final float PAD_DEAD = 0.12f, PAD_LOOK = 700f;
    /**
     * These are negative so they cannot clash with a key code, which must be a valid index into
     * keys.
     */
    private static final int PAD_WHEEL = -1, PAD_SPRINT = -2;
    private static final float tiltSignP = -1.0f, tiltSignR = 1.0f;

    private static final long ROSE_SETTLE = 100L;
    private float restX, restY;

    /**
     * The mouse buttons take the two codes just above 0..255. KEY_SLOTS is one past RMB, so keys
     * has 258 entries covering both.
     */
    private static final int LMB = 256, RMB = 257;
    private static final int KEY_SLOTS = 258;
    /**
     * Each key is its own bit, so several combine in one mask. W plus D gives 9, and K_SHIFT at 16
     * stays clear of the four directions.
     */
    private static final int K_W = 1, K_A = 2, K_S = 4, K_D = 8, K_SHIFT = 16;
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
    private static final String[] SIT_NAMES = {"none", "1", "2", "foot", "skydive", "canopy", "ladder", "dead", "tank",
            "car", "gunner", "passenger", "jet", "helicopter", "boat"};
    private static final int E_ENTER = 1, E_EXIT = 2;

    private static final class Btn {
        int act, cell, fingers, key;
        float fr, r, x, y;
        boolean off, tierHide;
        long seen;
        Btn src;
        float size = 1.0f;
        boolean on = true;
        /**
         * This defaults to the shared empty array, so a new button never has null copies.
         */
        Btn[] copies = FpsPad.NO_BTNS;
        String label = "";
        final String id;
        final int group;
        final float fx, fy;
        final boolean linger;
        float px, py;

        /**
         * px and py start at the default fractions fx and fy. The id may be null, as hZoomOut is
         * built without one.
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

    private static final Btn[] NO_BTNS = new Btn[0];

    private static final class Track {
        int id, kind, drag, act;
        Btn btn;
        float x, y, x0, y0, ax, ay, lx, ly, bufX, bufY, travel;
        boolean done, stale, passed, zoomedAtDown, heldBack, mini, fireCut;
        boolean slideAims;
        long t0, owner, holdUntil;
        int key;
    }

    private int lock = LOCK_NONE;

    private int mouseMask;
    private boolean altHeld;
    private boolean crouchLatch, backToEditor, serviceQueued;
    private long eAt;
    private int eCheck, eSeat, eTries;
    private long slotAt, seatAt;
    private int seatTries, seatCheck = -1;
    private static final int TIP_SPOT = 1, TIP_CROUCH = 2, TIP_MAP = 4, TIP_LOCK = 8;
    private String tipText;
    private long tipUntil;
    private boolean wakeHeldBack;

    private static final int MODE_MENU = 0;
    private static final int MODE_HUD = 1;
    private static final int MODE_PLAY = 2;
    private int controlMap;

    /**
     * This array is indexed directly by code, so every code stored here must stay below KEY_SLOTS.
     */
    private final Key[] keys = new Key[KEY_SLOTS];
    private final List<Key> keyList = new ArrayList<>();

    private static final class Key {
        final int code;
        long owners, queuedHold, fresh, tapUntil;
        boolean sent, queued;
        /**
         * upAt starts far in the past, so the time since the last release is already large before
         * the first press.
         */
        long upAt = -100000L, downAt, notBefore;

        Key(int code) {
            this.code = code;
        }

        /**
         * A key is idle only when it is neither sent nor queued and has no owners, tap deadline or
         * fresh bits.
         */
        boolean busy() {
            return sent || queued || owners != 0 || tapUntil != 0 || fresh != 0;
        }
    }

    // Owner bits above the 32 per-touch bits.
    private static final long OWN_STICK = 1L << 32;
    /**
     * Each OWN_ flag is a distinct bit from 32 up, so any number of them can sit in one owners
     * word alongside the per-touch bits.
     */
    private static final long OWN_LOCK = 1L << 33;
    private static final long OWN_CROUCH = 1L << 34;
    private static final long OWN_SCORE = 1L << 35;
    private static final long OWN_ROSE = 1L << 36;
    private static final long OWN_HUD = 1L << 37;
    private static final long OWN_ALT = 1L << 38;
    private static final long OWN_PAD = 1L << 39;
    private static final long OWN_PEDAL = 1L << 40;

    private static final long HUD_LONG_MS = 500L;
    private static final float HUD_AIM_OFFSET = 0.08f;
    private final Btn mEsc = new Btn("m.esc", G_MENU, 0.065f, 0.09f, false),
            mKeys = new Btn("m.keys", G_MENU, 0.935f, 0.09f, false),
            hEsc = new Btn("h.esc", G_HUD, 0.065f, 0.10f, false),
            hYes = new Btn("h.yes", G_HUD, 0.065f, 0.30f, false),
            hNo = new Btn("h.no", G_HUD, 0.065f, 0.44f, false),
            hKeys = new Btn("h.keys", G_HUD, 0.065f, 0.58f, false),
            hEnter = new Btn("h.enter", G_HUD, 0.935f, 0.10f, false),
            hRclick = new Btn("h.rclick", G_HUD, 0.935f, 0.24f, false),
            hZoomIn = new Btn("h.zoom", G_HUD, 0.935f, 0.38f, false),
            hZoomOut = new Btn(null, G_HUD, 0.935f, 0.58f, false),
            hCmdr = new Btn("h.cmdr", G_HUD, 0.935f, 0.52f, false),
            hTalk = new Btn("h.talk", G_HUD, 0.065f, 0.72f, false),
            hUp = new Btn("h.up", G_HUD, 0.885f, 0.66f, false),
            hLeftArrow = new Btn("h.left", G_HUD, 0.835f, 0.76f, false),
            hRightArrow = new Btn("h.right", G_HUD, 0.935f, 0.76f, false);
    private final Btn hDown;
    private final Btn[] base;
    private Btn[] all;
    private final Btn[] menuButtons;
    private final Btn[] hudButtons;
    private final Btn[] playBase;
    private Btn[] playButtons;
    private final Btn[] cluster;
    private final HashMap<String, Btn> byId;
    private int chainSig, tierPedals;
    private String[] chain;
    private Track hudTrack;
    private boolean hudRight, hudLifted, hudLong, hudPressed, hudAiming;
    private int hudBtn;
    private long hudDownAt;
    private long hudPressAt;
    private int hudMode = -1;
    private boolean aimWish;
    private long aimClearMs, aimSince;
    private int aimPresses, aimSlot;
    private final SparseArray<Track> tracks = new SparseArray<>();
    private long secondTickAt;
    private Btn[] extras;

    private float padLX, padLY, padRX, padRY;
    private float padCurX, padCurY;
    private float padClimb;
    private boolean padLtDown, padRtDown, padSprint;
    private boolean padHatU, padHatD, padHatL, padHatR, pedalMode;
    private int padWasd, pedalWaits;
    private long padPointerAt;
    private final SparseIntArray padHeld;

    private int slotTries;
    private int curSlot, slotCheck;
    private int zoomSlot = -1, lastPolledSlot = -1;
    private final int[] maxRounds = new int[16];

    private float heliClimb, heliClimbWant, pedalClimb;
    private long heliLogAt;

    private float attPitch, attPitchRate, attRoll, attRollRate;
    private long attAt;
    private boolean attValid, rateActive, tiltGaveUp;
    private float heightM, vSpeed;
    private long heightAt;
    private boolean heightValid;

    private long skydiveSince, reloadNext, reloadSince, carryAt;
    private int reloadSlot, reloadPresses, prevSlot, carryDrag;
    private Track chipsTrack, fanTrack, stick;
    private float carryDx, carryDy;
    private boolean sprintBlocked, zoomed, reloadReq, wasReloading;
    /**
     * A sector of -1 lies outside the 0..7 index range of SECTOR_KEYS.
     */
    private int stickMask, sector = -1;

    private int chuteState, chutePresses;
    private long chuteArmedAt, chuteCheckAt;

    private long lastStick, peripheralAt, keyboardAt;
    private long lastFirePress, lastPoll, lastSmartRmb, emptySince, ghostUntil, now;
    private long questionSeen;
    private boolean questionShown, rclickArmed, scoreLatched, menuGesture;
    private boolean animating, backstopFired, drawerOpen;
    private int sit, pendingSit, pendingCount;
    private int cw, pw, sw, ww;

    private long fpsT0;
    private int fpsC0;
    private float fps = 30f;
    private boolean roseOpen, roseOverlay;
    private long roseAt, roseFreeSince;
    private float roseBufX, roseBufY;
    private int roseStep, roseWaitKey;

    /**
     * This matches "passenger" at index 11 of SIT_NAMES.
     */
    private static final int PASSENGER = 11;

    private final Btn bMore, bOrders, bCmdr, bTalk, bLeaders;
    private final Btn bFire, bRmb, bJump, bReload, bLow, bCorner, bSeat, bCam, bSpot, bEnter, bUpper, bLeft, bTag, bYes, bNo, bGas, bBrake, bThrUp, bThrDown, bBoost;
    private final List<Rect> exclusion;
    private final File layoutFile;
    private TouchLayout model;
    private LayoutEditor editor;
    private boolean inGame;
    private final Runnable serviceRun;
}
