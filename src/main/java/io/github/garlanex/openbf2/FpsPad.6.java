package io.github.garlanex.openbf2;

import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.util.Locale;

/**
 * Touch and gamepad controls laid over the game view. Fingers are tracked one by one and
 * turned into key holds and mouse motion for the engine.
 */
public class FpsPad extends View {
    // Sector keys in clockwise order from north: forward, forward-right, right, backward-right,
    // backward, backward-left, left, forward-left.
    private static final int[] SECTOR_KEYS = {1, 9, 8, 12, 4, 6, 2, 3};

    private float attPitch;
    private float attPitchRate;
    private float attRoll;
    private float attRollRate;
    private boolean attValid;
    private boolean drawerOpen;
    private LayoutEditor editor;    // Non-null swallows all input for mapping.
    private float h;
    private float heliClimb;
    private float heliClimbWant;
    private long heliLogAt;
    private long lastStick;
    private long now;
    private boolean padHatD;
    private boolean padHatL;
    private boolean padHatR;
    private boolean padHatU;
    private float padLX;
    private float padLY;
    private float padRX;
    private float padRY;
    private float pedalClimb;
    private boolean pedalMode;
    private int pedalWaits;
    private long peripheralAt;
    private int pw;
    private boolean rateActive;
    /** Where a sub-pixel remainder of camera motion waits for the next frame. */
    private float restX;
    private float restY;
    private boolean roseOpen;
    private boolean roseOverlay;
    private int sit;
    private boolean sprintBlocked;
    private Track stick;
    private int stickMask;
    private boolean tiltGaveUp;
    private float vSpeed;
    private int ww;
    private final Key[] keys = new Key[258];
    private final SparseArray<Track> tracks = new SparseArray<>();
    private int mode = 0;
    private float fps = 30.0f;
    private int lock = 0;
    private int sector = -1;
    private final TouchSettings settings;
    private final float density;

    private static final class Key {
        long downAt;
        long fresh;
        long notBefore;
        long owners;
        boolean queued;
        long queuedHold;
        boolean sent;
        long tapUntil;
        long upAt = -100_000L;
        final int code;

        Key(int code) { this.code = code; }
        /**
         * A key counts as busy while it is sent, queued, owned, inside a tap window, or fresh.
         */
        boolean busy() { return sent || queued || owners != 0 || tapUntil != 0 || fresh != 0; }
    }

    /** Everything known about one finger, from touch-down to lift. */
    private static final class Track {
        int act;
        float ax, ay;                // Anchor the drag is measured from.
        Btn btn;
        float bufX, bufY;            // Look motion collected until it is sent.
        boolean done;
        int drag;
        boolean fireCut;
        boolean heldBack;
        long holdUntil;
        int id;
        int key;
        int kind;
        float lx, ly;                // Previous sample, for per-event deltas.
        boolean mini;
        long owner;
        boolean passed;
        boolean slideAims;
        boolean stale;
        long t0;
        float travel;
        float x, y;                  // Current position.
        float x0, y0;
        boolean zoomedAtDown;
    }

