package io.github.garlanex.openbf2;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** Starts the game screen on the engine stand-in and drives it. */
final class Game {
    private Game() {}

    static GameActivity start() {
        SDLActivity.events.clear();
        // Frames (the pad's postOnAnimation) then come only as the clock moves, so a poll ends.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** The engine stand-in's state; missing player states take their neutral values. */
    static void state(Context context, int inGame, int controlMap, int hud, int... states) {
        // Any states past six are dropped. Fewer values fill from the front, so pw, ww, sw and cw
        // leave the last two at these defaults.
        int[] all = {0, 0, 0, 0, 0x80008000, 0x80000000};
        System.arraycopy(states, 0, all, 0, Math.min(states.length, all.length));
        // One line of signed decimals, for example "1 1 -1 10 2 0 0 -2147450880 -2147483648" for
        // FOOT and AIMS with the defaults.
        StringBuilder line = new StringBuilder(inGame + " " + controlMap + " " + hud);
        for (int value : all) line.append(' ').append(value);
        File dir = SetupActivity.gameDir(context);
        dir.mkdirs();
        // FileWriter replaces the file, so each call fully overwrites the previous state.
        try (FileWriter out = new FileWriter(new File(dir, "engine-state.txt"))) {
            out.write(line.toString());
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so that callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    /** A touch layout file of these lines. */
    static void layoutFile(Context context, String... lines) throws IOException {
        Files.write(new File(context.getFilesDir(), "touch-layout.txt").toPath(),
            ("openbf2-touch-layout 1\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static void poll() {
        // 60 ms covers at least one of the pad's 50 ms polls.
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
    }

    static FpsPad pad(GameActivity activity) {
        return (FpsPad) find(activity.getWindow().getDecorView(), view -> view instanceof FpsPad);
    }

    /** The view of an activity's screen that shows exactly this text, or null. */
    static TextView view(Activity activity, String text) {
        return (TextView) find(activity.getWindow().getDecorView(),
            view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    /**
     * Depth-first search in which a parent is tested before its children. The first match wins.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch, so no view may keep a reference to it.
        event.recycle();
    }
}
