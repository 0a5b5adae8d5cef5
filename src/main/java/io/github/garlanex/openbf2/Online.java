package io.github.garlanex.openbf2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Which master-server provider the game uses, and whether hosted servers are announced on the
 * internet.
 */
final class Online {

    /**
     * Modes index NAMES and SERVICES and are stored as digits in .online, so they must stay 0, 1,
     * 2 in that order; DEFAULT shares OpenSpy's value.
     */
    static final int BF2HUB = 2;
    static final int DEFAULT = 1;
    static final int OFF = 0;
    static final int OPENSPY = 1;

    static final String[] NAMES = {"Off (LAN only)", "OpenSpy", "BF2Hub"};

    /** The host mappings written into the provider file, per mode. */
    private static final String[] SERVICES = {null, "\"*\": \"openspy.net\"",
            "\"*\": \"bf2hub.p.bf2.org\", \"ms14\": \"battlefield2.master.bf2hub.p.bf2.org\""};

    private Online() {
    }

    /** The chosen mode, or {@link #DEFAULT} when none is stored or it cannot be read. */
    static int current(File dir) {
        try (FileInputStream in = new FileInputStream(new File(dir, ".online"))) {
            byte[] buffer = new byte[8];
            int n = in.read(buffer);
            // At most 8 bytes are read; an empty file gives n = -1, clamped to 0, and the empty
            // string then fails to parse, giving DEFAULT.
            int mode = Integer.parseInt(new String(buffer, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1).trim());
            // A stored number outside 0..2 also falls back to DEFAULT.
            if (mode >= 0 && mode < NAMES.length) {
                return mode;
            }
        } catch (Exception e) {
            // missing or unreadable: the default
        }
        return DEFAULT;
    }

    static void set(File dir, int mode) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, ".online"))) {
            out.write(Integer.toString(mode).getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            // the choice is simply not kept
        }
    }

    static boolean hostOnInternet(File dir) {
        // Only the marker's presence counts, not its content.
        return new File(dir, ".online-host").isFile();
    }

    static void setHostOnInternet(File dir, boolean on) {
        File marker = new File(dir, ".online-host");
        try {
            if (on) {
                new FileOutputStream(marker).close();
            } else {
                marker.delete();
            }
        } catch (Exception e) {
            // the choice is simply not kept
        }
    }

    /**
     * Sets the internet flag in every profile's ServerSettings.con: on only when hosting on
     * the internet is chosen and a provider is selected.
     */
    static void applyHosting(File dir, File state) {
        // "1" needs both the marker and a provider; with mode OFF the flag is cleared even when
        // hosting is chosen.
        String value = hostOnInternet(dir) && current(dir) != OFF ? "1" : "0";

        File[] profiles = new File(state, "OpenBF2/Profiles").listFiles();
        if (profiles == null) {
            return;
        }
        for (File profile : profiles) {
            File settings = new File(profile, "ServerSettings.con");
            // A missing file, or a plain file among the profiles, is skipped; the setting is never
            // added to a file that lacks it.
            if (!settings.isFile()) {
                continue;
            }
            try {
                StringBuilder text = new StringBuilder();
                boolean changed = false;
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(settings),
                        StandardCharsets.ISO_8859_1))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        // The first word decides, case-blind; the whole line is rewritten, so
                        // indentation and any text after the value are dropped.
                        String command = line.trim().split("\\s+")[0];
                        String replaced;
                        if (command.equalsIgnoreCase("GameServerSettings.setInternet")) {
                            replaced = "GameServerSettings.setInternet " + value;
                        } else if (command.equalsIgnoreCase("sv.internet")) {
                            replaced = "sv.internet " + value;
                        } else {
                            replaced = line;
                        }
                        changed |= !replaced.equals(line);
                        text.append(replaced).append('\n');
                    }
                }
                // Written only when a value changed; then every line ends in "\n", also where the
                // file had "\r\n". Reading and writing as ISO-8859-1 keep other bytes as they
                // were.
                if (changed) {
                    try (FileOutputStream out = new FileOutputStream(settings)) {
                        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
                    }
                }
            } catch (Exception e) {
                // this profile is left as it is
            }
        }
    }

    /** Writes the provider file for the chosen mode into {@code into}; null when off or on failure. */
    static File providerFile(File dir, File into) {
        int mode = current(dir);
        if (mode == OFF) {
            return null;
        }
        // Example: mode 2 writes online-bf2hub.json with provider "BF2Hub" and both BF2Hub
        // mappings.
        File file = new File(into, "online-" + NAMES[mode].toLowerCase(Locale.ROOT) + ".json");
        String json = "{\n  \"schema\": 1,\n  \"provider\": \"" + NAMES[mode] + "\",\n  \"services\": { "
                + SERVICES[mode] + " }\n}\n";
        try {
            // The result is not checked; a failure shows up when the file is opened.
            into.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (Exception e) {
            // Null here looks the same to the caller as mode OFF.
            return null;
        }
    }
}