    private void stickMap() {
            Track st = stick;
            int flavour = stickMode();
            int keep = stickMask;
            int mask = 0;
            // Deflection is measured in units of 0.15 of the view height, and dy is flipped so
            // that pushing up is positive. atan2(dx, dy) therefore gives 0 degrees for straight
            // up, growing clockwise toward the right.
            if (st != null && !drawerOpen && flavour != 0) {
                float radius = h * 0.15f;
                float dx = (st.x - st.ax) / radius;
                float dy = (st.ay - st.y) / radius;
                float mag = (float) Math.sqrt(dx * dx + dy * dy);
                float degrees = (float) Math.toDegrees(Math.atan2(dx, dy));

                // Dropping back under 0.8 deflection allows bit 16 to be added again.
                if (mag < 0.8f) sprintBlocked = false;

                switch (flavour) {
                    case 1: case 2: case 3:
                        mask = sectorKeys(mag, degrees);
                        if (flavour == 1 && !sprintBlocked && (mask & 1) != 0
                                && fullForward(keep, mag, degrees)) mask |= 16;
                        break;
                    case 4:
                        if (axis(keep,  1, dy, 0.25f, 0.20f)) mask |= 1;
                        if (axis(keep,  4, -dy, 0.25f, 0.20f)) mask |= 4;
                        if ((mask & 4) != 0 && axis(keep, 16, -dy, 0.95f, 0.88f)) mask |= 16;
                        break;
                    case 5:
                        if (axis(keep,  1, dy, 0.30f, 0.24f)) mask |= 1;
                        if (axis(keep,  4, -dy, 0.30f, 0.24f)) mask |= 4;
                        if (axis(keep,  2, -dx, 0.30f, 0.24f)) mask |= 2;
                        if (axis(keep,  8, dx, 0.30f, 0.24f)) mask |= 8;
                        break;
                    case 6:
                        if (axis(keep,  1, dy, 0.22f, 0.18f)) mask |= 1;
                        if (axis(keep,  4, -dy, 0.30f, 0.24f)) mask |= 4;
                        if (axis(keep,  2, -dx, 0.30f, 0.24f)) mask |= 2;
                        if (axis(keep,  8, dx, 0.30f, 0.24f)) mask |= 8;
                        if ((mask & 1) != 0 && fullForward(keep, mag, degrees)) mask |= 16;
                        break;
                    case 7:
                        if (pedalMode) dy = 0f;

                        // Snap to the dominant axis.
                        if (Math.abs(dx) > Math.abs(dy) * 1.8f) dy = 0f;
                        else if (Math.abs(dy) > Math.abs(dx) * 1.8f) dx = 0f;

                        if (altitudeHold()) {
                            heliClimb = dy;
                        } else if (heliPulse(dy, 0.25f, 0)) {
                            mask = dy > 0 ? 1 : 4;
                        }
                        // A phase of 210, half the period, offsets the sideways pulses from the
                        // climb pulses.
                        if (heliPulse(dx, 0.30f, 210)) {
                            mask |= dx > 0 ? 8 : 2;
                        }
                        break;
                    default:
                        break;
                }

                // Clears bits 1, 4 and 16 (21 = 1|4|16) in pedal mode, so the pedal buttons alone
                // drive forward, backward and key 59.
                if (pedalMode && (flavour == 5 || flavour == 6)) mask &= ~21;
            } else {
                // Forgetting the sector means the next touch uses the larger 0.22 entry threshold.
                sector = -1;
                heliClimb = 0f;
            }

            // Backward input cancels latches 2 and 3.
            if ((mask & 4) != 0 && (lock == 2 || lock == 3)) unlock();
            // Only on the press edge of bit 16 while in seat 3 is the crouch latch cleared.
            if ((mask & 16) != 0 && (keep & 16) == 0 && sit == 3) setCrouchLatch(false);

            setStickKeys(mask, true);
    }

    /** Pulses a key for partial deflection: the further past the threshold, the longer the key stays down. */
    private boolean heliPulse(float value, float threshold, long phase) {
        float magnitude = Math.abs(value);
        if (magnitude < threshold) return false;
        // Example with threshold 0.25 and value 0.55: fill = 0.30 / 0.60 = 0.5, so the key is down
        // for 210 of every 420 ms, unless minHold() + 20 is longer.
        float fill = Math.min(1f, (magnitude - threshold) / (0.85f - threshold));
        long period = 420;
        long on = Math.max(minHold() + 20, (long) (period * fill));
        // Near full deflection, or when the off gap would be 80 ms or less, the key is simply
        // held.
        if (fill >= 0.999f || on >= period - 80) return true;
        return (now + phase) % period < on;
    }

