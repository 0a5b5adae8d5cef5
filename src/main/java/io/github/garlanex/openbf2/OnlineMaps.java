package io.github.garlanex.openbf2;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Installs the online (internet-server) map files from a zip laid out as
 * <mod>/<map>/server.zip into the matching level folders.
 */
final class OnlineMaps
{
    interface Progress
    {
        void report(String text);
    }

    /** The file name each level folder gets for online play. */
    static final String RETAIL = "server_retail.zip";

    /**
     * Takes the last two folders before server.zip, whatever prefix comes first: group 1 is the
     * mod, group 2 the map. For example "pack/bf2/karkand/SERVER.ZIP" gives mod "bf2" and map
     * "karkand", since matching ignores case.
     */
    private static final Pattern ENTRY = Pattern.compile(
        "(?:.*/)?([A-Za-z0-9_.-]+)/([A-Za-z0-9_.-]+)/server\\.zip",
        Pattern.CASE_INSENSITIVE);

    private OnlineMaps() {}

    /** Imports a zip of the map folders (from tools/retail_levels.py): the folder is picked by <mod>
     *  and <map>, and each <map>/server.zip is written there as server_retail.zip. Maps whose folder
     *  is not installed are counted and skipped. */
    static String importZip(ContentResolver resolver, Uri uri, File root, Progress progress) throws Exception
    {
        // Only matching entries whose level folder is missing are counted as skipped; entries that
        // don't match the pattern are not counted.
        int written = 0;
        int skipped = 0;
        byte[] buffer = new byte[65536];
        try (InputStream raw = resolver.openInputStream(uri);
             ZipInputStream zip = raw == null ? null : new ZipInputStream(
                 new BufferedInputStream(raw, 65536))) {
            if (raw == null) {
                throw new Exception("cannot open the file");
            }
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Backslashes become slashes so that zips written with Windows separators still
                // match.
                Matcher parts = ENTRY.matcher(entry.getName().replace('\\', '/'));
                if (entry.isDirectory() || !parts.matches()) {
                    continue;
                }
                File dir = levelDir(root, parts.group(1), parts.group(2));
                if (dir == null) {
                    skipped++;
                    continue;
                }
                progress.report("Adding the online files of " + dir.getName() + "...");
                // The copy goes to a .tmp file first, so a copy that fails or comes up short never
                // replaces an existing server_retail.zip.
                File tmp = new File(dir, RETAIL + ".tmp");
                long copied = 0;
                try (OutputStream out = new FileOutputStream(tmp)) {
                    int n;
                    // At the end of the current entry, read returns -1, so this copies just this
                    // one entry.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        copied += n;
                    }
                } catch (EOFException | ZipException e) {
                    // A zip cut inside an entry fails the read instead of coming up short.
                    copied = -1;
                }
                // getSize is -1 when the entry header gives no size, and then only a failed read
                // is caught.
                if (copied < 0 || entry.getSize() >= 0 && copied != entry.getSize()) {
                    tmp.delete();
                    throw new Exception("the file is cut short at " + dir.getName()
                        + "; copy it to the phone again");
                }
                File out = new File(dir, RETAIL);
                // renameTo does not reliably replace an existing file, so the old one is removed
                // first.
                out.delete();
                if (!tmp.renameTo(out)) {
                    throw new Exception("cannot write " + out);
                }
                written++;
            }
        }
        // This is also the result when every matching entry was skipped.
        if (written == 0) {
            return "No map files found (the zip that tools/retail_levels.py makes: <mod>/<map>/server.zip).";
        }
        return "Online map files added for " + written + " maps"
            + (skipped > 0 ? " (" + skipped + " maps not on this phone)" : "")
            + ". Joining internet servers now uses them.";
    }

    /** How many maps of all mods already have their online files. */
    static int count(File root)
    {
        int found = 0;
        File[] mods = new File(root, "mods").listFiles();
        if (mods == null) {
            return 0;
        }
        for (File mod : mods) {
            File levelsDir = child(mod, "Levels");
            File[] levels = levelsDir != null ? levelsDir.listFiles() : null;
            if (levels == null) {
                continue;
            }
            for (File level : levels) {
                // Only the finished file counts; a leftover .tmp does not.
                if (new File(level, RETAIL).isFile()) {
                    found++;
                }
            }
        }
        return found;
    }

    /**
     * Resolves root/mods/<mod>/Levels/<level>, ignoring case at each step. It returns null as soon
     * as any step is missing.
     */
    private static File levelDir(File root, String mod, String level)
    {
        File modDir = child(new File(root, "mods"), mod);
        File levels = modDir != null ? child(modDir, "Levels") : null;
        return levels != null ? child(levels, level) : null;
    }

    /** Finds a subdirectory by name, ignoring case. */
    private static File child(File dir, String name)
    {
        // listFiles is null when dir is missing or unreadable, and then this returns null. When
        // several names differ only in case, the first one listed wins.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()
                    && child.getName().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                    return child;
                }
            }
        }
        return null;
    }
}
