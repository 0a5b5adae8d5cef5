package io.github.garlanex.openbf2;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

public class FpsPad extends View {
	private static final String[] SEAT_LABELS = {"SEAT 1", "SEAT 2", "SEAT 3", "SEAT 4", "SEAT 5", "SEAT 6", "SEAT 7", "SEAT 8"};

	/**
	 * Codes 256 and 257 carry the fire and aim presses, so the table needs 258 entries.
	 */
	private final Key[] keys = new Key[258];
	private final SparseArray<Track> tracks = new SparseArray<>();
	private final TouchSettings settings;
	private Track stick;
	private int sit;
	private boolean crouchLatch;
	private long lastSmartRmb;
	private long lastFirePress;
	private boolean aimWish;
	private boolean zoomed;
	private boolean backstopFired;
	private boolean reloadReq;
	private boolean sprintBlocked;
	private int cw;
	private int pw;
	private int ww;

	private long carryAt;
	private int carryDrag;
	private float carryDx;
	private float carryDy;
	private Track chipsTrack;
	private Track fanTrack;
	private Track hudTrack;
	private boolean drawerOpen;
	private LayoutEditor editor;
	private boolean menuGesture;
	private boolean pedalMode;
	private long peripheralAt;
	private boolean rclickArmed;
	private boolean scoreLatched;

	private int hudBtn;
	private boolean roseOverlay;
	private int hudMode = -1;
	private int mode = 0;
	private float w;
	private float h;
	private long now;

	private final Btn bRmb;
	private final Btn bReload;
	private final Btn bCorner;
	private final Btn bSeat;
	private final Btn bCam;
	private final Btn bSpot;
	private final Btn bGas;
	private final Btn bBrake;
	private final Btn bThrUp;
	private final Btn bThrDown;
	private final Btn bBoost;
	private Btn[] all;
	private Btn[] extras;

	private void pedalControls() {
		if (!pedalMode) return;
		int sit = this.sit;
		// Only sit 12 and 13 swap gas and brake for throttle buttons, and only sit 12 adds the AB
		// button.
		if (sit != 12 && sit != 13) {
			show(bGas, 26, 51, "GAS", 0.07F);
			show(bBrake, 26, 47, "BRAKE", 0.065F);
		} else {
			show(bThrUp, 26, 51, sit == 12 ? "THR+" : "UP", 0.07F);
			show(bThrDown, 26, 47, this.sit == 12 ? "THR-" : "DOWN", 0.065F);
			if (this.sit == 12) show(bBoost, 26, 59, "AB", 0.06F);
		}
	}

	private void extraControls() {
		for (Btn btn : extras) {
			if (btn.on && cellShown(btn.cell)) show(btn, 27, btn.cell, cellLabel(btn.cell), 0.055F);
			else hide(btn);
		}
	}

	private void seatControls(boolean canEject) {
		boolean eject = canEject && air();
		if (bit(pw, 13)) show(bCorner, 15, 33, eject ? "EJECT" : "EXIT", 0.05F);
		int seat = nextFreeSeat();
		if (seat >= 0) show(bSeat, 16, 0, SEAT_LABELS[seat], 0.045F);
		show(bCam, 1, 31, "CAM", 0.048F);
		if (alive()) show(bSpot, 19, 45, "SPOT", 0.06F);
	}

	private void rmbSlot(boolean allowAim) {
		if (allowAim && ww == 0) {
			show(bRmb, 7, 257, "AIM", 0.075F);
		} else if (bit(ww, 5)) {
			show(bRmb, 7, 257, slot() == 4 ? "THROW" : "ALT", 0.075F);
		} else if (bit(ww, 1)) {
			show(bRmb, 6, 257, "AIM", 0.075F);
		}
	}

	private boolean footReload() {
		return bit(ww, 6) && (bit(ww, 3) || bit(ww, 4))
				|| !bit(ww, 6) && !bit(ww, 5) && bit(ww, 1) && (bit(ww, 4) || rounds() == 0);
	}