    private int sectorKeys(float mag, float degrees) {
        // Center dead zone with hysteresis: leaving a sector needs less travel than entering.
        float threshold = sector >= 0 ? 0.18f : 0.22f;
        if (mag < threshold) {
            sector = -1;
            return 0;
        }

        // A new sector is chosen only once the angle is more than 28.5 degrees off the current
        // sector's centre. That is 6 degrees past the 22.5-degree boundary, so the stick does not
        // flicker between neighbouring sectors.
        if (sector < 0 || Math.abs(angleDiff(degrees, sector * 45f)) > 28.5f) {
            // Rounds to the nearest 45-degree sector and wraps negatives. For example, -90 / 45 =
            // -2, and (-2 % 8 + 8) % 8 = 6, which is the left sector. An angle of 180 gives 4,
            // backward.
            sector = (Math.round(degrees / 45f) % 8 + 8) % 8;
        }
        return SECTOR_KEYS[sector];
    }

    private static boolean fullForward(int keep, float mag, float degrees) {
        // Engaging needs 0.95 deflection within 30 degrees of straight ahead. Once bit 16 is
        // already held, it stays down down to 0.88 within 36 degrees.
        return (keep & 16) != 0 ? mag >= 0.88f && Math.abs(degrees) <= 36f
                : mag >= 0.95f && Math.abs(degrees) <= 30f;
    }

    private void setStickKeys(int mask, boolean scheduled) {
        stickKey(51, (mask & 1) != 0, scheduled);
        stickKey(29, (mask & 2) != 0, scheduled);
        stickKey(47, (mask & 4) != 0, scheduled);
        stickKey(32, (mask & 8) != 0, scheduled);
        stickKey(59, (mask & 16) != 0, scheduled);
        stickMask = mask;
    }

    private void stickKey(int vk, boolean down, boolean scheduled) {
        // Each source uses its own owner bit (stick 32, latch 33, pedals 40), so one source
        // letting go does not release a key another still holds. Scheduled is passed to release;
        // otherwise drop is used.
        if (down) hold(vk, 1L << 32, 0);
        else if (scheduled) release(vk, 1L << 32);
        else drop(vk, 1L << 32);
    }

    private void latch(int which) {
        lock = which;
        hold(51, 1L << 33, 0);
        if (which == 1) {
            setCrouchLatch(false);
            hold(59, 1L << 33, 0);
        }
        haptic();
    }

    private void unlock() {
        if (lock == 0) return;
        lock = 0;
        drop(51, 1L << 33);
        drop(59, 1L << 33);
    }

    private void unlockRun() {
        if (lock == 1) unlock();
    }

    /**
     * The pedal buttons: live only while alive with the pedal layout in mode 2. In seat 13
     * with altitude hold they drive the climb rate instead of keys.
     */
    private void pedals(boolean free) {
        boolean active = editor == null && mode == 2 && pedalMode && kind() == 3
                && bit(pw, 7) && alive();
        boolean fwd = false, back = false, sprint = false;
        for (int i = 0; active && i < tracks.size(); i++) {
            Track t = tracks.valueAt(i);
            if (t.kind != 1 || t.act != 26 || t.stale) continue;
            if (t.key == 51) fwd = true;
            else if (t.key == 47) back = true;
            else if (t.key == 59) sprint = true;
        }

        boolean colDown = active && sit == 13 && altitudeHold() && !drawerOpen;
        pedalClimb = colDown ? TouchLayout.pedalClimb(fwd, back) : 0f;
        int mask = active && !colDown ? TouchLayout.pedalKeys(
                sit == 12 ? 1 : sit == 13 ? 2 : 0, fwd, back, sprint) : 0;
        free = free && active && !colDown;

        // Forward is not released freely while backward is held.
        pedalKey(51, 1, mask, free && !back);
        pedalKey(47, 4, mask, free);
        pedalKey(59, 16, mask, free);
    }

