/*
 * Runs the launcher and then the game screen under Robolectric with native graphics. For each
 * screen it prints the visible texts and saves a PNG under target/, and at the end it prints the
 * recorded engine events and the engine log. The display is switched to an 800 by 400 dp landscape
 * configuration before the game activity is built.
 */
package io.github.garlanex.openbf2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The start command (see README): the launcher, its Play button, then the game screen. Not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * After Play it polls every 50 ms, up to 600 times, about 30 seconds, for a started activity,
     * and it fails if none arrives.
     */
    @Test public void start() throws Exception {
        Activity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        show(setup, "launcher");
        Game.view(setup, "Play").performClick();
        Intent game = null;
        for (int i = 0; i < 600 && game == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            game = shadowOf(setup).getNextStartedActivity();
        }
        if (game == null) throw new AssertionError("Play started no game");
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
        SDLActivity.events.clear();
        Activity screen = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        // Lets the game screen process its pending work before it is captured.
        Game.poll();
        show(screen, "game");
        System.out.println("== engine: " + SDLActivity.events);
        File log = new File(screen.getExternalFilesDir(null), "openbf2.log");
        System.out.println("== engine log " + log + ":\n" + new String(Files.readAllBytes(log.toPath())));
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " screen, texts:");
        texts(root);
        // A view that has not been laid out has zero width or height, which createBitmap rejects,
        // so each side is at least 1 pixel.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
            Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }

    /**
     * Walks the whole tree depth first and prints only text views that are shown and not empty, in
     * child order.
     */
    private static void texts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
    }
}
