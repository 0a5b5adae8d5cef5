package io.github.garlanex.openbf2;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

/**
 * On-screen touch controls drawn over the game view: a movement stick, buttons,
 * a drawer grid of extra cells, a fan of weapon slots and a row of seat chips.
 */
public class FpsPad extends View {
    // weapon petal offsets as view fractions, indexed by slot 1..8; index 0 is unused
    private static final float[] PETAL_X =
            {0f, .164f, .228f, .292f, .164f, .228f, .292f, .356f, .356f};
    private static final float[] PETAL_Y =
            {0f, .354f, .354f, .354f, .506f, .506f, .506f, .354f, .506f};
    private static final String[] SLOT_NAMES = {"", "KNIFE", "PISTOL", "MAIN", "SPECIAL", "ITEM", "TOOL", "7", "8"};
    private static final String[] SEAT_LABELS = {"SEAT 1", "SEAT 2", "SEAT 3", "SEAT 4", "SEAT 5", "SEAT 6", "SEAT 7", "SEAT 8"};
    // drawer grid centres as view fractions: 5 columns, 6 rows
    private static final float[] CELL_X = {.09f, .165f, .24f, .315f, .39f};
    private static final float[] CELL_Y = {.24f, .365f, .49f, .615f, .74f, .865f};
    private Track chipsTrack;
    private int controlMap;
    private boolean crouchLatch;
    private int cw;
    private boolean drawerOpen;
    private long eAt;
    private int eCheck;
    private int eSeat;
    private int eTries;
    private Track fanTrack;
    private float h;
    private boolean hudAiming;
    private int hudBtn;
    private long hudDownAt;
    private boolean hudLifted;
    private boolean hudLong;
    private long hudPressAt;
    private boolean hudPressed;
    private boolean hudRight;
    private Track hudTrack;
    private long keyboardAt;
    private long now;
    private int prevSlot;
    private int pw;
    private boolean questionShown;
    private boolean rclickArmed;
    private long roseAt;
    private float roseBufX;
    private float roseBufY;
    private boolean roseOpen;
    private int roseStep;
    private int roseWaitKey;
    private boolean scoreLatched;
    private long seatAt;
    private int seatTries;
    private int sit;
    private long slotAt;
    private int slotCheck;
    private int slotTries;
    private Track stick;     // the one touch driving the directional stick, if any
    private int sw;
    private float w;
    private int ww;
    private final SparseArray<Track> tracks = new SparseArray<>();
    private int hudMode = -1;
    private int sector = -1;
    /**
     * -1 means no seat pick is pending, because selectSeat can store seat 0.
     */
    private int seatCheck = -1;
    private final Btn bSeat;
    private final Btn bUpper;
    private final TouchSettings settings;

    private static final class Btn {
        int act;
        int cell;
        int fingers;
        float fr;
        int key;
        boolean off;
        float r;
        long seen;
        Btn src;
        boolean tierHide;
        float x;
        float y;
        float size = 1f;
        boolean on = true;
        Btn[] copies = FpsPad.NO_BTNS;
        String label = "";
        final String id;
        final int group;
        final float fx;
        final float fy;
        final boolean linger;
        float px;
        float py;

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

    /**
     * Returning early when the state is unchanged keeps every hold paired with exactly one drop.
     */
    private void setCrouchLatch(boolean crouchLatch) {
        if (crouchLatch == this.crouchLatch) {
            return;
        }
        this.crouchLatch = crouchLatch;
        if (crouchLatch) {
            hold(113, 17179869184L, 0L);
        } else {
            drop(113, 17179869184L);
        }
    }

    private long exitHold() {
        // While air() is true, the exit press must be held 100 ms longer than the configured time.
        return settings.exitHold + (air() ? 100 : 0);
    }

    private void exitNow(Track track) {
        // Marking the track done makes it ignore the rest of this touch. eCheck 2 and the recorded
        // seat give the later check a state to compare against.
        track.done = true;
        haptic();
        tap(33, 0L);
        eCheck = 2;
        eTries = 1;
        eAt = now;
        eSeat = seat();
    }

    private void enterTap() {
        tap(33, 0L);
        // eCheck 1 marks an enter attempt, where exitNow uses 2. Both start at one try, timed from
        // now.
        eCheck = 1;
        eTries = 1;
        eAt = now;
    }

