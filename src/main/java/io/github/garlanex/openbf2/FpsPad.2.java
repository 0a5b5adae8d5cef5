package io.github.garlanex.openbf2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FpsPad extends View {

    /**
     * One shared empty array, so buttons without copies need no allocation.
     */
    private static final Btn[] NO_BTNS = new Btn[0];

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static final class Btn {
        final String id;
        final int group;
        final float fx, fy;     // default position, as fractions of the view
        final boolean linger;
        float px, py;           // current position, as fractions of the view
        float x, y, r, fr;
        float size = 1f;
        int act, cell, fingers, key;
        boolean on = true, off, tierHide;
        long seen;
        Btn src;
        Btn[] copies = NO_BTNS;
        String label = "";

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

    private static final class Key {
        final int code;
        long downAt;
        /**
         * Starts far before any uptime reading, so a key never released counts as released long
         * ago.
         */
        long upAt = -100000L;
        long owners;
        long tapUntil;
        long fresh;
        boolean sent;
        long notBefore;
        boolean queued;
        long queuedHold;
        Key(int code) { this.code = code; }

        // Busy covers queued taps too.
        boolean busy() { return sent || queued || owners != 0 || tapUntil != 0 || fresh != 0; }
    }

    private final File layoutFile;
    private TouchLayout model;
    private LayoutEditor editor;

    private float w, h;
    private final float scale, density;
    private boolean inGame;
    private int hudMode = -1;

    private float fps = 30f;
    private long fpsT0, now;
    private int fpsC0;
    private boolean pedalMode;
    private boolean scoreLatched;
    private float heightM;
    private boolean heightValid;
    private long heightAt;

    private float vSpeed, attPitch, attRoll, attPitchRate, attRollRate;
    private boolean attValid;
    private long attAt;

    // The state words pushed by the game: pw player, ww weapon, sw seats and
    // frame counter, cw carried items and pose.
    private int pw, ww, sw, cw;

    private int sit, pendingSit, pendingCount;

    private int chainSig = -1, tierPedals = -1;

    private final List<Rect> exclusion = new ArrayList<>();

    private final Btn mEsc = new Btn("m.esc", 0, 0.065f, 0.09f, false),
            mKeys = new Btn("m.keys", 0, 0.935f, 0.09f, false);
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
    private final Btn[] base = {mEsc, mKeys, hEsc, hYes, hNo, hKeys, hEnter,
            hRclick, hZoomIn, hZoomOut, hCmdr, hTalk, hUp, hLeftArrow, hRightArrow, hDown,
            bMore, bOrders, bCmdr, bTalk, bLeaders, bFire, bRmb, bJump, bReload, bLow, bCorner,
            bSeat, bCam, bSpot, bEnter, bUpper, bLeft, bTag, bYes, bNo,
            bGas, bBrake, bThrUp, bThrDown, bBoost};

    private Btn[] all = base;

    private final TouchSettings settings;

    private final HashMap<String, Btn> byId = new HashMap<>();
    private final Btn[] menuButtons = {mEsc, mKeys};
    private final Btn[] hudButtons = {hEsc, hYes, hNo, hKeys, hEnter,
            hRclick, hZoomIn, hZoomOut, hCmdr, hTalk, hUp, hLeftArrow, hRightArrow, hDown};

    private final Btn[] playBase = {bMore, bOrders, bCmdr, bTalk, bLeaders,
            bFire, bRmb, bJump, bReload, bLow, bCorner,
            bSeat, bCam, bSpot, bEnter, bUpper, bLeft, bTag, bYes, bNo,
            bGas, bBrake, bThrUp, bThrDown, bBoost};
    private Btn[] playButtons = playBase, extras = NO_BTNS;
    private final Btn[] cluster = {bFire, bRmb, bJump, bReload, bLow, bCorner,
            bSeat, bCam, bSpot, bEnter, bUpper, bLeft, bTag,
            bGas, bBrake, bThrUp, bThrDown, bBoost};

    private final Runnable serviceRun = new Runnable() {
        @Override public void run() {
            // Cleared before service runs so that service can queue the next run; now is refreshed
            // because this runs later than it was posted.
            serviceQueued = false;
            now = SystemClock.uptimeMillis();
            service();
        }
    };

    private float padCurX = -1f, padCurY = -1f;

    private final SparseIntArray padHeld = new SparseIntArray();

    private int controlMap;
    private long lastPoll;
    private boolean serviceQueued;
    private boolean roseOpen;
    private boolean roseOverlay, questionShown;
    private long skydiveSince;

    public FpsPad(Context context) {
        super(context);
        settings = TouchSettings.load(context);
        density = context.getResources().getDisplayMetrics().density;
        // The size setting is a percentage: 100 gives scale 1.0.
        scale = settings.size / 100f;
        layoutFile = new File(context.getFilesDir(), "touch-layout.txt");
        model = TouchLayout.load(layoutFile);
        for (Btn b : base) {
            // Buttons with a null id, such as the zoom-out button, are never put in byId and are
            // skipped by the exclusion strips.
            if (b.id != null) byId.put(b.id, b);
        }
        buildCustom();
        // Nothing is logged when no layout file was read.
        if (!"none".equals(model.note())) {
            GameActivity.log("[touch] layout file: " + model.note() + ", " + model.summary());
        }
        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        setHapticFeedbackEnabled(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        this.w = w;
        this.h = h;
        for (Btn b : all) placeOne(b);
        // At least 2 px; at h 1080 the ring is 4.32 px.
        ring.setStrokeWidth(Math.max(2f, this.h * 0.004f));
        updateExclusion(true);
        now = SystemClock.uptimeMillis();
        // Fingers held across a resize are released, since button positions have just moved.
        releaseAll(false);
        layout();
        if (editor != null) editor.sizeChanged();
        invalidate();
    }

    // Keeps the system back gesture off the edge strips beside the controls,
    // and off the edges wherever a moved button reaches them.
    private void updateExclusion(boolean force) {
        // Gesture exclusion exists only from API 29, and before the first size change w is still
        // zero.
        if (Build.VERSION.SDK_INT < 29 || w <= 0) return;
        // The system caps exclusion height per edge at 200 dp, so each fixed strip is cut to that
        // reach: 550 px at density 2.75.
        float reach = 200f * density;
        int x2 = (int) w;
        List<Rect> next = new ArrayList<>();
        next.add(new Rect(0, (int) (h * 0.500f), (int) (w * 0.06f),
                (int) Math.min(h * 0.987f, h * 0.500f + reach)));
        next.add(new Rect((int) (w * 0.94f), (int) (h * 0.410f), x2,
                (int) Math.min(h * 0.897f, h * 0.410f + reach)));
        for (Btn b : all) {
            if (b.id == null || !b.on || b.tierHide || !customised(b)) continue;
            float cx = b.px * w, cy = b.py * h;
            // At h 1080 with scale and size both 1 the reach is about 182 px either side of the
            // centre.
            float r = h * 0.16899998f * scale * b.size;
            int top = (int) Math.max(0f, cy - r), bot = (int) Math.min(h, cy + r);
            if (cx - r < w * 0.06f)
                next.add(new Rect(0, top, (int) (w * 0.06f), bot));
            if (cx + r > w * 0.94f)
                next.add(new Rect((int) (w * 0.94f), top, x2, bot));
        }
        // Rect equality compares coordinates and list order, so an unchanged set skips the system
        // call unless forced.
        if (!force && next.equals(exclusion)) return;
        exclusion.clear();
        exclusion.addAll(next);
        setSystemGestureExclusionRects(next);
    }

    void setControlMap(int v) { controlMap = v; }
    void setHud(int v) { hudMode = v; }

    // Height in tenths; Integer.MIN_VALUE marks it unknown. The vertical
    // speed is smoothed over samples less than half a second apart.
    void setHeight(int dm) {
        long t = SystemClock.uptimeMillis();
        // An unknown height keeps the last value but marks it invalid.
        if (dm == Integer.MIN_VALUE) { heightValid = false; return; }
        float cur = dm / 10f;
        float dt = (t - heightAt) / 1000f;
        // Samples closer than 10 ms or 500 ms and more apart reset the speed to zero instead of
        // producing a spike; the first sample after an unknown height resets it too.
        if (heightValid && dt > 0.01f && dt < 0.5f) {
            float inst = (cur - heightM) / dt;
            // Each sample moves the speed halfway to the new reading: from 0 towards a steady 4 it
            // reads 2, then 3.
            vSpeed += (inst - vSpeed) * 0.5f;
        } else {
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
        // Pitch is the low 16 bits and roll the high 16, each sign-extended by the short cast, so
        // 0xFF9C0032 gives pitch 5.0 and roll -10.0.
        if (packed == 0x80008000) { attValid = false; return; }
        float p = (short) (packed & 0xFFFF) / 10f;
        float r = (short) (packed >> 16) / 10f;
        float dt = (t - attAt) / 1000f;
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
        this.pw = pw; this.ww = ww; this.sw = sw; this.cw = cw;
    }

    void setPlaying(boolean on) {
        inGame = on;
        poll();
    }

    /**
     * kind is the low 3 bits of pw, the seat bits 16 to 19, the slot bits 24 to 27 of ww, rounds
     * bits 8 to 15 of ww, and pose bits 14 to 15 of cw.
     */
    private int kind() { return pw & 0x7; }
    private int seat() { return (pw >>> 16) & 0xF; }
    private int slot() { return (ww >>> 24) & 0xF; }
    private int rounds() { return (ww >>> 8) & 0xFF; }
    private int pose() { return (cw >>> 14) & 0x3; }

    /**
     * Alive needs bit 3 set and bit 4 clear.
     */
    private boolean alive() { return bit(pw, 3) && !bit(pw, 4); }
    private boolean air() { int c = (pw >>> 24) & 7; return c == 2 || c == 3; }
    /**
     * A seat is free when its bit in the low byte of sw is set, its bit in the next byte is clear,
     * and it is not the player's own seat.
     */
    private boolean free(int s) { return bit(sw, s) && !bit(sw, s + 8)
            && s != seat(); }

    // The next free seat after the current one, wrapping around; -1 if none.
    private int nextFreeSeat() {
        for (int i = 1; i <= 8; i++) {
            // Starts one past the current seat and wraps at 8: from seat 6 it tries 7, 0, 1 and
            // on; the current seat is never free.
            int s = (seat() + i) % 8;
            if (free(s)) return s;
        }
        return -1;
    }

    private int itemsCarried() {
        int n = 0;
        // Bits 1 to 8 of cw only; bit 0 is not counted.
        for (int i = 1; i <= 8; i++) if (bit(cw, i)) n++;
        return n;
    }

    private boolean soldierWeapon() {
        int k = kind();
        return k == 2 || k == 4 || k == 5 || (k == 3 && bit(pw, 8));
    }

    private boolean handGun() {
        return sit == 3 || sit == 5 || sit == 6 || sit == 11;
    }

    // The situation selection lives in TouchLayout.
    private int situation() {
        return TouchLayout.situation(pw, cw, controlMap);
    }

    // Frame rate from the game's frame counter, sampled at least 500 ms apart.
    private void measureFps() {
        int f = (sw >>> 16) & 0xFFFF;
        // The first call only takes a baseline sample.
        if (fpsT0 == 0) { fpsT0 = now; fpsC0 = f; return; }
        long dt = now - fpsT0;
        if (dt < 500) return;
        // The mask keeps the count right across the 16-bit counter wrapping: from 65530 to 20 is
        // 26 frames, which over 500 ms is 52 fps.
        int n = (f - fpsC0) & 0xFFFF;
        // No frames in the window falls back to 30 fps, and any other rate is clamped to 10..60 so
        // the hold and gap timings stay bounded.
        fps = n == 0 ? 30f : Math.max(10f, Math.min(60f, n * 1000f / dt));
        fpsT0 = now; fpsC0 = f;
    }

    // A press lasts at least two frames, and no less than the set minimum.
    private long minHold() {
        // At 30 fps two frames are 67 ms, at 10 fps 200 ms.
        return Math.max(settings.minPress, (long) Math.ceil(2000f / fps));
    }

    // Gaps between injected presses scale with fps.
    private long gapOf(Key k) {
        // At least 70 ms and at least one frame: 100 ms at 10 fps.
        long gap = Math.max(70L, (long) Math.ceil(1000f / fps));
        if (k.code == 51
                && (sit == 3 || (sit == 12 && pedalMode))) {
            gap = Math.max(gap, 220L);
        }
        return gap;
    }

    private long aimQuiet() {
        // At 30 fps 336 ms rises to the 350 ms floor; at 10 fps it is 470 ms.
        return Math.max(350L, (long) (2000f / fps) + 270L);
    }

    private void poll() {
        now = SystemClock.uptimeMillis();
        measureFps();
        // While editing, play logic is skipped but pending keys are still serviced.
        if (editor != null) {
            lastPoll = now;
            editor.livePoll();
            service();
            return;
        }
        // Score pages count only while latched with mode 0, and rose modes never count as a hud
        // page.
        boolean hud = (hudMode > 0 || (hudMode == 0 && scoreLatched)) && !isRose(hudMode);
        // 0 menu, 1 hud page, 2 playing
        int next = !inGame ? 0 : hud ? 1 : 2;
        // Leaving or entering play releases every press and clears sit, so the first playing poll
        // adopts its situation at once.
        if (next != mode) {
            releaseAll(false);
            mode = next;
            sit = 0;
            pendingSit = 0;
        }
        if (mode == 2) {
            weaponPoll();
            checksPoll();
            int situation = situation();
            // A new situation has to be seen on two polls in a row; situation 7
            // switches at once, situation 4 after 400 ms.
            if (sit == 0) {
                changeSituation(situation);
            } else if (situation == sit) {
                pendingSit = 0;
            } else if (situation == 7) {
                changeSituation(situation);
            } else if (situation == 4) {
                // Situation 4 is timed from its first sighting rather than counted, and the timer
                // restarts whenever another situation interrupts it.
                if (pendingSit != 4) {
                    pendingSit = 4;
                    pendingCount = 1;
                    skydiveSince = now;
                } else if (now - skydiveSince >= 400L) {
                    changeSituation(situation);
                }
            } else if (situation == pendingSit) {
                if (++pendingCount >= 2) changeSituation(situation);
            } else {
                pendingSit = situation;
                pendingCount = 1;
            }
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
        // The flag is cleared even when no wake happens, so held touches are woken at most once
        // per hold-back.
        if (wakeHeldBack) {
            wakeHeldBack = false;
            if (mode == 2 && !roseOverlay) wakeTouches();
        }
        lastPoll = now;
        service();
        invalidate();
    }

    private void changeSituation(int next) {
        // The give-up flag resets only on entering situation 13, not while staying in it.
        if (next == 13 && sit != 13) tiltGaveUp = false;
        // Only situations from 8 up with a name are logged; the seat is shown counting from one.
        if (next >= 8 && next < SIT_NAMES.length) {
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
        // Taps queued for the old situation are dropped, not sent.
        for (Key k : keyList) k.queued = false;
        cancelSmart();
        drawerOpen = false;
        fanTrack = null;
        chipsTrack = null;
        // Buttons not under a finger start the new situation fresh.
        for (Btn b : all) {
            // Held buttons keep their state so a finger that spans the change is not cut off.
            if (b.fingers == 0) {
                b.act = 0;
                b.seen = 0L;
            }
        }
        // Tracks are rezoned after sit is set, so they map to the new situation's controls.
        for (int i = 0; i < tracks.size(); i++) rezone(tracks.valueAt(i));
        updateChain();
        updatePedalMode();
        pedals(false);
        stickMap();
        ghostUntil = settings.hints ? now + 3000L : 0L;
    }

    // Rebuilds the layout chain only when the context code changes.
    private void updateChain() {
        int sig = TouchLayout.contextCode(mode, hudMode, sit, pw, cw);
        // The chain is rebuilt only when the context code changes.
        if (sig == chainSig) return;
        chainSig = sig;
        chain = TouchLayout.chain(TouchLayout.contextKey(sig));
        applyLayout();
    }
}
