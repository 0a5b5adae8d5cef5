package io.github.garlanex.openbf2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The touch-control layout: per-tier records of place, size and visibility for the on-screen
 *  controls, plus copied and added buttons and a pedal option.  A tier is the situation a record
 *  applies to; a chain of tiers, broadest first, decides what is drawn.  Read from and written to
 *  a plain line format. */
final class TouchLayout {

    static final String HEADER = "openbf2-touch-layout";
    static final int VERSION = 1;       // the only file version this build writes or reads
    static final String FILE = "touch-layout.txt";
    static final int MAX_DEFS = 32;     // added or copied buttons kept, all tiers together
    /** Over-long files are cut at a line boundary rather than refused whole; the dropped tail is
     *  counted in skipped. */
    static final int MAX_BYTES = 65536;
    static final int SIZE_MIN = 50, SIZE_MAX = 200;

    // ---- situations ----
    static final int FOOT = 3, SKYDIVE = 4, CANOPY = 5, LADDER = 6, DEAD = 7;
    static final int TANK = 8, CAR = 9, GUNNER = 10, PASSENGER = 11, JET = 12, HELI = 13, BOAT = 14;
    /** Key bits the pedals hold. */
    static final int K_W = 1, K_S = 4, K_SHIFT = 16;

    /** What moveTo, toggleHide and padMove report. */
    static final int REFUSED = 0, MOVED = 1, SNAPPED = 2, DEF_MOVED = 3, SHOWN = 4, HIDDEN = 5;
    static final int MODE_MENU = 0, MODE_HUD = 1, MODE_PLAY = 2;
    static final int CELL_SLOT = 30, CELL_SEAT = 40;
    private static final int ITEMS = 30;
    private static final int ALIVE = 8;
    private static final int NONE = 67108864;
    private static final int NO_TYPE = 983040;
    private static final int FOOT_WW = 50339403;

    static final String[] SCREENS = {"spawn", "cmdr", "other"};
    private static final String ARROWS = "ARROW PAD: moves a zoomed map";

    /** Tier domains. */
    static final String MENU = "menu", SCREEN = "screen", PLAY = "play";
    /** Copies of one built-in that may exist. */
    static final int MAX_COPIES = 8;

