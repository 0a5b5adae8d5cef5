/*
 * Scans every mods/<mod>/levels/<level> folder and, for each gpm_cq conquest size (16, 32, 64) in
 * a level's server.zip, writes gameplayobjects.con and strategicareas.ai entries for gpm_coop,
 * plus sp2 for 32 and sp3 for 64. Each pair comes from the first match in a fixed order: the
 * mode's own layout, the conquest size's own areas, a sibling mode's layout, a 16-player layout,
 * or areas rebuilt from control point positions. New bytes go into a temporary copy of server.zip
 * through ZipAppend, which rebuilds the zip's central directory, and the copy is renamed over the
 * original. Afterwards the level's Info .desc is edited to flag and list those sizes; levels
 * without pathfinding have their bot entries stripped instead. apply drives the pass and records a
 * marker file and per-level stamps, which done, changed and reset read or clear.
 */
package io.github.garlanex.openbf2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Gives every conquest size of a level its bot modes (gpm_coop, sp2, sp3): each
 * mode gets a gameplayobjects.con and a strategicareas.ai inside the level's
 * server.zip, and the level's .desc lists the sizes with the bots option. Levels
 * whose server.zip carries no on-foot pathfinding lose those entries instead.
 */
final class MapSizes {

    /** Receives progress messages. */
    interface Progress { void report(String message); }

    /** Written after an apply pass; while it is missing, every level is processed. */
    private static final String DONE_FILE = ".mapsizes-v12";

    /** Per-level server.zip fingerprints, for catching new or changed maps. */
    private static final String STAMPS_FILE = ".mapsizes-levels";

    /** Whether a pass has run and no level changed since. */
    static boolean done(File workDir) {
        // changed() walks the mods folder and rereads the stamps file on every call, so this check
        // costs a full directory scan.
        return new File(workDir, DONE_FILE).exists() && changed(workDir).isEmpty();
    }

    /** Every map as "mods/<mod>/levels/<level name>". */
    private static List<File> levels(File workDir) {
        // A mod without a case-insensitive "levels" folder adds nothing; if several folders match,
        // the last one listed wins.
        List<File> found = new ArrayList<File>();
        File[] mods = new File(workDir, "mods").listFiles();
        // listFiles gives null for a missing or unreadable mods folder, so the result is then an
        // empty list.
        if (mods == null) return found;
        for (File mod : mods) {
            File[] kids = mod.listFiles();
            File levelsDir = null;
            if (kids != null) for (File k : kids) {
                if (k.isDirectory() && k.getName().equalsIgnoreCase("levels")) levelsDir = k;
            }
            File[] levels = levelsDir == null ? null : levelsDir.listFiles();
            if (levels == null) continue;
            for (File level : levels) if (level.isDirectory()) found.add(level);
        }
        return found;
    }

    /**
     * Builds the stamp key as lowercase "<mod>/<level>", e.g. mods/Xyz/levels/Dam gives "xyz/dam";
     * it assumes the level sits two folders below its mod.
     */
    private static String key(File level) {
        return (level.getParentFile().getParentFile().getName() + "/" + level.getName())
            .toLowerCase(Locale.ROOT);
    }

    /**
     * The stamp is the zip's byte length, a space and its modification time in milliseconds; a
     * level without server.zip stamps as "-", so removing a zip also counts as a change.
     */
    private static String stamp(File level) {
        File zip = new File(level, "server.zip");
        return zip.isFile() ? (zip.length() + " " + zip.lastModified()) : "-";
    }

    /** Maps that are new, or whose server.zip changed, since the last pass. */
    private static List<File> changed(File workDir) {
        // Stored stamps, key to stamp; if the file is absent or unreadable the map stays empty and
        // every level counts as changed.
        Map<String, String> stored = new HashMap<String, String>();
        File store = new File(workDir, STAMPS_FILE);
        if (store.isFile()) {
            try {
                String text = new String(readAll(new FileInputStream(store)), StandardCharsets.UTF_8);
                for (String line : text.split("\n")) {
                    int tab = line.indexOf('\t');
                    // Lines without a tab, or starting with one, are skipped.
                    if (tab > 0) stored.put(line.substring(0, tab), line.substring(tab + 1));
                }
            } catch (Exception ignored) {}
        }
        List<File> out = new ArrayList<File>();
        for (File level : levels(workDir)) {
            // A level missing from the stored map compares against null, so new levels always
            // count as changed.
            if (!stamp(level).equals(stored.get(key(level)))) out.add(level);
        }
        return out;
    }

    /**
     * Overwrites the stamps file with the current stamp of every level found now, not only the
     * processed ones.
     */
    private static void writeStamps(File workDir) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (File level : levels(workDir))
            sb.append(key(level)).append('\t').append(stamp(level)).append('\n');
        try (OutputStream out = new FileOutputStream(new File(workDir, STAMPS_FILE))) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Forget every pass marker and the per-level stamps. */
    static void reset(File workDir) {
        // Deletes every file with the ".mapsizes-" prefix, which covers both DONE_FILE and
        // STAMPS_FILE; failed deletes are ignored.
        File[] old = workDir.listFiles((d, n) ->
            n.startsWith(".mapsizes-"));
        if (old != null) for (File f : old) f.delete();
    }

