package io.github.garlanex.openbf2;

import android.content.Context;
import android.content.SharedPreferences;

/** The tunable touch values behind the settings screen, persisted across sessions. */
final class TouchSettings
{
    private static final String PREFS = "touch";

    /**
     * load clamps aimMode to 0..2, so these three are its only values.
     */
    static final int AIM_TOGGLE = 0;
    static final int AIM_HOLD = 1;
    static final int AIM_PEEK = 2;

    /**
     * touchMode is clamped the same way; the default of 1 is TOUCH_AUTO.
     */
    static final int TOUCH_SHOWN = 0;
    static final int TOUCH_AUTO = 1;
    static final int TOUCH_HIDDEN = 2;

    int look = 100;        // look speed, percent
    int zoomLook = 60;     // look speed while zoomed in, percent
    int flight = 100;      // the swipe speed in flying vehicles, percent
    int turret = 100;      // the swipe speed on a vehicle turret, percent
    int turretVertical = 70;// the same speed, on the vertical axis only, percent
    boolean vehicleDrag;   // dragging aims the view in vehicles too
    int size = 100;        // control size, percent
    int opacity = 100;     // control opacity, percent
    boolean invertFlight;  // invert the vertical flight axis
    boolean crouchToggle = true; // the crouch control toggles crouch instead of holding it
    boolean haptics = true;      // vibration feedback
    int aimMode;           // AIM_TOGGLE / AIM_HOLD / AIM_PEEK
    boolean rezoom = true; // restore the zoom after it drops off
    boolean autoReload = true; // reload automatically
    boolean forwardLock = true; // forward movement can be locked
    boolean leftFire = true;   // the left-side button fires
    boolean wpnNext;       // tapping the weapons button jumps to the next weapon
    int exitHold = 300;    // hold time to leave a vehicle, ms
    int minPress = 120;    // every button stays down at least this long, ms
    boolean hints = true;  // show hints
    int spread = 100;      // how far apart the buttons sit, percent
    int touchMode = TOUCH_AUTO; // TOUCH_SHOWN / TOUCH_AUTO / TOUCH_HIDDEN
    boolean heliTilt = true; // helicopter tilt
    int heliTiltMax = 15;  // the largest helicopter lean
    int pedals;            // pedal setting, 0..7
    boolean voice;         // spoken reports
    int tips;              // shown-tips mask, kept across restarts

    /**
     * Every stored int is clamped to its range, so an odd stored value can never leave a field out
     * of range. Missing keys fall back to the field initializers.
     */
    static TouchSettings load(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        TouchSettings s = new TouchSettings();
        s.look = clamp(prefs.getInt("look", s.look), 25, 300);
        s.zoomLook = clamp(prefs.getInt("zoomLook", s.zoomLook), 30, 100);
        s.flight = clamp(prefs.getInt("flight", s.flight), 25, 300);
        s.turret = clamp(prefs.getInt("turret", s.turret), 50, 200);
        s.turretVertical = clamp(prefs.getInt("turretVertical", s.turretVertical), 40, 100);
        // vehicleDrag and wpnNext are stored as 0/1 ints under "vehicleAim" and "wpnTap". Any
        // value but 1 reads as false. These keys must stay in step with save.
        s.vehicleDrag = prefs.getInt("vehicleAim", 0) == 1;
        s.size = clamp(prefs.getInt("size", s.size), 80, 120);
        s.opacity = clamp(prefs.getInt("opacity", s.opacity), 30, 150);
        s.invertFlight = prefs.getBoolean("invertFlight", s.invertFlight);
        s.crouchToggle = prefs.getBoolean("crouchToggle", s.crouchToggle);
        s.haptics = prefs.getBoolean("haptics", s.haptics);
        s.aimMode = clamp(prefs.getInt("aimMode", s.aimMode), AIM_TOGGLE, AIM_PEEK);
        s.rezoom = prefs.getBoolean("rezoom", s.rezoom);
        s.autoReload = prefs.getBoolean("autoReload", s.autoReload);
        s.forwardLock = prefs.getBoolean("forwardLock", s.forwardLock);
        s.leftFire = prefs.getBoolean("leftFire", s.leftFire);
        s.wpnNext = prefs.getInt("wpnTap", 0) == 1;
        s.exitHold = clamp(prefs.getInt("exitHold", s.exitHold), 0, 800);
        s.minPress = clamp(prefs.getInt("minPress", s.minPress), 80, 200);
        s.hints = prefs.getBoolean("hints", s.hints);
        s.spread = clamp(prefs.getInt("spread", s.spread), 25, 100);
        s.heliTilt = prefs.getBoolean("heliTilt", s.heliTilt);
        s.touchMode = clamp(prefs.getInt("touchMode", s.touchMode), TOUCH_SHOWN, TOUCH_HIDDEN);
        // heliTiltMax is stored under the key "heliLean".
        s.heliTiltMax = clamp(prefs.getInt("heliLean", s.heliTiltMax), 5, 35);
        // voice and pedals take literal defaults here. They match the field defaults of false and
        // 0.
        s.voice = prefs.getBoolean("voice", false);
        s.pedals = clamp(prefs.getInt("pedals", 0), 0, 7);
        // tips is a bit mask, so it is not clamped.
        s.tips = prefs.getInt("tips", 0);
        return s;
    }

    void save(Context context)
    {
        // tips is left out here, so saving the settings keeps the mask written by saveTips. commit
        // writes synchronously, and its result is ignored.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("look", look).putInt("zoomLook", zoomLook).putInt("flight", flight)
            .putInt("turret", turret).putInt("turretVertical", turretVertical)
            .putInt("vehicleAim", vehicleDrag ? 1 : 0)
            .putInt("size", size).putInt("opacity", opacity)
            .putBoolean("invertFlight", invertFlight).putBoolean("crouchToggle", crouchToggle)
            .putBoolean("haptics", haptics).putInt("aimMode", aimMode)
            .putBoolean("rezoom", rezoom).putBoolean("autoReload", autoReload)
            .putBoolean("forwardLock", forwardLock).putBoolean("leftFire", leftFire)
            .putInt("wpnTap", wpnNext ? 1 : 0).putInt("exitHold", exitHold)
            .putInt("minPress", minPress).putBoolean("hints", hints)
            .putInt("spread", spread).putBoolean("heliTilt", heliTilt)
            .putInt("touchMode", touchMode).putInt("heliLean", heliTiltMax)
            .putBoolean("voice", voice).putInt("pedals", pedals).commit();
    }

    /** The tips mask, saved on its own so settings edits never rewrite it. */
    void saveTips(Context context)
    {
        // apply writes in the background, and only the tips key changes.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt("tips", tips).apply();
    }

    /** Limits value to the range min..max. */
    private static int clamp(int value, int min, int max)
    {
        // For example, clamp(400, 25, 300) gives 300. This assumes min <= max.
        return Math.max(min, Math.min(max, value));
    }
}
