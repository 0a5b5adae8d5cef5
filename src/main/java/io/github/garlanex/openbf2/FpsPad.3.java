package io.github.garlanex.openbf2;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FpsPad extends View {

    private static final Btn[] NO_BTNS = new Btn[0];
    private int aimPresses;
    private boolean aimWish;
    private boolean backstopFired;
    private String[] chain;
    private Track chipsTrack;
    private int chuteState;
    private boolean crouchLatch;
    private int curSlot;
    private int cw;
    private boolean drawerOpen;
    private long eAt;
    private int eCheck;
    private int eSeat;
    private int eTries;
    private long emptySince;
    private Track fanTrack;
    private float h;
    private int hudBtn;
    private boolean hudPressed;
    private Track hudTrack;
    private long keyboardAt;
    private long lastFirePress;
    private int mouseMask;
    private long now;
    private boolean padLtDown;
    private boolean padRtDown;
    private boolean padSprint;
    private int padWasd;
    private float pedalClimb;
    private boolean pedalMode;
    private int pedalWaits;
    private int prevSlot;
    private int pw;
    private boolean rclickArmed;
    private long reloadNext;
    private int reloadPresses;
    private boolean reloadReq;
    private long reloadSince;
    private int reloadSlot;
    private float restX;
    private float restY;
    private int roseStep;
    private int roseWaitKey;
    private boolean scoreLatched;
    private long seatAt;
    private int seatTries;
    private int sit;
    private long slotAt;
    private int slotCheck;
    private int slotTries;
    private boolean sprintBlocked;
    private Track stick;
    private int stickMask;
    private float w;
    private boolean wasReloading;
    private int ww;
    private boolean zoomed;
    // Key codes 256 and 257 stand for the left and right mouse buttons.
    private final Key[] keys = new Key[258];
    private final List<Key> keyList = new ArrayList<>();
    private final SparseArray<Track> tracks = new SparseArray<>();
    private final int[] maxRounds = new int[16];
    private int lock = 0;
    private int sector = -1;
    private int zoomSlot = -1;
    private int lastPolledSlot = -1;
    private int seatCheck = -1;
    private final Btn[] base;
    private Btn[] all;
    private final Btn[] playBase;
    private Btn[] playButtons;
    private Btn[] extras;
    private final HashMap<String, Btn> byId;
    private int chainSig;
    private int tierPedals;
    private final SparseIntArray padHeld;
    private final TouchSettings settings;
    private TouchLayout model;

    private static final class Btn {
        final String id;
        final int group;
        final float fx, fy;
        final boolean linger;
        float size = 1.0F;
        boolean on = true;
        Btn src;
        Btn[] copies = FpsPad.NO_BTNS;
        int cell;
        float r;
        float fr;
        boolean off, tierHide;
        String label = "";
        float x, y;
        int act, key;
        float px, py;
        long seen;
        int fingers;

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
        long downAt;
        // Owner bits that asked for the key while it was already down with no owner.
        long fresh;
        long notBefore;
        // Bit mask of the touches holding the key.
        long owners;
        boolean queued;
        long queuedHold;
        boolean sent;
        long tapUntil;
        long upAt = -100000L;
        final int code;

        Key(int code) {
            this.code = code;
        }

        boolean busy() {
            return sent || queued || owners != 0L || tapUntil != 0L || fresh != 0L;
        }
    }

    private static final class Track {
        int act;
        float ax;
        float ay;
        Btn btn;
        float bufX;
        float bufY;
        boolean done;
        int drag;
        boolean fireCut;
        boolean heldBack;
        long holdUntil;
        int id;
        int key;
        int kind;
        float lx;
        float ly;
        boolean mini;
        long owner;
        boolean passed;
        boolean slideAims;
        boolean stale;
        long t0;
        float travel;
        float x;
        float x0;
        float y;
        float y0;
        boolean zoomedAtDown;
    }

    private void applyLayout() {
        int placed = 0;
        int sized = 0;
        int hidden = 0;
        int copies = 0;
        int added = 0;
        // Base buttons (no src, cell 0) are always on and are only counted as placed when moved.
        // Copies and cell buttons exist only where the layout says so.
        for (Btn btn : all) {
            if (btn.id != null) {
                TouchLayout.Look look = model.resolve(chain, chain.length, btn.id);
                btn.px = look.hasPlace ? look.x : btn.fx;
                btn.py = look.hasPlace ? look.y : btn.fy;
                btn.size = look.size / 100.0F;
                btn.tierHide = look.hide;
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
        tierPedals = model.pedals(chain, chain.length);
        updatePedalMode();
        updateExclusion(false);
        if (!model.isEmpty() || pedalMode) {
            // The context name is taken from the last entry of chain, so chain must not be empty
            // here.
            GameActivity.log("[touch] layout " + chain[chain.length - 1] + ": " + placed + " placed, "
                    + sized + " sized, " + hidden + " hidden, " + copies + " copies, "
                    + added + " added, pedals " + (pedalMode ? "on" : "off"));
        }
    }

    private void updatePedalMode() {
        boolean on;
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
        // Lock kinds 2 and 3 only arise with pedals off, see lockKind, so any switch of pedal mode
        // ends them.
        if (lock == 2 || lock == 3) {
            unlock();
        }
        // The stick anchor is moved to the finger so that leaving pedal mode does not register a
        // sudden deflection.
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
        return (TouchLayout.pedalFamily(situation) & settings.pedals) != 0;
    }

    private void buildCustom() {
        for (Btn btn : base) {
            btn.copies = NO_BTNS;
        }
        List<Btn> copyList = new ArrayList<>();
        List<Btn> cellList = new ArrayList<>();
        for (TouchLayout.Def def : model.allDefs()) {
            // A copy whose source id is unknown is skipped. A copy inherits group and linger from
            // its source and stays off until applyLayout turns it on.
            if (def.copy()) {
                Btn source = byId.get(def.source());
                if (source == null) {
                    continue;
                }
                Btn copy = new Btn(def.id, source.group, def.x, def.y, source.linger);
                copy.src = source;
                copy.on = false;
                source.copies = Arrays.copyOf(source.copies, source.copies.length + 1);
                source.copies[source.copies.length - 1] = copy;
                copyList.add(copy);
                continue;
            }
            int cellId = TouchLayout.cellId(def.action());
            // A def whose action has no cell id is ignored.
            if (cellId == 0) {
                continue;
            }
            Btn btn = new Btn(def.id, 2, def.x, def.y, true);
            btn.cell = cellId;
            btn.on = false;
            cellList.add(btn);
        }
        extras = cellList.toArray(NO_BTNS);
        // With nothing custom, all and playButtons share the base arrays themselves.
        if (copyList.isEmpty() && extras.length == 0) {
            all = base;
            playButtons = playBase;
            return;
        }
        // The order is base, then copies, then cells. Copies go into all but not into playButtons.
        List<Btn> allList = new ArrayList<>(Arrays.asList(base));
        allList.addAll(copyList);
        allList.addAll(cellList);
        all = allList.toArray(NO_BTNS);
        List<Btn> playList = new ArrayList<>(Arrays.asList(playBase));
        playList.addAll(cellList);
        playButtons = playList.toArray(NO_BTNS);
    }

    private void cancelSmart() {
        // Setting the wish to the current zoom state cancels any pending aim toggle.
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
            // For act 27 with key 17, 21 or 22, the held key is dropped without a tap because its
            // meaning changed with the situation.
            if (track.act == 27 && (track.key == 17 || track.key == 21 || track.key == 22)) {
                dropOwner(track.owner);
            }
        } else if (track.kind == 5) {
            track.stale = true;
        } else if (track.kind == 3) {
            // The left zone is the area where x0 < 45% of the width and y0 > 20% of the height. On
            // a 2000x1000 view that means x0 < 900 and y0 > 200.
            boolean leftZone = track.x0 < w * 0.45F && track.y0 > h * 0.2F && sit != 4;
            // Only one touch can be the stick, and only in situations where stickMode is not 0.
            if (leftZone && stickMode() != 0 && stick == null) {
                track.kind = 2;
                track.drag = 0;
                stick = track;
                track.ax = track.x;
                track.ay = track.y;
                sector = -1;
            } else {
                int drag = 0;
                if (!leftZone || sit == 10 || sit == 11) {
                    drag = rightDrag();
                }
                track.drag = drag;
                track.ax = track.x;
                track.ay = track.y;
            }
        }
    }

    private int rightDrag() {
        switch (sit) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
                return 1;
            case 7:
                return kind() == 1 ? 1 : 0;
            case 8:
            case 9:
            case 10:
            case 14:
                return !settings.vehicleDrag ? 2 : 1;
            case 12:
            case 13:
                return 3;
            default:
                return 0;
        }
    }

    private int stickMode() {
        switch (sit) {
            case 3:
                return 1;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return kind() == 1 ? 2 : 0;
            case 8:
            case 9:
            case 14:
                return 5;
            case 12:
                return 6;
            case 13:
                return 7;
            default:
                return 0;
        }
    }

    private int lockKind() {
        if (sit == 3) {
            return 1;
        }
        if (sit == 12) {
            return pedalMode ? 0 : 3;
        }
        if (sit != 14 && sit != 8 && sit != 9) {
            return 0;
        }
        return !pedalMode ? 2 : 0;
    }

    /**
     * The key object is created lazily and registered in keyList, so codes must lie in 0..257.
     */
    private Key key(int code) {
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
     * Raises the key's earliest press time but never lowers it. An owner below 2^32 that arrives
     * while a press with no owner is already out is parked in fresh, so it gets a press of its own
     * after the current one ends.
     */
    private void hold(int code, long owner, long notBefore) {
        Key key = key(code);
        if (notBefore > key.notBefore) {
            key.notBefore = notBefore;
        }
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
        // An owner still parked in fresh never got its own press, so letting go turns its request
        // into a single queued tap instead of being lost.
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
        key.owners = ~owner & key.owners;
        // A hold released before the press went out still becomes a tap.
        if (key.owners == 0L && !key.sent && key.tapUntil == 0L && !key.queued) {
            key.queued = true;
            key.queuedHold = 0L;
        }
        pump(key);
    }

    /**
     * Unlike release, this removes the owner without turning an unsent hold into a tap.
     */
    private void drop(int code, long owner) {
        Key key = keys[code];
        if (key != null && ((key.owners | key.fresh) & owner) != 0L) {
            long mask = ~owner;
            key.owners = key.owners & mask;
            key.fresh = mask & key.fresh;
            pump(key);
        }
    }

    /**
     * A second tap before the queued one goes out is ignored, so rapid repeats collapse into one
     * press.
     */
    private void tap(int code, long queuedHold) {
        Key key = key(code);
        if (key.queued) {
            return;
        }
        key.queued = true;
        key.queuedHold = queuedHold;
        pump(key);
    }

    /**
     * Like hold, this only ever raises notBefore.
     */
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
        // An expired tap window is cleared first so that it no longer counts as wanting the key
        // down.
        if (key.tapUntil != 0L && now >= key.tapUntil) {
            key.tapUntil = 0L;
        }
        // Fresh owners join the real owners only once the key is up, which forces a release and
        // then a new press between the two requests.
        if (key.fresh != 0L && !key.sent) {
            key.owners |= key.fresh;
            key.fresh = 0L;
        }
        boolean wanted = !(key.owners == 0L && key.tapUntil == 0L && (!key.queued || key.sent));
        if (wanted && !key.sent) {
            // A press waits for both the per-key gap after the last release and any notBefore.
            if (now < Math.max(key.upAt + gapOf(key), key.notBefore)) {
                return;
            }
            // With no owner and no running tap, the key is wanted only because of a queued tap.
            // That tap is consumed here and held for at least minHold, or longer if queuedHold
            // asks for it.
            if (key.owners == 0L && key.tapUntil == 0L) {
                key.queued = false;
                key.tapUntil = now + Math.max(minHold(), key.queuedHold);
            }
            send(key, true);
        } else if (!wanted && key.sent) {
            // A release never goes out before minHold has passed since the press, so very short
            // holds still register.
            if (now < key.downAt + minHold()) {
                return;
            }
            send(key, false);
        }
    }

    private void pumpAll() {
        for (int i = 0; i < keyList.size(); i++) {
            pump(keyList.get(i));
        }
    }

    private boolean keysBusy() {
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
        if (key.code != 256 && key.code != 257) {
            if (sent) {
                GameActivity.keyDown(key.code);
            } else {
                GameActivity.keyUp(key.code);
            }
        } else {
            // Code 256 maps to mouse button bit 1 and 257 to bit 2. The mask keeps the other
            // button's state so that both can be held at once.
            int button = key.code == 256 ? 1 : 2;
            int mask = sent ? button | mouseMask : ~button & mouseMask;
            mouseMask = mask;
            GameActivity.mouse(mask, !sent ? 1 : 0, 0.0F, 0.0F, true);
        }
        // A fresh press of key 59 while sit is 3 drops any pending aim toggle and forgets the last
        // fire press, so a later zoom loss is not taken for a post-fire drop.
        if (sent && key.code == 59 && sit == 3) {
            aimWish = zoomed;
            lastFirePress = 0L;
        }
        invalidate();
    }

    /**
     * This wipes every touch, latch and pending smart action. With sendUps false, keys still down
     * are released by pumpAll only once their minHold allows, possibly on a later pump.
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
        roseStep = 0;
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
        int slot = slot();
        boolean zoomBit = bit(ww, 2);
        boolean reloading = bit(ww, 4);
        int rounds = rounds();
        // maxRounds only grows, and it ignores the 255 reading. slot() must stay below 16.
        if (bit(ww, 6) && rounds != 255) {
            if (rounds > maxRounds[slot]) {
                maxRounds[slot] = rounds;
            }
        }
        boolean wasZoomed = zoomed;
        if (zoomBit != wasZoomed) {
            zoomed = zoomBit;
            // The zoom reached the wished state, and a doubleTick confirms that it took presses to
            // get there.
            if (aimWish == zoomBit) {
                if (aimPresses > 0) {
                    doubleTick();
                }
                aimPresses = 0;
            } else if (aimWish == wasZoomed) {
                // Zoom dropped by itself: re-zoom if it was lost right after firing.
                if (wasZoomed && settings.rezoom && !reloading && slot == zoomSlot) {
                    // Re-zoom only within 1500 ms of the last fire press, on the same slot that
                    // was zoomed.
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
        // Any slot change makes the current zoom the new wish.
        if (slot != lastPolledSlot) {
            lastPolledSlot = slot;
            aimWish = zoomed;
        }
        if (soldierWeapon() && bit(ww, 0)) {
            // Slot 0 is never recorded, and prevSlot never becomes 0.
            if (slot != curSlot && slot != 0) {
                if (curSlot != 0) {
                    prevSlot = curSlot;
                }
                curSlot = slot;
            }
        }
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
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.valueAt(i);
                if (track.fireCut) {
                    track.fireCut = false;
                    hold(256, track.owner, 0L);
                }
            }
        }
        wasReloading = reloading;
        if (reloadReq) {
            if (reloadWant() && slot == reloadSlot) {
                if (now >= reloadNext) {
                    // reloadStart makes the first press and sets the next one 450 ms later, then
                    // retries come every 400 ms. Presses go out at 0, 450, 850, 1250, 1650 and
                    // 2050 ms, then at 2450 ms the sixth-press cap gives a buzz. The 3000 ms
                    // window can also end it first.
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
        // When bit 6 is set, bit 3 decides. Otherwise an empty count decides. Never while bit 4
        // (reloading) is set.
        return (bit(ww, 6) ? bit(ww, 3) : rounds() == 0) && !bit(ww, 4);
    }

    private void reloadStart() {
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
        return bit(ww, 6) && rounds() == 0 && bit(ww, 3) && !bit(ww, 4);
    }

    // Starts a reload once the magazine has stayed empty for a short while.
    private void backstopPoll() {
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
        if (eCheck == 1) {
            if (kind == 3) {
                eCheck = 0;
                doubleTick();
            } else if (eTries == 1 && now - eAt >= 1100L) {
                // The single retry with key 33 happens only for kind 2 or 4 with pw bit 13 set.
                // Otherwise it gives up at once.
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
        } else if (eCheck == 2) {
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
            if (kind == 3 && seat() == seatCheck) {
                seatCheck = -1;
                doubleTick();
            } else if (now - seatAt >= 700L) {
                // Retry only if the seat is still free. The key is seatCheck + 131, so seat 2
                // presses 133.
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
            if (slot() == slotCheck) {
                slotCheck = 0;
            } else if (now - slotAt >= 500L) {
                if (slotTries == 1) {
                    // Retry only if cw still has the slot bit. The key is slotCheck + 7, so slot 3
                    // presses 10.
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
}
