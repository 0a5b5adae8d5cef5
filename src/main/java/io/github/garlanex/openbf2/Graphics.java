package io.github.garlanex.openbf2;

import java.io.File;

/** Graphics quality level chosen in Setup, stored in the game directory's
    .graphics file and written into the profiles' Video.con. */
final class Graphics {
    private Graphics() {}

    static final String[] NAMES = {"Low", "Medium", "High"};
    /**
     * Medium. It is used whenever .graphics is missing, unreadable or out of range.
     */
    static final int DEFAULT = 1;

    private static final String[] SETTINGS = {
        "TerrainQuality", "GeometryQuality", "LightingQuality",
        "DynamicLightingQuality", "DynamicShadowsQuality", "EffectsQuality",
        "TextureQuality", "TextureFilteringQuality"};
    /**
     * The row index is the level, so there must be one row per entry of NAMES, each with
     * SETTINGS.length columns.
     */
    private static final int[][] VALUES = {
        // one row per level, columns in the order of SETTINGS
        { 1, 1, 1, 0, 0, 1, 1, 1 },
        { 2, 2, 2, 2, 0, 2, 2, 2 },
        { 3, 3, 3, 3, 3, 3, 3, 3 },
    };
    // View distance scale per level.
    private static final String[] VIEW_DISTANCE = { "0.75", "0.9", "1" };

    private static File marker(File gameDir) { return new File(gameDir, ".graphics"); }

    static int current(File gameDir) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(marker(gameDir))) {
            // Reads a single ASCII digit. An empty file reads -1, which lands out of range and
            // gives DEFAULT.
            int level = in.read() - '0';
            return level >= 0 && level < NAMES.length ? level : DEFAULT;
        } catch (Exception missing) { return DEFAULT; }
    }

    static void set(File gameDir, int level) {
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(marker(gameDir))) {
            // Stores one character. Only levels 0 to 9 read back as digits, and current() accepts
            // only 0 to 2.
            out.write('0' + level);
        } catch (Exception ignored) {}
    }

    /** Mip levels dropped at texture load: 2 for Low, 1 for Medium, none for High. */
    static String skipMipLevels(int level) { return Integer.toString(2 - level); }

    /** Rewrites the quality lines of every profile's Video.con for the given level. */
    static void applyToProfiles(File state, int level) {
        File[] profiles = new File(state, "OpenBF2/Profiles").listFiles();
        if (profiles == null) return;
        for (File profile : profiles) {
            File video = new File(profile, "Video.con");
            if (!video.isFile()) continue;
            try {
                java.util.List<String> lines = new java.util.ArrayList<>();
                try (java.io.BufferedReader in = new java.io.BufferedReader(
                        new java.io.InputStreamReader(new java.io.FileInputStream(video), "ISO-8859-1"))) {
                    for (String line; (line = in.readLine()) != null; ) lines.add(line);
                }
                StringBuilder out = new StringBuilder();
                for (String line : lines) {
                    // The first whitespace-separated token is used. A blank line yields "" and
                    // passes through unchanged.
                    String name = line.trim().split("\\s+")[0];
                    for (int setting = 0; setting < SETTINGS.length; setting++)
                        if (name.equalsIgnoreCase("VideoSettings.set" + SETTINGS[setting]))
                            line = "VideoSettings.set" + SETTINGS[setting] + " " + VALUES[level][setting];
                    if (name.equalsIgnoreCase("VideoSettings.setVideoOptionScheme"))
                        line = "VideoSettings.setVideoOptionScheme " + level;
                    if (name.equalsIgnoreCase("VideoSettings.setViewDistanceScale"))
                        line = "VideoSettings.setViewDistanceScale " + VIEW_DISTANCE[level];
                    // Anti-aliasing is always off.
                    if (name.equalsIgnoreCase("VideoSettings.setAntialiasing"))
                        line = "VideoSettings.setAntialiasing Off";
                    // Lines are rejoined with '\n', so CRLF endings become LF and the file always
                    // ends with a newline.
                    out.append(line).append('\n');
                }
                try (java.io.FileOutputStream save = new java.io.FileOutputStream(video)) {
                    save.write(out.toString().getBytes("ISO-8859-1"));
                }
            } catch (Exception ignored) {}
        }
    }
}
