package io.github.garlanex.openbf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.view.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GameActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = SetupActivity.gameDir(context);
    /**
     * The screen arguments expected for the 800x400 dp qualifiers on this class.
     */
    private static final String SCREEN = "+fullscreen 1 +szx 800 +szy 400";

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // ISO-8859-1 stores one byte per character, so read returns exactly the text that write
        // stored.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test public void startsTheEngineWithTheChosenSettings() throws Exception {
        write(new File(dir, "mods/mymod/mod.desc"), "<title>Mine</title>");
        GameActivity.setMod(dir, "mymod");
        Game.start();
        File provider = new File(context.getFilesDir(), "state/OpenBF2/online-openspy.json");
        assertEquals("start main +modPath mods/mymod " + SCREEN + " +restart 1 +onlineProviderConfig "
            + provider.getAbsolutePath(), SDLActivity.events.get(0));
        // The provider file written at start names openspy.net.
        assertTrue(read(provider).contains("openspy.net"));

        write(new File(dir, ".play-intros"), "");
        Online.set(dir, Online.OFF);
        Game.start();
        // With .play-intros present and online off, the command ends after the screen arguments,
        // without +restart or the provider config.
        assertEquals("start main +modPath mods/mymod " + SCREEN, SDLActivity.events.get(0));
    }

    @Test public void replaysAFreshRestartAndDropsAStaleOne() throws Exception {
        File restart = GameActivity.restartFile(context);
        // The replay drops its own +szx, +szy and +fullscreen in favour of the screen arguments,
        // and strips the quotes from "+map" "a b".
        write(restart, "+szx 10 +modPath mods/x \"+map\" \"a b\" +fullscreen 0 +szy 20");
        Game.start();
        assertEquals("start main +modPath mods/x +map a b " + SCREEN, SDLActivity.events.get(0));
        // A restart file is used once and then deleted.
        assertFalse(restart.exists());

        write(restart, "+modPath mods/x");
        // Ten minutes old: the file is ignored and deleted, and start falls back to mods/bf2 with
        // the default arguments.
        restart.setLastModified(System.currentTimeMillis() - 600_000L);
        Game.start();
        assertEquals("start main +modPath mods/bf2 " + SCREEN + " +restart 1 +onlineProviderConfig "
            + new File(context.getFilesDir(), "state/OpenBF2/online-openspy.json"), SDLActivity.events.get(0));
        assertFalse(restart.exists());
    }

    @Test public void rewritesEveryProfileForGraphicsAndHosting() throws Exception {
        File profile = new File(CdKeys.dataDir(context.getFilesDir()), "Profiles/0001");
        // Lines go in with CRLF endings and come out with LF. Graphics level 2 sets scheme 2 and
        // antialiasing Off.
        write(new File(profile, "Video.con"), "VideoSettings.setVideoOptionScheme 1\r\nVideoSettings.setAntialiasing 4x\r\n");
        write(new File(profile, "ServerSettings.con"), "sv.internet 0\nsv.serverName \"x\"\n");
        Graphics.set(dir, 2);
        Online.setHostOnInternet(dir, true);
        Game.start();
        assertEquals("VideoSettings.setVideoOptionScheme 2\nVideoSettings.setAntialiasing Off\n",
            read(new File(profile, "Video.con")));
        assertEquals("sv.internet 1\nsv.serverName \"x\"\n", read(new File(profile, "ServerSettings.con")));
    }

    private static void exited(int reason, long time) {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.ACTIVITY_SERVICE);
        // Records one exit with this reason and timestamp in the shadowed ActivityManager.
        shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(reason).setTimestamp(time).build());
    }

    @Test public void keepsTheLogOfARunThatDidNotQuitItself() throws Exception {
        File logs = context.getExternalFilesDir(null);
        for (String old : Arrays.asList("20000101-000000", "20000102-000000", "20000103-000000"))
            write(new File(logs, "openbf2.crash-" + old + ".log"), old);
        write(new File(logs, "openbf2.log"), "the crashed run");
        // A native crash after the logs were written, so the last run's log counts as crashed.
        exited(ApplicationExitInfo.REASON_CRASH_NATIVE, System.currentTimeMillis());
        Game.start();
        String[] kept = logs.list((d, n) -> n.startsWith("openbf2.crash-"));
        Arrays.sort(kept);
        assertEquals(3, kept.length);
        // Still three crash logs: the oldest is dropped and the 20000102 one is now first.
        assertEquals("openbf2.crash-20000102-000000.log", kept[0]);
        assertEquals("the crashed run", read(new File(logs, kept[2])));
        assertTrue(read(new File(logs, "openbf2.log")).contains("that run's log is kept as " + kept[2]));

        // A newer self-exit record: this start adds no crash log.
        exited(ApplicationExitInfo.REASON_EXIT_SELF, System.currentTimeMillis() + 5000);
        Game.start();
        assertEquals(3, logs.list((d, n) -> n.startsWith("openbf2.crash-")).length);
    }

    @Test public void backKeyReachesTheEngineAsEscapeOncePerPress() {
        GameActivity game = Game.start();
        SDLActivity.events.clear();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        game.dispatchKeyEvent(down);
        // A repeat with repeatCount 1 while Back is held sends nothing more, so one press gives
        // exactly one down and one up.
        game.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("keyDown 111", "keyUp 111"), SDLActivity.events);
    }
}
