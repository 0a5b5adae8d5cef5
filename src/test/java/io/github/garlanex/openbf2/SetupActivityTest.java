/*
 * Drives the launcher screen under Robolectric and checks what each control leaves behind on disk
 * and in the game's start arguments. A test content provider serves files from a temporary folder
 * as documents, so the folder and file pickers can be answered with URIs built for its authority.
 * pick presses a button, returns such a URI as the activity result, and await spins the main
 * looper until the activity's busy flag clears. Helpers build zips in memory, lay out a level
 * under mods/bf2 with or without pathfinding data, and read the result line from the view tree.
 * play presses Play, checks that a GameActivity was started, then builds that activity so its
 * start arguments can be read.
 */
package io.github.garlanex.openbf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric supplies the activities, the content provider and the main looper without a device;
 * the waiting helpers still sleep between looper turns, so work done off the main thread gets time
 * to finish.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Documents is registered under this authority in documents(), and pick builds every URI with
     * it; the two must match for the launcher's queries and opens to reach the provider.
     */
    private static final String AUTHORITY = "io.github.garlanex.openbf2.test.documents";
    /**
     * Button labels must match the launcher's texts exactly, since click finds views by text; pick
     * also compares against FROM_FOLDER to choose the expected intent action and URI kind.
     */
    private static final String FROM_FOLDER = "Add mod from folder";
    private static final String FROM_FILE = "Add mod from file (zip or installer)";
    private static final String MOD_DESC = "<mod><title>My Test Mod</title></mod>";
    /**
     * Four mount lines: one inside MyMod itself, one in a SharedLib folder the tests supply, one
     * in the base mods/bf2 folder that the tests create, and one in Missing_Pack, which no test
     * supplies. The tests expect SharedLib to be added, bf2 to go unmentioned, and missing_pack,
     * lowercased, to be reported as missing.
     */
    private static final String MOUNTS = "fileManager.mountArchive mods/MyMod/Archives/client.zip Objects\n"
        + "fileManager.mountArchive mods/SharedLib/Archives/shared.zip Objects\n"
        + "fileManager.mountArchive mods/bf2/Archives/menu.zip Menu\n"
        + "fileManager.mountArchive mods/Missing_Pack/Archives/m.zip Objects\n";
    /**
     * Name and content pairs for zip(): MyMod with its mod.desc, mount list, one archive and a
     * program starting with "MZ", plus SharedLib's archive, five entries in all; the tests expect
     * the program not to be copied into mods.
     */
    private static final String[] MYMOD = {"MyMod/mod.desc", MOD_DESC, "MyMod/clientarchives.con", MOUNTS,
        "MyMod/Archives/client.zip", "c", "MyMod/bin/launcher.exe", "MZ", "SharedLib/Archives/shared.zip", "s"};
    /**
     * Two control point templates with ids 1 and 2, and one placed object of each at mirrored
     * positions on layer 1. The bot pass is expected to copy this text unchanged into the
     * gpm_coop/16 folder and to build strategic areas from these points.
     */
    private static final String CONTROL_POINTS = "ObjectTemplate.create ControlPoint CP_16_Alpha\n"
        + "ObjectTemplate.controlPointId 1\n\nObjectTemplate.create ControlPoint CP_16_Bravo\n"
        + "ObjectTemplate.controlPointId 2\n\nObject.create CP_16_Alpha\nObject.absolutePosition 100.0/20.0/100.0\n"
        + "Object.layer 1\n\nObject.create CP_16_Bravo\nObject.absolutePosition -100.0/20.0/-100.0\nObject.layer 1\n";
    /**
     * Level description with a single 16-player conquest mode and no ai attribute; tests compare a
     * .desc against this exact text to tell whether Play rewrote it.
     */
    private static final String DESC = "<map><modes>\n  <mode type=\"gpm_cq\">\n"
        + "    <maptype players=\"16\" type=\"headon\">Conquest, 16 players</maptype>\n  </mode>\n</modes></map>\n";

    /**
     * Holds the documents root; JUnit creates it before each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Game folder the launcher works in; tests write mods and levels here before launch() so they
     * are there when the launcher builds its screen.
     */
    private final File dir = SetupActivity.gameDir(context);

    /** Stands in for the system's document provider: document "primary:<path>" is the file at path under root. */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; documents() sets it
         * before each test, and file() resolves every id against it.
         */
        static File root;

        /**
         * Drops everything up to and including the first colon, so "primary:picked/Games" maps to
         * root/picked/Games; an id with no colon is used whole, because indexOf returns -1 and
         * substring(0) keeps it all.
         */
        private static File file(String id) { return new File(root, id.substring(id.indexOf(':') + 1)); }

        @Override public boolean onCreate() { return true; }

        /**
         * Serves both single-document and children queries. For a URI whose last segment is
         * "children", the second-to-last segment is the folder's id and each entry in that folder
         * becomes a row; otherwise the last segment names the one document. Ids are written back
         * as primary:<path relative to root>, so the launcher can walk a picked tree through this
         * provider. Any entry that is not a folder is reported as application/zip, whatever its
         * name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            boolean children = path.get(path.size() - 1).equals("children");
            File file = file(path.get(path.size() - (children ? 2 : 1)));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File each : children ? file.listFiles() : new File[] {file})
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, "primary:" + root.toPath().relativize(each.toPath()))
                    .add(Document.COLUMN_DISPLAY_NAME, each.getName())
                    .add(Document.COLUMN_MIME_TYPE, each.isDirectory() ? Document.MIME_TYPE_DIR : "application/zip");
            return cursor;
        }

        /**
         * Ignores the requested mode and opens read-only: it takes the document id from the URI
         * and maps it through file(). A missing file ends in FileNotFoundException from
         * ParcelFileDescriptor.open.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Required abstract overrides that do nothing: no type, no insert, and 0 rows changed.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Runs before each test. It gives the provider a fresh folder and registers it under
     * AUTHORITY, so URIs from pick resolve to the files the test wrote under Documents.root.
     */
    @Before public void documents() throws Exception {
        Documents.root = temp.newFolder("documents");
        Robolectric.buildContentProvider(Documents.class).create(AUTHORITY);
    }

    /**
     * Creates missing parent folders first, then overwrites any existing file; returns the file so
     * a caller can keep a handle on it, as the restart test does.
     */
    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static File write(File file, String text) throws Exception {
        // ISO-8859-1 turns each char below 256 into exactly one byte, so read() gives back the
        // same text and the byte-level comparisons hold.
        return write(file, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** A zip of name, text pairs. */
    private static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return bytes.toByteArray();
    }

    /** A level in mods/bf2 with its .desc; its server.zip has pathfinding when bots is set. */
    private File level(String name, boolean bots, String desc) throws Exception {
        // Both variants hold GameModes/gpm_cq/16/GameplayObjects.con with CONTROL_POINTS, the
        // 16-player conquest layout that the bot tests expect Play to copy into a coop mode.
        File level = new File(dir, "mods/bf2/Levels/" + name);
        write(new File(level, "server.zip"), bots
            ? zip("AIPathfinding/Infantry.ai", "p", "AI/AI.ai", "a", "GameModes/gpm_cq/16/GameplayObjects.con", CONTROL_POINTS)
            : zip("GameModes/gpm_cq/16/GameplayObjects.con", CONTROL_POINTS));
        write(new File(level, "Info/" + name + ".desc"), desc);
        return level;
    }

    private static SetupActivity launch() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // view tree exists for Game.view lookups.
        return Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    private static void click(Activity activity, String text) {
        // A missing view fails with the sought text as the message, rather than with a
        // NullPointerException from performClick.
        TextView view = Game.view(activity, text);
        assertNotNull(text, view);
        view.performClick();
    }

    private static boolean checked(Activity activity, String text) {
        // Casts with no null check, so asking about an option the screen does not show throws.
        return ((CompoundButton) Game.view(activity, text)).isChecked();
    }

    /** Waits for the launcher's worker to finish and its result to be shown. */
    private static void await(SetupActivity activity) throws Exception {
        // Drains the main looper once so posted work starts. It then polls up to 2000 times at 10
        // ms, about 20 seconds, turning the looper each round so results posted back to the main
        // thread are delivered; the final assert turns a timeout into a failure.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 2000 && activity.busy; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(activity.busy);
    }

    /** Presses a picker button and hands back the document at path as the system would. */
    private static void pick(SetupActivity activity, String button, String path) throws Exception {
        // The folder button must send ACTION_OPEN_DOCUMENT_TREE and gets a tree URI back; any
        // other button must send ACTION_OPEN_DOCUMENT and gets a plain document URI. Both URIs
        // carry the id primary:<path> under AUTHORITY, so Documents resolves them to root/<path>.
        click(activity, button);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri uri;
        if (button.equals(FROM_FOLDER)) {
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
            uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
        } else {
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
            uri = DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
        }
        // receiveResult hands the URI to the activity as an OK result for the intent it started,
        // which begins the import that await then waits out.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        await(activity);
    }

    /** The text the launcher shows last (its result line). */
    private static String result(Activity activity) {
        // Goes from the content view to its first child, then to that child's first child, and
        // takes the last child of that group as a TextView; a change in the launcher's view
        // nesting breaks this lookup.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen = (ViewGroup) screen.getChildAt(0);
        return ((TextView) screen.getChildAt(screen.getChildCount() - 1)).getText().toString();
    }

    /** Presses Play, waits, and starts the game the launcher asked for on the engine stand-in. */
    private static GameActivity play(SetupActivity activity) throws Exception {
        click(activity, "Play");
        await(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // Clears the recorded engine events before the game activity is built, so later checks see
        // only the events from this start.
        SDLActivity.events.clear();
        return Robolectric.buildActivity(GameActivity.class, started).setup().get();
    }

    /**
     * Starts with the base game folder and MyMod present, plus profile files holding known texture
     * and hosting values. It checks the launcher's defaults, changes every option, plays, and then
     * reverts every option and plays again.
     */
    @Test public void everyChoiceReachesItsMarkerAndTheNextGameStart() throws Exception {
        write(new File(dir, "mods/bf2/mod.desc"), "");
        write(new File(dir, "mods/MyMod/mod.desc"), MOD_DESC);
        // Profile 0001 under the app's files folder is where Play is expected to write the
        // graphics and hosting choices.
        File profile = new File(context.getFilesDir(), "state/OpenBF2/Profiles/0001");
        write(new File(profile, "Video.con"), "VideoSettings.setTextureQuality 2\n");
        write(new File(profile, "ServerSettings.con"), "sv.internet 0\n");
        SetupActivity setup = launch();
        // The header must read exactly "Build <name>", a line break, then "Game folder: <dir>".
        assertNotNull(Game.view(setup, "Build " + SetupActivity.buildName(context) + "\nGame folder: " + dir));
        assertTrue(checked(setup, "Battlefield 2"));
        assertTrue(checked(setup, Graphics.NAMES[Graphics.DEFAULT]));
        assertTrue(checked(setup, Online.NAMES[Online.DEFAULT]));
        assertTrue(checked(setup, "Unlock all weapons"));

        // The mod choice and the unlocks toggle are checked through GameActivity.mod and
        // Unlocks.enabled before Play, so these two take effect on the click itself.
        click(setup, "My Test Mod");
        click(setup, "High");
        click(setup, Online.NAMES[Online.BF2HUB]);
        click(setup, "Host games on the internet");
        // Unlocks start checked, so this click turns them off, as the assertFalse below confirms.
        click(setup, "Unlock all weapons");
        click(setup, "Play the intro videos");
        assertEquals("MyMod", GameActivity.mod(dir));
        assertFalse(Unlocks.enabled(dir));
        play(setup);
        // The provider's settings file is named after the chosen provider and sits under the app's
        // files folder; its absolute path must be the last start argument.
        String provider = new File(context.getFilesDir(), "state/OpenBF2/online-bf2hub.json").getAbsolutePath();
        String arguments = String.join(" ", SDLActivity.startArguments);
        // Only the start and end are compared, because the middle holds screen size values that
        // change with the device.
        assertTrue(arguments, arguments.startsWith("+modPath mods/MyMod +fullscreen 1 "));
        assertTrue(arguments, arguments.endsWith(" +onlineProviderConfig " + provider));
        assertFalse(arguments, arguments.contains("+restart"));
        // The High graphics choice shows up as texture quality 3 and internet hosting as
        // sv.internet 1, each replacing the earlier value in place.
        assertEquals("VideoSettings.setTextureQuality 3\n", read(new File(profile, "Video.con")));
        assertEquals("sv.internet 1\n", read(new File(profile, "ServerSettings.con")));

        // Second round: back to the base game, online off, hosting off, unlocks back on, and the
        // intro option clicked a second time.
        click(setup, "Battlefield 2");
        click(setup, Online.NAMES[Online.OFF]);
        click(setup, "Host games on the internet");
        click(setup, "Unlock all weapons");
        click(setup, "Play the intro videos");
        assertTrue(Unlocks.enabled(dir));
        play(setup);
        // replaceAll removes the fullscreen flag together with the two numeric size arguments, so
        // exactly the mod path and +restart 1 must remain; with online off, no provider config
        // argument may appear.
        assertEquals("+modPath mods/bf2 +restart 1", String.join(" ", SDLActivity.startArguments)
            .replaceAll(" \\+fullscreen 1 \\+szx \\d+ \\+szy \\d+", ""));
        assertEquals("sv.internet 0\n", read(new File(profile, "ServerSettings.con")));
        assertFalse(Online.hostOnInternet(dir));
    }

    /**
     * The mod folders sit in picked/Games while the pick names picked, so the launcher has to find
     * them below the picked folder. MyMod's mount list pulls in SharedLib, and Game.dll is
     * expected to be left out of the copy.
     */
    @Test public void addsAModFromAPickedFolder() throws Exception {
        write(new File(dir, "mods/bf2/mod.desc"), "");
        File games = new File(Documents.root, "picked/Games");
        write(new File(games, "MyMod/mod.desc"), MOD_DESC);
        write(new File(games, "MyMod/clientarchives.con"), MOUNTS);
        write(new File(games, "MyMod/Archives/client.zip"), "c");
        write(new File(games, "MyMod/Game.dll"), "MZ");
        write(new File(games, "SharedLib/Archives/shared.zip"), "s");
        SetupActivity setup = launch();
        // Before the pick the mod is unknown, so the list gains its entry only through the import.
        assertNull(Game.view(setup, "My Test Mod"));
        pick(setup, FROM_FOLDER, "picked");
        // Text after the open parenthesis is not fixed by the test, so only the prefix is
        // compared.
        assertTrue(result(setup), result(setup).startsWith("Added MyMod, SharedLib. Missing: missing_pack ("));
        assertNotNull(Game.view(setup, "My Test Mod"));
        assertEquals("s", read(new File(dir, "mods/SharedLib/Archives/shared.zip")));
        assertEquals("c", read(new File(dir, "mods/MyMod/Archives/client.zip")));
        assertFalse(new File(dir, "mods/MyMod/Game.dll").exists());
    }

    @Test public void addsAModFromAnArchive() throws Exception {
        write(new File(dir, "mods/bf2/mod.desc"), "");
        // The same folders as the folder test, held in a zip at its top level.
        write(new File(Documents.root, "mymod.zip"), zip(MYMOD));
        SetupActivity setup = launch();
        pick(setup, FROM_FILE, "mymod.zip");
        assertTrue(result(setup), result(setup).startsWith("Added MyMod, SharedLib. Missing: missing_pack ("));
        assertNotNull(Game.view(setup, "My Test Mod"));
        assertEquals("s", read(new File(dir, "mods/SharedLib/Archives/shared.zip")));
        assertFalse(new File(dir, "mods/MyMod/bin/launcher.exe").exists());
    }

    /**
     * Dropping the last 30 bytes removes the 22-byte end record, which has no comment here, and
     * the tail of the central directory, while every entry's local data stays. The launcher must
     * report the cut after 5 files and add nothing at all.
     */
    @Test public void refusesAnArchiveCutShortAndAddsNothing() throws Exception {
        byte[] whole = zip(MYMOD);
        write(new File(Documents.root, "mymod.zip"), Arrays.copyOf(whole, whole.length - 30));
        SetupActivity setup = launch();
        pick(setup, FROM_FILE, "mymod.zip");
        assertTrue(result(setup), result(setup).startsWith("the file is cut short (it ends after 5 of its files)"));
        assertNull(Game.view(setup, "My Test Mod"));
        // Neither the mods folder nor the .adding-mods folder may remain after the failed import.
        assertFalse(new File(dir, "mods").exists());
        assertFalse(new File(dir, ".adding-mods").exists());
    }

    /**
     * The zip holds a file for an existing level, one for a level not installed, and a README.
     * Only the first is copied, into Test_Map as server_retail.zip, even though the entry's folder
     * name is lowercase; the second is counted as not on this phone.
     */
    @Test public void addsOnlineMapFilesToTheirLevelsAndCountsThem() throws Exception {
        new File(dir, "mods/bf2/Levels/Test_Map").mkdirs();
        write(new File(Documents.root, "online.zip"), zip("retail/bf2/test_map/server.zip", "retail",
            "retail/bf2/not_installed/server.zip", "x", "README.txt", "r"));
        SetupActivity setup = launch();
        // The counter on the launcher reads 0 until a level has such a file, and 1 after the
        // import.
        assertNotNull(Game.view(setup, "0 maps ready for internet play"));
        pick(setup, "Add online map files (zip)", "online.zip");
        assertEquals("Online map files added for 1 maps (1 maps not on this phone). Joining internet servers now uses them.",
            result(setup));
        assertEquals("retail", read(new File(dir, "mods/bf2/Levels/Test_Map/server_retail.zip")));
        assertNotNull(Game.view(setup, "1 maps ready for internet play"));

        // A zip cut inside a stored entry: the read fails, and nothing is left behind.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("bf2/test_map/server.zip");
            // A STORED entry needs its size and CRC set before putNextEntry; with them set, its
            // data is written right after a 30-byte local header and the 23-byte name.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(6);
            CRC32 crc = new CRC32();
            crc.update("online".getBytes(StandardCharsets.ISO_8859_1));
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write("online".getBytes(StandardCharsets.ISO_8859_1));
        }
        // 30 + 23 = 53 bytes of header and name, so keeping 56 leaves only 3 of the 6 data bytes
        // and the read must fail inside the entry.
        write(new File(Documents.root, "cut.zip"), Arrays.copyOf(bytes.toByteArray(), 56));
        pick(setup, "Add online map files (zip)", "cut.zip");
        // The message names the level being written, and the listing that follows shows the
        // partial write was removed, leaving only the earlier server_retail.zip.
        assertEquals("the file is cut short at Test_Map; copy it to the phone again", result(setup));
        assertEquals("[server_retail.zip]", Arrays.toString(new File(dir, "mods/bf2/Levels/Test_Map").list()));
    }

    /**
     * The level has pathfinding, so the first Play is expected to add a gpm_coop/16 folder to
     * server.zip and to list a coop mode with ai="1" in the .desc. It then checks that a second
     * Play skips the pass and that Redo bot maps makes it run again.
     */
    @Test public void playAddsBotModesOnceThenStartsTheGame() throws Exception {
        File level = level("Test_Map", true, DESC);
        File desc = new File(level, "Info/Test_Map.desc");
        SetupActivity setup = launch();
        play(setup);
        try (ZipFile zip = new ZipFile(new File(level, "server.zip"))) {
            assertEquals(CONTROL_POINTS, new String(zip.getInputStream(
                zip.getEntry("GameModes/gpm_coop/16/GameplayObjects.con")).readAllBytes(), StandardCharsets.ISO_8859_1));
            String areas = new String(zip.getInputStream(
                zip.getEntry("GameModes/gpm_coop/16/AI/StrategicAreas.ai")).readAllBytes(), StandardCharsets.ISO_8859_1);
            // The generated areas must carry the MapSizes.GENERATED marker and be built with
            // createFromControlPoint from the copied control points.
            assertTrue(areas, areas.contains(MapSizes.GENERATED) && areas.contains("createFromControlPoint"));
        }
        String listed = read(desc);
        assertTrue(listed, listed.contains("<maptype ai=\"1\" players=\"16\" type=\"headon\">")
            && listed.contains("<mode type=\"gpm_coop\">"));

        // A second Play finds the pass done and leaves the level alone; after Redo bot maps it runs again.
        write(desc, DESC);
        // Keeps server.zip as the first pass left it, so the rerun below can be checked for
        // producing the same bytes.
        byte[] server = Files.readAllBytes(new File(level, "server.zip").toPath());
        play(setup);
        // The restored .desc is left as written, which shows the second Play skipped the pass.
        assertEquals(DESC, read(desc));
        click(setup, "Redo bot maps");
        play(setup);
        assertEquals(listed, read(desc));
        // After Redo the .desc matches the first pass's text and server.zip is byte-for-byte the
        // same, so a rerun neither duplicates nor alters entries.
        assertArrayEquals(server, Files.readAllBytes(new File(level, "server.zip").toPath()));
    }

    @Test public void aPendingRestartStartsTheGameAtOnce() throws Exception {
        // With a restart file present, launch() alone starts GameActivity, with no Play press.
        File restart = write(GameActivity.restartFile(context), "+modPath mods/xpack +map x");
        Intent started = shadowOf(launch()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        SDLActivity.events.clear();
        Robolectric.buildActivity(GameActivity.class, started).setup();
        // The file's arguments come first, followed by +fullscreen 1; only the first 6 tokens are
        // compared, because size arguments follow.
        assertEquals("+modPath mods/xpack +map x +fullscreen 1", String.join(" ",
            Arrays.copyOf(SDLActivity.startArguments, 6)));

        write(restart, "+modPath mods/xpack");
        // Moving the file's time 600000 ms, ten minutes, into the past makes launch start nothing.
        restart.setLastModified(System.currentTimeMillis() - 600_000L);
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test public void aLevelWithoutPathfindingLosesItsBotListings() throws Exception {
        // The .desc claims bots on conquest and lists a coop mode, yet server.zip has no
        // pathfinding. Play must strip both back to DESC and leave server.zip unchanged.
        File level = level("No_Bots", false, DESC.replace("<maptype", "<maptype ai=\"1\"")
            .replace("</modes>", "  <mode type=\"gpm_coop\">\n    <maptype players=\"16\">Co-op</maptype>\n  </mode>\n</modes>"));
        byte[] server = Files.readAllBytes(new File(level, "server.zip").toPath());
        play(launch());
        assertEquals(DESC, read(new File(level, "Info/No_Bots.desc")));
        assertArrayEquals(server, Files.readAllBytes(new File(level, "server.zip").toPath()));
    }

    /**
     * Covers two archive layouts: a zip that follows other bytes inside an installer, and a zip
     * with mod.desc at its top level.
     */
    @Test public void archiveBehindAnInstallerOrWithModDescAtItsRoot() throws Exception {
        write(new File(dir, "mods/bf2/mod.desc"), "");
        write(new File(dir, "mods/SharedLib/Archives/shared.zip"), "mine");
        // 5000 pseudo-random bytes from a fixed seed come before the zip, so the archive has to be
        // found after a prefix; the seed makes that prefix the same on every run.
        byte[] stub = new byte[5000];
        new Random(1).nextBytes(stub);
        ByteArrayOutputStream installer = new ByteArrayOutputStream();
        installer.write(stub);
        installer.write(zip(MYMOD));
        write(new File(Documents.root, "mymod_setup.exe"), installer.toByteArray());
        write(new File(Documents.root, "Top Level Mod.zip"), zip("mod.desc", "<title>Top</title>", "Archives/a.zip", "a"));
        SetupActivity setup = launch();

        // A mount already in mods/ is neither taken from the archive nor missing.
        pick(setup, FROM_FILE, "mymod_setup.exe");
        // SharedLib already exists with its own content, so only MyMod is named as added and the
        // existing shared.zip keeps "mine".
        assertTrue(result(setup), result(setup).startsWith("Added MyMod. Missing: missing_pack ("));
        assertEquals("mine", read(new File(dir, "mods/SharedLib/Archives/shared.zip")));
        assertNotNull(Game.view(setup, "My Test Mod"));

        // The mod.desc at the root goes into a folder named after the file's display name.
        pick(setup, FROM_FILE, "Top Level Mod.zip");
        // The display name "Top Level Mod.zip" becomes the folder Top_Level_Mod: spaces turn into
        // underscores and the .zip ending is dropped.
        assertEquals("Added Top_Level_Mod.", result(setup));
        assertNotNull(Game.view(setup, "Top"));
        assertEquals("a", read(new File(dir, "mods/Top_Level_Mod/Archives/a.zip")));
    }
}