    /** The tiers a tier inherits from, broadest first, ending with the tier itself. */
    static String[] chain(String tier) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        // "all" heads every play chain except its own. Screen and menu chains never include it.
        if (PLAY.equals(domain(tier)) && !tier.equals("all")) out.add("all");
        for (int dot = tier.indexOf('.'); dot >= 0; dot = tier.indexOf('.', dot + 1))
            out.add(tier.substring(0, dot));
        out.add(tier);
        return out.toArray(new String[0]);
    }

    /** Whether a tier names a known class, role and seat (or a known screen). */
    static boolean validTier(String tier) {
        if (tier == null) return false;
        if (tier.equals("all") || tier.equals(MENU) || tier.equals(SCREEN)) return true;
        // 7 is the length of "screen.", so what follows must be one of SCREENS.
        if (tier.startsWith(SCREEN + ".")) return indexOf(SCREENS, tier.substring(7)) >= 0;
        String[] p = tier.split("\\.", -1);
        if (p.length > 3) return false;
        int cls = indexOf(CLASSES, p[0]);
        // This refuses unknown class names (index -1) as well as "all" with a suffix, such as
        // "all.driver".
        if (cls < C_FOOT) return false;
        if (p.length == 1) return true;
        if (cls <= C_DEAD)
            return p.length == 2 && indexOf(INFANTRY_ROLES, p[1]) > 0;   // infantry: a role, no seat
        if (cls == C_GUN) return false;       // emplacements take no role
        int role = indexOf(SEAT_ROLES, p[1]);
        if (role < 1) return false;
        // && binds tighter than ||. "tank.gunner.3" passes, "tank.driver.1" fails, and
        // "tank.gunner.17" fails.
        return p.length == 2 || role >= 2 && seatNumber(p[2]) > 0;      // drivers take no seat number
    }

    /** Plain digits 1-16 without a leading zero; 0 for anything else. */
    private static int seatNumber(String s) {
        // "16" gives 16, while "17", "05" and "0" give 0.
        if (s.isEmpty() || s.length() > 2 || s.charAt(0) < '1' || s.charAt(0) > '9') return 0;
        if (s.length() == 2 && (s.charAt(1) < '0' || s.charAt(1) > '9')) return 0;
        int k = Integer.parseInt(s);
        return k <= 16 ? k : 0;
    }

    /** The domain a tier belongs to: "menu", "screen" for the screen tiers, "play" for the rest. */
    static String domain(String tier) {
        if (tier.equals(MENU)) return MENU;
        return tier.equals(SCREEN) || tier.startsWith(SCREEN + ".") ? SCREEN : PLAY;
    }

    private static int indexOf(String[] tab, String v) {
        for (int i = 0; i < tab.length; ++i) if (tab[i].equals(v)) return i;
        return -1;
    }

    private static java.util.Set<String> set(String... ids) {
        return java.util.Collections.unmodifiableSet(new java.util.HashSet<>(
                java.util.Arrays.asList(ids)));
    }

    /** Built-in controls: id, domain, caption. */
    static final String[][] CONTROLS = {
        {"m.esc",    MENU, "ESC"},
        {"m.keys",   MENU, "KEYS (the keyboard)"},
        {"h.esc",    SCREEN, "ESC"},
        {"h.yes",    SCREEN, "YES"},
        {"h.no",     SCREEN, "NO"},
        {"h.keys",   SCREEN, "KEYS (the keyboard)"},
        {"h.enter",  SCREEN, "ENTER"},
        {"h.rclick", SCREEN, "R-CLICK: the next tap right-clicks"},
        {"h.zoom",   SCREEN, "ZOOM"},
        {"h.cmdr",   SCREEN, "CMDR"},
        {"h.talk",   SCREEN, "TALK"},
        {"h.up",     SCREEN, ARROWS},
        {"h.left",   SCREEN, ARROWS},
        {"h.right",  SCREEN, ARROWS},
        {"h.down",   SCREEN, ARROWS},
        {"more",     PLAY, "MORE: the drawer, holds EDIT HUD"},
        {"orders",   PLAY, "ORDERS: squad leaders and the commander"},
        {"cmdr",     PLAY, "CMDR: the commander screen"},
        {"talk",     PLAY, "TALK: voice to the squad"},
        {"leaders",  PLAY, "LEADERS: voice to the leaders"},
        {"fire",     PLAY, "FIRE \u00b7 CHUTE skydiving \u00b7 SPAWN when dead"},
        {"rmb",      PLAY, "AIM \u00b7 ALT \u00b7 THROW \u00b7 MG \u00b7 TOW \u00b7 MISSILE \u00b7"
                        + " GUIDED \u00b7 CAMERA \u00b7 MSL/BMB"},
        {"jump",     PLAY, "JUMP \u00b7 LET GO on ladders \u00b7 WPN in vehicles"},
        {"reload",   PLAY, "RELOAD \u00b7 SMOKE in tanks \u00b7 FLARES or SMOKE for gunners"},
        {"low",      PLAY, "CROUCH / PRONE \u00b7 DUCK for gunners \u00b7 LOOK for pilots"},
        {"exit",     PLAY, "EXIT \u00b7 EJECT"},
        {"seat",     PLAY, "SEAT: tap the next free seat, hold to pick"},
        {"cam",      PLAY, "PICKUP on foot \u00b7 CAM in vehicles"},
        {"spot",     PLAY, "SPOT: commo rose"},
        {"enter",    PLAY, "ENTER a vehicle in reach"},
        {"upper",    PLAY, "WPN on foot (fan) \u00b7 left ALT for gunners \u00b7 FLARES for pilots"},
        {"left",     PLAY, "left FIRE for gunners and passengers \u00b7 CHUTE skydiving"},
        {"tag",      PLAY, "lock tag RUN \u00b7 CRUISE \u00b7 THR (tap to unlock)"},
        {"yes",      PLAY, "YES (questions)"},
        {"no",       PLAY, "NO (questions)"},
        {"gas",      PLAY, "GAS (pedals)"},
        {"brake",    PLAY, "BRAKE: brake, then reverse (pedals)"},
        {"thrup",    PLAY, "THR+ in jets \u00b7 UP in helicopters (pedals)"},
        {"thrdown",  PLAY, "THR- in jets \u00b7 DOWN in helicopters (pedals)"},
        {"boost",    PLAY, "AB: afterburner (jet pedals)"},
    };
    private static final Map<String, String[]> CONTROL = new HashMap<>();
    static { for (String[] c : CONTROLS) CONTROL.put(c[0], c); }

    /** The domain of a built-in control, or null. */
    static String builtInDomain(String id) {
        String[] c = id == null ? null : CONTROL.get(id);
        return c == null ? null : c[1];
    }

    /** The caption a control shows: its action label for an added button, else the built-in's
        caption (a copy's source), or blank for an unknown id. */
    static String caption(String id) {
        // For example, "+slot3#1" shows "SLOT 3".
        if (isAddedId(id)) return actionLabel(id.substring(1, id.indexOf('#')));
        String[] c = CONTROL.get(isCopyId(id) ? id.substring(0, id.indexOf('#')) : id);
        return c == null ? "" : c[2];
    }

    /** Controls that can never be hidden. */
    static final java.util.Set<String> UNHIDEABLE = set("more", "m.keys", "h.keys");

    /** Controls that cannot be copied: the arrow pad. */
    static final java.util.Set<String> NOT_COPYABLE = set("h.up", "h.left", "h.right", "h.down");

    /** The arrow-pad buttons, moved and sized together. */
    static final java.util.Set<String> PAD = set("h.up", "h.left", "h.right", "h.down");

    static final java.util.Set<String> NO_OTHER_E = set("exit", "enter");

    /** Indexes into CLASSES. */
    private static final int C_FOOT = 1, C_SKYDIVE = 2, C_CANOPY = 3, C_LADDER = 4, C_DEAD = 5,
                             C_TANK = 6, C_APC = 7, C_AA = 8, C_JEEP = 9, C_BOAT = 10,
                             C_JET = 11, C_HELI = 12, C_GUN = 13, C_OTHER = 14;

    /** In-game tier classes; index 0 is the catch-all "all". */
    static final String[] CLASSES = {"all", "foot", "skydive", "canopy", "ladder", "dead",
        "tank", "apc", "aa", "jeep", "boat", "jet", "heli", "gun", "other"};
    static final String[] INFANTRY_ROLES = {"", "soldier", "leader", "cmdr"};
    static final String[] SEAT_ROLES = {"", "driver", "gunner", "passenger"};

    private static final String[] CLASS_LABELS = {"ALL", "ON FOOT", "SKYDIVING", "PARACHUTE",
        "LADDER", "DEAD", "TANK", "APC", "ANTI-AIR", "JEEP / CAR", "BOAT", "JET", "HELICOPTER",
        "EMPLACEMENT", "OTHER VEHICLE"};
    private static final String[] INFANTRY_ROLE_LABELS = {"", "SOLDIER", "SQUAD LEADER",
        "COMMANDER"};
    private static final String[] SEAT_ROLE_LABELS = {"", "DRIVER", "GUNNER", "PASSENGER"};

    /** Copy ids are a copyable built-in id, '#' and a number 1-99; added ids are '+', a cell
        name, '#' and a number 1-99. */
    static boolean isCopyId(String id) {
        int h = id == null ? -1 : id.indexOf('#');
        // Only the first '#' counts, so "fire#1#2" fails; h > 0 refuses an id that starts with
        // '#'.
        return h > 0 && !id.startsWith("+") && validN(id.substring(h + 1))
            && CONTROL.containsKey(id.substring(0, h)) && !NOT_COPYABLE.contains(id.substring(0, h));
    }
    /** Decimal with no leading zero, so a name cannot parse two ways. */
    private static boolean validN(String s) {
        // Only 1..99 pass, so "01" is refused and each number has exactly one spelling.
        int n = s.length();
        return n >= 1 && n <= 2 && s.charAt(0) >= '1' && s.charAt(0) <= '9'
            && (n == 1 || s.charAt(1) >= '0' && s.charAt(1) <= '9');
    }
    static boolean isAddedId(String id) {
        int h = id == null ? -1 : id.indexOf('#');
        // h > 1 requires at least one character of cell name between '+' and '#'.
        return h > 1 && id.startsWith("+") && cellId(id.substring(1, h)) != 0
            && validN(id.substring(h + 1));
    }

    /** The domain a control id belongs to, or null when it names none. */
    static String idDomain(String id) {
        String d = builtInDomain(id);
        if (d != null) return d;
        return isCopyId(id) ? builtInDomain(id.substring(0, id.indexOf('#')))
            : isAddedId(id) ? PLAY : null;
    }

    Entry entry(String tier, String id) {
        java.util.TreeMap<String, Entry> m = sets.get(tier);
        return m == null ? null : m.get(id);
    }

    private Entry entryFor(String tier, String id) {
        java.util.TreeMap<String, Entry> m = sets.get(tier);
        if (m == null) { m = new java.util.TreeMap<>(); sets.put(tier, m); }
        Entry e = m.get(id);
        if (e == null) { e = new Entry(); m.put(id, e); }
        return e;
    }

    private void prune(String tier, String id) {
        java.util.TreeMap<String, Entry> m = sets.get(tier);
        if (m == null) return;
        Entry e = m.get(id);
        if (e != null && e.empty()) m.remove(id);
        // Empty entries and tiers are removed so isEmpty(), touches() and the written file see no
        // leftovers.
        if (m.isEmpty()) sets.remove(tier);
    }

    Def def(String id) { return defs.get(id); }

    /** How a control is drawn along a chain: each field comes from the deepest shown tier that
        sets it. */
    static final class Look {
        boolean exists = true;
        boolean hasPlace, hide;
        float x, y;
        int size = 100;
        String placeTier, hideTier, sizeTier;
    }

    /**
     * show counts how many chain tiers take part, broadest first. Deeper tiers overwrite each
     * field one by one.
     */
    Look resolve(String[] chain, int show, String id) {
        Look l = new Look();
        int limit = Math.min(show, chain.length);
        int from = 0;
        Def d = defs.get(id);
        if (d != null) {
            // For a definition, the scan starts at its own tier, so records stored above that tier
            // are ignored.
            from = java.util.Arrays.asList(chain).indexOf(d.tier);
            if (from < 0 || from >= limit) { l.exists = false; return l; }   // placed outside the shown chain
            l.hasPlace = true; l.x = d.x; l.y = d.y; l.placeTier = d.tier;
        }
        for (int i = from; i < limit; ++i) {
            Entry e = entry(chain[i], id);
            if (e == null) continue;
            if (!Float.isNaN(e.x)) { l.hasPlace = true; l.x = e.x; l.y = e.y; l.placeTier = chain[i]; }
            if (e.size != 0) { l.size = e.size; l.sizeTier = chain[i]; }
            // Unhideable controls never take a hide value, so a record for them cannot hide them.
            if (e.hide >= 0 && !UNHIDEABLE.contains(id)) { l.hide = e.hide == 1; l.hideTier = chain[i]; }
        }
        return l;
    }

    /** The pedal option of the deepest shown tier that sets one. */
    int pedals(String[] chain, int show) {
        for (int i = Math.min(show, chain.length) - 1; i >= 0; --i) {
            Integer v = pedalOpts.get(chain[i]);
            if (v != null) return v;
        }
        return -1;     // no tier sets it
    }

    /** The copies and added buttons placed at the first show tiers of a chain. */
    java.util.List<Def> defs(String[] chain, int show) {
        java.util.List<String> inChain = java.util.Arrays.asList(chain)
                .subList(0, Math.max(0, Math.min(show, chain.length)));
        java.util.List<Def> out = new java.util.ArrayList<>();
        for (Def d : defs.values()) if (inChain.contains(d.tier)) out.add(d);
        return out;
    }

    java.util.List<Def> allDefs() { return new java.util.ArrayList<>(defs.values()); }

    /** A tier sets something on a control when it stores a record for it or holds its definition. */
    boolean setsAt(String tier, String id) {
        Def d = defs.get(id);
        return entry(tier, id) != null || d != null && d.tier.equals(tier);
    }

    boolean setsDeeper(String[] chain, int show, String id) {
        for (int i = Math.max(0, show); i < chain.length; ++i)
            if (setsAt(chain[i], id)) return true;
        return false;
    }

    /** Whether any record is stored at a tier or below it. */
    boolean touches(String tier) {
        // atOrBelow matches only whole dotted parts, and puts every play tier below "all".
        for (String t : sets.keySet()) if (atOrBelow(t, tier)) return true;
        for (Def d : defs.values()) if (atOrBelow(d.tier, tier)) return true;
        for (String t : pedalOpts.keySet()) if (atOrBelow(t, tier)) return true;
        return false;
    }

    static final class Entry {
        float x = Float.NaN, y = Float.NaN;
        int size;       // 0 = inherit, else a per cent
        int hide = -1;  // -1 inherit, 1 hidden, 0 shown
        boolean empty() { return Float.isNaN(x) && size == 0 && hide < 0; }
    }

    /** A copy of a built-in (source + '#' + N) or an added action button ('+' + cell + '#' + N),
        placed at one tier. */
    static final class Def {
        final String id, tier;
        float x, y;
        Def(String id, String tier, float x, float y) { this.id = id; this.tier = tier; this.x = x; this.y = y; }
        boolean copy() { return !id.startsWith("+"); }
        String source() { return id.substring(0, id.indexOf('#')); }
        /** The cell name an added button runs. */
        String action() { return id.substring(1, id.indexOf('#')); }
    }

    private final java.util.TreeMap<String, java.util.TreeMap<String, Entry>> sets = new java.util.TreeMap<>();
    // keyed by id
    private final java.util.TreeMap<String, Def> defs = new java.util.TreeMap<>();
    private final java.util.TreeMap<String, Integer> pedalOpts = new java.util.TreeMap<>();

    private boolean newer;
    private int skipped;
    private String note = "ok";

    // ---- parsing ----

    /** Field value shapes: a coordinate, a size, a version. */
    private static final java.util.regex.Pattern NUM = java.util.regex.Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,6})?"),
        SIZE = java.util.regex.Pattern.compile("[0-9]{1,3}"),
        VERSION_NUM = java.util.regex.Pattern.compile("[0-9]{1,9}");

    private static float number(String s) {
        // Coordinates are rounded to four places and clamped into 0..1. For example, "0.123456"
        // becomes 0.1235 and "2.5" becomes 1.0.
        return !NUM.matcher(s).matches() ? Float.NaN : round4(Float.parseFloat(s));
    }

    private static int flag(String s) {
        return s.equals("0") ? 0 : s.equals("1") ? 1 : -1;
    }

    private static final java.util.regex.Pattern FIELDS = java.util.regex.Pattern.compile("[ \t]+");

    private static final java.util.Set<String> PLACE_KEYS = set("x", "y"),
        SET_KEYS = set("x", "y", "size", "hide"),
        OPT_KEYS = set("pedals");

    static TouchLayout parse(String text) { return parse(text, false); }

    /** Write order: play tiers, then screens, then menus; shallower tiers first, then by name. */
    private static final java.util.Comparator<String> TIER_ORDER = new java.util.Comparator<String>() {
        public int compare(String a, String b) {
            // Play tiers come first, then screens, then menu; within a domain, shallower tiers
            // come first. For example, "all" comes before "tank", which comes before
            // "jeep.driver".
            int by = rank(a) - rank(b);
            if (by != 0) return by;
            by = dots(a) - dots(b);
            return by == 0 ? a.compareTo(b) : by;
        }
        private int rank(String t) {
            String d = domain(t);
            return d.equals(PLAY) ? 0 : d.equals(SCREEN) ? 1 : 2;
        }
        private int dots(String t) {
            int n = 0;
            for (int i = 0; i < t.length(); ++i) if (t.charAt(i) == '.') ++n;
            return n;
        }
    };

    /** The arrow pad, in the order padMove and padSize take home positions. */
    static final String[] PAD_IDS = {"h.up", "h.left", "h.right", "h.down"};

    private static TouchLayout parse(String text, boolean truncated) {
        try {
            return read(text, truncated);
        } catch (Throwable t) {
            TouchLayout l = new TouchLayout();
            l.note = "error: " + t;
            return l;
        }
    }

    /** Reads a layout file: a missing file is an empty layout, and a file over MAX_BYTES is cut
        at its last whole line. */
    static TouchLayout load(java.io.File file) {
        try {
            if (!file.exists()) {
                TouchLayout l = new TouchLayout();
                l.note = "none";
                return l;
            }
            // One byte past MAX_BYTES is read so an over-long file can be told apart from one
            // exactly MAX_BYTES long.
            byte[] raw = new byte[MAX_BYTES + 1];
            int n = 0;
            try (java.io.InputStream in = new java.io.FileInputStream(file)) {
                while (n < raw.length) {
                    int got = in.read(raw, n, raw.length - n);
                    if (got <= 0) break;
                    n += got;
                }
            }
            boolean cut = n > MAX_BYTES;
            if (cut) {
                n = MAX_BYTES;     // drop the partial last line
                while (n > 0 && raw[n - 1] != '\n') --n;
            }
            return parse(new String(raw, 0, n, java.nio.charset.StandardCharsets.UTF_8), cut);
        } catch (Throwable t) {
            TouchLayout l = new TouchLayout();
            l.note = "error: " + t;
            return l;
        }
    }

    private static TouchLayout read(String text, boolean truncated) {
        TouchLayout out = new TouchLayout();
        // A leading byte-order mark would otherwise make the header fail to match.
        if (text.startsWith("\uFEFF")) text = text.substring(1);

        // Split on '\n' alone; the '\r' that CRLF endings leave behind is removed by the trim on
        // each line. The -1 limit keeps trailing empty lines, which are skipped below anyway.
        String[] lines = text.split("\n", -1);
        // The first non-blank line must be the header; blank lines before it are passed over, and
        // reading resumes after it.
        String first = "";
        int at = 0;
        while (at < lines.length && first.isEmpty()) first = lines[at++].trim();
        String[] head = FIELDS.split(first);
        if (head.length != 2 || !head[0].equals(HEADER)
                || !VERSION_NUM.matcher(head[1]).matches() || Integer.parseInt(head[1]) < 1) {
            out.note = "not understood";
            return out;
        }
        // A version above ours may carry field or line kinds we would mistake for damage.
        if (Integer.parseInt(head[1]) > VERSION) { out.newer = true; out.note = "newer"; return out; }
        if (truncated) ++out.skipped;       // the cut-off tail counts as skipped

        java.util.HashMap<String, Integer> setCount = new java.util.HashMap<>();
        for (int i = at; i < lines.length; ++i) {
            String line = lines[i].trim();
            // Blank lines and '#' comment lines are never counted as skipped.
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (!out.record(FIELDS.split(line), setCount)) ++out.skipped;
        }
        out.settle(setCount);
        out.note = out.skipped == 0 ? "ok" : out.skipped + (out.skipped == 1 ? " line" : " lines") + " skipped";
        return out;
    }

    private boolean record(String[] f, java.util.Map<String, Integer> setCount) {
        // Every record kind needs at least a kind and a tier, then an id or a key=value field.
        if (f.length < 3) return false;
        String kind = f[0], tier = f[1];
        if (!validTier(tier)) return false;

        if (kind.equals("opt")) {
            java.util.Map<String, String> opt = fields(f, 2, OPT_KEYS);
            // Pedal options are stored only at play tiers, the same rule setPedals keeps.
            if (opt == null || !opt.containsKey("pedals") || !PLAY.equals(domain(tier))) return false;
            int pedals = flag(opt.get("pedals"));
            if (pedals < 0) return false;
            pedalOpts.put(tier, pedals);
            return true;
        }
        String id = f[2];

        // copy and add place a definition in the id's own domain; set stores a place, size or hide.
        if (kind.equals("copy") ? isCopyId(id) : kind.equals("add") ? isAddedId(id) : false) {
            if (!domain(tier).equals(idDomain(id))) return false;
            java.util.Map<String, String> ks = fields(f, 3, PLACE_KEYS);
            if (ks == null || !ks.containsKey("x") || !ks.containsKey("y")) return false;
            float x = number(ks.get("x")), y = number(ks.get("y"));
            if (Float.isNaN(x) || Float.isNaN(y)) return false;
            // A later copy or add line for the same id replaces the earlier definition and is not
            // counted as skipped.
            defs.put(id, new Def(id, tier, x, y));
            return true;
        }

        if (!kind.equals("set") || !domain(tier).equals(idDomain(id))) return false;

        // x and y come together or not at all.
        java.util.Map<String, String> ks = fields(f, 3, SET_KEYS);
        // A set line whose keys are all unknown gives an empty map and is refused.
        if (ks == null || ks.isEmpty() || ks.containsKey("x") != ks.containsKey("y")) return false;
        float x = Float.NaN, y = Float.NaN;
        if (ks.containsKey("x")) {
            x = number(ks.get("x"));
            y = number(ks.get("y"));
            if (Float.isNaN(x) || Float.isNaN(y)) return false;
        }
        int size = 0;
        if (ks.containsKey("size")) {
            if (!SIZE.matcher(ks.get("size")).matches()) return false;
            // For example, size=30 becomes 50 and size=999 becomes 200. size=0 also becomes 50
            // here, so the file cannot express inherit through a zero.
            size = Math.max(SIZE_MIN, Math.min(SIZE_MAX, Integer.parseInt(ks.get("size"))));
        }
        int hide = -1;
        if (ks.containsKey("hide")) {
            hide = flag(ks.get("hide"));
            if (hide < 0) return false;
        }
        // Several set lines for one tier and id merge into one entry. Fields given later win, and
        // fields not given keep the earlier values.
        Entry e = entryFor(tier, id);
        if (!Float.isNaN(x)) { e.x = x; e.y = y; }
        if (size != 0) e.size = size;
        if (hide >= 0) e.hide = hide;
        setCount.merge(tier + ' ' + id, 1, Integer::sum);    // counted so settle() can skip them by line
        return true;
    }

    /** key=value fields from index from on.  Unknown keys are ignored; a malformed field or a
        repeated known key gives null. */
    private static java.util.Map<String, String> fields(String[] f, int from, java.util.Set<String> known) {
        java.util.Map<String, String> out = new java.util.HashMap<>();
        for (int i = from; i < f.length; ++i) {
            int eq = f[i].indexOf('=');
            // eq <= 0 means there is no '=' or the key is empty; eq at the end means the value is
            // empty. Either one refuses the whole line.
            if (eq <= 0 || eq == f[i].length() - 1) return null;
            String k = f[i].substring(0, eq);
            // Unknown keys are passed over only after they have shown the key=value shape.
            if (!known.contains(k)) continue;
            if (out.put(k, f[i].substring(eq + 1)) != null) return null;
        }
        return out;
    }

    /** Drops definitions past MAX_DEFS or MAX_COPIES, and set records for non-built-in ids that
        have no definition at or above their tier; a place stored at a definition's own tier moves
        into the definition. */
    private void settle(java.util.Map<String, Integer> setCount) {
        java.util.Map<String, Integer> seen = new java.util.HashMap<>();
        int kept = 0;
        // Definitions are visited in id order, so which ones survive MAX_DEFS and MAX_COPIES
        // follows the sort. Added ids start with '+', which sorts before letters, so they are kept
        // ahead of copies, and "fire#10" comes before "fire#2".
        for (java.util.Iterator<Def> it = defs.values().iterator(); it.hasNext(); ) {
            Def d = it.next();
            Integer copies = d.copy() ? seen.get(d.source()) : null;
            int n = copies == null ? 0 : copies;
            if (kept >= MAX_DEFS || n >= MAX_COPIES) {
                it.remove();
                ++skipped;
                continue;
            }
            ++kept;
            if (d.copy()) seen.put(d.source(), n + 1);
        }
        for (java.util.Iterator<java.util.Map.Entry<String, java.util.TreeMap<String, Entry>>>
                it = sets.entrySet().iterator(); it.hasNext(); ) {
            java.util.Map.Entry<String, java.util.TreeMap<String, Entry>> tier = it.next();
            for (java.util.Iterator<java.util.Map.Entry<String, Entry>>
                    jt = tier.getValue().entrySet().iterator(); jt.hasNext(); ) {
                java.util.Map.Entry<String, Entry> e = jt.next();
                // Built-in ids need no definition, so their records are never dropped here.
                if (builtInDomain(e.getKey()) != null) continue;
                Def d = defs.get(e.getKey());
                if (d == null || !atOrBelow(tier.getKey(), d.tier)) {
                    // Every set line that fed this entry counts as skipped, not just one. Three
                    // set lines for one tier and id add 3, because setCount holds one count per
                    // tier and id.
                    skipped += setCount.get(tier.getKey() + ' ' + e.getKey());
                    jt.remove();
                    continue;
                }
                Entry value = e.getValue();
                // Only the place moves into the definition. A size or hide stored at the same tier
                // stays a set record, so the entry is dropped only when nothing else is left in
                // it.
                if (tier.getKey().equals(d.tier) && !Float.isNaN(value.x)) {
                    d.x = value.x;
                    d.y = value.y;
                    value.x = value.y = Float.NaN;
                    if (value.empty()) jt.remove();
                }
            }
            if (tier.getValue().isEmpty()) it.remove();
        }
    }

    /** Whether a tier is of or below another, as chain() orders them; every play tier is below "all". */
    static boolean atOrBelow(String tier, String of) {
        return tier.equals(of) || tier.startsWith(of + ".")
            || of.equals("all") && PLAY.equals(domain(tier));
    }

    /** A stand-in game state for previewing a tier. */
    static final class Sample {
        final String key;
        final int mode, sit, hud, map, pw, ww, sw, cw;
        Sample(String key, int mode, int sit, int hud, int map, int pw, int ww, int sw, int cw) {
            this.key = key; this.mode = mode; this.sit = sit; this.hud = hud; this.map = map;
            this.pw = pw; this.ww = ww; this.sw = sw; this.cw = cw;
        }
    }

    /** What a preview draws: the controls with their places, radii, labels and visibility, and
        the cells. */
    static final class Preview {
        float[] fr;
        float[] fx;
        float[] fy;
        String[] ids;
        String[] labels;
        boolean[] shown;
        int sit;
        boolean stick;
        /**
         * 48 is one past the highest seat cell id, 47.
         */
        final boolean[] cellShown = new boolean[48];
        final String[] cellLabels = new String[48];
    }

    /** A sample state for a tier; the role bits (11-13) of flags pick the infantry role when the
        tier names none. */
    static Sample sample(String tier, int flags) {
        // Only bits 11-13 are kept. With flags 0x0800 and no role in the tier, the infantry role
        // is 3, "cmdr".
        int roles = flags & 0x3800;
        if (tier.equals(MENU)) return new Sample(MENU, MODE_MENU, 0, -1, 0, NONE, 0, 0, NO_TYPE);
        if (SCREEN.equals(domain(tier))) {
            int s = tier.equals(SCREEN) ? 0 : Math.max(0, indexOf(SCREENS, tier.substring(7)));
            int arg = roles | NO_TYPE | (s == 1 ? 0x800 : 0);
            return new Sample(SCREEN + "." + SCREENS[s], MODE_HUD, 0, s == 1 ? 15 : s == 2 ? 9 : 1, 0,
                    NONE, 0, 0, arg);
        }
        String[] p = tier.split("\\.");
        // "all" and unknown class names are sampled as on foot.
        int cls = Math.max(C_FOOT, indexOf(CLASSES, p[0]));
        if (cls <= C_DEAD) {
            int role = p.length > 1 ? indexOf(INFANTRY_ROLES, p[1]) : 0;
            if (role <= 0) role = bit(roles, 11) ? 3 : bit(roles, 12) ? 2 : 1;
            int cw = role == 3 ? 0x800 : role == 2 ? 0x3000 : 0x2000;
            String key = CLASSES[cls] + "." + INFANTRY_ROLES[role];
            switch (cls) {
                case C_FOOT:
                    return new Sample(key, MODE_PLAY, FOOT, -1, 0, NONE | 0xE00A, FOOT_WW, 0, cw | 0xF001E);
                case C_SKYDIVE:
                    return new Sample(key, MODE_PLAY, SKYDIVE, -1, 0, NONE | 0x6A, 0, 0, cw | NO_TYPE);
                case C_CANOPY:
                    return new Sample(key, MODE_PLAY, CANOPY, -1, 0, NONE | 0x200C, FOOT_WW, 0, cw | 0xF001E);
                case C_LADDER:
                    return new Sample(key, MODE_PLAY, LADDER, -1, 0, NONE | 0x800D, FOOT_WW, 0, cw | NO_TYPE);
                default:
                    return new Sample(key, MODE_PLAY, DEAD, -1, 0, NONE | 1, 0, 0, cw | NO_TYPE);
            }
        }
        int[] row = VEHICLES[cls - C_TANK];
        int type = row[0], kind = row[1];
        int role = cls != C_GUN && p.length >= 2 ? Math.max(1, indexOf(SEAT_ROLES, p[1])) : 1;
        // Drivers sit in seat 1. A gunner or passenger tier without a seat number uses seat 2.
        int seat = role == 1 ? 1 : p.length > 2 && seatNumber(p[2]) > 0 ? seatNumber(p[2]) : 2;
        // The count is capped at 15 because situation() reads it from four bits at bit 20 of pw.
        int seats = Math.min(15, Math.max(row[3], seat));
        int pw = (seat - 1) << 16 | 0x200B | seats << 20 | kind << 24;
        int cw = type << 16 | roles;
        // One low bit per seat, or 0xFF for eight or more, plus bit seat+7 for the player's own
        // seat. A tank gunner in seat 2 gets 7 | 1<<9 = 519.
        int sw = (seats >= 8 ? 0xFF : (1 << seats) - 1) | (seat - 1 < 8 ? 1 << (seat + 7) : 0);
        // The key is the fully spelled tier, so "tank.gunner" gives "tank.gunner.2".
        String key = cls == C_GUN ? CLASSES[cls]
                : CLASSES[cls] + "." + SEAT_ROLES[role] + (role == 1 ? "" : "." + seat);
        if (role == 2)
            return new Sample(key, MODE_PLAY, GUNNER, -1, cls == C_BOAT ? 4 : 1,
                    pw | 0x1600 | (kind == 2 || kind == 3 ? 0x800 : 0), 3, sw, cw);
        if (role == 3)
            return new Sample(key, MODE_PLAY, PASSENGER, -1, 0, pw | 0x100, FOOT_WW, sw, cw | 0x1E);
        int sit, inh;
        switch (cls) {
            case C_JEEP:  sit = CAR;    inh = 0x200;  break;
            case C_BOAT:  sit = BOAT;   inh = 0x1600; break;
            case C_JET:   sit = JET;    inh = 0x1E00; break;
            case C_HELI:  sit = HELI;   inh = 0x1E00; break;
            case C_GUN:   sit = GUNNER; inh = 0x200;  break;
            case C_OTHER: sit = TANK;   inh = 0x600;  break;
            default:      sit = TANK;   inh = 0x1E00; break;
        }
        return new Sample(key, MODE_PLAY, sit, -1, row[2], pw | 0x80 | inh, 3, sw, cw);
    }

    /** Per vehicle class from TANK on: vehicle type, kind, map value and stock seat count. */
    private static final int[][] VEHICLES = {
        {0x00, 0, 1, 3},        // TANK
        {0x01, 0, 1, 6},        // APC
        {0x05, 0, 1, 2},        // AA
        {0x03, 0, 1, 4},        // JEEP
        {0x06, 1, 4, 4},        // BOAT
        {0x04, 2, 2, 2},        // JET
        {0x02, 3, 3, 6},        // HELI
        {0x0F, 0, 1, 1},        // GUN
        {0x0F, 0, 1, 3},        // OTHER
    };

    /** The situation a player state is in. */
    static int situation(int pw, int cw, int map) {
        int mode = pw & 7;
        // Skydiving is tested before the DEAD check, so bit 4 does not turn a skydiver into DEAD.
        if (mode == 2 && bit(pw, 3) && bit(pw, 5)) return SKYDIVE;
        if (mode <= 1 || mode > 5 || !bit(pw, 3) || bit(pw, 4)) return DEAD;
        if (mode == 2) return FOOT;
        if (mode == 4) return CANOPY;
        if (mode == 5) return LADDER;
        // The passenger test comes before the map checks, so a passenger in a jet or helicopter
        // still gets PASSENGER.
        if (bit(pw, 8) || map == 0) return PASSENGER;
        if (map == 2) return JET;
        if (map == 3) return HELI;
        boolean driving = bit(pw, 7);
        if (map == 4) return driving ? BOAT : GUNNER;
        int type = cw >>> 16 & 0xf;
        int kind = pw >>> 24 & 7;
        if (driving && kind != 2 && kind != 3 && ((pw >>> 20 & 0xf) > 1 || type != 15))
            return !bit(pw, 9) || type == 3
                    || !bit(pw, 10) && !bit(pw, 11) && type != 0 && type != 1 && type != 5 ? CAR : TANK;
        return GUNNER;
    }

    /** Packs a game state into a tier code: bits 0-1 the domain, then class (2-5), role (6-7) and
        seat (8-12). */
    static int contextCode(int mode, int screen, int sit, int pw, int cw) {
        if (mode == MODE_MENU) return 1;
        if (mode == MODE_HUD) return screenGroup(screen) << 2 | 2;
        // Any play situation below FOOT falls to code 3, which contextKey reads as "all".
        if (sit < FOOT) return 3;
        int cls, role = 0, seat = 0;
        if (sit <= DEAD) {
            // FOOT..DEAD (3..7) map onto C_FOOT..C_DEAD (1..5).
            cls = sit - 2;
            role = bit(cw, 11) ? 3 : bit(cw, 12) ? 2 : 1;
        } else {
            cls = vehicleClass(pw, cw);
            if (cls != C_GUN) {
                role = sit == GUNNER ? 2 : sit == PASSENGER ? 3 : 1;
                // Seats 1..16 fit the five-bit field at bit 8.
                if (role != 1) seat = (pw >>> 16 & 0xf) + 1;
            }
        }
        // For a tank gunner in seat 2: 3 | 6<<2 | 2<<6 | 2<<8 = 3 + 24 + 128 + 512 = 667.
        // contextKey(667) gives back "tank.gunner.2".
        return 3 | cls << 2 | role << 6 | seat << 8;
    }

    /** The tier a contextCode() code stands for. */
    static String contextKey(int code) {
        int kind = code & 3;
        if (kind == 1) return MENU;
        // Two bits can hold 3, so anything past the last screen group reads as "other".
        if (kind == 2) return SCREEN + "." + SCREENS[Math.min(code >>> 2 & 3, 2)];
        int cls = code >>> 2 & 0xf, role = code >>> 6 & 3, seat = code >>> 8 & 0x1f;
        if (cls == 0 || cls >= CLASSES.length) return "all";
        String name = CLASSES[cls];
        if (role == 0 || cls == C_GUN) return name;
        if (cls <= C_DEAD) return name + "." + INFANTRY_ROLES[role];
        String seatRole = name + "." + SEAT_ROLES[role];
        // A seat of 0 or one out of range gives the role tier without a seat number.
        return role >= 2 && seat >= 1 && seat <= 16 ? seatRole + "." + seat : seatRole;
    }

    /** Which of SCREENS a screen id falls under: spawn, cmdr or other. */
    static int screenGroup(int screen) {
        switch (screen) {
            case 1: case 13: case 14: case 17: case 18: case 19: case 20: case 26:
                return 0;
            case 15: case 16: case 21: case 22: case 23: case 24: case 25:
                return 1;
            default:
                return 2;
        }
    }

    /** The CLASSES index of the vehicle in a state: by vehicle type, else by kind and seat count. */
    static int vehicleClass(int pw, int cw) {
        switch (cw >>> 16 & 0xf) {
            case 0: return C_TANK;
            case 1: return C_APC;
            case 2: return C_HELI;
            case 3: return C_JEEP;
            case 4: return C_JET;
            case 5: return C_AA;
            case 6: return C_BOAT;
            // Vehicle types 7-15 fall back to the kind and the seat count.
            default:
                int kind = pw >>> 24 & 7;
                if (kind == 1) return C_BOAT;
                if (kind == 2) return C_JET;
                if (kind == 3) return C_HELI;
                return (pw >>> 20 & 0xf) <= 1 ? C_GUN : C_OTHER;
        }
    }

    private static boolean bit(int v, int i) { return (v >>> i & 1) != 0; }

    /** Situations whose driver works the pedals. */
    static boolean drivable(int kind) {
        return kind == TANK || kind == CAR || kind == BOAT || kind == JET || kind == HELI;
    }

    /** Whether a point lies within 2 per cent of the height from home, in pixels. */
    static boolean nearHome(float x, float y, float hx, float hy, float w, float h) {
        // x is scaled by the width and y by the height, so the test is a circle in pixels. At h =
        // 1080, the radius is 21.6 px.
        float dx = (x - hx) * w, dy = (y - hy) * h, r = 0.02f * h;
        return dx * dx + dy * dy <= r * r;
    }

    /** +1 up, -1 down, down winning. */
    static float pedalClimb(boolean up, boolean down) { return down ? -1f : up ? 1f : 0f; }

    /** The pedal set a situation uses: 1 ground and boat, 2 jet, 4 helicopter, 0 none. */
    static int pedalFamily(int kind) {
        return kind == TANK || kind == CAR || kind == BOAT ? 1
            : kind == JET ? 2 : kind == HELI ? 4 : 0;
    }

    /** The key bits the pedals hold. */
    static int pedalKeys(int family, boolean thrust, boolean climb, boolean reverse) {
        // Climb wins over everything. Reverse on family 1 holds K_SHIFT | K_W = 17; otherwise
        // thrust holds K_W.
        return climb ? K_S : family == 1 && reverse ? K_SHIFT | K_W : thrust ? K_W : 0;
    }

    // ---- spots ----

    /** The mirror image of a spot when it is free and on screen, else the first free spot. */
    static float[] copySpot(float x, float y, float r, float[] xs, float[] ys, float[] rs, float w, float h,
            float[] rect) {
        // The spot is mirrored across the vertical centre line. pad = 1.3r keeps a margin around
        // the circle.
        float px = (1f - x) * w, py = y * h, pad = 1.3f * r;
        if (px - pad >= 0f && px + pad <= w && py - pad >= 0f && py + pad <= h
                && !meets(px, py, pad, xs, ys, rs) && !meetsRect(px, py, pad, rect))
            return new float[]{px, py};
        return freeSpot(xs, ys, rs, r, w, h, rect);
    }

    /** The editor toolbar as left, top, right, bottom. */
    static float[] toolbarRect(boolean top, float w, float h) {
        float bottom = (top ? 0.185f : 0.995f) * h;
        return new float[]{0.3f * w, (top ? 0.005f : 0.815f) * h, w * 0.7f, bottom};
    }

    /** Whether the toolbar goes on top: when no fewer controls meet it at the bottom. */
    static boolean toolbarTop(float[] xs, float[] ys, float[] rs, float w, float h) {
        // On a tie the toolbar goes on top.
        return circlesIn(toolbarRect(false, w, h), xs, ys, rs) >= circlesIn(toolbarRect(true, w, h), xs, ys, rs);
    }

    private static int circlesIn(float[] rect, float[] xs, float[] ys, float[] rs) {
        int n = 0;
        for (int i = 0; xs != null && i < xs.length; ++i)
            if (meetsRect(xs[i], ys[i], rs[i], rect)) ++n;
        return n;
    }

    /** The first spot on a fixed grid where a circle fits on screen without meeting the others,
        else the centre. */
    static float[] freeSpot(float[] xs, float[] ys, float[] rs, float r, float w, float h, float[] rect) {
        float[] rows = {0.3f, 0.45f, 0.6f, 0.75f};
        // The centre column comes first, then columns step outward alternately. The centre is
        // returned even if it overlaps.
        float[] cols = {0.5f, 0.58f, 0.42f, 0.66f, 0.34f};
        float pad = 1.3f * r;
        for (int i = 0; i < 4; ++i) {
            float row = rows[i];
            for (int j = 0; j < 5; ++j) {
                float px = cols[j] * w, py = row * h;
                if (!(px - pad < 0f) && !(px + pad > w) && !(py - pad < 0f) && !(py + pad > h)
                        && !meets(px, py, pad, xs, ys, rs) && !meetsRect(px, py, pad, rect))
                    return new float[]{px, py};
            }
        }
        return new float[]{w * 0.5f, 0.5f * h};
    }

    private static boolean meets(float x, float y, float r, float[] xs, float[] ys, float[] rs) {
        for (int i = 0; xs != null && i < xs.length; ++i) {
            float dx = x - xs[i], dy = y - ys[i], reach = rs[i] + r;
            if (dx * dx + dy * dy < reach * reach) return true;
        }
        return false;
    }

    private static boolean meetsRect(float x, float y, float r, float[] rect) {
        if (rect == null) return false;
        // The distance is to the nearest point of the rectangle. The strict < lets a circle touch
        // it without meeting it.
        float dx = x - Math.max(rect[0], Math.min(rect[2], x));
        float dy = y - Math.max(rect[1], Math.min(rect[3], y));
        return dx * dx + dy * dy < r * r;
    }

    // ---- controls ----

    static final String[] CELL_NAMES = {"", MENU, "map", "mapzoom", "map3d", "score", "chatall",
        "chatteam", "chatsquad", "keys", "enter", "cmdr", "newsquad", "sqrose", "yes", "no",
        "next", "horn", "drop", "reload", "console", "rampup", "rampdown", "edit"};
    private static final String[] ACTION_LABELS = {"", "MENU", "MAP", "MAP ZOOM", "3D MAP", "SCORE",
        "CHAT ALL", "CHAT TEAM", "CHAT SQUAD", "KEYS", "ENTER", "CMDR / SQUADS", "NEW SQUAD",
        "SQ ROSE", "YES", "NO", "NEXT WPN", "HORN", "DROP KIT", "RELOAD (SEAT)", "CONSOLE",
        "RAMP UP", "RAMP DN", "EDIT HUD"};

    /** The cell id a name stands for, 0 for none. */
    static int cellId(String name) {
        if (name == null) return 0;
        if (name.length() == 5 && (name.startsWith("slot") || name.startsWith("seat"))
                && name.charAt(4) >= '1' && name.charAt(4) <= '8') {
            int k = name.charAt(4) - '0';
            // For example, "slot3" gives 33 and "seat8" gives 47; "slot9" and "seat0" give 0.
            return name.startsWith("slot") ? CELL_SLOT + k : 39 + k;     // slots 31-38, seats 40-47
        }
        int k = indexOf(CELL_NAMES, name);
        return k > 0 ? k : 0;
    }

    /** The name of a cell id, or null. */
    static String cellName(int cell) {
        if (cell >= 1 && cell < CELL_NAMES.length) return CELL_NAMES[cell];
        // This is the inverse of cellId for slot and seat ids.
        if (cell > CELL_SLOT && cell <= 38) return "slot" + (cell - CELL_SLOT);
        if (cell >= CELL_SEAT && cell < 48) return "seat" + (cell - 39);
        return null;
    }

    /** The label of a cell name; an unknown name labels itself. */
    static String actionLabel(String name) {
        int cell = cellId(name);
        if (cell > CELL_SLOT && cell <= 38) return "SLOT " + (cell - CELL_SLOT);
        if (cell >= CELL_SEAT && cell < 48) return "SEAT " + (cell - 39);
        return cell > 0 ? ACTION_LABELS[cell] : String.valueOf(name);
    }

    // ---- file i/o ----

    String write() {
        StringBuilder out = new StringBuilder(HEADER + " " + VERSION + "\n");
        List<Def> ds = new ArrayList<>(defs.values());
        // Ties within a tier sort by id so the same layout always writes the same text.
        Collections.sort(ds, new Comparator<Def>() {
            public int compare(Def a, Def b) {
                int by = TIER_ORDER.compare(a.tier, b.tier);
                return by == 0 ? a.id.compareTo(b.id) : by;
            }
        });
        for (Def d : ds)
            out.append(d.copy() ? "copy " : "add ").append(d.tier).append(' ').append(d.id)
               .append(" x=").append(num(d.x)).append(" y=").append(num(d.y)).append('\n');
        List<String> tiers = new ArrayList<>(sets.keySet());
        Collections.sort(tiers, TIER_ORDER);
        for (String tier : tiers) {
            for (Map.Entry<String, Entry> e : sets.get(tier).entrySet()) {
                Entry v = e.getValue();
                out.append("set ").append(tier).append(' ').append(e.getKey());
                if (!Float.isNaN(v.x)) out.append(" x=").append(num(v.x)).append(" y=").append(num(v.y));
                if (v.size != 0) out.append(" size=").append(v.size);
                if (v.hide >= 0) out.append(" hide=").append(v.hide);
                out.append('\n');
            }
        }
        List<String> opts = new ArrayList<>(pedalOpts.keySet());
        Collections.sort(opts, TIER_ORDER);
        for (String tier : opts)
            out.append("opt ").append(tier).append(" pedals=").append(pedalOpts.get(tier)).append('\n');
        return out.toString();
    }

    /**
     * Locale.ROOT always writes '.' as the decimal mark, so NUM can read the value back. Four
     * places match round4, and every value written lies in 0..1, so it fits NUM's one to three
     * integer digits; 0.5 becomes "0.5000".
     */
    private static String num(float v) { return String.format(Locale.ROOT, "%.4f", v); }

    /** Writes to a temporary file and renames it over the target; an empty layout deletes the
        file instead.  Failures throw. */
    void save(java.io.File file) throws java.io.IOException {
        // The temporary file sits beside the target so the rename stays within one directory.
        java.io.File tmp = new java.io.File(file.getPath() + ".tmp");
        if (isEmpty()) {                         // nothing worth a file: absence means defaults
            // A temporary file left by an earlier failed save is removed along with the target.
            tmp.delete();
            if (file.exists() && !file.delete()) throw new java.io.IOException("cannot delete " + file);
            return;
        }
        byte[] bytes = write().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            out.write(bytes);
            // The bytes are synced to the device before the rename, so the name never points at a
            // partly written file.
            out.getFD().sync();
        } catch (java.io.IOException e) {
            tmp.delete();
            throw e;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new java.io.IOException("cannot replace " + file);
        }
    }

    boolean isEmpty() { return sets.isEmpty() && defs.isEmpty() && pedalOpts.isEmpty(); }

    boolean newer() { return newer; }
    int skipped() { return skipped; }
    String note() { return note; }

    String summary() {
        int records = 0, places = 0, sizes = 0, hidden = 0, copies = 0;
        for (TreeMap<String, Entry> m : sets.values())
            for (Entry e : m.values()) {
                ++records;
                if (!Float.isNaN(e.x)) ++places;
                if (e.size != 0) ++sizes;
                if (e.hide == 1) ++hidden;
            }
        for (Def d : defs.values()) if (d.copy()) ++copies;
        // The first figure counts set records, definitions and pedal options together.
        return records + defs.size() + pedalOpts.size() + " records: " + places + " places, " + sizes
                + " sizes, " + hidden + " hidden, " + copies + " copies, " + (defs.size() - copies)
                + " added, " + pedalOpts.size() + " pedal options";
    }

    static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }

    /** The precision the file keeps. */
    static float round4(float v) { return Math.round(clamp01(v) * 10000f) / 10000f; }

    /** Whether a control may carry records at a tier: a built-in in its own domain, a definition
        at or below its tier. */
    private boolean fits(String tier, String id) {
        if (!validTier(tier) || id == null) return false;
        String home = builtInDomain(id);
        // A built-in may carry records only in its own domain; an added or copied button only at
        // or below the tier of its definition.
        if (home != null) return home.equals(domain(tier));
        Def d = defs.get(id);
        return d != null && atOrBelow(tier, d.tier);
    }

    /** Places a control at a tier; a definition at its own tier moves itself. */
    void setPlace(String tier, String id, float x, float y) {
        if (!fits(tier, id)) return;
        x = round4(x);
        y = round4(y);
        Def d = defs.get(id);
        // Storing the place in the definition keeps the rule settle() enforces: no set place at a
        // definition's own tier.
        if (d != null && d.tier.equals(tier)) { d.x = x; d.y = y; return; }
        Entry e = entryFor(tier, id);
        e.x = x;
        e.y = y;
    }

    void clearPlace(String tier, String id) {
        Entry e = entry(tier, id);
        if (e == null) return;
        e.x = e.y = Float.NaN;
        prune(tier, id);
    }

    void setSize(String tier, String id, int size) {
        // Clearing needs no fits() check; it only empties a record that already exists.
        if (size == 0) {                                 // back to inherit
            Entry e = entry(tier, id);
            if (e == null) return;
            e.size = 0;
            prune(tier, id);
            return;
        }
        if (!fits(tier, id)) return;
        entryFor(tier, id).size = Math.max(SIZE_MIN, Math.min(SIZE_MAX, size));
    }

    /** -1 inherits; 0 shows and 1 hides, except for unhideable controls. */
    void setHide(String tier, String id, int hide) {
        if (hide == -1) {
            Entry e = entry(tier, id);
            if (e == null) return;
            e.hide = -1;
            prune(tier, id);
            return;
        }
        // Unhideable controls may still be set to shown, but never to hidden.
        if ((hide != 0 && hide != 1) || hide == 1 && UNHIDEABLE.contains(id) || !fits(tier, id)) return;
        entryFor(tier, id).hide = hide;
    }

    /** Drops every record one tier holds for a control. */
    void resetControl(String tier, String id) {
        java.util.TreeMap<String, Entry> slot = sets.get(tier);
        if (slot == null) return;
        slot.remove(id);
        if (slot.isEmpty()) sets.remove(tier);
    }

    /** Adds a copy of a built-in at a tier, with the lowest unused number; returns its id, or
        null when refused. */
    String addCopy(String tier, String source, float x, float y) {
        if (!validTier(tier) || source == null) return null;
        // A copy of a copy copies its source.
        if (isCopyId(source)) source = source.substring(0, source.indexOf('#'));
        String home = builtInDomain(source);
        // MAX_DEFS and MAX_COPIES are checked here as well as when a file is read, so an edit
        // cannot create what settle() would drop.
        if (home == null || NOT_COPYABLE.contains(source) || !home.equals(domain(tier))
            || defs.size() >= MAX_DEFS) return null;
        int existing = 0;
        for (Def d : defs.values()) if (d.copy() && d.source().equals(source)) ++existing;
        if (existing >= MAX_COPIES) return null;
        return addDef(tier, source + '#', x, y);
    }

    /** Adds a button for a cell action at a play tier; returns its id, or null when refused. */
    String addAction(String tier, String action, float x, float y) {
        if (!validTier(tier) || !PLAY.equals(domain(tier)) || cellId(action) == 0
                || defs.size() >= MAX_DEFS) return null;
        return addDef(tier, '+' + action + '#', x, y);
    }

    private String addDef(String tier, String prefix, float x, float y) {
        // This takes the lowest free number. With "fire#1" and "fire#3" present, it returns
        // "fire#2"; with 1-99 all taken, it returns null.
        for (int n = 1; n <= 99; ++n) {
            String id = prefix + n;
            if (!defs.containsKey(id)) {
                defs.put(id, new Def(id, tier, round4(x), round4(y)));
                return id;
            }
        }
        return null;
    }

    /** Removes a definition and its records at every tier. */
    void delete(String id) {
        defs.remove(id);
        for (java.util.Iterator<java.util.TreeMap<String, Entry>> it = sets.values().iterator(); it.hasNext(); ) {
            java.util.TreeMap<String, Entry> tier = it.next();
            tier.remove(id);
            if (tier.isEmpty()) it.remove();
        }
    }

    /** Drops every record at one tier, its pedal option and the definitions placed there. */
    void resetTier(String tier) {
        sets.remove(tier);
        pedalOpts.remove(tier);
        // The list is copied because delete() removes from defs while this loop runs.
        for (Def d : new java.util.ArrayList<>(defs.values()))
            if (d.tier.equals(tier)) delete(d.id);
    }

    void resetAll() {
        sets.clear();
        defs.clear();
        pedalOpts.clear();
    }

    /** -1 clears, 0 or 1 sets; play tiers only. */
    void setPedals(String tier, int pedals) {
        if (!validTier(tier) || !PLAY.equals(domain(tier))) return;
        if (pedals == -1) pedalOpts.remove(tier);
        else if (pedals == 0 || pedals == 1) pedalOpts.put(tier, pedals);
    }

    // ---- editing ----

    private static String tierAt(String[] chain, int at) {
        return chain != null && at >= 0 && at < chain.length ? chain[at] : null;
    }

    /** A drag to x, y at one tier of a chain; a drop near the place inherited from above clears
        the tier's place. */
    int moveTo(String[] chain, int at, String id, float x, float y, float homeX, float homeY, float w, float h) {
        String tier = tierAt(chain, at);
        if (tier == null || !fits(tier, id)) return REFUSED;
        Def d = defs.get(id);
        // A definition at its own tier always moves itself and never snaps.
        if (d != null && d.tier.equals(tier)) {
            setPlace(tier, id, x, y);
            return DEF_MOVED;
        }
        // show = at reads only the tiers above this one, which is the place this tier would
        // inherit.
        Look above = resolve(chain, at, id);
        if (nearHome(x, y, above.hasPlace ? above.x : homeX, above.hasPlace ? above.y : homeY, w, h)) {
            clearPlace(tier, id);
            return SNAPPED;
        }
        setPlace(tier, id, x, y);
        return MOVED;
    }

    /** Grows or shrinks a control by step at one tier; a size equal to the inherited one clears
        it.  Returns the new size. */
    int sizeStep(String[] chain, int at, String id, int step) {
        // The size now shown includes this tier; the comparison below uses the size inherited from
        // above it.
        int size = resolve(chain, at + 1, id).size;
        String tier = tierAt(chain, at);
        if (tier == null || !fits(tier, id)) return size;
        int next = Math.max(SIZE_MIN, Math.min(SIZE_MAX, size + step));
        // For example, inherited 100, this tier 110, step -10: next is 100, equal to the inherited
        // size, so the record is cleared instead of stored.
        setSize(tier, id, next == resolve(chain, at, id).size ? 0 : next);
        return next;
    }

    int toggleHide(String[] chain, int at, String id) {
        String tier = tierAt(chain, at);
        if (tier == null || !fits(tier, id)) return REFUSED;
        // Unhideable controls never resolve as hidden, so they reach the refusal below.
        if (resolve(chain, at + 1, id).hide) {
            setHide(tier, id, -1);
            // If a tier above still hides the control, clearing this tier is not enough, so it
            // stores an explicit show.
            if (resolve(chain, at + 1, id).hide) setHide(tier, id, 0);
            return SHOWN;
        }
        if (UNHIDEABLE.contains(id)) return REFUSED;
        setHide(tier, id, 1);
        return HIDDEN;
    }

    /** Moves the whole arrow pad by dx, dy at a screen tier, kept on screen and snapped to its
        inherited place when near it. */
    int padMove(String[] chain, int at, float dx, float dy, float[] homeX, float[] homeY, float w, float h) {
        String tier = tierAt(chain, at);
        if (tier == null || !SCREEN.equals(domain(tier)) || homeX == null || homeY == null
                || homeX.length < 4 || homeY.length < 4) return REFUSED;
        float[] xs = new float[4], ys = new float[4], baseX = new float[4], baseY = new float[4];
        float minDx = -1f, minDy = -1f, maxDx = 1f, maxDy = 1f;
        for (int i = 0; i < 4; ++i) {
            Look cur = resolve(chain, at + 1, PAD_IDS[i]);
            Look base = resolve(chain, at, PAD_IDS[i]);
            xs[i] = cur.hasPlace ? cur.x : homeX[i];
            ys[i] = cur.hasPlace ? cur.y : homeY[i];
            baseX[i] = base.hasPlace ? base.x : homeX[i];
            baseY[i] = base.hasPlace ? base.y : homeY[i];
            // The limits are the tightest over all four buttons, so the pad moves as one and every
            // button stays within 0..1.
            minDx = Math.max(minDx, -xs[i]);
            maxDx = Math.min(maxDx, 1f - xs[i]);
            minDy = Math.max(minDy, -ys[i]);
            maxDy = Math.min(maxDy, 1f - ys[i]);
        }
        float mx = Math.max(minDx, Math.min(maxDx, dx));
        float my = Math.max(minDy, Math.min(maxDy, dy));
        float cx = mean(xs) + mx, cy = mean(ys) + my;
        float bx = mean(baseX), by = mean(baseY);
        // The snap compares the pad's centre with the centre of the place inherited from above.
        boolean snap = nearHome(cx, cy, bx, by, w, h);
        if (snap) {
            mx += bx - cx;
            my += by - cy;
        }
        setPad(tier, xs, ys, mx, my, baseX, baseY);
        return snap ? SNAPPED : MOVED;
    }

    /** Resizes the whole arrow pad by step at a screen tier, spreading it around its centre.
        Returns the new size. */
    int padSize(String[] chain, int at, int step, float[] homeX, float[] homeY) {
        // The first pad button's size stands for the whole pad.
        int size = resolve(chain, at + 1, PAD_IDS[0]).size;
        String tier = tierAt(chain, at);
        if (tier == null || !SCREEN.equals(domain(tier)) || homeX == null || homeY == null
                || homeX.length < 4 || homeY.length < 4) return size;
        int next = Math.max(SIZE_MIN, Math.min(SIZE_MAX, size + step));
        float[] xs = new float[4], ys = new float[4], baseX = new float[4], baseY = new float[4];
        for (int i = 0; i < 4; ++i) {
            Look cur = resolve(chain, at + 1, PAD_IDS[i]);
            Look base = resolve(chain, at, PAD_IDS[i]);
            xs[i] = cur.hasPlace ? cur.x : homeX[i];
            ys[i] = cur.hasPlace ? cur.y : homeY[i];
            baseX[i] = base.hasPlace ? base.x : homeX[i];
            baseY[i] = base.hasPlace ? base.y : homeY[i];
        }
        float cx = mean(xs), cy = mean(ys);
        float hx = mean(homeX), hy = mean(homeY);
        for (int i = 0; i < 4; ++i) {
            // Home offsets from the home centre are scaled and moved onto the current centre. At
            // size 150, an offset of 0.05 becomes 0.075.
            xs[i] = (homeX[i] - hx) * next / 100f + cx;
            ys[i] = (homeY[i] - hy) * next / 100f + cy;
        }
        setPad(tier, xs, ys, 0f, 0f, baseX, baseY);
        for (int i = 0; i < 4; ++i)
            setSize(tier, PAD_IDS[i], next == resolve(chain, at, PAD_IDS[i]).size ? 0 : next);
        return next;
    }

    /** Places the four pad buttons, or clears all four places when they land on the base ones. */
    private void setPad(String tier, float[] xs, float[] ys, float dx, float dy, float[] baseX, float[] baseY) {
        boolean home = true;
        for (int i = 0; i < 4; ++i)
            if (round4(xs[i] + dx) != round4(baseX[i]) || round4(ys[i] + dy) != round4(baseY[i])) home = false;
        for (int i = 0; i < 4; ++i) {
            if (home) clearPlace(tier, PAD_IDS[i]);
            else setPlace(tier, PAD_IDS[i], xs[i] + dx, ys[i] + dy);
        }
    }

    private static float mean(float[] v) {
        float sum = 0f;
        for (int i = 0; i < 4; ++i) sum += v[i];
        return sum / 4f;
    }

    static String tierLabel(String tier) {
        switch (tier) {
            case SCREEN: return "ALL SCREENS";
            case MENU: return "MENUS";
            case "screen.spawn": return "SPAWN / SQUAD";
            case "screen.cmdr": return "COMMANDER SCREEN";
            case "screen.other": return "OTHER SCREENS";
            case "all": return "ALL";
        }
        String[] p = tier.split("\\.");
        String role = p[p.length - 1];
        int cls = indexOf(CLASSES, p[0]);
        // "tank.gunner.3" shows "SEAT 3".
        if (p.length == 3 && seatNumber(role) > 0) return "SEAT " + role;
        if (p.length == 1 && cls >= 0) return CLASS_LABELS[cls];
        if (p.length == 2 && cls >= C_FOOT && cls <= C_DEAD && indexOf(INFANTRY_ROLES, role) > 0)
            return INFANTRY_ROLE_LABELS[indexOf(INFANTRY_ROLES, role)];
        if (p.length == 2 && cls > C_DEAD && indexOf(SEAT_ROLES, role) > 0)
            return role.equals("driver") && (p[0].equals("jet") || p[0].equals("heli"))
                ? "PILOT" : SEAT_ROLE_LABELS[indexOf(SEAT_ROLES, role)];
        return tier.toUpperCase(java.util.Locale.ROOT);
    }

    /** Every deepest tier: infantry roles, vehicle seats 2-8, the emplacement, the screens and
        the menu. */
    static String[] contextKeys() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int cls = C_FOOT; cls <= C_DEAD; ++cls)
            for (int role = 1; role < INFANTRY_ROLES.length; ++role)
                out.add(CLASSES[cls] + '.' + INFANTRY_ROLES[role]);
        for (int cls = C_TANK; cls <= C_OTHER; ++cls) if (cls != C_GUN) {
            out.add(CLASSES[cls] + ".driver");
            // Only seats 2-8 are listed here, although validTier accepts seat numbers up to 16.
            for (int k = 2; k <= 8; ++k) out.add(CLASSES[cls] + ".gunner." + k);
            for (int k = 2; k <= 8; ++k) out.add(CLASSES[cls] + ".passenger." + k);
        }
        out.add(CLASSES[C_GUN]);
        for (String s : SCREENS) out.add(SCREEN + '.' + s);
        out.add(MENU);
        return out.toArray(new String[0]);
    }
}