    private void pedalKey(int vk, int bit, int mask, boolean free) {
        Key k = keys[vk];
        if ((mask & bit) != 0) {
            hold(vk, 1L << 40, 0);
        } else if (free) {
            // Remember a pedal press that has not reached the engine yet.
            if (k != null && (k.owners & (1L << 40)) != 0 && !k.sent) pedalWaits |= bit;
            release(vk, 1L << 40);
        } else {
            // Clearing queued stops a recorded pedal press from going out after its button was
            // lifted.
            if ((pedalWaits & bit) != 0 && k != null) k.queued = false;
            drop(vk, 1L << 40);
        }

        k = keys[vk];
        // The waiting mark lasts only while the key is still queued.
        if (k == null || !k.queued) pedalWaits &= ~bit;
    }

    /** Applies one finger's motion according to the kind of drag it drives. */
    private void drag(Track track) {
        int drag = track.drag;
        if (drag == 1) {
            if (!roseOverlay) {
                float scale = settings.look * 0.55f / 100f * 2.625f / density;
                if (bit(ww, 2)) scale = scale * settings.zoomLook / 100f;
                look((track.x - track.lx) * scale, (track.y - track.ly) * scale);
            }
        } else if (drag == 2 || drag == 5) {
            slide(track, h * 0.196f);
        } else if (drag == 3) {
            slide(track, h * 0.24f);
        } else if (drag == 4) {
            float scale = 1.44375f / density;
            // Motion collects while the rose is closed and is sent in one go once it opens.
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
            // Example: with max 100 and the finger 150 away, the anchor moves 50 toward the finger
            // along the same line.
            track.ax = track.x - dx * max / d;
            track.ay = track.y - dy * max / d;
        }
    }

    private static void look(float dx, float dy) {
        if (dx != 0f || dy != 0f) {
            GameActivity.mouse(0, 2, dx, dy, true);
        }
    }

    private void sticks() {
        // In seat 13 the stick is remapped every tick, because heliPulse toggles keys with time
        // even when the finger is still.
        if (sit == 13 && stick != null && !drawerOpen) stickMap();

        heliCollective();

        boolean flick = false;
        boolean dragging = false;
        Track pitch = null;
        for (int i = 0; i < tracks.size(); i++) {
            int drag = tracks.valueAt(i).drag;
            if (drag == 5) flick = true;
            if (drag == 3) pitch = tracks.valueAt(i);
            if (drag == 2 || drag == 5 || drag == 3) dragging = true;
        }

        boolean tilting = heliTilt();
        boolean pad = padDeflected(padRX, padRY);
        // Over the rose overlay, touch rates are ignored but the pad's right stick still turns.
        if ((pad || dragging || tilting) && (!roseOverlay || pad)) {
            // The first tick with rate input only starts the clock, so dt is never measured from
            // an old lastStick.
            if (!rateActive) {
                rateActive = true;
                lastStick = now;
                return;
            }
            // dt is capped at 0.1 s so that a stall does not produce one large jump.
            float dt = Math.min(0.1f, Math.max(0f, (now - lastStick) / 1000f));
            lastStick = now;
            float yaw = 0, pitchRate = 0;
            for (int i = 0; i < tracks.size() && !roseOverlay; i++) {
                Track t = tracks.valueAt(i);
                if (t.drag == 2 || t.drag == 5) {
                    float rate = t.drag == 2 ? 33.3f : sit == 13 ? 11.1f : 19.6f;
                    float degPS = rate * fps * settings.turret / 100f;
                    float ox = t.x - t.ax, oy = t.y - t.ay;
                    float d = (float) Math.sqrt(ox * ox + oy * oy);
                    // Dead zone near the anchor, then a mostly quadratic ramp.
                    float deflection = (d - 0.025f * h) / (h * 0.115f);
                    float curve = Math.max(0f, Math.min(1f, deflection));
                    if (curve > 0 && d > 0) {
                        // Dividing by d makes ox * out and oy * out the components of a rate along
                        // the drag direction. At curve 0.5 the factor is 0.075 + 0.2125 = 0.2875
                        // of degPS.
                        float out = (0.15f * curve + 0.85f * curve * curve) * degPS / d;
                        yaw += ox * out;
                        pitchRate += oy * out * settings.turretVertical / 100f;
                    }
                } else if (t.drag == 3 && !flick && !tilting) {
                    float degPS = (sit == 13 ? 11.1f : 19.6f) * fps * settings.flight / 100f;
                    float radius = h * 0.16f;
                    float fx = (t.x - t.ax) / radius, fy = (t.y - t.ay) / radius;
                    float len = (float) Math.sqrt(fx * fx + fy * fy);
                    // Scales the offset back onto the unit circle so diagonals are not faster than
                    // straight pushes.
                    if (len > 1) { fx /= len; fy /= len; }
                    yaw += flightCurve(fx) * degPS;
                    // Seat 13 flips pitch. padLookRate flips it the same way for seat 13 versus
                    // seat 12.
                    pitchRate += (settings.invertFlight ? -1f : 1f) * (flightCurve(fy) * degPS)
                            * (sit == 13 ? -1f : 1f);
                }
            }
            if (tilting && !flick && !roseOverlay) {
                float[] tilt = tiltCommand(pitch, dt);
                yaw += tilt[0];
                pitchRate += tilt[1];
            } else if (pad) {
                float[] look = padLookRate();
                yaw += look[0];
                pitchRate += look[1];
            }
            // Fractional motion carries over; whole steps go out.
            float wantX = restX + yaw * dt, wantY = restY + pitchRate * dt;
            // The cast truncates toward zero. For example, 0.4 + 1.3 = 1.7 sends 1 and keeps 0.7,
            // and -1.7 sends -1 and keeps -0.7.
            int stepX = (int) wantX, stepY = (int) wantY;
            restX = wantX - stepX; restY = wantY - stepY;
            if (stepX != 0 || stepY != 0) {
                GameActivity.mouse(0, 2, (float) stepX, (float) stepY, true);
            }
            return;
        }
        // With no rate input, any leftover fraction is discarded.
        rateActive = false;
        restY = 0;
        restX = 0;
    }