    private void selectSeat(int seatCheck) {
        // Seat index i maps to key i + 131, so seat 0 sends 131. The check is recorded so the pick
        // can be confirmed or retried.
        tap(seatCheck + 131, 0L);
        this.seatCheck = seatCheck;
        seatTries = 1;
        seatAt = now;
    }

    private void pickSeat(int index) {
        if (free(index)) {
            selectSeat(index);
        }
    }

    private void wpnTap() {
        // While a slot pick is still being checked, further weapon taps are dropped.
        if (slotCheck != 0) {
            return;
        }
        int prevSlot = this.prevSlot;
        // Switch back to the previous slot only when cycling is off, that slot is 1..8, it is set
        // in cw, and it is not already current. Otherwise send the plain cycle key.
        if (!settings.wpnNext && prevSlot >= 1 && prevSlot <= 8 && bit(cw, prevSlot) && prevSlot != slot()) {
            selectSlot(prevSlot);
        } else {
            tap(34, 0L);
        }
    }

    private void selectSlot(int slotCheck) {
        // Slot n maps to key n + 7, so slot 3 sends 10.
        tap(slotCheck + 7, 0L);
        this.slotCheck = slotCheck;
        slotTries = 1;
        slotAt = now;
    }

    private void pickSlot(int index) {
        // Picking the current slot re-sends its key without starting a check. The drawer labels
        // that cell "MODE".
        if (index == slot()) {
            tap(index + 7, 0L);
        } else {
            selectSlot(index);
        }
    }

    private void roseLift(Track track) {
        int roseWaitKey = this.roseWaitKey;
        // Only one rose key is held at a time, so a different pending one is ended first.
        if (roseWaitKey != 0 && roseWaitKey != track.key) {
            roseEnd();
        }
        hold(track.key, 68719476736L, 0L);
        this.roseWaitKey = track.key;
        roseStep = 1;
        roseAt = now + 400L;
        // The buffered look moves out of the track, so it is applied once, after the rose opens.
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
        int roseStep = this.roseStep;
        // Step 2 clicks only if the rose is still open 100 ms later. Step 3 ends after minHold() +
        // 100 ms.
        if (roseStep != 1) {
            if (roseStep != 2) {
                if (now >= roseAt) {
                    roseEnd();
                }
            } else if (now >= roseAt) {
                if (!roseOpen) {
                    roseEnd();
                } else {
                    tap(256, 0L);
                    this.roseStep = 3;
                    roseAt = now + minHold() + 100L;
                }
            }
        } else if (roseOpen) {
            look(roseBufX, roseBufY);
            roseBufY = 0f;
            roseBufX = 0f;
            this.roseStep = 2;
            roseAt = now + 100L;
        } else if (now >= roseAt) {
            roseEnd();
        }
    }

    private void roseEnd() {
        // This can be called repeatedly; release happens only while a key is held.
        int roseWaitKey = this.roseWaitKey;
        if (roseWaitKey != 0) {
            release(roseWaitKey, 68719476736L);
        }
        this.roseWaitKey = 0;
        roseStep = 0;
    }

    // restarts touches that were held back, as fresh presses at their current position
    private void wakeTouches() {
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.valueAt(i);
            // Only unassigned (kind 0) tracks are restarted. Anchor, last and start points plus t0
            // and travel are reset, so movement from before the wake does not count.
            if (track.heldBack && track.kind == 0) {
                track.heldBack = false;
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
        // This undoes the hold made by drawer cell 5, once per latch.
        if (!scoreLatched) {
            return;
        }
        scoreLatched = false;
        release(61, 34359738368L);
    }

    private void setDrawer(boolean drawerOpen) {
        if (drawerOpen == this.drawerOpen) {
            return;
        }
        this.drawerOpen = drawerOpen;
        if (drawerOpen) {
            // Opening the drawer frees the stick track back to kind 0, clears the stick keys and
            // forgets the fan and chip tracks. Their touches would otherwise keep steering under
            // the grid.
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
        layout();
    }

    private void keyboard() {
        Context context = getContext();
        // Nothing happens unless the view is hosted by GameActivity.
        if (context instanceof GameActivity) {
            ((GameActivity) context).showKeyboard();
        }
    }

    private void chat(int key) {
        tap(key, 0L);
        keyboardAt = now + minHold() + 60L;
    }

    // drawer cell id at a grid position: 31..38 weapon slots, 40..47 seats, 0 empty
    private int cell(int col, int row) {
        // Slot cells and seat cells never both show. For kind 3, pw bit 8 chooses between them.
        int kind = kind();
        int none = 0;
        boolean slotCells = kind == 2 || kind == 4 || (kind == 3 && bit(pw, 8));
        boolean seatCells = kind == 3 && !bit(pw, 8);
        // Layout: row 0 is 1..5, row 1 is 6..10, row 2 is 11..15, and row 5 is 20..23. Rows 3 and
        // 4 hold slots or seats, for example row 4 col 1 gives slot 7 (cell 37) or seat 6 (cell
        // 46).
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
                            return sit == 9 && bit(pw, 9) ? 17 : none;
                        }
                        return 16;
                    }
                    if (row == 4 && col == 4) {
                        if (kind == 2 && !bit(pw, 14)) {
                            return 18;
                        }
                        return seatCells && bit(ww, 3) ? 19 : none;
                    }
                    // Row 4 continues the numbering of row 3. Cols 3 and 4 of row 4 were taken
                    // above, so slots stop at 8 and seats at index 7.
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
            return col != 2 || bit(cw, 13) ? col + 6 : none;
        }
        return col + 1;
    }