    /** The bot modes a conquest size is copied into. */
    private static String[] targets(String size) {
        // Only "32" and "64" gain an sp mode; "16" and any other string map to gpm_coop alone.
        if (size.equals("32")) return new String[] {"gpm_coop", "sp2"};
        if (size.equals("64")) return new String[] {"gpm_coop", "sp3"};
        return new String[] {"gpm_coop"};
    }

    /**
     * Bring the downloaded maps up to date. Runs for every map on the first
     * pass, and only for new or changed maps afterwards, then records the
     * levels' stamps.
     */
    static void apply(File workDir, Progress progress) throws Exception {
        // Without the marker, every level is processed, whatever its stamp says.
        boolean firstRun = !new File(workDir, DONE_FILE).exists();
        for (File level : (firstRun ? levels(workDir) : changed(workDir))) {
            progress.report((firstRun
                    ? "Adding bots to every map size...\n"
                    : "Adding bots to new maps...\n")
                + level.getParentFile().getParentFile().getName() + " / " + level.getName());
            // A failing level is skipped without stopping the pass; its stamp is still written
            // below, so it is retried only when its server.zip changes.
            try { level(level); } catch (Exception ignored) {}
        }
        // Stamps are written before the marker, so a failure in between leaves no marker and the
        // next pass processes every level again.
        writeStamps(workDir);
        new FileOutputStream(new File(workDir, DONE_FILE)).close();
    }

    /**
     * Adds the bot modes of one level. Only a level whose own server.zip carries
     * on-foot pathfinding ("aiPathfinding/...") and "AI/AI.ai" gets them; any
     * other level has its bot entries removed from the .desc.
     */
    static void level(File level) throws Exception {
        // A level without a server.zip is left fully alone; unlist is not called for it.
        File server = new File(level, "server.zip");
        if (!server.isFile()) return;

        // Maps each lowercased entry name to its real name, so lookups ignore case while reads use
        // the exact name; names differing only in case keep the last one.
        Map<String, String> mainZip = new LinkedHashMap<String, String>();
        try (ZipFile zip = new ZipFile(server)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                mainZip.put(n.toLowerCase(Locale.ROOT), n);
            }
        }
        boolean supported = false;
        for (String lower : mainZip.keySet()) {
            if (lower.startsWith("aipathfinding/")) { supported = true; break; }
        }
        // Both an "aiPathfinding/" entry and "AI/AI.ai" are needed; missing either leads to
        // unlist.
        if (!supported || !mainZip.containsKey("ai/ai.ai")) {
            unlist(level);
            return;
        }