    /**
     * Whether the phone's attitude steers the helicopter. Leaning past 60 degrees gives up
     * until the phone is back within 15 degrees of level.
     */
    private boolean heliTilt() {
        if (sit != 13 || !settings.heliTilt || !attValid || !bit(pw, 7)) return false;
        if (tiltGaveUp) {
            if (Math.abs(attPitch) < 15 && Math.abs(attRoll) < 15) tiltGaveUp = false;
            return false;
        }
        // Leaning past 60 degrees gives up for this tick as well.
        if (Math.abs(attPitch) > 60 || Math.abs(attRoll) > 60) tiltGaveUp = true;
        else return true;
        return false;
    }

    /**
     * Turns the wanted lean (from the held stick or the pad's right stick) into camera rates:
     * the lean error sets a wanted turn rate, the rate error sets the command.
     */
    private float[] tiltCommand(Track pitch, float dt) {
        float maxLean = settings.heliTiltMax;

        float wantPitch, wantRoll;
        if (pitch != null) {
            float radius = h * 0.16f;
            float dx = (pitch.x - pitch.ax) / radius, dy = (pitch.y - pitch.ay) / radius;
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
        // The lean error times 2 gives a wanted rate, capped at 35 degrees per second. The rate
        // error over 45, scaled by the flight setting, gives a command capped at 0.8. Example:
        // want 20, lean 5 gives a rate want of 30. At a rate of 10 that yields 20 / 45 ≈ 0.44 at
        // scale 1.
        float pitchRateWant = clamp1((wantPitch - attPitch) * 2.0f, 35f);
        float rollRateWant = clamp1((wantRoll - attRoll) * 2.0f, 35f);
        float pitchCommand = clamp1((pitchRateWant - attPitchRate) / 45f * scale, 0.8f);
        float rollCommand = clamp1((rollRateWant - attRollRate) / 45f * scale, 0.8f);

        long now = this.now;
        // Logs at most once per second.
        if (now - heliLogAt >= 1000) {
            heliLogAt = now;
            GameActivity.log(String.format(Locale.ROOT,
                    "[heli] lean %.1f/%.1f want %.1f/%.1f rate %.1f/%.1f input %.2f/%.2f climb %.1f m/s (want %.1f) stick %s",
                    attPitch, attRoll, wantPitch, wantRoll,
                    attPitchRate, attRollRate, pitchCommand,
                    rollCommand, vSpeed, heliClimbWant,
                    pitch != null ? "held" : "free"));
        }

        float rate = fps * 11.1f;
        return new float[] { rollCommand * rate, -pitchCommand * rate };
    }

    /** Whether the touch overlay is hidden: always in touch mode 2, after a peripheral was used in mode 1. */
    boolean hidden() {
        return settings.touchMode == 2 || (settings.touchMode == 1 && peripheralAt != 0);
    }

    /** Records the first use of a peripheral in touch mode 1. */
    void peripheralUsed() {
        // Only the first use in mode 1 is stamped. Later calls return early.
        if (peripheralAt != 0 || settings.touchMode != 1) return;
        peripheralAt = SystemClock.uptimeMillis();
        invalidate();
    }

    private static boolean padDeflected(float x, float y) {
        return Math.abs(x) > 0.12f || Math.abs(y) > 0.12f;
    }

    /** Stick response: dead zone of 0.12, then a blend of linear and cubic. */
    private static float padCurve(float v) {
        float a = Math.abs(v);
        if (a < 0.12f) return 0;
        // Example: v = 0.56 gives p = 0.5, so 0.15 + 0.0875 = 0.2375.
        float p = Math.min(1, (a - 0.12f) / 0.88f);
        return Math.signum(v) * (0.3f * p + 0.7f * p * p * p);
    }

    /** Look rates from the pad's right stick, by seat. */
    private float[] padLookRate() {
        float degPS;
        float vExtra = -1f;
        switch (sit) {
            case 8: case 9: case 10: case 11: case 14:
                degPS = fps * 33.3f * settings.turret / 100f;
                vExtra = settings.turretVertical / 100f;
                break;
            case 12:
                degPS = fps * 19.6f * settings.flight / 100f;
                vExtra = settings.invertFlight ? -1f : 1f;
                break;
            case 13:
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
        // While the layout editor is open, motion is consumed and nothing is applied.
        if (editor != null) return true;
        now = SystemClock.uptimeMillis();
        peripheralUsed();

        padLX = ev.getAxisValue(MotionEvent.AXIS_X);
        padLY = ev.getAxisValue(MotionEvent.AXIS_Y);
        // Right stick: Z/RZ, or RX/RY where those stay at rest.
        float rx = ev.getAxisValue(MotionEvent.AXIS_Z);
        float ry = ev.getAxisValue(MotionEvent.AXIS_RZ);
        // Z/RZ both at exactly zero also covers a centred stick. Falling back then reads RX/RY,
        // which rest at zero too.
        if (rx == 0f && ry == 0f) {
            rx = ev.getAxisValue(MotionEvent.AXIS_RX);
            ry = ev.getAxisValue(MotionEvent.AXIS_RY);
        }
        padRX = rx;
        padRY = ry;
        // Either trigger axis pair may carry the value, so the larger one is used.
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
        // 21, 22 and 19 are the D-pad left, right and up codes passed in. Any other code counts as
        // down. Only changes are forwarded, so a held hat does not repeat.
        if (on == (code == 21 ? padHatL : code == 22 ? padHatR
                : code == 19 ? padHatU : padHatD)) return;
        if (code == 21) padHatL = on; else if (code == 22) padHatR = on;
        else if (code == 19) padHatU = on; else padHatD = on;
        padButton(code, on);
    }
}