    private int cellAt(float x, float y) {
        int row = 0;
        while (true) {
            float[] rows = CELL_Y;
            if (row >= rows.length) {
                return 0;
            }
            // A row matches within 5% of the height and a column within 3.3% of the width. With w
            // = 1000, column 0 spans 57..123 px. A point between cells gives 0.
            if (!(Math.abs(y - rows[row] * h) > h * 0.05f)) {
                int col = 0;
                while (true) {
                    float[] cols = CELL_X;
                    if (col >= cols.length) {
                        break;
                    }
                    if (Math.abs(x - cols[col] * w) <= w * 0.033f) {
                        return cell(col, row);
                    }
                    col++;
                }
            }
            row++;
        }
    }

    private boolean cellShown(int cellId) {
        // The whole grid is scanned each call, so the result follows the current cw, pw, sw and
        // kind.
        for (int row = 0; row < CELL_Y.length; row++) {
            for (int col = 0; col < CELL_X.length; col++) {
                if (cell(col, row) == cellId) {
                    return true;
                }
            }
        }
        return false;
    }

    private String cellLabel(int cellId) {
        // Slot cells 31..38 and seat cells 40..47 are labelled directly. Other ids outside the
        // label table give "".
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
                            String[] labels = CELL_LABELS;
                            if (cellId < labels.length) {
                                return labels[cellId];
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
        // Kind 5 claims the touch for the drawer before the cell acts.
        track.kind = 5;
        haptic();
        if (cellAct(track, cellId)) {
            setDrawer(false);
        }
    }

    // performs a drawer cell; returns whether the drawer should close
    private boolean cellAct(Track track, int cellId) {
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
                    // The score key stays held until scoreUp releases it.
                    hold(61, 34359738368L, 0L);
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
                    // Cells 13, 17, 21 and 22 hold under this track's owner. Case 13 also rewires
                    // the track so the key follows the touch.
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
                    // The editor starts after the current touch handling has finished.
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
        Track fanTrack = this.fanTrack;
        // Without a fan track holding a button, petals are placed around bUpper.
        return fanTrack != null && fanTrack.btn != null ? this.fanTrack.btn : bUpper;
    }

    // petals mirror to the left when the anchor sits on the right half
    private float petalX(int petal) {
        Btn btn = fanAnchor();
        float x = btn.x;
        float w = this.w;
        if (x <= 0.5f * w) {
            // With the anchor at its home position the offset is 0, so petal 1 sits at 0.164 * w.
            return PETAL_X[petal] * w + (btn.x - bUpper.fx * this.w);
        }
        return btn.x - (PETAL_X[petal] * this.w - bUpper.fx * this.w);
    }

    private float petalY(int petal) {
        Btn btn = fanAnchor();
        float fy = PETAL_Y[petal];
        float h = this.h;
        // The anchor's vertical offset is clamped to -0.29h..0.43h. With h = 1000, petal 4 stays
        // between 216 and 936 px.
        return fy * h + Math.max(-0.29f * h, Math.min(h * 0.43f, btn.y - bUpper.fy * this.h));
    }

    private int petalAt(float x, float y) {
        // The hit radius is 6.5% of the height. Only slots set in cw can be hit, and on overlap
        // the lowest slot wins.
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
        Track chipsTrack = this.chipsTrack;
        // Without a chip track holding a button, chips are placed around bSeat.
        return chipsTrack != null && chipsTrack.btn != null ? this.chipsTrack.btn : bSeat;
    }

    // chips mirror to the right when the anchor sits on the left side
    private float chipX(int chip) {
        Btn btn = chipAnchor();
        float x = btn.x;
        float w = this.w;
        if (x >= 0.45f * w) {
            // Chip 0 sits at 0.685 * w relative to home, and each following chip sits 0.05 * w
            // further along.
            return (0.685f - chip * 0.05f) * w + (btn.x - bSeat.fx * this.w);
        }
        float anchorX = btn.x;
        float fx = bSeat.fx;
        float width = this.w;
        return anchorX + (fx * width - (0.685f - chip * 0.05f) * width);
    }

    private float chipY() {
        Btn btn = chipAnchor();
        float h = this.h;
        // Chips stay between 4.5% and 95.5% of the height.
        return Math.max(0.045f * h, Math.min(0.955f * h, h * 0.065f + (btn.y - bSeat.fy * this.h)));
    }

    private int chipAt(float x, float y) {
        // -1 means no chip, because chip 0 is a valid hit.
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
        // The max(1) keeps the division finite before the view has a size.
        GameActivity.placeHudPointer(x / Math.max(1f, w), y / Math.max(1f, h));
    }

    private void hudPointDown(Track hudTrack) {
        hudTrack.kind = 4;
        this.hudTrack = hudTrack;
        placeHud(hudTrack.x, hudTrack.y);
        // An armed right click applies to this press only.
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
        // Aiming starts after 2.5% of the height of travel (25 px at h = 1000). Once started, it
        // lasts until the press ends.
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
        // A long press already sent its right click, so lifting sends nothing unless the finger
        // went on to aim.
        if (hudLong && !hudAiming) {
            return;
        }
        // The click is delayed 90 ms. It is a right click only when armed and the press was not
        // long.
        hudClick(!hudLong && hudRight ? 257 : 256, 90L);
    }

    private void hudClick(int hudBtn, long delay) {
        // Only one click is pending at a time; requests made meanwhile are dropped.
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
        if (this.hudTrack != null && !hudLong && !hudAiming && this.hudBtn == 0 && now - hudDownAt >= 500L) {
            hudLong = true;
            haptic();
            hudClick(257, 0L);
            Track hudTrack = this.hudTrack;
            // Resetting start and travel makes aiming need fresh movement measured from this
            // point.
            hudTrack.x0 = hudTrack.x;
            hudTrack.y0 = hudTrack.y;
            this.hudTrack.travel = 0f;
        }
        int hudBtn = this.hudBtn;
        // The press fires once its delay has passed. If GameActivity handles the right click
        // itself, no key is sent.
        if (hudBtn != 0 && !hudPressed && now >= hudPressAt) {
            hudPressed = true;
            if (hudBtn == 257 && GameActivity.hudRightClick()) {
                this.hudBtn = 0;
                return;
            }
            hold(this.hudBtn, 137438953472L, 0L);
            if (hudLifted) {
                release(this.hudBtn, 137438953472L);
                this.hudBtn = 0;
            }
        }
    }

    private float stickDeflection(Track track) {
        // The result is in stick radii of 15% of the height. With h = 1000, a finger 75 px from
        // the anchor gives 0.5.
        float radius = h * 0.15f;
        float dx = (track.x - track.ax) / radius;
        float dy = (track.y - track.ay) / radius;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void stickDown(Track stick) {
        Track previous = this.stick;
        // Only one stick exists, so an earlier stick touch falls back to kind 0.
        if (previous != null && previous != stick) {
            previous.kind = 0;
        }
        unlockRun();
        this.stick = stick;
        stick.kind = 2;
        // The stick is anchored where the finger lands.
        stick.ax = stick.x;
        stick.ay = stick.y;
        sector = -1;
        stickMap();
    }

    private void stickMove(Track track) {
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
        // The lock latches only when the setting is on, lockKind is nonzero and the finger lifts
        // inside the notch.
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
        // With h = 1000 the notch centre is 210 px above the anchor, with a radius of 52.5 px.
        return dx * dx + dy * dy <= radius * 0.35f * 0.35f * radius;
    }
}
