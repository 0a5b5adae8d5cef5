package io.github.garlanex.openbf2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

/**
 * Touch pad overlay for the FPS controls: buttons, sticks, the weapon fan, the seat chips,
 * the drawer and the tip line.
 */
public class FpsPad extends View {
    private final TouchSettings settings;

    /** Active finger tracks. */
    private final SparseArray<Track> tracks = new SparseArray<>();
    /** Per-slot magazine reference that {@link #lowAmmo()} compares against. */
    private final int[] maxRounds = new int[16];
    /** Current time, read by {@link #exitProgress(Btn)}. */
    private long now;
    /** Lights the SCORE cell and puts a dot on the drawer button while set. */
    private boolean scoreLatched;

    /** Time until which the stick ghost hint stays drawn. */
    private long ghostUntil;
    private int pw, ww, sit, cw, sw;
    private boolean aimWish;
    private boolean zoomed;
    /** Shows "TAP MAP" on the right-click button while set. */
    private boolean rclickArmed;
    /** Changes the labels of the stick ghost hint. */
    private boolean pedalMode;
    private boolean crouchLatch;
    private boolean animating;
    private boolean drawerOpen;
    private boolean roseOverlay;
    private int roseWaitKey;
    private int chuteState;
    private Track stick;
    private Track fanTrack;
    private Track chipsTrack;
    private String tipText;
    private float w, h;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), ring = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Btn hYes = new Btn("h.yes", 1, 0.065F, 0.3F, false);
    private final Btn hNo = new Btn("h.no", 1, 0.065F, 0.44F, false);

    /**
     * This shared empty array lets a Btn without copies be iterated with no null check.
     */
    private static final Btn[] NO_BTNS = new Btn[0];
    /**
     * Slot numbers start at 1, and index 0 is an unused blank.
     */
    private static final String[] SLOT_NAMES = {"", "KNIFE", "PISTOL", "MAIN", "SPECIAL", "ITEM", "TOOL", "7", "8"};
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private static final String[] SEAT_LABELS = {"SEAT 1", "SEAT 2", "SEAT 3", "SEAT 4", "SEAT 5", "SEAT 6", "SEAT 7", "SEAT 8"};
    /**
     * These are fractions of the view width, with 5 columns across the drawer.
     */
    private static final float[] CELL_X = {0.09F, 0.165F, 0.24F, 0.315F, 0.39F};
    /**
     * These are fractions of the view height, with 6 rows, giving 30 cells.
     */
    private static final float[] CELL_Y = {0.24F, 0.365F, 0.49F, 0.615F, 0.74F, 0.865F};

    private static boolean bit(int word, int index) {
        // The unsigned shift keeps bit 31 readable. Java masks int shift counts to five bits, so
        // index 32 reads bit 0 again.
        return ((word >>> index) & 1) != 0;
    }

    private void drawButton(Canvas canvas, Btn b, long now) {
        boolean on;
        boolean dim = false;
        // Spinning arc while the wished aim state and the reported zoom disagree.
        boolean spinning = false;
        // Progress ring of the EXIT hold. Negative hides it.
        float heldFor = -1f;
        // Pulsing outer ring.
        boolean warn = false;
        switch (b.act) {
            case 5:  on = chuteState != 0 || b.fingers > 0; dim = !bit(pw, 6); break;
            case 6:  on = zoomed; spinning = aimWish != zoomed; break;
            case 11: on = bit(ww, 4) || b.fingers > 0; warn = lowAmmo(); break;
            case 12: on = pose() == 1 || pose() == 2; break;
            case 13: on = crouchLatch || b.fingers > 0; break;
            case 15: heldFor = exitProgress(b); on = b.fingers > 0; break;
            case 19: on = b.fingers > 0 || roseWaitKey == b.key; break;
            case 21: on = true; break;
            case 22: on = drawerOpen; break;
            case 23: on = rclickArmed; break;
            case 27: on = b.fingers > 0 || (b.key == 5 && scoreLatched); break;
            default: on = b.fingers > 0; break;
        }
        // A copy checks against the button it was made from.
        Btn lead = b.src != null ? b.src : b;
        // Bit 10 of cw makes both yes/no buttons pulse.
        if (lead == hYes || lead == hNo) { if (bit(cw, 10)) warn = true; }
        // Dimming scales every alpha to 45 %. For example, the lit fill goes from 140 to 63.
        int alpha = dim ? 45 : 100;
        fill.setColor(on ? Color.argb(alpha(140 * alpha / 100), 200, 160, 64)
                              : Color.argb(alpha(70 * alpha / 100), 20, 20, 20));
        canvas.drawCircle(b.x, b.y, b.r, fill);
        ring.setColor(Color.argb(alpha(160 * alpha / 100), 200, 160, 64));
        canvas.drawCircle(b.x, b.y, b.r, ring);

        if (warn) {
            // Outer ring expanding and fading, period 900ms.
            float phase = (float) (now % 900) / 900f;
            ring.setColor(Color.argb(alpha((int) ((1f - phase) * 200)), 255, 210, 100));
            canvas.drawCircle(b.x, b.y, b.r * (1.0f + 0.25f * phase), ring);
            // Set whenever this frame draws something that changes with time.
            animating = true;
        }
        if (spinning) {
            rect.set(b.x - b.r * 1.12f, b.y - b.r * 1.12f,
                    b.x + b.r * 1.12f, b.y + b.r * 1.12f);
            ring.setColor(Color.argb(alpha(220), 255, 210, 100));
            // The start angle advances 0.36 degrees per ms, so the 90-degree arc makes one full
            // turn each second.
            canvas.drawArc(rect, (now % 1000) * 0.36f, 90f, false, ring);
            animating = true;
        }
        if (heldFor >= 0f) {
            // Arc filling clockwise from the top as the hold goes on.
            rect.set(b.x - b.r * 1.15f, b.y - b.r * 1.15f,
                    b.x + b.r * 1.15f, b.y + b.r * 1.15f);
            ring.setColor(Color.argb(alpha(230), 255, 210, 100));
            // In drawArc, -90 degrees is the top and positive sweeps run clockwise. A half-done
            // hold sweeps 180 degrees.
            canvas.drawArc(rect, -90f, heldFor * 360f, false, ring);
            animating = true;
        }
        drawLabel(canvas, (b.act == 23 && rclickArmed) ? "TAP MAP" : b.label, b.x, b.y, b.r, alpha);
        if (b.act == 22 && scoreLatched) {
            // Corner dot while the scoreboard latch is set.
            fill.setColor(Color.argb(alpha(230), 255, 210, 100));
            canvas.drawCircle(b.x + b.r * 0.7f, b.y - b.r * 0.7f, b.r * 0.18f, fill);
        }
    }

    // Draws a button at the given position, at no less than full opacity.
    void drawPreviewButton(Canvas c, float x, float y, float r, String label, int opacity) {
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
        if (left == 0xFF) return false;
        if (left == 0) return true;
        if (!bit(ww, 6)) return false;
        // Multiplying avoids integer division rounding. With a reference of 30, 7 rounds warns (28
        // <= 30) and 8 does not (32 > 30). A reference of 0 never warns once any rounds are left.
        // slot() must stay within 0..15.
        return left * 4 <= maxRounds[slot()];      // low = 25% of capacity left
    }

    /** Fraction of the EXIT button's hold done, 0..1, or -1 when it is not held. */
    private float exitProgress(Btn b) {
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.valueAt(i);
            if (t.btn != b || t.kind != 1 || t.act != 15 || t.stale) continue;
            if (t.done) return 1f;
            long window = Math.max(1, t.holdUntil - t.t0);
            return Math.max(0f, Math.min(1f, (float) (now - t.t0) / window));
        }
        return -1f;
    }

    private void drawLabel(Canvas canvas, String label, float cx, float cy, float radius, int opacity) {
        // The opacity percent is scaled into the 230 label alpha before labelText uses it.
        labelText(canvas, label, cx, cy, radius, alpha(230 * opacity / 100));
    }

    private void labelText(Canvas canvas, String label, float cx, float cy, float radius, int a) {
        // The size is the smaller of 3.4 % of the height and 0.55 of the radius. It then shrinks
        // so the text is at most 1.7 radii wide. With radius 40 and a measured width of 100, the
        // size is scaled by 0.68.
        float size = Math.min(h * 0.034f, radius * 0.55f);
        text.setTextSize(size);
        float w = text.measureText(label);
        if (w > radius * 1.7f) {
            size *= radius * 1.7f / w;
            text.setTextSize(size);
        }
        text.setColor(Color.argb(a, 255, 230, 160));
        // drawText places the baseline, so the text is moved down by 0.35 of its size to sit near
        // the centre.
        canvas.drawText(label, cx, cy + size * 0.35f, text);
    }

    private void drawSmall(Canvas canvas, String label, float cx, float cy, float maxWidth, int a) {
        float size = h * 0.026f;
        text.setTextSize(size);
        float w = text.measureText(label);
        if (w > maxWidth) {
            size *= maxWidth / w;
            text.setTextSize(size);
        }
        text.setColor(Color.argb(alpha(a), 255, 230, 160));
        canvas.drawText(label, cx, cy + size * 0.35f, text);
    }

    private void drawSticks(Canvas canvas) {
        Track move = stick;
        // The base shows only for a held stick in a nonzero stick mode and with the drawer closed.
        if (move != null && stickMode() != 0 && !drawerOpen) {
            float r = h * 0.15f;
            fill.setColor(Color.argb(alpha(50), 20, 20, 20));
            canvas.drawCircle(move.ax, move.ay, r, fill);
            ring.setColor(Color.argb(alpha(160), 200, 160, 64));
            canvas.drawCircle(move.ax, move.ay, r, ring);
            if (lockKind() != 0 && settings.forwardLock) {
                // Small circle above the base marking the forward lock.
                ring.setColor(Color.argb(alpha(110), 200, 160, 64));
                // The lock marker sits 1.4 radii above the base centre.
                canvas.drawCircle(move.ax, move.ay - r * 1.4f, r * 0.35f, ring);
            }
            knob(canvas, move, r, 200, 160, 64);
        }
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.valueAt(i);
            // While the rose is open only drag kind 4 is drawn.
            if (roseOverlay && t.drag != 4) continue;
            // Drag kinds 2 and 5 share the same amber stick.
            if (t.drag == 2 || t.drag == 5) {
                float r = h * 0.14f;
                fill.setColor(Color.argb(alpha(40), 20, 20, 20));
                canvas.drawCircle(t.ax, t.ay, r, fill);
                ring.setColor(Color.argb(alpha(170), 230, 170, 40));
                canvas.drawCircle(t.ax, t.ay, r, ring);
                knob(canvas, t, r, 230, 170, 40);
                if (sit == 9 && t.kind == 3) {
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
        // The knob keeps its direction but never leaves the base. A finger offset of (30, 40)
        // against radius 25 is drawn at (15, 20).
        float dx = t.x - t.ax, dy = t.y - t.ay, d = (float) Math.sqrt(dx * dx + dy * dy);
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
        int mode = stickMode();
        if (mode == 0) return;
        // In these sit states, ghostUntil is ignored.
        boolean neverFades = sit == 12 || sit == 13;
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
        // Modes 6 and 7 label the axes instead of the centre and return early.
        if (mode == 6 || mode == 7) {
            // Axis labels around the ring.
            if (!pedalMode) {
                drawSmall(canvas, mode == 6 ? "THR+" : "UP", x, y - r - gap, r, 150);
                drawSmall(canvas, mode == 6 ? "THR-" : "DOWN", x, y + r + gap, r, 150);
            }
            float side = gap * 1.6f;
            drawSmall(canvas, "YAW", x - r - side, y, r, 150);
            drawSmall(canvas, "YAW", x + r + side, y, r, 150);
            return;
        }
        String main = pedalMode ? "STEER" : "DRIVE";
        if (mode == 3) main = "GLIDE";
        else if (mode == 4) main = "CLIMB";
        else if (mode != 5) main = "MOVE";
        drawSmall(canvas, main, x, y, r * 0.75f, 150);
    }

    private void drawDrawer(Canvas canvas) {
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
                // Codes 31..38 map to slots 1..8, which stay inside the nine-entry DIGITS and
                // SLOT_NAMES arrays.
                if (code > 30 && code <= 38) {
                    int k = code - 30;
                    label = k == slot ? "MODE" : DIGITS[k]; sub = SLOT_NAMES[k]; on = false; grey = false;
                } else if (code >= 40 && code < 48) {
                    int k = code - 40;
                    label = SEAT_LABELS[k]; on = k == seat;
                    grey = !on && bit(sw, 8 + k); // the current seat is never greyed
                } else {
                    // Cell 11 reads "SQUADS" while bit 11 of cw is clear.
                    label = code == 11 && !bit(cw, 11) ? "SQUADS" : CELL_LABELS[code];
                    on = code == 5 && scoreLatched;
                }
                int alpha = grey ? 45 : 100;
                rect.set(x - hw, y - hh, x + hw, y + hh);
                fill.setColor(on ? Color.argb(alpha(150 * alpha / 100), 200, 160, 64)
                                      : Color.argb(alpha(90 * alpha / 100), 30, 30, 30));
                canvas.drawRoundRect(rect, hh, hh, fill);
                ring.setColor(Color.argb(alpha(150 * alpha / 100), 200, 160, 64));
                canvas.drawRoundRect(rect, hh, hh, ring);
                if (sub == null) {
                    drawSmall(canvas, label, x, y, hw * 1.7f, 230 * alpha / 100);
                } else {
                    drawSmall(canvas, label, x, y - h * 0.015f, hw * 1.7f, 230 * alpha / 100);
                    drawSmall(canvas, sub, x, y + h * 0.022f, hw * 1.6f, 160 * alpha / 100);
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
            // Only petals whose bit (1..8) is set in cw are drawn.
            if (!bit(cw, k)) continue;
            float x = petalX(k), y = petalY(k);
            // fanTrack must be set before this runs. Squared distances are compared, so no square
            // root is needed. The hit area is 1.3 times the petal radius.
            float dx = f.x - x, dy = f.y - y;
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
            // chipsTrack must be set before this runs. A chip lights only when the finger is
            // within 1.3 r and free(k) holds.
            float dx = c.x - x, dy = c.y - y;
            boolean lit = dx * dx + dy * dy <= hit * hit && free(k);
            boolean grey = bit(sw, 8 + k) && k != seat;
            int alpha = grey ? 45 : 100;
            fill.setColor(lit ? Color.argb(alpha(160), 200, 160, 64) : Color.argb(alpha(110 * alpha / 100), 20, 20, 20));
            canvas.drawCircle(x, y, r, fill);
            ring.setColor(Color.argb(alpha(170 * alpha / 100), 200, 160, 64));
            canvas.drawCircle(x, y, r, ring);
            // An extra outer ring marks the current seat.
            if (k == seat) canvas.drawCircle(x, y, r * 1.18f, ring);
            // Chips are labelled from 1 while k runs from 0.
            drawLabel(canvas, DIGITS[k + 1], x, y, r, alpha);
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
            // The width is pinned to the shrunk size so the backing pill matches the drawn text.
            width = maxWidth;
        }
        float cx = w * 0.5f, cy = h * 0.955f;
        // The pill is padded by 2 % of the height on each side.
        rect.set(cx - width / 2 - h * 0.02f, cy - size,
                cx + width / 2 + h * 0.02f, cy + size * 0.6f);
        fill.setColor(Color.argb(alpha(170), 10, 12, 10));
        canvas.drawRoundRect(rect, size * 0.5f, size * 0.5f, fill);
        text.setColor(Color.argb(alpha(240), 255, 230, 160));
        canvas.drawText(tipText, cx, cy + size * 0.3f, text);
    }

    /** Signed difference a - b in degrees, folded into [-180, 180]. */
    private static float angleDiff(float a, float b) {
        // Each loop steps by 360 until the result is in range. For example, 350 - 10 = 340 folds
        // to -20.
        float d = a - b;
        while (d > 180) d -= 360;
        while (d < -180) d += 360;
        return d;
    }

    /** Compares px with neg when mask shares a bit with flag, else with pos. */
    private static boolean axis(int mask, int flag, float px, float pos, float neg) {
        // For example, with the flag set in mask, px = 5 is tested against neg alone.
        return (mask & flag) != 0 ? px > neg : px > pos;
    }

    /** Whether a code belongs to the rose. */
    private static boolean isRose(int code) {
        return (code >= 3 && code <= 8) || code == 30 || code == 31;
    }

    /** One on-screen button. */
    private static final class Btn {
        final String id;
        final int group;
        final float fx, fy;
        final boolean linger;
        float px, py, x, y, r;
        float size = 1f, fr;
        int cell;
        boolean on = true, off, tierHide;
        // Fingers currently on the button.
        int fingers;
        Btn src;   // button this one was copied from, if any
        int act;
        int key;
        Btn[] copies = NO_BTNS;
        String label = "";
        long seen;

        Btn(String id, int group, float fx, float fy, boolean linger) {
            this.id = id;
            this.group = group;
            this.fx = fx;
            this.fy = fy;
            this.linger = linger;
            // The current position starts at the fixed position given here.
            this.px = fx;
            this.py = fy;
        }
    }

    /** State of one key. */
    private static final class Key {
        final int code;
        long owners;
        long downAt;
        long upAt = -100000L;
        long fresh;
        long tapUntil;
        long notBefore;
        long queuedHold;
        boolean sent, queued;

        Key(int code) {
            this.code = code;
        }

        boolean busy() {
            // A key counts as busy while any send, queue, owner, tap window or fresh mark remains
            // set.
            return sent || queued || owners != 0 || tapUntil != 0 || fresh != 0;
        }
    }

    /** One finger's state. */
    private static final class Track {
        int id;
        long owner;
        // Live screen position.
        float x, y;
        float lx, ly, travel;
        boolean slideAims, heldBack;
        // Where it went down and what was beneath it.
        float x0, y0;
        int key;
        Btn btn;
        int act;
        int kind;
        // Stick base position.
        float ax, ay;
        float bufX, bufY;
        int drag;
        boolean stale;
        boolean mini;
        boolean done;
        boolean passed, fireCut;
        boolean zoomedAtDown;
        long t0;
        long holdUntil;
    }
}
