/*
 * Opens the touch settings screen the way the launcher's button does, changes values on it, and
 * checks both the saved TouchSettings and their effect on the in-game pad. The second test checks
 * that saving from the screen keeps the separately saved tips value.
 */
package io.github.garlanex.openbf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The same landscape size as the start command, so the screen and the pad are laid out as on a
 * wide phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TouchSettingsScreenTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The settings screen as the launcher's Touch settings button opens it. */
    private static Activity open() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        Game.view(setup, "Touch settings").performClick();
        Intent intent = shadowOf(setup).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Activity.class), intent).setup().get();
    }

    @Test public void aChangedValueAndFlagReachTheNextOverlay() throws Exception {
        Activity screen = open();
        TextView label = Game.view(screen, "Control size: 100 %");
        ViewGroup rows = (ViewGroup) label.getParent();
        // The slider is taken as the view right after its label in the same parent.
        SeekBar size = (SeekBar) rows.getChildAt(rows.indexOfChild(label) + 1);
        // The slider's range is 40 steps; the label reads 120 % at the top, so progress counts up
        // from 80 %.
        assertEquals(120 - 80, size.getMax());
        size.setProgress(size.getMax());
        assertEquals("Control size: 120 %", label.getText().toString());
        Game.view(screen, "Vibration feedback").performClick();
        TouchSettings saved = TouchSettings.load(context);
        assertEquals(120, saved.size);
        assertFalse(saved.haptics);

        FpsPad pad = Game.pad(Game.start());
        Game.poll();
        // The saved 120 % reaches the pad as a button scale of exactly 1.2.
        assertEquals(1.2f, pad.buttonScale(), 0f);
        // ESC in the menu answers without vibrating.
        Game.touch(pad, MotionEvent.ACTION_DOWN, 0.065f * pad.getWidth(), 0.09f * pad.getHeight());
        assertTrue(SDLActivity.events.contains("keyDown 111"));
        assertNotEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(pad).lastHapticFeedbackPerformed());
    }

    @Test public void aSaveKeepsTheTipsMask() throws Exception {
        TouchSettings tips = TouchSettings.load(context);
        // Writes a tips value of 5 through saveTips, then saves again from the screen by clicking
        // the hints switch.
        tips.tips = 5;
        tips.saveTips(context);
        Game.view(open(), "Show hints").performClick();
        assertFalse(TouchSettings.load(context).hints);
        // Turning hints off must leave the earlier tips value of 5 in place.
        assertEquals(5, TouchSettings.load(context).tips);
    }
}