	private void reloadSlotOrPlain() {
		if (ww == 0) show(bReload, 1, 46, "RELOAD", 0.07F);
		else if (footReload()) show(bReload, 11, 46, "RELOAD", 0.07F);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (w <= 0 || h <= 0) return false;
		if (editor != null) return editor.touch(e);
		if (e.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE || e.isFromSource(InputDevice.SOURCE_MOUSE)) {
			peripheralUsed();
			return false;
		}
		if (settings.touchMode == 2) return false;
		if (peripheralAt != 0 && e.getActionMasked() == MotionEvent.ACTION_DOWN) { peripheralAt = 0; invalidate(); }
		now = SystemClock.uptimeMillis();
		int action = e.getActionMasked();
		if (mode == 0) return menuTouch(e, action);
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < e.getPointerCount(); i++) {
					move(e.getPointerId(i), e.getX(i), e.getY(i));
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN: {
				// A fresh ACTION_DOWN while tracks remain means the last gesture's fingers never
				// sent an up, so they are dropped before the new finger starts.
				if (action == MotionEvent.ACTION_DOWN && tracks.size() > 0) forgetFingers();
				int idx = e.getActionIndex();
				down(e.getPointerId(idx), e.getX(idx), e.getY(idx));
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP: {
				int idx = e.getActionIndex();
				int id = e.getPointerId(idx);
				// The lift position is applied first so seat and slot picks on release read where
				// the finger actually left the screen.
				move(id, e.getX(idx), e.getY(idx));
				Track t = tracks.get(id);
				if (t != null) up(t);
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				releaseAll(false);
				break;
		}
		layout();
		service();
		invalidate();
		return true;
	}

	private boolean menuTouch(MotionEvent e, int action) {
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN)
			return menuGesture;
		int idx = e.getActionIndex();
		Btn b = hit(e.getX(idx), e.getY(idx));
		// Only the first finger decides whether the gesture belongs to the menu; if it missed
		// every button, later fingers and moves are not claimed.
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
		// The distance is measured in button radii and the limit shrinks to each match, so the
		// nearest button wins; 26 px from a button of radius 20 gives 1.3 and still counts.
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

	private void down(int varId, float rawX, float rawY) {
		// Pointer ids outside 0..31 get no track, so each live finger has its own owner bit in a
		// 32-bit range; id 3 owns bit value 8.
		if (varId < 0 || varId > 31) return;
		Track stale = tracks.get(varId);
		// A reused id whose earlier finger was never lifted is released silently before the new
		// track replaces it.
		if (stale != null) forget(stale);
		Track tr = new Track();
		tr.id = varId;
		tr.owner = 1L << varId;
		tr.ax = tr.lx = tr.x = tr.x0 = rawX;
		tr.ay = tr.ly = tr.y = tr.y0 = rawY;
		tr.t0 = now;
		tracks.put(varId, tr);
		if (mode == 1) {
			Btn b = hit(rawX, rawY);
			if (b != null) buttonDown(tr, b);
			else if (hudTrack == null && hudBtn == 0) hudPointDown(tr);
			return;
		}
		if (scoreLatched) { scoreUp(); return; }
		if (drawerOpen) {
			int cell = cellAt(rawX, rawY);
			if (cell != 0) { cellDown(tr, cell); return; }
			// Touches inside the open drawer panel but between cells are swallowed; those left of
			// 45% width and below the top 20% close it.
			if (rawX >= w * 0.045F && rawX <= w * 0.435F && rawY >= h * 0.185F && rawY <= h * 0.925F) return;
			if (rawX < w * 0.45f && rawY > h * 0.2f) {
				setDrawer(false);
				return;
			}
		} else {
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

	private void move(int varId, float rawX, float rawY) {
		Track tr = tracks.get(varId);
		if (tr == null) return;
		tr.x = rawX;
		tr.y = rawY;
		float dxPress = rawX - tr.x0, dyPress = rawY - tr.y0;
		float dist = (float) Math.sqrt(dxPress * dxPress + dyPress * dyPress);
		// Travel keeps the farthest distance from the press point and never shrinks, so sliding
		// back does not undo a pass-through or prone.
		if (dist > tr.travel) tr.travel = dist;
		switch (tr.kind) {
			case 1:
				if (!tr.stale && !tr.passed
						&& (tr.act == 17 || tr.act == 18)
						&& tr.travel >= h * 0.025F) {
					passThrough(tr);
				} else {
					if (tr.act == 12 && !tr.stale && !tr.done
							&& rawY - tr.y0 >= h * 0.06F) {
						// Dragging down 6% of the height from a crouch button goes prone once,
						// since prone marks the track done.
						prone(tr);
					}
					drag(tr);
				}
				break;
			case 2: stickMove(tr); break;
			case 3: case 5: drag(tr); break;
			case 4: hudPointMove(tr); break;
		}
		// The previous position is stored only after the handlers run, so they still see the last
		// sample.
		tr.lx = rawX;
		tr.ly = rawY;
	}

	private void up(Track tr) {
		// Removed first so the handlers below no longer find this finger among the live tracks.
		tracks.remove(tr.id);
		switch (tr.kind) {
			case 1: buttonUp(tr); break;
			case 2: stickUp(tr); break;
			case 3:
				// A short tap on the minimap
				if (tr.mini && tr.travel < h * 0.025F
						&& now - tr.t0 <= 300L) tap(41, 0);
				break;
			case 4: hudPointUp(tr); break;
		}
		if (tr.act == 19 && !tr.stale) roseLift(tr);
		// A lifted drag finger leaves its offset so a finger pressed within 250 ms can carry on
		// the same drag.
		if (tr.drag == 2 || tr.drag == 3) {
			carryAt = now;
			carryDx = tr.x - tr.ax;
			carryDy = tr.y - tr.ay;
			carryDrag = tr.drag;
		}
		if (tr.btn != null && tr.btn.fingers > 0) tr.btn.fingers--;
		if (fanTrack == tr) fanTrack = null;
		if (chipsTrack == tr) chipsTrack = null;
		releaseOwner(tr.owner);
		if (tr.act == 26) pedals(true);
	}

	private void forgetFingers() {
		while (tracks.size() > 0) forget(tracks.valueAt(0));
	}

	/**
	 * Unlike up, this clears a finger without release actions such as a tap, a seat pick or the
	 * minimap tap.
	 */
	private void forget(Track tr) {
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
		if (roseOverlay) {
			if (left && y0 > h * 0.2F && stickMode() != 0) stickDown(tr);
			else tr.heldBack = true;
			return;
		}
		if (this.sit == 4) {
			zone(tr, 1);
			tr.mini = onMinimap(x0, y0);
			return;
		}
		if (left) {
			// The top 20% of the left half is a dead zone for new fingers.
			if (y0 <= h * 0.2F) return;
			if (stickMode() != 0) {
				stickDown(tr);
			} else {
				int sit = this.sit;
				if (sit != 10 && sit != 11) zone(tr, 0);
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
				hold(257, tr.owner, sit == 3 ? stopSprint() : 0L);
				break;
			case 9: jumpDown(tr); break;
			// Bits 20 and 21 of cw choose which key this button taps.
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
				tr.holdUntil = now + exitHold();
				// With an exit hold of 0 the exit happens on the press itself.
				if (now >= tr.holdUntil) exitNow(tr);
				break;
			case 16: tr.holdUntil = now + 300L; break;
			case 19:
				hold(btn.key, tr.owner, 0L);
				tr.drag = 4;
				break;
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
				if (cellAct(tr, btn.key) && drawerOpen) setDrawer(false);
				break;
			default: break;
		}
		// Fire, aim and alternate buttons also turn the view when slid, as do pedals except when
		// sit is 13.
		boolean slideAims = btn.act == 3 || btn.act == 6 || btn.act == 7 || btn.act == 8
				|| btn.act == 26 && sit != 13;
		// Buttons over the left stick area do not aim by sliding
		if (slideAims && btn.x < w * 0.45F && btn.y > h * 0.2F && stickMode() != 0) slideAims = false;
		tr.slideAims = slideAims;
		if (slideAims) {
			tr.drag = rightDrag();
			// Continue the drag a just-lifted finger left off
			if ((tr.drag == 2 || tr.drag == 3) && tr.drag == carryDrag && now - carryAt <= 250L) {
				// The anchor is shifted so the carried offset continues; clearing carryAt lets
				// only one finger pick it up.
				tr.ax = tr.x - carryDx;
				tr.ay = tr.y - carryDy;
				carryAt = 0L;
			}
		}
	}

	private void buttonUp(Track tr) {
		if (tr.stale) return;
		switch (tr.act) {
			case 6: aimUp(tr); break;
			case 16:
				if (!tr.done) {
					// A short press takes the next free seat; a long press picks the chip under
					// the finger on release.
					int seat = nextFreeSeat();
					if (seat >= 0) selectSeat(seat);
				} else if (chipsTrack == tr) {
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
			if (tr.kind == 1 && !tr.stale && !tr.done && tr.holdUntil != 0L && now >= tr.holdUntil) {
				invalidate();
				switch (tr.act) {
					case 12:
						if (settings.crouchToggle) prone(tr);
						break;
					case 15: exitNow(tr); break;
					case 16:
						// With the drawer open the hold does nothing and the track is not marked
						// done, so the same check runs again on each pass.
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
		long stopSprint = sit == 3 ? stopSprint() : 0L;
		long lastSmartRmb = this.lastSmartRmb;
		// Keep the press apart from a recent smart right-click
		long notBefore = lastSmartRmb != 0L && now - lastSmartRmb < 220L ? Math.max(stopSprint, lastSmartRmb + 220L)
				: stopSprint;
		hold(256, tr.owner, notBefore);
		lastFirePress = now;
		if (settings.autoReload && handGun() && emptyMagazine() && !reloadReq) {
			backstopFired = true;
			reloadStart();
		}
	}

	// Ends sprinting; returns the earliest time the next press may go out, or 0.
	private long stopSprint() {
		Key key = keys[59];
		boolean sprinting = key != null && key.sent;
		// Sprint is released no sooner than its minimum hold after it went down, and the next
		// press waits 60 ms more; if sprint was not held the result is 0.
		long releaseAt = sprinting ? Math.max(now, key.downAt + minHold()) : 0L;
		unlockRun();
		Track stick = this.stick;
		// A stick pushed to at least 0.8 blocks sprint from coming back right away.
		if (stick != null && stickDeflection(stick) >= 0.8F) sprintBlocked = true;
		stickMap();
		return sprinting ? releaseAt + 60L : 0L;
	}

	private void aimDown(Track tr) {
		long stopSprint = sit == 3 ? stopSprint() : 0L;
		if (stopSprint > 0L) {
			Key key = key(257);
			if (stopSprint > key.notBefore) key.notBefore = stopSprint;
		}
		tr.zoomedAtDown = zoomed;
		// Aim mode 1 always asks to aim on press; other modes toggle against the current zoom.
		boolean wantAim = settings.aimMode == 1 || !zoomed;
		boolean aimWish = this.aimWish;
		if (wantAim != aimWish || aimWish == zoomed) startAimWish(wantAim);
		aimReconcile();
	}

	private void aimUp(Track tr) {
		// Mode 1 ends aiming on release; mode 2 does so only for a press of 400 ms or longer that
		// began unzoomed, so shorter presses act as a toggle.
		if (settings.aimMode == 1 || settings.aimMode == 2 && !tr.zoomedAtDown && now - tr.t0 >= 400L) {
			if (aimWish) startAimWish(false);
			aimReconcile();
		}
	}

	private void jumpDown(Track tr) {
		long notBefore;
		if (crouchLatch) {
			// A latched crouch is released first and the jump waits until 60 ms after the crouch
			// key may go up.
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
		// From pose 2 the crouch button taps key 54 instead, and done stops a later drag or hold
		// from also going prone.
		if (pose() == 2) {
			tap(54, 0L);
			tr.done = true;
			return;
		}
		if (settings.crouchToggle) {
			setCrouchLatch(!crouchLatch);
			// In toggle mode, holding for 400 ms goes prone through the hold timers.
			tr.holdUntil = now + 400L;
		} else {
			hold(113, tr.owner, 0L);
		}
	}

	private void prone(Track tr) {
		tr.done = true;
		boolean down = isDown(113);
		long afterCtrl = ctrlUpTime() + 60L;
		setCrouchLatch(false);
		drop(113, tr.owner);
		// If the crouch key is down, key 54 waits until 60 ms after it may be released.
		tapAt(54, down ? afterCtrl : 0L);
		haptic();
	}

	private static final class Track {
		int id;
		float x;
		float y;
		float ax;
		float ay;
		float lx;
		float ly;
		float x0;
		float y0;
		long t0;
		int kind;
		int act;
		int key;
		Btn btn;
		int drag;
		long owner;
		float travel;
		boolean stale;
		boolean done;
		long holdUntil;
		boolean slideAims;
		boolean zoomedAtDown;
		boolean mini;
		boolean passed;
		boolean fireCut;
		float bufX;
		float bufY;
		boolean heldBack;
	}

	private static final class Btn {
		final String id;
		final int group;
		final float fx;
		final float fy;
		final boolean linger;
		float px;
		float py;
		float size = 1f;
		float x;
		float y;
		float r;
		float fr;
		int cell;
		boolean tierHide;
		boolean on = true;
		boolean off;
		int act;
		int key;
		long seen;
		int fingers;
		Btn[] copies = FpsPad.NO_BTNS;
		Btn src;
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
		long owners;
		boolean sent;
		boolean queued;
		long upAt = -100000L;
		long tapUntil;
		long queuedHold;
		long notBefore;
		long fresh;
		long downAt;

		Key(int code) {
			this.code = code;
		}

		/**
		 * A key counts as busy while it is sent, queued, owned by any finger, in a tap or marked
		 * fresh.
		 */
		boolean busy() {
			return sent || queued || owners != 0 || tapUntil != 0 || fresh != 0;
		}
	}

}
