package io.github.garlanex.openbf2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs what the Mod Manager is handed into {@code <game>/mods/<name>}.
 *
 * <ul>
 *   <li><b>a picked folder</b> - searched for folders that hold a mod.desc;</li>
 *   <li><b>an archive</b> - whatever sits in front of the zip is skipped, the zip is unpacked
 *       without its Windows programs and then searched the same way.</li>
 * </ul>
 *
 * <p>Every found mod's clientarchives.con / serverarchives.con name further folders under
 * {@code mods/}; these are matched by name against everything that was found. A mount that
 * nothing found matches and that is not in {@code mods/} already is reported as missing.
 *
 * <p>The base game and the expansion pack ({@code bf2}, {@code xpack}) are never taken.
 *
 * <p>A finished copy is put in place with a rename. A copy of the same mod that is already
 * installed is set aside first and put back if the rename fails.
 */
final class ModImport {

    /**
     * Case-blind, and the trailing slash is required: "mods/MyMod/Archives/x.zip" yields "MyMod",
     * while a bare "mods/MyMod" yields nothing.
     */
    private static final Pattern MOUNT = Pattern.compile("(?i)mods/([A-Za-z0-9_.-]+)/");

    /** How deep below a picked folder mods are searched for. */
    private static final int MAX_DEPTH = 3;

    /** How deep below the unpacked archive mods are searched for. */
    private static final int ARCHIVE_DEPTH = 4;

    /** The entry count an end record gives when the real count does not fit in 16 bits. */
    private static final int ZIP64_COUNT = 65535;

    /** The signature of a zip local file header. */
    private static final byte[] LOCAL_HEADER = {'P', 'K', 3, 4};

    /** How many bytes after a signature are checked for a plausible entry header. */
    private static final int PEEK = 26;

    /** How far the signature search may read before it gives up on an archive. */
    private static final long MAX_SCAN = 256L * 1024 * 1024;

    interface Progress {
        void report(String message);
    }

    private final ContentResolver resolver;
    private final File game;
    private final Progress progress;

    /** What was installed, what is missing and what was left out, so the caller can say what happened. */
    final List<String> added = new ArrayList<>();
    final List<String> missing = new ArrayList<>();
    final List<String> skipped = new ArrayList<>();

    /**
     * Counts bytes over the whole import, not per file, so progress shows the running total.
     */
    private long copied;

    ModImport(ContentResolver resolver, File game, Progress progress) {
        this.resolver = resolver;
        this.game = game;
        this.progress = progress;
    }

