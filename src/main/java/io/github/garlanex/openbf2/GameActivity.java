/*
 * Starts the game engine as an SDL activity and connects it to Android. onCreate first exports
 * settings from the game directory as environment variables, then lets SDL load the libraries
 * named in getLibraries, and only then hands the engine its data directory and log path, logs the
 * launch and marks the engine as ready. getArguments builds the engine command line, either from a
 * restart request left in restart.args or from the chosen mod, the screen size and the intro and
 * online choices. After start-up, a loop on the main thread polls engine state every 50 ms into an
 * FpsPad overlay, and the key and motion overrides decide whether input goes to the pad, to SDL or
 * to the engine as Escape. The static helpers choose, list and store the mod for the game
 * directory.
 */
package io.github.garlanex.openbf2;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class GameActivity extends SDLActivity {

    private FpsPad pad;
    /**
     * Bound to the main looper, so the poll loop and every FpsPad call it makes run on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Held from onCreate until onDestroy.
     */
    private WifiManager.MulticastLock lan;
    /**
     * Becomes true only after super.onCreate succeeded and the engine was told its directories;
     * until then native logging, back-key handling and pad routing are skipped.
     */
    private boolean nativeReady;

    static void log(String message) {
        // Throwable is caught because nativeLog throws UnsatisfiedLinkError when the library is
        // not loaded, so callers can log at any time.
        try { nativeLog(message); } catch (Throwable ignored) {}
    }

    /** Logs build, device and memory at launch, and how the previous run ended. */
    private void logStart() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memory);
            // Shifting by 20 turns bytes into MiB; for example, a totalMem of 8589934592 logs as
            // 8192 MB.
            nativeLog("[android] build " + SetupActivity.buildName(this) + ", Android "
                + Build.VERSION.RELEASE + ", " + Build.MODEL
                + ", RAM " + (memory.totalMem >> 20) + " MB (" + (memory.availMem >> 20)
                + " MB free), graphics " + Graphics.NAMES[Graphics.current(SetupActivity.gameDir(this))]);
            if (Build.VERSION.SDK_INT >= 30) {
                java.util.List<ApplicationExitInfo> exits =
                    am.getHistoricalProcessExitReasons(null, 0, 1);
                if (!exits.isEmpty()) {
                    ApplicationExitInfo exit = exits.get(0);
                    nativeLog("[android] previous run ended " + new java.util.Date(exit.getTimestamp())
                        + ": " + exitReason(exit.getReason())
                        + (exit.getReason() == ApplicationExitInfo.REASON_SIGNALED
                            ? " " + exit.getStatus() : "")
                        + (exit.getDescription() != null ? " (" + exit.getDescription() + ")" : "")
                        + ", memory then " + (exit.getPss() >> 10) + " MB PSS / "
                        + (exit.getRss() >> 10) + " MB resident");
                    // The log is kept only after an exit that the game or the user did not ask
                    // for.
                    if (exit.getReason() != ApplicationExitInfo.REASON_EXIT_SELF
                            && exit.getReason() != ApplicationExitInfo.REASON_USER_REQUESTED)
                        keepCrashLog(exit.getTimestamp());
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Copies the previous run's log to a file named by that run's exit time;
        only the newest three such copies are kept. */
    private void keepCrashLog(long exitTime) {
        File dir = getExternalFilesDir(null);
        if (dir == null) return;
        File previous = new File(dir, "openbf2.prev.log");
        if (!previous.isFile()) return;
        // Locale.ROOT keeps the digits ASCII; the time is formatted in the device's default time
        // zone, so the names sort in time order.
        File crash = new File(dir, "openbf2.crash-"
            + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss",
                    java.util.Locale.ROOT).format(new java.util.Date(exitTime)) + ".log");
        if (crash.exists()) return; // one copy per previous run, however often launched after it
        try (java.io.InputStream in = new java.io.FileInputStream(previous);
             java.io.OutputStream out = new java.io.FileOutputStream(crash)) {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        } catch (Exception e) { crash.delete(); return; }
        nativeLog("[android] that run's log is kept as " + crash.getName());
        File[] kept = dir.listFiles((d, n) ->
            n.startsWith("openbf2.crash-") && n.endsWith(".log"));
        // For example, with five copies the sort puts the two oldest at indices 0 and 1, and the
        // loop deletes those two.
        if (kept != null && kept.length > 3) {
            java.util.Arrays.sort(kept); // timestamp names sort oldest-first
            for (int i = 0; i < kept.length - 3; i++) kept[i].delete();
        }
    }

    /**
     * Turns an exit reason code into log text; codes not listed here are logged as their number.
     */
    private static String exitReason(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW MEMORY (Android ended it)";
            case ApplicationExitInfo.REASON_SIGNALED: return "killed by a signal";
            case ApplicationExitInfo.REASON_CRASH: return "Java crash";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
            case ApplicationExitInfo.REASON_ANR: return "not responding";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "the game quit";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "closed by the user";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return "excessive resource use";
            default: return "reason " + reason;
        }
    }

    /** Memory pressure notices land in the log. */
    @Override public void onTrimMemory(int level) {
        // Callbacks that arrive before the engine is ready are not logged, because nativeLog may
        // not be loaded yet.
        if (nativeReady)
            nativeLog("[android] memory pressure (onTrimMemory " + level + ")");
        super.onTrimMemory(level);
    }

    @Override protected String[] getLibraries() {
        // SDLActivity loads these in order, so SDL3 is in place before the two libraries that
        // follow it.
        return new String[]{"SDL3", "dice_py", "bf2_client"};
    }
    @Override protected String getMainFunction() { return "main"; }

    @Override protected String[] getArguments() {
        // Full screen at the real aspect ratio, short side capped at 720 pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int renderHeight = Math.min(shortSide, 720);
        // Width rounded down to an even number.
        int renderWidth = Math.round((float) renderHeight * longSide / shortSide) & ~1;
        String[] screenArgs = new String[] {"+fullscreen", "1",
            "+szx", Integer.toString(renderWidth), "+szy", Integer.toString(renderHeight)};
        // A pending in-game restart supplies its own arguments; the screen size is always set here.
        java.util.List<String> restart = takeRestart(this);
        if (restart != null) {
            java.util.List<String> args = restart;
            // Removes each screen flag along with the value after it; index+1 < size means a flag
            // in last place with no value is left alone.
            for (int index = 0; index + 1 < args.size(); ) {
                if (args.get(index).equals("+fullscreen") || args.get(index).equals("+szx")
                        || args.get(index).equals("+szy")) {
                    args.remove(index);
                    args.remove(index);
                } else index++;
            }
            // The list from takeRestart is an ArrayList, so it can be changed in place; any screen
            // flags it had are now replaced by this launch's values.
            args.addAll(java.util.Arrays.asList(screenArgs));
            return args.toArray(new String[0]);
        }
        File dir = SetupActivity.gameDir(this);
        java.util.List<String> args = new java.util.ArrayList<>(
            java.util.Arrays.asList("+modPath", "mods/" + mod(dir)));
        args.addAll(java.util.Arrays.asList(screenArgs));
        // Skip the intros unless the player asked for them.
        if (!new File(dir, ".play-intros").exists()) {
            args.add("+restart"); args.add("1");
        }
        // The online provider flag is added only when providerFile returns a file.
        File online = Online.providerFile(dir, new File(getFilesDir(), "state/OpenBF2"));
        if (online != null) { args.add("+onlineProviderConfig"); args.add(online.getAbsolutePath()); }
        return args.toArray(new String[0]);
    }

    static File restartFile(Context context) {
        return new File(context.getFilesDir(), "restart.args");
    }

    /** A restart request counts only if it was written within the last two minutes. */
    static boolean restartPending(Context context) {
        File marker = restartFile(context);
        // The absolute difference means a modification time slightly in the future also counts, as
        // long as it is within the window.
        return marker.isFile()
            && Math.abs(System.currentTimeMillis() - marker.lastModified())
                < 120_000L;
    }

    /** Reads and consumes the pending restart command line, split at unquoted
        whitespace; null when there is none. */
    private static java.util.List<String> takeRestart(Context context) {
        File file = restartFile(context);
        // A stale marker is deleted here so that it cannot take effect at a later launch.
        if (!restartPending(context)) { file.delete(); return null; }
        String command;
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // A single read of up to 16384 bytes; ISO-8859-1 turns each byte into exactly one
            // char.
            byte[] buffer = new byte[16384];
            int read = in.read(buffer);
            command = read > 0 ? new String(buffer, 0, read, java.nio.charset.StandardCharsets.ISO_8859_1)
                : "";
        } catch (Exception unreadable) {
            return null;
        } finally {
            // The file is deleted in finally, so an unreadable request is dropped as well and not
            // tried again.
            file.delete(); // consumed
        }
        java.util.List<String> arguments = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        // active marks a started token, so a pair of quotes with nothing between them still gives
        // an empty argument. For example, +a "b c" "" splits into +a, then b c, then an empty
        // string, and a"b c"d gives the single argument ab cd.
        boolean active = false, quoted = false;
        for (char character : command.toCharArray()) {
            if (character == '"') { quoted = !quoted; active = true; continue; }
            if ((character == ' ' || character == '\t' || character == '\n'
                    || character == '\r') && !quoted) {
                if (active) { arguments.add(current.toString()); current.setLength(0); active = false; }
                continue;
            }
            current.append(character);
            active = true;
        }
        if (active) arguments.add(current.toString());
        // Input that is only whitespace gives null, and getArguments then builds a normal launch.
        return arguments.isEmpty() ? null : arguments;
    }

    /**
     * The environment is set before super.onCreate so the values are already there when SDL loads
     * and starts the engine.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        File filesDir = getFilesDir();
        // A single try covers every step, so an exception skips the steps after it but the launch
        // still goes on.
        try {
            Os.setenv("HOME", filesDir.getAbsolutePath(), true);
            Os.setenv("XDG_DATA_HOME", new File(filesDir, "state").getAbsolutePath(), true);
            Os.setenv("XDG_CACHE_HOME", new File(filesDir, "cache").getAbsolutePath(), true);
            // The same path that restartPending and takeRestart read at the next launch.
            Os.setenv("BF2_RESTART_FILE", restartFile(this).getAbsolutePath(), true);
            CdKeys.ensure(CdKeys.dataDir(filesDir));
            // SDL's automatic soft keyboard stays off; showKeyboard opens it when needed.
            Os.setenv("SDL_ENABLE_SCREEN_KEYBOARD", "0", true);
            Os.setenv("BF2_METAL_SKIP_REFUSED_DRAWS", "1", true);
            Os.setenv("BF2_UNLOCK_ALL", Unlocks.enabled(SetupActivity.gameDir(this)) ? "1" : "0", true);
            Os.setenv("BF2_SPREAD", Integer.toString(TouchSettings.load(this).spread), true);
            int graphics = Graphics.current(SetupActivity.gameDir(this));
            Os.setenv("BF2_SKIP_MIP_LEVELS", Graphics.skipMipLevels(graphics), true);
            Os.setenv("BF2_VIDEO_SCHEME", Integer.toString(graphics), true);
            // Existing profiles get the chosen level written into their Video.con.
            Graphics.applyToProfiles(
                new File(filesDir, "state"), graphics);
            Online.applyHosting(SetupActivity.gameDir(this), new File(filesDir, "state"));
        } catch (Exception ignored) {}
        super.onCreate(savedInstanceState);
        // When SDL could not load its libraries or build its layout, this returns early and leaves
        // nativeReady false, so no pad, poll loop or native call is set up.
        if (mBrokenLibraries || mLayout == null) return;
        // Tell the engine where the game data and the log file are.
        nativeSetGameDir(SetupActivity.gameDir(this).getAbsolutePath(),
            new File(getExternalFilesDir(null), "openbf2.log").getAbsolutePath());
        logStart();
        // Multicast lock so LAN packets are received.
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            lan = wifi.createMulticastLock("openbf2-lan");
            // Without reference counting, the single release in onDestroy frees the lock however
            // often it was acquired.
            lan.setReferenceCounted(false);
            lan.acquire();
        } catch (Exception ignored) {}
        nativeReady = true;
        pad = new FpsPad(this);
        mLayout.addView(pad, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts the poll loop; the Runnable posts itself again after each run until onDestroy
        // removes it.
        ui.post(poll);
    }

    /** Engine state polled every 50 ms and passed on to the pad. */
    private final int[] states = new int[6];
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            int playing = 0, controlMap = 0, hudPointer = -1;
            try {
                playing = nativeInGame();
                controlMap = nativeControlMap();
                hudPointer = nativeHudPointer();
                // If any of these exports is missing, every value is reset, including any already
                // read in this pass.
                nativePlayerStates(states);
            } catch (UnsatisfiedLinkError e) {
                // engine without these exports: neutral values
                java.util.Arrays.fill(states, 0);
                states[4] = 0x80008000;
                states[5] = Integer.MIN_VALUE;
                playing = 0;
                controlMap = 0;
                hudPointer = -1;
            }
            pad.setControlMap(controlMap);
            pad.setHud(hudPointer);
            pad.setAttitude(states[4]);
            pad.setHeight(states[5]);
            pad.setState(states[0], states[1], states[2], states[3]);
            pad.setPlaying(playing != 0);
            ui.postDelayed(this, 50);
        }
    };

    @Override protected void onDestroy() {
        // Removing the callback before super.onDestroy means no poll runs against a pad that is
        // being torn down.
        ui.removeCallbacks(poll);
        if (lan != null && lan.isHeld()) lan.release();
        super.onDestroy();
    }

    /**
     * Checks run in order: the pad editor's back key, then gamepad keys other than back, then back
     * sent as Escape, and last SDL's usual path.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The in-pad editor may take the back key first.
        if (nativeReady && pad != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
            && pad.editorBackKey(event.getAction())) return true;
        // Gamepad keys other than back go to the pad.
        if (nativeReady && pad != null
            && isGamepad(event.getDevice(), event.getSource())
            && event.getKeyCode() != KeyEvent.KEYCODE_BACK)
            return pad.gamepadKey(event);
        // Back reaches the game as Escape.
        if (nativeReady && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the first down event of a press sends Escape, so held-key repeats do not send
            // it again; repeats and any other actions are still consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                onNativeKeyDown(KeyEvent.KEYCODE_ESCAPE);
            else if (event.getAction() == KeyEvent.ACTION_UP)
                onNativeKeyUp(KeyEvent.KEYCODE_ESCAPE);
            return true;
        }
        // Virtual devices such as the soft keyboard do not count as peripheral use.
        if (pad != null && event.getDevice() != null && !event.getDevice().isVirtual()) pad.peripheralUsed();
        return super.dispatchKeyEvent(event);
    }

    // Captured-pointer button presses and releases go straight to SDL as
    // relative mouse events; everything else takes SDL's own path.
    @Override protected SDLSurface createSDLSurface(Context context) {
        return new SDLSurface(context) {
            @Override public boolean onCapturedPointerEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action != MotionEvent.ACTION_BUTTON_PRESS
                        && action != MotionEvent.ACTION_BUTTON_RELEASE)
                    return super.onCapturedPointerEvent(event);
                // The button state goes to SDL as the button, with zero movement and relative set
                // to true, so the pointer does not move.
                SDLActivity.onNativeMouse(event.getButtonState(),
                    action == MotionEvent.ACTION_BUTTON_PRESS
                        ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                    0.0f, 0.0f, true);
                if (pad != null) pad.peripheralUsed();
                return true;
            }
        };
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick moves go to the pad; joystick events with other actions take SDL's path.
        if (nativeReady && pad != null && event.isFromSource(InputDevice.SOURCE_JOYSTICK)
                && event.getActionMasked() == MotionEvent.ACTION_MOVE)
            return pad.gamepadMotion(event);
        if (pad != null && event.isFromSource(InputDevice.SOURCE_MOUSE))
            pad.peripheralUsed();
        return super.dispatchGenericMotionEvent(event);
    }

    private static boolean isGamepad(InputDevice device, int source) {
        // When the device is unknown, the event's own source bits are checked instead.
        int sources = device != null ? device.getSources() : source;
        // The whole mask must match because the source constants share class bits; a test for any
        // nonzero bit would also pass for a keyboard, whose source shares the button class bit
        // with SOURCE_GAMEPAD.
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /** The mod named in the game directory's .mod file if it is a valid name of an
        existing mods/ directory; otherwise bf2. */
    static String mod(File dir) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(new File(dir, ".mod"))) {
            byte[] buffer = new byte[128];
            int length = in.read(buffer);
            // Reads at most 128 bytes and trims surrounding whitespace, such as a trailing newline
            // left by an editor.
            String value = length > 0 ? new String(buffer, 0, length, "ISO-8859-1").trim() : "";
            // The pattern allows only letters, digits, underscore, dot and hyphen, so a name with
            // a slash or a space falls back to bf2.
            if (value.matches("[A-Za-z0-9_.-]+")
                    && new File(dir, "mods/" + value).isDirectory())
                return value;
        } catch (Exception ignored) {}
        return "bf2";
    }

    /** Mod directories holding a mod.desc, sorted by name with bf2 first and xpack
        after it; each entry is {folder, title}. */
    static String[][] mods(File dir) {
        java.util.List<String[]> mods = new java.util.ArrayList<>();
        File[] entries = new File(dir, "mods").listFiles();
        if (entries == null) entries = new File[0];
        // Names are sorted without regard to case, so the other mods come out in alphabetical
        // order.
        java.util.Arrays.sort(entries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (File entry : entries) {
            String name = entry.getName();
            if (!entry.isDirectory() || !name.matches("[A-Za-z0-9_.-]+")) continue;
            File descriptor = null;
            File[] files = entry.listFiles();
            if (files != null) for (File file : files)
                if (file.getName().equalsIgnoreCase("mod.desc")) descriptor = file;
            if (descriptor == null) continue;
            String title = name.equalsIgnoreCase("bf2") ? "Battlefield 2"
                : name.equalsIgnoreCase("xpack") ? "Special Forces"
                : modTitle(descriptor, name);
            String[] mod = new String[] {name, title};
            // Worked through for alpha, bf2, xpack and zeta: alpha gives [alpha], bf2 is put in
            // front, xpack goes in at index 1 because bf2 is first, and zeta is appended, giving
            // bf2, xpack, alpha, zeta.
            if (name.equalsIgnoreCase("bf2")) mods.add(0, mod);
            else if (name.equalsIgnoreCase("xpack"))
                mods.add(mods.isEmpty() || !mods.get(0)[0].equalsIgnoreCase("bf2") ? 0 : 1, mod);
            else mods.add(mod);
        }
        return mods.toArray(new String[0][]);
    }

    /** The <title> of a mod.desc; the folder name with spaces instead when the
        title is missing, empty, all caps or longer than 40 characters. */
    private static String modTitle(File descriptor, String folder) {
        // For example, the folder my_mod falls back to the title my mod.
        String fallback = folder.replace('_', ' ');
        try {
            String text = new String(java.nio.file.Files.readAllBytes(descriptor.toPath()), "ISO-8859-1");
            java.util.regex.Matcher title = java.util.regex.Pattern.compile(
                "<title[^>]*>([^<]*)</title>", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(text);
            if (title.find()) {
                String value = title.group(1).trim();
                // The caps test covers only uppercase letters, digits and underscore: MY_MOD falls
                // back to the folder name, while My Mod is kept.
                if (!value.isEmpty() && !value.matches("[A-Z0-9_]+") && value.length() <= 40) return value;
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    static void setMod(File dir, String value) {
        // Replaces the whole file; mod trims the value when reading it back and accepts it only if
        // the folder exists.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, ".mod"))) {
            out.write(value.getBytes("ISO-8859-1"));
        } catch (Exception ignored) {}
    }

    /** Moves the game's HUD pointer; ignored when the engine lacks the call. */
    static void placeHudPointer(float x, float y) {
        try { nativePlaceHudPointer(x, y); } catch (UnsatisfiedLinkError ignored) {}
    }
    /** Right-click at the HUD pointer; false when the engine does not export the call. */
    static boolean hudRightClick() {
        try { nativeHudRightClick(); return true; } catch (UnsatisfiedLinkError e) { return false; }
    }

    /**
     * Pass-throughs that let the pad send keys and mouse events through SDL's static entry points.
     */
    static void keyDown(int code) { onNativeKeyDown(code); }
    static void keyUp(int code) { onNativeKeyUp(code); }
    static void mouse(int button, int action, float x, float y, boolean relative) {
        onNativeMouse(button, action, x, y, relative);
    }

    /** Opens the soft keyboard for plain text without suggestions. */
    void showKeyboard() {
        // The visible-password variation together with the no-suggestions flag keeps the keyboard
        // from suggesting or correcting words; the input area is given as a 1x1 box at the origin.
        showTextInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 0, 0, 1, 1);
    }

    /**
     * These bind to the loaded libraries when first called; a missing export throws
     * UnsatisfiedLinkError, which the poll loop and the HUD helpers catch.
     */
    private static native int nativeControlMap();
    private static native int nativeHudPointer();
    private static native int nativeInGame();
    private static native void nativePlayerStates(int[] out);
    private static native void nativePlaceHudPointer(float x, float y);
    private static native void nativeHudRightClick();
    private static native boolean nativeSetGameDir(String path, String log);
    private static native void nativeLog(String message);
}
