package io.github.garlanex.openbf2;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class FpsPad extends View {
    private boolean aimWish;
    private boolean altHeld;
    private boolean animating;
    private boolean backToEditor;
    private String[] chain;
    private Track chipsTrack;
    private int controlMap;
    private int cw;
    private boolean drawerOpen;
    private LayoutEditor editor;
    private Track fanTrack;
    private float h;
    private boolean heightValid;
    private float heliClimb;
    private float heliClimbWant;
    private int hudBtn;
    private boolean inGame;
    private long keyboardAt;
    private long lastFirePress;
    private long now;
    private float padClimb;
    private float padLX;
    private float padLY;
    private boolean padLtDown;
    private long padPointerAt;
    private float padRX;
    private float padRY;
    private boolean padRtDown;
    private boolean padSprint;
    private int padWasd;        // gamepad-held walk keys (bit0 W,1 A,2 S,3 D, 0x10 shift)
    private float pedalClimb;
    private boolean pedalMode;
    private int pw;
    private boolean questionShown;
    private boolean roseOverlay;
    private int roseWaitKey;
    private long secondTickAt;
    private boolean serviceQueued;
    private int sit;
    private Track stick;
    private int sw;
    private String tipText;
    private long tipUntil;
    private float vSpeed;
    private float w;
    private int ww;
    private boolean zoomed;
    private final SparseArray<Track> tracks = new SparseArray<>();
    private int hudMode = -1;
    private int mode = 0;
    private int lock = 0;
    private final Btn[] base;
    private Btn[] all;
    private float padCurX;
    private float padCurY;
    private final SparseIntArray padHeld;
    private final Runnable serviceRun;
    private final TouchSettings settings;
    private final float scale;
    private final File layoutFile;
    private TouchLayout model;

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
        Btn[] copies = NO_BTNS;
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

    private void padTrigger(boolean right, float value) {
        boolean was = right ? padRtDown : padLtDown;
        // Hysteresis: a trigger engages past 0.5 and lets go under 0.35.
        boolean down = was ? value > 0.35f : value > 0.5f;
        // Only a change of state goes on, so a trigger resting past 0.5 holds once rather than on
        // every axis event.
        if (down == was) return;
        if (right) padRtDown = down;
        else padLtDown = down;
        // R2 and L2 in padKeyFor return these same codes, so a trigger axis and a trigger button
        // press the same key.
        int vk = right ? 256 : 257;
        // Every gamepad hold and release in this class passes this same second value, so a release
        // always names the same value as its hold.
        if (down) hold(vk, 549755813888L, 0);
        else release(vk, 549755813888L);
    }

    boolean gamepadKey(KeyEvent event) {
        if (editor != null) return true; // the editor owns the controls
        int act = event.getAction();
        if (act != KeyEvent.ACTION_DOWN && act != KeyEvent.ACTION_UP) return true;
        // Auto-repeat DOWNs are dropped so a held button presses its key once.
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
            // The release uses the key recorded at press time, not padKeyFor, because mode or sit
            // may change while the button is held. An UP with no recorded key releases nothing.
            int vk = padHeld.get(code, 0);
            padHeld.delete(code);
            if (vk > 0) release(vk, 549755813888L);
            return;
        }
        int vk = padKeyFor(code);
        // The mouse event and the sprint toggle are one-shots with no padHeld entry, so their UP
        // does nothing.
        if (vk == -1) {
            GameActivity.mouse(0, 8, 0f, -1f, false);
        } else if (vk == -2) {
            padSprint = !padSprint;
            padLeftStick();
        } else if (vk > 0) {
            padHeld.put(code, vk);
            hold(vk, 549755813888L, 0);
        }
    }

    // A positive result is a key to hold; -1 sends a mouse event, -2 toggles sprint.
    private int padKeyFor(int code) {
        boolean game = mode == 2;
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
            // In sit 3, R1 sends a mouse event instead of a key.
            case KeyEvent.KEYCODE_BUTTON_R1: return game ? (sit == 3 ? -1 : 34) : 0;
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
        if (mode == 2 && !drawerOpen) {
            // A held direction lets go a little nearer the centre than it engages.
            float minY = (padWasd & 0x01) != 0 ? -0.3f : -0.4f;
            float minX = (padWasd & 0x02) != 0 ? -0.3f : -0.4f;
            float maxY = (padWasd & 0x04) != 0 ? 0.3f : 0.4f;
            float maxX = (padWasd & 0x08) != 0 ? 0.3f : 0.4f;
            if (sit == 13 && altitudeHold()) {
                // Altitude hold: the stick's Y sets the climb, X still strafes.
                padClimb = -padLY;
                // Strafing here uses a plain 0.4 threshold with no hysteresis.
                bits |= Math.abs(padLX) > 0.4f ? (padLX > 0f ? 8 : 2) : 0;
            } else {
                bits |= padLY < minY ? 1 : 0;
                bits |= padLY > maxY ? 4 : 0;
                bits |= padLX < minX ? 2 : 0;
                bits |= padLX > maxX ? 8 : 0;
                // Sprint only exists ahead; it falls away with the push.
                if ((bits & 0x01) != 0 && padSprint && sit == 3)
                    bits |= 0x10;
            }
        }
        // The sprint toggle ends when the push does.
        if ((bits & 0xf) == 0) padSprint = false;
        int[] bitTab = {0x01, 0x02, 0x04, 0x08, 0x10};
        int[] keyTab = {51, 29, 47, 32, 59};
        // The tables follow the bit order W, A, S, D, shift. Only bits that differ from padWasd
        // produce a hold or release.
        for (int i = 0; i < 5; i++) {
            boolean want = (bits & bitTab[i]) != 0;
            boolean have = (padWasd & bitTab[i]) != 0;
            if (want && !have) hold(keyTab[i], 549755813888L, 0);
            else if (!want && have) release(keyTab[i], 549755813888L);
        }
        // Stored after the loop, which compares against the previous bits.
        padWasd = bits;
    }

    private void padPointer() {
        // Whichever stick is deflected further wins; right stick does ties.
        float rx = Math.abs(padRX) > Math.abs(padLX) ? padRX : padLX;
        float ry = Math.abs(padRY) > Math.abs(padLY) ? padRY : padLY;
        if (!padDeflected(rx, ry)) {
            // Reset so the next deflection starts with dt 0 instead of the whole idle gap.
            padPointerAt = 0;
            return;
        }
        // dt is capped at 0.1s so a late frame cannot jump the pointer. Example: at h 1000 with a
        // curve value of 1 and dt 0.016, the pointer moves 14.4px.
        float dt = padPointerAt == 0 ? 0f : Math.min(0.1f, (now - padPointerAt) / 1000f);
        padPointerAt = now;
        float yawPx = padCurve(rx) * 0.9f * h * dt;
        float pitchPx = padCurve(ry) * 0.9f * h * dt;
        if (mode == 0) {
            // A negative X means the cursor is not placed yet, so it starts at the screen centre.
            if (padCurX < 0) {
                padCurX = w / 2;
                padCurY = h / 2;
            }
            padCurX = Math.max(0, Math.min(w - 1, padCurX + yawPx));
            padCurY = Math.max(0, Math.min(h - 1, padCurY + pitchPx));
            GameActivity.mouse(0, 2, padCurX, padCurY, false);
        } else if (yawPx != 0 || pitchPx != 0) {
            // Outside mode 0 the deltas are sent as relative motion, and only when nonzero.
            GameActivity.mouse(0, 2, yawPx, pitchPx, true);
        }
    }

    private boolean altitudeHold() {
        return heightValid && heliTilt();
    }

    private void heliCollective() {
        if (editor == null && altitudeHold() && mode == 2 && !drawerOpen) {
            altHeld = true;
            float rawClimb = pedalMode ? (pedalClimb != 0f ? pedalClimb : padClimb)
                    : stick != null ? heliClimb : padClimb;
            // Deadband, then a linear ramp to full climb.
            float climb = 0f;
            // Example: a raw climb of 0.55 gives (0.55-0.25)/0.6 = 0.5, so the target is 4. Full
            // climb is reached at 0.85.
            if (!(Math.abs(rawClimb) < 0.25f))
                climb = Math.signum(rawClimb) * Math.min(1f,
                        (Math.abs(rawClimb) - 0.25f) / 0.6f);
            float target = climb * 8f;
            heliClimbWant = target;
            // Proportional on the measured vertical speed.
            float duty = clamp1((target - vSpeed) / 2f, 1f);
            // The 0.08 band keeps both keys up near the target, and up and down can never both be
            // true.
            boolean up = duty > 0.08f && duty(duty, 0);
            boolean down = duty < -0.08f && duty(-duty, 0);
            if (up) hold(51, 274877906944L, 0); else release(51, 274877906944L);
            if (down) hold(47, 274877906944L, 0); else release(47, 274877906944L);
        } else if (altHeld) {
            // Leaving altitude hold frees both climb keys once. altHeld stops this from repeating
            // on every call.
            drop(51, 274877906944L);
            drop(47, 274877906944L);
            altHeld = false;
        }
    }

    // Pulse-width keying on a 420ms period: true while the key should be down.
    private boolean duty(float mag, long offset) {
        // Example: a mag of 0.5 keeps the key down 210ms of each 420ms. A mag of 0.81 or more
        // gives 340ms or more and holds it solid. The offset shifts the phase between keys.
        long on = Math.max(minHold() + 20, (long) (420f * mag));
        return mag >= 0.85f || on >= 340 || (now + offset) % 420 < on;
    }

    /**
     * Dead zone of 0.06, then a rescale to 0..1 and a 40% linear, 60% quadratic blend. Example: a
     * tilt of 0.53 gives 0.2 + 0.15 = 0.35, and a tilt of 1 gives 1.
     */
    private static float tiltCurve(float tilt) {
        float mag = Math.abs(tilt);
        if (mag < 0.06f) return 0f;
        mag = (mag - 0.06f) / 0.94f;
        return Math.signum(tilt) * (0.4f * mag + 0.6f * mag * mag);
    }

    private static float clamp1(float v, float max) {
        return Math.max(-max, Math.min(max, v));
    }

    /**
     * Dead zone of 0.08, then a 25% linear, 75% quadratic blend. Example: 0.54 gives 0.125 +
     * 0.1875 = 0.3125.
     */
    private static float flightCurve(float value) {
        float a = Math.abs(value);
        if (a < 0.08f) return 0f;
        a = (a - 0.08f) / 0.92f;
        return Math.signum(value) * (0.25f * a + 0.75f * a * a);
    }

    private void service() {
        holdTimers();
        hudPointService();
        roseService();
        if (keyboardAt != 0 && now >= keyboardAt) {
            // Cleared before the call so a nested service() cannot fire the same deadline twice.
            keyboardAt = 0;
            keyboard();
        }
        if (secondTickAt != 0 && now >= secondTickAt) {
            secondTickAt = 0;
            haptic();
        }
        if (mode == 2) {
            aimReconcile();
            pedals(true);
            sticks();
        } else {
            padPointer();
        }
        // Re-run every tick while the stick is off centre or keys are held, so mode, sit or drawer
        // changes release keys promptly.
        if (padLX != 0 || padLY != 0 || padWasd != 0)
            padLeftStick();
        pumpAll();
        // Keep polling only while something still needs it.
        boolean busy = tracks.size() > 0 || keysBusy() || hudBtn != 0
                || roseWaitKey != 0 || keyboardAt != 0 || secondTickAt != 0
                || aimWish != zoomed || sit == 13 && mode == 2 && heliTilt() || altHeld
                || padDeflected(padRX, padRY) || padDeflected(padLX, padLY);
        // serviceQueued keeps at most one callback posted.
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
        removeCallbacks(serviceRun);
        // Cleared so a later attach can post again.
        serviceQueued = false;
        super.onDetachedFromWindow();
    }

    private void haptic() {
        if (settings.haptics) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    // One tick now and a second one 100ms later from service().
    private void doubleTick() {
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
        // Without a measured size the editor cannot be laid out.
        if (w <= 0 || h <= 0) return;
        now = SystemClock.uptimeMillis();
        // Everything is released first, because gamepadKey ignores input while the editor is open
        // and the UPs would be lost.
        releaseAll(true);
        lastFirePress = 0;
        padClimb = 0f;
        padRY = 0; padRX = 0; padLY = 0; padLX = 0;
        tipText = null;
        int mode = liveContextCode();
        try {
            editor = new LayoutEditor(this, TouchLayout.load(layoutFile), mode);
        } catch (RuntimeException e) {
            // A bug in the editor must not take the overlay with it.
            editor = null;
            GameActivity.log("[touch] layout editor error: " + LayoutEditor.describe(e));
            // Zeroing act and seen makes poll() rebuild every button's state.
            for (Btn b : all) { b.act = 0; b.seen = 0; } // let poll bring them back
            poll();
            return;
        }
        GameActivity.log("[touch] layout editor opened in " + TouchLayout.contextKey(mode));
        service();
        invalidate();
    }

    // Called by the editor on exit: a non-null layout is saved first, null
    // discards the session's edits.
    boolean stopEditor(TouchLayout saved) {
        if (editor == null) return true;
        if (saved != null) {
            try {
                saved.save(layoutFile);
            } catch (IOException e) {
                // Keep editing; the note stays on the canvas.
                GameActivity.log("[touch] layout save failed: " + e.getMessage());
                editor.say("SAVE FAILED: " + e.getMessage());
                // Returning false keeps the editor open.
                return false;
            }
            model = saved;
            GameActivity.log("[touch] layout saved: " + model.summary());
        } else {
            GameActivity.log("[touch] layout editor closed without saving");
        }
        editor = null;
        now = SystemClock.uptimeMillis();
        releaseAll(false);
        buildCustom();
        for (Btn b : all) { b.act = 0; b.seen = 0; }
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
        // Suspended means in game with a HUD mode showing that is not a rose.
        boolean suspended = inGame && hudMode > 0 && !isRose(hudMode);
        int role = !inGame ? 0 : suspended ? 1 : 2;
        return TouchLayout.contextCode(role, hudMode,
                role == 2 ? situation() : 0, pw, cw);
    }

    int liveRoleBits() {
        // Only bits 11 to 13 of cw are reported.
        return cw & 0x3800;
    }

    // Visibility for the editor's preview, computed over a sample context.
    // The live state is saved and put back afterwards.
    TouchLayout.Preview preview(TouchLayout.Sample s, boolean drivable) {
        // Every field written in the try must be saved here and put back in finally, or the
        // preview leaks into the live screen.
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
            sit = mode == 2 ? situation() : 0;
            pedalMode = drivable && TouchLayout.drivable(sit);
            roseOverlay = false;
            drawerOpen = false;
            questionShown = mode == 2;
            lock = settings.forwardLock ? lockKind() : 0;
            for (Btn b : all) { b.act = 0; b.seen = 0; }
            logicalLayout();
            int optional = 0;
            // The arrays are sized by buttons with an id and filled in the same order.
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
            // Cell 0 is skipped.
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
        // Size is a percentage. Off 100, the radius is clamped to 2.5%..25% of the height.
        // Example: h 1000, fraction 0.05, scale 1 and size 150 give 75px.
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
        // Opacity is a percentage. Example: base 200 at 50 gives 100, and the result stays within
        // 0..255.
        return Math.max(0, Math.min(255, base * opacity / 100));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        LayoutEditor ed = editor;
        if (ed != null) {
            ed.draw(canvas);
            return;
        }
        if (hidden()) return;
        // This local shadows the field, so drawing does not move service()'s clock.
        long now = SystemClock.uptimeMillis();
        animating = false;
        if (mode == 2) {
            drawGhost(canvas, now);
            drawSticks(canvas);
        }
        for (Btn b : all) if (b.act != 0 && !b.off) drawButton(canvas, b, now);
        if (mode == 2) {
            if (drawerOpen) drawDrawer(canvas);
            else {
                if (fanTrack != null) drawFan(canvas);
                if (chipsTrack != null) drawChips(canvas);
            }
            if (tipText != null && now < tipUntil) drawTip(canvas);
        }
        // A new frame is requested only if animating was set during this pass.
        if (animating) postInvalidateOnAnimation();
    }
}