    /**
     * Added mods, or "No mod found" when none; then missing mounts and skipped base-game folders,
     * each only when non-empty.
     */
    String summary() {
        StringBuilder out = new StringBuilder();
        out.append(added.isEmpty() ? "No mod found (a mod is a folder with a mod.desc)."
                : "Added " + String.join(", ", added) + ".");
        if (!missing.isEmpty()) {
            out.append(" Missing: ").append(String.join(", ", missing))
                    .append(" (folders the mod loads archives from; add them too, from the folder that holds them).");
        }
        if (!skipped.isEmpty()) {
            out.append(" Not replaced: ").append(String.join(", ", skipped)).append(" (the base game).");
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ from a picked folder

    /**
     * Reads the tree the user picked through ContentResolver and places every mod found in it,
     * together with the folders its archive lists mount, into mods/.
     */
    void fromFolder(Uri tree) throws Exception {
        String root = DocumentsContract.getTreeDocumentId(tree);

        List<String[]> all = new ArrayList<>();    // { documentId, name } of every folder
        List<String[]> mods = new ArrayList<>();   // ... of every folder that holds a mod.desc
        walk(tree, root, nameOf(root), 0, all, mods);

        Map<String, String[]> modsDirs = new LinkedHashMap<>();   // lowercased name -> { documentId, name }
        for (String[] dir : mods) {
            // Two mods whose names differ only in case share one key; the later one found is the
            // one installed.
            modsDirs.put(dir[1].toLowerCase(Locale.ROOT), dir);
        }

        for (String[] dir : mods) {
            // The newline keeps a name at the end of one file from joining the start of the other
            // into a false match; a missing file reads as empty.
            String con = childText(tree, dir[0], "clientarchives.con") + "\n"
                    + childText(tree, dir[0], "serverarchives.con");

            for (String mount : mounts(con, dir[1])) {
                // A mount already in mods/ is neither copied again nor reported missing.
                if (modsDirs.containsKey(mount) || inMods(mount) != null) {
                    continue;
                }
                String[] found = null;
                for (String[] candidate : all) {
                    if (candidate[1].equalsIgnoreCase(mount)) {
                        found = candidate;
                        break;
                    }
                }
                if (found != null) {
                    // Keyed by the lowercased mount, but installed under the folder's own name.
                    modsDirs.put(mount, found);
                } else if (!missing.contains(mount)) {
                    missing.add(mount);
                }
            }
        }

        // The copy is staged inside the game folder, so placing it is a rename.
        File staging = new File(game, ".adding");

        for (String[] dir : modsDirs.values()) {
            if (isBaseGame(dir[1])) {   // the base game and the expansion pack are never taken
                skipped.add(dir[1]);
                continue;
            }
            // Clears whatever an earlier copy left in staging, so copyTree starts from an empty
            // folder.
            deleteTree(staging);
            progress.report("Adding " + dir[1] + "...");
            copyTree(tree, dir[0], staging, dir[1]);
            place(staging, dir[1]);
            added.add(dir[1]);
        }
    }

    /**
     * Collects every folder below the picked one with its name, and separately those that
     * hold a mod.desc. A folder with a mod.desc stops the descent: what it contains is that
     * mod, not another one.
     */
    private void walk(Uri tree, String dir, String name, int depth, List<String[]> all, List<String[]> mods) {
        // Every visited folder is recorded, mod folders and folders at MAX_DEPTH included, so
        // mounts can be matched anywhere the walk reached.
        all.add(new String[] { dir, name });

        String[][] children = list(tree, dir);

        for (String[] child : children) {
            // The mod.desc check comes before the depth check, so folders at MAX_DEPTH are still
            // recognised. Unlike the archive walk, the picked folder itself may be a mod.
            if (!isDir(child) && child[1].equalsIgnoreCase("mod.desc")) {
                mods.add(new String[] { dir, name });
                return;
            }
        }
        if (depth >= MAX_DEPTH) {
            return;
        }
        for (String[] child : children) {
            if (isDir(child)) {
                walk(tree, child[0], child[1], depth + 1, all, mods);
            }
        }
    }

    /** The text of a file directly inside {@code dir} (empty when there is no such file). */
    private String childText(Uri tree, String dir, String name) {
        for (String[] child : list(tree, dir)) {
            if (!isDir(child) && child[1].equalsIgnoreCase(name)) {
                try (InputStream in = resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, child[0]))) {
                    return readSmall(in);
                } catch (Exception e) {
                    return "";
                }
            }
        }
        return "";
    }