        // add maps the exact path to write to its bytes; remove holds lowercased names whose
        // directory records ZipAppend drops; refreshed lists the sizes the .desc must advertise.
        Map<String, byte[]> add = new LinkedHashMap<String, byte[]>();
        Set<String> remove = new HashSet<String>();
        List<String> refreshed = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(server)) {
            for (String size : SIZE_NAMES) {
                String conPath = mainZip.get("gamemodes/gpm_cq/" + size + "/gameplayobjects.con");
                // Only the lowercase key is looked up here, so a size counts as shipped whatever
                // the case of its entry.
                if (conPath == null) continue;      // this size was not shipped at all
                String aiPath = mainZip.get("gamemodes/gpm_cq/" + size + "/ai/strategicareas.ai");
                byte[] ownCon = read(zip, conPath);
                byte[] ownAi = aiPath == null ? new byte[0] : read(zip, aiPath);
                // Where a size ships no .ai at all, the new one sits beside its objects.con.
                if (aiPath == null) aiPath = conPath.substring(0, conPath.length() - "gameplayobjects.con".length()) + "AI/StrategicAreas.ai";
                // The conquest size's own areas count only when they create areas from control
                // points and were not written by strategicAreas().
                boolean shippedAi = hasAreas(ownAi) && !generated(ownAi);
                boolean touched = false;

                // The zip is read as it was before this call, so entries added for one mode are
                // not seen when the next mode looks for a layout.
                for (String mode : targets(size)) {
                    // E.g. "GameModes/gpm_cq/32/GameplayObjects.con" with mode sp2 becomes
                    // "GameModes/sp2/32/GameplayObjects.con".
                    String conOut = modeName(conPath, mode);
                    String aiOut = modeName(aiPath, mode);
                    String curConPath = mainZip.get(conOut.toLowerCase(Locale.ROOT));
                    String curAiPath = mainZip.get(aiOut.toLowerCase(Locale.ROOT));
                    byte[] curCon = curConPath == null ? null : read(zip, curConPath);
                    byte[] curAi = curAiPath == null ? null : read(zip, curAiPath);
                    // A mode file without any ControlPoint template cannot be used as its own
                    // layout.
                    boolean noCps = curCon != null && !hasControlPoints(curCon);
                    boolean aiGenerated = curAi != null && generated(curAi);
                    // The mode's objects.con is only a copy of a 16-player layout, or of
                    // the conquest one without a shipped layout of its own.
                    boolean copied = (!size.equals("16") && curCon != null && copyOf16(zip, mainZip, curCon))
                        || (Arrays.equals(curCon, ownCon) && (curAi == null || aiGenerated));
                    // ownLayer means the mode has an objects.con of its own that has control
                    // points and is not a copy.
                    boolean ownLayer = curCon != null && !noCps && !copied;
                    if (ownLayer && curAi != null && !aiGenerated) {
                        // The mode ships its own layout: keep it.
                        touched = true;
                        continue;
                    }
                    byte[] newCon;
                    byte[] newAi;
                    // Choice order: the mode's own layout with rebuilt areas, then the conquest
                    // pair when its areas are shipped, then a sibling mode's layout, then a
                    // 16-player layout, and last the conquest layout with rebuilt areas.
                    if (ownLayer) {
                        newAi = strategicAreas(curCon);
                        newCon = curCon;
                    } else if (shippedAi) {
                        newCon = ownCon;
                        newAi = ownAi;
                    } else {
                        byte[][] layer = shippedLayer(zip, mainZip, mode, size);
                        if (layer == null) layer = botLayout16(zip, mainZip, mode, size);
                        if (layer != null) {
                            newCon = layer[0];
                            newAi = layer[1];
                        } else {
                            newAi = strategicAreas(ownCon);
                            newCon = ownCon;
                        }
                    }
                    // strategicAreas returns null with fewer than two usable control points; the
                    // mode is then skipped and does not mark the size as touched.
                    if (newAi == null) continue;
                    // Entries are written only when their bytes differ, so a second run on an
                    // unchanged level adds nothing and leaves server.zip as it is.
                    boolean sameCon = curCon != null && Arrays.equals(curCon, newCon);
                    boolean sameAi = curAi != null && Arrays.equals(curAi, newAi);
                    if (!sameCon) {
                        add.put(conOut, newCon);
                        // The old record is dropped by its lowercase name, so a differently cased
                        // old entry is replaced, not duplicated.
                        if (curConPath != null) remove.add(curConPath.toLowerCase(Locale.ROOT));
                    }
                    if (!sameAi) {
                        add.put(aiOut, newAi);
                        if (curAiPath != null) remove.add(curAiPath.toLowerCase(Locale.ROOT));
                    }
                    // Touched sizes include ones where files already matched, so the .desc is
                    // still checked for them.
                    touched = true;
                }
                if (touched) refreshed.add(size);
            }
        }
        if (!add.isEmpty()) {
            // The new entries are appended to a copy at the byte level, then the
            // copy replaces the level's server.zip.
            File tmp = new File(level, "server.zip.tmp");
            copy(server, tmp);
            ZipAppend.append(tmp, add, remove);
            if (!tmp.renameTo(server)) throw new Exception("cannot replace " + server);
        }
        // The .desc is edited only after the zip step succeeded, since any exception above ends
        // this method first.
        if (!refreshed.isEmpty()) desc(level, refreshed);
    }

    /** Whether a strategicareas.ai creates areas from control points. */
    private static boolean hasAreas(byte[] ai) {
        // ISO-8859-1 maps each byte to one character, so any bytes decode; the check ignores case.
        return new String(ai, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT).contains("createfromcontrolpoint");
    }

    /** Shipped by another mode of the SAME map at the same size. */
    private static byte[][] shippedLayer(ZipFile zip, Map<String, String> mainZip,
                                         String mode, String size) throws Exception {
        // There are no sp modes at 16 players, so a 16-player size has no sibling to borrow from.
        if (size.equals("16")) return null;
        // gpm_coop borrows from sp2 at 32 and from sp3 at 64 (other sizes map to sp3 too); sp2 and
        // sp3 borrow from gpm_coop.
        String src = mode.equals("gpm_coop") ? (size.equals("32") ? "sp2" : "sp3") : "gpm_coop";
        String con = mainZip.get("gamemodes/" + src + "/" + size + "/gameplayobjects.con");
        String ai = mainZip.get("gamemodes/" + src + "/" + size + "/ai/strategicareas.ai");
        if (con == null || ai == null) return null;
        byte[] ownCon = read(zip, con);
        byte[] ownAi = read(zip, ai);
        // The sibling pair is taken only if its areas are shipped, it has control points, it is
        // not a 16-player copy, and every area id resolves.
        if (!generated(ownAi) && hasControlPoints(ownCon) && !copyOf16(zip, mainZip, ownCon)
                && resolves(ownCon, ownAi)) return new byte[][] { ownCon, ownAi };
        return null;
    }

    /**
     * A 16-player bot layout of the map, or the 16-player conquest layout with
     * its areas (regenerated when they are missing or don't resolve).
     */
    private static byte[][] botLayout16(ZipFile zip, Map<String, String> mainZip,
                                        String mode, String size) throws Exception {
        // gpm_coop tries its own 16-player folder first and sp1 next; the sp modes try sp1 first.
        String[] candidates = mode.equals("gpm_coop")
            ? new String[] {"gpm_coop", "sp1"} : new String[] {"sp1", "gpm_coop"};
        for (String src : candidates) {
            // When filling gpm_coop/16 itself, its own folder is not a source.
            if (src.equals(mode) && size.equals("16")) continue;
            String con = mainZip.get("gamemodes/" + src + "/16/gameplayobjects.con");
            String ai = mainZip.get("gamemodes/" + src + "/16/ai/strategicareas.ai");
            if (con == null || ai == null) continue;
            byte[] conBytes = read(zip, con);
            byte[] aiBytes = read(zip, ai);
            if (generated(aiBytes) || !hasControlPoints(conBytes) || !resolves(conBytes, aiBytes)) continue;
            return new byte[][] { conBytes, aiBytes };
        }
        String con16 = mainZip.get("gamemodes/gpm_cq/16/gameplayobjects.con");
        // The conquest 16 fallback serves only 32 and 64; for 16 the caller rebuilds areas from
        // its own conquest layout.
        if (con16 == null || size.equals("16")) return null;
        byte[] conBytes = read(zip, con16);
        String ai16 = mainZip.get("gamemodes/gpm_cq/16/ai/strategicareas.ai");
        byte[] aiBytes = ai16 == null ? null : read(zip, ai16);
        // Areas are rebuilt when they are missing, generated, or name an id the layout lacks; for
        // example, an .ai naming id 5 for a layout with ids 1 to 4 is replaced.
        if (aiBytes == null || generated(aiBytes) || !resolves(conBytes, aiBytes)) aiBytes = strategicAreas(conBytes);
        return aiBytes == null ? null : new byte[][] { conBytes, aiBytes };
    }

    /** Whether an objects.con is byte-identical to one of the map's 16-player ones. */
    private static boolean copyOf16(ZipFile zip, Map<String, String> mainZip, byte[] con) throws Exception {
        // Each call reads up to three entries in full and compares their bytes with the given
        // ones.
        for (String mode : new String[] {"sp1", "gpm_coop", "gpm_cq"}) {
            String con16 = mainZip.get("gamemodes/" + mode + "/16/gameplayobjects.con");
            if (con16 != null && Arrays.equals(read(zip, con16), con)) return true;
        }
        return false;
    }

    /** Guard: an objects.con <-> strategicareas.ai pair is a real, consistent match. */
    private static boolean resolves(byte[] cons, byte[] ai) {
        // Collects the control point ids from the layout; the ids must match as numbers, template
        // names are not compared.
        Map<String, Integer> ids = controlPointIds(
            new String(cons, StandardCharsets.ISO_8859_1).replace("\r", ""));
        String text = new String(ai, StandardCharsets.ISO_8859_1);
        Matcher m = AREA_ID.matcher(text);
        boolean anyResolved = false;
        while (m.find()) {
            // For example, a layout with ids 1 and 2 fails against an .ai that names id 3, even if
            // it also names 1 and 2.
            if (!ids.values().contains(Integer.parseInt(m.group(1)))) return false;
            anyResolved = true;
        }
        // Every control-point area must resolve; a layout made only of plain
        // aiStrategicArea.create areas is accepted as it is.
        return anyResolved || text.toLowerCase(Locale.ROOT).contains("aistrategicarea.create ");
    }

    /**
     * Case-sensitive: only "ObjectTemplate.create ControlPoint <name>" counts, unlike the
     * case-insensitive TEMPLATE_LINE.
     */
    private static boolean hasControlPoints(byte[] con) {
        return CP_TEMPLATE.matcher(new String(con, StandardCharsets.ISO_8859_1)).find();
    }

    /** Control-point ids referenced by a strategicareas.ai. */
    private static final Pattern AREA_ID = Pattern.compile(
        "createFromControlPoint\\s+\\S+\\s+(-?\\d+)",
        Pattern.CASE_INSENSITIVE);

    /** Control-point template (lowercased) -> id, from an objects.con. */
    static Map<String, Integer> controlPointIds(String con) {
        // Reads the layout line by line: a ControlPoint template line opens a scope, and a
        // controlPointId line inside it sets that template's id; for example
        // "ObjectTemplate.create ControlPoint CP_A" then "ObjectTemplate.controlPointId 3" gives
        // cp_a to 3.
        Map<String, Integer> ids = new HashMap<String, Integer>();
        String current = null;
        for (String line : con.split("\n")) {
            Matcher t = TEMPLATE_LINE.matcher(line);
            if (t.find()) {
                // Any other template kind closes the scope, so its controlPointId lines are
                // ignored; an activeSafe line reopens a ControlPoint template.
                current = t.group(1).equalsIgnoreCase("ControlPoint")
                    ? t.group(2).toLowerCase(Locale.ROOT) : null;
                continue;
            }
            // An Object.create line ends a ControlPoint template's scope.
            if (OBJECT_LINE.matcher(line).find()) {
                current = null;
                continue;
            }
            if (current == null) continue;
            Matcher id = CP_ID.matcher(line);
            // A later id line for the same template overwrites the earlier one.
            if (id.find()) ids.put(current, Integer.parseInt(id.group(1)));
        }
        return ids;
    }

    /** One map's strategicareas.ai, regenerated from the control points. */
    static byte[] strategicAreas(byte[] con) {
        // CR characters are removed so the PLACED pattern can match with LF line ends.
        String text = new String(con, StandardCharsets.ISO_8859_1).replace("\r", "");
        Map<String, Integer> cp = controlPointIds(text);
        List<String> names = new ArrayList<String>();
        List<String> layers = new ArrayList<String>();
        List<Integer> ids = new ArrayList<Integer>();
        List<double[]> pos = new ArrayList<double[]>();

        Matcher obj = PLACED.matcher(text);
        while (obj.find()) {
            Integer id = cp.get(obj.group(1).toLowerCase(Locale.ROOT));
            // Skips placed objects that are not known control points or have a negative id; if two
            // objects share an id, only the first is kept.
            if (id == null || id < 0 || ids.contains(id)) continue;
            Matcher p = POSITION.matcher(obj.group(2));
            // A placement without absolutePosition cannot be placed on the map and is skipped.
            if (!p.find()) continue;
            Matcher l = LAYER.matcher(obj.group(2));
            names.add(obj.group(1));
            ids.add(id);
            // A placement without Object.layer defaults to layer "1".
            layers.add(l.find() ? l.group(1) : "1");
            pos.add(new double[] {
                Double.parseDouble(p.group(1)), Double.parseDouble(p.group(2)),
                Double.parseDouble(p.group(3)) });
        }
        int n = names.size();
        // At least two points are needed; fewer returns null, which callers treat as having no
        // areas to offer.
        if (n < 2) return null;

        // Connect the map: a spanning tree over the control points, then two
        // nearest neighbours each, so avoided zones still have somewhere to go.
        List<TreeSet<String>> nb = new ArrayList<TreeSet<String>>();
        for (int i = 0; i < n; i++) nb.add(new TreeSet<String>());
        boolean[] inTree = new boolean[n];
        // A minimum spanning tree grown from point 0: each step links the nearest outside point to
        // whichever tree point is closest, so every point becomes reachable.
        inTree[0] = true;
        for (int step = 1; step < n; step++) {
            int ti = -1, tj = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) if (inTree[i])
                for (int j = 0; j < n; j++) if (!inTree[j]) {
                    double d = dist(pos.get(i), pos.get(j));
                    // Strict less-than keeps the first pair found when distances tie, which makes
                    // the output stable for the same input.
                    if (d < best) { best = d; ti = i; tj = j; }
                }
            inTree[tj] = true;
            nb.get(ti).add(names.get(tj));
            nb.get(tj).add(names.get(ti));
        }
        // Each point also links to its two nearest others, in both directions, so a point can end
        // up with more than two extra links.
        for (int i = 0; i < n; i++) {
            Integer[] order = new Integer[n];
            for (int k = 0; k < n; k++) order[k] = k;
            final int fi = i;
            Arrays.sort(order, (a, b) ->
                Double.compare(dist(pos.get(fi), pos.get(a)), dist(pos.get(fi), pos.get(b))));
            int added = 0;
            // With only two points the loop adds one link, which the tree already holds.
            for (int j : order) if (j != i) {
                nb.get(i).add(names.get(j));
                nb.get(j).add(names.get(i));
                if (++added == 2) break;
            }
        }

        StringBuilder sb = new StringBuilder();
        // CRLF line ends; the GENERATED text sits in a rem line so generated() can recognise this
        // output later.
        sb.append("rem *** Create strategic areas ***\r\n");
        sb.append("rem ").append(GENERATED).append("\r\n");
        // Every area is created before any is configured, so each name used by addNeighbour
        // already has a create line above it.
        for (int i = 0; i < n; i++)      // creation...
            sb.append("aiStrategicArea.createFromControlPoint ").append(names.get(i))
               .append(' ').append(ids.get(i)).append(" 50\r\n")
               .append("aiStrategicArea.layer ").append(layers.get(i)).append("\r\n\r\n");
        for (int i = 0; i < n; i++) {    // ...then configuration
            double[] p = pos.get(i);
            // Each order position is the control point's own x/y/z, e.g. 12.5/3/-4 becomes
            // "12.500/3.000/-4.000".
            String at = fmt(p[0]) + "/" + fmt(p[1]) + "/" + fmt(p[2]);
            sb.append("aiStrategicArea.setActive ").append(names.get(i)).append("\r\n");
            for (String neighbour : nb.get(i))
                sb.append("AIStrategicArea.addNeighbour ").append(neighbour).append("\r\n");
            sb.append("aiStrategicArea.addObjectTypeFlag ControlPoint\r\n")
               .append("AIStrategicArea.setOrderPosition Infantry ").append(at).append("\r\n")
               .append("AIStrategicArea.setOrderPosition Vehicle ").append(at).append("\r\n")
               .append("aiStrategicArea.setSide 0\r\n")
               .append("aiStrategicArea.vehicleSearchRadius 10\r\n\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Whether a strategicareas.ai was written by strategicAreas(). */
    private static boolean generated(byte[] ai) {
        // An exact, case-sensitive substring match against GENERATED.
        return new String(ai, StandardCharsets.ISO_8859_1).contains(GENERATED);
    }

    /**
     * Changing this text would make files written earlier look shipped, and they would then be
     * kept instead of rebuilt.
     */
    static final String GENERATED = "generated from the control points (OpenBF2 Android port)";

    private static double dist(double[] a, double[] b) {
        // Distance on the ground plane only: y is ignored, so (0,5,0) to (3,100,4) gives 5.
        double dx = a[0] - b[0], dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static String fmt(double v) { return String.format(Locale.ROOT, "%.3f", v); }

    /** The same path with its gpm_cq/ folder swapped for another mode. */
    private static String modeName(String path, String mode) {
        // Swaps the first "gpm_cq/", matched without case, and keeps the casing of the rest;
        // callers only pass paths found under gamemodes/gpm_cq/.
        String lower = path.toLowerCase(Locale.ROOT);
        int at = lower.indexOf("gpm_cq/");
        return path.substring(0, at) + mode + "/" + path.substring(at + "gpm_cq/".length());
    }

    /** The level's Info/*.desc, preferring the one named after the level. */
    private static File descFile(File level) {
        File[] dirs = level.listFiles();
        File info = null;
        // If several Info folders differ only in case, the last one listed is used.
        if (dirs != null) for (File d : dirs) if (d.isDirectory() && d.getName().equalsIgnoreCase("Info")) info = d;
        File[] files = info == null ? null
            : info.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".desc"));
        if (files == null || files.length == 0) return null;
        // Sorting makes the default the alphabetically first .desc; an exact "<level>.desc" match
        // overrides it.
        Arrays.sort(files);
        File pick = files[0];
        for (File f : files) if (f.getName().equalsIgnoreCase(level.getName() + ".desc")) pick = f;
        return pick;
    }

    /**
     * This level's zip carries no bot support, so every ai="1" flag and the
     * gpm_coop/sp2/sp3 mode sections go. Idempotent.
     */
    private static void unlist(File level) throws Exception {
        File desc = descFile(level);
        if (desc == null) return;
        String text = new String(readAll(new FileInputStream(desc)), StandardCharsets.ISO_8859_1);
        // Drops an ai="1" attribute from each maptype tag; other ai values are left as they are.
        String stripped = text.replaceAll("(<maptype[^>]*?)\\s+ai=\"1\"", "$1");
        for (String mode : new String[] {"gpm_coop", "sp2", "sp3"})
            stripped = stripped.replaceAll(
                "(?is)[ \\t]*<mode\\s+type=\"" + mode + "\"\\s*>.*?</mode>[ \\t]*\\r?\\n?", "");
        // An unchanged .desc is not rewritten, so repeat calls leave the file alone.
        if (stripped.equals(text)) return;
        try (OutputStream out = new FileOutputStream(desc)) {
            out.write(stripped.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Case-sensitive; group 1 is the attribute text with its leading space, group 2 is the tag's
     * inner text.
     */
    private static final Pattern MAPTYPE = Pattern.compile("<maptype([^>]*)>(.*?)</maptype>", Pattern.DOTALL);

    /**
     * For each refreshed size: the gpm_cq maptype gets ai="1", the sp1 and
     * per-mode menu previews are copied from gpm_cq's, and every mode serving
     * that size gets a maptype entry (its mode section is created if missing).
     */
    private static void desc(File level, List<String> sizes) throws Exception {
        File desc = descFile(level);
        if (desc == null) return;
        File info = desc.getParentFile();
        String text = new String(readAll(new FileInputStream(desc)), StandardCharsets.ISO_8859_1);
        // Without a gpm_cq mode section there is no entry to copy or flag, so the .desc is left
        // alone.
        String modes = modeBlock(text, "gpm_cq");
        if (modes == null) return;

        for (String size : sizes) {
            // The sp1 preview is copied only where gpm_cq has one and sp1 has none, so existing
            // images are never overwritten.
            File src = new File(info, "gpm_cq_" + size + "_menuMap.png");
            File dst = new File(info, "sp1_" + size + "_menuMap.png");
            if (src.isFile() && !dst.exists()) copy(src, dst);
        }

        // 1) Flag the gpm_cq maptype lines that miss the AI flag.
        boolean dirty = false;
        String fixed = modes;
        for (String size : sizes)
            fixed = fixed.replaceAll("<maptype(?![^>]*\\bai=)([^>]*players=\"" + size + "\")",
                "<maptype ai=\"1\"$1");
        if (!fixed.equals(modes)) {
            // The edited block replaces the old one in the full text, and modes is updated so the
            // copies below carry the flag.
            text = text.replace(modes, fixed);
            modes = fixed;
            dirty = true;
        }

        // 2) Every bot mode must list each size it serves.
        for (String mode : new String[] {"gpm_coop", "sp2", "sp3"}) {
            String block = modeBlock(text, mode);
            StringBuilder add = new StringBuilder();
            for (String size : sizes) {
                boolean servesSize = false;
                // A mode serves a size only if targets() lists it, e.g. sp2 serves only 32.
                for (String t : targets(size)) servesSize |= t.equals(mode);
                if (!servesSize) continue;
                // Any players="<size>" text in the mode section counts as already listed, wherever
                // it appears.
                if (block != null && block.contains("players=\"" + size + "\"")) continue;
                // The gpm_cq entry is copied with its ai flag set to "1".
                Matcher entry = MAPTYPE.matcher(modes);
                while (entry.find())
                    if (entry.group(1).contains("players=\"" + size + "\"")) {
                        // The copied attributes lose any ai value before ai="1" is put first, e.g.
                        // ' ai="0" players="64"' becomes ' players="64"'.
                        String attrs = entry.group(1).replaceAll("\\s*ai=\"[^\"]*\"", "");
                        add.append("\t\t\t<maptype ai=\"1\"").append(attrs).append('>')
                            .append(entry.group(2)).append("</maptype>\n");
                        File src = new File(info, "gpm_cq_" + size + "_menuMap.png");
                        File dst = new File(info, mode + "_" + size + "_menuMap.png");
                        if (src.isFile() && !dst.exists()) copy(src, dst);
                        break;
                    }
            }
            if (add.length() == 0) continue;
            if (block != null) {
                // Inserts before the first </mode> after the block's start; the +1 keeps the
                // search from matching at the block's own start.
                int close = text.indexOf("</mode>", text.indexOf(block) + 1);
                text = text.substring(0, close) + add + "\t\t" + text.substring(close);
            } else {
                int close = text.indexOf("</modes>");
                // A .desc without a </modes> tag gets no new section for this mode.
                if (close < 0) continue;
                text = text.substring(0, close)
                    + "\t\t<mode type=\"" + mode + "\">\n" + add + "\t\t</mode>\n" + "\t" + text.substring(close);
            }
            dirty = true;
        }
        // The file is rewritten only if a flag or entry was added; copied preview images do not
        // count.
        if (!dirty) return;
        try (OutputStream out = new FileOutputStream(desc)) {
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static String modeBlock(String text, String mode) {
        // Returns the first matching section as its exact text, which callers then look up in the
        // full text.
        Matcher m = Pattern.compile("<mode\\s+type=\"" + mode + "\"\\s*>.*?</mode>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
        return m.find() ? m.group() : null;
    }

    private static byte[] read(ZipFile zip, String name) throws Exception {
        // The name must be an exact entry name, which is why callers pass the real name from
        // mainZip.
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) { return readAll(in); }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // Closes the stream it is given, so callers may pass a freshly opened one.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            // Reading stops when read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * Overwrites to if it exists, using a 1 MiB buffer.
     */
    private static void copy(File from, File to) throws Exception {
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[1 << 20];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }

    private MapSizes() {}

    /** The conquest size folders. */
    private static final String[] SIZE_NAMES = {"16", "32", "64"};
    /**
     * Edits a zip in place without recompressing anything: it keeps the existing local entries,
     * writes the new ones as stored data where the central directory began, and then writes a
     * rebuilt directory and end record.
     */
    static final class ZipAppend {
        static void append(File path, Map<String, byte[]> insert, Set<String> replace) throws Exception {
            try (RandomAccessFile zip = new RandomAccessFile(path, "rw")) {
                long size = zip.length();
                // The end record is 22 bytes plus a comment of up to 65535, so it must lie within
                // the last 65557 bytes.
                int tail = (int) Math.min(size, 65557);
                byte[] window = new byte[tail];
                zip.seek(size - tail);
                zip.readFully(window);
                int eocd = -1;
                for (int i = tail - 22; i >= 0; i--)
                    if (u32(window, i) == 0x06054b50L) { eocd = i; break; }
                if (eocd < 0) throw new Exception("no zip end record in " + path);
                // Entry count, directory size and directory offset sit at offsets 10, 12 and 16 of
                // the end record.
                int entries = u16(window, eocd + 10);
                long cdSize = u32(window, eocd + 12);
                long cdOffset = u32(window, eocd + 16);

                byte[] cd = new byte[(int) cdSize];
                zip.seek(cdOffset);
                zip.readFully(cd);
                ByteArrayOutputStream keptCd = new ByteArrayOutputStream();
                int pos = 0, parsed = 0, kept = 0;
                while (pos + 46 <= cd.length && u32(cd, pos) == 0x02014b50L) {
                    int nameLen = u16(cd, pos + 28);
                    // Each directory record has 46 fixed bytes plus its name, extra field and
                    // comment, whose lengths sit at offsets 28, 30 and 32.
                    int recLen = 46 + nameLen + u16(cd, pos + 30) + u16(cd, pos + 32);
                    if (pos + recLen > cd.length) break;
                    String name = new String(cd, pos + 46, nameLen, StandardCharsets.UTF_8)
                        .toLowerCase(Locale.ROOT);
                    // Records named in replace are dropped; their local data stays in the file,
                    // but the directory no longer lists it.
                    if (!replace.contains(name)) { keptCd.write(cd, pos, recLen); kept++; }
                    parsed++;
                    pos += recLen;
                }
                // The parse must cover the whole directory and match the record count; otherwise
                // it throws before the file is changed.
                if (pos != cd.length || parsed != entries)
                    throw new Exception("unexpected zip directory in " + path);

                // The old central directory is replaced by new local entries.
                zip.setLength(cdOffset);
                zip.seek(cdOffset);
                for (Map.Entry<String, byte[]> e : insert.entrySet()) {
                    byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
                    byte[] data = e.getValue();
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    ByteArrayOutputStream local = new ByteArrayOutputStream();
                    w32(local, 0x04034b50L);
                    // Version 20, no flags and method 0 (stored), so both the compressed and
                    // uncompressed sizes are the data length.
                    w16(local, 20);
                    w16(local, 0);          // flags
                    w16(local, 0);          // stored
                    w16(local, 0); w16(local, 0x21);
                    w32(local, crc.getValue());
                    w32(local, data.length);
                    w32(local, data.length);
                    w16(local, name.length);
                    w16(local, 0);
                    local.write(name);
                    local.write(data);
                    zip.write(local.toByteArray());
                    // The new directory record repeats the local header fields, followed by zero
                    // disk, attribute and extra values.
                    w32(keptCd, 0x02014b50L);
                    w16(keptCd, 20);
                    w16(keptCd, 20);
                    w16(keptCd, 0);
                    w16(keptCd, 0);
                    w16(keptCd, 0);
                    w16(keptCd, 0x21);
                    w32(keptCd, crc.getValue());
                    w32(keptCd, data.length);
                    w32(keptCd, data.length);
                    w16(keptCd, name.length);
                    w16(keptCd, 0); w16(keptCd, 0);
                    w16(keptCd, 0); w16(keptCd, 0);
                    w32(keptCd, 0);
                    // cdOffset still holds this entry's local header position, which is the offset
                    // the record must point to.
                    w32(keptCd, cdOffset);
                    keptCd.write(name);
                    // Advancing past each local entry leaves cdOffset at the start of the new
                    // directory once the loop ends.
                    cdOffset += local.size();
                }
                byte[] newCd = keptCd.toByteArray();
                ByteArrayOutputStream end = new ByteArrayOutputStream();
                w32(end, 0x06054b50L); w16(end, 0); w16(end, 0);
                // Entry counts are written as 16-bit fields, both for this disk and in total.
                w16(end, kept + insert.size()); w16(end, kept + insert.size());
                w32(end, newCd.length); w32(end, cdOffset);
                // A zero-length comment ends the file.
                w16(end, 0);
                zip.write(newCd);
                zip.write(end.toByteArray());
            }
        }

        private static int u16(byte[] b, int at) {
            // Little-endian: bytes 50 4b 05 06 read as 0x06054b50 through u32.
            return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
        }
        private static long u32(byte[] b, int at) {
            // The mask keeps the 32-bit value unsigned in the long.
            return (u16(b, at) | ((long) u16(b, at + 2) << 16)) & 0xffffffffL;
        }
        private static void w16(ByteArrayOutputStream out, int v) {
            // Writes the low byte first, as the zip format expects.
            out.write(v & 0xff); out.write((v >> 8) & 0xff);
        }
        private static void w32(ByteArrayOutputStream out, long v) {
            w16(out, (int) (v & 0xffff)); w16(out, (int) ((v >> 16) & 0xffff));
        }
    }

    // Template / object parsing, for placed-object enumeration and zone references.
    private static final Pattern CP_TEMPLATE =
        Pattern.compile("ObjectTemplate\\.create\\s+ControlPoint\\s+(\\S+)");
    /**
     * Matches create or activeSafe lines; group 1 is the template kind, group 2 its name.
     */
    private static final Pattern TEMPLATE_LINE =
        Pattern.compile("^\\s*ObjectTemplate\\.(?:create|activeSafe)\\s+(\\S+)\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches any object placement line, which ends a template scope in controlPointIds.
     */
    private static final Pattern OBJECT_LINE =
        Pattern.compile("^\\s*Object\\.create\\s", Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at line start; this works because controlPointIds tests one line at a time.
     */
    private static final Pattern CP_ID =
        Pattern.compile("^\\s*ObjectTemplate\\.controlPointId\\s+(-?\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the placed template's name, group 2 the lines after it up to a blank line, a rem
     * line or the end; it expects LF line ends.
     */
    private static final Pattern PLACED =
        Pattern.compile("Object\\.create\\s+(\\S+)\\s*\\n(.*?)(?=\\n\\s*\\n|\\n\\s*rem|\\z)", Pattern.DOTALL);
    /**
     * Captures x, y and z; they are parsed as doubles, so an unparsable value throws.
     */
    private static final Pattern POSITION =
        Pattern.compile("Object\\.absolutePosition\\s+(\\S+)/(\\S+)/(\\S+)");
    /**
     * Only a numeric layer is taken; otherwise the caller uses "1".
     */
    private static final Pattern LAYER =
        Pattern.compile("Object\\.layer\\s+(\\d+)");
}
