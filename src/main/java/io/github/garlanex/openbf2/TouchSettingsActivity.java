/*
 * Builds a scrolling column of sliders, checkboxes and two choice rows, each bound by a lambda to
 * one field of the TouchSettings object loaded in onCreate. Every change writes that field and
 * then saves the whole object through TouchSettings.save. number, flag and pedal all append to the
 * shared screen layout as they are called, so the call order in onCreate is the order on screen.
 * settings and screen must be set before any helper runs, because the helpers read both fields.
 */
package io.github.garlanex.openbf2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** The touch settings screen: one row per TouchSettings field, in its order; every change is saved at once
    and applies at the next game start. */
public class TouchSettingsActivity extends Activity {

    /**
     * The single instance that every listener changes and saves, so each save writes all fields,
     * not only the one just changed.
     */
    private TouchSettings settings;
    private LinearLayout screen;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local alias s names the same object as the field, and the lambdas capture it as an
        // effectively final variable.
        TouchSettings s = settings = TouchSettings.load(this);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // The ranges are those TouchSettings.load clamps to.
        number("Look speed", 25, 300, " %", s.look, v -> s.look = v);
        number("Look speed while zoomed in", 30, 100, " %", s.zoomLook, v -> s.zoomLook = v);
        number("Swipe speed in flying vehicles", 25, 300, " %", s.flight, v -> s.flight = v);
        number("Swipe speed on a vehicle turret", 50, 200, " %", s.turret, v -> s.turret = v);
        number("Turret swipe speed, vertical axis only", 40, 100, " %", s.turretVertical, v -> s.turretVertical = v);
        flag("Dragging aims the view in vehicles too", s.vehicleDrag, on -> s.vehicleDrag = on);
        number("Control size", 80, 120, " %", s.size, v -> s.size = v);
        number("Control opacity", 30, 150, " %", s.opacity, v -> s.opacity = v);
        flag("Invert the vertical flight axis", s.invertFlight, on -> s.invertFlight = on);
        flag("The crouch control toggles crouch instead of holding it", s.crouchToggle, on -> s.crouchToggle = on);
        flag("Vibration feedback", s.haptics, on -> s.haptics = on);
        // Indexed by AIM_TOGGLE, AIM_HOLD, AIM_PEEK.
        SetupActivity.text(screen, "Aim mode");
        // aimMode is used as the selected index and written back as-is. This listener saves for
        // itself because it does not go through flag or number.
        screen.addView(SetupActivity.choice(this, new String[] {"Toggle", "Hold", "Peek"}, s.aimMode,
            v -> { s.aimMode = v; s.save(this); }));
        flag("Restore the zoom after it drops off", s.rezoom, on -> s.rezoom = on);
        flag("Reload automatically", s.autoReload, on -> s.autoReload = on);
        flag("Forward movement can be locked", s.forwardLock, on -> s.forwardLock = on);
        flag("The left-side button fires", s.leftFire, on -> s.leftFire = on);
        flag("Tapping the weapons button jumps to the next weapon", s.wpnNext, on -> s.wpnNext = on);
        number("Hold time to leave a vehicle", 0, 800, " ms", s.exitHold, v -> s.exitHold = v);
        number("Every button stays down at least", 80, 200, " ms", s.minPress, v -> s.minPress = v);
        flag("Show hints", s.hints, on -> s.hints = on);
        number("How far apart the buttons sit", 25, 100, " %", s.spread, v -> s.spread = v);
        // Indexed by TOUCH_SHOWN, TOUCH_AUTO, TOUCH_HIDDEN.
        SetupActivity.text(screen, "Touch controls");
        screen.addView(SetupActivity.choice(this, new String[] {"Shown", "Auto", "Hidden"}, s.touchMode,
            v -> { s.touchMode = v; s.save(this); }));
        flag("Helicopter tilt", s.heliTilt, on -> s.heliTilt = on);
        number("The largest helicopter lean", 5, 35, "\u00b0", s.heliTiltMax, v -> s.heliTiltMax = v);
        // One bit per family of TouchLayout.pedalFamily.
        pedal("Pedals in ground vehicles and boats", 1);
        pedal("Pedals in jets", 2);
        pedal("Pedals in helicopters", 4);
        flag("Spoken reports", s.voice, on -> s.voice = on);
        // The column sits in a ScrollView so that rows beyond the screen height stay reachable.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
    }

    /** A slider over min..max showing the value with its unit. */
    private void number(String label, int min, int max, String unit, int value, IntConsumer change) {
        TextView shown = SetupActivity.text(screen, label + ": " + value + unit);
        SeekBar bar = new SeekBar(this);
        // A SeekBar counts from 0, so the bar spans 0..max-min and min is added back on change.
        // For example, look speed 25..300 gives a bar of 0..275, and a stored 100 sits at progress
        // 75.
        bar.setMax(max - min);
        bar.setProgress(value - min);
        // The listener is attached after setProgress, so placing the initial position neither
        // rewrites the field nor saves.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                shown.setText(label + ": " + (min + progress) + unit);
                change.accept(min + progress);
                // The save runs on every progress step, so dragging a slider saves once for each
                // value it passes.
                settings.save(TouchSettingsActivity.this);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        screen.addView(bar);
    }

    /**
     * Wraps a SetupActivity checkbox so that the field is updated first and the whole object is
     * saved after. The reverse order would save the old value.
     */
    private void flag(String label, boolean value, Consumer<Boolean> change) {
        SetupActivity.check(screen, label, value, on -> {
            change.accept(on);
            settings.save(this);
        });
    }

    /**
     * Toggles only its own bit of settings.pedals and leaves the others alone. For example, pedals
     * 5 with jets (2) turned on gives 7, and then ground (1) turned off gives 6. The box starts
     * ticked if the bit is set at creation.
     */
    private void pedal(String label, int bit) {
        flag(label, (settings.pedals & bit) != 0,
            on -> settings.pedals = on ? settings.pedals | bit : settings.pedals & ~bit);
    }
}