    /** Copies a document tree into a plain directory, Windows programs left on the way. */
    private void copyTree(Uri tree, String dir, File into, String mod) throws Exception {
        if (!into.isDirectory() && !into.mkdirs()) {
            throw new Exception("cannot create " + into);
        }
        for (String[] child : list(tree, dir)) {
            File target = new File(into, child[1]);
            // Folders are recursed into before the name test, so only files ending in .exe or .dll
            // are left out.
            if (isDir(child)) {
                copyTree(tree, child[0], target, mod);
                continue;
            }
            if (windowsProgram(child[1])) {
                continue;
            }
            try (InputStream in = resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, child[0]));
                 OutputStream out = new FileOutputStream(target)) {
                copyStream(in, out, "Adding " + mod, child[1]);
            }
        }
    }

    /** What a document directory lists: documentId, display name and MIME type of each child. */
    private String[][] list(Uri tree, String dir) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dir);
        try (Cursor c = resolver.query(children, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
            // A provider that returns no cursor is treated as an empty folder.
            if (c == null) {
                return new String[0][];
            }
            String[][] out = new String[c.getCount()][];
            int i = 0;
            while (c.moveToNext()) {
                out[i++] = new String[] { c.getString(0), c.getString(1), c.getString(2) };
            }
            return out;
        }
    }

    private static boolean isDir(String[] child) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(child[2]);
    }

    private static String nameOf(String documentId) {
        // The part after the last '/' or ':'; "primary:Games/mymod" gives "mymod".
        int slash = Math.max(documentId.lastIndexOf('/'), documentId.lastIndexOf(':'));
        return documentId.substring(slash + 1);
    }

    // ------------------------------------------------------------------ from an archive

    /**
     * Unpacks the zip the user picked, leaving out Windows programs, and walks the result like
     * a picked folder. A file without a zip in it is rejected with a message.
     */
    void fromArchive(Uri source, String sourceName) throws Exception {
        File staging = new File(game, ".adding-mods");
        deleteTree(staging);
        if (!staging.mkdirs()) {
            throw new Exception("cannot create " + staging);
        }

        try {
            try (InputStream raw = resolver.openInputStream(source)) {
                if (raw == null) {
                    throw new Exception("cannot open the file");
                }
                // Whatever sits in front of the zip (an installer stub, for one) is skipped.
                BufferedInputStream buffered = new BufferedInputStream(raw, 64 * 1024);
                long zipStart = skipToZip(buffered);
                if (zipStart < 0) {
                    throw new Exception("this file holds no zip archive. An installer that has to run on Windows"
                            + " (not a zip inside): install or unpack it on a PC, then add the mod's folder");
                }

                // The signature skipToZip consumed is put back in front of the rest.
                ZipEnd zipEnd = new ZipEnd(buffered, zipStart);
                // Names without the UTF-8 flag are decoded as ISO-8859-1, which maps every byte to
                // a character, so an odd name cannot make the reader fail on decoding.
                ZipInputStream zip = new ZipInputStream(new SequenceInputStream(
                        new ByteArrayInputStream(LOCAL_HEADER), zipEnd), StandardCharsets.ISO_8859_1);
                // The trailing separator keeps a sibling such as .adding-mods-x from passing the
                // prefix test below.
                String base = staging.getCanonicalPath() + File.separator;
                int entries = 0;

                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    // Counted before anything is skipped, so the total can match the central
                    // directory, which lists skipped entries too.
                    entries++;
                    // Backslash separators become slashes so such names still unpack into folders.
                    String name = entry.getName().replace('\\', '/');
                    File target = new File(staging, name);
                    if (!target.getCanonicalPath().startsWith(base)) {
                        continue;   // zip-slip
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    if (windowsProgram(name)) {
                        continue;
                    }
                    File parent = target.getParentFile();
                    // A parent may already exist from an earlier entry; it is only created when
                    // missing.
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new Exception("cannot create " + parent);
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        copyStream(zip, out, "Unpacking", name);
                    }
                }

                // Read to the end so the end record passes through the ring, then compare the
                // entry count it announces with what was read.
                byte[] buffer = new byte[65536];
                while (zipEnd.read(buffer, 0, buffer.length) > 0) { /* just walk to the end */ }
                int announced = zipEnd.entries();
                // -1 means no end record consistent with its directory was found among the last
                // 65557 bytes.
                if (announced < 0) {
                    throw new Exception("the file is cut short (it ends after " + entries
                            + " of its files). Copy it to the phone again; nothing was added");
                }
                // 65535 may mean the real count lives in a zip64 record, so no comparison is made
                // then.
                if (announced != ZIP64_COUNT && announced != entries) {
                    throw new Exception("only " + entries + " of the " + announced
                            + " files in the zip could be read; nothing was added");
                }
            }

            List<File> all = new ArrayList<>();
            List<File> mods = new ArrayList<>();

            // An archive whose top level is the mod itself is moved one level down, into a
            // folder named after the file, since the walk only takes mods below the top.
            File topDesc = child(staging, "mod.desc");
            if (topDesc != null) {
                // Drops the extension and replaces everything but letters, digits, '_', '.' and
                // '-'. Example: "Desert Combat.zip" gives "Desert_Combat".
                String name = sourceName.replaceAll("\\.[A-Za-z0-9]+$", "").replaceAll("[^A-Za-z0-9_.-]", "_");
                File holder = new File(staging.getParentFile(), ".adding-mods-" + name);
                deleteTree(holder);
                // The unpacked tree moves aside to a sibling, then a fresh .adding-mods is made
                // and the tree goes into it under the archive's name, or "mod" when that name is
                // empty.
                if (!staging.renameTo(holder)) {
                    throw new Exception("cannot rename " + staging);
                }
                // Same path as staging, so the finally block below also removes this container.
                File container = new File(game, ".adding-mods");
                container.mkdirs();
                if (!holder.renameTo(new File(container, name.isEmpty() ? "mod" : name))) {
                    throw new Exception("cannot move " + holder);
                }
            }
            walk(staging, 0, all, mods);

            Map<String, File> found = new LinkedHashMap<>();   // lowercased name -> folder
            for (File mod : mods) {
                found.put(mod.getName().toLowerCase(Locale.ROOT), mod);
            }

            // The list is iterated, not the map, because found grows inside the loop; folders
            // pulled in as mounts are not searched for further mounts.
            for (File mod : mods) {
                String con = fileText(child(mod, "clientarchives.con")) + "\n"
                        + fileText(child(mod, "serverarchives.con"));

                for (String mount : mounts(con, mod.getName())) {
                    if (found.containsKey(mount) || inMods(mount) != null) {
                        continue;
                    }
                    File hit = null;
                    for (File candidate : all) {
                        if (candidate.getName().equalsIgnoreCase(mount)) {
                            hit = candidate;
                            break;
                        }
                    }
                    if (hit != null) {
                        found.put(mount, hit);
                    } else if (!missing.contains(mount)) {
                        missing.add(mount);
                    }
                }
            }

            for (File mod : found.values()) {
                if (isBaseGame(mod.getName())) {
                    skipped.add(mod.getName());
                    continue;
                }
                progress.report("Adding " + mod.getName() + "...");
                // Each mod is renamed out of staging, so finally only deletes what was not placed.
                place(mod, mod.getName());
                added.add(mod.getName());
            }
        } finally {
            // Staging is removed whether the import succeeds or fails; mods placed before an error
            // stay in mods/.
            deleteTree(staging);
        }
    }

    /**
     * Reads up to the first local header signature that a plausible entry header follows and
     * leaves the stream right after it. Returns the offset of that signature, or {@code -1}
     * when none turns up within {@link #MAX_SCAN} bytes.
     */
    private static long skipToZip(BufferedInputStream in) throws Exception {
        long read = 0;
        int seen = 0;
        for (int b; read < MAX_SCAN && (b = in.read()) >= 0; read++) {
            if (b != (LOCAL_HEADER[seen] & 0xff)) {
                // A mismatching 'P' can itself start the signature, so the match restarts at 1
                // instead of 0.
                seen = b == 'P' ? 1 : 0;
                continue;
            }
            if (++seen < LOCAL_HEADER.length) {
                continue;
            }
            // The mark limit must cover the 26 peeked bytes; reset then leaves the stream directly
            // after the signature whether the header is accepted or not.
            in.mark(32);
            byte[] peek = new byte[PEEK];
            int n = 0;
            for (int r; n < peek.length && (r = in.read(peek, n, peek.length - n)) > 0; n += r) { }
            in.reset();
            if (n == peek.length && entryHeader(peek)) {
                // read is the offset of the signature's last byte, because the loop increments
                // after its body. Example: a signature at bytes 100 to 103 gives read = 103 and a
                // return of 100.
                return read - (LOCAL_HEADER.length - 1);
            }
            // After a rejected header the scan goes on through the peeked bytes, which reset put
            // back, so a signature inside them is still seen.
            seen = 0;
        }
        return -1;
    }

    /** Whether what follows a signature could be a real entry header - "PK\3\4" alone is not assurance enough. */
    private static boolean entryHeader(byte[] peek) {
        int version = u16(peek, 0);
        int method = u16(peek, 4);
        int nameLength = u16(peek, 22);
        // Offsets count from after the signature: version needed at 0, method at 4, file name
        // length at 22. Accepted methods are stored (0), deflate (8), deflate64 (9), bzip2 (12)
        // and LZMA (14); the name must be 1 to 1024 bytes.
        return version <= 0x3f
                && (method == 0 || method == 8 || method == 9 || method == 12 || method == 14)
                && nameLength > 0 && nameLength <= 1024;
    }

    private static int u16(byte[] a, int at) {
        return (a[at] & 0xff) | ((a[at + 1] & 0xff) << 8);
    }

    /**
     * Passes the zip through and keeps a ring of the last bytes it handed out, so the end
     * record can be checked once the reader is done.
     */
    private static final class ZipEnd extends FilterInputStream {

        /**
         * 22 bytes of end record plus the longest possible comment (65535), 65557 in all, so a
         * record at the end of the file is always still held.
         */
        private final byte[] ring = new byte[22 + 0xffff];
        private final long zipStart;

        private long count;   // how many bytes went through

        ZipEnd(InputStream in, long zipStart) {
            super(in);
            this.zipStart = zipStart;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (b >= 0) {
                keep(new byte[] { (byte) b }, 0, 1);
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = in.read(buffer, offset, length);
            if (n > 0) {
                keep(buffer, offset, n);
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            // Skipping goes through read so skipped bytes land in the ring too; handing skip to
            // the wrapped stream would leave holes in what entries() inspects.
            byte[] sink = new byte[(int) Math.min(n, 8192)];
            long total = 0;
            while (total < n) {
                int r = read(sink, 0, (int) Math.min(sink.length, n - total));
                if (r <= 0) {
                    break;
                }
                total += r;
            }
            return total;
        }

        @Override
        public void close() {
            // the underlying stream is closed by its owner
        }

        @Override
        public boolean markSupported() {
            // Rewinding would feed bytes already kept into the ring a second time and throw count
            // off, so mark is refused.
            return false;
        }

        private void keep(byte[] source, int offset, int length) {
            for (int done = 0; done < length; ) {
                // Writes wrap around the ring; a chunk longer than the ring keeps overwriting, so
                // only the last ring.length bytes survive.
                int at = (int) (count % ring.length);
                int n = Math.min(length - done, ring.length - at);
                System.arraycopy(source, offset + done, ring, at, n);
                done += n;
                count += n;
            }
        }

        /** The entry count the end record announces, or {@code -1} when no valid end record is among the last bytes. */
        int entries() {
            // Unrolls the ring into order: end[0] is the oldest kept byte and end[kept - 1] the
            // last byte read.
            int kept = (int) Math.min(count, ring.length);
            byte[] end = new byte[kept];
            for (int i = 0; i < kept; i++) {
                end[i] = ring[(int) ((count - kept + i) % ring.length)];
            }
            // Searched backwards from the last place a 22-byte record can start, so the last
            // candidate that passes every check is the one taken.
            for (int i = kept - 22; i >= 0; i--) {
                if (end[i] != 'P' || end[i + 1] != 'K' || end[i + 2] != 5 || end[i + 3] != 6) {
                    continue;
                }
                int commentLength = u16(end, i + 20);
                int entries = u16(end, i + 10);
                // A candidate counts only when its comment fits in the kept bytes, it names disk 0
                // for itself and its directory, and the count on this disk equals the total;
                // anything else is taken as signature bytes inside data or a comment.
                if (i + 22 + commentLength > end.length
                        || u16(end, i + 4) != 0 || u16(end, i + 6) != 0
                        || u16(end, i + 8) != entries) {
                    continue;
                }
                long size = u32(end, i + 12);
                long offset = u32(end, i + 16);

                // The central directory ends right before this record: its offset plus its size
                // lands here, counted from the zip's start or from the file's. An offset of
                // 0xffffffff leaves that to a zip64 record.
                long at = zipStart + 4 + count - kept + i;
                boolean zip64Offset = u16(end, i + 16) == 0xffff && u16(end, i + 18) == 0xffff;
                // The record's own file offset is zipStart + 4 + count - kept + i, since the
                // passed-through stream starts right after the 4-byte signature. Example: a
                // 1000-byte stub, 5000 bytes passed, record at the very end without comment: i =
                // 4978 and at = 5982, so a directory whose offset plus size is 5982 (counted from
                // the file) or 4982 (from the zip) passes.
                if (zip64Offset || size + offset == at || size + offset + zipStart == at) {
                    return entries;
                }
            }
            return -1;
        }

        private static long u32(byte[] a, int at) {
            return u16(a, at) | ((long) u16(a, at + 2) << 16);
        }
    }

    /**
     * Walks a directory tree looking for mod.desc files.
     *
     * @param depth how far below the scan start the walk currently is; a directory is only
     *              admitted as a mod when it is below the root the scan started from
     */
    private static void walk(File dir, int depth, List<File> all, List<File> mods) {
        all.add(dir);

        // depth > 0 keeps the unpacked top level from counting as a mod; fromArchive moves a
        // top-level mod one level down first.
        if (child(dir, "mod.desc") != null && depth > 0) {
            mods.add(dir);
            return;
        }
        // Folders at ARCHIVE_DEPTH are still checked for mod.desc, only not descended into.
        if (depth >= ARCHIVE_DEPTH) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, depth + 1, all, mods);
            }
        }
    }

    // ------------------------------------------------------------------ shared

    /**
     * The mods/ folders a mod's archive lists name, lowercased. {@code owner} is left out, so a
     * mod is not told to copy itself again.
     */
    private static List<String> mounts(String con, String owner) {
        List<String> out = new ArrayList<>();
        Matcher matcher = MOUNT.matcher(con);
        while (matcher.find()) {
            String name = matcher.group(1).toLowerCase(Locale.ROOT);
            // Names are kept lowercased and once each, so the owner's own mount and repeats drop
            // out.
            if (!name.equalsIgnoreCase(owner) && !out.contains(name)) {
                out.add(name);
            }
        }
        return out;
    }

    /** The folder of a mod already in mods/, case-blind, or null. */
    private File inMods(String name) {
        File[] existing = new File(game, "mods").listFiles();
        if (existing != null) {
            for (File dir : existing) {
                // Only folders count; a plain file named like the mod is ignored.
                if (dir.isDirectory() && dir.getName().equalsIgnoreCase(name)) {
                    return dir;
                }
            }
        }
        return null;
    }

    /** The base game and the expansion pack. */
    private static boolean isBaseGame(String folder) {
        return folder.equalsIgnoreCase("bf2") || folder.equalsIgnoreCase("xpack");
    }

    /**
     * Renames a finished copy into mods/, setting a mod that is already installed (if there is
     * one there) aside first and back on failure.
     */
    private void place(File staging, String name) throws Exception {
        File into = new File(game, "mods");
        if (!into.isDirectory() && !into.mkdirs()) {
            throw new Exception("cannot create " + into);
        }

        File takenAside = new File(game, ".replaced");
        // Clears a leftover from an earlier placement so the rename below has an unused target.
        deleteTree(takenAside);

        File installed = inMods(name);
        // inMods matches case-blind, so an installed "MyMod" is set aside for a new "mymod", and
        // the new copy takes the new name's case.
        if (installed != null && !installed.renameTo(takenAside)) {
            throw new Exception("cannot move the old " + installed);
        }
        File target = new File(into, name);
        if (!staging.renameTo(target)) {
            if (installed != null) {
                takenAside.renameTo(installed);   // put the old copy back where it was
            }
            throw new Exception("cannot move the copy to " + target);
        }
        deleteTree(takenAside);
    }

    private void copyStream(InputStream in, OutputStream out, String what, String name) throws Exception {
        byte[] buffer = new byte[1024 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);

            long before = copied;
            copied += n;
            // Reports each time the running total crosses an 8 MiB boundary (shift by 23), showing
            // whole MiB. Example: going from 8,000,000 to 9,000,000 bytes crosses 8,388,608 and
            // reports "8 MB".
            if ((copied >> 23) != (before >> 23)) {
                progress.report(what + ": " + (copied >> 20) + " MB\n" + name);
            }
        }
    }

    private static boolean windowsProgram(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".exe") || lower.endsWith(".dll");
    }

    private static File child(File dir, String name) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile() && child.getName().equalsIgnoreCase(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    private static String fileText(File file) {
        if (file == null) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return readSmall(in);
        } catch (Exception e) {
            return "";
        }
    }

    private static String readSmall(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The size test runs before each write, so at most a little over 1 MiB (one more 8192-byte
        // buffer) is kept and the rest is not read.
        for (int n; (n = in.read(buffer)) > 0 && out.size() < 1024 * 1024; ) {
            out.write(buffer, 0, n);
        }
        // ISO-8859-1 maps every byte to a character, so .con text never fails to decode.
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Also works on a plain file or a missing path; failures to delete are not reported.
        dir.delete();
    }
}
